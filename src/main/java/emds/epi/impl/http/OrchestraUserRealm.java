/*
 * Authenticates HTTP inbound callers for Jetty against the platform SecurityService and answers
 * role checks for them. authenticate resolves a credential identifier from the kind of credentials
 * given (certificate array, plain string or Jetty Credential) within the processor's scenario, and
 * falls back to the "RUNTIME" scenario when the processor allows super users. The found credential
 * is wrapped in an OrchestraUser, whose own authenticate verifies a password or runs the
 * certificate checks chosen in the constructor from the processor's flags, then obtains a
 * UserPrincipal. Authentication and authorization failures are published as ERROR system events in
 * a separate runtime context.
 */
package emds.epi.impl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.EventHelper;
import emds.util.LogHelper;
import emds.util.ssl.CertificateChainCheck;
import emds.util.ssl.CertificateCheck;
import emds.util.ssl.CertificateCheckException;
import emds.util.ssl.CertificateExpirationCheck;
import emds.util.ssl.CheckIssuerByTrustStore;
import emds.util.ssl.CheckTrustedSigner;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.security.UserRealm;

import sun.security.x509.X509CertImpl;

public class OrchestraUserRealm implements UserRealm {

	private HttpInboundProcessor processor;
	
	/**
	 * Filled once in the constructor, in fixed order: trusted signer, issuer by trust store,
	 * chain, validity; an empty list lets any certificate list pass applyCertificateChecks.
	 */
	private List<CertificateCheck> certificateChecks = new ArrayList<CertificateCheck>();
	/**
	 * May be null; it only decides whether published failure events carry a scenario context.
	 */
	private final Reference<?> channelReference;
	
	public OrchestraUserRealm(HttpInboundProcessor processor) {
		this.processor = processor;
		if(processor.getTrustedSigner() != null) {
			certificateChecks.add(new CheckTrustedSigner(processor.getTrustedSigner()));
		}
		if( processor.checkSignersAgainstTrustStore() ) {
			certificateChecks.add(new CheckIssuerByTrustStore());
		}
		if(processor.checkCertificateChain()) {
			certificateChecks.add(new CertificateChainCheck());
		}
		if(processor.checkCertificateValidity()) {
			certificateChecks.add(new CertificateExpirationCheck());
		}
		this.channelReference = processor.getScenarioReference();
	}
	
	/**
	 * Principal built from a looked-up Credential; its principal field stays null until
	 * authenticate succeeds, which is what isAuthenticated and the final return of authenticate
	 * test.
	 */
	public class OrchestraUser implements Principal {

		private Credential credential;
		private UserPrincipal principal;
		
		public OrchestraUser(Credential credential) {
			this.credential = credential;
		}
		
		public String getProcessScenario() {
		    return credential.getProcessScenarioID();
		}
		
		public UserPrincipal getPrincipal() {
			return principal;
		}
		
		/**
		 * A Jetty Credential is compared with the stored password first, certificates go through
		 * the realm's checks, and any other object (such as a String) is passed to
		 * authenticateUser unchanged with PASSWORD type. On EpiBaseException the field keeps its
		 * earlier value, null for a fresh user.
		 */
		boolean authenticate(Object credentials) {
			final SecurityService security = ServiceRegistry.getServiceInstance("SecurityService",
					SecurityService.class);
			try {
				AuthenticationType authType = AuthenticationType.PASSWORD;
				if(credentials instanceof org.mortbay.jetty.security.Credential) {
					PasswordAuthentication passwordData = (PasswordAuthentication) security.getAuthenticationData(
										AuthenticationType.PASSWORD, credential.getNamedReference());
					if(!((org.mortbay.jetty.security.Credential)credentials).check(passwordData.getPassword())) {
						// A password mismatch publishes an authentication failure without an
						// exception and never reaches authenticateUser.
						publishAuthenticationEvent(true, credential.getName(), null);
						return false;
					}
					// After a successful match the stored password, not the Jetty Credential
					// object, is what authenticateUser receives.
					credentials = passwordData.getPassword();
				} else if(isCertificateBasedAuthentification(credentials)) {
					authType = AuthenticationType.CLIENT_CERTIFICATE;
					// applyCertificateChecks publishes its own failure event, so none is sent
					// here.
					if(!applyCertificateChecks(credential.getName(), obtainListOfCertificates(credentials))) {
						return false;
					}
				} 
				principal = security.authenticateUser(credential.getNamedReference(), authType, credentials, false);
			} catch (EpiBaseException e) {
				LogHelper.logError("Authentication failed", e);
				OrchestraUserRealm.this.publishAuthenticationEvent(true, credential.getName(), e);
			}
			return principal != null;
		}
		
		public String getName() {
			return credential.getNamedReference().getUniqueName();
		}

		public boolean isAuthenticated() {
			return principal != null;
		}
		
	}

	private boolean isCertificateBasedAuthentification(Object credentials) {
		// Only a certificate array or the JDK's concrete X509CertImpl count; a single certificate
		// of another X509Certificate class is treated as non-certificate.
		return (credentials instanceof X509Certificate[] || credentials instanceof X509CertImpl);
	}

