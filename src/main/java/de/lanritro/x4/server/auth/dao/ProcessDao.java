/*
 * The DAO for the process table, backed by the PERM data source. It gives the generic base its
 * table and id-column names, from which the base builds delete and existence queries. It supplies
 * the id lookup and the insert statement itself. In select, the library maps the columns of the
 * select * result onto DbProcess.
 */
package de.lanritro.x4.server.auth.dao;

import de.lanritro.x4.server.auth.beans.DbProcess;
import de.lanritro.x4.server.dataaccess.AbstractDatabaseDao;
import de.lanritro.x4.server.dataaccess.PERMDatabaseProvider;

import java.sql.Timestamp;
import java.util.Optional;

public class ProcessDao extends AbstractDatabaseDao<String, DbProcess> {

    public ProcessDao() {
        super(PERMDatabaseProvider.INSTANCE);
    }

    @Override
    public Optional<DbProcess> select(String objectId) {
        // Yields an empty Optional when no row has this id; the id is bound as a parameter.
        return getDatabase().findOptional(DbProcess.class, "select * from " + getTableName() + " where " + getIdColumnName() + " = ?",
                objectId);
    }

    @Override
    protected void insert(DbProcess process) {
        // The start time is required: a null value fails here before any SQL runs.
        Timestamp start = Timestamp.from(process.getX4StartTime().toInstant());
        // An absent end time is passed as null so that the column receives SQL NULL.
        Timestamp end = process.getX4EndTime() != null ? Timestamp.from(process.getX4EndTime().toInstant()) : null;
        // The seven placeholders are bound in the same order as the column list above; changing
        // one list means changing the other.
        getDatabase()
                .update("INSERT INTO " + getTableName() + " (" + DbProcess.X4_ID + ", " + DbProcess.X4_PID + ", " + DbProcess.X4_START_TIME + ", "
                        + DbProcess.X4_END_TIME + ", " + DbProcess.X4_PROCESS_DEFINITION + ", " + DbProcess.X4_PROCESS_NAME + ", "
                        + DbProcess.X4_USER + ") VALUES (?, ?, ?, ?, ?, ?, ?)", process.getId(),
                        process.getX4Pid(), start, end, process.getX4ProcessDefinition(), process.getX4ProcessName(), process.getX4User());
    }

    @Override
    protected void update(DbProcess object) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    protected String getTableName() {
        return DbProcess.TABLE;
    }

    @Override
    protected String getIdColumnName() {
        return DbProcess.X4_ID;
    }
}
