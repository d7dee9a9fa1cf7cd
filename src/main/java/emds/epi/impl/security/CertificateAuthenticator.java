package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.CertificateAuthentication;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.security.EventActionSecurity;
import emds.epi.impl.security.persistence.CertificateData;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.hibernate.HibernateContext;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Authentication using x509 certificates
 */
public class CertificateAuthenticator implements X509AuthenticationHandler, ConfigurableObject {

    public static final String STORE_NAME = "CertificateAuthenticator.Client";

    /**
     * This stays null until loadConfiguration runs. Every method that parses a stored certificate
     * needs it, so calling them earlier ends in a TechnicalException, or in false for isTrusted.
     */
    private CertificateFactory certificateFactory = null;

    /**
     * @return The type of authentication handled by this class.
     */
    @Override
    public AuthenticationType getCredentialType() {
        return AuthenticationType.CLIENT_CERTIFICATE;
    }

    /**
     * Matches by identifier only. The certificate content is not compared here.
     */
    private static boolean isSameCredential(Credential credential, CertificateData data) {

        if (!data.getIdentifier().equals(credential.getNamedReference().getUniqueName())) {
            return false;
        }

        return true;
    }

    /**
     * This method evaluates if the credential already exists.
     *
     * @param credential     The Credential to evaluate the existence of.
     * @param credentialData Authentication The authentication of the credential to be saved.
     * @return <code>true</code> if the credential does already exist, false otherwise.
     * @throws EpiBaseException
     */
    @Override
    public boolean checkForDuplicate(Credential credential, Authentication credentialData) throws EpiBaseException {

        // A wrong authentication type is rejected with an exception rather than being reported as
        // "no duplicate".
        if (!(credentialData instanceof CertificateAuthentication)) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.fail_to_authenticate_user._supplied_credentials_are_invalid"), false);
        }

        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        Query query = null;
        int resultCounter = 0;
        CertificateAuthentication certificateData = (CertificateAuthentication) credentialData;
        // A credential without a certificate is never reported as a duplicate.
        if (certificateData.getCertificate() == null) {
            hibernateContext.release(lastException);
            return false;
        }

        try {

            // Only rows of the credential's own scenario are searched, so the same certificate may
            // exist once per scenario. The positional parameter index is 0.
            query = hibernate.createQuery("from " + CertificateData.class.getCanonicalName() + " where OUP_SCENARIO = ?");
            query.setString(0, credential.getProcessScenarioID());
            List<CertificateData> result = query.list();

            for (CertificateData certBinaryData : result) {
                ByteArrayInputStream bIn = new ByteArrayInputStream(certBinaryData.getCertificate());
                X509Certificate orcCertificate = (X509Certificate) certificateFactory.generateCertificate(bIn);
                bIn.close();

                // This skips the row stored under this credential's own identifier, so saving it
                // again with its current certificate is not a duplicate. The row is parsed before
                // this check, so an unreadable own row still fails the call.
                if (isSameCredential(credential, certBinaryData)) {
                    continue;
                }

                // Certificate.equals compares the encoded forms, so a byte-identical certificate
                // counts as equal.
                if (orcCertificate.equals(certificateData.getCertificate())) {
                    resultCounter++;
                }
            }

        } catch (Exception e) {
            // The failure is recorded before rethrowing so that release in finally knows the call
            // failed.
            lastException = e;
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }

