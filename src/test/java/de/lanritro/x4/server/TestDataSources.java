/*
 * Registers H2 data sources under JNDI names once per JVM. A synchronized static flag turns
 * repeated bind calls from different test classes into no-ops.
 */
package de.lanritro.x4.server;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Binds the data sources the program looks up (java:/PermissionDS, java:/X4BAM_DS) in Jetty's JNDI,
 * to H2 in-memory databases that live as long as the JVM; the permission one gets the shipped schema.
 */
public final class TestDataSources {

    private static boolean bound;

    private TestDataSources() {
    }

    public static synchronized void bind() {
        if (bound) {
            return;
        }
        // These properties make new InitialContext lookups use Jetty's JNDI, where the Resource
        // objects below register themselves.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.eclipse.jetty.jndi");
        try {
            new Resource("java:/X4BAM_DS", h2("x4bam"));
            new Resource("java:/PermissionDS", h2("permission;INIT=RUNSCRIPT FROM 'classpath:permission-schema.sql'"));
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
        bound = true;
    }

    private static DataSource h2(String database) {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // The database string can carry further settings before it, such as the INIT script of the
        // permission database.
        dataSource.setURL("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        dataSource.setUser("sa");
        return dataSource;
    }
}
