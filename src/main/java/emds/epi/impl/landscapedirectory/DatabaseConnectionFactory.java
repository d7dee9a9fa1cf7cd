package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeCleanup;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens the connections of a database entry (landscape type JDBC), with the driver of the server
 * or, for the driver scope "scenario", with the scenario's driver through its delegate URL. The
 * connections it opened are closed when its entry is released.
 */
public class DatabaseConnectionFactory implements ConnectionFactory, LandscapeCleanup {

    private final DatabaseEnvironmentEntry entry;
    private final String url;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

    public DatabaseConnectionFactory(EnvironmentEntry entry) throws EpiBaseException {
        this.entry = (DatabaseEnvironmentEntry) entry;
        OrchestraJdbcDriverManager.getInstance().ensureDriverLoaded(this.entry);
        url = OrchestraJdbcDriverManager.getInstance().buildDelegateJdbcUrl(this.entry);
    }

    public EnvironmentEntry getEntry() {
        return entry;
    }

    public Connection getConnection() throws EpiBaseException {
        try {
            Connection connection = DriverManager.getConnection(url, entry.getUser(), entry.getPassword());
            connections.add(connection);
            return connection;
        } catch (SQLException e) {
            throw new TechnicalException("Failed to connect to the database of " + entry.getName() + ": " + e.getMessage(), e, true);
        }
    }

    public void releaseAll() {
        for (Connection connection : connections) {
            ResourceHelper.close(connection);
        }
        connections.clear();
    }
}
