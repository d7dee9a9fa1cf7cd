/*
 * Keeps one UserPrincipal per thread in a ThreadLocal. assign sets it, release removes it, and the
 * getters read it. Each permission check fetches the SecurityService and passes it the current
 * principal, which may be null, together with a role reference built from the principal's
 * scenario.
 */
package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.ServiceRegistry;

/**
 * The principal of the current thread, and the permission checks on it through the
 * "SecurityService". A role is named by its alias in the principal's scenario.
 */
public class SecurityContext {

    /**
     * Each thread sees only its own principal. A pooled thread keeps it until release is called,
     * so a later task on that thread would inherit it.
     */
    private static final ThreadLocal<UserPrincipal> current = new ThreadLocal<UserPrincipal>();

    /**
     * The service is looked up on every call; nothing is cached in this class.
     */
    private static SecurityService service() {
        return ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    }

    public static void assignUserPrincipal(UserPrincipal principal) {
        current.set(principal);
    }

    /**
     * Lets the current thread act as the server, which passes every check.
     */
    public static void assignAndImpersonateServer() {
        current.set(service().impersonateServer());
    }

    public static void release() {
        current.remove();
    }

    public static UserPrincipal getCurrentPrincipal() {
        return current.get();
    }

    public static NamedReference<Credential> getCurrentUserID() {
        UserPrincipal principal = current.get();
        // With no principal on the thread, the result is null instead of an exception.
        return principal == null ? null : principal.getReference();
    }

    public static boolean isCurrentUser(NamedReference<Credential> credential) {
        // A null credential returns false before equals is ever called.
        return credential != null && credential.equals(getCurrentUserID());
    }

    public static UserInfo getUserInfo() {
        UserPrincipal principal = current.get();
        return principal == null ? null : principal.getUserInfo();
    }

    public static NamedReference<Role> createRoleRef(String scenarioID, String roleAlias) {
        return new NamedReference<Role>(scenarioID, roleAlias);
    }

    private static NamedReference<Role> roleRef(String roleAlias) {
        UserPrincipal principal = current.get();
        // With no principal, the role is taken from the scenario "RUNTIME": for example, alias
        // "admin" gives the reference ("RUNTIME", "admin").
        return createRoleRef(principal == null ? "RUNTIME" : principal.getScenarioIdentifier(), roleAlias);
    }

    /**
     * @throws emds.epi.decl.exceptions.OrchestraSecurityException when the current principal lacks
     *         the role
     */
    public static void checkUserPermission(String roleAlias) throws EpiBaseException {
        // The alias goes to the service twice, once inside the role reference and once as plain
        // text.
        service().checkUserPermission(current.get(), roleRef(roleAlias), roleAlias);
    }

    public static boolean hasUserPermission(String roleAlias) throws EpiBaseException {
        return service().hasUserPermission(current.get(), roleRef(roleAlias), roleAlias);
    }

    public static void checkScenarioPermission(String scenarioID) throws EpiBaseException {
        // The scenario id is passed twice, in both parameter positions of the service call.
        service().checkUserScenarioPermission(current.get(), scenarioID, scenarioID);
    }
}
