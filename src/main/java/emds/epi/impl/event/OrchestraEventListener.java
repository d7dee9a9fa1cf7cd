package emds.epi.impl.event;

import emds.epi.decl.server.event.Event;

/**
 * Basic interface for listener component that processes occurring events
 * 
 * 
 */
public interface OrchestraEventListener
{
    /**
     * Called once per event; no checked exception can be thrown.
     */
    public abstract void onEvent(Event event);
}
