/*
 * Holds an X.509 client certificate as one authentication method of a credential; its type name
 * comes from the CLIENT_CERTIFICATE constant, so AuthenticationType.lookup maps it back.
 */
package emds.epi.decl.modell.security;

import java.security.cert.X509Certificate;

/**
 * An X.509 client certificate that identifies the credential.
 */
public class CertificateAuthentication extends Authentication {

    private static final long serialVersionUID = 1L;

    private X509Certificate certificate;

    @Override
    public String getAuthType() {
        // Yields the constant's name, "CLIENT_CERTIFICATE".
        return AuthenticationType.CLIENT_CERTIFICATE.getName();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }
}
