/*
 * Looks only at the chain's last certificate. It accepts the chain when that certificate equals a
 * trust store entry, or when it names an entry as its issuer and verifies under that entry's key.
 */
package emds.util.ssl;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Passes when the last certificate of the chain is in the server's trust store or issued by one
 * of its certificates.
 */
public class CheckIssuerByTrustStore implements CertificateCheck {

    public void check(List<X509Certificate> chain, String authType) throws CertificateCheckException {
        // An empty chain has no last certificate, so it fails before the trust store is read.
        if (chain.isEmpty()) {
            throw new CertificateCheckException("no certificate presented");
        }
        X509Certificate last = chain.get(chain.size() - 1);
        try {
            KeyStore trustStore = SSLHelper.loadTrustStore();
            for (String alias : Collections.list(trustStore.aliases())) {
                Certificate trusted = trustStore.getCertificate(alias);
                if (trusted instanceof X509Certificate
                        && (trusted.equals(last) || SSLHelper.isIssuedBy(last, (X509Certificate) trusted))) {
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure to load or walk the store becomes a check exception, so a problem with
            // the store rejects the client.
            throw new CertificateCheckException("failed to read the trust store", e);
        }
        throw new CertificateCheckException("issuer " + last.getIssuerX500Principal() + " is not trusted");
    }
}
