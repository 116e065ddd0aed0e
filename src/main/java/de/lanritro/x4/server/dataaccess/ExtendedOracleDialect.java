package de.lanritro.x4.server.dataaccess;

import org.dalesbred.dialect.OracleDialect;

/**
 * The dialect DatabaseProvider picks for Oracle; it behaves as dalesbred's OracleDialect.
 */
public class ExtendedOracleDialect extends OracleDialect {
}
