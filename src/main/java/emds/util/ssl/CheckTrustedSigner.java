/*
 * Looks up the signer credential's client certificate through the registered security service. It
 * accepts the chain only when the chain's first certificate, the client's own, equals that
 * certificate or was signed by its key. Certificates further down the chain are not looked at.
 */
package emds.util.ssl;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.CertificateAuthentication;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Passes when the client's certificate is the certificate of the signer credential or issued by it.
 */
public class CheckTrustedSigner implements CertificateCheck {

    private final NamedReference<Credential> signer;

    public CheckTrustedSigner(NamedReference<Credential> signer) {
        this.signer = signer;
    }

    public void check(List<X509Certificate> chain, String authType) throws CertificateCheckException {
        X509Certificate signerCertificate;
        try {
            SecurityService security = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
            // A credential without data gives null, which leads to the no-certificate failure
            // below. Any lookup error, including data of another authentication class, fails with
            // the signer's name.
            CertificateAuthentication data = (CertificateAuthentication) security.getAuthenticationData(
                    AuthenticationType.CLIENT_CERTIFICATE, signer);
            signerCertificate = data == null ? null : data.getCertificate();
        } catch (Exception e) {
            throw new CertificateCheckException("failed to load the signer " + signer.getUniqueName(), e);
        }
        if (chain.isEmpty() || signerCertificate == null) {
            throw new CertificateCheckException("no certificate of the signer " + signer.getUniqueName());
        }
        X509Certificate client = chain.get(0);
        // Equality lets a client present the signer's own certificate. Otherwise both the issuer
        // name and the signature must match.
        if (!client.equals(signerCertificate) && !SSLHelper.isIssuedBy(client, signerCertificate)) {
            throw new CertificateCheckException("certificate " + client.getSubjectX500Principal()
                    + " is not signed by " + signer.getUniqueName());
        }
    }
}
