/*
 * Authenticates HTTP users for Jetty against the registered SecurityService, within the process
 * scenario of the configured element. resolveAndAuthenticate first has findUser map a client
 * certificate or user name to a credential reference, then wraps that credential in an
 * OrchestraUser. OrchestraUser.authenticate checks a password or runs the realm's certificate
 * checks before asking the SecurityService for a UserPrincipal. Unknown certificate holders get a
 * transient user if anonymous access is configured and the checks pass. isUserInRole asks the
 * SecurityService for role permissions, and each failed authentication or authorization is
 * published as an ERROR event.
 */
package emds.epi.impl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.http.ServletConfiguration;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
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
import emds.epi.decl.server.security.UserInfo;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.EventHelper;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.security.UserRealm;

import sun.security.x509.X509CertImpl;

public class OrchUserRealm implements UserRealm
{

	static Logger   logger = Logger.getLogger("emds.runtime.http");

	/**
	 * Filled once by the constructor and only read afterwards; the checks run in the order they
	 * were added.
	 */
	private List<CertificateCheck> certificateChecks = new ArrayList<CertificateCheck>();
	private final ServletConfiguration config;
	/**
	 * Supplies the scenario ID for user lookups and the scenario context of published events; the
	 * event code accepts null here.
	 */
	private final Reference<? extends ScenarioElement> elementReference;
	private final String name;

	/**
	 * Identity comes only from the credential's named reference, so name, hashCode and equals do
	 * not depend on whether authentication has happened.
	 */
	public class OrchestraUser implements Principal
	{

		private final Credential credential;
		/**
		 * Stays null until authenticateUser returns a principal, and is null again after a failed
		 * call; transient users never get one.
		 */
		private UserPrincipal principal;

		public OrchestraUser(Credential credential)
		{
			this.credential = credential;
		}


		public String getProcessScenario()
		{
			return credential.getProcessScenarioID();
		}

		/**
		 * A Jetty Credential is compared with the stored password, and certificates must pass the
		 * realm's checks; either failure returns false before the SecurityService is asked.
		 * Credentials of any other type skip both branches and go to authenticateUser with the
		 * PASSWORD type.
		 */
		private boolean authenticate(Object credentials) throws EpiBaseException
		{
			SecurityService security = ServiceRegistry
					.getServiceInstance("SecurityService",
							SecurityService.class);
			AuthenticationType authType = AuthenticationType.PASSWORD;
			if (credentials instanceof org.mortbay.jetty.security.Credential)
			{
				// The cast relies on the security service returning PasswordAuthentication data
				// for the PASSWORD type.
				PasswordAuthentication passwordData = (PasswordAuthentication) security
						.getAuthenticationData(AuthenticationType.PASSWORD,
								credential.getNamedReference());
				String password = passwordData.getPassword();
				if (!((org.mortbay.jetty.security.Credential) credentials)
						.check(password))
				{
					return false;
				}
			}
			else if (isCertificateBasedAuthentification(credentials))
			{
				authType = AuthenticationType.CLIENT_CERTIFICATE;
				// A failed check has already been published as an event inside
				// applyCertificateChecks.
				if (!applyCertificateChecks(credential.getName(),
						obtainListOfCertificates(credentials)))
					return false;
			}



			principal = security.authenticateUser(
					credential.getNamedReference(), authType, credentials,
					false);
			return principal != null;
		}

		@Override
		public String getName()
		{
			return credential.getNamedReference().getUniqueName();
		}

		public UserPrincipal getPrincipal()
		{
			return principal;
		}

		public UserInfo getUserInfo()
		{
			if (principal != null)
			{
				return principal.getUserInfo();
			}
			return null;
		}

		/**
		 * Uses the same reference as equals, so equal users always hash alike.
		 */
		@Override
		public int hashCode()
		{
			return credential.getNamedReference().hashCode();
		}

