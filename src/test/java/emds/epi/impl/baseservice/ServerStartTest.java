/*
 * Checks the server that TestServer starts: its lifecycle state, service lookup by name, the error
 * a bad service class gives, and how parameters are read. Tests that need the server call
 * TestServer.get() first, because the tests can run in any order and the server starts on the
 * first call.
 */
package emds.epi.impl.baseservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.impl.TestServer;
import emds.epi.impl.configuration.ServiceRegistryImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ServerStartTest {

    @Test
    public void serverRunsWithTheConfiguredServices() throws Exception {
        TestServer.get();
        ServerLifecycle lifecycle = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
        assertEquals(ServerLifecycle.STATE_RUNNING, lifecycle.getServerState(null));
        // Both names must resolve to the same object, so one instance is registered under two
        // service names.
        assertSame(ServiceRegistry.getServiceInstance("MasterdataService", Object.class),
                ServiceRegistry.getServiceInstance("EnvironmentSettingsService", Object.class));
        // An unknown service name yields null, not an exception.
        assertNull(ServiceRegistry.getServiceInstance("NoSuchService", Object.class));
    }

    @Test
    public void unknownClassFailsWithItsName() throws Exception {
        String xml = "<orchestra><service name='X' class='no.such.Service'/></orchestra>";
        try {
            // A new registry is initialized straight from inline XML, apart from the shared
            // server, so the failure stays within this test.
            new ServiceRegistryImpl().initialize(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no.such.Service"));
        }
    }

    @Test
    public void parametersAreReadByNameGroupAndDuration() throws Exception {
        TestServer.get();
        MasterdataService masterdata = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
        assertEquals("node1", masterdata.getParameterValue("runtime.nodeid"));
        assertEquals("node1", BaseNodeData.getNodeId());
        EnvironmentSettingsService settings = ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
                EnvironmentSettingsService.class);
        assertEquals("en", settings.getGroup("runtime").get("language"));
        assertEquals("fallback", settings.getParameterValueWithDefault("no.such.key", "fallback"));
        // getMilliseconds reads a count and a unit separated by a comma: "5,HOUR" gives 5 × 3 600
        // 000 = 18 000 000 ms, and the default "1,SECOND" is not used.
        assertEquals(5 * 3600000, settings.getMilliseconds("x", "5,HOUR", "1,SECOND"));
        // A count that is not a number makes the default apply: "30,MINUTE" is 30 × 60 000 = 1 800
        // 000 ms.
        assertEquals(30 * 60000, settings.getMilliseconds("x", "five,HOUR", "30,MINUTE"));
        // The default is expected here too, even though "30,DAY" has a numeric count and a unit.
        assertEquals(30 * 60000, settings.getMilliseconds("x", "30,DAY", "30,MINUTE"));
    }
}
