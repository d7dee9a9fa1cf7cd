package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.http.ServletEngine;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles POSTs to /default/dynamic/ChangePassword. It verifies the old password, applies a new
 * one that meets checkPassword's rules, then redirects to a success or error page.
 */
public class ChangePasswordServlet implements HttpInboundProcessor {


    /**
     * These are the request parameter names. The submitting form must use exactly these.
     */
    private static final String USERID      = "user";
    private static final String SCENARIOID  = "scenarioid";
    private static final String PASSWORD    = "password";
    private static final String NEWPASSWORD = "newpassword";
    /**
     * Redirect targets for onProcess. They are absolute paths on the same host.
     */
    static final String URL_RESPONSE_ERR = "/Orchestra/default/content/error.html";
    static final String URL_RESPONSE_SUC = "/Orchestra/default/content/success.html";

    @Override
    public void onRegister(ServletEngine servletEngine) {
// nothing to do
    }

    /**
     * Returns a String which is part of the base path of the inbound request URL.
     * <p>
     * Such a URL contains a hostname and port identifying the server infrastructure interface and a base path
     * to identify all inbound requests to the ORCHESTRA engine. All requests sent to this path will be handled
     * by the ORCHESTRA engine. The base path enables the user to separate server infrastructure services by
     * protecting a common URL. It is an arbitrary String, but must start and end with a "/" character.
     * <p>
     * The entire base path of URL mapping includes further path elements according to the following layout:
     * <p>
     * /{@link ServletEngine#getServletEngineName()}/{@link #getBasePath BasePath}/{@link #getContextPath ContextPath}
     * ServletEngineName wird nur bei "WORKGROUP" Verteilung im Pfad angehängt
     * Und jede beliebige Ablage ist möglich und wird nicht interpretiert.
     * Es wird anschließend nur gematcht <strong>um</strong> den Pfad.
     *
     * @return a String identifying the base path of this orchestra processor, the first element of the URL mapping.
     */
    @Override
    public String getBasePath() {
        return "/default/dynamic";
    }

    /**
     * Returns the virtual request path from the extra path information.
     * <p>
     * Such a URL contains a hostname and port identifying the server infrastructure interface and a context path
     * to identify all inbound requests for the specific that is described by the ContextPath. The ContextPath is first
     * evaluated against this <code>getContextPath()</code> method returning a String which is adjacent to the
     * {@link #getBasePath BasePath}.
     * <p>
     * The last element of the URL mapping is the URL pattern, which is defined on the level of a
     * {@link UrlPattern}
     * implementation.
     *
     * @return a String specifying real path information that comes from the request URL excluding servlet path elements and the
     * query string. URL encoded characters will be decoded by the servlet engine.
     */
    @Override
    public String getContextPath() {
        return "ChangePassword";
    }

    /**
     * Returns the HTTP Authentication Method to use -> any of the constants from {@link HttpServletRequest},
     * e.g. <code>CLIENT_CERT_AUTH</code>.
     *
     * @return The BASIC, DIGEST or CLIENT_CERT Authentication method.
     */
    @Override
    public int getAuthMethod() {
        return 0;
    }

    /**
     * @return a Set of references with all Credentials that are allowed to call this processor, may be null.
     */
    @Override
    public java.util.Set<NamedReference<Role>> getRoles() {
        return null;
    }

    /**
     * Survives context changes to be working with the user.
     *
     * @return the unique name of this processor, which is its canonical class name
     */
    @Override
    public String getUniqueName() {
        return this.getClass().getCanonicalName();
    }

    /**
     * Survives context changes to be working with the user.
     *
     * @return the display name of this processor, which is its class name
     */
    @Override
    public String getDisplayName() {
        return this.getClass().getName();
    }

    @Override
    public String getScenario() {
        return "RUNTIME";
    }

