/*
 * A singleton provider whose database comes from the data source bound at the JNDI name below; the
 * base class does the lookup lazily.
 */
package de.lanritro.x4.server.dataaccess;

public final class BAMDatabaseProvider extends DatabaseProvider {

    public static final BAMDatabaseProvider INSTANCE = new BAMDatabaseProvider();

    private static final String JNDI_NAME = "java:/X4BAM_DS";

    private BAMDatabaseProvider() {
    }

    @Override
    public String getJNDIName() {
        return JNDI_NAME;
    }
}
