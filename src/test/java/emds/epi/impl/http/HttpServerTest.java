/*
 * Exercises the servlet engine, the web app engine and the plug-in service over real HTTP and
 * HTTPS connections to the test server. Each call stores the status code and response body in
 * instance fields that the assertions then read. Redirects are not followed, so the tests can see
 * 302 responses and their Location headers. HTTPS clients trust the sample PKCS12 store and can
 * optionally present its key as a client certificate. The class setup starts the server once and
 * creates a user with the Remote.Administrator and MonitorLog roles.
 */
package emds.epi.impl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.CertificateAuthentication;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.baseservices.RuntimePluginService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.kpi.monitor.KpiServiceMonitor;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.webapp.WebAppEngine;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.TestServer;
import emds.epi.impl.remoteservice.plugin.OrchestraPing;
import emds.epi.impl.remoteservice.plugin.OrchestraPingImpl;
import emds.epi.impl.security.SecurityTestUsers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlet engine, web app engine and runtime plug-in service of the sample configuration, over
 * HTTP on the test's free ports.
 */
public class HttpServerTest {

    /**
     * The namespace is "urn:" followed by the ping interface's class name.
     */
    private static final String PING = "<p:obtainOrchestraVersion xmlns:p=\"urn:" + OrchestraPing.class.getName() + "\"/>";
    private static final String LOG_GROUPS = "<p:getLogGroups xmlns:p=\"urn:emds.epi.decl.server.log.LogService\"/>";

