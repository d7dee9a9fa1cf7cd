/*
 * Inbound HTTP processor that serves files from the classpath folder "config/doc/" under the base
 * path "/default/content" in the "RUNTIME" scenario. onRegister stores the path the ServletEngine
 * assigned, and onProcess strips that prefix from the request URI, picks a content type from the
 * file extension, reads the resource fully into memory and writes it with its length. All
 * certificate, anonymous and super user switches are off and it has no roles, trusted signer or
 * scenario reference, so an OrchestraUserRealm built for it has no certificate checks and its
 * failure events carry no scenario context.
 */
package emds.epi.impl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.http.ServletEngine;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.io.Buffer;
import org.mortbay.jetty.MimeTypes;

public class SimpleResourceServer implements HttpInboundProcessor {

    /**
     * Set by onRegister; onProcess relies on it having run first.
     */
    private String PROCESSOR_PATH;

    private MimeTypes mimeType = new MimeTypes();

    @Override
    public void onRegister(ServletEngine servletEngine) {
        PROCESSOR_PATH = servletEngine.getPath(this);
    }

    @Override
    public String getBasePath() {
        return "/default/content";
    }

    @Override
    public boolean grantAccessToAnonymousCertificate() {
        return false;
    }

    @Override
    public boolean checkSignersAgainstTrustStore() {
        return false;
    }

    @Override
    public boolean checkCertificateChain() {
        return false;
    }

    @Override
    public boolean checkCertificateValidity() {
        return false;
    }

    @Override
    public String getContextPath() {
        return "";
    }

    @Override
    public int getAuthMethod() {
        return 0;
    }

    @Override
    public Set<NamedReference<Role>> getRoles() {
        return null;
    }

    @Override
    public String getUniqueName() {
        return getClass().getCanonicalName();
    }

    @Override
    public String getDisplayName() {
        return getClass().getName();
    }

    @Override
    public String getScenario() {
        return "RUNTIME";
    }

    @Override
    public void onProcess(HTTP_OPERATION operation, HttpServletRequest req, HttpServletResponse resp)
            throws EpiBaseException {
        String path = req.getRequestURI();
        try {
            // A URI outside the registered path is answered with 500 rather than 404.
            if (!path.startsWith(PROCESSOR_PATH)) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
                return;
            }
            // Example: registered path "/default/content" and URI "/default/content/a/b.html" give
            // "/a/b.html", then "a/b.html", the resource "config/doc/a/b.html" and the type for
            // ".html".
            path = path.substring(PROCESSOR_PATH.length());
            if (path.startsWith("/"))
                path = path.substring(1);

            Buffer mime = mimeType.getMimeByExtension(path);
            // Unknown extensions fall back to a generic binary type.
            resp.setContentType(mime != null ? mime.toString() : "application/octet-stream");

            String resPath = "config/doc/" + path;
            InputStream in = getClass().getClassLoader().getResourceAsStream(resPath);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // A missing resource raises a TechnicalException with a localized message naming the
            // full resource path and false as its flag, after the content type has already been
            // set.
            if (in == null)
                throw new TechnicalException(
                        LocalizedStringRepository.get("exception.resource_{0}_not_found", new Object[]{resPath}), false);
            // The resource stream is closed even when copying fails.
            try {
                StreamHelper.copyToStream(in, bOut);
            } finally {
                in.close();
            }
            bOut.close();
            // Buffering the whole resource lets the exact content length be set before the body is
            // written.
            byte[] result = bOut.toByteArray();
            resp.setContentLength(result.length);
            resp.getOutputStream().write(result);
        } catch (IOException e) {
            // Any IOException while reading or writing is wrapped in a TechnicalException with
            // true as its flag.
            throw new TechnicalException(
                    LocalizedStringRepository.get("exception.failed_to_process_resource"), e, true);
        }
    }

    /**
     * Every HTTP operation is accepted and handled by the same read-and-send logic.
     */
    @Override
    public boolean supportsOperation(HTTP_OPERATION operation) {
        return true;
    }

    @Override
    public boolean allowNullPathInfo() {
        return true;
    }

    /**
     * Requests never skip the security layer.
     */
    @Override
    public boolean executeWithoutSecurity(HttpServletRequest req, HttpServletResponse resp) {
        return false;
    }

    /**
     * No super user fallback, so the realm makes a single lookup in "RUNTIME" and reports a failed
     * lookup itself.
     */
    @Override
    public boolean isAllowSuperUser() {
        return false;
    }

    @Override
    public Reference<Role> getSuperUserRole() {
        return null;
    }

    @Override
    public NamedReference<Credential> getTrustedSigner() {
        return null;
    }

    @Override
    public boolean overwriteCompleteBasePath() {
        return false;
    }

	@Override
	public Reference<?> getScenarioReference() {
		return null;
	}

}
