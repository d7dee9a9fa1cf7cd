/*
 * Keeps the most recent matching events in a fixed 100-slot ring buffer in memory. The base class
 * filter calls submitEvent, which writes at writeCount; once the buffer wraps, readPos is pushed
 * ahead so getEventList returns at most 99 events, oldest first. submitEvent, getEventList and
 * resetLog synchronize on the instance, and loadConfiguration must run before any event arrives
 * because it allocates the buffer.
 */
package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * Special event processor that keeps a history of events in memory. The history
 * will be lost if the server crashes!
 * 
 */
public class EventHistoryProcessor extends EventProcessorBase
{
    
    /**
     * loadConfiguration defaults the processor name to the canonical class name, not this value,
     * so getRegisteredProcessor finds this processor by NAME only when the configuration sets the
     * name attribute to it.
     */
    static final String NAME = "EventHistoryProcessor";
    
    /**
     * The stored event data
     */
    public class EventData
    {
        private Event event;
        
        private EventType evType;
        
        private EventSource evSource;
        
        private EventSourceAction action;
        
        public EventData(Event event, EventType evType, EventSource evSource, EventSourceAction action)
        {
            this.event = event;
            this.evType = evType;
            this.evSource = evSource;
            this.action = action;
        }
        
        public Event getEvent()
        {
            return event;
        }
        
        public EventType getEvType()
        {
            return evType;
        }
        
        public EventSource getEvSource()
        {
            return evSource;
        }
        
        public EventSourceAction getAction()
        {
            return action;
        }
        
    }
    
    private EventData[] cache = null;
    
    private int writeCount = 0;
    
    private int readPos = 0;
    
    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception
    {
        super.loadConfiguration(element);
        // Calling this again discards the whole history.
        cache = new EventData[100];
        writeCount = 0;
        readPos = 0;
    }
    
    public void release()
    {
    }
    
    @Override
    public synchronized void submitEvent(Event event, EventType evType, EventSource evSource, EventSourceAction action) throws EpiBaseException
    {
        cache[writeCount] = new EventData(event, evType, evSource, action);
        // When the write index catches up with the read index, the read index jumps one past it,
        // leaving slot writeCount, the next to be overwritten, out of the list. Example: after 100
        // submits writeCount is 0, readPos becomes 1, and getEventList returns slots 1 to 99.
        writeCount = (writeCount + 1) % cache.length;
        // Overwrite old history
        if (writeCount == readPos)
            readPos = (writeCount + 1) % cache.length;
    }
    
    public synchronized List<EventData> getEventList()
    {
        List<EventData> result = new ArrayList<EventData>();
        // Reads from readPos up to, not including, writeCount, wrapping at the end of the array,
        // and stops early at an empty slot.
        for (int readIndex = readPos; readIndex != writeCount; readIndex = (readIndex + 1) % cache.length)
        {
            if (cache[readIndex] == null)
                break;
            result.add(cache[readIndex]);
        }
        return result;
    }
    
    public synchronized void resetLog()
    {
        // Only the indices are reset; old entries stay in the array but fall outside the read
        // range until overwritten.
        writeCount = 0;
        readPos = 0;
    }
    
    public static EventHistoryProcessor getRegisteredProcessor()
    {
        EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        return (EventHistoryProcessor) eventService.getEventProcessor(NAME);
    }
    
}
