package emds.epi.impl.runtimedatabase;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.DatabaseMonitorService;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.ResultData;
import emds.epi.decl.server.baseservices.data.RowData;
import emds.epi.decl.server.baseservices.data.StatementUsage;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.util.ResourceHelper;
import emds.webservice.factory.ExportServiceMethod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implemantation for accessing monitoring values of the server and for sql queries to the database.
 */
public class DatabaseMonitorServiceImpl implements DatabaseMonitorService {

    /**
     * {@inheritDoc}
     */

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {

    }


    /**
     * getConnectionUsage
     *
     * @throws EpiBaseException
     */
    public String getConnectionUsage() throws EpiBaseException {
        /* Check if the current user has the permission to execute the function  */
        SecurityContext.checkUserPermission("ServerMaintainance");
        // The service is looked up again on every call, and the permission check above runs first.
        final RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance("DatabaseService",
                RuntimeDatabaseService.class);
        return runtimeDatabaseService.getConnectionUsage();
    }

    /**
     * Executes a sql statement and return the result as a ResultData object.
     * If the sql statement starts with SELECT the complet result-set is returned, otherwise the
     * records affected by the update are returned
     *
     * @param sqlStatement the sql statement to be executed
     * @return the result of the query
     * @throws EpiBaseException is thrown in case of a technical error while executing the sql statement
     */
    @ExportServiceMethod(
            parameterNames = {"sqlStatement"})
    public ResultData executeSQLQuery(String sqlStatement) throws EpiBaseException {
        /* Check if the current user has the permission to execute the function  */
        SecurityContext.checkUserPermission("ServerMaintainance");
        final RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance("DatabaseService",
                RuntimeDatabaseService.class);
        final Connection con = runtimeDatabaseService.getConnection(null);
        PreparedStatement stmt = null;
        ResultSet resSet = null;
        final ResultData result = new ResultData();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Only text beginning exactly with SELECT, in any case, runs as a query. Leading
            // spaces or other query forms take the update branch.
            if (sqlStatement.toUpperCase().startsWith("SELECT")) {
                resSet = stmt.executeQuery();
                final ResultSetMetaData meta = resSet.getMetaData();
                final int colNumber = meta.getColumnCount();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Column labels are used rather than names, so SQL aliases appear as headers.
                    result.addColumnLabel(meta.getColumnLabel(i));
                }
                while (resSet.next()) {
                    final RowData rowData = new RowData();
                    for (int i = 1; i <= colNumber; i++) {
                        // Every value is read as a string. SQL NULL gives a null entry in the row.
                        rowData.addColumn(resSet.getString(i));
                    }
                    result.addRow(rowData);
                }

            } else {
                final RowData rowData = new RowData();
                final int updnumber = stmt.executeUpdate();
                // A non-query returns one row with a single "count" column, such as "3" for three
                // affected rows.
                result.addColumnLabel("count");
                rowData.addColumn("" + updnumber);
                result.addRow(rowData);
            }
        } catch (SQLException e) {
            throw new TechnicalException("Failed to execute sql statement", e, true);
        } finally {
            // Resources are closed in reverse order of opening. The connection is returned to the
            // service even when execution fails.
            ResourceHelper.close(resSet);
            ResourceHelper.close(stmt);
            if (con != null) {
                runtimeDatabaseService.releaseConnection(con);
            }
        }
        return result;
    }

    /**
     * All three comparators order from largest to smallest. Collections.sort is stable, so equal
     * values keep their incoming order.
     */
    final static Comparator<StatementUsage> INVOCATION_COMPERATOR = new Comparator<StatementUsage>() {
        public int compare(StatementUsage first, StatementUsage second) {
            if (first.getInvocation() > second.getInvocation()) return -1;
            if (first.getInvocation() < second.getInvocation()) return 1;
            return 0;
        }
    };

    final static Comparator<StatementUsage> AVERAGE_COMPERATOR = new Comparator<StatementUsage>() {
        public int compare(StatementUsage first, StatementUsage second) {
            if (first.getAverageDuration() > second.getAverageDuration()) return -1;
            if (first.getAverageDuration() < second.getAverageDuration()) return 1;
            return 0;
        }
    };

    final static Comparator<StatementUsage> OVERALL_COMPERATOR = new Comparator<StatementUsage>() {
        public int compare(StatementUsage first, StatementUsage second) {
            if (first.getOverallDuration() > second.getOverallDuration()) return -1;
            if (first.getOverallDuration() < second.getOverallDuration()) return 1;
            return 0;
        }
    };

    /**
     * Summary values of the current statement cache per prepared statement containing an overall duration, an average duration and an
     * invocation counter.
     *
     * @param sortCriteria 0 sorts by average duration, 1 by overall duration, any other value by invocations
     * @param resultSize   maximum number of returned entries, values below 1 return all entries
     * @param filterPrefix statement prefix filter, a leading % matches the text anywhere in the statement
     * @return a list of all known statement usage profiles
     * @throws EpiBaseException is thrown in case of technical problem
     */

    public List<StatementUsage> getStatementUsage(final int sortCriteria, final int resultSize, String filterPrefix) throws EpiBaseException {
        SecurityContext.checkUserPermission("ServerMaintainance");
        final RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance("DatabaseService",
                RuntimeDatabaseService.class);
        final List<StatementUsage> result = runtimeDatabaseService.getStatementUsage();
        // Matches go into a new list, so sorting never reorders the list returned by the service.
        List<StatementUsage> filter = new ArrayList<StatementUsage>();
        if (filterPrefix != null && filterPrefix.length() > 0) {
            // The filter and the statement text are both upper-cased, so matching ignores case.
            // Example: "%from orders" matches any statement containing FROM ORDERS.
            filterPrefix = filterPrefix.toUpperCase();
            boolean isContains = false;
            if (filterPrefix.startsWith("%")) {
                // A filter of only "%" becomes empty here, and contains("") then matches every
                // statement.
                filterPrefix = filterPrefix.substring(1);
                isContains = true;
            }
            for (StatementUsage stmt : result) {
                String stmtText = stmt.getStatment().toUpperCase();
                if (isContains) {
                    if (stmtText.contains(filterPrefix)) {
                        filter.add(stmt);
                    }
                } else {
                    if (stmtText.startsWith(filterPrefix)) {
                        filter.add(stmt);
                    }
                }
            }
        } else {
            filter.addAll(result);
        }

        // 0 sorts by average duration, 1 by overall duration, and any other value by invocation
        // count.
        if (sortCriteria == 0) {
            Collections.sort(filter, AVERAGE_COMPERATOR);
        } else if (sortCriteria == 1) {
            Collections.sort(filter, OVERALL_COMPERATOR);
        } else {
            Collections.sort(filter, INVOCATION_COMPERATOR);
        }
        if (resultSize > 0 && filter.size() > resultSize) {
            // This is a view backed by the filtered list. Example: resultSize 10 with 25 matches
            // returns the first 10.
            return filter.subList(0, resultSize);
        } else {
            return filter;
        }
    }

    /**
     * Relases the service implementation
     */
    public void releaseService() {

    }
}
