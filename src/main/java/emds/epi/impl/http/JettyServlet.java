/*
 * Serves HTTP requests by handing them to a configured HttpInboundProcessor. The constructor takes
 * the processor and its scenario reference, enableHttpOperation switches on accepted methods, and
 * service routes each request to executeOperation with the matching HTTP_OPERATION.
 * executeOperation assigns a security context and calls the processor. On an EpiBaseException it
 * sends an error status and publishes an error event, and it releases the context afterwards in
 * every case.
 */
package emds.epi.impl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.security.SecurityContext;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JettyServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private HttpInboundProcessor delegateProcessor;
  /**
   * All methods start disabled, and flags are only ever set, so repeated enableHttpOperation calls
   * accumulate.
   */
  private boolean postAllowed = false;
  private boolean getAllowed = false;
  private boolean deleteAllowed = false;
  private boolean anyAllowd = false;
  private Reference< ? > scenarioReference = null;

  public JettyServlet(HttpInboundProcessor delegateProcessor) {
    this.delegateProcessor = delegateProcessor;
    this.scenarioReference = delegateProcessor.getScenarioReference();
  }

  public void enableHttpOperation(HTTP_OPERATION httpOp) {
    if (httpOp == HTTP_OPERATION.HTTP_GET) {
      getAllowed = true;
    }
    if (httpOp == HTTP_OPERATION.HTTP_POST) {
      postAllowed = true;
    }
    if (httpOp == HTTP_OPERATION.HTTP_DELETE) {
      deleteAllowed = true;
    }
    if (httpOp == HTTP_OPERATION.HTTP_ANY) {
      anyAllowd = true;
    }
  }

  private void executeOperation(HTTP_OPERATION httpOp, HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Principal principal = req.getUserPrincipal();
    try {
      // Authentication method 0 runs as server. Otherwise a realm user's principal is assigned.
      // With any other principal, the processor's executeWithoutSecurity decides: false raises
      // OrchestraSecurityException, and true continues to onProcess without assigning a user.
      if (delegateProcessor.getAuthMethod() == 0) {
        // no authentication configured: run as server
        SecurityContext.assignAndImpersonateServer();
      } else if (principal instanceof OrchestraUserRealm.OrchestraUser) {
        OrchestraUserRealm.OrchestraUser user = (OrchestraUserRealm.OrchestraUser) principal;
        SecurityContext.assignUserPrincipal(user.getPrincipal());
      } else if (!delegateProcessor.executeWithoutSecurity(req, resp)) {
        throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.invalid_system_state._no_user_principal_set"));
      }

      delegateProcessor.onProcess(httpOp, req, resp);
    } catch (EpiBaseException e) {
      // Security failures map to 401 and every other EpiBaseException to 500; a failure while
      // sending the error is only logged, so the event below is still published.
      int respCode = 500;
      if (e instanceof OrchestraSecurityException) {
        respCode = HttpServletResponse.SC_UNAUTHORIZED;
      }
      try {
        resp.sendError(respCode, e.getMessage());
      } catch (Exception ex) {
        LogHelper.logError("failed to send error response", ex);
      }

      // A scenario context is attached only when the processor supplied a scenario reference at
      // construction.
      SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, "http inbound processor", scenarioReference != null
              ? EventHelper.createScenarioContext("http", scenarioReference.getProcessScenarioID(), EventHelper.createElementContext(scenarioReference), null) : null, EventHelper.createFromThrowable(
              "http polling", e));
      EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
      EventClient eventClient = eventService.getEventClient();
      eventClient.publishEventEnforced(tokenEvent);
    } finally {
      SecurityContext.release();
    }
  }

  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String method = req.getMethod();

    // Specific flags are checked first, so with anyAllowd set every other method, including a GET
    // that was not enabled itself, goes to HTTP_ANY; otherwise the request is not processed.
    if (method.equals("GET") && getAllowed) {
      executeOperation(HTTP_OPERATION.HTTP_GET, req, resp);
    } else if (method.equals("POST") && postAllowed) {
      executeOperation(HTTP_OPERATION.HTTP_POST, req, resp);
    } else if (method.equals("DELETE") && deleteAllowed) {
      executeOperation(HTTP_OPERATION.HTTP_DELETE, req, resp);
    } else if (anyAllowd) {
      executeOperation(HTTP_OPERATION.HTTP_ANY, req, resp);
    }
  }
}
