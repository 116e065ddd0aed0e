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
  public String marshal(LocalDate localDateTime) throws Exception {
    if (localDateTime != null) {
      return DateTimeFormatter.ISO_DATE.format(localDateTime);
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
