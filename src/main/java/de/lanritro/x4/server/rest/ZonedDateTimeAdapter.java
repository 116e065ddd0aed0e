/*
 * Converts ZonedDateTime values to and from text for XML binding, writing whole-second UTC
 * timestamps in ISO form and turning null into empty text.
 */
package de.lanritro.x4.server.rest;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ZonedDateTimeAdapter extends XmlAdapter<String,ZonedDateTime> {

    @Override
    public String marshal(ZonedDateTime zonedDateTime) throws Exception {
        // Fractional seconds are dropped before the shift to UTC, so 12:30:45.7+02:00 is written
        // as 10:30:45Z.
        return zonedDateTime!=null? 
                zonedDateTime
                .truncatedTo(ChronoUnit.SECONDS)
                .withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_DATE_TIME) :
            "";
    }

    @Override
    public ZonedDateTime unmarshal(String text) throws Exception {
        // marshal writes "" for null, so read it back as null
        if (text == null || text.isEmpty()) {
            return null;
        }
        // The offset in the text is kept, so values written by marshal come back in UTC, not their
        // original zone.
        return ZonedDateTime.parse( text , DateTimeFormatter.ISO_DATE_TIME);
    }   
}
