/*
 * Stores and checks password credentials as Hibernate-mapped PasswordData rows keyed by the
 * credential's unique name, each row also holding a scenario, a user name, an encrypted password
 * and an LDAP flag. Each data-access method opens its own HibernateContext, works in that session,
 * and passes the caught exception, or null on success, to release in a finally block. Failures are
 * wrapped in TechnicalException, except in authenticate, which rethrows EpiBaseException
 * unchanged. authenticate either delegates to a registered AuthenticationService when the row's
 * LDAP flag is set, or compares the credential with a TwoWayPassword rebuilt from the stored
 * encrypted text. onDeploy goes through save, and onUnDeploy deletes every row of a scenario.
 */
package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.AuthenticationService;
import emds.epi.decl.server.security.AuthenticatorHandler;
import emds.epi.impl.security.persistence.PasswordData;
import emds.util.LocalizedStringRepository;
import emds.util.hibernate.HibernateContext;

import java.util.List;
import java.util.logging.Logger;

import org.hibernate.Query;
import org.hibernate.Session;

public class PasswordAuthenticator implements AuthenticatorHandler
{
	/**
	 * Used only by authenticate, to warn about the LDAP cases that end in false.
	 */
	private static final Logger	logger	= Logger.getLogger("emds.runtime.security");

	/**
	 * Only the identifier is compared, because the caller's query has already restricted the rows
	 * to one scenario and one user name.
	 */
	private static boolean isSameCredential( final Credential credential, final PasswordData data )
	{
		if (!data.getIdentifier().equals( credential.getNamedReference().getUniqueName() ))
			return false;
		return true;
	}

	/**
	 * Returns true when some other stored credential in the same scenario already uses this user
	 * name. Rows whose identifier equals the credential's unique name are skipped, so saving a
	 * credential again under its own name gives false. For example, rows A and B for user "bob"
	 * checked against credential A give a counter of 1 and therefore true.
	 */
	@Override
	public boolean checkForDuplicate( final Credential credential, final Authentication credentialData )
	throws EpiBaseException
	{
		// Data of the wrong type is an error here, not a "no duplicate" answer.
		if (!(credentialData instanceof PasswordAuthentication))
		{
			throw new TechnicalException( LocalizedStringRepository.get( "exception.fail_to_authenticate_user._supplied_credentials_are_invalid" ), false );
		}
		final String userIdentifier = ((PasswordAuthentication) credentialData).getUserName();
		final HibernateContext hibernateContext = new HibernateContext();
		final Session hibernate = hibernateContext.getHibernateSession();
		Exception lastException = null;
		try
		{
			// Parameter 0 is bound to the scenario and parameter 1 to the user name, so the values
			// are bound with setString and are not concatenated into the query text.
			Query query = hibernate.createQuery( "from " + PasswordData.class.getCanonicalName()
				+ " where OUP_SCENARIO = ? and OUP_USERNAME = ?" );
			query.setString( 0, credential.getProcessScenarioID() );
			query.setString( 1, userIdentifier );
			int duplicateCounter = 0;
			final List<PasswordData> members = query.list();
			// A null result is treated like an empty one and yields false.
			if (members != null)
			{
				for (final PasswordData data : members)
				{
					if (PasswordAuthenticator.isSameCredential( credential, data ))
						continue;
					duplicateCounter++;
				}
			}
			// Pending changes are written, and every loaded row is detached before the context is
			// released.
			hibernate.flush();
			hibernate.clear();
			// Wir dürfen NIE mehr als einen finden
			return (duplicateCounter >= 1);
		}
		catch (final Exception e)
		{
			lastException = e;
			throw new TechnicalException( e, false );
		}
		finally
		{
			hibernateContext.release( lastException );
		}
	}

