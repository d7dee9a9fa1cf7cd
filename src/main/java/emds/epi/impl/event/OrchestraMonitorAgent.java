/*
 * Serves the in-memory event history over HTTP GET as plain text, with one line per recorded
 * event. doGet fetches the registered EventHistoryProcessor, clears its log if asked, then walks
 * its event list and turns each entry into a line with buildMessage. buildMessage always writes
 * the type, source, action and time fields, then adds further fields depending on the event's
 * runtime class. For process and token events it looks up the model name and scenario name through
 * services taken from ServiceRegistry.
 */
package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.impl.baseservice.BaseNodeData;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public class OrchestraMonitorAgent extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Builds comma-separated Key:value pairs, for example
   * Type:INFO,Source:...,Action:...,Occurrence:...,Detail:... for a system event. An event that
   * matches none of the three classes ends with the comma written after Occurrence.
   */
  private String buildMessage(EventType evtType, EventSource evtSource,
          Event event, EventSourceAction info) throws EpiBaseException {
    StringBuilder message = new StringBuilder();

    message.append("Type:"+evtType.name());
    message.append(",");
    message.append("Source:"+evtSource.name());
    message.append(",");
    message.append("Action:"+info.getName());
    message.append(",");
    message.append("Occurrence:"+event.getDate());
    message.append(",");
    if ( event instanceof SystemEvent ) {
      SystemEvent sysEvent = (SystemEvent) event;
      message.append("Detail:"+sysEvent.getDescription());
    }
    // The event carries only the model's QName string, so the model name and scenario name are
    // resolved here on every call: first the process model from that QName, then the scenario
    // through the model's scenario ID.
    if ( event instanceof ProcessEvent ) {
      ProcessEvent procEvent = (ProcessEvent) event;
      ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
      ScenarioInfoService masterData =
              ServiceRegistry.getServiceInstance( "ScenarioInfoService", ScenarioInfoService.class );
      ProcessModell processModell = processEngine.getProcessModell( QName.valueOf(procEvent.getProcessModell()) );
      MonitorScenarioInfo scenarioInfo = masterData.getScenarioInfo( BaseNodeData.createScenarioIdentifier(processModell.getProcessScenarioID()) );

      message.append("Process-ID:"+procEvent.getProcessID());
      message.append(",");
      message.append("Process-Name:"+processModell.getName());
      message.append(",");
      message.append("Scenario:"+scenarioInfo.getName());
      message.append(",");
      message.append( "Info:"+procEvent.getInfoField());
    }
    // Token events do the same lookups and also add the token ID and the display text of the flow
    // object that the activity ID points to in the same model.
    if ( event instanceof ProcessTokenEvent ) {
      ProcessTokenEvent procEvent = (ProcessTokenEvent) event;
      ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
      ScenarioInfoService masterData =
              ServiceRegistry.getServiceInstance( "ScenarioInfoService", ScenarioInfoService.class );
      ProcessModell processModell = processEngine.getProcessModell( QName.valueOf(procEvent.getProcessModell()) );
      MonitorScenarioInfo scenarioInfo = masterData.getScenarioInfo( BaseNodeData.createScenarioIdentifier(processModell.getProcessScenarioID()) );

      message.append("Process-ID:"+procEvent.getProcessID());
      message.append(",");
      message.append("Process-Name:"+processModell.getName());
      message.append(",");
      message.append("Scenario:"+scenarioInfo.getName());
      message.append(",");
      message.append("Token:"+procEvent.getTokenID());
      message.append(",");
      message.append("Activity:"+processModell.getFlowObjectByID(procEvent.getActivity()).getDisplayText());
      message.append(",");
      message.append("Info:"+procEvent.getInfoField());
    }
    return message.toString();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException {
    // Null when no history processor is registered; the body then carries only a notice, still
    // with status 200.
    EventHistoryProcessor processor = EventHistoryProcessor.getRegisteredProcessor();
    resp.setStatus(HttpServletResponse.SC_OK);
    ServletOutputStream output = resp.getOutputStream();
    resp.setContentType( "text/plain" );
    if ( processor == null ) {
      output.println("EventHistoryProcessor not configured");
    } else {
      // The presence of a RESET parameter, with or without a value, clears the log; the loop below
      // reads the list after the clear.
      if ( req.getParameterMap().containsKey("RESET") ) processor.resetLog();
      for( EventHistoryProcessor.EventData eventData : processor.getEventList() ) {
        try {
          output.println( buildMessage( eventData.getEvType(), eventData.getEvSource(), eventData.getEvent(), eventData.getAction() ));
        } catch (EpiBaseException e) {
          // While nothing has been committed, the whole response can still become a 500 error.
          // Once output has gone out the status can no longer change, so the error is written as a
          // final text line and the loop stops.
          if ( !resp.isCommitted() ) {
            resp.sendError(500, "Failed to prepare event history "+e.getLocalizedMessage() );
            return;
          }
          output.println( "Failed to prepare event history "+e.getLocalizedMessage() );
          break;
        }
      }
    }
    output.flush();
  }
}
