/*
 * Declares the server-side security service. It turns a credential reference plus type-specific
 * authentication data into a UserPrincipal, checks that principal against roles and scenarios, and
 * administers credentials, authentication data, user states, groups and roles. A principal can
 * also be recovered from a PrincipalRemoteToken, or from the string that getSecurityToken produces
 * and getPrincipalFromToken reads back. Administration methods work on domain types (Credential,
 * SecGroup, Role) and NamedReference keys. Every method except impersonateServer declares
 * EpiBaseException.
 */
package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.modell.security.UserStateRecord;
import emds.epi.decl.server.baseservices.Service;

import java.util.List;

/**
 * Authentication, authorisation and administration of users, groups and roles (service
 * "SecurityService").
 */
public interface SecurityService extends Service {

    /**
     * The data argument is an untyped Object whose expected form depends on authType, like
     * credentialData in findIdentifierByCredential. UserPrincipal.logoff takes a wantSystemEvent
     * flag of the same name.
     */
    UserPrincipal authenticateUser(NamedReference<Credential> credential, AuthenticationType authType, Object data,
            boolean wantSystemEvent) throws EpiBaseException;

    NamedReference<Credential> findIdentifierByCredential(AuthenticationType authType, String scenarioId,
            Object credentialData) throws EpiBaseException;

    UserPrincipal getUserForTrustedUser(NamedReference<Credential> principalReference) throws EpiBaseException;

    UserPrincipal getUserPrincipal(PrincipalRemoteToken principalToken) throws EpiBaseException;

    /**
     * @return the principal standing for the server itself, which passes every check
     */
    UserPrincipal impersonateServer();

    /**
     * Takes the same arguments as hasUserPermission. This variant returns nothing and declares
     * EpiBaseException, while hasUserPermission answers with a boolean, so choose by whether the
     * caller wants to branch or to abort.
     */
    void checkUserPermission(UserPrincipal userPrincipal, NamedReference<Role> role, String context)
            throws EpiBaseException;

    boolean hasUserPermission(UserPrincipal userPrincipal, NamedReference<Role> role, String context)
            throws EpiBaseException;

    void checkUserScenarioPermission(UserPrincipal userPrincipal, String scenarioID, String context)
            throws EpiBaseException;

    /**
     * @return a token that {@link #getPrincipalFromToken(String)} turns back into the principal once,
     *         within a short time
     */
    String getSecurityToken(UserPrincipal principal) throws EpiBaseException;

    UserPrincipal getPrincipalFromToken(String securityToken) throws EpiBaseException;

    Credential getCredential(NamedReference<Credential> principalReference) throws EpiBaseException;

    Credential lookupCredential(NamedReference<Credential> userIdentifier) throws EpiBaseException;

    List<Credential> getCredentials(String scenarioIdentifier) throws EpiBaseException;

    void addCredential(Credential credential, List<Authentication> authentication, List<String> scenarioIDs)
            throws EpiBaseException;

    /**
     * changeOrUpdate carries the Authentication entries to add or replace, and toRemove lists, as
     * strings, the entries to drop; the credential and its scenario ID list travel alongside.
     */
    void saveCredentials(Credential user, List<Authentication> changeOrUpdate, List<String> toRemove,
            List<String> scenarioIDs) throws EpiBaseException;

    void removeCredentials(NamedReference<Credential> identifier) throws EpiBaseException;

    /**
     * Returns a single Authentication for the pair of authentication type and credential
     * reference.
     */
    Authentication getAuthenticationData(AuthenticationType type, NamedReference<Credential> userIdentifier)
            throws EpiBaseException;

    void changePassword(NamedReference<Credential> credential, String oldPassword, String newPassword)
            throws EpiBaseException;

    UserStateRecord getUserState(NamedReference<Credential> userIdentifier) throws EpiBaseException;

    void resetUserState(NamedReference<Credential> userId) throws EpiBaseException;

    List<String> getScenarioIdsForUser(NamedReference<Credential> credential) throws EpiBaseException;

    List<SecGroup> getGroups(String scenarioIdentifier) throws EpiBaseException;

    void addGroup(SecGroup group) throws EpiBaseException;

    void updateGroup(SecGroup group) throws EpiBaseException;

    void deleteGroup(NamedReference<SecGroup> group) throws EpiBaseException;

    List<Role> getRoles(String scenarioIdentifier) throws EpiBaseException;
}
