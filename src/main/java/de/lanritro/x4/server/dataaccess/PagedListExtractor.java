/*
 * Pages a result set in memory: it walks the rows, skips those before the offset, maps rows up to
 * offset plus limit with the given mapper, and then reads through the rest.
 */
package de.lanritro.x4.server.dataaccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.dalesbred.result.ResultSetProcessor;
import org.dalesbred.result.RowMapper;

public class PagedListExtractor<T> implements ResultSetProcessor<List<T>> {

    @SuppressWarnings("squid:ClassVariableVisibilityCheck")
    protected SelectSettings settings = new SelectSettings();
    @SuppressWarnings("squid:ClassVariableVisibilityCheck")
    protected RowMapper<T> mapper;

    public PagedListExtractor(RowMapper<T> mapper, SelectSettings settings) {
        this.settings = settings;
        this.mapper = mapper;
    }

    @Override
    public List<T> process(ResultSet resultSet) throws SQLException {

        List<T> resultList = new ArrayList<>();
        // An offset or limit of 0 means no bound on that side.
        int offset = settings.getOffset();
        int limit = settings.getLimit();
        int row = 0;

        while (resultSet.next()) {
            // getRow counts from 1, so row is a 0-based index. With offset 10 and limit 5, rows 0
            // to 9 are skipped, 10 to 14 are mapped, and row 15 stops the loop.
            row = resultSet.getRow() - 1;

            if (offset != 0 && row < offset) {
                continue;
            }
            if (limit != 0 && row >= (limit + offset)) {
                break;
            }

            resultList.add(mapper.mapRow(resultSet));
        }

        while (resultSet.next()) {
            // restliche Zeilen des ResultSets durchlaufen
        }

        return resultList;
    }
}
