/*
 * Tests the identifier strategies that the identity service hands out from the service registry of
 * the shared test server, and the designer strategy, which is created directly. The first test
 * checks that SEQUENCE, EXT_SEQUENCE and HILO count upward and that LOCALIDENT builds a string of
 * a fixed pattern. The second test checks that after TestServer.restart the strategies still do
 * not repeat an identifier. The categories "test.format" and "test.restart" keep their counters
 * between tests, so the assertions compare against the first value read, not against fixed
 * numbers.
 */
package emds.epi.impl.identityservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.ExtNumberStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.TestServer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

public class IdentityServiceTest {

    /**
     * The service is looked up in the registry on every call instead of being held in a field, so
     * the calls after TestServer.restart also go through the registry.
     */
    private static IdentityService identity() {
        return ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
    }

    @Test
    public void strategiesMakeIdentifiersInTheirFormats() throws Exception {
        TestServer.get();
        // The first value is only a base, because earlier runs may have advanced the counter.
        // After two draws, for example 41 and then 42, getCurrentLongIdentifier must return 42
        // without advancing the counter.
        long sequence = identity().getStrategy("SEQUENCE").getLongIdentifier("test.format");
        assertEquals(sequence + 1, identity().getStrategy("SEQUENCE").getLongIdentifier("test.format"));
        assertEquals(sequence + 1, identity().getStrategy("SEQUENCE").getCurrentLongIdentifier("test.format"));

        // The external strategy needs an explicit Connection, which it takes from the runtime
        // context created here. The commit keeps the changed counter, and the close in finally
        // ends the context even when an assertion fails.
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            Connection connection = RuntimeContext.obtainContext().getContextObject(Connection.class);
            ExtNumberStrategy external = identity().getStrategy("EXT_SEQUENCE", ExtNumberStrategy.class);
            long next = external.getExternalNextNumber(connection, "test.external");
            assertEquals(next, external.getCurrentValue(connection, "test.external"));
            // the counter is a BIGINT and goes on past the int range
            try (PreparedStatement update = connection.prepareStatement(
                    "update ORC_SEQUENCE_COUNTER set SCO_COUNTER = ? where SCO_CATEGORY = ?")) {
                // The counter is set to 2147483647, so the next number must be 2147483648.
                // Integer.MAX_VALUE + 1L is computed as a long; with an int 1 the sum would wrap
                // around to a negative number.
                update.setLong(1, Integer.MAX_VALUE);
                update.setString(2, "test.external");
                update.executeUpdate();
            }
            assertEquals(Integer.MAX_VALUE + 1L, external.getExternalNextNumber(connection, "test.external"));
            assertEquals(Integer.MAX_VALUE + 1L, external.getCurrentValue(connection, "test.external"));
            handle.commit();
        } finally {
            handle.close();
        }

        // Two draws in a row from HILO are expected to be consecutive.
        long hilo = identity().getStrategy("HILO").getLongIdentifier("test.format");
        assertEquals(hilo + 1, identity().getStrategy("HILO").getLongIdentifier("test.format"));

        String local = identity().getStrategy("LOCALIDENT").getStringIdentifier("test.format", "P");
        // The prefix "P" comes first, followed by "node1_1", 14 digits, an underscore and 15
        // digits.
        assertTrue(local, local.matches("Pnode1_1\\d{14}_\\d{15}"));
    }

    @Test
    public void identifiersStayUniqueAcrossARestart() throws Exception {
        TestServer.get();
        long sequence = identity().getStrategy("SEQUENCE").getLongIdentifier("test.restart");
        long hilo = identity().getStrategy("HILO").getLongIdentifier("test.restart");
        String local = identity().getStrategy("LOCALIDENT").getStringIdentifier("test.restart", null);
        // After the restart SEQUENCE must go on with exactly the next number. HILO only has to be
        // larger, so a gap is allowed, and LOCALIDENT only has to be different.
        TestServer.restart();
        assertEquals(sequence + 1, identity().getStrategy("SEQUENCE").getLongIdentifier("test.restart"));
        assertTrue(identity().getStrategy("HILO").getLongIdentifier("test.restart") > hilo);
        assertNotEquals(local, identity().getStrategy("LOCALIDENT").getStringIdentifier("test.restart", null));
    }

    @Test
    public void theDesignerSequenceCountsInTheUserPreferences() throws Exception {
        // A category unique to each run makes the designer counter start fresh, so the test can
        // assert 1 and 2 as exact values.
        String category = "test.designer." + System.nanoTime();
        NumberStrategyDesignerImpl designer = new NumberStrategyDesignerImpl();
        assertEquals(1, designer.getLongIdentifier(category));
        // A second, new designer instance continues at 2, so the count is not held in the
        // instance. The string form is the prefix "D" followed by the number padded with zeros to
        // 18 digits.
        assertEquals("D000000000000000002", new NumberStrategyDesignerImpl().getStringIdentifier(category, "D"));
        // The first instance reads the current value of 2, which the second instance drew.
        assertEquals(2, designer.getCurrentLongIdentifier(category));
    }
}