        // A single matching row under another identifier is enough to report a duplicate.
        return resultCounter >= 1;
    }

    /**
     * This method searches a local datastore for the credential describing the thirdparty certificate
     * and returns the currently used identifier if exists.
     *
     * @param scenarioIdentifier The currently active scenario.
     * @param credential         The credential describing the user to search for.
     * @return The reference of the credentials identification if available, <code>null</code> otherwise.
     * @throws EpiBaseException Thrown in case of storage specific problems regarding this exception.
     */
    @Override
    public NamedReference<Credential> findIdentifierByCredential(String scenarioIdentifier, Object credential) throws EpiBaseException {
        // Input that is not a Certificate means "not found" rather than an error.
        if (!(credential instanceof Certificate)) {
            return null;
        }

        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        Query query = null;

        try {
            query = hibernate.createQuery("from " + CertificateData.class.getCanonicalName() + " where OUP_SCENARIO = ?");
            query.setString(0, scenarioIdentifier);
            List<CertificateData> result = query.list();

            for (CertificateData certBinaryData : result) {
                ByteArrayInputStream bIn = new ByteArrayInputStream(certBinaryData.getCertificate());
                X509Certificate orcCertificate = (X509Certificate) certificateFactory.generateCertificate(bIn);
                bIn.close();
                // If several rows hold the same certificate, the first one in query order wins.
                if (orcCertificate.equals(credential)) {
                    return ReferenceFactory.createNamedReferenceUniqueName(certBinaryData.getIdentifier(), Credential.class);
                }
            }

            return null;

        } catch (Exception e) {
            lastException = e;
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }
    }

    /**
     * Authenticates the saved credential and an object containing the user data which is in this case a CertificateAuthentication object.
     *
     * @param credential The credential to authenticate.
     * @param authData   The authentication to check with
     * @return <code>true</code> if the given credential is valid. Thus the given pojo ist the same as defined in the
     * credential, <code>false</code> otherwise.
     * @throws EpiBaseException
     */
    @Override
    public boolean authenticate(NamedReference<Credential> credential, Object authData) throws EpiBaseException {

        // This accepts either a single certificate or an array. For an array, only element 0 is
        // compared. An empty array throws before any session is opened.
        Certificate certificate = null;
        if (authData instanceof Certificate) {
            certificate = (Certificate) authData;
        } else if(authData instanceof Certificate[]) {
            certificate = ((Certificate[])authData)[0];
        } else {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_authenticate_user._supplied_credentials_are_invalid"), false);
        }

        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        String uniqueID = credential.getUniqueName();

        try {
            // get returns null for an unknown unique name. The following dereference then fails,
            // so an unknown credential ends in a TechnicalException, not false.
            CertificateData certBinaryData = (CertificateData) hibernate.get(CertificateData.class, uniqueID);
            ByteArrayInputStream bIn = new ByteArrayInputStream(certBinaryData.getCertificate());
            X509Certificate orcCertificate = (X509Certificate) certificateFactory.generateCertificate(bIn);
            bIn.close();
            return orcCertificate.equals(certificate);
        } catch (Exception e) {
            lastException = e;
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }
    }

    /**
     * Called if a scenario is deployed to the runtime.
     *
     * @param credential         The credential which will be saved.
     * @param authenticationData The authentication data of the credential.
     * @throws EpiBaseException
     */
    @Override
    public void onDeploy(NamedReference<Credential> credential, Authentication authenticationData) throws EpiBaseException {
        // The cast runs before save's own type check, so a non-certificate authentication fails
        // here with ClassCastException.
        save(credential, (CertificateAuthentication) authenticationData);
    }

    /**
     * Called if a scenario is removed from the  runtime.
     *
     * @param scenarioIdentifier The ID of the scenario to prepare for undeploy.
     * @throws EpiBaseException Thrown in case of storage specific problems regarding this exception.
     */
    @Override
    public void onUnDeploy(String scenarioIdentifier) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        Query query = null;

        try {
            // This removes every stored certificate of the scenario, one entity at a time, within
            // the same session.
            query = hibernate.createQuery("from " + CertificateData.class.getCanonicalName() + " where OUP_SCENARIO = ?");
            query.setString(0, scenarioIdentifier);
            List<CertificateData> result = query.list();

            for (CertificateData certificate : result) {
                hibernate.delete(certificate);
            }
        } catch (Exception e) {
            lastException = e;
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }
    }


    /**
     * If this datastore supports retrieving user information by the given credential.
     *
     * @param credential The identification to retrieve the authentication data for.
     * @return The authentication pojo.
     * @throws EpiBaseException
     */
    @Override
    public Authentication getUserData(NamedReference<Credential> credential) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        String uniqueID = credential.getUniqueName();

        try {
            CertificateData certBinaryData = (CertificateData) hibernate.get(CertificateData.class, uniqueID);
            // A non-null object is always returned. Its certificate is left unset when no row
            // exists for the name.
            CertificateAuthentication certData = new CertificateAuthentication();
            if (certBinaryData != null) {
                ByteArrayInputStream bIn = new ByteArrayInputStream(certBinaryData.getCertificate());
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(bIn);
                bIn.close();
                certData.setCertificate(certificate);
            }
            return certData;
        } catch (Exception e) {
            lastException = e;
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }
    }

    /**
     * If this datastore supports retrieving user information by the given credential.
     *
     * @param credential The identification to check the existence of user data for.
     * @return <code>true</code> if user data are stored respectively found using the given identification, <code>false</code> otherwise.
     * @throws EpiBaseException
     */
    @Override
    public boolean hasUserData(NamedReference<Credential> credential) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        String uniqueID = credential.getUniqueName();

        try {
            CertificateData certBinaryData = (CertificateData) hibernate.get(CertificateData.class, uniqueID);
            // This only checks that the row exists. The stored bytes are not parsed.
            return certBinaryData != null;
        } catch (Exception e) {
            lastException = e;
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }
    }

    /**
     * Removes the given credential from a datastore respectively removes necessary mappings in case the storage is derived
     * from a IAM connection for example.
     *
     * @param credential The identification to remove.
     * @throws EpiBaseException
     */
    @Override
    public void remove(NamedReference<Credential> credential) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        String uniqueID = credential.getUniqueName();

        try {
            CertificateData certificateData = ((CertificateData) hibernate.get(CertificateData.class, uniqueID));
            // Removing an unknown identifier is a no-op.
            if (certificateData != null) {
                hibernate.delete(certificateData);
            }
        } catch (Exception e) {
            lastException = e;
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }
    }

    /**
     * Saves the given credential and the user data stored as an SecurityPrincipal into a datastore.
     *
     * @param credential The credential to write to the datastore.
     * @param data       The data to save.
     * @throws EpiBaseException
     */
    @Override
    public void save(NamedReference<Credential> credential, Authentication data) throws EpiBaseException {
        if (!(data instanceof CertificateAuthentication)) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.only_x509certificate_allowed"), false);
        }

        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        // A fresh entity is built on every call. The identifier set below is the key that get uses
        // in the other methods.
        CertificateData certificateData = new CertificateData();
        String uniqueID = credential.getUniqueName();
        CertificateAuthentication certAuth = (CertificateAuthentication) data;
        Exception lastException = null;

        try {
            // The encoded form is stored, which is what generateCertificate parses back. A missing
            // certificate fails here and is wrapped in a TechnicalException.
            certificateData.setCertificate(certAuth.getCertificate().getEncoded());
            // The scenario column is what checkForDuplicate, findIdentifierByCredential and
            // onUnDeploy filter on.
            certificateData.setScenario(credential.getScenarioID());
            certificateData.setIdentifier(uniqueID);
            hibernate.saveOrUpdate(certificateData);
        } catch (Exception e) {
            lastException = e;
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }
    }

    /**
     * This method is used to check if the given credential is trusted.
     *
     * @param credential The credential to validate.
     * @return <code>true</code> in case of the given credential is valid, <code>false</code> otherwise.
     */
    public boolean isTrusted(Certificate credential) {
        if (!(credential instanceof Certificate)) {
            return false;
        }

        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = null;
        Exception lastException = null;
        Query query = null;

        try {
            hibernate = hibernateContext.getHibernateSession();
            // Unlike the lookups above, this searches rows of all scenarios.
            query = hibernate.createQuery("from " + CertificateData.class.getCanonicalName());
            List<CertificateData> result = query.list();

            for (CertificateData certBinaryData : result) {
                ByteArrayInputStream bIn = new ByteArrayInputStream(certBinaryData.getCertificate());
                X509Certificate orcCertificate = (X509Certificate) certificateFactory.generateCertificate(bIn);
                bIn.close();
                if (orcCertificate.equals(credential)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Failures never propagate from here. They are logged and published as a security
            // event, and the method answers false.
            LogHelper.logError("CertificateAuthenticator:", e);
            lastException = e;
            EventClient eventClient = ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient();
            eventClient.publishEventEnforced(new SystemEvent(EventType.ERROR, EventSource.SECURITY, EventActionSecurity.CHECK_PERMISSTION, "Failed to check authentication.", null, EventHelper.createFromThrowable("certificate authentication", e)));
        } finally {
            hibernateContext.release(lastException);
        }

        return false;
    }

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        // The configuration element is not read. Only the X.509 factory is set up.
        certificateFactory = CertificateFactory.getInstance("X.509");
    }
}
