package emds.epi.impl.runtimedatabase;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;
import java.util.List;

/**
 * Pool supporting the reuse of already open connections to avoid the opening of new connections if possible
 */
public interface DatabasePool {

    /**
     * @return the pool name
     */
    String getPoolName();

    /**
     * Request a valid connection from the pool. If no connection is free the allowed number of connections will be opened.
     * If already the maximum configured number of connections is reached the current thread will be suspended
     * until another thread returns its connection or the system reach the defined configured timeout.
     *
     * @return a valid open connection
     * @throws EpiBaseException is thrown in case of a technical error or a pool timeout
     */
    Connection getConnection() throws EpiBaseException;

    /**
     * Return an open connection during the release phase. The connection will be closed or returned to the pool.
     *
     * @param con the connection to be released
     */
    void releaseConnection(final CachedDatabaseConnection con);

    /**
     * @return the current number of free connections in the pool.
     * @throws EpiBaseException is thrown in case of a technical error
     */
    int getFreeConnections() throws EpiBaseException;

    /**
     * Free all allocated connections in the pool
     */
    void releaseService();

    /**
     * Access the default connection-usage as a formatted string of the connection-usage
     *
     * @return the formatted usage sting
     * @throws EpiBaseException is thrown in case of a technical error
     */
    String getConnectionUsage() throws EpiBaseException;

    /**
     * Access a usage summary of all known prepared statements. Each prepared statement contains the number of executions and the overall processing time in mili-seconds.
     *
     * @return a list of all known statement usage profiles
     * @throws EpiBaseException is thrown in case of a technical error
     */
    List<StatementUsageCounter> getStatementUsage() throws EpiBaseException;

}
