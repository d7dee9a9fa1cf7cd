/*
 * Forwards system and process events to listeners kept in one static list that every instance
 * shares; all other event kinds are dropped. Listeners are called in registration order, and an
 * exception from one of them propagates, so the listeners after it are not called.
 */
package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventProcessor;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.SystemEvent;

import java.util.ArrayList;
import java.util.List;

public class PublishEventProcessor implements EventProcessor {

  /**
   * public name for event processor.
   */
  public static String NAME = "PublishEventProcessor";


  private static List<OrchestraEventListener> eventListeners = new ArrayList<OrchestraEventListener>();

  @Override
  public void processEvent(Event event) throws EpiBaseException {
    if ( !(( event instanceof SystemEvent ) ||
           ( event instanceof ProcessEvent))) return;
    for( OrchestraEventListener listener : eventListeners ) {
      listener.onEvent( event );
    }
  }

  public static void registerEventListener( OrchestraEventListener listener ) {
    eventListeners.add( listener );
  }

  public static void removeEventListener( OrchestraEventListener listener ) {
    // Removes the first equal entry only, so a listener registered twice stays registered once.
    eventListeners.remove( listener );
  }

  @Override
  public String getName() {
    return NAME;
  }
}
