/*
 * A Jetty SSL connector that limits enabled cipher suites to a configured list and builds its
 * SSLContext through SSLHelper from certificate checks and a truststore flag. It also fills the
 * standard client-certificate request attribute when Jetty leaves it empty. The truststore flag is
 * read only in createSSLContext, so setUseTruststore must come before the context is created.
 */
package emds.epi.impl.http;

import emds.util.ArrayHelper;
import emds.util.ssl.CertificateCheck;
import emds.util.ssl.SSLHelper;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.mortbay.io.EndPoint;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.security.SslHttpChannelEndPoint;
import org.mortbay.jetty.security.SslSelectChannelConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchestraSslSelectChannelConnector extends
		SslSelectChannelConnector {
	private static Logger logger = LoggerFactory
			.getLogger(OrchestraSslSelectChannelConnector.class);
	private List<CertificateCheck> checks;
	private String[] ciphers;
	private boolean useTruststore;

	/**
	 * Servlet request attribute under which web code reads the client's certificate chain.
	 */
	private static final String CERTIFICATES = "javax.servlet.request.X509Certificate";

	public OrchestraSslSelectChannelConnector(List<CertificateCheck> checks,
			String[] ciphers) {
		this.checks = checks;
		this.ciphers = ciphers;
	}

	@Override
	protected SSLEngine createSSLEngine() throws IOException {
		SSLEngine sslEngine = super.createSSLEngine();

		// Null leaves the engine's default suites in place; otherwise only configured names the
		// engine supports are enabled.
		if (ciphers != null) {
			String[] supportedCipherSuites = sslEngine
					.getSupportedCipherSuites();
			// Nur unterstuetzte Algos zulassen
			supportedCipherSuites = ArrayHelper.intersectArrays(
					supportedCipherSuites, ciphers);

			sslEngine.setEnabledCipherSuites(supportedCipherSuites);
		}
		return sslEngine;
	}

	/**
	 * Jetty 6 reads the client's certificates through SSLSession.getPeerCertificateChain, which
	 * this JDK no longer supports; they are taken from getPeerCertificates when that failed.
	 */
	@Override
	public void customize(EndPoint endpoint, Request request) throws IOException {
		super.customize(endpoint, request);
		// Only fills the gap when Jetty set nothing. Copying into an X509Certificate[] gives the
		// array type that readers of this attribute expect.
		if (request.getAttribute(CERTIFICATES) == null) {
			try {
				Certificate[] peer = ((SslHttpChannelEndPoint) endpoint).getSSLEngine().getSession()
						.getPeerCertificates();
				request.setAttribute(CERTIFICATES, Arrays.copyOf(peer, peer.length, X509Certificate[].class));
			} catch (SSLPeerUnverifiedException e) {
				// no client certificate
			}
		}
	}

	@Override
	protected SSLContext createSSLContext() throws Exception {
		// Passes the realm-independent checks and the truststore flag to SSLHelper, which builds
		// the server context.
		logger.info("Creating SSLContext for OrchestraSslSelectChannelConnector. Truststore enabled: "+useTruststore);
		return new SSLHelper().createServerContext(this.checks, useTruststore);
	}

	public void setUseTruststore(boolean useTruststore) {
		this.useTruststore = useTruststore;
	}
}