    /**
     * Overwritten by every call, so each assertion refers to the most recent request.
     */
    private int status;
    private String body;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.get();
        SecurityTestUsers.createUser("httpuser", "Http#2026", "Remote.Administrator", "MonitorLog");
    }

    private static String url(String port, String path) {
        // Port keys 8099 and 8098 use plain HTTP and every other key uses HTTPS. The key is mapped
        // to the server's actual free port.
        return (port.equals("8099") || port.equals("8098") ? "http" : "https") + "://localhost:"
                + TestServer.PORTS.get(port) + path;
    }

    private void call(HttpURLConnection connection, String user, String post) throws Exception {
        // Without this the connection would follow a 302 itself, and the tests could not check the
        // redirect status or Location.
        connection.setInstanceFollowRedirects(false);
        if (user != null) {
            // user holds "name:password", sent as a Basic header in Base64.
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        if (post != null) {
            connection.setDoOutput(true);
            // A body that starts with "<" is sent as XML for SOAP, anything else as form data.
            connection.setRequestProperty("Content-Type", post.startsWith("<") ? "text/xml"
                    : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on error statuses, so those are read from
        // the error stream. That stream can be null, which gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private void call(String url, String user, String post) throws Exception {
        call((HttpURLConnection) new URL(url).openConnection(), user, post);
    }

    private static String soap(String request) {
        // Wraps the request in a SOAP 1.1 envelope and body.
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + request
                + "</s:Body></s:Envelope>";
    }

    @Test
    public void servesResourcesAndErrorPagesOnPlainAndSslPorts() throws Exception {
        call(url("8099", "/Orchestra/default/content/success.html"), null, null);
        assertEquals(body, 200, status);
        assertTrue(body, body.contains("password has been changed"));
        call(url("8099", "/Orchestra/default/content/monitor_plugin.woff"), null, null);
        // A missing resource under the content path gives 500 with a message naming the resource,
        // not 404.
        assertEquals(body, 500, status);
        assertTrue(body, body.contains("resource config/doc/monitor_plugin.woff not found"));

        // A path with no registered service gives 404.
        call(url("8099", "/nothing/here"), null, null);
        assertEquals(body, 404, status);
        assertTrue(body, body.contains("No service is registered at /nothing/here"));

        HttpsURLConnection https = (HttpsURLConnection) new URL(url("8443", "/Orchestra/default/content/error.html"))
                .openConnection();
        // HTTPS on 8443 only needs the client to trust the sample store, so no client key is sent.
        https.setSSLSocketFactory(clientContext(false).getSocketFactory());
        call(https, null, null);
        assertEquals(body, 200, status);
    }

    @Test
    public void servesTheSchemasOfADeployedScenario() throws Exception {
        // The scenario must be deployed before its schemas are served. Paths outside its types
        // folder give 404.
        SampleScenario.deploy();
        call(url("8099", "/Orchestra/Sample/types/order.xsd"), null, null);
        assertEquals(body, 200, status);
        assertTrue(body, body.contains("urn:sample:order"));
        call(url("8099", "/Orchestra/Sample/other.xsd"), null, null);
        assertEquals(body, 404, status);
    }

    @Test
    public void soapMonitorNeedsTheUsersPasswordAndRole() throws Exception {
        String service = url("8099", "/Orchestra/RemoteService/LogService/Service");
        // The WSDL is served without credentials, and its SOAP address is the URL that was
        // requested.
        call(service + "?wsdl", null, null);
        assertEquals(body, 200, status);
        assertTrue(body, body.contains("soap:address location=\"" + service + "\""));

        call(service, "httpuser:Http#2026", soap(LOG_GROUPS));
        assertEquals(body, 200, status);
        assertTrue(body, body.contains("<emds:groupName>server</emds:groupName>"));
        // A wrong password gives 401, while a correct login without the needed role gives 403.
        call(service, "httpuser:wrong", soap(LOG_GROUPS));
        assertEquals(body, 401, status);
        SecurityTestUsers.createUser("httpnorole", "Http#2026");
        call(service, "httpnorole:Http#2026", soap(LOG_GROUPS));
        assertEquals(body, 403, status);

        // A user with the remote roles but without AdminUser gets a SOAP fault with status 500
        // from the security monitor, for a read operation and for a delete alike.
        call(url("8099", "/Orchestra/RemoteService/SecurityMonitor/Service"), "httpuser:Http#2026",
                soap("<p:getRoles xmlns:p=\"urn:x\"><p:arg0><p:scenario>RUNTIME</p:scenario></p:arg0></p:getRoles>"));
        assertEquals(body, 500, status);
        assertTrue(body, body.contains("faultstring>access forbidden role AdminUser not assigned to httpuser"));
        call(url("8099", "/Orchestra/RemoteService/SecurityMonitor/Service"), "httpuser:Http#2026",
                soap("<p:deleteGroup xmlns:p=\"urn:x\"><p:arg0>RUNTIME:nogroup</p:arg0></p:deleteGroup>"));
        assertEquals(body, 500, status);
        assertTrue(body, body.contains("faultstring>access forbidden role AdminUser not assigned to httpuser"));
        // An unknown operation also answers with a fault and status 500.
        call(service, "httpuser:Http#2026", soap("<p:noSuchOperation xmlns:p=\"urn:x\"/>"));
        assertEquals(body, 500, status);
        assertTrue(body, body.contains("faultstring"));
    }

    @Test
    public void kpiMonitorSelectsAndShowsValuesByDimensionOverSoap() throws Exception {
        // A test KPI is reported first, so the snapshot below has a value to select.
        ServiceRegistry.getServiceInstance("KpiServiceMonitor", KpiServiceMonitor.class).reportTestKpi(1, 1);
        call(url("8099", "/Orchestra/RemoteService/KpiServiceMonitor/Service"), "admin:" + SecurityTestUsers.ADMIN_PASSWORD,
                soap("<p:getSnapshot xmlns:p=\"urn:x\"><p:arg0><p:item><p:businessEventClass>TEST.KPI</p:businessEventClass>"
                        + "<p:selectCriteria><p:entry><p:key>NODE</p:key><p:value>NODEA</p:value></p:entry></p:selectCriteria>"
                        + "</p:item></p:arg0></p:getSnapshot>"));
        assertEquals(body, 200, status);
        // Splitting on the tag and subtracting one counts its occurrences, so exactly one KPI
        // instance must match NODE=NODEA.
        assertEquals(body, 1, body.split("<emds:kpiInstanceData>").length - 1);
        assertTrue(body, body.contains("<emds:entry><emds:key>NODE</emds:key><emds:value>NODEA</emds:value></emds:entry>"));
    }

    @Test
    public void webPluginsAnswerOverSoap() throws Exception {
        // The built-in ping plug-in answers without credentials.
        call(url("8099", "/Orchestra/RemoteService/plugin.OrchestraPing/Service"), null, soap(PING));
        assertEquals(body, 200, status);
        assertTrue(body, body.contains("<emds:return>1234</emds:return>"));

        RuntimePluginService plugins = ServiceRegistry.getServiceInstance("RuntimePluginService",
                RuntimePluginService.class);
        // The first web plug-in of the Security group is the change-password page.
        assertEquals("/Orchestra/default/content/change_password.html", plugins.getWebPluginsByGroup()
                .get("Security").get(0).getUrl());
        // The same ping registered as basicping needs a login: without one it gives 401, with the
        // test user it gives 200.
        plugins.registerSOAPPlugin(OrchestraPing.class, new OrchestraPingImpl(), "basicping", 1);
        call(url("8099", "/Orchestra/RemoteService/basicping/Service"), null, soap(PING));
        assertEquals(body, 401, status);
        call(url("8099", "/Orchestra/RemoteService/basicping/Service"), "httpuser:Http#2026", soap(PING));
        assertEquals(body, 200, status);
    }

    @Test
    public void clientCertificateLogsInOnTheAuthenticatingPort() throws Exception {
        KeyStore keyStore = sampleKeyStore();
        // Adding a credential needs the admin login, which is released afterwards even if the
        // addition fails.
        SecurityTestUsers.loginAdmin();
        try {
            Credential user = new Credential("RUNTIME", -1, "certuser");
            user.setName("certuser");
            user.setCredentialType(CredentialType.TECHNICAL_LOGIN.ordinal());
            user.getRoles().add(SecurityContext.createRoleRef("RUNTIME", "Remote.Administrator"));
            CertificateAuthentication login = new CertificateAuthentication();
            // The credential logs in with the key store's "orchestra" certificate, the same
            // certificate the client presents below.
            login.setCertificate((X509Certificate) keyStore.getCertificate("orchestra"));
            SecurityTestUsers.security().addCredential(user, Arrays.<Authentication>asList(login),
                    Collections.<String>emptyList());
        } finally {
            SecurityContext.release();
        }
        ServiceRegistry.getServiceInstance("RuntimePluginService", RuntimePluginService.class)
                .registerSOAPPlugin(OrchestraPing.class, new OrchestraPingImpl(), "certping", 3);

        // 8444 is the authenticating port. No Basic header is sent, so only the client certificate
        // can log the request in.
        HttpsURLConnection https = (HttpsURLConnection) new URL(url("8444", "/Orchestra/RemoteService/certping/Service"))
                .openConnection();
        https.setSSLSocketFactory(clientContext(true).getSocketFactory());
        call(https, null, soap(PING));
        assertEquals(body, 200, status);
        assertTrue(body, body.contains("<emds:return>1234</emds:return>"));
    }

    @Test
    public void changesAPasswordThroughTheForm() throws Exception {
        SecurityTestUsers.createUser("httpchange", "Http#2026");
        String form = url("8099", "/Orchestra/default/dynamic/ChangePassword");
        HttpURLConnection connection = (HttpURLConnection) new URL(form).openConnection();
        // A weak new password is rejected with a redirect to error.html. The connection is kept so
        // its Location header can be read.
        call(connection, null, "user=httpchange&scenarioid=RUNTIME&password=Http%232026&newpassword=weak");
        assertTrue(connection.getHeaderField("Location"), connection.getHeaderField("Location").endsWith("/error.html"));
        // A valid change also redirects with 302. In the form data, %23 encodes '#'.
        call(form, null, "user=httpchange&scenarioid=RUNTIME&password=Http%232026&newpassword=Http%232027");
        assertEquals(body, 302, status);
        connection = (HttpURLConnection) new URL(form).openConnection();
        // Logging in with the password set by the previous call shows that the change took effect.
        // It redirects to the full success URL.
        call(connection, null, "user=httpchange&scenarioid=RUNTIME&password=Http%232027&newpassword=Http%232028");
        assertEquals(url("8099", "/Orchestra/default/content/success.html"), connection.getHeaderField("Location"));
    }

    @Test
    public void deployedWebAppAnswers() throws Exception {
        Path war = Files.createTempDirectory("webapp");
        Files.createDirectories(war.resolve("WEB-INF"));
        // A minimal web.xml is enough for the temporary folder to be registered as a web app under
        // the context "hello".
        Files.writeString(war.resolve("WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"/>");
        Files.writeString(war.resolve("hello.html"), "hello web app");
        ServiceRegistry.getServiceInstance("WebAppEngine", WebAppEngine.class).registerWebApp(war.toString(), "hello",
                false);
        call(url("8098", "/hello/hello.html"), null, null);
        assertEquals(body, 200, status);
        assertEquals("hello web app", body);
    }

    @Test
    public void eventHistoryWebAppListsEventsUntilReset() throws Exception {
        ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient().publishEventEnforced(
                new SystemEvent(EventType.INFO, EventSource.UNDEFINED, EventAction.UNDEFINED, "history page", null, null));
        String page = url("8098", "/monitor/eventhistory");
        // The event reaches the page asynchronously, so the page is polled every 100 ms, up to 100
        // times.
        int tries = 0;
        do {
            Thread.sleep(100);
            call(page, null, null);
        } while (!body.contains("Detail:history page") && ++tries < 100);
        assertTrue(body, body.contains("Type:INFO,Source:UNDEFINED,Action:UNDEFINED,Occurrence:"));
        // A RESET request clears the history, so the event no longer appears on the next request.
        call(page + "?RESET", null, null);
        assertEquals(200, status);
        call(page, null, null);
        assertTrue(body, !body.contains("Detail:history page"));
    }

    private static KeyStore sampleKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loads the sample PKCS12 store from the class path with its store password.
        try (InputStream in = HttpServerTest.class.getClassLoader().getResourceAsStream("config/orchestra.p12")) {
            keyStore.load(in, "orchestra".toCharArray());
        }
        return keyStore;
    }

    /**
     * @param withKey present the sample key as client certificate
     */
    private static SSLContext clientContext(boolean withKey) throws Exception {
        // One store serves as both trust store and key store. With withKey false no key managers
        // are passed, so the client presents no certificate.
        KeyStore keyStore = sampleKeyStore();
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "orchestra".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(withKey ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
        return context;
    }
}
