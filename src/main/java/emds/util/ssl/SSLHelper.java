package emds.util.ssl;

import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.security.TwoWayPassword;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the SSL contexts of the server's HTTPS ports. The key store and the trust store are named
 * by the environment settings ssl.keystore and ssl.truststore (a file, else a class path resource,
 * PKCS#12), their passwords by ssl.keystore.password and ssl.truststore.password, encrypted like
 * the other passwords of the configuration. Without ssl.truststore the JDK's trust store is used.
 */
public class SSLHelper {

    public static final String KEYSTORE = "ssl.keystore";
    public static final String TRUSTSTORE = "ssl.truststore";

    /**
     * @param checks        run on each client certificate chain; null for none
     * @param useTruststore client chains must be trusted by the trust store; otherwise every client
     *                      certificate that passes the checks is let through to the realm
     */
    public SSLContext createServerContext(final List<CertificateCheck> checks, boolean useTruststore) throws Exception {
        KeyStore keyStore = loadStore(KEYSTORE);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password(KEYSTORE));

        final X509TrustManager trusted = useTruststore ? trustManager(loadTrustStore()) : null;
        TrustManager clientTrust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (trusted != null) {
                    trusted.checkClientTrusted(chain, authType);
                }
                if (checks != null) {
                    for (CertificateCheck check : checks) {
                        check.check(Arrays.asList(chain), authType);
                    }
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("a server context trusts no servers");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return trusted != null ? trusted.getAcceptedIssuers() : new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), new TrustManager[] { clientTrust }, null);
        return context;
    }

    /**
     * @return the configured trust store, else the JDK's
     */
    public static KeyStore loadTrustStore() throws Exception {
        if (setting(TRUSTSTORE) != null) {
            return loadStore(TRUSTSTORE);
        }
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(cacerts)) {
            store.load(in, null);
        }
        return store;
    }

    /**
     * @return whether the issuer's key signed the certificate and it names the issuer
     */
    public static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer) {
        if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static X509TrustManager trustManager(KeyStore trustStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("no X.509 trust manager");
    }

    private static KeyStore loadStore(String name) throws Exception {
        String location = setting(name);
        if (location == null) {
            throw new IllegalStateException("environment setting " + name + " not configured");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = open(location)) {
            store.load(in, password(name));
        }
        return store;
    }

    private static InputStream open(String location) throws Exception {
        File file = new File(location);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        InputStream in = SSLHelper.class.getClassLoader().getResourceAsStream(location);
        if (in == null) {
            throw new FileNotFoundException(location);
        }
        return in;
    }

    private static char[] password(String name) throws Exception {
        String encrypted = setting(name + ".password");
        return encrypted == null ? new char[0] : TwoWayPassword.createFromEncryptedData(encrypted).getPassword().toCharArray();
    }

    private static String setting(String name) {
        EnvironmentSettingsService settings = ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
                EnvironmentSettingsService.class);
        String value = settings != null && settings.hasParameterValue(name) ? settings.getParameterValue(name) : null;
        return value == null || value.isEmpty() ? null : value;
    }
}
