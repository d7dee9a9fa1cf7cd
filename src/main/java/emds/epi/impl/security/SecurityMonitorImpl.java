/*
 * Exposes the security service to a monitoring client. Each operation fetches the SecurityService
 * from the ServiceRegistry by name, converts between the monitor's data objects and the security
 * model through MonitorWrapper, and delegates the work. Most operations first call
 * SecurityContext.checkUserPermission("AdminUser"), so a principal must already sit in the
 * security context. Listing groups and roles, resetting a user state, changing a password and
 * logging in skip that check. loginUser is the step that places a principal into that context, and
 * the class keeps no state of its own beyond a logger.
 */
package emds.epi.impl.security;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.decl.server.security.monitor.SecurityMonitor;
import emds.epi.decl.server.security.monitor.data.AuthenticationData;
import emds.epi.decl.server.security.monitor.data.CredentialData;
import emds.epi.decl.server.security.monitor.data.GroupData;
import emds.epi.decl.server.security.monitor.data.MonitorUser;
import emds.epi.decl.server.security.monitor.data.RoleData;
import emds.epi.decl.server.security.monitor.data.UserState;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityMonitorImpl implements SecurityMonitor {

	/**
	 * Used only by saveCredentials, to record failures under the runtime security logging
	 * category.
	 */
	private static final Logger logger = Logger.getLogger("emds.runtime.security");

	@Override
	public List<UserState> getUserStates(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException {
		// The permission check runs before any lookup, so a caller without AdminUser fails before
		// the security service is reached.
		SecurityContext.checkUserPermission("AdminUser");
		
		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		List<UserState> result = new ArrayList<>();
		
		// Yields one entry per credential of the scenario, in the order the service returns them;
		// each state is fetched by the credential's named reference and then converted.
		for(Credential cred: securityService.getCredentials(scenarioIdentifier.getScenario())) {
			result.add(MonitorWrapper.wrapUserState(securityService.getUserState(cred.getNamedReference())));
		}
		
		return result;
	}

	@Override
	public List<GroupData> getGroups(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException {
		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		List<GroupData> result = new ArrayList<>();
		
		// Each model group is converted to its monitor form; the list is empty when the scenario
		// has no groups.
		for(SecGroup group: securityService.getGroups(scenarioIdentifier.getScenario())) {
			result.add(MonitorWrapper.wrapGroup(group));
		}
		
		return result;
	}

	@Override
	public List<RoleData> getRoles(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException {
		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		List<RoleData> result = new ArrayList<>();
		
		for(Role role: securityService.getRoles(scenarioIdentifier.getScenario())) {
			result.add(MonitorWrapper.wrapRole(role));
		}
		
		return result;
	}

	@Override
	public List<CredentialData> getCredentials(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException {
		SecurityContext.checkUserPermission("AdminUser");

		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		List<CredentialData> result = new ArrayList<>();
		
		for(Credential cred: securityService.getCredentials(scenarioIdentifier.getScenario())) {
			result.add(MonitorWrapper.wrapCredential(cred));
		}
		
		return result;
	}

	@Override
	public AuthenticationData getAuthenticationData(String type, String userIdentifier) throws EpiBaseException {
		SecurityContext.checkUserPermission("AdminUser");

		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		// The reference is built from the raw identifier before the type is validated; its
		// scenario ID later becomes the scenario identifier of the returned data.
		NamedReference<Credential> userRef = ReferenceFactory.createNamedReferenceUniqueName(userIdentifier, Credential.class);
		
		AuthenticationType authType = AuthenticationType.lookup(type);
		// lookup returns null for an unknown type name; the exception text appends all valid names
		// so the client can correct the request.
		if (authType == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_auth_type_supplied") + AuthenticationType.getAllNames(), false);
		}

		Authentication authentication = securityService.getAuthenticationData(authType, userRef);
		return MonitorWrapper.wrapAuthentication(BaseNodeData.createScenarioIdentifier(userRef.getScenarioID()), userRef, authentication);
	}

	@Override
	public void addCredential(CredentialData user, List<AuthenticationData> authList, List<String> scenarioIDs) throws EpiBaseException {
		SecurityContext.checkUserPermission("AdminUser");

		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		// The credential and the authentication list are converted to model objects, while
		// scenarioIDs is passed through unchanged.
		securityService.addCredential(MonitorWrapper.wrapCredential(user), MonitorWrapper.wrapAuthenticationData(authList), scenarioIDs);
	}

	@Override
	public void addGroup(GroupData group) throws EpiBaseException {
		SecurityContext.checkUserPermission("AdminUser");

		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		securityService.addGroup(MonitorWrapper.wrapGroup(group));	
	}

	@Override
	public void removeCredentials(String identifier) throws EpiBaseException {
		SecurityContext.checkUserPermission("AdminUser");

		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		securityService.removeCredentials(ReferenceFactory.createNamedReferenceUniqueName(identifier, Credential.class));
	}

	@Override
	public void saveCredentials(CredentialData user, List<AuthenticationData> changeOrUpdate, List<String> toRemove, List<String> scenarioIDs) throws EpiBaseException {
		SecurityContext.checkUserPermission("AdminUser");

		try {
			SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
			securityService.saveCredentials(
					MonitorWrapper.wrapCredential(user), 
					MonitorWrapper.wrapAuthenticationData(changeOrUpdate), 
					toRemove,
					scenarioIDs);
		} catch (Exception e) {
			// Every failure is logged at SEVERE before it is rethrown, so the stack trace is kept
			// even if the client discards the exception.
			logger.log(Level.SEVERE, "Saving credential failed.", e);
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException)e;
			} else {
				// Exceptions of the domain type keep their type; anything else, runtime exceptions
				// included, is wrapped in an EpiBaseException whose canRepeatAction returns false,
				// marking the save as not repeatable.
				throw new EpiBaseException(e){@Override public boolean canRepeatAction(){return false;}};
			}
		}
	}

	@Override
	public void resetUserState(String userId) throws EpiBaseException {
		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		// The user ID is turned into a unique-name credential reference; no AdminUser check is
		// made here.
		securityService.resetUserState(ReferenceFactory.createNamedReferenceUniqueName(userId, Credential.class));
	}

	@Override
	public void changePassword(String userID, String oldPassword, String newPassword) throws EpiBaseException {
		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		securityService.changePassword(ReferenceFactory.createNamedReferenceUniqueName(userID, Credential.class), oldPassword, newPassword);
	}

	@Override
	public void logOff() {
	}

	@Override
	public MonitorUser loginUser(String userID, String pass) throws EpiBaseException {
		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);

		// Looks up the credential whose PASSWORD authentication matches the user ID, passing the
		// fixed value "RUNTIME"; null means no such user and is reported with the same message key
		// used for wrong passwords.
		NamedReference<Credential> credential = securityService.findIdentifierByCredential(AuthenticationType.PASSWORD, "RUNTIME", userID);
		if(credential == null) {
    		throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_user_or_password_supplied!"));
		}

		// authenticateUser checks the password; the returned principal supplies every field of the
		// result built below.
		UserPrincipal user = securityService.authenticateUser(credential, AuthenticationType.PASSWORD, pass, true);

		// just assign the user principal to the security Context
		SecurityContext.assignUserPrincipal(user);

		MonitorUser result = new MonitorUser();
		// The principal's allowed roles are converted through MonitorWrapper so the client
		// receives monitor role data.
		result.setRoles(MonitorWrapper.wrapMonitorRoles(user.getAllowedRoles()));
		result.setScenarioID(user.getScenarioIdentifier());
		result.setUserID(user.getUserReference());
		result.setUserName(user.getUserName());

		return result;
	}

	@Override
	public void releaseService() {

	}

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {

	}

	@Override
	public void deleteGroup(String group) throws EpiBaseException {
		SecurityContext.checkUserPermission("AdminUser");

		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		// The group name is used as the unique name of a SecGroup reference.
		securityService.deleteGroup(ReferenceFactory.createNamedReferenceUniqueName(group, SecGroup.class));
		
	}

	@Override
	public void updateGroup(GroupData group) throws EpiBaseException {
		SecurityContext.checkUserPermission("AdminUser");

		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		securityService.updateGroup(MonitorWrapper.wrapGroup(group));	
	}

	@Override
	public void copyCredential(String scenarioIdentifier, String userIdentifier) throws EpiBaseException {
		SecurityContext.checkUserPermission("AdminUser");
		
		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		IdentityService identityService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
		// New IDs come from the EXT_SEQUENCE strategy, drawn under the SECURITY key.
		IdentifierStrategy strategy =  identityService.getStrategy("EXT_SEQUENCE");

		NamedReference<Credential> sourceIdentifier = ReferenceFactory.createNamedReferenceUniqueName(userIdentifier, Credential.class);
		Credential credential = securityService.getCredential(sourceIdentifier);
		// The loaded credential gets a fresh local ID and a suffixed name, e.g. "alice" becomes
		// "alice(copy)". It is then added as a new credential with null for the authentication
		// list and with the same scenarios as the source.
		credential.assignNewLocalId(strategy.getLongIdentifier("SECURITY"));
		credential.setName((credential.getName()+"(copy)"));
		securityService.addCredential(credential, null, securityService.getScenarioIdsForUser(sourceIdentifier));
	}

}
