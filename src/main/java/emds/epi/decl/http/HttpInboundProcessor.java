/*
 * Contract for a request handler hosted by the ServletEngine: it receives the engine through
 * onRegister, names its base and context path, and gets each request through onProcess together
 * with the HTTP operation. The remaining methods feed the engine's access control: the auth
 * method, the roles, a super-user role, a trusted signer and three certificate checks.
 */
package emds.epi.decl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the requests to /Orchestra/{base path}/{context path} of the {@link ServletEngine}.
 */
public interface HttpInboundProcessor {

    void onRegister(ServletEngine servletEngine) throws EpiBaseException;

    String getBasePath();

    String getContextPath();

    /**
     * @return 0 none, 1 BASIC, 2 DIGEST, 3 CLIENT_CERT
     */
    int getAuthMethod();

    Set<NamedReference<Role>> getRoles();

    String getUniqueName();

    String getDisplayName();

    String getScenario();

    /**
     * The operation is one of HTTP_GET, HTTP_POST, HTTP_DELETE or HTTP_ANY; any failure is thrown
     * as an EpiBaseException.
     */
    void onProcess(HTTP_OPERATION operation, HttpServletRequest req, HttpServletResponse resp) throws EpiBaseException;

    boolean supportsOperation(HTTP_OPERATION operation);

    boolean allowNullPathInfo();

    boolean executeWithoutSecurity(HttpServletRequest req, HttpServletResponse resp);

    boolean isAllowSuperUser();

    Reference<Role> getSuperUserRole();

    NamedReference<Credential> getTrustedSigner();

    boolean overwriteCompleteBasePath();

    Reference<?> getScenarioReference();

    boolean grantAccessToAnonymousCertificate();

    boolean checkSignersAgainstTrustStore();

    boolean checkCertificateChain();

    boolean checkCertificateValidity();
}
