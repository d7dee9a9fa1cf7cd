/*
 * Checks the LandscapeDirectory's connection factories for the deployed sample scenario. Factories
 * give working JDBC connections and credentials until the scenario is undeployed. After that,
 * lookups fail and a delayed cleanup closes the connections already handed out. A second test
 * overwrites an entry inside a runtime context, checks that a registered change listener is told,
 * and checks that rolling the context back restores the original factory and its open connection.
 * Each test deploys the scenario before it runs and undeploys it afterwards.
 */
package emds.epi.impl.landscapedirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LandscapeDirectoryTest {

    /**
     * References environment entry 1 of the sample scenario, the database entry.
     */
    static final Reference<EnvironmentEntry> DATABASE = new Reference<EnvironmentEntry>(SampleScenario.ID, "EnvironmentEntry", 1);

    @Before
    public void deploy() throws Exception {
        SampleScenario.deploy();
    }

    @After
    public void undeploy() throws Exception {
        SampleScenario.undeploy();
    }

    static LandscapeDirectory directory() {
        return ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
    }

    @Test
    public void entriesOfTheDeployedScenarioGiveTheirFactoriesUntilUndeployed() throws Exception {
        DatabaseConnectionFactory database = directory().getConnectionFactory(DATABASE, DatabaseConnectionFactory.class);
        Connection connection = database.getConnection();
        assertTrue(connection.createStatement().execute("select 1"));
        // The delegate URL combines the scenario id, the H2 driver class and the entry's JDBC URL.
        // The Orchestra driver manager must resolve it to a delegate, and java.sql.DriverManager
        // must open a connection through it.
        String delegate = "jdbc:orchestra:delegate:Sample@org.h2.Driver\\\\jdbc:h2:mem:orders";
        assertNotNull(OrchestraJdbcDriverManager.getInstance().obtainDriverDelegate(delegate));
        DriverManager.getConnection(delegate, "sa", "").close();
        // Looks up a factory by connection name and type instead of by reference. Its entry holds
        // the account for OrderService.
        UserCredentials account = (UserCredentials) directory().getConnectionByNameFactory(SampleScenario.ID, "OrderService",
                "UserCredentials").getEntry();
        assertEquals("orders", account.getUser());

        // Undeploying releases the scenario's factories, so the lookup below must throw
        // TechnicalException.
        SampleScenario.undeploy();
        try {
            directory().getConnectionFactory(DATABASE, DatabaseConnectionFactory.class);
            fail();
        } catch (TechnicalException e) {
            // released
        }
        // the delayed cleanup closes the connections of the released factory
        for (int i = 0; i < 50 && !connection.isClosed(); i++) {
            // Waits at most 50 × 100 ms, about 5 seconds, for the cleanup.
            Thread.sleep(100);
        }
        assertTrue(connection.isClosed());
        // Deploys again so that the @After undeploy has a deployed scenario to remove.
        SampleScenario.deploy();
    }

    @Test
    public void overwriteTellsTheListenersAndRollbackRestoresTheFactory() throws Exception {
        // Collects the JDBC URL of every change the listener is told about.
        final List<String> heard = new ArrayList<String>();
        LandscapeChangeListener listener = new LandscapeChangeListener() {
            // Only changes to the sample database entry reach onEnvironmentEntryChanged.
            public boolean isInteresting(Reference<EnvironmentEntry> entry) {
                return DATABASE.equals(entry);
            }

            public void onEnvironmentEntryChanged(EnvironmentEntry entry) {
                heard.add(((DatabaseEnvironmentEntry) entry).getJdbcurl());
            }
        };
        directory().registerChangeListener(SampleScenario.ID, listener);
        DatabaseConnectionFactory before = directory().getConnectionFactory(DATABASE, DatabaseConnectionFactory.class);
        // The overwrite happens inside this runtime context, so the rollback below can undo it.
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            ProcessScenarioReader reader = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class)
                    .getProcessScenarioReader(SampleScenario.ID);
            // Invalidating first makes the reader load a new object instead of the one the current
            // factory holds, so assertNotSame can pass.
            reader.invalidate(DATABASE);
            EnvironmentEntry changed = reader.load(DATABASE);
            assertNotSame(before.getEntry(), changed);
            changed.setProperties(Arrays.asList(new LandscapeEntryValue("url", "jdbc:h2:mem:other", null)));
            directory().overwriteEnvironmentEntry(changed);
            // Inside the context, the factory already hands out the overwritten entry.
            assertSame(changed, directory().getConnectionFactory(DATABASE, DatabaseConnectionFactory.class).getEntry());
            handle.rollback();
        } finally {
            handle.close();
            // The listener is removed even when an assertion fails, so it cannot collect changes
            // from later tests.
            directory().removeChangeListener(SampleScenario.ID, listener);
        }
        // The list holds only the overwritten URL, so the rollback added no notification before
        // the listener was removed.
        assertEquals(Arrays.asList("jdbc:h2:mem:other"), heard);
        // After the rollback the very same factory object is back, and its connections were not
        // closed.
        assertSame(before, directory().getConnectionFactory(DATABASE, DatabaseConnectionFactory.class));
        assertFalse(before.getConnection().isClosed());
    }
}