	/**
	 * Searches for the username in the db and generates a new NamedReference for it
	 *
	 * @param credential
	 *        the user identifier (in this case, the user name)
	 * @return null if no entry was found or a NamedReference
	 */
	@Override
	public NamedReference<Credential> findIdentifierByCredential( final String scenarioIdentifier, final Object credential ) throws EpiBaseException
	{
		// A credential that is not a String cannot match a user name, so null is returned instead
		// of an exception.
		if (!(credential instanceof String))
		{
			return null;
		}
		final String userIdentifier = (String) credential;
		final HibernateContext hibernateContext = new HibernateContext();
		final Session hibernate = hibernateContext.getHibernateSession();
		Exception lastException = null;
		Query query = null;
		try
		{
			query = hibernate.createQuery( "from " + PasswordData.class.getCanonicalName()
					+ " where OUP_SCENARIO = ? and OUP_USERNAME = ?" );
			query.setString( 0, scenarioIdentifier );
			query.setString( 1, userIdentifier );
			final List<PasswordData> members = query.list();
			// When several rows match, only the first row in the list is used.
			if (members != null && members.size() > 0)
			{
				final String uniqueAlias = members.get( 0 ).getIdentifier();
				// The name after the first colon is kept, so "s1:alice" becomes "alice". Without a
				// colon, indexOf returns -1 and the whole identifier is kept. The reference is
				// then built with the scenario that was passed in, not with the scenario stored in
				// the row.
				final int index = uniqueAlias.indexOf( ":" );
				return new NamedReference<Credential>( scenarioIdentifier, uniqueAlias.substring( index + 1 ) );
			}
			hibernate.flush();
			return null;
		}
		catch (final Exception e)
		{
			lastException = e;
			throw new TechnicalException( e, false );
		}
		finally
		{
			hibernateContext.release( lastException );
		}
	}

	@Override
	public AuthenticationType getCredentialType()
	{
		return AuthenticationType.PASSWORD;
	}

	/**
	 * A missing row means failure, not an exception. The credential is expected as a String for
	 * LDAP, and as whatever TwoWayPassword.equals accepts for the local check.
	 */
	@Override
	public boolean authenticate( final NamedReference<Credential> user, final Object credential ) throws EpiBaseException
	{
		final HibernateContext hibernateContext = new HibernateContext();
		final Session hibernate = hibernateContext.getHibernateSession();
		Exception lastException = null;
		final String uniqueID = user.getUniqueName();
		try
		{
			final PasswordData passwordData = (PasswordData) hibernate.get( PasswordData.class, uniqueID );
			if (passwordData == null)
				return false;

			// Detaches the row so the session no longer tracks it while the result is decided.
			hibernate.evict( passwordData );
			if (passwordData.isUseLDAP())
			{
				// The registry may return null. The LDAP path then logs a warning and fails
				// instead of falling back to the stored password.
				final AuthenticationService authenticator = ServiceRegistry.getServiceInstance( "AuthenticationService", AuthenticationService.class );
				final String username = passwordData.getUserName();
				if (authenticator != null)
				{
					if (credential instanceof String)
						return authenticator.authenticate( username, (String) credential );
					PasswordAuthenticator.logger.warning( "credential for user " + username + " is no string!" );
					return false;
				}
				PasswordAuthenticator.logger.warning( "no LDAP Authentication Service configured" );
				return false;
			}
			// Only reached for non-LDAP rows. The result is whatever TwoWayPassword.equals decides
			// for the supplied credential.
			final TwoWayPassword pwd = TwoWayPassword.createFromEncryptedData( passwordData.getPassword() );
			if (!pwd.equals( credential ))
				return false;
			return true;
		}
		catch (final Exception e)
		{
			lastException = e;
			// Platform exceptions keep their own type, and everything else gets a generic message.
			if (e instanceof EpiBaseException)
				throw (EpiBaseException) e;
			throw new TechnicalException( "Authentication failed", e, false );
		}
		finally
		{
			hibernateContext.release( lastException );
		}
	}

	@Override
	public void onDeploy( final NamedReference<Credential> credential, final Authentication authenticationData )
	throws EpiBaseException
	{
		// The cast happens before save runs, so non-password data fails here with
		// ClassCastException, not with save's TechnicalException.
		save( credential, (PasswordAuthentication) authenticationData );
	}

	@Override
	public void onUnDeploy( final String scenarioIdentifier ) throws EpiBaseException
	{
		final HibernateContext hibernateContext = new HibernateContext();
		final Session hibernate = hibernateContext.getHibernateSession();
		Exception lastException = null;
		Query query = null;
		try
		{
			// All rows of the scenario are loaded and deleted one by one, and this method does not
			// flush.
			query = hibernate.createQuery( "from " + PasswordData.class.getCanonicalName() + " where OUP_SCENARIO = ?" );
			query.setString( 0, scenarioIdentifier );
			final List<PasswordData> result = query.list();
			for (final PasswordData password : result)
				hibernate.delete( password );
		}
		catch (final Exception e)
		{
			lastException = e;
			throw new TechnicalException( e, false );
		}
		finally
		{
			hibernateContext.release( lastException );
		}
	}

