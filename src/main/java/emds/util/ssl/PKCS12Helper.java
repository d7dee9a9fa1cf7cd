/*
 * Loads a PKCS#12 store from the credential's bytes, using the password decrypted from its
 * password store. It returns the certificate of the first key entry that the store's alias
 * enumeration yields; entries that are not key entries are skipped.
 */
package emds.util.ssl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.impl.security.TwoWayPassword;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Reads PKCS#12 key stores kept with a credential.
 */
public class PKCS12Helper {

    /**
     * @return the certificate of the store's first key entry
     */
    public static Certificate getCertitificate(PKCS12Authentication data) throws EpiBaseException {
        try {
            KeyStore store = KeyStore.getInstance("pkcs12");
            store.load(new ByteArrayInputStream(data.getCertificateData()),
                    TwoWayPassword.createFromEncryptedData(data.getPasswordStore()).getPassword().toCharArray());
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    return store.getCertificate(alias);
                }
            }
        } catch (EpiBaseException e) {
            // Framework errors pass through unchanged. Every other failure, such as a wrong
            // password or malformed bytes, becomes a technical exception with the localized
            // message.
            throw e;
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.error_load_of_pkcs#12_key"), e, false);
        }
        // Reached when the store holds no key entry at all.
        throw new TechnicalException(LocalizedStringRepository.get("exception.error_load_of_pkcs#12_key"), false);
    }
}
