/*
 * Stores SSH certificate credentials as Hibernate-mapped SSHCertificateData rows keyed by the
 * credential's unique name, each row holding a certificate, a password and a scenario. The data
 * methods each open their own HibernateContext, wrap failures in TechnicalException, and pass the
 * caught exception, or null, to release in a finally block. Looking up an identifier by credential
 * and authenticating are not supported and always throw. The duplicate check always returns false.
 * onDeploy goes through save, and onUnDeploy deletes every row of a scenario.
 */
package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.SSHCertificateAuthentication;
import emds.epi.decl.server.security.AuthenticatorHandler;
import emds.epi.impl.security.persistence.SSHCertificateData;
import emds.util.LocalizedStringRepository;
import emds.util.hibernate.HibernateContext;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class SSHCertificateAuthenticator implements AuthenticatorHandler
{
  public static final String STORE_NAME = "CertificateAuthenticator.Client";

  @Override
  public AuthenticationType getCredentialType()
  {
    return AuthenticationType.SSH_CERTIFICATE;
  }

  @Override
  public boolean checkForDuplicate( final Credential credential, final Authentication credentialData )
      throws EpiBaseException
  {
    // Duplicate certificates are never reported, so this check never blocks a save.
    return false;
  }

  @Override
  public NamedReference<Credential> findIdentifierByCredential( final String scenarioIdentifier, final Object credential )
      throws EpiBaseException
  {
    // Always fails, because certificates cannot be looked up from a credential value here.
    throw new TechnicalException( LocalizedStringRepository.get( "exception.not_supported" ), false );
  }

  @Override
  public boolean authenticate( final NamedReference<Credential> credential, final Object data ) throws EpiBaseException
  {
    // Always fails, so this handler cannot authenticate a user itself.
    throw new TechnicalException( LocalizedStringRepository.get( "exception.not_supported" ), false );
  }

  @Override
  public void onDeploy( final NamedReference<Credential> credential, final Authentication authenticationData )
      throws EpiBaseException
  {
    // The cast runs before save, so wrong data fails here with ClassCastException, not with save's
    // TechnicalException.
    save( credential, (SSHCertificateAuthentication) authenticationData );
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
      // Loads every certificate row of the scenario and deletes them one by one, with no explicit
      // flush.
      query = hibernate.createQuery( "from " + SSHCertificateData.class.getCanonicalName() + " where OUS_SCENARIO = ?" );
      query.setString( 0, scenarioIdentifier );
      final List<SSHCertificateData> result = query.list();
      for( final SSHCertificateData certificate : result )
        hibernate.delete( certificate );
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
      // If no row exists, get returns null and the next call fails inside the try. The caller then
      // receives a TechnicalException, not empty data.
      final SSHCertificateData certBinaryData = (SSHCertificateData) hibernate.get( SSHCertificateData.class, uniqueID );
      final SSHCertificateAuthentication certData = new SSHCertificateAuthentication();
      // Copies only the certificate and the password, not the identifier or the scenario.
      certData.setCertificate( certBinaryData.getCertificate() );
      certData.setPassword( certBinaryData.getPassword() );
      return certData;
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
      final SSHCertificateData certBinaryData = (SSHCertificateData) hibernate.get( SSHCertificateData.class, uniqueID );
      // Only reports whether a row exists for the unique name.
      return certBinaryData != null;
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
      final SSHCertificateData certificateData = (SSHCertificateData) hibernate.get( SSHCertificateData.class, uniqueID );
      // A missing row makes remove a no-op instead of an error.
      if( certificateData != null )
        hibernate.delete( certificateData );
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
  public void save( final NamedReference<Credential> credential, final Authentication data ) throws EpiBaseException
  {
    // Only SSHCertificateAuthentication can be stored by this handler.
    if( !(data instanceof SSHCertificateAuthentication) )
    {
      throw new TechnicalException( LocalizedStringRepository.get( "exception.only_ssh-certificates_allowed" ), false );
    }
    final HibernateContext hibernateContext = new HibernateContext();
    final Session hibernate = hibernateContext.getHibernateSession();
    final SSHCertificateData certificateData = new SSHCertificateData();
    final String uniqueID = credential.getUniqueName();
    final SSHCertificateAuthentication certAuth = (SSHCertificateAuthentication) data;
    Exception lastException = null;
    try
    {
      // The row is rebuilt from the data each time, with the scenario taken from the credential.
      // Unlike the password handler, this method neither flushes nor evicts after saveOrUpdate.
      certificateData.setCertificate( certAuth.getCertificate() );
      certificateData.setPassword( certAuth.getPassword() );
      certificateData.setScenario( credential.getScenarioID() );
      certificateData.setIdentifier( uniqueID );
      hibernate.saveOrUpdate( certificateData );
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
