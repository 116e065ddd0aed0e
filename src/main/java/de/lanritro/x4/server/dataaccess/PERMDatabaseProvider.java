/*
 * A singleton provider for the data source bound at the JNDI name below; the base class creates
 * the Database lazily on first use.
 */
package de.lanritro.x4.server.dataaccess;

public final class PERMDatabaseProvider extends DatabaseProvider {

    public static final PERMDatabaseProvider INSTANCE = new PERMDatabaseProvider();

    private static final String JNDI_NAME = "java:/PermissionDS";

    private PERMDatabaseProvider() {
    }

    @Override
    public String getJNDIName() {
        return JNDI_NAME;
    }
}
