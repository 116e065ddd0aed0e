/*
 * Stores savepoints as rows of a table in the BAM database, with the table name and row id
 * supplied by a subclass. Each row holds a UUID, the raw DATA bytes and METADATA, which is an XML
 * document built from the savepoint's info. store writes one row, while retrieve, retrieveInfo and
 * listAll read rows back through two row mappers; the full mapper reuses the info mapper for the
 * metadata column. Lookups by pid, process or user, and removal or resume by pid, throw
 * UnsupportedOperationException.
 */
package de.lanritro.x4.server.savepoint;

import de.lanritro.integration.logging.integrated.savepoints.BasicSavepoint;
import de.lanritro.integration.logging.integrated.savepoints.IntegratedSavepoints;
import de.lanritro.integration.logging.integrated.savepoints.Savepoint;
import de.lanritro.integration.logging.integrated.savepoints.SavepointId;
import de.lanritro.integration.logging.integrated.savepoints.SavepointInfo;
import de.lanritro.integration.logging.integrated.savepoints.SavepointMetadataSupport;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.x4.server.dataaccess.BAMDatabaseProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.dalesbred.result.RowMapper;
import org.dom4j.Document;
import org.dom4j.DocumentException;

public abstract class BaseSavepoint implements IntegratedSavepoints {
    /**
     * The mappers hold no state, so one instance of each is shared by every subclass instance.
     */
    private static final SavepointRowMapper SAVEPOINT_ROW_MAPPER = new SavepointRowMapper();
    private static final SavepointInfoRowMapper SAVEPOINT_INFO_ROW_MAPPER = new SavepointInfoRowMapper();

    /**
     * Reads every row of the table but builds only the info from METADATA. DATA is not read into
     * the results.
     */
    @Override
    public List<SavepointInfo> listAll() {
        return BAMDatabaseProvider.INSTANCE.getDatabase().findAll(SAVEPOINT_INFO_ROW_MAPPER, "SELECT * FROM " + getTableName());
    }

    @Override
    public List<SavepointInfo> listByCurrentProcess(String userId, String processName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SavepointInfo> listByPid(long pid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SavepointInfo> listByStartProcess(String userId, String processName) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the row whose UUID matches, and deletes nothing if none does. The id's text must be
     * in UUID form, or toUUID throws.
     */
    @Override
    public void remove(SavepointId id) {
        BAMDatabaseProvider.INSTANCE.getDatabase().update("DELETE FROM " + getTableName() + " WHERE UUID = ?", toUUID(id));
    }

    @Override
    public void removeAllByPid(long pid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Savepoint resumeByPid(long pid) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null, not an exception, when no row has this id.
     */
    @Override
    public Savepoint retrieve(SavepointId id) {
        return BAMDatabaseProvider.INSTANCE.getDatabase()
                .findOptional(SAVEPOINT_ROW_MAPPER, "SELECT * FROM " + getTableName() + " WHERE UUID = ?", toUUID(id))
                .orElse(null);
    }

    @Override
    public SavepointInfo retrieveInfo(SavepointId id) {
        return BAMDatabaseProvider.INSTANCE.getDatabase()
                .findOptional(SAVEPOINT_INFO_ROW_MAPPER, "SELECT * FROM " + getTableName() + " WHERE UUID = ?", toUUID(id))
                .orElse(null);
    }

    /**
     * Inserts one row keyed by getTechnicalId, with metadata from toMetadata, which also calls
     * getTechnicalId. The returned id is built from getTechnicalId as well. A subclass therefore
     * has to return the same UUID on each call within one store for the key, the metadata and the
     * returned id to agree.
     */
    @Override
    public SavepointId store(Savepoint savepoint) {
        BAMDatabaseProvider.INSTANCE.getDatabase()
                .update("INSERT INTO " + getTableName() + " (UUID, DATA, METADATA) VALUES (?, ?, ?)", getTechnicalId(), savepoint.getData(), toMetadata(savepoint));
        return new SavepointId(getTechnicalId().toString());
    }

    protected abstract String getTableName();

    protected abstract UUID getTechnicalId();

    /**
     * UUID.fromString throws IllegalArgumentException when the id text is not in UUID form.
     */
    private UUID toUUID(SavepointId id) {
        return UUID.fromString(id.toString());
    }

    /**
     * Builds a SavepointInfo root element from the savepoint and the technical id, then serialises
     * it to bytes for the METADATA column. An IOException while writing becomes
     * SavepointException.
     */
    protected byte[] toMetadata(Savepoint savepoint) {
        Document document = DOM4jUtils.createDocumentWithRootElement("SavepointInfo");
        SavepointMetadataSupport.infoToXml(document.getRootElement(), getTechnicalId().toString(), savepoint);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DOM4jUtils.writeDocument(baos, document);
        } catch (IOException e) {
            throw new SavepointException(e);
        }
        return baos.toByteArray();
    }

    /**
     * Reads DATA fully into memory, closing the stream with try-with-resources. It then maps the
     * same row's METADATA through the info mapper.
     */
    private static class SavepointRowMapper implements RowMapper<Savepoint> {
        @Override
        public Savepoint mapRow(final ResultSet resultSet) throws SQLException {
            byte[] savepointData;
            try (InputStream dataInputStream = resultSet.getBinaryStream("DATA")) {
                savepointData = StreamUtil.readToArray(dataInputStream);
            } catch (IOException e) {
                throw new SavepointException(e);
            }
            return new BasicSavepoint(SAVEPOINT_INFO_ROW_MAPPER.mapRow(resultSet), savepointData);
        }
    }

    /**
     * Parses METADATA back into a SavepointInfo. Stream and parse errors are rethrown unchecked as
     * SavepointException.
     */
    private static class SavepointInfoRowMapper implements RowMapper<SavepointInfo> {
        @Override
        public SavepointInfo mapRow(final ResultSet resultSet) throws SQLException {
            try (InputStream  metadataInputStream = resultSet.getBinaryStream("METADATA")) {
                return fromMetadata(metadataInputStream);
            } catch (IOException e) {
                throw new SavepointException(e);
            }
        }

        private SavepointInfo fromMetadata(InputStream is) {
            try {
                Document document = DOM4jUtils.readDocument(is);
                return SavepointMetadataSupport.infoFromXml(document.getRootElement());
            } catch (DocumentException e) {
                throw new SavepointException(e);
            }
        }
    }
}
