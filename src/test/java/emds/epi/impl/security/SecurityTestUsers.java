/*
 * Test helpers that start the test server on demand and log the calling thread in as "admin"
 * through the SecurityMonitor service. They also create RUNTIME-scenario credentials that log in
 * with a password and carry RUNTIME role references. createUser logs in first and releases the
 * SecurityContext in a finally block. The thread therefore holds no principal afterwards, whether
 * addCredential returns or throws.
 */
package emds.epi.impl.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.monitor.SecurityMonitor;
import emds.epi.impl.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Logs the tests in as the configured first administrator and creates users of scenario RUNTIME.
 */
public final class SecurityTestUsers {

    public static final String ADMIN_PASSWORD = "Admin#2026";

    private SecurityTestUsers() {
    }

    public static SecurityService security() throws Exception {
        // Calls TestServer.get() before the registry lookup, so callers need not start the server
        // themselves.
        TestServer.get();
        return ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    }

    public static void loginAdmin() throws Exception {
        TestServer.get();
        ServiceRegistry.getServiceInstance("SecurityMonitor", SecurityMonitor.class).loginUser("admin", ADMIN_PASSWORD);
    }

    /**
     * Creates (as administrator) a user logging in with its alias and password, and leaves the
     * thread without principal.
     */
    public static NamedReference<Credential> createUser(String alias, String password, List<String> scenarios,
            String... roles) throws Exception {
        // Called before the try, so the finally block's release only runs once this login has
        // returned.
        loginAdmin();
        try {
            Credential user = new Credential("RUNTIME", -1, alias);
            // The alias is used twice: as the credential's name here, and as the password login's
            // user name below. The user therefore logs in with its alias.
            user.setName(alias);
            user.setCredentialType(CredentialType.CLIENT_LOGIN.ordinal());
            for (String role : roles) {
                // Each role name becomes a reference in scenario RUNTIME. An empty roles array
                // gives a user without roles.
                user.getRoles().add(SecurityContext.createRoleRef("RUNTIME", role));
            }
            PasswordAuthentication login = new PasswordAuthentication();
            login.setUserName(alias);
            login.setPassword(password);
            // The scenarios list is passed on unchanged; the overload without it passes an empty
            // list.
            security().addCredential(user, Arrays.<Authentication>asList(login), scenarios);
            return user.getNamedReference();
        } finally {
            SecurityContext.release();
        }
    }

    /**
     * Same as the full createUser, with an empty scenario list.
     */
    public static NamedReference<Credential> createUser(String alias, String password, String... roles)
            throws Exception {
        return createUser(alias, password, Collections.<String>emptyList(), roles);
    }
}
