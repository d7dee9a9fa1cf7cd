package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventProcessor;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.util.Enums;
import emds.util.FifoCache;
import emds.util.LogHelper;

import org.hibernate.Session;

/**
 * {@see emds.epi.decl.server.event.EventProcessor}<br>
 * The SystemEventProcessor saves the Events to database<br>
 * and updates the SystemEvent-KPI<br>
 *
 */
public class SystemEventProcessor implements EventProcessor,
        ConfigurableObject {


    /**
     * the name of the processor
     */
    private String name = null;

    /**
     * Maps keys of the form "businessEventClass/scenarioId" to KPI handles, with room for 40
     * entries. It is created only in loadConfiguration, so initKpi requires that to have run
     * first.
     */
    private FifoCache<String, BusinessEventHandle> cache = null;


    /**
     * {@see emds.epi.decl.server.event.EventProcessor#getName()}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Init the KPI Handle by businessEventClass and contextObject
     * The handles are cached to avoid unnecessary calls to the KpiService
     *
     * @param businessEventClass
     * @param scenario
     * @return
     * @throws EpiBaseException
     */
    public BusinessEventHandle initKpi(String businessEventClass,
                                       ScenarioContext scenario) throws EpiBaseException {
        // initializes the KPI handle
        KpiService eventService = ServiceRegistry.getServiceInstance("KpiService", KpiService.class);

        String scenarioId = null;
        if (scenario != null) {
            scenarioId = scenario.getReference();
        }

        // set RUNTIME - if the event has no scenario reference
        if (scenarioId == null) {
            // Events without a scenario, or whose scenario has a null reference, share this key
            // suffix. For example, SYSTEM.EVENT.ERROR with no scenario gives the key
            // SYSTEM.EVENT.ERROR/RUNTIME.
            scenarioId = "RUNTIME";
        }

        // look up the cache - used to avoid unnecessary calls to the kpiService
        // the scenario ID and class name are used as internal handle
        String intHandle = businessEventClass + "/" + scenarioId;
        // Only a cache miss calls obtainHandle on the KpiService.
        BusinessEventHandle handle = cache.get(intHandle);
        if (handle != null) {
            return handle;
        }

        // A new handle carries two dimensions: this node's id and the scenario id.
        KpiDimensionValue dimNode = new KpiDimensionValue("NODE",
                BaseNodeData.getNodeId());
        KpiDimensionValue dimScenario = new KpiDimensionValue("SCENARIO",
                scenarioId);
        handle = eventService.obtainHandle(businessEventClass, new
                KpiDimensionValue[]{dimNode, dimScenario});

        cache.put(intHandle, handle);
        return handle;
    }

    /**
     * {@see emds.epi.decl.server.event.EventProcessor#processEvent}<br>
     * The SystemEventProcessor saves the Events to database<br>
     * and updates the SystemEvent-KPI<br>
     * @param event
     * @throws EpiBaseException
     */
    @Override
    public void processEvent(Event event) throws EpiBaseException {
        BusinessEventHandle handle = null;

        // --------------------------------------------------------------------
        // Save to Database
        // --------------------------------------------------------------------
        try {
            // get the session from the context
            Session session = RuntimeContext.obtainContext().
                    getContextObject("HIBERNATE", Session.class);
            // The owner node is set on the clone rather than on the event passed in.
            Event eventClone = event.clone();
            eventClone.setOwnerNode(BaseNodeData.getNodeId());

            // push the event to database
            session.save(eventClone);
            // Flushing here makes a write failure surface inside this try, where it is logged and
            // wrapped, rather than at a later commit.
            session.flush();

        } catch (Exception e) {
            // --------------------------------------------------------------------
            // Erstellt eine Fehlermeldung und wirft trotzdem eine TechnicalException
            // --------------------------------------------------------------------
            if (event instanceof SystemEvent) {
                // The system event's description and contexts are logged before the exception is
                // rethrown, so they are kept even if the caller drops the exception.
                SystemEvent sysEvent = (SystemEvent)event;
                StringBuilder builder = new StringBuilder();
                builder.append("Failed to write Systemevent: \n");
                builder.append(sysEvent.getDescription());
                if (sysEvent.getErrorContext() != null) {
                    builder.append("== ErrorContext =======\n");
                    builder.append(sysEvent.getDescription());
                    builder.append(sysEvent.getErrorContext().getFullDescription());
                }
                if (sysEvent.getEventContext() != null) {
                    builder.append("== EventContext =======\n");
                    builder.append(sysEvent.getEventContext().getFullDescription());
                }
                LogHelper.logError(builder.toString(), e);
            } else {
                LogHelper.logError("Failed to write event", e);
            }
            // TechnicalException werfen, um den Fehler anzuzeigen !
            throw new TechnicalException(e, true);
        }


        // push the event to the KPI Service
        if (event instanceof SystemEvent) {
            // convert event to SystemEvent
            SystemEvent sysEvent = (SystemEvent) event;

            // get the scenario context
            ScenarioContext context = sysEvent.getEventContext();

            // init the class name for the KPI from the event type
            EventType evtType = Enums.fromOrdinal(event.getEventType(), EventType.class);
            String evtClass = null;
            // Maps the INFO, WARNING and ERROR types to their KPI class names.
            switch (evtType) {
                case INFO:
                    evtClass = "SYSTEM.EVENT.INFO";
                    break;
                case WARNING:
                    evtClass = "SYSTEM.EVENT.WARNING";
                    break;
                case ERROR:
                    evtClass = "SYSTEM.EVENT.ERROR";
                    break;
            }
            
            // Create and pass the KPI only if a ScenarioContext exists
            if (context != null) {
                // The KPI is updated only after a successful save, and only for system events with
                // a scenario context. Events without one are stored but not counted.
                handle = initKpi(evtClass, context);
                handle.onEventOccured();
            }            
        }
    }

    /**
     * {@see emds.epi.decl.server.baseservices.ConfigurableObject.loadConfiguration}<br>
     * reads out the name of the processor
     * @param element the configuration element
     * @throws Exception
     */
    @Override
    public void loadConfiguration(ConfigurationElement element)
            throws Exception {
        // if name attribute is set then use it
        if (element.hasAttribute("name")) {
            // Without a name attribute, the canonical class name becomes the processor name. Every
            // configuration load also replaces the cache, which drops all cached handles.
            name = element.getAttribute("name");
        } else {
            name = this.getClass().getCanonicalName();
        }
        // init the cache
        cache = new FifoCache<>(40);
    }
}
