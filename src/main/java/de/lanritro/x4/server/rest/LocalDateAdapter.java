package de.lanritro.x4.server.rest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Null marshals to an empty string, which unmarshals back to null. Unmarshal throws on any other
 * text that is not an ISO date.
 */
public class LocalDateAdapter extends XmlAdapter<String, LocalDate> {

  @Override
  public String marshal(LocalDate localDate) throws Exception {
    if (localDate != null) {
      return DateTimeFormatter.ISO_DATE.format(localDate);
    }
    return "";
  }

  @Override
  public LocalDate unmarshal(String text) throws Exception {
    if (text == null || text.isEmpty()) {
      return null;
    }
    return LocalDate.parse(text, DateTimeFormatter.ISO_DATE);
  }
}
