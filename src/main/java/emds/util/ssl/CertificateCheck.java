package emds.util.ssl;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A check of a certificate chain presented by a client, the client's own certificate first.
 */
public interface CertificateCheck {

    void check(List<X509Certificate> chain, String authType) throws CertificateCheckException;
}
