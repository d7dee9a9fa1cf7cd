/*
 * Stores PKCS#12 key pairs for credentials in a Hibernate-mapped table, one row per credential
 * unique name, each tagged with its scenario. onDeploy and save write a row from a
 * PKCS12Authentication, while getUserData, hasUserData and remove look a row up by unique name.
 * findIdentifierByCredential works the other way: it loads every row of a scenario and compares
 * each stored certificate with the one supplied. Each database method opens its own
 * HibernateContext and, in finally, passes release the exception it caught, or null on success.
 */
package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.decl.server.security.AuthenticatorHandler;
import emds.epi.impl.security.persistence.KeyPairPKCSData;
import emds.util.LocalizedStringRepository;
import emds.util.hibernate.HibernateContext;
import emds.util.ssl.PKCS12Helper;

import java.security.cert.Certificate;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class KeyPairAuthenticatorHandler implements AuthenticatorHandler {
    public static final String STORE_NAME = "KeyPairAuthenticatorHandler.Client";
    
    @Override
    public AuthenticationType getCredentialType() {
        return AuthenticationType.PKCS12_KEYPAIR;
    }

    @Override
    public boolean checkForDuplicate(Credential credential, Authentication credentialData) throws EpiBaseException {
        // Reports no duplicate for any input, so this handler never blocks a credential as a
        // duplicate.
        return false;
    }

    @Override
    public NamedReference<Credential> findIdentifierByCredential(String scenarioIdentifier, Object credential)
            throws EpiBaseException {
        // Accepts a single certificate or a chain; for a chain only element 0 is compared, so the
        // client's own certificate must come first.
        Certificate certificate = null;
        if (credential instanceof Certificate) {
            certificate = (Certificate) credential;
        } else if (credential instanceof Certificate[]) {
            certificate = ((Certificate[]) credential)[0];
        } else {
            // A null credential also fails both instanceof tests and ends up here.
            throw new TechnicalException(
                    LocalizedStringRepository
                            .get("exception.fail_to_authenticate_user._supplied_credentials_are_invalid"),
                    false);
        }
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        // Stays null unless the catch block runs, so release is told whether the work failed.
        Exception lastException = null;
        Query query = null;
        try {
            // The scenario is bound as a positional parameter rather than appended to the query
            // text.
            query = hibernate.createQuery(
                    "from " + KeyPairPKCSData.class.getCanonicalName() + " where OUS_SCENARIO = ?");
            query.setString(0, scenarioIdentifier);
            List<KeyPairPKCSData> result = query.list();
            // look for the stored key pair whose certificate matches the supplied one
            for (KeyPairPKCSData pkcs12Data : result) {
                PKCS12Authentication certData = new PKCS12Authentication();
                certData.setCertificateData(pkcs12Data.getPkcsdata());
                certData.setPasswordKey(pkcs12Data.getKeyPassword());
                certData.setPasswordStore(pkcs12Data.getStorePassword());
                Certificate found = PKCS12Helper.getCertitificate(certData);
                // Certificate.equals compares encoded forms, so the supplied certificate must be
                // byte-identical to the stored one.
                if (found.equals(certificate)) {
                    return ReferenceFactory.createNamedReferenceUniqueName(pkcs12Data.getIdentifier(),
                            Credential.class);
                }
            }
            // No stored certificate matched; this returns null rather than throwing.
            return null;
        } catch (Exception e) {
            lastException = e;
            // Any failure aborts the whole search, including a stored keystore that cannot be
            // opened; that row is not skipped.
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }
    }

    @Override
    public boolean authenticate(NamedReference<Credential> credential, Object data) throws EpiBaseException {
        // Authentication through this handler always fails with a not-supported error.
        throw new TechnicalException(LocalizedStringRepository.get("exception.not_supported"), false);
    }

    @Override
    public void onDeploy(NamedReference<Credential> credential, Authentication authenticationData)
            throws EpiBaseException {
        // Deployment simply stores the supplied key pair under the credential's unique name.
        save(credential, (PKCS12Authentication) authenticationData);
    }

    @Override
    public void onUnDeploy(String scenarioIdentifier) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        Query query = null;
        try {
            query = hibernate.createQuery(
                    "from " + KeyPairPKCSData.class.getCanonicalName() + " where OUS_SCENARIO = ?");
            query.setString(0, scenarioIdentifier);
            List<KeyPairPKCSData> result = query.list();
            // Removes every key pair of the scenario; a scenario without rows leaves nothing to
            // delete.
            for (KeyPairPKCSData certificate : result) {
                hibernate.delete(certificate);
            }
        } catch (Exception e) {
            lastException = e;
            throw new TechnicalException(e, false);
        } finally {
            hibernateContext.release(lastException);
        }
    }

    @Override
    public Authentication getUserData(NamedReference<Credential> credential) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        String uniqueID = credential.getUniqueName();
        try {
            // Primary-key lookup by unique name; get returns null when no row exists.
            KeyPairPKCSData certBinaryData = (KeyPairPKCSData) hibernate.get(KeyPairPKCSData.class, uniqueID);
            PKCS12Authentication certData = new PKCS12Authentication();
            if (certBinaryData == null) {
                // A missing row is reported with the unique name in the localized message.
                throw new TechnicalException(LocalizedStringRepository
                        .get("exception.pkcs#12_key_not_configured_for_user_{0}", new Object[] { uniqueID }), true);
            }
            certData.setCertificateData(certBinaryData.getPkcsdata());
            certData.setPasswordKey(certBinaryData.getKeyPassword());
            certData.setPasswordStore(certBinaryData.getStorePassword());
            return certData;
        } catch (Exception e) {
            lastException = e;
            // EpiBaseException, including the not-configured error above, is rethrown unchanged
            // instead of being wrapped a second time.
            if (e instanceof EpiBaseException) {
                throw (EpiBaseException) e;
            } else {
                throw new TechnicalException(e, false);
            }
        } finally {
            hibernateContext.release(lastException);
        }
    }

    @Override
    public boolean hasUserData(NamedReference<Credential> credential) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        String uniqueID = credential.getUniqueName();
        try {
            KeyPairPKCSData certBinaryData = (KeyPairPKCSData) hibernate.get(KeyPairPKCSData.class, uniqueID);
            // Presence only; the row's contents are not checked.
            return certBinaryData != null;
        } catch (Exception e) {
            lastException = e;
            if (e instanceof EpiBaseException) {
                throw (EpiBaseException) e;
            } else {
                throw new TechnicalException(e, false);
            }
        } finally {
            hibernateContext.release(lastException);
        }
    }

    @Override
    public void remove(NamedReference<Credential> credential) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastException = null;
        String uniqueID = credential.getUniqueName();
        try {
            KeyPairPKCSData certificateData = (KeyPairPKCSData) hibernate.get(KeyPairPKCSData.class, uniqueID);
            // Removing a credential that has no stored key pair does nothing.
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

    @Override
    public void save(NamedReference<Credential> credential, Authentication data) throws EpiBaseException {
        // Any other Authentication subtype is rejected before a session is opened.
        if (!(data instanceof PKCS12Authentication)) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.only_pkcs12_allowed"), false);
        }
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        // A fresh instance carrying the unique name as identifier is handed to saveOrUpdate, so
        // repeated saves for one credential address the same row key.
        KeyPairPKCSData certificateData = new KeyPairPKCSData();
        String uniqueID = credential.getUniqueName();
        PKCS12Authentication certAuth = (PKCS12Authentication) data;
        Exception lastException = null;
        try {
            certificateData.setPkcsdata(certAuth.getCertificateData());
            certificateData.setKeyPassword(certAuth.getPasswordKey());
            certificateData.setStorePassword(certAuth.getPasswordStore());
            // The scenario column is what findIdentifierByCredential and onUnDeploy filter on.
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
}
