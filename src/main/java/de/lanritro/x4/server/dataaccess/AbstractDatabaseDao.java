/*
 * The base class for DAOs whose rows are keyed by an id, working on a dalesbred Database taken
 * from a DatabaseProvider. Subclasses name the table and id column and implement select, insert
 * and update. The base builds delete and existence SQL from those names. persist first checks
 * whether the row exists and then calls update or insert. The transaction helpers run work with
 * nested propagation.
 */
package de.lanritro.x4.server.dataaccess;

import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;
import java.util.function.Supplier;

import org.dalesbred.Database;
import org.dalesbred.result.RowMapper;
import org.dalesbred.transaction.Propagation;

public abstract class AbstractDatabaseDao<I, T extends IdObject<I>> {

    /**
     * Ignores the row's content; only whether any row came back matters.
     */
    private static final RowMapper<Boolean> ALWAYS_TRUE = rs -> Boolean.TRUE;

    @SuppressWarnings("squid:ClassVariableVisibilityCheck")
    private DatabaseProvider databaseProvider;

    public AbstractDatabaseDao(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    /**
     * Resolved through the provider on each call, so a provider set with setDatabaseProvider takes
     * effect at once.
     */
    protected Database getDatabase() {
        return databaseProvider.getDatabase();
    }

    /**
     * Returns true when a new row was inserted and false when an existing row was updated. The
     * existence check and the write are separate statements, so calling this inside
     * withTransaction keeps them in one transaction.
     */
    public final boolean persist(T object) {
        if (alreadyExists(object)) {
            update(object);
            return false;
        } else {
            insert(object);
            return true;
        }
    }

    public void delete(I objectId) {
        // The id is bound as a parameter; an id with no row deletes nothing.
        getDatabase().update("DELETE FROM " + getTableName() + " WHERE " + getIdColumnName() + " = ?", objectId);
    }

    public <R> R withTransaction(final Supplier<R> execute) {
        // With Propagation.NESTED, the work runs nested inside an already active transaction or in
        // a new one otherwise, and the supplier's result is passed back.
        return getDatabase().withTransaction(Propagation.NESTED, tx -> execute.get());
    }

    public void withVoidTransaction(final Runnable execute) {
        getDatabase().withVoidTransaction(Propagation.NESTED, tx -> execute.run());
    }

    public abstract Optional<T> select(I objectId);

    protected abstract void insert(T object);

    protected abstract void update(T object);

    protected abstract String getTableName();

    protected abstract String getIdColumnName();

    protected boolean alreadyExists(T object) {
        // Selects NULL because only the presence of a row counts; this relies on the id column
        // being unique, since findOptional expects at most one row.
        return getDatabase().findOptional(ALWAYS_TRUE, "SELECT NULL FROM " + getTableName() + " WHERE " + getIdColumnName() + " = ?", object.getId()).isPresent();
    }

    @VisibleForTesting
    public void setDatabaseProvider(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }
}
