/*
 * Administers one RUNTIME user through the SecurityMonitor service. The test creates it with
 * password and SSH key logins, adds a group, edits and copies the user, restarts the server,
 * checks what was kept and what can be exported or used to log in, and finally removes it. All of
 * this runs as one ordered sequence in a single test. Data survives TestServer.restart because the
 * in-memory database URL carries DB_CLOSE_DELAY=-1.
 */
package emds.epi.impl.security;

import static emds.epi.impl.security.SecurityTestUsers.ADMIN_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.monitor.SecurityMonitor;
import emds.epi.decl.server.security.monitor.data.AuthenticationData;
import emds.epi.decl.server.security.monitor.data.CredentialData;
import emds.epi.decl.server.security.monitor.data.GroupData;
import emds.epi.decl.server.security.monitor.data.PasswordData;
import emds.epi.decl.server.security.monitor.data.SSHCertificateData;
import emds.epi.decl.server.security.monitor.data.UserState;
import emds.epi.impl.TestServer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class SecurityMonitorTest {

    private static final ScenarioIdentifier RUNTIME = new ScenarioIdentifier("RUNTIME");

    @After
    public void release() {
        SecurityContext.release();
    }

    /**
     * Starts the test server on first use, then looks up the monitor service.
     */
    private static SecurityMonitor monitor() throws Exception {
        TestServer.get();
        return ServiceRegistry.getServiceInstance("SecurityMonitor", SecurityMonitor.class);
    }

    /**
     * Credentials keyed by name; if two share a name, the later one wins.
     */
    private static Map<String, CredentialData> credentials() throws Exception {
        Map<String, CredentialData> byName = new HashMap<String, CredentialData>();
        for (CredentialData data : monitor().getCredentials(RUNTIME)) {
            byName.put(data.getName(), data);
        }
        return byName;
    }

    /**
     * An SSH key login built from the id_rsa resource, opened with the given passphrase.
     */
    private static AuthenticationData ssh(String password) throws Exception {
        SSHCertificateData key = new SSHCertificateData();
        try (InputStream in = SecurityMonitorTest.class.getResourceAsStream("id_rsa")) {
            key.setCertificateData(in.readAllBytes());
        }
        key.setPassword(password);
        AuthenticationData auth = new AuthenticationData();
        auth.setSshCertificateData(key);
        return auth;
    }

    @Test
    public void usersGroupsAndKeysAreAdministeredAndKeptOverARestart() throws Exception {
        // Runs as admin; the monitor calls below change users and groups.
        monitor().loginUser("admin", ADMIN_PASSWORD);
        CredentialData user = new CredentialData();
        // The unique identifier is the scenario and the name joined by a colon.
        user.setUniqueIdentifier("RUNTIME:operator");
        user.setName("operator");
        user.setScenario(RUNTIME);
        user.setType("CLIENT_LOGIN");
        user.setRoles(Arrays.asList("LandscapeView"));
        user.setGroups(Collections.<String>emptyList());
        PasswordData password = new PasswordData();
        password.setUserName("operator");
        password.setPassword("Operator#1");
        AuthenticationData login = new AuthenticationData();
        login.setPasswordData(password);
        // Adding the user with a passphrase that does not open the key must be refused with a
        // ConfigurationException.
        try {
            monitor().addCredential(user, Arrays.asList(ssh("wrong")), null);
            fail();
        } catch (ConfigurationException e) {
            // the key does not open with that passphrase
        }
        // This time the user is added with both a password login and an SSH key, and with scenario
        // S1.
        monitor().addCredential(user, Arrays.asList(login, ssh("sshpass")), Arrays.asList("S1"));
        GroupData operators = new GroupData();
        operators.setIdentifier("operators");
        operators.setScenario(RUNTIME);
        operators.setDescription("Operators");
        monitor().addGroup(operators);
        user.setGroups(Arrays.asList("operators"));
        // Saves the group membership and scenarios S1 and S2, passing SSH_CERTIFICATE; the checks
        // after the restart expect only PASSWORD left among the auth methods.
        monitor().saveCredentials(user, null, Arrays.asList("SSH_CERTIFICATE"), Arrays.asList("S1", "S2"));
        // The copy is expected to appear as "operator(copy)" with an identifier in RUNTIME.
        monitor().copyCredential("RUNTIME", "RUNTIME:operator");

        // Restarts the server; the admin login is then repeated for the checks.
        TestServer.restart();
        monitor().loginUser("admin", ADMIN_PASSWORD);
        Map<String, CredentialData> stored = credentials();
        CredentialData operator = stored.get("operator");
        assertEquals(Arrays.asList("operators"), operator.getGroups());
        assertEquals(Arrays.asList("PASSWORD"), operator.getAuthMethods());
        assertEquals("CLIENT_LOGIN", operator.getType());
        assertTrue(stored.get("operator(copy)").getUniqueIdentifier().startsWith("RUNTIME:"));
        // The exported password data carries the user name but no password.
        PasswordData exported = monitor().getAuthenticationData("PASSWORD", "RUNTIME:operator").getPasswordData();
        assertEquals("operator", exported.getUserName());
        assertNull(exported.getPassword());
        // Ends up true only if some group has both the identifier and the description set above.
        boolean grouped = false;
        for (GroupData group : monitor().getGroups(RUNTIME)) {
            grouped |= group.getIdentifier().equals("operators") && group.getDescription().equals("Operators");
        }
        assertTrue(grouped);
        for (UserState state : monitor().getUserStates(RUNTIME)) {
            assertTrue(state.getUserID().startsWith("RUNTIME:"));
        }

        // The operator can still log in with the password after the restart, and the user ID it
        // gets back is its unique identifier.
        assertEquals("RUNTIME:operator", monitor().loginUser("operator", "Operator#1").getUserID());
        // Back to admin to remove the user.
        monitor().loginUser("admin", ADMIN_PASSWORD);
        monitor().removeCredentials("RUNTIME:operator");
        assertNull(credentials().get("operator"));
    }
}
