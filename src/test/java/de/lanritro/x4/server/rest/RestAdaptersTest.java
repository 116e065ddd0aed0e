/*
 * Tests the text conversion rules of the REST adapters and the fallback exception mapper. The
 * number adapters turn null, empty or unparsable text into null. The date adapters write null as
 * empty text and read empty text back as null, but reject malformed dates. The fallback mapper
 * turns any exception into a bare 500.
 */
package de.lanritro.x4.server.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class RestAdaptersTest {

    @Test
    void numberAdaptersRoundTripAndTurnEmptyOrBadTextIntoNull() throws Exception {
        IntegerAdapter integers = new IntegerAdapter();
        assertEquals(-42, integers.unmarshal(integers.marshal(-42)));
        assertNull(integers.marshal(null));
        // "3000000000" is above the int maximum of 2147483647, and "1.5" is not a whole number.
        // Both must give null rather than a wrapped or truncated value.
        for (String bad : new String[] {null, "", "1.5", "3000000000"}) {
            assertNull(integers.unmarshal(bad));
        }
        DecimalAdapter decimals = new DecimalAdapter();
        // 1.0E7 must come back equal whatever notation marshal writes it in.
        assertEquals(1.0E7, decimals.unmarshal(decimals.marshal(1.0E7)));
        assertNull(decimals.marshal(null));
        for (String bad : new String[] {null, "", "abc"}) {
            assertNull(decimals.unmarshal(bad));
        }
    }

    @Test
    void dateAdaptersRoundTripWithEmptyTextForNull() throws Exception {
        LocalDateAdapter dates = new LocalDateAdapter();
        assertEquals(LocalDate.of(2024, 2, 29), dates.unmarshal(dates.marshal(LocalDate.of(2024, 2, 29))));
        assertEquals("", dates.marshal(null));
        assertNull(dates.unmarshal(""));
        // Unlike the number adapters, malformed date text throws instead of giving null, and the
        // day-first dotted form is not accepted.
        assertThrows(DateTimeParseException.class, () -> dates.unmarshal("29.02.2024"));

        ZonedDateTimeAdapter times = new ZonedDateTimeAdapter();
        String text = times.marshal(ZonedDateTime.parse("2024-02-29T10:30:15.5+02:00"));
        // Marshalling converts to UTC and drops the fraction: 10:30:15.5+02:00 becomes 08:30:15Z,
        // and the half second is lost.
        assertEquals("2024-02-29T08:30:15Z", text);
        // ZonedDateTime.equals also compares the zone, so the parsed value must carry the zone Z,
        // not only the same instant.
        assertEquals(ZonedDateTime.parse("2024-02-29T08:30:15Z"), times.unmarshal(text));
        assertEquals("", times.marshal(null));
        assertNull(times.unmarshal(""));
        assertNull(times.unmarshal(null));
    }

    @Test
    void fallbackMapperAnswers500WithoutBody() {
        Response response = new FallbackExceptionMapper().toResponse(new IllegalStateException("boom"));
        assertEquals(500, response.getStatus());
        // No entity is set, so the exception message "boom" is not sent to the client.
        assertFalse(response.hasEntity());
    }
}
