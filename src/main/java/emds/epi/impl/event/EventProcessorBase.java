/*
 * Filters incoming events before concrete processors see them. loadConfiguration must run first:
 * it sets the processor name, the accepted event types and sources, and the action lookup table;
 * until then both sets are empty and processEvent drops every event. processEvent turns the
 * ordinal codes into enum constants, returns silently for types or sources outside the configured
 * sets, and passes the rest with their resolved action to submitEvent.
 */
package emds.epi.impl.event;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventInfoHelper;
import emds.epi.decl.server.event.EventProcessor;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base class for event processor implementations. The EventProcessor.processEvent method filters the events by type and
 * source and passes the matching ones to submitEvent
 * 
 */
public abstract class EventProcessorBase implements EventProcessor, ConfigurableObject
{
    
    protected static Logger logger = Logger.getLogger("emds.runtime.event");
    
    public static String ELEM_TYPE = "type";
    
    public static String ELEM_SOURCE = "source";
    
    /**
     * Empty until loadConfiguration, which replaces this and the two maps below.
     */
    private Set<EventType> eventTypes = new HashSet<>();
    
    private Set<EventSource> eventSource = new HashSet<>();
    
    private Map<String, EventSourceAction> actionMap = new HashMap<>();
    
    private String name = null;
    
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public void processEvent(Event event) throws EpiBaseException
    {
        // Enum.fromOrdinal use the order for the EventType
        EventType evtType = Enums.fromOrdinal(event.getEventType(), EventType.class);
        if (!eventTypes.contains(evtType))
            return;
        // The source is checked only after the type has passed.
        EventSource evtSource = Enums.fromOrdinal(event.getEventSource(), EventSource.class);
        if (!eventSource.contains(evtSource))
            return;
        submitEvent(event, evtType, evtSource, getInfo(event.getEventSource(), event.getEventAction()));
    }
    
    /**
     * The Event type is filtered!. Now process the event here.
     * 
     * @param event
     * @throws EpiBaseException
     */
    public abstract void submitEvent(Event event, EventType evType, EventSource evSource, EventSourceAction action) throws EpiBaseException;
    
    /**
     * The name comes from the name attribute, or else the canonical class name. Type and source
     * lists are matched to enum constants ignoring case, and a list with no match throws
     * ConfigurationException before the action table is loaded.
     */
    public void loadConfiguration(ConfigurationElement element) throws Exception
    {
        if (element.hasAttribute("name"))
            name = element.getAttribute("name");
        else
            name = this.getClass().getCanonicalName();
        // All elements must be set!
        eventTypes = Enums.searchEnumListIgnoreCase(element.getChildContent(ELEM_TYPE), EventType.class);
        if (eventTypes.size() == 0)
            throw new ConfigurationException(LocalizedStringRepository.get("exception.element_{0}_not_set/invalid", new Object[] { ELEM_TYPE }));
        eventSource = Enums.searchEnumListIgnoreCase(element.getChildContent(ELEM_SOURCE), EventSource.class);
        if (eventSource.size() == 0)
            throw new ConfigurationException(LocalizedStringRepository.get("exception.element_{0}_not_set/invalid", new Object[] { ELEM_SOURCE }));
        EventInfoHelper eventInfoHelper = EventInfoHelper.getInstance();
        actionMap = eventInfoHelper.getEventSourceActions();
    }
    
    protected EventSourceAction getInfo(int source, int action)
    {
        // The key joins both codes with a slash, for example source 2 and action 5 give "2/5"; an
        // unknown pair yields null.
        return actionMap.get(source + "/" + action);
    }
    
}
