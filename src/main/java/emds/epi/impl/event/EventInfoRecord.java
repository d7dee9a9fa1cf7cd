/*
 * Wraps an event with delivery bookkeeping: the names marked through setProcessed, a retry count
 * and the earliest time for the next attempt. Being Serializable, a record carries its event and
 * name set with it.
 */
package emds.epi.impl.event;

import emds.epi.decl.server.event.Event;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class EventInfoRecord implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private String identifier;
    
    private Event event;
    
    private boolean requiresInline;
    
    private Set<String> processed = new HashSet<String>();
    
    private long nextScheduleTime = 0;
    
    private int retries = 0;
    
    public EventInfoRecord(Event event, boolean requiresInline)
    {
        this.event = event;
        // -1 until setNextExecution is first called; the identifier likewise stays null until
        // setIdentifier.
        nextScheduleTime = -1;
        retries = 0;
        this.requiresInline = requiresInline;
    }
    
    public String getIdentifier()
    {
        return identifier;
    }
    
    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }
    
    public void setProcessed(String name)
    {
        processed.add(name);
    }
    
    public boolean isProcessed(String name)
    {
        return processed.contains(name);
    }
    
    public Event getEvent()
    {
        return event;
    }
    
    public long getNextScheduleTime()
    {
        return nextScheduleTime;
    }
    
    public void setNextExecution(int delay)
    {
        // The wait grows linearly with retries: delay 1000 and 3 retries give now plus 3000 ms,
        // while 0 retries give now. The product is computed in int before being added to the long
        // time.
        nextScheduleTime = System.currentTimeMillis() + delay * retries;
    }
    
    public int getRetries()
    {
        return retries;
    }
    
    public void incrementRetries()
    {
        retries++;
    }
    
    /**
     * @return the number of names marked as processed
     */
    public int getProcessedCount()
    {
        return processed.size();
    }
    
    public boolean isRequiresInline()
    {
        return requiresInline;
    }
    
}
