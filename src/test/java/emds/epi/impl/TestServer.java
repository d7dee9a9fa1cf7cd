package emds.epi.impl;

import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.baseservice.OrchestraBaseService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the server once per test run from the sample configuration, with the database in memory
 * and the event engine's folders (data/events) in a new temporary folder.
 */
public final class TestServer {

    static final String CONFIGURATION = "config/orchestra_configuration.xml";

    /** The deployment folder of the test server. */
    public static final String DEPLOY_FOLDER = "target/test-deploy";

    /**
     * The folder that takes the place of data/events, the same across restarts.
     */
    public static final String EVENT_FOLDER = temporaryFolder();

    /**
     * The free ports that take the place of the sample's HTTP ports, by the sample's port.
     */
    public static final Map<String, Integer> PORTS = freePorts("8099", "8443", "8444", "8098");

    private static OrchestraBaseService server;

    private TestServer() {
    }

    /**
     * @return the running server, started on first call
     */
    public static synchronized OrchestraBaseService get() throws Exception {
        if (server == null) {
            server = new OrchestraBaseService();
            server.start(configuration());
        }
        return server;
    }

    /**
     * Stops the server and starts it again on the same database.
     */
    public static synchronized OrchestraBaseService restart() throws Exception {
        get().stop();
        server = null;
        return get();
    }

    static InputStream configuration() throws Exception {
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(CONFIGURATION)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (Map.Entry<String, Integer> port : PORTS.entrySet()) {
                text = text.replace("value=\"" + port.getKey() + "\"", "value=\"" + port.getValue() + "\"");
            }
            text = text
                    .replace("jdbc:h2:./data/orchestra", "jdbc:h2:mem:orchestra;DB_CLOSE_DELAY=-1")
                    .replace("folder=\"deploy\"", "folder=\"" + DEPLOY_FOLDER + "\"")
                    .replace("data/events", EVENT_FOLDER);
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Integer> freePorts(String... ports) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (String port : ports) {
            try (ServerSocket socket = new ServerSocket(0)) {
                result.put(port, socket.getLocalPort());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return result;
    }

    private static String temporaryFolder() {
        try {
            return Files.createTempDirectory("orchestra-events").toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the statement on the runtime database and commits it.
     *
     * @return null for an update, else the first column of the rows, as "[a, b]"
     */
    public static String execute(String sql, Object... parameters) throws Exception {
        RuntimeDatabaseService database = ServiceRegistry.getServiceInstance("DatabaseService",
                RuntimeDatabaseService.class);
        Connection connection = database.getConnection("default");
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            if (!statement.execute()) {
                connection.commit();
                return null;
            }
            StringBuilder values = new StringBuilder();
            try (ResultSet result = statement.getResultSet()) {
                while (result.next()) {
                    values.append(values.length() == 0 ? "" : ", ").append(result.getString(1));
                }
            }
            connection.commit();
            return "[" + values + "]";
        } finally {
            database.releaseConnection(connection);
        }
    }
}
