package emds.util.ssl;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Passes when each certificate of the chain is issued and signed by the one after it.
 */
public class CertificateChainCheck implements CertificateCheck {

    public void check(List<X509Certificate> chain, String authType) throws CertificateCheckException {
        for (int i = 0; i + 1 < chain.size(); i++) {
            if (!SSLHelper.isIssuedBy(chain.get(i), chain.get(i + 1))) {
                throw new CertificateCheckException("certificate " + chain.get(i).getSubjectX500Principal()
                        + " is not issued by " + chain.get(i + 1).getSubjectX500Principal());
            }
        }
    }
}
