/*
 * Sets a connection's network timeout, but only when the database reports itself as Microsoft SQL
 * Server, and logs the value it set.
 */
package emds.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Sets the socket timeout of a Microsoft SQL Server connection; other drivers are left as they are.
 */
public class InjectMSSQLTimeout {

    private static final Logger logger = Logger.getLogger("emds.runtime");

    public static void injectTimeoutSettings(Connection connection, int milliseconds) throws SQLException {
        String product = connection.getMetaData().getDatabaseProductName();
        // The product name is matched as a substring in any case, so a null name or any other
        // product returns without changing the connection.
        if (product == null || !product.toLowerCase().contains("microsoft sql server")) {
            return;
        }
        // Runs the driver's timeout work on the calling thread.
        Executor direct = new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        };
        connection.setNetworkTimeout(direct, milliseconds);
        logger.fine("Socket timeout of " + milliseconds + " ms set on " + product);
    }
}