		@Override
		public boolean equals(Object other)
		{
			if (other instanceof OrchestraUser)
			{
				OrchestraUser otherUser = (OrchestraUser) other;
				return credential
						.getNamedReference()
						.equals(otherUser.credential.getNamedReference());
			}
			return false;
		}

		@Override
		public String toString()
		{
			return getName();
		}
	}

	/**
	 * Accepts a certificate array as well as a single JDK certificate object.
	 */
	private boolean isCertificateBasedAuthentification(Object credentials)
	{
		return credentials instanceof X509Certificate[]
				|| credentials instanceof X509CertImpl;
	}

	private List<X509Certificate> obtainListOfCertificates(Object credentials)
	{
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		// Every array element is passed on in order, so the checks see the whole chain.
		if (credentials instanceof X509Certificate[])
		{
			for (X509Certificate cert : (X509Certificate[]) credentials)
				certs.add(cert);
		}
		else if (credentials instanceof X509CertImpl)
		{
			certs.add((X509Certificate) credentials);
		}
		return certs;
	}

	/**
	 * Each check receives the whole chain and an empty string. The first CertificateCheckException
	 * publishes an authentication failure and yields false. With no checks configured the loop is
	 * empty and the result is true. Exceptions of other types are not caught here.
	 */
	private boolean applyCertificateChecks(String nameOfCredential,
			List<X509Certificate> certificateChan)
	{
		try
		{
			for (CertificateCheck check : certificateChecks)
			{
				check.check(certificateChan, "");
			}
			return true;
		}
		catch (CertificateCheckException e)
		{
			publishAuthenticationEvent(true, nameOfCredential, e);
		}
		return false;
	}



	private void publishAuthenticationEvent(boolean isAuthentication,
			String principalName, Throwable e)
	{
		// Events are written in a context of their own. Commit failures are logged, any other
		// exception is logged and rolls back, and the context is always closed.
		RuntimeContextHandle contextHandle = RuntimeContext
				.createContext(true);
		EventService eventService = ServiceRegistry
				.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();
		String description = null;
		try
		{
			// The flag only selects the wording: true gives "Authentication failed…", false gives
			// "Authorization failed…".
			if (isAuthentication)
			{
				description = String.format(
						"Authentication failed for principal [%1$s]",
						principalName);
			}
			else
			{
				description = String.format(
						"Authorization failed for principal [%1$s]",
						principalName);
			}

			ScenarioContext scenarioContext = null;
			if (elementReference != null)
			{
				scenarioContext = EventHelper.createScenarioContext(
						"http", elementReference.getProcessScenarioID(),
						EventHelper.createElementContext(elementReference),
						null);
			}

			ErrorContext errorContext = null;
			if (e != null)
			{
				errorContext = EventHelper.createFromThrowable(
						"authenticate http user", e);
			}

			SystemEvent tokenEvent = new SystemEvent(
					EventType.ERROR,
					EventSource.COMMUNICATION_ENGINE,
					EventAction.UNDEFINED,
					description,
					scenarioContext,
					errorContext);
			// Publishing comes before the commit, so a failed publish goes to the rollback path
			// and nothing is committed.
			eventClient.publishEventEnforced(tokenEvent);
			try
			{
				contextHandle.commit();
			}
			catch (EpiBaseException e1)
			{
				logger.log(Level.SEVERE, "Failed to commit authentication event", e1);
			}
		} catch (Exception f)
		{
			logger.log(Level.SEVERE, "Failed to publish authentication event", f);
			contextHandle.rollback();
		} finally
		{
			contextHandle.close();
		}
	}

