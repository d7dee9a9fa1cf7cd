/*
 * Checks the LandscapeAdministration service against the deployed sample scenario. A user holding
 * only the LandscapeView role can list entries, read their data and test them, but storing is
 * refused. The admin's store is then seen by the LandscapeDirectory's connection factory and is
 * still there after a server restart. After each test the security context is released and the
 * scenario is undeployed.
 */
package emds.epi.impl.landscapedirectory;

import static emds.epi.impl.security.SecurityTestUsers.createUser;
import static emds.epi.impl.security.SecurityTestUsers.loginAdmin;
import static emds.epi.impl.security.SecurityTestUsers.security;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeAdministration;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.landscape.data.LandscapeInfo;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.TestServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LandscapeAdministrationTest {

    static final ScenarioIdentifier SAMPLE = new ScenarioIdentifier(SampleScenario.ID);
    /**
     * The string key of the sample's first environment entry, the same entry that
     * LandscapeDirectoryTest.DATABASE references.
     */
    static final String DATABASE = "{Sample}EnvironmentEntry.1";

    @After
    public void undeploy() throws Exception {
        SecurityContext.release();
        SampleScenario.undeploy();
    }

    static LandscapeAdministration administration() {
        return ServiceRegistry.getServiceInstance("LandscapeAdministration", LandscapeAdministration.class);
    }

    static String url(List<LandscapeEntryValue> values) {
        // Takes the first value only. For the database entry used here, that is the url property.
        return values.get(0).getValue();
    }

    @Test
    public void viewersSeeAndTestUpdatersStoreEntriesThatOutliveARestart() throws Exception {
        SampleScenario.deploy();
        SecurityContext.assignUserPrincipal(security().authenticateUser(createUser("lsviewer", "Lsviewer#1", "LandscapeView"),
                AuthenticationType.PASSWORD, "Lsviewer#1", false));
        List<LandscapeInfo> infos = administration().getLandcapeInfo(SAMPLE);
        // The sample scenario has two landscape entries, and the first one listed is of type JDBC.
        assertEquals(2, infos.size());
        assertEquals("JDBC", infos.get(0).getEntryType());
        assertEquals("jdbc:h2:mem:orders", url(administration().getLandscapeData(SAMPLE, DATABASE)));
        // Testing the stored entry succeeds, while testing the broken values below must fail. This
        // shows the test really opens a connection with the given values.
        administration().testEntry(SAMPLE, DATABASE);
        List<LandscapeEntryValue> broken = Arrays.asList(new LandscapeEntryValue("url", "jdbc:h2:mem:orders;NO_SUCH_SETTING=1", null));
        try {
            administration().testLandscapeData(SAMPLE, DATABASE, broken);
            fail();
        } catch (TechnicalException e) {
            // the test connects
        }
        List<LandscapeEntryValue> changed = Arrays.asList(new LandscapeEntryValue("url", "jdbc:h2:mem:changed", null));
        try {
            // The viewer has no LandscapeUpdate role, so the store must be refused before anything
            // changes.
            administration().storeLandscapeData(SAMPLE, DATABASE, changed);
            fail();
        } catch (OrchestraSecurityException e) {
            // no LandscapeUpdate
        }

        loginAdmin();
        administration().storeLandscapeData(SAMPLE, DATABASE, changed);
        // After the admin's store, the entry is no longer marked as original.
        assertFalse(administration().getLandcapeInfoForEntry(DATABASE).isOriginal());
        assertEquals("jdbc:h2:mem:changed", ((DatabaseEnvironmentEntry) LandscapeDirectoryTest.directory()
                .getConnectionFactory(LandscapeDirectoryTest.DATABASE, DatabaseConnectionFactory.class).getEntry()).getJdbcurl());

        SecurityContext.release();
        // The context is released before the restart, and the admin logs in again afterwards
        // because the login does not survive the restart.
        TestServer.restart();
        loginAdmin();
        assertEquals("jdbc:h2:mem:changed", url(administration().getLandscapeData(SAMPLE, DATABASE)));
        // The sample's other entry was never stored, so it is still original after the restart.
        assertTrue(administration().getLandcapeInfoForEntry("{Sample}EnvironmentEntry.12").isOriginal());
    }
}
