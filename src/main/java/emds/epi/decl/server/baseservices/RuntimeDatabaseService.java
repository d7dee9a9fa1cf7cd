package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.data.StatementUsage;

import java.sql.Connection;
import java.util.List;

/**
 * The runtime database: named connection pools.
 */
public interface RuntimeDatabaseService extends Service {

    /**
     * @param poolName the pool, null for "default"
     */
    Connection getConnection(String poolName) throws EpiBaseException;

    void releaseConnection(Connection connection);

    String getConnectionUsage() throws EpiBaseException;

    List<StatementUsage> getStatementUsage() throws EpiBaseException;
}
