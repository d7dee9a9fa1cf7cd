/*
 * Rejects the chain at the first certificate that lies outside its validity period, measured
 * against the current time.
 */
package emds.util.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Passes when every certificate of the chain is valid now.
 */
public class CertificateExpirationCheck implements CertificateCheck {

    public void check(List<X509Certificate> chain, String authType) throws CertificateCheckException {
        for (X509Certificate certificate : chain) {
            try {
                // Throws both for a certificate that has expired and for one that is not yet
                // valid, and keeps that exception as the cause.
                certificate.checkValidity();
            } catch (CertificateException e) {
                throw new CertificateCheckException("certificate " + certificate.getSubjectX500Principal()
                        + " is not valid now", e);
            }
        }
    }
}
