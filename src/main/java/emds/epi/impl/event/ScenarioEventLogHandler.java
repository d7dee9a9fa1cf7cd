package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.log.context.EmdsLogger;
import emds.util.LocalizedStringRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This EventProcessor adds event traces to the log file of a scenario.
 */
public class ScenarioEventLogHandler extends EventProcessorBase {

  /** Name of the formatter configuration. */
  static final String ELEMENT_FORMAT = "format";

  //Formatter used to build the log records.
  private EventFormatter eventFormatter;


  @Override
  public void loadConfiguration(ConfigurationElement conf) throws Exception {
    super.loadConfiguration( conf );
    eventFormatter = new EventFormatter( conf.getChild(ELEMENT_FORMAT) );
  }

  public void release() {

  }

  @Override
  public synchronized void submitEvent(Event event, EventType evtType, EventSource evtSource, EventSourceAction action )
          throws EpiBaseException {
    try {
      String scenarioID = eventFormatter.extractScenario(event);
      if ( scenarioID == null ) return; //This event is not connected to a scenario
      Logger scenarioLogger = EmdsLogger.getLogger( scenarioID );
      scenarioLogger.log(mapEventTyp(evtType), eventFormatter.formatEvent(event, evtType, evtSource, action) );
    } catch (Exception e) {
      logger.log(Level.WARNING,
              LocalizedStringRepository.get("exception.failed_to_write_process_info_record"), e);
    }
  }

  /**
   * Translate from internal EventType to Java log level.
   *
   * @param eventType internal event type code.
   * @return related Java log level.
   */
  private Level mapEventTyp(EventType eventType) {
    switch ( eventType ){
      case INFO:
        return Level.INFO;
      case WARNING:
        return Level.WARNING;
      case ERROR:
        return Level.SEVERE;
    }
    return Level.INFO;
  }
}
