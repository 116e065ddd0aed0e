/*
 * Builds one dalesbred Database per provider lazily, from the data source that the subclass names
 * in JNDI. getDatabase checks the volatile field, and on first use the synchronized init checks it
 * again before building. Building means looking up the data source, choosing an SQL dialect from
 * the connection's product name and registering a Timestamp-to-ZonedDateTime conversion.
 */
package de.lanritro.x4.server.dataaccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;

import javax.sql.DataSource;

import org.dalesbred.Database;
import org.dalesbred.connection.DataSourceConnectionProvider;
import org.dalesbred.dialect.Dialect;
import org.dalesbred.dialect.H2Dialect;
import org.dalesbred.dialect.PostgreSQLDialect;
import org.dalesbred.dialect.SQLServerDialect;
import org.dalesbred.internal.utils.JndiUtils;

public abstract class DatabaseProvider {

    private volatile Database database;

    public Database getDatabase() {
        // This is double-checked locking. volatile makes the finished Database visible to every
        // thread, and the second null check in init keeps two racing threads from building it
        // twice.
        if (database == null) {
            init();
        }
        return database;
    }

    private synchronized void init() {
        if (database == null) {
            database = forJndiDataSource(getJNDIName());
        }
    }

    private Database forJndiDataSource(String jndiName) {
        DataSource dataSource = JndiUtils.lookupJndiDataSource(jndiName);
        Database db = new Database(new DataSourceConnectionProvider(dataSource), forDataSource(dataSource));
        // Timestamps read from the database become UTC ZonedDateTime values through
        // Dates.fromDateInUTC; the start and end times of DbProcess arrive this way.
        db.getTypeConversionRegistry().registerConversionFromDatabase(Timestamp.class, ZonedDateTime.class, Dates::fromDateInUTC);
        return db;
    }

    private Dialect forDataSource(DataSource dataSource) {
        // Opens a connection only to read metadata; try-with-resources closes it before the
        // Database is built.
        try (Connection connection = dataSource.getConnection()) {
            // The product name is lowercased, so "PostgreSQL" becomes "postgresql" and matches the
            // first case. An unlisted name throws, which leaves the field null, so the next
            // getDatabase call tries again.
            final String databaseName = connection.getMetaData().getDatabaseProductName().toLowerCase();
            switch (databaseName) {
            case "postgresql":
                return new PostgreSQLDialect();
            case "h2":
                return new H2Dialect();
            case "mssql":
            case "microsoft sql server":
                return new SQLServerDialect();
            case "oracle":
                return new ExtendedOracleDialect();
            default:
                throw new IllegalArgumentException("Database is not supported: " + databaseName);
            }
        } catch (SQLException e) {
            // A metadata failure is rethrown as an unchecked exception carrying the original
            // cause.
            throw new IllegalArgumentException("Could not detect database type for datasource.", e);
        }
    }

    public abstract String getJNDIName();
}
