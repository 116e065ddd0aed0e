/*
 * Exercises the data-access layer against the test data sources: the provider's H2 dialect and the
 * startup listener's banner, rollback of a DAO transaction, offset and limit paging over a
 * generated range of rows, reading UUIDs from text and binary columns, and the UTC conversions in
 * Dates. bind first binds the test data sources and then fetches the shared database handle from
 * the provider, and the paging and UUID tests query through that handle.
 */
package de.lanritro.x4.server.dataaccess;

import static org.junit.jupiter.api.Assertions.*;

import de.lanritro.x4.server.TestDataSources;
import de.lanritro.x4.server.auth.beans.DbProcess;
import de.lanritro.x4.server.auth.dao.ProcessDao;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.*;
import java.util.*;

import org.dalesbred.Database;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataAccessTest {

    /**
     * Set once in bind and shared by every test; page and the UUID test run their queries through
     * it.
     */
    private static Database db;

    @BeforeAll
    static void bind() {
        TestDataSources.bind();
        db = BAMDatabaseProvider.INSTANCE.getDatabase();
    }

    @Test
    void providerPicksH2DialectAndListenerLogsBanner() {
        assertTrue(PERMDatabaseProvider.INSTANCE.getDatabase().toString().contains("dialect=org.dalesbred.dialect.H2Dialect"));
        // System.err is swapped for an in-memory stream so the listener's banner can be read, and
        // the finally block puts the real stream back even if contextInitialized throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            new DatabaseConfigListener().contextInitialized(null);
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("X4 Server is running with H2DB as a system database."));
    }

    @Test
    void transactionRollsBackOnException() {
        ProcessDao dao = new ProcessDao();
        DbProcess process = new DbProcess();
        process.setX4Id("tx-" + UUID.randomUUID());
        process.setX4StartTime(Dates.getNowInUtc());
        // The select inside the transaction must see the row just persisted. If that assertion
        // failed, an assertion error would escape instead of IllegalStateException and
        // assertThrows would fail, so both checks are in force.
        assertThrows(IllegalStateException.class, () -> dao.withTransaction(() -> {
            dao.persist(process);
            assertTrue(dao.select(process.getId()).isPresent());
            throw new IllegalStateException();
        }));
        // The same id finds nothing once the exception has left withTransaction, so the insert was
        // rolled back rather than committed.
        assertTrue(dao.select(process.getId()).isEmpty());
    }

    /**
     * Runs the paging settings through PagedListExtractor over system_range(0, 19), an H2 table
     * function that yields the 20 integers 0 to 19, and maps each row to its first column.
     */
    private List<Integer> page(int offset, int limit) {
        SelectSettings settings = new SelectSettings();
        settings.setOffset(offset);
        settings.setLimit(limit);
        return db.executeQuery(new PagedListExtractor<>(rs -> rs.getInt(1), settings), "select x from system_range(0, 19)");
    }

    @Test
    void pagedListKeepsRowsFromOffsetToOffsetPlusLimitMinusOne() {
        // page(10, 5) keeps rows 10 to 14, that is, from offset up to offset + limit - 1.
        assertEquals(List.of(10, 11, 12, 13, 14), page(10, 5));
        assertEquals(List.of(0, 1, 2), page(0, 3));
        // A limit of 0 applies no limit: from offset 17 the remaining rows 17, 18 and 19 are kept,
        // and page(0, 0) returns all 20.
        assertEquals(List.of(17, 18, 19), page(17, 0));
        assertEquals(20, page(0, 0).size());
    }

    @Test
    void uuidMapperReadsTextAndBytes() {
        UUID uuid = UUID.randomUUID();
        // Writes the most significant long and then the least significant long, big-endian, giving
        // the 16 bytes the binary column is expected to map back to the same UUID.
        byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        // The column is labelled uuid to match DEFAULT, while the next query names raw both in its
        // alias and in the mapper it builds.
        assertEquals(uuid, db.findUnique(UuidRowMapper.DEFAULT, "select cast(? as varchar(36)) as uuid", uuid.toString()));
        assertEquals(uuid, db.findUnique(new UuidRowMapper("raw"), "select cast(? as binary(16)) as raw", (Object) bytes));
    }

    @Test
    void datesConvertToUtc() {
        // The offset is subtracted, so 10:00 at +02:00 becomes 08:00, and the half second is
        // dropped from the result.
        assertEquals(LocalDateTime.parse("2024-01-01T08:00:00"), Dates.toLocalDateTime("2024-01-01T10:00:00.5+02:00"));
        Date date = Date.from(Instant.parse("2024-01-01T08:00:00Z"));
        assertEquals(LocalDateTime.parse("2024-01-01T08:00"), Dates.toLocalDateTime(date));
        // Null input gives null rather than an exception; fromDateInUTC, toUTC and
        // dateAtUTCfromTimestamp below behave the same way.
        assertNull(Dates.toLocalDateTime((Date) null));
        // A Date is printed in UTC with Z and without seconds when they are zero, while a
        // ZonedDateTime keeps its own offset and prints its seconds.
        assertEquals("2024-01-01T08:00Z", Dates.asZonedDateTimeString(date));
        assertEquals("2024-01-01T10:00:00+02:00", Dates.asZonedDateTimeString(ZonedDateTime.parse("2024-01-01T10:00+02:00")));
        assertEquals(ZonedDateTime.parse("2024-01-01T08:00Z"), Dates.fromDateInUTC(date));
        assertNull(Dates.fromDateInUTC(null));
        ZonedDateTime utc = Dates.toUTC(ZonedDateTime.parse("2024-01-01T10:00+02:00"));
        // The result carries the region zone UTC, so its string shows the [UTC] suffix after Z.
        assertEquals("2024-01-01T08:00Z[UTC]", utc.toString());
        assertNull(Dates.toUTC(null));
        // The timestamp's fields, 08:00, are read as UTC, so the result equals date, the instant
        // 08:00Z.
        assertEquals(date, Dates.dateAtUTCfromTimestamp(Timestamp.valueOf("2024-01-01 08:00:00")));
        assertNull(Dates.dateAtUTCfromTimestamp(null));
    }
}
