package emds.epi.decl.server.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;

import java.util.Set;

/**
 * An authenticated user (or the server itself) with the roles it holds.
 */
public interface UserPrincipal {

    Set<NamedReference<Role>> getAllowedRoles();

    /**
     * @return the unique name of the user's credential
     */
    String getUserReference();

    String getUserName();

    String getScenarioIdentifier();

    NamedReference<Credential> getReference();

    UserInfo getUserInfo();

    PrincipalRemoteToken getRemoteAuthToken();

    void logoff(boolean wantSystemEvent);
}
