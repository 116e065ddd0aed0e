/*
 * At servlet context startup, looks up the BAM and PERM data sources by the JNDI names their
 * providers supply. It opens a connection to each and checks the product name reported in the
 * connection metadata. If either data source reports H2, the warning banner is logged once;
 * nothing is done at shutdown.
 */
package de.lanritro.x4.server.dataaccess;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.dalesbred.internal.utils.JndiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used on startup, to test which database provider is connected to the application server.
 * If the db provider is H2 DB then a log message is written out, which displays a big warning, that H2 DB
 * is unsupported for test and production System.
 *
 */
public class DatabaseConfigListener implements ServletContextListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConfigListener.class);

    @Override
    public void contextInitialized(ServletContextEvent sce) {

        final DataSource BAMDataSource = JndiUtils.lookupJndiDataSource(BAMDatabaseProvider.INSTANCE.getJNDIName());
        final DataSource PERMDataSource = JndiUtils.lookupJndiDataSource(PERMDatabaseProvider.INSTANCE.getJNDIName());

        // The || short-circuits: when BAM is on H2, no PERM connection is opened, and the banner
        // appears at most once even when both use H2.
        if (testDataSourceOnH2(BAMDataSource) || testDataSourceOnH2(PERMDataSource)) {
            // Logged at info level, so the banner shows only where info output for this logger is
            // enabled.
            LOGGER.info("\r\n" +
                    " ########################################################### \r\n" +
                    " ########################################################### \r\n" +
                    " ##  #     #    #    ######  #     # ### #     #  #####   ##\r\n" +
                    " ##  #  #  #   # #   #     # ##    #  #  ##    # #     #  ##\r\n" +
                    " ##  #  #  #  #   #  #     # # #   #  #  # #   # #        ##\r\n" +
                    " ##  #  #  # #     # ######  #  #  #  #  #  #  # #  ####  ##\r\n" +
                    " ##  #  #  # ####### #   #   #   # #  #  #   # # #     #  ##\r\n" +
                    " ##  #  #  # #     # #    #  #    ##  #  #    ## #     #  ##\r\n" +
                    " ##   ## ##  #     # #     # #     # ### #     #  #####   ##\r\n" +
                    " ###########################################################\r\n" +
                    " ###########################################################\r\n" +
                    " ##                                                       ##\r\n" +
                    " ## X4 Server is running with H2DB as a system database.  ##\r\n" +
                    " ##      This is limited for demonstration purposes.      ##\r\n" +
                    " ## H2DB is unsupported in production and test scenarios. ##\r\n" +
                    " ##          Using H2DB in these scenarios might          ##\r\n" +
                    " ##                  VOID YOUR WARRANTY!                  ##\r\n" +
                    " ##                                                       ##\r\n" +
                    " ###########################################################\r\n" +
                    " ###########################################################\r\n");
        }

    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        //nothing to do
    }

    /**
     * Opens a real connection only to read its metadata and closes it again through
     * try-with-resources. The comparison against "H2" is exact and case-sensitive.
     */
    private boolean testDataSourceOnH2(DataSource dataSource) {
        try (Connection connection = dataSource.getConnection()) {
            if (connection.getMetaData().getDatabaseProductName().equals("H2")) {
                return true;
            }
        } catch (SQLException e) {
            // A connection or metadata failure is logged and treated as not H2, so startup
            // continues without the banner.
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }
}