    /**
     * This method will be called after the scenario is started by the OrchestraRuntime.
     * <p>
     * This method should always be finished and never block. The processor might use
     * {@link emds.epi.decl.server.baseservices.WorkQueueService WorkQueueService} in order to start long-running tasks asynchronously.
     *
     * @param operation The http method this request was done with.
     * @param req       The Http Request context. -> to evaluate the path to resolve and/or read input data
     * @param resp      The Http Response context. -> to generate response data or prepare forwarding
     * @throws emds.epi.decl.exceptions.EpiBaseException
     *          in case of a general, internal error for this process. ALL checked
     *          exceptions from APIs this method is using must be translated into an
     *          <code>EpiBaseException</code>.
     */
    @Override
    public void onProcess(HTTP_OPERATION operation, HttpServletRequest req, HttpServletResponse resp) throws EpiBaseException {
        // Missing parameters arrive as null. A null new password is rejected by checkPassword
        // before any lookup.
        String oldPassword = req.getParameter(PASSWORD);
        String newPassword = req.getParameter(NEWPASSWORD);
        String scenarioID = req.getParameter(SCENARIOID);
        String userID = req.getParameter(USERID);
        SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
        String data = URL_RESPONSE_SUC;

        // The constructor takes the scenario id first and the user id second.
        NamedReference<Credential> cred = new NamedReference<>(scenarioID, userID);

        // Order matters here. The new password is validated first, so a weak one fails without
        // touching the store. The old password is authenticated and the principal assigned before
        // changePassword runs under that principal.
        try {
            checkPassword(newPassword);
            UserPrincipal principal = securityService.authenticateUser(cred, AuthenticationType.PASSWORD, oldPassword, true);
            SecurityContext.assignUserPrincipal(principal);
            securityService.changePassword(cred, oldPassword, newPassword);
            publishChangePasswordEvent(userID, "password successfully changed.", null);
        } catch (EpiBaseException e) {
            // Any EpiBaseException leads to the error page. The cause is only recorded in the
            // published event, not shown to the caller.
            data = URL_RESPONSE_ERR;
            publishChangePasswordEvent(userID, "failed to change password.", e);
        }

        try {
            // A failed redirect is only logged. The password change, if done, stays in place.
            resp.sendRedirect(data);
        } catch (IOException e) {
            LogHelper.logError("Failed to change password for user " + userID + " in scenario " + scenarioID, e);
        }
    }

    /**
     * Checks whether the supplied operation is supported by this orchestra processor.
     *
     * @param operation The invoked operation.
     * @return <code>true</code> if supplied operation is supported by this orchestra processor, <code>false</code>
     * otherwise.
     */
    @Override
    public boolean supportsOperation(HTTP_OPERATION operation) {
        // Only POST is accepted, so passwords are never taken from a GET query string.
        if (operation == HTTP_OPERATION.HTTP_POST) {
            return true;
        }
        return false;
    }

    /**
     * <p>
     * Indicates if the invoked URL is allowed to be a "bare" URL without any
     * further information (no sub directory, no query string). <code>true</code>
     * should be returned by any HTTP Inbound Processor which will either take
     * directly control over all requests or is routed to programmatically
     * (e.g. SOAP Inbound Processor).
     * <p>
     * If an HTTP request without [/][&lt;String&gt;] arguments to this method's
     * corresponding Servlet is receives, a {@link emds.epi.decl.exceptions.HttpUrlNotFoundException} will be thrown
     * (translated into an HTTP error 404 automatically). Returning
     * <code>true</code> of this method overrides this mechanism and allows
     * invoking this HTTP processor without any required data.
     *
     * @return <code>true</code> if the incoming URL to this service MAY have a
     * null UrlPattern, <code>false</code> in any other case.
     */
    @Override
    public boolean allowNullPathInfo() {
        return false;
    }

    /**
     * Provides the ability to disable any security checks to be performed. This is useful if the inbound processor has
     * to do the security checks on its own. If this method returns <code>true</code> then security is completely
     * disabled, which means in all cases and no roles are retrieved from the HTTP request.
     * <p>
     * <strong>DANGER:</strong> There is no authentication and authorization check done by ORCHESTRA with this.
     * So you have to check the permissions by yourself within the processor. Failing to do or incorrect use
     * might lead to serious security holes.
     * <p>
     * ORCHESTRA then also does not fill the UserPrincipal in the security context in inbound processors.
     * Be sure to implement that functionality by yourself. The processor should only perform a security check and
     * not any other logic.
     * <p>
     * If you still want to be able to check a user/role yourself, return <code>false</code> for this and
     * perform all necessary operations in onProcess programmatically.
     *
     * @param req  The http request.
     * @param resp The http response.
     * @return <code>true</code> if the processor should be executed without any checks.
     */
    @Override
    public boolean executeWithoutSecurity(HttpServletRequest req, HttpServletResponse resp) {
        return false;
    }