	/**
	 * Each enabled option adds one check, in a fixed order: trusted signer, issuer in trust store,
	 * chain, validity.
	 */
	public OrchUserRealm(ServletConfiguration config)
	{
		this.config = config;
		this.name = config.getDisplayName();

		NamedReference<Credential> trustedSigner = config.getTrustedSigner();
		if (trustedSigner != null)
		{
			certificateChecks.add(new CheckTrustedSigner(trustedSigner));
		}

		if (config.checkSignersAgainstTrustStore())
		{
			certificateChecks.add(new CheckIssuerByTrustStore());
		}
		
		if (config.checkCertificateChain())
		{
			certificateChecks.add(new CertificateChainCheck());
		}		
		
		if(config.checkCertificateValidity())
		{
			certificateChecks.add(new CertificateExpirationCheck());
		}


		elementReference = config.getReference();

	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Looks up the credential only; the returned user is not authenticated and has no principal
	 * yet.
	 */
	private OrchestraUser getPrincipalForReference(
			NamedReference<Credential> reference)
			throws EpiBaseException
	{
		SecurityService security = //
		ServiceRegistry.getServiceInstance(
				"SecurityService", SecurityService.class);
		Credential credential = security.lookupCredential(reference);
		return new OrchestraUser(credential);

	}


	/**
	 * The name is parsed as a unique reference name; a lookup failure is logged and yields null
	 * rather than an exception.
	 */
	@Override
	public OrchestraUser getPrincipal(String username)
	{
		try
		{
			NamedReference<Credential> reference = ReferenceFactory
					.createNamedReferenceUniqueName(username,
							Credential.class);
			return getPrincipalForReference(reference);
		}
		catch (EpiBaseException e)
		{
			logger.log(Level.SEVERE,
					"OrchUserRealm: Failed to load credentials", e);
			return null;
		}
	}

	/**
	 * The Jetty request is not used.
	 */
	@Override
	public Principal authenticate(String username, Object credentials,
			Request request) {
		return this.resolveAndAuthenticate(username, credentials);

	}

	/**
	 * Always false, whatever the user.
	 */
	@Override
	public boolean reauthenticate(Principal user) {
		return false;
	}

	/**
	 * The role name is parsed as a unique reference name, and a role from another scenario is
	 * refused without an event. Inside the scenario, checkUserPermission signals refusal by
	 * throwing, so reaching the return means the role is granted. Refusals and lookup errors both
	 * publish an authorization failure.
	 */
	@Override
	public boolean isUserInRole(Principal user, String role) {
		if (!(user instanceof OrchestraUser)) {
			return false;
		}
		OrchestraUser orchUser = (OrchestraUser) user;

		NamedReference<Role> roleRef = ReferenceFactory
				.createNamedReferenceUniqueName(role, Role.class);
		if (roleRef.getScenarioID().equals(orchUser.getProcessScenario())) {
			try {
				SecurityService security = ServiceRegistry
						.getServiceInstance("SecurityService",
								SecurityService.class);
				security.checkUserPermission(orchUser.principal, roleRef,
						"HTTP service: " + this.getName());
				return true;
			} catch (OrchestraSecurityException e) {
				this.publishAuthenticationEvent(false, orchUser.getName(), e);
			} catch (EpiBaseException e) {
				logger.log(Level.SEVERE,
						"ServletEngine: Failed to check user role", e);
				this.publishAuthenticationEvent(false, orchUser.getName(), e);
			}
		}
		return false;
	}

	@Override
	public void disassociate(Principal user) {
		this.logout(user);
	}

	/**
	 * Role stacking is not supported; the user comes back unchanged.
	 */
	@Override
	public Principal pushRole(Principal user, String role) {
		return user;
	}

	@Override
	public Principal popRole(Principal user) {
		return user;
	}

	/**
	 * Principals from other realms are ignored.
	 */
	@Override
	public void logout(Principal user) {
		if (!(user instanceof OrchestraUser)) {
			return;
		}
		OrchestraUser orchUser = (OrchestraUser) user;
		// transient (anonymous) users have no authenticated principal
		if (orchUser.principal != null) {
			orchUser.principal.logoff(false);
		}
	}

	/**
	 * Only builds the name shown in failure events. For a certificate array it is the first
	 * certificate's subject DN; a single certificate object or a null name with other credentials
	 * gives "N/A".
	 */
	private String inferUserName(String username, Object credentials) {
		if (username != null) {
			return username;
		}
		if (credentials instanceof X509Certificate[]) {
			X509Certificate[] certs = (X509Certificate[]) credentials;
			return certs[0].getSubjectDN().getName();
		}
		return "N/A";
	}


	/**
	 * If no user is found, anonymous certificate access may still return a transient user whose
	 * credential is named after the scenario plus "_TRANSIENT". If that check fails, or access is
	 * not allowed, control falls through to the generic failure event. Found users are returned
	 * only if authenticate succeeds; otherwise an event is published and null returned.
	 */
	public OrchestraUser resolveAndAuthenticate(String username,
			Object credentials) {
		OrchestraUser principal = this.findUser(username, credentials);
		if (principal==null) {

			if(isAnonymousCertificateAccessAllowed(credentials)){
				if( applyCertificateChecks("Anonymous", obtainListOfCertificates(credentials))){
					String scenario = this.elementReference.getProcessScenarioID();
					return createTransientPrincipal(scenario.toString());
				}
			}

			// no user object returned
			this.publishAuthenticationEvent(true,
					inferUserName(username, credentials), null);
			return null;
		}
		try {
			if (principal.authenticate(credentials)) {
				return principal;
			}
			this.publishAuthenticationEvent(true, principal.getName(), null);
		} catch (EpiBaseException e) {
			logger.log(Level.SEVERE, "Authentication failed", e);
			this.publishAuthenticationEvent(true, principal.getName(), e);
		}
		return null;
	}

	/**
	 * A certificate array is looked up by its first certificate with type CLIENT_CERTIFICATE, and
	 * a String credential by the user name with type PASSWORD. Any other credential, such as a
	 * single certificate object, leaves both type and lookup value null. Lookups on one realm run
	 * one at a time because of the lock.
	 */
	private OrchestraUser findUser(String username, Object credentials) {

		SecurityService securityService = ServiceRegistry
				 .getServiceInstance("SecurityService", SecurityService.class);
		AuthenticationType authType = null;
		Object lookupCred = null;
		if (credentials instanceof X509Certificate[]) {
			authType = AuthenticationType.CLIENT_CERTIFICATE;
			// Reassigning the parameter changes only this method's local copy.
			credentials = ((X509Certificate[]) credentials)[0];
			lookupCred = credentials;
		} else if (credentials instanceof String) {
			authType = AuthenticationType.PASSWORD;
			lookupCred = username;
		}

		NamedReference<Credential> reference = null;
		synchronized (this) {
			try {
				String scenario = this.elementReference.getProcessScenarioID();
				reference = securityService.findIdentifierByCredential(authType,
						scenario, lookupCred);
				// An unknown user is logged and returns null, so the caller then tries anonymous
				// access.
				if (reference == null) {
					logger.log(Level.SEVERE, "OrchUserRealm: user not found");
					return null;
				}
				return getPrincipalForReference(reference);
			} catch (EpiBaseException e) {
				logger.log(Level.SEVERE,
						"OrchUserRealm: Failed to load credentials", e);
			}
		}
		return null;
	}
	
	/**
	 * The credential is built directly rather than looked up, so it never receives a
	 * UserPrincipal, and logout skips it. Its second argument is a fresh random long.
	 */
	private OrchestraUser createTransientPrincipal(String scenarioId)
	{
		Random random = new Random();
		Credential transientCredential = new Credential(scenarioId
				+ "_TRANSIENT", random.nextLong());

		return new OrchestraUser(transientCredential);
	}
	
	/**
	 * Password and other non-certificate credentials never qualify, whatever the configuration
	 * says.
	 */
	private boolean isAnonymousCertificateAccessAllowed(Object credentials) {
		if(!(credentials instanceof X509Certificate[]) && !(credentials instanceof X509CertImpl)) {
			return false;
		}
		
		return this.config.isAllowAnonymousAccess();
	}

}
