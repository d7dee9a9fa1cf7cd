package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.data.ResultData;
import emds.epi.decl.server.baseservices.data.StatementUsage;

import java.util.List;

/**
 * Monitoring of the runtime database (service "DatabaseMonitorService").
 */
public interface DatabaseMonitorService extends Service {

    String getConnectionUsage() throws EpiBaseException;

    ResultData executeSQLQuery(String sqlStatement) throws EpiBaseException;

    /**
     * @param sortCriteria 0 by average duration, 1 by overall duration, else by invocations
     */
    List<StatementUsage> getStatementUsage(int sortCriteria, int resultSize, String filterPrefix)
            throws EpiBaseException;
}
