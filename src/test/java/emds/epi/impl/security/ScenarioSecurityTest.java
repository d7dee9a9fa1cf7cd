/*
 * Deploys the sample scenario and checks that the role, group and credential declared in its
 * archive exist while it is deployed and disappear after undeployment. The check includes the
 * clerk's password login.
 */
package emds.epi.impl.security;

import static emds.epi.impl.security.SecurityTestUsers.loginAdmin;
import static emds.epi.impl.security.SecurityTestUsers.security;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.SampleScenario;

import org.junit.After;
import org.junit.Test;

public class ScenarioSecurityTest {

    /**
     * The credential "clerk" of the sample scenario.
     */
    private static final NamedReference<Credential> CLERK = new NamedReference<Credential>(SampleScenario.ID, "clerk");

    @After
    public void cleanUp() throws Exception {
        SecurityContext.release();
        // Undeploys even when the test fails, so the next deploy starts from an empty deployment
        // folder.
        SampleScenario.undeploy();
    }

    @Test
    public void theScenarioSecurityComesWithTheDeploymentAndGoesWithTheUndeployment() throws Exception {
        SampleScenario.deploy();
        SecurityService security = security();
        // The clerk's principal is assigned so that the permission check runs with the clerk's
        // roles.
        SecurityContext.assignUserPrincipal(security.authenticateUser(CLERK, AuthenticationType.PASSWORD, "Sample#2026", true));
        assertTrue(SecurityContext.hasUserPermission("OrderView"));
        SecurityContext.release();
        // The listings below run as admin rather than as the clerk.
        loginAdmin();
        assertEquals("OrderView", security.getRoles(SampleScenario.ID).get(0).getAlternateID());
        assertEquals("Clerks", security.getGroups(SampleScenario.ID).get(0).getAlternateID());
        assertEquals("clerk", security.getCredentials(SampleScenario.ID).get(0).getAlternateID());

        // Undeploys inside the test so the emptiness checks can run; the cleanup then calls
        // undeploy again.
        SampleScenario.undeploy();
        assertTrue(security.getRoles(SampleScenario.ID).isEmpty());
        assertTrue(security.getGroups(SampleScenario.ID).isEmpty());
        assertTrue(security.getCredentials(SampleScenario.ID).isEmpty());
        // Authenticating the clerk after undeployment must fail with an EpiBaseException.
        try {
            security.authenticateUser(CLERK, AuthenticationType.PASSWORD, "Sample#2026", true);
            fail();
        } catch (EpiBaseException e) {
            // the credential is gone
        }
    }
}
