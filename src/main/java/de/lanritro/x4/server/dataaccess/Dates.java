/*
 * Static helpers that convert between Date, Timestamp, ZonedDateTime, LocalDateTime and strings,
 * with UTC as the reference zone.
 */
package de.lanritro.x4.server.dataaccess;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class Dates {

    private Dates() {
    }

    public static LocalDateTime toLocalDateTime(String value) {
        // Shifts the parsed time to UTC wall time and drops fractions of a second, so an input at
        // offset +02:00 comes out two hours earlier on the clock. A null or unparsable string
        // throws.
        return ZonedDateTime.parse(value).toInstant().atOffset(ZoneOffset.UTC).toLocalDateTime().truncatedTo(ChronoUnit.SECONDS);
    }

    public static LocalDateTime toLocalDateTime(Date value) {
        // Maps null to null, unlike the String overload above.
        return value == null ? null : value.toInstant().atOffset(ZoneOffset.UTC).toLocalDateTime();
    }

    public static String asZonedDateTimeString(Date value) {
        return value.toInstant().atOffset(ZoneOffset.UTC).toZonedDateTime().toString();
    }

    public static String asZonedDateTimeString(ZonedDateTime value) {
        return value.format(DateTimeFormatter.ISO_DATE_TIME);
    }

    public static ZonedDateTime fromDateInUTC(Date date) {
        if (date != null) {
            // Keeps the instant and labels it with the fixed offset ZoneOffset.UTC.
            return date.toInstant().atZone(ZoneOffset.UTC);
        }
        return null;
    }

    public static ZonedDateTime toUTC(ZonedDateTime date) {
        if (date != null) {
            // ZoneId.of("UTC") is a region id, not ZoneOffset.UTC, so the result is not equal() to
            // the result of fromDateInUTC for the same instant.
            return date.toInstant().atZone(ZoneId.of("UTC"));
        }
        return null;
    }

    public static ZonedDateTime getNowInUtc() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }

    public static Date dateAtUTCfromTimestamp(Timestamp timestamp) {
        // Takes the timestamp's wall-clock fields in the JVM default zone and reads them as UTC.
        // With a default zone of +01:00, a timestamp showing 10:00 becomes the instant 10:00 UTC.
        return timestamp == null ? null : Date.from(timestamp.toLocalDateTime().atOffset(ZoneOffset.UTC).toInstant());
    }
}
