/*
 * Static helpers shared by the event tests. engine() makes sure the test server is running before
 * it looks up the EventEngine service, and client() goes through it. deploy adapts the sample
 * scenario to a new id, and await polls a condition until a deadline. query reads one column over
 * the "monitor" connection, and element parses XML into a configuration element.
 */
package emds.epi.impl.event;

import static org.junit.Assert.fail;

import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.TestServer;
import emds.epi.impl.configuration.ParameterBasedConfigElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * What the event tests share: the running engine, a deployed scenario, waiting, database reads.
 */
final class Events {

    private Events() {
    }

    static EventService engine() throws Exception {
        // Starts or reuses the test server first, so the registry holds the service before the
        // lookup.
        TestServer.get();
        return ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
    }

    static EventClient client() throws Exception {
        return engine().getEventClient();
    }

    /**
     * Deploys the sample scenario as scenario id (named "Scenario id"), with its process model
     * "Order", whose activity A1 shows as "Check order".
     */
    static void deploy(final String id) throws Exception {
        // Writes a copy of the sample scenario with the id and name attributes replaced. With id
        // "FILES", the result is id="FILES" and name="Scenario FILES".
        SampleScenario.deploymentService().deploy(SampleScenario.write(id + ".psc", "id=\"Sample\"",
                "id=\"" + id + "\"", "name=\"Sample scenario\"", "name=\"Scenario " + id + "\""));
    }

    /**
     * Polls every 50 ms for up to 20 s. An exception from the condition counts as false, so
     * conditions may read rows or files that don't exist yet. On timeout the test fails, naming
     * what it waited for.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * @return the first column of every row of the query
     */
    static List<Object> query(String sql, Object... parameters) throws Exception {
        RuntimeDatabaseService database = ServiceRegistry.getServiceInstance("DatabaseService",
                RuntimeDatabaseService.class);
        Connection connection = database.getConnection("monitor");
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so the i-th argument fills placeholder i + 1.
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<Object> values = new ArrayList<Object>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // Values keep the driver's types from getObject, which is why callers compare
                    // a count with a Long.
                    values.add(result.getObject(1));
                }
            }
            return values;
        } finally {
            // Rolling back ends the read transaction before the connection goes back to the
            // service, even when the query fails.
            connection.rollback();
            database.releaseConnection(connection);
        }
    }

    static ParameterBasedConfigElement element(String xml) throws Exception {
        // Uses a default factory, which is not namespace aware, and wraps the document's root
        // element.
        return new ParameterBasedConfigElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }
}