	@Override
	public Authentication getUserData( final NamedReference<Credential> credential ) throws EpiBaseException
	{
		final HibernateContext hibernateContext = new HibernateContext();
		final Session hibernate = hibernateContext.getHibernateSession();
		Exception lastException = null;
		final String uniqueID = credential.getUniqueName();
		try
		{
			// When no row exists, an empty PasswordAuthentication is returned instead of null.
			// Only the LDAP flag, the encrypted password and the user name are copied, not the
			// identifier or the scenario.
			final PasswordData pwdData = (PasswordData) hibernate.get( PasswordData.class, uniqueID );
			final PasswordAuthentication pwdAuth = new PasswordAuthentication();
			if (pwdData != null)
			{
				hibernate.evict( pwdData );
				pwdAuth.setUseLDAP( pwdData.isUseLDAP() );
				pwdAuth.setEncryptedPassword( pwdData.getPassword() );
				pwdAuth.setUserName( pwdData.getUserName() );
			}
			return pwdAuth;
		}
		catch (final Exception e)
		{
			lastException = e;
			throw new TechnicalException( e, false );
		}
		finally
		{
			hibernateContext.release( lastException );
		}
	}

	@Override
	public boolean hasUserData( final NamedReference<Credential> credential ) throws EpiBaseException
	{
		final HibernateContext hibernateContext = new HibernateContext();
		final Session hibernate = hibernateContext.getHibernateSession();
		Exception lastException = null;
		final String uniqueID = credential.getUniqueName();
		try
		{
			final PasswordData pwdData = (PasswordData) hibernate.get( PasswordData.class, uniqueID );
			// Only checks that a row exists, and returns without evicting it.
			return pwdData != null;
		}
		catch (final Exception e)
		{
			lastException = e;
			throw new TechnicalException( e, false );
		}
		finally
		{
			hibernateContext.release( lastException );
		}
	}

	@Override
	public void remove( final NamedReference<Credential> credential ) throws EpiBaseException
	{
		final HibernateContext hibernateContext = new HibernateContext();
		final Session hibernate = hibernateContext.getHibernateSession();
		Exception lastException = null;
		final String uniqueID = credential.getUniqueName();
		try
		{
			// Removing an identifier that has no row does nothing.
			final PasswordData passwordData = (PasswordData) hibernate.get( PasswordData.class, uniqueID );
			if (passwordData != null)
				hibernate.delete( passwordData );
		}
		catch (final Exception e)
		{
			lastException = e;
			throw new TechnicalException( e, false );
		}
		finally
		{
			hibernateContext.release( lastException );
		}
	}

	@Override
	public void save( final NamedReference<Credential> credential, final Authentication authenticationData )
	throws EpiBaseException
	{
		// Only PasswordAuthentication can be stored by this handler.
		if (!(authenticationData instanceof PasswordAuthentication))
		{
			throw new TechnicalException( LocalizedStringRepository.get( "exception.only_passworddata_allowed" ), false );
		}
		final PasswordAuthentication pwdAuth = (PasswordAuthentication) authenticationData;
		final HibernateContext hibernateContext = new HibernateContext();
		final Session hibernate = hibernateContext.getHibernateSession();
		Exception lastException = null;
		// A new object is filled from the credential and the data. The password is stored exactly
		// as the encrypted text taken from PasswordAuthentication.
		final PasswordData passwordData = new PasswordData();
		try
		{
			passwordData.setIdentifier( credential.getUniqueName() );
			passwordData.setPassword( pwdAuth.getEncryptedPassword() );
			passwordData.setUserName( pwdAuth.getUserName() );
			passwordData.setScenario( credential.getScenarioID() );
			passwordData.setUseLDAP( pwdAuth.isUseLDAP() );
			hibernate.saveOrUpdate( passwordData );
			// The flush sends the write before the object is evicted, so the session keeps no
			// reference to it afterwards.
			hibernate.flush();
			hibernate.evict( passwordData );
		}
		catch (final Exception e)
		{
			lastException = e;
			throw new TechnicalException( e, false );
		}
		finally
		{
			hibernateContext.release( lastException );
		}
	}
}