	/**
	 * Returns the array's certificates in order, one certificate for X509CertImpl, and an empty
	 * list for anything else.
	 */
	private List<X509Certificate> obtainListOfCertificates(Object credentials) {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		if(credentials instanceof X509Certificate[]) {
    		for(X509Certificate cert : (X509Certificate[])credentials)
    			certs.add(cert);
    	} else if(credentials instanceof X509CertImpl) {
    		certs.add((X509Certificate) credentials);
    	}
		return certs;
	}

	/**
	 * Each check gets the same list and an empty string; the first CertificateCheckException stops
	 * the loop, publishes an authentication failure under the given name and returns false.
	 */
	private boolean applyCertificateChecks(String nameOfCredential, List<X509Certificate> certificateChan) {
		try {
			for(CertificateCheck check : certificateChecks) {
				check.check(certificateChan, "");
			}
		} catch(CertificateCheckException e) {
			publishAuthenticationEvent(true, nameOfCredential, e);
			return false;
		}
		return true;
	}

	/**
	 * Runs in its own runtime context: a commit failure is only logged, any other exception is
	 * logged and rolled back, and the context is closed in every case. isAuthentication only picks
	 * the wording of the description.
	 */
	private void publishAuthenticationEvent(boolean isAuthentication, String principalName, Throwable e) {
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
		
		EventService eventService = ServiceRegistry.getServiceInstance("EventEngine",
				EventService.class);
		EventClient eventClient = eventService.getEventClient();
		String description = null;
		try {
			if(isAuthentication) {
				description = String.format("Authentication failed for principal [%1$s]",principalName);
			} else {
				description = String.format("Authorization failed for principal [%1$s]",principalName);
			}
			ScenarioContext scenarioContext  = null;
			if(channelReference != null) {
				scenarioContext = EventHelper.createScenarioContext("http", channelReference.getProcessScenarioID(),
						EventHelper.createElementContext(channelReference), null);
			}
			ErrorContext errorContext = null;
			if(e != null) {
				errorContext = EventHelper.createFromThrowable("authenticate http user", e);
			}
			// Always an ERROR event from the communication engine, with scenario and error
			// contexts left null when not available.
			SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, 
					EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED,
					description,scenarioContext, errorContext);
			eventClient.publishEventEnforced(tokenEvent);
			try {
				contextHandle.commit();
			} catch(EpiBaseException e1) {
				LogHelper.logError("Failed to commit authentication event", e1);
			}
		}catch(Exception f) {
			LogHelper.logError("Failed to publish authentication event", f);
			contextHandle.rollback();
		} finally {
			contextHandle.close();
		}
		
	}

	/**
	 * Used only for event text: the given username, else the subject DN of the first certificate,
	 * else "N/A".
	 */
	private String inferUserName(String username,Object credentials) {
		if(username != null) {
			return username;
		} else if(credentials instanceof X509Certificate[]) {
			X509Certificate[] certs = (X509Certificate[])credentials;
			return certs[0].getSubjectDN().getName();
		} else if(credentials instanceof X509Certificate) {
			return ((X509Certificate)credentials).getSubjectDN().getName();
		} else {
			return "N/A";
		}
	}

	/**
	 * True only for certificate credentials, and then only when the processor grants anonymous
	 * certificate access.
	 */
	private boolean isAnonymousCertificateAccessAllowed(Object credentials) {
		if(!(credentials instanceof X509Certificate[]) && !(credentials instanceof X509CertImpl)) return false;
		return processor.grantAccessToAnonymousCertificate();
	}

	public Principal resolveAndAuthenticate(String username,Object credentials,Request request, String scenario, boolean notifyNullUser) {
		final SecurityService security = ServiceRegistry.getServiceInstance("SecurityService",
				SecurityService.class);
		Principal principal = null;
		NamedReference<Credential> credential = null;
		AuthenticationType authType = null;
		// When the credentials match none of the branches below, authType and lookupCred remain
		// null and are passed on as null.
		Object lookupCred = null;
		// For a String the lookup key is the username, not the password. For a Jetty Credential
		// its text up to the first comma is used: "abc,def" gives "abc", while ",x" (comma at
		// index 0) keeps the whole text.
		if(credentials instanceof X509Certificate[]) {
			authType = AuthenticationType.CLIENT_CERTIFICATE;
			lookupCred = ((X509Certificate[])credentials)[0];
		} else if(credentials instanceof String) {
			authType = AuthenticationType.PASSWORD;
			lookupCred = username;
		} else if(credentials instanceof org.mortbay.jetty.security.Credential) {
			authType = AuthenticationType.PASSWORD;
			String credValue = credentials.toString();
			int idx = credValue.indexOf(",");
			if(idx > 0) {
				lookupCred = credValue.substring(0,idx);
			} else {
				lookupCred = credValue;
			}
		}
		// Credential lookup and principal creation are serialized on the realm instance.
		synchronized(this) {
			try {
				credential = security.findIdentifierByCredential(authType, scenario, lookupCred);
				principal = getPrincipalForReference(credential);
			} catch(EpiBaseException e) {
				LogHelper.logError("OrchestraUserReal: Failed to load credentials",e);
				
			}
		}
		// With no credential found, certificates may still pass as anonymous if all checks
		// succeed; otherwise a failure event is published only when notifyNullUser is set.
		if(principal == null) {
			if(isAnonymousCertificateAccessAllowed(credentials)) {
				if(applyCertificateChecks("Anonymous", obtainListOfCertificates(credentials)))
					return createTransientPrincipal(scenario.toString());
			}
			if(notifyNullUser) publishAuthenticationEvent(true, inferUserName(username,credentials), null);
			return null;
		}
		// A non-null principal here always comes from getPrincipalForReference, so it is an
		// OrchestraUser and the cast holds.
		if(((OrchestraUser)principal).authenticate(credentials)) {
			return principal;
		} else {
			return null;
		}
	}

	/**
	 * The transient user is named after the scenario plus "_TRANSIENT" with a random long as
	 * second argument; it never runs authenticate, so its getPrincipal stays null.
	 */
	private Principal createTransientPrincipal(String scenarioId) {
		Random r = new Random();
		Credential c = new Credential(scenarioId + "_TRANSIENT",r.nextLong());
		return new OrchestraUser(c);
	}

	/**
	 * With super users allowed, the first attempt suppresses its failure event and the "RUNTIME"
	 * retry reports instead; without, the single attempt reports its own failure.
	 */
	public Principal authenticate(String username, Object credentials, Request request) {
		Principal principal = resolveAndAuthenticate(username, credentials, request, processor.getScenario(), !processor.isAllowSuperUser());
		if(principal == null && processor.isAllowSuperUser()) {
			principal = resolveAndAuthenticate(username, credentials, request, "RUNTIME",true);
		}
		return principal;
	}

	public void disassociate(Principal user) {
		logout(user);
	}

	public String getName() {
		return processor.getDisplayName();
	}

	/**
	 * Returns null for a null reference or when loadCredential fails.
	 */
	public Principal getPrincipalForReference(NamedReference<Credential> credential) {
		if(credential == null) return null;
		Credential user = loadCredential(credential);
		if(user == null) return null;
		return new OrchestraUser(user);
	}
	
	public Principal getPrincipal(String namedReference) {
		return getPrincipalForReference(ReferenceFactory.createNamedReferenceUniqueName(namedReference, Credential.class));
	}

	public boolean isUserInRole(Principal user, String role) {
		if(!(user instanceof OrchestraUser)) {
			return false;
		}
		OrchestraUser orchUser = (OrchestraUser)user;
		
		NamedReference<Role> roleRef = ReferenceFactory.createNamedReferenceUniqueName(role, Role.class);
		// The role's unique name is parsed into a reference, and the role must lie in the same
		// scenario as the user's credential before the SecurityService is asked.
		if(!roleRef.getScenarioID().equals(orchUser.getProcessScenario())) {
			return false;
		}
		try {
			final SecurityService security = ServiceRegistry.getServiceInstance("SecurityService",
					SecurityService.class);
			// Passes the user's UserPrincipal, which is null for a user that never authenticated;
			// a security refusal and any other EpiBaseException both publish an authorization
			// failure and deny.
			security.checkUserPermission(orchUser.principal, roleRef, "HTTP-Inbound: "+this.processor.getDisplayName());
			return true;
		} catch(OrchestraSecurityException e) {
			publishAuthenticationEvent(false, orchUser.getName(), e);
			return false;
		} catch (EpiBaseException e) {
			LogHelper.logError("ServletEngine: Failed to check user role",e);
			publishAuthenticationEvent(false, orchUser.getName(), e);
			return false;
		}
	}

	/**
	 * Only an OrchestraUser with a UserPrincipal is logged off; other principals are ignored.
	 */
	public void logout(Principal user) {
		if(!(user instanceof OrchestraUser)) {
			return;
		}
		OrchestraUser orchUser = (OrchestraUser)user;
		if(orchUser != null && orchUser.getPrincipal() != null) {
			orchUser.getPrincipal().logoff(false);
		}
		
	}

	/**
	 * Role stacking is not supported: popRole and pushRole return the user unchanged and
	 * reauthenticate always answers false.
	 */
	public Principal popRole(Principal user) {
		return user;
	}

	public Principal pushRole(Principal user, String role) {
		return user;
	}

	public boolean reauthenticate(Principal user) {
		return false;
	}
	
	/**
	 * Lookup errors are logged and turned into null, which getPrincipalForReference passes on as
	 * no principal.
	 */
	private Credential loadCredential(NamedReference<Credential> credential) {
		final SecurityService security = ServiceRegistry.getServiceInstance("SecurityService",
				SecurityService.class);
		try {
			return security.lookupCredential(credential);
		} catch(EpiBaseException e) {
			LogHelper.logError("OrchestraUserRealm: Failed to lookup credential", e);
			return null;
		}
	}
}
