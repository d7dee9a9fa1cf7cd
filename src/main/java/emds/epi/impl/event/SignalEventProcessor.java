/*
 * Turns system and process events into XML messages and publishes them as ESB signals named by the
 * event kind in the "emds:event" namespace. loadConfiguration must run first, because it builds
 * the type handlers that write the XML. submitEvent picks a handler and converts process events
 * with adjustEvent. It then builds the message with createMessageForObject and hands it to
 * invokeSignalSend under the parameter "EVENT". Each signal's operation is, for example,
 * {emds:event}ProcessEvent for a process event.
 */
package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.esb.ServiceSignal;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.OrchestraFactoryLoader;
import emds.util.swing.EmptyProgressIndicator;
import emds.webservice.transformer.DOMEmitter;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.WSType;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;

/**
 * This event processor sends orchestra system and process events as signals to the ESB.
 * The event message is passed in the signal parameter "EVENT".
 */
public class SignalEventProcessor extends EventProcessorBase {

  /**
   * Both handlers stay null until loadConfiguration runs; calling submitEvent before then has no
   * handler to write with.
   */
  protected WSType systemEventHandler = null;
  protected WSType processEventHandler = null;
  protected XMLOutputFactory factory = null;
  /**
   * Shared by both type analyses, so class types found while analyzing SystemEvent are available
   * when ProcessEventData is analyzed.
   */
  private Map<String,ClassType> typeContext = new HashMap<String,ClassType>();

  @Override
  public void loadConfiguration(ConfigurationElement config) throws Exception {
    super.loadConfiguration(config);
    systemEventHandler = TypeAnalyzer.analyzeType("", typeContext, SystemEvent.class, null, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER);
    // Process events are described through ProcessEventData rather than the event class, which is
    // why adjustEvent must convert every ProcessEvent before it is written with this handler.
    processEventHandler = TypeAnalyzer.analyzeType("", typeContext, ProcessEventData.class, null, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER);
    factory = OrchestraFactoryLoader.newXMLOutputFactory();
  }

  /**
   * Writes value under a root element called name, builds a store message for QName("emds:event",
   * name) from that DOM, and returns it. For the two event kinds the root element is SystemEvent
   * or ProcessEvent.
   */
  private Message createMessageForObject( String name, Object value, WSType handler ) throws Exception {
    MessageStore msgStore = ServiceRegistry.getServiceInstance(
            "MessageStore", MessageStore.class );
    DOMEmitter domEmitter = new DOMEmitter("emds:event", "evt");
    MessageDOMBuilder domBuilder = null;
    try {
      domEmitter.createElement(name);
      handler.writeObject(domEmitter, value);
      domEmitter.closeElement();
      if ( logger.isLoggable(Level.FINER) ) {
        StringWriter writer = new StringWriter();
        XMLHelper.writeNode( writer, domEmitter.getDocument(), "UTF-8", true );
        logger.finer( writer.toString() );
      }

      domBuilder = (MessageDOMBuilder) msgStore.getMessageBuilder(new QName("emds:event", name), null, MessageDOMBuilder.class, false );
      domBuilder.buildMessageContentFromDOMSource(domEmitter.getDocument());
      if ( logger.isLoggable(Level.FINER) ) {
        StringWriter writer = new StringWriter();
        XMLHelper.writeNode( writer, domEmitter.getDocument(), "UTF-8", true );
        logger.finer( writer.toString() );
      }
      return domBuilder.getMessage();
    } finally {
      // The builder is released on both success and failure; if getMessageBuilder throws,
      // domBuilder is still null at this point.
      ResourceHelper.close( domBuilder );
    }
  }
  /**
   * Copies a ProcessEvent into a ProcessEventData so it matches processEventHandler; any other
   * event, including a SystemEvent, is returned unchanged.
   */
  private Object adjustEvent( Event event ) {
    if ( event instanceof ProcessEvent ) {
      ProcessEventData data = new ProcessEventData();
      ProcessEvent processEvent = (ProcessEvent) event;
      data.setAdditionalInfo( processEvent.getAdditionalInfo() );
      data.setDate( processEvent.getDate() );
      data.setDuration( processEvent.getDuration() );
      data.setProcessModell( processEvent.getProcessModell() );
      // The error code, error context, error message, message reference and scenario context are
      // copied only when an error object exists; otherwise they stay null in the data object.
      if ( processEvent.getErrorObject() != null ) {
        ErrorObject errorObject = processEvent.getErrorObject();
        data.setErrorCode( errorObject.getErrorCode() );
        data.setErrorContext( errorObject.getErrorContext() );
        data.setErrorMessage( errorObject.getErrorMessage() );
        data.setErrorMessageRef( errorObject.getMessage() != null ?
                errorObject.getMessage().getMessageID() : null );
        data.setScenarioContext( errorObject.getScenarioContext() );
      }
      data.setEventAction( processEvent.getEventAction() );
      data.setEventSource( processEvent.getEventSource() );
      data.setEventType( processEvent.getEventType() );
      data.setInfoField( processEvent.getInfoField());
      data.setProcessID( processEvent.getProcessID() );
      data.setProcessModellName( processEvent.getProcessModellName());
      data.setVersionTag( processEvent.getVersionTag() );
      return data;
    }
    return event;
  }

  /**
   * Wraps parameters in LocalVars and publishes them as a signal with no global session identifier
   * and the given correlation ID. submitEvent always passes null here.
   */
  public void invokeSignalSend( QName signalName,
                                Map<String, Object> parameters,
                                String correlationId ) throws EpiBaseException {
    EnterpriseServiceRegistry esb =
            ServiceRegistry.
                    getServiceInstance( "EnterpriseServiceRegistry", EnterpriseServiceRegistry.class );
    ServiceEvent serviceEvent = new ServiceEvent();
    ServiceSignal serviceSignal = new ServiceSignal();
    LocalVars locals = new LocalVars( parameters );
    serviceSignal.setGlobalSessionIdentifier(null);
    serviceSignal.setCorrelationIdentifier(correlationId);
    serviceSignal.setServiceOperation(signalName);
    serviceEvent.setParameters(locals);
    serviceEvent.setServiceSignal(serviceSignal);
    esb.publish(serviceEvent);
  }

  @Override
  public void submitEvent(Event event,
                             EventType evType, EventSource evSource, EventSourceAction action)
          throws EpiBaseException {
    WSType handler = null;
    String name = null;
    // Only these two kinds produce a signal; any other event returns here without an error.
    if ( event instanceof  SystemEvent ) {
      handler = systemEventHandler; name = "SystemEvent";
    } else if ( event instanceof  ProcessEvent ) {
      handler = processEventHandler; name = "ProcessEvent";
    } else return;
    try {
      Map<String, Object> param = new HashMap<String, Object>();
      // The built message travels under the single parameter "EVENT", which receivers of the
      // signal read.
      param.put( "EVENT", createMessageForObject(name, adjustEvent(event), handler) );
      invokeSignalSend( new QName("emds:event", name), param, null );
    } catch( Exception io ) {
      // Any failure, whether in building the XML, in the message store or in publishing, reaches
      // the caller as a TechnicalException with the original cause attached.
      throw new TechnicalException("failed to signal event", io, true );
    }
  }
}
