/*
 * Hands out a JDBC connection and later finishes it. When a runtime context is active, the
 * connection comes from that context's "DATABASECONTEXT" object and release does nothing with it.
 * Otherwise the connection is taken from the database service's "monitor" source, and release
 * commits or rolls it back and then hands it back. getConnection must be called before release,
 * because release reads the flag and connection that getConnection sets.
 */
package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionContext {

    /**
     * Set by getConnection; release uses it to decide whether this object must finish the
     * connection itself.
     */
    private boolean useRuntimeContext = false;
    private Connection connection;

    public Connection getConnection() throws EpiBaseException {
        useRuntimeContext = RuntimeContext.isActive();
        if (useRuntimeContext) {
            connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        } else {
            RuntimeDatabaseService service = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
            connection = service.getConnection("monitor");
        }
        return connection;
    }

    public void release(Exception e) {
        if (!useRuntimeContext) {
            SQLException commitFailure = null;
            // A null exception means the caller's work succeeded, so commit; any non-null
            // exception rolls back instead.
            if (e==null) {
                try {
                    connection.commit();
                } catch (SQLException e1) {
                    commitFailure = e1;
                }
            } else {
                try {
                    connection.rollback();
                } catch (SQLException e1) {
                    // no failure handling
                }
            }

            // The connection is always returned to the service; a commit error is reported
            // afterwards, rollback errors are ignored.
            RuntimeDatabaseService service = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
            service.releaseConnection(connection);
            if (commitFailure != null) {
                throw new IllegalStateException("Commit failed", commitFailure);
            }
        }
    }
}