    /**
     * Checks if this HTTP transport allows to define a superuser bypassing any role checks on users going through this.
     *
     * @return <code>true</code> if the superuser feature is enabled for this HTTP inbound processor.
     */
    @Override
    public boolean isAllowSuperUser() {
        return false;
    }

    /**
     * If {@link #isAllowSuperUser()} returns <code>true</code> this method has to return the credentials
     * necessary to identify a superuser. If you allow a superuser then be sure that the credentials cannot be
     * administrated easily.
     * <p>
     * If {@link #isAllowSuperUser()} is <code>false</code> this method can return null.
     *
     * @return a Reference to a Credential container which identifies a superuser.
     */
    @Override
    public Reference<Role> getSuperUserRole() {
        return null;
    }

    /**
     * Returns the signer key reference if signed message data should be used to gain access to the user's data.
     *
     * @return Returns the signer key reference or <code>null</code> if the X.509 user's credentials should be used to gain
     * access to the user's data.
     */
    @Override
    public NamedReference<Credential> getTrustedSigner() {
        return null;
    }

    private void checkPassword(String password) throws OrchestraSecurityException {
        // The password needs at least 8 characters, including an ASCII uppercase letter, a
        // lowercase letter, a digit and a character outside [a-zA-Z0-9]. For example, "Secret12!"
        // passes and "secret12!" fails. matches() must cover the whole string, hence the .* around
        // each class. Because "." does not match line terminators, any password containing a
        // newline is rejected. A non-ASCII letter such as "ä" satisfies the last class.
        if (password == null || password.length() < 8 || !password.matches(".*[A-Z]+.*") || !password.matches(".*[a-z]+.*") || !password.matches(".*[0-9]+.*") || !password.matches(".*[^a-zA-Z0-9]+.*")) {
            throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_password"));
        }
    }

    /**
     * Publishes in a separate runtime context, so the audit event does not depend on the caller's
     * transaction. Nothing thrown here reaches onProcess, and the context is always closed.
     */
    private static void publishChangePasswordEvent(String principalName, String action, Throwable e) {

        RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
        EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        EventClient eventClient = eventService.getEventClient();
        String description = null;

        try {
            // For example, "Principal [user1]: [password successfully changed.]".
            description = String.format("Principal [%1$s]: [%2$s]", principalName, action);

            // A null exception means INFO with no details. Otherwise it is ERROR with the
            // throwable attached.
            SystemEvent tokenEvent = new SystemEvent(
                    e == null ? EventType.INFO : EventType.ERROR,
                    EventSource.SECURITY,
                    EventAction.UNDEFINED,
                    description,
                    null,
                    e == null ? null : EventHelper.createFromThrowable("http inbound", e));
            eventClient.publishEventEnforced(tokenEvent);

            try {
                // A failed commit is ignored. The event is then lost, but the redirect still
                // happens.
                contextHandle.commit();
            } catch (EpiBaseException e1) {
                // no handling necessary
            }
        } catch (Exception f) {
            // Any other failure rolls back the event context and is swallowed.
            contextHandle.rollback();
        } finally {
            contextHandle.close();
        }
    }

    @Override
    public boolean overwriteCompleteBasePath() {
        return false;
    }

    @Override
    public Reference<?> getScenarioReference() {
        return null;
    }

    /**
     * In general a particular certificate can only be used together with a trust chain containing the issuer certificate,
     * which needs to be present in the trust store of the browser or OS.
     *
     * @return Return true to indicate that anonymous access should be granted for specified certificate (CN=ANONYMOUS)
     */
    @Override
    public boolean grantAccessToAnonymousCertificate() {
        // All certificate-related options are off for this processor: no anonymous certificate
        // access and no signer, chain or validity checks.
        return false;
    }

    /**
     * If client certificates should be checked against trusted signer certificates?
     *
     * @return true if client certificates should be checked against trusted signer certificates
     */
    @Override
    public boolean checkSignersAgainstTrustStore() {
        return false;
    }

    /**
     * If trust chain should be checked for client certificates?
     *
     * @return true if trust chain should be checked for client certificates
     */
    @Override
    public boolean checkCertificateChain() {
        return false;
    }

    /**
     * @return Returns if client certificates validity period should be checked.
     */
    @Override
    public boolean checkCertificateValidity() {
        return false;
    }
}
