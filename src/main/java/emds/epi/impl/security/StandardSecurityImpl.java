/*
 * Implements the security service: it authenticates users through pluggable authenticator handlers
 * keyed by authentication type name, and it builds in-memory principals whose roles are the
 * credential's own roles plus the roles of each of its groups. It also answers role and scenario
 * permission checks against those principals. Credentials, groups, roles and per-user lock state
 * are persisted through a SecurityPersistence that loadConfiguration instantiates, together with
 * the handler map, so loadConfiguration has to run before the other methods. Deployment callbacks
 * copy a scenario's roles, groups and credentials into persistence, and startup can create a first
 * administrator. Web-app security tokens are encrypted identifiers of handles kept in a concurrent
 * map, and each token is redeemed once.
 */
package emds.epi.impl.security;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.modell.security.UserStateRecord;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.security.AuthenticatorHandler;
import emds.epi.decl.server.security.EventActionSecurity;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.PrincipalReferenceImpl;
import emds.epi.decl.server.security.PrincipalRemoteToken;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityPersistence;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.webapp.SecurityHandle;
import emds.util.Enums;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StandardSecurityImpl extends ManagedServiceBase implements SecurityService {

    /**
     * Global switch read by hasUserPermission, checkUserScenarioPermission and
     * checkUserPermission. When it is false, hasUserPermission returns true and the two check
     * methods return before any other test and publish no event. Because the field is static and
     * public, it applies to every instance of this class.
     */
    static public boolean securityEnabled = true;

    /**
     * Maps an authentication type name, taken from each handler's getCredentialType().getName(),
     * to its handler. Only loadConfiguration fills it, and a later handler with the same type name
     * replaces an earlier one. It is a plain HashMap, written while configuring and read
     * afterwards.
     */
    private Map<String, AuthenticatorHandler> authHandler = new HashMap<String, AuthenticatorHandler>();

    /**
     * Persistence back end instantiated in loadConfiguration. Nearly every method dereferences it,
     * so configuration is a precondition for using the service.
     */
    private SecurityPersistence persistenceManager;

    /**
     * Principal for an authenticated user. The roles field is a private set that starts as a copy
     * of the credential's roles and grows through addRoles with group roles. A non-null credRef
     * marks the principal as logged in, and each permission check rejects the principal once
     * logoff has set credRef to null.
     */
    private static class UserCredential implements UserPrincipal {

        private String userName;
        private Set<NamedReference<Role>> roles;
        private UserInfo userInfo;
        private String scenarioID;

        private NamedReference<Credential> credRef;

        UserCredential(String scenarioID, String userName, NamedReference<Credential> credRef, Set<NamedReference<Role>> roles) {
            this.scenarioID = scenarioID;
            this.userName = userName;
            // The HashSet copy lets addRoles merge group roles without altering the credential's
            // own role set.
            this.roles = new HashSet<NamedReference<Role>>(roles);
            this.credRef = credRef;
        }

        void addRoles(Set<NamedReference<Role>> roles) {
            this.roles.addAll(roles);
        }

        @Override
        public UserInfo getUserInfo() {
            // Built on the first call and cached afterwards. The first call reads credRef, so it
            // has to happen before logoff.
            if (userInfo == null) {
                userInfo = new UserInfoImpl(credRef.getUniqueName(), userName, roles);
            }
            return userInfo;
        }

        public boolean checkRole(NamedReference<Role> role) {
            return roles.contains(role);
        }

        @Override
        public void logoff(boolean wantSystemEvent) {

            // The optional LOGOFF_USER event is published first; after that, credRef is cleared,
            // which is the state the permission checks test for.
            if (wantSystemEvent) {
                EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
                EventClient eventClient = eventService.getEventClient();

                eventClient.publishEventEnforced(
                        new SystemEvent(EventType.INFO, EventSource.SECURITY,
                                EventActionSecurity.LOGOFF_USER, this.userName + " logged off", null, null));
            }

            credRef = null;
        }

        /**
         * getShortUserId, getUserReference and getRemoteAuthToken also read credRef, so they are
         * meant for principals that are not yet logged off.
         */
        public boolean isInLogoffState() {
            return credRef == null;
        }

        public String getShortUserId() {
            return credRef.getAlias();
        }

        @Override
        public String getUserReference() {
            return credRef.getUniqueName();
        }

        @Override
        public Set<NamedReference<Role>> getAllowedRoles() {
            return roles;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        public NamedReference<Credential> getReference() {
            return credRef;
        }

        @Override
        public String getScenarioIdentifier() {
            return scenarioID;
        }

        /**
         * The token carries only the credential reference. getUserPrincipal turns it back into a
         * new principal by reloading the credential and its groups.
         */
        public PrincipalRemoteToken getRemoteAuthToken() {
            return new OrchestraPrincipalRemoteToken(credRef);
        }
    }

    /**
     * Fixed principal for server-internal work. The permission checks compare userPrincipal by
     * identity with the single serverCredential instance, so only that instance gets the bypass;
     * any other ServerCredentials object is not a UserCredential and would be rejected. It has no
     * roles and no user info, and logoff does nothing.
     */
    private static class ServerCredentials implements UserPrincipal {

        @Override
        public Set<NamedReference<Role>> getAllowedRoles() {
            return null;
        }

        public String getShortUserId() {
            return "Orchestra.Runtime.Server";
        }

        public boolean isInLogoffState() {
            return false;
        }

        @Override
        public String getUserReference() {
            return "Orchestra.Runtime.Server";
        }

        @Override
        public String getUserName() {
            return "Orchestra.Runtime.Server";
        }

        @Override
        public void logoff(boolean wantSystemEvent) {

        }

        @Override
        public UserInfo getUserInfo() {
            return null;
        }

        public NamedReference<Credential> getReference() {
            return new NamedReference<>("RUNTIME", "SERVER");
        }

        @Override
        public String getScenarioIdentifier() {
            return "RUNTIME";
        }

        public PrincipalRemoteToken getRemoteAuthToken() {
            return null;
        }
    }

    /**
     * The one server principal, handed out by impersonateServer and recognised by identity in the
     * permission checks.
     */
    private static ServerCredentials serverCredential = new ServerCredentials();

    /**
     * Names of child elements of the service's configuration element; loadConfiguration reads the
     * authentication, persistence and administrator children.
     */
    static final String ELEMENT_AUTHENTICATION = "authentication";
    static final String ELEMENT_KEYSTORE = "keystore";
    static final String ELEMENT_PERSISTENCE = "persistence";
    static final String ELEMENT_ADMINISTRATOR = "administrator";

    /**
     * Administrator element kept from configuration; startup reads its name, roles and password
     * attributes. It is null when the configuration has no such child.
     */
    private ConfigurationElement administrator;

    /**
     * An unknown type name throws an OrchestraSecurityException with the not-supported message
     * instead of returning null. The containsKey test comes first, so a name mapped to a handler
     * always returns that handler.
     */
    public AuthenticatorHandler getAuthenticator(String name) throws emds.epi.decl.exceptions.OrchestraSecurityException {
        if (authHandler.containsKey(name)) {
            return authHandler.get(name);
        } else {
            throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.required_authenticator_not_supported"));
        }
    }

    /**
     * Builds a principal for a caller that is already trusted. It verifies no authentication data
     * and neither reads nor updates the user state or its lock counter. The roles are the
     * credential's roles plus, for each group reference, the roles of the loaded group. A missing
     * credential produces the same generic invalid-user message that a failed login produces.
     */
    @Override
    public UserPrincipal getUserForTrustedUser(NamedReference<Credential> principalReference)
            throws OrchestraSecurityException, EpiBaseException {

        Credential credentialData = persistenceManager.loadCredential(principalReference);

        if (credentialData == null) {
            throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_user_or_password_supplied!"));
        }

        UserCredential user = new UserCredential(credentialData.getProcessScenarioID(), credentialData.getName(), credentialData.getNamedReference(),
                credentialData.getRoles());
        for (NamedReference<SecGroup> group : credentialData.getGroups()) {
            SecGroup groupData = persistenceManager.loadGroup(group);
            user.addRoles(groupData.getRoles());
        }
        return user;

    }

    /**
     * Delegates to persistence without a permission check.
     */
    public List<Credential> getMembersOfGroup(NamedReference<SecGroup> group) throws EpiBaseException {
        return persistenceManager.getMembersOfGroup(group);
    }

    /**
     * Only OrchestraPrincipalRemoteToken instances, such as those made by
     * UserCredential.getRemoteAuthToken, are accepted; the principal is then rebuilt from the
     * stored credential.
     */
    public UserPrincipal getUserPrincipal(PrincipalRemoteToken principalToken) throws EpiBaseException {
        if (!(principalToken instanceof OrchestraPrincipalRemoteToken)) {
            throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.received_invalid_principal_remot_token"));
        }
        OrchestraPrincipalRemoteToken remoteToken = (OrchestraPrincipalRemoteToken) principalToken;
        return getUserForTrustedUser(remoteToken.getUserIdentifier());
    }

    /**
     * Requires AdminUser, then does everything inside one runtime context handle. It rejects a
     * name already used in the same scenario, saves the credential, creates its user state and
     * stores its authentication data through saveCredentials, which runs its own checks and
     * context handle. EpiBaseException is rethrown unchanged after a rollback, any other exception
     * is wrapped in a TechnicalException, and the handle is closed in every case.
     */
    @Override
    public void addCredential(Credential credential, List<Authentication> authentication, List<String> scenarioIDs) throws EpiBaseException {
        SecurityContext.checkUserPermission("AdminUser");
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try {
            NamedReference<Credential> credentialRef = persistenceManager.lookupCredential(credential.getProcessScenarioID(), credential.getName());
            if (credentialRef != null) {
                throw new TechnicalException("Credential with this name already exists", false);
            }

            persistenceManager.saveCredential(credential, scenarioIDs);

            // A new user starts unlocked, with zero counted attempts and no last login.
            // authenticateUser accepts only state 0, so any other value would block the new user.
            UserStateRecord userState = new UserStateRecord();
            userState.setLastLogin(null);
            userState.setLogonTries(0);
            userState.setState(0);
            userState.setUser(credential.getNamedReference());
            persistenceManager.saveUserState(userState);

            // Passing null for toRemove means no authentication type is removed; saveCredentials
            // also runs updateCredential with the same scenario IDs.
            saveCredentials(credential, authentication, null, scenarioIDs);

            handle.commit();

        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } catch (Exception e) {
            handle.rollback();
            throw new TechnicalException(e, false);
        } finally {
            handle.close();
        }

    }

    @Override
    public void addGroup(SecGroup group) throws EpiBaseException {
        SecurityContext.checkUserPermission("AdminUser");
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try {
            persistenceManager.saveGroup(group);
            handle.commit();

        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } catch (Exception e) {
            handle.rollback();
            throw new TechnicalException(e, false);
        } finally {
            handle.close();
        }

    }

    @Override
    public UserStateRecord getUserState(NamedReference<Credential> userIdentifier) throws EpiBaseException {
        // Returns whatever persistence holds, including the lock state and attempt counter that
        // authenticateUser maintains.
        return persistenceManager.loadUserState(userIdentifier);
    }

    @Override
    public NamedReference<Credential> findIdentifierByCredential(AuthenticationType authType, String scenarioId, Object credentialData)
            throws EpiBaseException {

        // The type name selects the handler, and an unconfigured type throws from
        // getAuthenticator. The handler resolves the supplied data to a credential reference
        // within the given scenario.
        return getAuthenticator(authType.getName()).findIdentifierByCredential(scenarioId, credentialData);

    }

    /**
     * Pure data check by the handler. Unlike authenticateUser, it does not touch the attempt
     * counter or lock state and publishes no event.
     */
    public boolean checkAuthentication(NamedReference<Credential> credential, AuthenticationType authType, Object data) throws EpiBaseException {
        return getAuthenticator(authType.getName())
                .authenticate(credential, data);
    }

    /**
     * Login flow: load the credential and its user state, count this attempt, lock the user when
     * the count exceeds the limit, verify the data with the handler, reset the counter, reject a
     * user who is already locked, and then build the principal with its group roles. The user
     * state is saved in the finally block whether the login succeeds or fails.
     */
    @Override
    public UserPrincipal authenticateUser(NamedReference<Credential> credential, AuthenticationType authType, Object data, boolean wantSystemEvent)
            throws EpiBaseException {

        UserCredential result = null;

        if (credential == null) {
            throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_user_or_password_supplied!"));
        }

        EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        EventClient eventClient = eventService.getEventClient();

        EnvironmentSettingsService environmentService = ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
                EnvironmentSettingsService.class);

        UserStateRecord userState = null;

        // Starts as the reference's unique name so that a failure event before the credential is
        // loaded still names someone. After a successful check it is replaced by the credential's
        // display name.
        String userName = credential.getUniqueName();

        AuthenticatorHandler authHandler = getAuthenticator(authType.getName());
        if (authHandler != null) {
            try {

                // The limit comes from an environment setting with the default "3". A value that
                // is not numeric is logged, and the limit stays 3.
                String maxRetriesStr = environmentService.getParameterValueWithDefault("monitor.login.maximum_attempts", "3");
                int maxRetries = 3;
                try {
                    maxRetries = Integer.parseInt(maxRetriesStr);
                } catch (Exception nfe) {
                    LogHelper
                            .logError("StandardSecurityImpl: authenticateUser: " + LocalizedStringRepository.get("exception.environment_setting_maximum_login_attempts_{0}_not_numeric!", maxRetriesStr),                                                                                                                                           nfe);
                }

                Credential credentialData = persistenceManager.loadCredential(credential);
                if (credentialData == null) {
                    throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_user_or_password_supplied!"));
                }

                userState = persistenceManager.loadUserState(credential);
                if (userState == null) {
                    throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_user_or_password_supplied!"));
                }
                // The counter rises before the data is checked, so every attempt counts, including
                // wrong ones. The finally block persists the new count even when this call fails.
                userState.setLogonTries(userState.getLogonTries() + 1);
                userState.setLastLogin(new Date());
                // Example with maxRetries 3: a stored count of 3 becomes 4, 4 > 3, so the state is
                // set to 1 and the locked message is thrown without checking the data. A stored
                // count of 2 becomes 3, which passes on to the data check.
                if (userState.getLogonTries() > maxRetries) {
                    userState.setState(1);
                    throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.the_given_user_is_locked!please_contact_your_administrator"));
                }

                //verify the supplied authentication data
                if (!authHandler.authenticate(credential, data)) {
                    throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_user_or_password_supplied!"));
                }

                // The counter is reset only after the data is accepted. This reset happens before
                // the lock test below, so a locked user who gives correct data gets a zero count
                // and is still refused.
                userState.setLogonTries(0);

                // State 1 set by the lockout above, or any other non-zero state, blocks login even
                // when the supplied data is correct; resetUserState restores 0.
                if (userState.getState() != 0) {
                    throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.the_given_user_is_locked!please_contact_your_administrator"));

                }

                userName = credentialData.getName();

                result = new UserCredential(credentialData.getProcessScenarioID(), credentialData.getName(), credential,
                        credentialData.getRoles());
                for (NamedReference<SecGroup> group : credentialData.getGroups()) {
                    SecGroup groupData = persistenceManager.loadGroup(group);
                    result.addRoles(groupData.getRoles());
                }

                if (wantSystemEvent) {
                    eventClient.publishEventEnforced(
                            new SystemEvent(EventType.INFO, EventSource.SECURITY,
                                    EventActionSecurity.LOGIN_USER, userName + " logged in", null, null));
                }

            } catch (Exception e) {
                LogHelper.logError("StandardSecurityImpl: authenticateUser", e);
                eventClient
                        .publishEventEnforced(new SystemEvent(EventType.ERROR, EventSource.SECURITY,
                                EventActionSecurity.LOGIN_USER, userName + " login failed.", null,
                                EventHelper.createFromThrowable("user login", e)));
                if (e instanceof EpiBaseException) {
                    throw (EpiBaseException) e;
                } else {
                    throw new TechnicalException(e, false);
                }
            } finally {
                // Runs on success and failure alike, so the incremented count, the lock state and
                // the last-login time are kept. An exception while saving is discarded, so the
                // caller sees the login result or the original exception.
                try {
                    persistenceManager.saveUserState(userState);
                } catch (Exception e) {
                }
            }

        } else {
            throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_user_or_password_supplied!"));
        }
        return result;
    }

    /**
     * Boolean form of checkUserPermission: the same tests in the same order, but it returns false
     * instead of throwing and publishes no event. Disabled security and the server principal both
     * yield true.
     */
    public boolean hasUserPermission(UserPrincipal userPrincipal, NamedReference<Role> role, String context) throws EpiBaseException {
        UserCredential thePrincipal = null;
        if (!securityEnabled) {
            return true;
        }

        // Identity comparison: only the serverCredential singleton returned by impersonateServer
        // is let through here.
        if (userPrincipal == serverCredential) {
            return true;
        }

        if (userPrincipal == null) {
            return false;
        }

        if (!(userPrincipal instanceof UserCredential)) {
            return false;
        }

        thePrincipal = (UserCredential) userPrincipal;

        // A principal that has logged off keeps its roles but is refused, because logoff clears
        // credRef.
        if (thePrincipal.credRef == null) {
            return false;
        }

        if (!thePrincipal.checkRole(role)) {
            return false;
        }

        return true;
    }

    /**
     * Passes when security is off, when the principal is the server principal, or when the user
     * holds the Scenario.SuperUser role. Otherwise the requested scenario must be in the list
     * persistence returns for the user's credential. Each refusal is an OrchestraSecurityException
     * that is published as a WARNING event and rethrown; other exceptions raised by persistence
     * pass through without an event.
     */
    public void checkUserScenarioPermission(UserPrincipal userPrincipal, String scenarioID, String context) throws EpiBaseException {
        UserCredential thePrincipal = null;
        try {
            if (!securityEnabled) {
                return;
            }

            if (userPrincipal == serverCredential) {
                return;
            }

            if (userPrincipal == null) {
                throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.currently_not_logged_in"));
            }

            if (!(userPrincipal instanceof UserCredential)) {
                throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_principal_supplied"));
            }

            thePrincipal = (UserCredential) userPrincipal;

            if (thePrincipal.credRef == null) {
                throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.user_is_logged_off"));
            }

            // The super-user role reference is built from the principal's own scenario identifier,
            // not from the requested scenarioID, so one super-user role opens every scenario.
            if (thePrincipal.checkRole(
                    SecurityContext.createRoleRef(userPrincipal.getScenarioIdentifier(), "Scenario.SuperUser"))) {
                //super user role can access every scenario
                return;
            }

            List<String> scenarios = getScenarioIdsForUser(thePrincipal.credRef);
            // A null list from persistence is treated like an empty one, so the user is refused.
            if (scenarios == null || !scenarios.contains(scenarioID)) {
                throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.no_permission_for_scenario"));
            }

        } catch (OrchestraSecurityException s) {
            EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
            EventClient eventClient = eventService.getEventClient();
            eventClient.publishEventEnforced(new SystemEvent(EventType.WARNING,
                    EventSource.SECURITY, EventActionSecurity.CHECK_PERMISSTION,
                    "Context: " + context + ", User: " + (thePrincipal != null ? thePrincipal.userName : "N/A"), null,
                    EventHelper.createFromThrowable("permission check", s)));
            throw s;
        }
    }

    /**
     * Same sequence as hasUserPermission, but each refusal throws an OrchestraSecurityException
     * that is then published as a WARNING CHECK_PERMISSTION event and rethrown. The role test is a
     * membership test on the principal's merged role set, so it relies on the equality of the role
     * references.
     */
    @Override
    public void checkUserPermission(UserPrincipal userPrincipal, NamedReference<Role> role, String context) throws EpiBaseException {
        UserCredential thePrincipal = null;
        try {
            if (!securityEnabled) {
                return;
            }

            if (userPrincipal == serverCredential) {
                return;
            }

            if (userPrincipal == null) {
                throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.currently_not_logged_in"));
            }

            if (!(userPrincipal instanceof UserCredential)) {
                throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_principal_supplied"));
            }

            thePrincipal = (UserCredential) userPrincipal;

            if (thePrincipal.credRef == null) {
                throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.user_is_logged_off"));
            }

            // The message names the role by its alias and the user by display name, so the log
            // shows which assignment is missing.
            if (!thePrincipal.checkRole(role)) {
                String userName = thePrincipal.getUserName();
                String roleName = role.getAlias();
                String errorMessage = LocalizedStringRepository
                        .get("exception.access_forbidden_role_{0}_not_assigned_to_{1}",
                                new Object[]{roleName, userName});

                throw new OrchestraSecurityException(errorMessage);
            }

        } catch (OrchestraSecurityException s) {
            EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
            EventClient eventClient = eventService.getEventClient();
            eventClient.publishEventEnforced(new SystemEvent(EventType.WARNING,
                    EventSource.SECURITY, EventActionSecurity.CHECK_PERMISSTION,
                    "Context: " + context + ", User: " + (thePrincipal != null ? thePrincipal.userName : "N/A"), null,
                    EventHelper.createFromThrowable("permission check", s)));
            throw s;
        }
    }

    @Override
    public Credential getCredential(NamedReference<Credential> principalReference) throws EpiBaseException {
        return persistenceManager.loadCredential(principalReference);
    }

    /**
     * A null result from persistence becomes an empty list. The authentication methods of each
     * returned credential are then replaced by the user data of every handler that reports having
     * data for it. With two handlers and ten credentials, this makes up to twenty hasUserData
     * calls and one getUserData call for each hit.
     */
    @Override
    public List<Credential> getCredentials(String scenarioIdentifier) throws EpiBaseException {
        List<Credential> result = persistenceManager.loadCredentials(scenarioIdentifier);

        if (result == null) {
            result = new ArrayList<Credential>();
        }
        for (Credential cred : result) {

            Set<Authentication> authMethods = new HashSet<Authentication>();

            for (AuthenticatorHandler handler : authHandler.values()) {

                NamedReference<Credential> ref = cred.getNamedReference();

                if (handler.hasUserData(ref)) {
                    authMethods.add(handler.getUserData(ref));
                }

            }

            cred.setAuthMethods(authMethods);

        }

        return result;
    }

    @Override
    public List<SecGroup> getGroups(String scenarioIdentifier) throws EpiBaseException {
        return persistenceManager.loadGroups(scenarioIdentifier);
    }

    public SecGroup getGroup(String uniqueGroupIdentifier) throws EpiBaseException {
        // The unique identifier is wrapped in a named reference for SecGroup before the lookup.
        return persistenceManager.loadGroup(ReferenceFactory.createNamedReferenceUniqueName(uniqueGroupIdentifier, SecGroup.class));
    }

    @Override
    public List<Role> getRoles(String scenarioIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("AdminUser");
        // Reading roles requires AdminUser, unlike getGroups and getCredentials.
        return persistenceManager.loadRoles(scenarioIdentifier);
    }

    /**
     * Requires AdminUser. Only credentials of type CLIENT_LOGIN or Internal can be deleted; other
     * types throw inside the context handle and cause a rollback. Deletion removes the credential
     * and its user state and asks every configured handler to remove its data for the reference.
     * The handle is closed in the finally block.
     */
    @Override
    public void removeCredentials(NamedReference<Credential> identifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("AdminUser");
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {

            Credential credential = persistenceManager.loadCredential(identifier);

            if (credential == null) {
                throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_user_or_password_supplied!"));
            }

            // The credential type is stored as an ordinal int and turned back into the enum here
            // so it can be compared.
            CredentialType credType = Enums
                    .fromOrdinal(credential.getCredentialType(), CredentialType.class);
            if (credType == CredentialType.CLIENT_LOGIN || credType == CredentialType.Internal) {
                persistenceManager.deleteCredential(identifier);
                persistenceManager.deleteUserState(identifier);

                for (AuthenticatorHandler handler : authHandler.values()) {
                    handler.remove(identifier);
                }
            } else {
                throw new OrchestraSecurityException(LocalizedStringRepository
                        .get("exception.only_users_of_type_internal_and_client-login_could_be_deleted"));
            }

            handle.commit();

        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } finally {
            handle.close();
        }
    }

    /**
     * Unlocks a user by overwriting the user state with a new record: zero attempts, state 0 and
     * no last login. Any exception in the body, including the missing-credential
     * OrchestraSecurityException, reaches the caller wrapped in a TechnicalException.
     */
    @Override
    public void resetUserState(NamedReference<Credential> userId) throws EpiBaseException {
        //check for permission!
        SecurityContext.checkUserPermission("AdminUser");
        try {
            Credential credential = persistenceManager.loadCredential(userId);

            if (credential == null) {
                throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_user_or_password_supplied!"));
            }

            UserStateRecord state = new UserStateRecord();
            state.setUser(credential.getNamedReference());
            state.setLastLogin(null);
            state.setLogonTries(0);
            state.setState(0);
            persistenceManager.saveUserState(state);
        } catch (Exception e) {

            throw new TechnicalException(e, false);

        }

    }

    /**
     * Duplicate authentication data is only a concern for Internal and CLIENT_LOGIN credentials;
     * both sides are ordinals because the credential stores its type as an int.
     */
    private boolean mustCheckForDuplicate(Credential credential) {
        return CredentialType.Internal.ordinal() == credential.getCredentialType()
                || CredentialType.CLIENT_LOGIN.ordinal() == credential.getCredentialType();
    }

    /**
     * Requires AdminUser and runs in its own context handle. A name already in use is allowed only
     * when it belongs to this same credential, so re-saving a user under its own name works but
     * taking another user's name fails. Authentication data is saved before any type is removed,
     * so a type that appears in both lists ends up removed. The credential and its scenario IDs
     * are updated last, and the handle is rolled back on EpiBaseException and closed in every
     * case.
     */
    @Override
    public void saveCredentials(Credential user, List<Authentication> changeOrUpdate, List<String> toRemove, List<String> scenarioIDs)
            throws EpiBaseException {

        //check permission!
        SecurityContext.checkUserPermission("AdminUser");
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try {

            NamedReference<Credential> credentialRef = persistenceManager.lookupCredential(user.getProcessScenarioID(), user.getName());
            if (credentialRef != null && !user.getNamedReference().equals(credentialRef)) {
                throw new TechnicalException("Credential with this name already exists", false);
            }

            if (changeOrUpdate != null) {

                for (Authentication authData : changeOrUpdate) {
                    if (authData == null) {
                        continue;
                    }
                    AuthenticatorHandler handler = getAuthenticator(authData.getAuthType());
                    // For example, if another Internal user is already identified by the same
                    // authentication data, checkForDuplicate reports it and the save is refused.
                    // That keeps findIdentifierByCredential resolving to a single user.
                    if (mustCheckForDuplicate(user)) {
                        if (handler.checkForDuplicate(user, authData)) {
                            throw new TechnicalException(
                                    "Authentification method is not unique. More then one user is identified by this data",
                                    false);
                        }
                    }
                    // Null entries in either list are skipped; each remaining entry goes to the
                    // handler selected by its type name, and an unconfigured type throws.
                    handler.save(user.getNamedReference(), authData);
                }
            }

            if (toRemove != null) {
                for (String autType : toRemove) {
                    if (autType == null) {
                        continue;
                    }
                    getAuthenticator(autType).remove(user.getNamedReference());
                }
            }

            persistenceManager.updateCredential(user, scenarioIDs);
            handle.commit();

        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } finally {
            handle.close();
        }

    }

    /**
     * Holds nothing that needs releasing.
     */
    public void releaseService() {
        ;
    }

    /**
     * Instantiates one handler for each authentication child element and keys it by its type name.
     * It then instantiates the persistence class from the persistence child and keeps the
     * administrator child for startup.
     */
    public void loadConfiguration(ConfigurationElement element) throws Exception {

        for (ConfigurationElement auth : element.getChildElements(ELEMENT_AUTHENTICATION)) {
            AuthenticatorHandler handler = (AuthenticatorHandler) ClassLoaderHelper.loadClassFromConfiguration(auth);
            authHandler.put(handler.getCredentialType().getName(), handler);
        }

        ConfigurationElement elemPersistence = element.getChild(ELEMENT_PERSISTENCE);
        persistenceManager = (SecurityPersistence) ClassLoaderHelper.loadClassFromConfiguration(elemPersistence);
        administrator = element.getChild(ELEMENT_ADMINISTRATOR);
    }

    /**
     * Creates the configured first administrator, a RUNTIME credential logging in with the
     * configured (encrypted) password, when no credential has its name.
     */
    @Override
    public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
        // Nothing is created when no administrator name is configured, or when a RUNTIME
        // credential with that name already exists, so repeated startups create the administrator
        // only once.
        String name = administrator == null ? null : administrator.getAttribute("name");
        if (name == null || lookupCredential("RUNTIME", name) != null) {
            return;
        }
        Credential admin = new Credential("RUNTIME", -1, name);
        admin.setName(name);
        admin.setCredentialType(CredentialType.Internal.ordinal());
        // The roles attribute is a comma-separated list; "AdminUser, Scenario.SuperUser" becomes
        // two RUNTIME role references, AdminUser and Scenario.SuperUser, after trimming.
        for (String role : administrator.getAttribute("roles").split(",")) {
            admin.getRoles().add(SecurityContext.createRoleRef("RUNTIME", role.trim()));
        }
        PasswordAuthentication password = new PasswordAuthentication();
        password.setUserName(name);
        password.setEncryptedPassword(administrator.getAttribute("password"));
        // addCredential and saveCredentials both require AdminUser. The thread runs as the server
        // principal while they do, and release in the finally block ends that even when creation
        // fails.
        SecurityContext.assignAndImpersonateServer();
        try {
            // The configured value is set as the encrypted password, and a null scenario list is
            // passed through to the credential save and update.
            addCredential(admin, Collections.<Authentication>singletonList(password), null);
        } finally {
            SecurityContext.release();
        }
    }

    /**
     * First calls storeUserRelationsForScenario with the scenario's unique ID, then saves every
     * role, then every group, then every credential with a fresh unlocked user state. For each
     * credential's authentication methods, the matching handler's onDeploy is called. Any
     * exception is logged and rethrown wrapped in a TechnicalException with the deploy-failure
     * message.
     */
    public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {

        persistenceManager.storeUserRelationsForScenario(scenario.getUnqiueID());
        try {
            //deploy roles
            for (Reference<Role> role : scenario.getElements(Role.class)) {

                persistenceManager.saveRole(scenario.load(role));
            }

            for (Reference<SecGroup> group : scenario.getElements(SecGroup.class)) {
                persistenceManager.saveGroup(scenario.load(group));
            }

            for (Reference<Credential> credential : scenario.getElements(Credential.class)) {
                Credential credentialData = scenario.load(credential);
                persistenceManager.saveCredential(credentialData);

                UserStateRecord userState = new UserStateRecord();
                userState.setLastLogin(null);
                userState.setLogonTries(0);
                userState.setState(0);
                userState.setUser(credentialData.getNamedReference());
                persistenceManager.saveUserState(userState);

                //process authentication methods
                for (Authentication authentInfo : credentialData.getAuthMethods()) {
                    getAuthenticator(authentInfo.getAuthType()).onDeploy(credentialData.getNamedReference(), authentInfo);
                }
            }

        } catch (Exception e) {
            LogHelper.logError("StandardSecurityImple: onDeploy", e);
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_deploy_security_context"), e, false);
        }

    }

    @Override
    public void onUnDeploy(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        // Runs with the scenario name only; groups, roles and credentials are each loaded by that
        // name and deleted, with user state removed before each credential.
        persistenceManager.removeUserRelationsForScenario(scenario);
        //delete all groups, credentials etc because we get only the scenario BaseName we must
        //henceforth search all roles, credentials etc and delete them!
        List<SecGroup> groups = persistenceManager.loadGroups(scenario);
        for (SecGroup group : groups) {
            persistenceManager.deleteGroup(group.getNamedReference());
        }

        List<Role> roles = persistenceManager.loadRoles(scenario);
        for (Role role : roles) {
            persistenceManager.deleteRole(role.getNamedReference());
        }

        List<Credential> credentials = persistenceManager.loadCredentials(scenario);
        for (Credential credential : credentials) {
            persistenceManager.deleteUserState(credential.getNamedReference());
            persistenceManager.deleteCredential(credential.getNamedReference());
        }

        // Handlers are notified last so that they can drop their own data for the scenario.
        for (AuthenticatorHandler handler : authHandler.values()) {
            handler.onUnDeploy(scenario);
        }
    }

    /**
     * Drops the scenario's stored groups and roles and recreates them from the new scenario.
     * Existing credentials keep only the roles and groups that still exist; technical and
     * trusted-server credentials the scenario no longer lists are deleted; and credentials that
     * are new to the scenario are created as in onDeploy. Example: a user holding roles A and B,
     * redeployed with a scenario defining B and C, keeps only B.
     */
    public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {

        Set<NamedReference<SecGroup>> newGroups = new HashSet<NamedReference<SecGroup>>();
        Set<NamedReference<Role>> newRoles = new HashSet<NamedReference<Role>>();

        List<SecGroup> groups = persistenceManager.loadGroups(scenario.getUnqiueID());
        for (SecGroup group : groups) {
            persistenceManager.deleteGroup(group.getNamedReference());
        }

        List<Role> roles = persistenceManager.loadRoles(scenario.getUnqiueID());
        for (Role role : roles) {
            persistenceManager.deleteRole(role.getNamedReference());
        }

        /**
         * On every deploy all roles and groups will be deleted and recreated
         */
        //Collect all roles info from new current scenario and remove 
        //them from all current users
        //deploy roles
        for (Reference<Role> role : scenario.getElements(Role.class)) {
            Role elemRole = scenario.load(role);
            // Collected so the credential pass can keep only references that survive the redeploy.
            newRoles.add(elemRole.getNamedReference());
            persistenceManager.saveRole(elemRole);
        }

        //deploy Group s
        for (Reference<SecGroup> group : scenario.getElements(SecGroup.class)) {
            SecGroup elemGroup = scenario.load(group);
            newGroups.add(elemGroup.getNamedReference());
            persistenceManager.saveGroup(scenario.load(group));
        }

        /**
         * Keep only the roles and groups that still exist in the scenario
         */
        List<Credential> credentials = persistenceManager
                .loadCredentials(scenario.getUnqiueID());

        for (Credential credential : credentials) {
            // retainAll removes every role and group reference not redeployed. The pruned
            // credential is saved again right away.
            credential.getRoles().retainAll(newRoles);
            credential.getGroups().retainAll(newGroups);
            persistenceManager.saveCredential(credential);
        }

        /**
         * Remove technical users and trusted servers that are no longer part of the scenario
         */
        for (Credential credential : credentials) {

            // Only TECHNICAL_LOGIN and TRUSTED_SERVER credentials are removed when the scenario no
            // longer lists them by alias; other types stay even when the scenario drops them.
            if ((credential.getCredentialType() == CredentialType.TECHNICAL_LOGIN.ordinal() ||
                    credential.getCredentialType() == CredentialType.TRUSTED_SERVER.ordinal()) &&
                    !scenario.hasAlias(credential.getNamedReference(), Credential.class)) {
                persistenceManager.deleteCredential(credential.getNamedReference());
                persistenceManager.deleteUserState(credential.getNamedReference());
            }
        }

        /**
         * On redeploy CREATE NEW credentials of the scenario
         * if missing!
         */
        for (Reference<Credential> credential : scenario.getElements(Credential.class)) {
            Credential credentialData = scenario.load(credential);

            // Credentials that already exist are left as stored, including their authentication
            // data. Only missing ones are created, with an unlocked state and handler onDeploy
            // calls.
            Credential user = persistenceManager.loadCredential(credentialData.getNamedReference());
            if (user == null) {

                persistenceManager.saveCredential(credentialData);

                UserStateRecord userState = new UserStateRecord();
                userState.setLastLogin(null);
                userState.setLogonTries(0);
                userState.setState(0);
                userState.setUser(credentialData.getNamedReference());
                persistenceManager.saveUserState(userState);

                for (Authentication authentInfo : credentialData.getAuthMethods()) {
                    getAuthenticator(authentInfo.getAuthType()).onDeploy(credentialData.getNamedReference(), authentInfo);
                }
            }
        }

    }

    /**
     * Runs inside a runtime context handle. An unconfigured type raises a ConfigurationException
     * naming the type, instead of the OrchestraSecurityException that getAuthenticator would
     * throw. On EpiBaseException the handle is rolled back, and it is closed in every case.
     */
    @Override
    public Authentication getAuthenticationData(AuthenticationType type, NamedReference<Credential> userIdentifier) throws EpiBaseException {

        RuntimeContextHandle handle = RuntimeContext.createContext(true);

        try {

            //check that authenticator type type exist
            String typeName = type.getName();
            if (!authHandler.containsKey(typeName)) {
                throw new ConfigurationException(
                        LocalizedStringRepository.get("exception.the_required_authentication_type_{0}_is_not_configured",
                                new Object[]{type}));
            }
            //get authentication handler and load user parameter.
            AuthenticatorHandler authenticatorHandler = authHandler.get(typeName);
            return authenticatorHandler.getUserData(userIdentifier);
        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } finally {
            handle.close();
        }
    }

    @Override
    public Credential lookupCredential(NamedReference<Credential> userIdentifier) throws EpiBaseException {
        // Same lookup as getCredential; the returned credential is null when persistence has no
        // such credential.
        return persistenceManager.loadCredential(userIdentifier);
    }

    /**
     * Resolves a name within a scenario to a reference, or null when no credential has that name.
     * addCredential, saveCredentials and startup use it to detect names already taken.
     */
    public NamedReference<Credential> lookupCredential(String scenarioIdentifier, String credentialName) throws EpiBaseException {
        return persistenceManager.lookupCredential(scenarioIdentifier, credentialName);
    }

    /**
     * Users may change their own password; changing anyone else's requires AdminUser. In both
     * cases the old password has to be accepted by the password handler first, so an administrator
     * also has to know it.
     */
    @Override
    public void changePassword(NamedReference<Credential> credential, String oldPassword, String newPassword) throws EpiBaseException {

        if (!SecurityContext.isCurrentUser(credential)) {
            SecurityContext.checkUserPermission("AdminUser");
        }

        AuthenticatorHandler handler = getAuthenticator(AuthenticationType.PASSWORD.getName());

        if (handler.authenticate(credential, oldPassword)) {
            // The password handler's user data is cast to PasswordAuthentication, updated with the
            // new password and saved back through the same handler.
            PasswordAuthentication password = (PasswordAuthentication) handler.getUserData(credential);
            password.setPassword(newPassword);
            handler.save(credential, password);
        } else {
            throw new OrchestraSecurityException(
                    LocalizedStringRepository.get("exception.authentication_failed._invalid_user/password"));
        }
    }

    @Override
    public List<String> getScenarioIdsForUser(NamedReference<Credential> credential) throws EpiBaseException {
        return persistenceManager.getScenarioIdsForUser(credential);
    }

    /**
     * Maps each RUNTIME credential's alias to its display name; if two credentials share an alias,
     * the later one in the list wins. Because it goes through getCredentials, it also queries
     * every handler for each credential.
     */
    public Map<String, String> getUserNameMap() throws EpiBaseException {
        Map<String, String> userMap = new HashMap<String, String>();

        List<Credential> cred = getCredentials("RUNTIME");

        if (cred != null) {

            for (Credential user : cred) {
                userMap.put(user.getNamedReference().getAlias(), user.getName());
            }

        }

        return userMap;
    }

    /**
     * Returns the single instance that the permission checks recognise by identity.
     */
    public UserPrincipal impersonateServer() {
        return serverCredential;
    }

    @Override
    public void deleteGroup(NamedReference<SecGroup> group) throws EpiBaseException {
        // Requires AdminUser and deletes directly through persistence, without a context handle of
        // its own.
        SecurityContext.checkUserPermission("AdminUser");
        persistenceManager.deleteGroup(group);
    }

    @Override
    public void updateGroup(SecGroup group) throws EpiBaseException {
        // Requires AdminUser; the group is saved directly through persistence, as in addGroup but
        // without a context handle.
        SecurityContext.checkUserPermission("AdminUser");
        persistenceManager.saveGroup(group);
    }

    public SecGroup lookupGroup(String scenarioIdentifier, String groupName) throws EpiBaseException {
        // The reference is built from the scenario identifier and the group name, the same pair
        // findGroupByName receives.
        return persistenceManager.loadGroup(
                new NamedReference<SecGroup>(scenarioIdentifier, groupName));
    }

    /**
     * Returns null when the name is unknown. Otherwise the reference holds the credential's unique
     * name and the given name, with the flag set to true as for a user.
     */
    public PrincipalReference findUserByName(String scenarioIdentifier, String userName) throws EpiBaseException {
        NamedReference<Credential> credentialReference = lookupCredential(scenarioIdentifier, userName);
        if (credentialReference == null) {
            return null;
        }

        return new PrincipalReferenceImpl(credentialReference.getUniqueName(), userName, true);
    }

    public PrincipalReference findGroupByName(String scenarioIdentifier, String groupName) throws EpiBaseException {
        SecGroup secGroup = lookupGroup(scenarioIdentifier, groupName);
        if (secGroup == null) {
            return null;
        }

        // A group reference is formed as scenario identifier, a colon and the group's name, with
        // the flag false. For example, scenario "S1" and group "Sales" give "S1:Sales".
        return new PrincipalReferenceImpl(scenarioIdentifier + ":" + secGroup.getName(), groupName, false);
    }

    /**
     * A user with the given name takes precedence over a group with the same name; the group is
     * looked up only when no user matches.
     */
    public PrincipalReference findPrincialByName(String scenarioIdentifier, String groupName) throws EpiBaseException {
        PrincipalReference result = findUserByName(scenarioIdentifier, groupName);
        if (result == null) {
            result = findGroupByName(scenarioIdentifier, groupName);
        }

        return result;
    }

    public UserInfo lookupUserInfo(NamedReference<Credential> reference) throws EpiBaseException {

        Credential cred = lookupCredential(reference);
        // Only the credential's own roles are included here, whereas principals built by
        // authenticateUser also carry their groups' roles.
        return new UserInfoImpl(cred.getNamedReference().getUniqueName(), cred.getName(), cred.getRoles());
    }

    /**
     * Identifier to pending web-app handle. getPrincipalFromToken removes a handle when its token
     * is redeemed, so each token works once.
     */
    private Map<String, SecurityHandle> pendingHandles = new ConcurrentHashMap<String, SecurityHandle>();

    /**
     * Iterates over a copy of the values and drops every handle that reports itself invalid. It
     * runs on each token issue and redemption, so stale handles are purged only when tokens are
     * used.
     */
    private void checkForInvalidHandles() {
        List<SecurityHandle> handlesToCheck = new ArrayList<SecurityHandle>(pendingHandles.values());
        for (SecurityHandle handle : handlesToCheck) {
            if (!handle.isValid()) {
                pendingHandles.remove(handle.getIdentifier());
            }
        }

    }

    /**
     * The identifier comes from the LOCALIDENT strategy of the IdentityService. The handle is
     * stored under it before being returned, so the token built from it can be redeemed.
     */
    private SecurityHandle aquireSecurityHandle(UserPrincipal principal) throws EpiBaseException {
        IdentityService identifiersService = ServiceRegistry.getServiceInstance("IdentityService",
                IdentityService.class);
        IdentifierStrategy identiferStrategy = identifiersService.getStrategy("LOCALIDENT");

        String identifier = identiferStrategy.getStringIdentifier("EXT.WEBAPP", "EXT.WEBAPP");
        SecurityHandle securityHandle = new SecurityHandle(identifier, principal);

        pendingHandles.put(identifier, securityHandle);

        return securityHandle;
    }

    /**
     * Stale handles are purged first, then a new handle is registered. The token is only the
     * handle's identifier encrypted with TwoWayPassword; the principal stays on the server.
     */
    public String getSecurityToken(UserPrincipal principal) throws OrchestraSecurityException, EpiBaseException {
        checkForInvalidHandles();
        SecurityHandle handle = aquireSecurityHandle(principal);
        return TwoWayPassword.createFromData(handle.getIdentifier()).getEncryptedPassword();
    }

    /**
     * Decrypts the token back to the identifier. The handle is removed before it is checked, so a
     * token is spent even if it turns out invalid; presenting the same token twice makes the
     * second call throw.
     */
    public UserPrincipal getPrincipalFromToken(String securityToken) throws OrchestraSecurityException, EpiBaseException {
        String identifier = TwoWayPassword.createFromEncryptedData(securityToken).getPassword();

        SecurityHandle handle = pendingHandles.remove(identifier);
        checkForInvalidHandles();
        if (handle == null) {
            throw new OrchestraSecurityException("Invalid token for authentification received");
        }

        if (!handle.isValid()) {
            throw new OrchestraSecurityException("Invalid token for authentification received");
        }

        return handle.getUserPrincipal();

    }

}
