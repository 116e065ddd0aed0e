/*
 * Reads one named column as a UUID, accepting either the canonical text form or raw bytes.
 */
package de.lanritro.x4.server.dataaccess;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.dalesbred.result.RowMapper;

public class UuidRowMapper implements RowMapper<UUID> {

    private static final String UUID_COLUMN = "UUID";

    /**
     * The shared instance reads the column named UUID.
     */
    public static final UuidRowMapper DEFAULT = new UuidRowMapper(UUID_COLUMN);

    private final String columnName;

    public UuidRowMapper(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public UUID mapRow(@NotNull ResultSet resultSet) throws SQLException {
        try {
            return UUID.fromString(resultSet.getString(columnName));
        } catch (IllegalArgumentException e) {
            // When the text fails to parse, the column is read as bytes: the first eight form the
            // most significant half and the next eight the least, in big-endian order. Fewer than
            // 16 bytes throws IndexOutOfBoundsException.
            ByteBuffer bb = ByteBuffer.wrap(resultSet.getBytes(columnName));
            return new UUID(bb.getLong(0), bb.getLong(8));
        }
    }

}
