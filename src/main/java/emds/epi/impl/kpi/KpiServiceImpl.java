/*
 * Configures and runs the KPI service. Configuration loads dimension types, then business event
 * types, then KPI classes, the persistence, the delays and the snapshot handlers, and finally the
 * persisted KPI sources. Those sources live in a cache keyed by KpiInstance, with a second index
 * per KPI class, and both are guarded by the entryMap monitor. obtainHandle turns an event name
 * and its dimension values into handlers bound to cached sources. Value changes are either queued
 * for the background handler or persisted at once. Filter queries walk the cache through hooks,
 * and alert calls are forwarded to a subscription handler. loadConfiguration must run before
 * startup, and shutdown undoes startup.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.BusinessEventType;
import emds.epi.decl.server.kpi.KpiAbsolute;
import emds.epi.decl.server.kpi.KpiClass;
import emds.epi.decl.server.kpi.KpiClassEvent;
import emds.epi.decl.server.kpi.KpiClassToggle;
import emds.epi.decl.server.kpi.KpiDimensionType;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiRangeFilter;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.kpi.KpiShapshotHandler;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiTimeLine;
import emds.epi.decl.server.kpi.KpiType;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.Duration;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import soffico.alert.decl.AlertVariableSource;
import soffico.alert.decl.VariableDecl;
import soffico.alert.decl.VariableReference;
import soffico.alert.server.decl.AlertPublisher;
import soffico.alert.server.decl.AlertSubscriber;
import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public class KpiServiceImpl extends ManagedServiceBase implements KpiService, AlertVariableSource, AlertPublisher
{

    /**
     * The KPI logger.
     */
    static Logger logger = Logger.getLogger("emds.runtime.kpi");

    /**
     * Child element and attribute names read by loadConfiguration and loadKpiClass from the
     * service configuration element.
     */
    private static final String ELEMENT_PERSISTENCE = "persistence";
    private static final String ELEMENT_WRITE_DELAY = "writeDelay";
    private static final String ELEMENT_CLEANUP_DELA = "cleanupDelay";
    private static final String ELEMENT_BUSINESS_EVENTS = "businessEventTypes";
    private static final String ELEMENT_BUSINESS_EVENT = "eventType";
    private static final String ELEMENT_EVENT_DIMENSION = "eventDimension";
    private static final String ELMENT_DIMENSION = "dimension";
    private static final String ELEMENT_EVENT_CLASSES = "kpiClasses";
    private static final String ELEMENT_EVENT_CLASS = "kpiClass";
    private static final String ATTRIBUTE_DIMENSION = "dimensions";
    private static final String ATTRIBUTE_IDENTIFIER = "identifier";
    private static final String ATTRIBUTE_DESCRIPTION = "description";
    private static final String ELEMENT_HANDLERS = "handlers";

    /**
     * Created at the start of loadConfiguration; every alert method below forwards to it, so they
     * need configuration to have run first.
     */
    private KpiAlertSubscriptionHandler alertHandler = null;

    /**
     * Cache of live KPI sources keyed by their KpiInstance; its monitor guards both this map and
     * kpiClassIndex in every method that touches either.
     */
    private Map<KpiInstance, KpiSourceAbsolute> entryMap = new HashMap<KpiInstance, KpiSourceAbsolute>();

    /**
     * KPI classes by identifier, filled during loadConfiguration and afterwards only read, without
     * locking.
     */
    private Map<String, KpiClass> kpiClasses = new HashMap<String, KpiClass>();

    private Map<String, BusinessEventType> eventTypes = new HashMap<String, BusinessEventType>();
    /**
     * For each business event type name, the KPI classes fed by that event; every configured event
     * type gets a list, even when no class uses it.
     */
    private Map<String, List<KpiClass>> eventTypeToKpi = new HashMap<String, List<KpiClass>>();

    /**
     * Dimension types by identifier; event types and KPI classes resolve their comma-separated
     * dimension lists against this map.
     */
    private Map<String, KpiDimensionType> dimTypes = new HashMap<String, KpiDimensionType>();

    /**
     * Snapshot handlers from configuration; startup registers a periodic timer job for each and
     * shutdown unregisters them by handler name.
     */
    private List<KpiShapshotHandler> handlers = new ArrayList<KpiShapshotHandler>();

    /**
     * The same sources as entryMap grouped by KPI class, so a filter naming a class scans one
     * list; every add to or removal from entryMap is mirrored here.
     */
    private Map<KpiClass, List<KpiSourceAbsolute>> kpiClassIndex = new HashMap<KpiClass, List<KpiSourceAbsolute>>();

    private KPIPersistence kpiPersistence = null;

    /**
     * Pending updates in arrival order plus a set of the same entries, so an entry equal to one
     * already queued is dropped; both are guarded by the updateSingleton monitor.
     */
    private List<EvtKpiUpdateLog> updateLog = new ArrayList<EvtKpiUpdateLog>();
    private Set<EvtKpiUpdateLog> updateSingleton = new HashSet<EvtKpiUpdateLog>();

    private KpiBackgroundHandler logHandler = null;

    /**
     * Times of the last write pass and the last cleanup pass; starting at -1 makes the first call
     * of processRecordLog and checkKpiAging run at once.
     */
    private long lastLogWrite = -1;
    private long lastKpiCleanup = -1;
    /**
     * Defaults until loadConfiguration overwrites them; minDelayTime is the value handed to the
     * background handler at startup.
     */
    private long logWriteDelay = 10 * 1000;
    private long kpiCleanupDelay = 60 * 1000;
    private long minDelayTime = 10 * 1000;

    /**
     * Reads an element with the attributes after and unit, parses after as an int and the unit
     * case-insensitively, and returns the duration in milliseconds; an absent element yields the
     * default.
     */
    private long loadDelayFromConfig(ConfigurationElement config, long defaultValue) throws ConfigurationException
    {
        if (config == null)
        {
            return defaultValue;
        }

        int delay = Integer.parseInt(config.getAttribute("after"));
        TimeUnit unit = Enums.searchValueIgnoreCase(config.getAttribute("unit"), TimeUnit.class, null);

        return new Duration(delay, unit).getMillis();
    }

    /**
     * Order matters here: event types resolve dimension names, and KPI classes look up event
     * types, so each section needs the one before it to be loaded. Persisted sources are read
     * last, once persistence exists.
     */
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        alertHandler = new KpiAlertSubscriptionHandler(this);

        // Dimension types must be loaded first because relsoveDimensions and the KPI class loop
        // below look names up in dimTypes.
        ConfigurationElement eventDimension = configurationElement.getChild(ELEMENT_EVENT_DIMENSION);

        for (ConfigurationElement elemEventClass : eventDimension.getChildElements(ELMENT_DIMENSION))
        {
            KpiDimensionType eventDimType = new KpiDimensionType();
            eventDimType.setIdentifier(elemEventClass.getAttribute(ATTRIBUTE_IDENTIFIER));
            eventDimType.setDescription(elemEventClass.getAttribute(ATTRIBUTE_DESCRIPTION));

            dimTypes.put(eventDimType.getIdentifier(), eventDimType);
        }

        ConfigurationElement businessEvents = configurationElement.getChild(ELEMENT_BUSINESS_EVENTS);

        for (ConfigurationElement busEvent : businessEvents.getChildElements(ELEMENT_BUSINESS_EVENT))
        {
            BusinessEventType busEventType = loadBusinessEvent(busEvent);

            eventTypes.put(busEventType.getName(), busEventType);

            // Creating the empty list here lets KPI classes append themselves below, and gives
            // obtainHandle a list rather than null for an event type no class uses.
            eventTypeToKpi.put(busEventType.getName(), new ArrayList<KpiClass>());
        }

        ConfigurationElement configClasses = configurationElement.getChild(ELEMENT_EVENT_CLASSES);

        for (ConfigurationElement elemEventClass : configClasses.getChildElements(ELEMENT_EVENT_CLASS))
        {
            Set<KpiDimensionType> types = new HashSet<KpiDimensionType>();
            String dim = elemEventClass.getAttribute(ATTRIBUTE_DIMENSION);

            // A missing or empty dimensions attribute leaves the set empty; otherwise the names
            // are matched exactly as they come out of the comma split.
            if (dim != null && dim.length() > 0)
            {
                String[] dimensions = dim.split(",");

                for (String dimension : dimensions)
                {
                    types.add(dimTypes.get(dimension));
                }
            }

            KpiClass kpiClass = loadKpiClass(elemEventClass, types);

            kpiClasses.put(kpiClass.getIdentifier(), kpiClass);

            // Registers the class under each event type it listens to; this lookup relies on that
            // event type having been configured in the previous section.
            for (BusinessEventType evtType : kpiClass.getRelevantBusinessEventTypes())
            {
                eventTypeToKpi.get(evtType.getName()).add(kpiClass);
            }
        }

        ConfigurationElement elemPersistence = configurationElement.getChild(ELEMENT_PERSISTENCE);
        // Persistence is the only mandatory section here; without it configuration stops with a
        // ConfigurationException.
        if (elemPersistence == null)
        {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.element_{0}_not_configured_for_kpi_service", new Object[]
            { ELEMENT_PERSISTENCE }));
        }

        // The persistence implementation is instantiated from its element and given this service
        // before anything is loaded through it.
        kpiPersistence = ClassLoaderHelper.loadTypedClassFromConfiguration(elemPersistence, KPIPersistence.class);
        kpiPersistence.initialize(this);

        // The write delay defaults to 2 s and the cleanup delay to 60 s when their elements are
        // missing.
        logWriteDelay = loadDelayFromConfig(configurationElement.getChild(ELEMENT_WRITE_DELAY), 2 * 1000);
        kpiCleanupDelay = loadDelayFromConfig(configurationElement.getChild(ELEMENT_CLEANUP_DELA), 60 * 1000);

        // The tick becomes the smaller of the positive delays. Write 2000 and cleanup 60000 give
        // 2000; write 30000 and cleanup 5000 give 5000; write 0 and cleanup 60000 keep the field
        // default of 10000.
        if (logWriteDelay > 0)
        {
            minDelayTime = logWriteDelay;
        }

        if (kpiCleanupDelay > 0 && minDelayTime > kpiCleanupDelay)
        {
            minDelayTime = kpiCleanupDelay;
        }

        // Every handlers child is loaded as its own KpiShapshotHandler instance, in document
        // order.
        for (ConfigurationElement elemHandler : configurationElement.getChildElements(ELEMENT_HANDLERS))
        {
            KpiShapshotHandler handler = ClassLoaderHelper.loadTypedClassFromConfiguration(elemHandler, KpiShapshotHandler.class);
            handlers.add(handler);
        }

        // Persisted sources are loaded inside a newly created runtime context; any failure rolls
        // it back and is rethrown, so configuration fails as a whole.
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try
        {
            List<KpiSourceAbsolute> kpiList = kpiPersistence.loadAll();

            for (KpiSourceAbsolute kpiData : kpiList)
            {
                // Persisted values of KPI types configured with resetOnStart are discarded.
                if (kpiData.getKpiInstance().getKpiType().isResetOnStart())
                {
                    kpiData.resetKpiValue();
                }

                KpiInstance kpiInstance = kpiData.getKpiInstance();
                // Extended dimensions need the PersistenceService; a failure there is only logged,
                // and the source is still registered without those values.
                try
                {
                    addExtendedDimensionValues(kpiInstance);
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, "failed to add extended dimensions to " + kpiInstance, e);
                }

                // registerKpiSource skips an instance that is already cached, so if the loaded
                // list holds an instance twice, the first entry stays.
                registerKpiSource(kpiData);
            }

            handle.commit();
        }
        catch (Exception e)
        {
            handle.rollback();

            throw e;
        }
        finally
        {
            handle.close();
        }
    }

    /**
     * Parses either "count,unit" or a bare count, which means seconds, and converts it with
     * TimeUnit.MILLISECOND.convert; "30" gives count 30 with unit SECOND. A comma at index 0 is
     * not taken as a separator, so the whole string goes to parseInt.
     */
    private long createDuration(String format) throws ConfigurationException
    {
        int idx = format.indexOf(',');

        String unit = "SECOND";
        int count = 0;

        if (idx > 0)
        {
            count = Integer.parseInt(format.substring(0, idx));
            unit = format.substring(idx + 1);
        }
        else
        {
            count = Integer.parseInt(format);
        }

        TimeUnit timeUnit = Enums.searchValueIgnoreCase(unit, TimeUnit.class, null);
        return TimeUnit.MILLISECOND.convert(count, timeUnit);
    }

    /**
     * Number of samples in a window: a 60 s window (60000 ms) at a 10000 ms sample rate gives 6.
     * The integer cast truncates, so 65000 / 10000 also gives 6.
     */
    private int computeSampleCount(String windowSize, long resolution) throws ConfigurationException
    {
        return (int) (createDuration(windowSize) / resolution);
    }

    public KPIPersistence getPersistence()
    {
        return kpiPersistence;
    }

    /**
     * Same comma split as in loadConfiguration, without trimming; null or empty input returns an
     * empty set.
     */
    public Set<KpiDimensionType> relsoveDimensions(String dimensionsToks)
    {
        Set<KpiDimensionType> types = new HashSet<KpiDimensionType>();

        if (dimensionsToks != null && dimensionsToks.length() > 0)
        {
            String[] dimensions = dimensionsToks.split(",");

            for (String dimension : dimensions)
            {
                types.add(dimTypes.get(dimension));
            }
        }

        return types;
    }

    /**
     * Only a mode of exactly "internal" sets the last constructor flag; any other or missing mode
     * leaves it false.
     */
    private BusinessEventType loadBusinessEvent(ConfigurationElement busEvent) throws ConfigurationException
    {
        return new BusinessEventType(busEvent.getAttribute("identifier"), relsoveDimensions(busEvent.getAttribute("dimensions")), busEvent.getAttribute("description"),
                "internal".equals(busEvent.getAttribute("mode")));
    }

    /**
     * Picks the class kind from the class attribute. KpiClassEvent is tied to one event type, with
     * its strategy chosen by the type attribute. KpiClassToggle is driven by edge and reset events
     * and always uses the incrementing long strategy. The attributes shared by both kinds are
     * applied afterwards.
     */
    private KpiClass loadKpiClass(ConfigurationElement elemEventClass, Set<KpiDimensionType> types) throws ConfigurationException
    {
        KpiClass eventClass = null;

        logger.fine("Loading kpi def: " + elemEventClass.getAttribute("identifier"));

        String className = elemEventClass.getAttribute("class");

        if (className.equals("KpiClassEvent"))
        {
            KpiClassEvent kpiClass = new KpiClassEvent();
            // The referenced event type must already be in eventTypes, because its dimensions
            // become this class's dimensions a few lines below.
            kpiClass.setBusinessEventType(eventTypes.get(elemEventClass.getAttribute("eventType")));
            eventClass = kpiClass;

            // A type value that matches no KpiType constant falls back to KPI_NULL_STRATEGY.
            KpiType kpiType = Enums.searchValueIgnoreCase(elemEventClass.getAttribute("type"), KpiType.class, KpiType.KPI_NULL_STRATEGY);
            eventClass.setStrategy(KpiStrategyFactory.getStrategy(kpiType));
            eventClass.setDimensions(kpiClass.getBusinessEventType().getDimensions());
        }
        else if (className.equals("KpiClassToggle"))
        {
            KpiClassToggle kpiToggle = new KpiClassToggle();

            // Each eventEdge maps an event type to its stepSize; if an event type is repeated, the
            // last stepSize stays in the map.
            Map<BusinessEventType, Long> evtEdges = new HashMap<BusinessEventType, Long>();
            for (ConfigurationElement toggleConfig : elemEventClass.getChildElements("eventEdge"))
            {
                BusinessEventType evtType = eventTypes.get(toggleConfig.getAttribute("eventType"));
                Long counter = Long.parseLong(toggleConfig.getAttribute("stepSize"));

                evtEdges.put(evtType, counter);
            }

            // resetEdge children name the event types collected into the class's reset set.
            Set<BusinessEventType> resetSet = new HashSet<BusinessEventType>();
            for (ConfigurationElement toggleConfig : elemEventClass.getChildElements("resetEdge"))
            {
                BusinessEventType evtType = eventTypes.get(toggleConfig.getAttribute("eventType"));
                resetSet.add(evtType);
            }

            kpiToggle.setDimensions(relsoveDimensions(elemEventClass.getAttribute("dimensions")));
            kpiToggle.setResetEvents(resetSet);
            kpiToggle.setToggleConfig(evtEdges);
            eventClass = kpiToggle;

            eventClass.setStrategy(KpiStrategyFactory.getStrategy(KpiType.KPI_INCREMENTING_LONG_STRATEGY));
        }

        eventClass.setIdentifier(elemEventClass.getAttribute(ATTRIBUTE_IDENTIFIER));
        eventClass.setDescription(elemEventClass.getAttribute(ATTRIBUTE_DESCRIPTION));

        eventClass.setEventGroup(elemEventClass.getAttribute("eventGroup"));
        // The sample rate must be set before the window size, because the window attribute is
        // converted into a sample count by dividing it by that rate.
        eventClass.setSampleRate(createDuration(elemEventClass.getAttribute("sampleRate")));
        eventClass.setWindowSize(computeSampleCount(elemEventClass.getAttribute("windowSize"), eventClass.getSampleRate()));
        // Only the exact string "true" enables the timeline, which makes getOrCreateKpiData create
        // a KpiSourceTimeLine; resetOnStart defaults to "false".
        eventClass.setTimeLine(elemEventClass.getAttribute("timeline").equals("true"));
        eventClass.setResetOnStart(elemEventClass.getAttribute("resetOnStart", "false").equals("true"));

        return eventClass;
    }

    /**
     * Validates the supplied values against the event type's dimensions, then builds one handler
     * per KPI class fed by this event type. Each handler is bound to the cached or newly created
     * source for that class and those values.
     */
    @Override
    public BusinessEventHandle obtainHandle(String eventClassName, KpiDimensionValue... values) throws EpiBaseException
    {
        BusinessEventType eventType = getBusinessEventType(eventClassName);

        // A copy of the dimension set is used up as values match. With dimensions {A,B}, the
        // values A,B pass. A,A passes the count check, but the second A fails because A was
        // already removed. A,C fails when C is configured but is not one of this event's
        // dimensions.
        Set<KpiDimensionType> eventDims = new HashSet<KpiDimensionType>(eventType.getDimensions());

        if (values.length != eventDims.size())
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.wrong_number_of_dimension_for_business_event"), false);
        }

        for (KpiDimensionValue value : values)
        {
            KpiDimensionType type = dimTypes.get(value.getBusDimensionType());

            if (type == null)
            {
                throw new TechnicalException(LocalizedStringRepository.get("exception.dimension_{0}_not_configured", new Object[]
                { value.getBusDimensionType() }), false);
            }

            if (!eventDims.contains(type))
            {
                throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_configuration._dimension_not_configured_for_business_event"), false);
            }

            eventDims.remove(type);
        }

        List<KpiHandler> receivers = new ArrayList<KpiHandler>();

        List<KpiClass> targetClasses = eventTypeToKpi.get(eventClassName);

        if (targetClasses != null)
        {
            List<KpiClass> kpiClasses = eventTypeToKpi.get(eventClassName);

            for (KpiClass kpiClass : kpiClasses)
            {
                // Extended SCENARIO and REFERENCE values are appended before the cache lookup, the
                // same way instances loaded in loadConfiguration are prepared.
                KpiInstance kpiInstance = new KpiInstance(kpiClass, values);
                KpiHandler handler = null;

                addExtendedDimensionValues(kpiInstance);

                // The handler kind follows the class kind: simple handlers for event classes,
                // toggle handlers for toggle classes.
                if (kpiClass instanceof KpiClassEvent)
                {
                    handler = new KpiSimpleHandler(this, kpiInstance, getOrCreateKpiData(kpiInstance));
                }
                else if (kpiClass instanceof KpiClassToggle)
                {
                    handler = new KpiToggleHandler(this, kpiInstance, getOrCreateKpiData(kpiInstance));
                }

                receivers.add(handler);
            }
        }

        // The handle gets the raw values plus their extended values, built separately from those
        // appended to each instance.
        return new BusinessEventHandleImpl(eventType, receivers, this, prepareExtendedDimensionValues(values));
    }

    /**
     * For every SCENARIO or REFERENCE dimension of the instance, derives extra name and type
     * values and appends them to it; other dimension types add nothing.
     */
    private void addExtendedDimensionValues(KpiInstance kpiInstance) throws EpiBaseException
    {
        Set<KpiDimensionValue> extendedDimension = new HashSet<KpiDimensionValue>();

        for (KpiDimensionValue kpiDim : kpiInstance.getDimension())
        {
            if (kpiDim.getBusDimensionType().equals("SCENARIO"))
            {
                assignScenarioProperties(extendedDimension, kpiDim.getBusValue());
            }
            else if (kpiDim.getBusDimensionType().equals("REFERENCE"))
            {
                assignReferenceProperties(extendedDimension, kpiDim.getBusValue());
            }
        }

        kpiInstance.appendExtenedDimension(extendedDimension);
    }

    /**
     * Unlike addExtendedDimensionValues, the returned set also holds the original values
     * themselves, alongside those derived from them.
     */
    private Set<KpiDimensionValue> prepareExtendedDimensionValues(KpiDimensionValue[] dimensions) throws EpiBaseException
    {
        Set<KpiDimensionValue> extendedDimension = new HashSet<KpiDimensionValue>();

        for (KpiDimensionValue kpiDim : dimensions)
        {
            extendedDimension.add(kpiDim);
            if (kpiDim.getBusDimensionType().equals("SCENARIO"))
            {
                assignScenarioProperties(extendedDimension, kpiDim.getBusValue());
            }
            else if (kpiDim.getBusDimensionType().equals("REFERENCE"))
            {
                assignReferenceProperties(extendedDimension, kpiDim.getBusValue());
            }
        }

        return extendedDimension;
    }

    /**
     * Adds the scenario name as extended dimension; the value "INVALID" is used if the scenario is not found.
     * 
     * @param extDimensions
     * @param scenario
     * @throws EpiBaseException
     */

    private void assignScenarioProperties(Set<KpiDimensionValue> extDimensions, String scenario) throws EpiBaseException
    {
        // A scenario value of RUNTIME adds no extended dimension at all, not even INVALID.
        if (scenario != null && scenario.equals("RUNTIME"))
        {
            return;
        }

        // The scenario name is read through the registered PersistenceService's process scenario
        // reader.
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(scenario);

        if (processScenario == null)
        {
            extDimensions.add(new KpiDimensionValue("SCENARIO.NAME", "INVALID"));
            return;
        }
        extDimensions.add(new KpiDimensionValue("SCENARIO.NAME", processScenario.getName()));
    }

    /**
     * Adds name, type and (for channels) subtype of the referenced scenario element as extended dimensions; the value
     * "INVALID" is used if the reference cannot be resolved.
     * 
     * @param extDimensions
     * @param reference
     * @throws EpiBaseException
     */
    private void assignReferenceProperties(Set<KpiDimensionValue> extDimensions, String reference) throws EpiBaseException
    {
        // An invalid reference string, an unknown scenario or an element that cannot be loaded
        // each record INVALID for both name and type, so every REFERENCE dimension yields at least
        // these two values.
        if (!ReferenceFactory.isValidScenarioReference(reference))
        {
            extDimensions.add(new KpiDimensionValue("REFERENCE.NAME", "INVALID"));
            extDimensions.add(new KpiDimensionValue("REFERENCE.TYPE", "INVALID"));
            return;
        }

        // The reference string is parsed as a QName; its process scenario ID selects the reader
        // that loads the element.
        Reference<?> orcReference = ReferenceFactory.createReferenceFromQName(QName.valueOf(reference), ScenarioElement.class);

        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(orcReference.getProcessScenarioID());

        if (processScenario == null)
        {
            extDimensions.add(new KpiDimensionValue("REFERENCE.NAME", "INVALID"));
            extDimensions.add(new KpiDimensionValue("REFERENCE.TYPE", "INVALID"));
            return;
        }
        ScenarioElement scenarioElement = processScenario.load(orcReference);

        if (scenarioElement == null)
        {
            extDimensions.add(new KpiDimensionValue("REFERENCE.NAME", "INVALID"));
            extDimensions.add(new KpiDimensionValue("REFERENCE.TYPE", "INVALID"));

            return;
        }
        extDimensions.add(new KpiDimensionValue("REFERENCE.NAME", scenarioElement.getName()));
        extDimensions.add(new KpiDimensionValue("REFERENCE.TYPE", scenarioElement.getType()));
        // Only channel elements also get a REFERENCE.SUBTYPE value, taken from their channel type
        // name.
        if (scenarioElement instanceof Channel)
        {
            Channel channel = (Channel) scenarioElement;
            extDimensions.add(new KpiDimensionValue("REFERENCE.SUBTYPE", channel.getChannelTypeName()));
        }

    }

    /**
     * Adds the source to entryMap and to its class's index list together, unless its instance is
     * already cached; the first source registered for an instance wins.
     */
    private void registerKpiSource(KpiSourceAbsolute value)
    {
        KpiInstance busEvent = value.getKpiInstance();
        KpiClass eventClass = busEvent.getKpiType();
        synchronized (entryMap)
        {
            if (!entryMap.containsKey(value.getKpiInstance()))
            {
                entryMap.put(busEvent, value);

                List<KpiSourceAbsolute> dataList = getOrCreateIndexList(eventClass);

                dataList.add(value);
            }
        }
    }

    /**
     * Lazily creates the per-class list; every caller already holds the entryMap lock.
     */
    private List<KpiSourceAbsolute> getOrCreateIndexList(KpiClass eventClass)
    {
        if (!kpiClassIndex.containsKey(eventClass))
        {
            kpiClassIndex.put(eventClass, new ArrayList<KpiSourceAbsolute>());
        }

        return kpiClassIndex.get(eventClass);
    }

    /**
     * Registers a rollback hook with the current runtime context before evicting the source from
     * both structures, so if that transaction rolls back, the source is put back into both.
     */
    private void removeFromCache(final KpiSourceAbsolute value)
    {
        final KpiInstance busEvent = value.getKpiInstance();
        final KpiClass eventClass = busEvent.getKpiType();

        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
        {
            public void rollback()
            {
                synchronized (entryMap)
                {
                    entryMap.put(busEvent, value);

                    List<KpiSourceAbsolute> dataList = getOrCreateIndexList(eventClass);

                    dataList.add(value);
                }
            }
        });
        synchronized (entryMap)
        {
            entryMap.remove(busEvent);
            List<KpiSourceAbsolute> dataList = kpiClassIndex.get(eventClass);
            if (dataList != null)
            {
                dataList.remove(value);
            }
        }

    }

    /**
     * Collects sources whose SCENARIO dimension equals the given value into a new list while
     * holding the lock, so callers can release them without iterating the live map.
     */
    private List<KpiSourceAbsolute> getAllScenarioKPIs(String scenario)
    {
        List<KpiSourceAbsolute> result = new ArrayList<KpiSourceAbsolute>();

        synchronized (entryMap)
        {
            for (KpiInstance kpi : entryMap.keySet())
            {
                KpiDimensionValue value = kpi.getValue("SCENARIO");
                if (value != null && value.getBusValue().equals(scenario))
                {
                    result.add(entryMap.get(kpi));
                }
            }
        }

        return result;
    }

    /**
     * Deletes the persistent record first, then evicts the source from the cache; if the delete
     * throws, the cache is left untouched.
     */
    public void releaseKpi(KpiSourceAbsolute instance) throws EpiBaseException
    {
        kpiPersistence.remove(instance);
        removeFromCache(instance);
    }

    /**
     * The lookup, registration, identifier and persistent record are all handled under the
     * entryMap lock, so other callers only get this source from the cache once it is complete.
     */
    public KpiSourceAbsolute getOrCreateKpiData(KpiInstance busEvent) throws EpiBaseException
    {
        KpiClass eventClass = busEvent.getKpiType();

        KpiSourceAbsolute value = null;
        boolean isNewKpi = false;

        synchronized (entryMap)
        {
            value = entryMap.get(busEvent);

            if (value == null)
            {
                isNewKpi = true;

                if (eventClass.isTimeLine())
                {
                    value = new KpiSourceTimeLine(busEvent, this);
                }
                else
                {
                    value = new KpiSourceAbsolute(busEvent, this);
                }

                value.setLastAccess(System.currentTimeMillis());

                registerKpiSource(value);
            }

            // A new source draws an identifier from the HILO strategy and gets a persistent
            // record. If creating the record fails, the source is taken out of both structures
            // again and the exception propagates, so no cached source is left whose record
            // creation failed.
            if (isNewKpi)
            {
                IdentityService sequenceService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);

                value.setIdentifier(sequenceService.getStrategy("HILO").getStringIdentifier("KPI", "KPI"));

                try
                {
                    kpiPersistence.createKpiRecord(value);
                }
                catch (EpiBaseException e)
                {
                    // This nested lock succeeds because Java monitors are reentrant and the thread
                    // already holds entryMap.
                    synchronized (entryMap)
                    {
                        entryMap.remove(busEvent);
                        List<KpiSourceAbsolute> dataList = kpiClassIndex.get(eventClass);
                        if (dataList != null)
                        {
                            dataList.remove(value);
                        }
                    }

                    throw e;
                }
            }
        }

        return value;
    }

    /**
     * Evicts each handler's source from the cache and from its class index, without touching
     * persistence or registering a rollback; an instance that is no longer cached is skipped.
     */
    public void releaseHandle(BusinessEventHandle handle)
    {
        synchronized (entryMap)
        {
            for (KpiHandler handler : ((BusinessEventHandleImpl) handle).getHandlers())
            {
                KpiSourceAbsolute source = entryMap.remove(handler.getKpiInstance());
                if (source != null)
                {
                    kpiClassIndex.get(source.getKpiInstance().getKpiType()).remove(source);
                }
            }
        }
    }

    @Override
    public List<KpiClass> getKpiClasses()
    {
        // Returns a new list, so callers adding or removing elements do not change the configured
        // classes.
        return new ArrayList<KpiClass>(kpiClasses.values());
    }

    public BusinessEventType getBusinessEventType(String name) throws TechnicalException
    {
        // An unknown name throws TechnicalException rather than returning null.
        if (!eventTypes.containsKey(name))
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.eventclass_{0}_not_configured", new Object[]
            { name }), false);
        }

        return eventTypes.get(name);
    }

    @Override
    public KpiClass getKpiClass(String name) throws TechnicalException
    {
        if (!kpiClasses.containsKey(name))
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.eventclass_{0}_not_configured", new Object[]
            { name }), false);
        }

        return kpiClasses.get(name);
    }

    /**
     * Matches each criterion on its own and passes every match to the hook. A criterion naming a
     * business event class scans only that KPI class's index; the rest scan all cached sources. A
     * source matching several criteria reaches the hook once per criterion.
     */
    private void applyFilter(List<? extends KpiFilterCriteria> filterList, KpiFilterHook hook) throws TechnicalException
    {
        for (KpiFilterCriteria criteria : filterList)
        {
            if (criteria.getBusinessEventClass() != null)
            {
                indexKpiMatch(criteria, hook);
            }
            else
            {

                fullKpiMatch(criteria, hook);
            }
        }

    }

    private void fullKpiMatch(KpiFilterCriteria criteria, KpiFilterHook hook) throws TechnicalException
    {
        synchronized (entryMap)
        {
            for (KpiSourceAbsolute entry : entryMap.values())
            {
                if (FilterMatcher.matches(entry.getKpiInstance(), criteria))
                {
                    hook.apply(entry, criteria);
                }
            }
        }
    }

    private void indexKpiMatch(KpiFilterCriteria criteria, KpiFilterHook hook) throws TechnicalException
    {
        // The criterion's business event class is looked up among the KPI class identifiers; an
        // unknown name, or a class with no sources, matches nothing.
        KpiClass kpiClass = kpiClasses.get(criteria.getBusinessEventClass());

        if (kpiClass == null)
        {
            return;
        }

        synchronized (entryMap)
        {
            List<KpiSourceAbsolute> data = kpiClassIndex.get(kpiClass);

            if (data == null)
            {
                return;
            }

            for (KpiSourceAbsolute entry : data)
            {
                if (FilterMatcher.matches(entry.getKpiInstance(), criteria))
                {
                    hook.apply(entry, criteria);
                }
            }
        }

    }

    @Override
    public List<KpiAbsolute> getSnapshot(List<KpiFilterCriteria> filterList) throws TechnicalException
    {
        // The hook gathers its results across all criteria before getResult is read.
        TimeLineSnapshotHook hook = new TimeLineSnapshotHook();

        applyFilter(filterList, hook);

        return hook.getResult();
    }

    public List<KpiAbsolute> getSnapshot(KpiFilterCriteria filter) throws TechnicalException
    {
        // Wraps the single criterion in a list and delegates to the list variant.
        List<KpiFilterCriteria> filterList = new ArrayList<KpiFilterCriteria>();
        filterList.add(filter);

        return getSnapshot(filterList);
    }

    /**
     * Copies the history's entries into a new list and tags the timeline with its KPI class's
     * sample rate.
     */
    public static KpiTimeLine createTimeLine(KpiInstance event, FixedSnapshotHistory series)
    {
        KpiTimeLine timeLine = new KpiTimeLine(event);

        List<KpiSnapshot> snapshots = new ArrayList<KpiSnapshot>();

        for (KpiSnapshot snapshot : series.getEntries())
        {
            snapshots.add(snapshot);
        }

        timeLine.setSampleRate(event.getKpiType().getSampleRate());
        timeLine.setSnapshotList(snapshots);

        return timeLine;
    }

    @Override
    public List<KpiTimeLine> getTimeLine(List<KpiRangeFilter> filterList) throws TechnicalException
    {
        // The hook groups the matched histories by KpiInstance, and each group becomes one
        // timeline.
        TimeLineHook hook = new TimeLineHook();

        List<KpiTimeLine> timeLines = new ArrayList<KpiTimeLine>();
        applyFilter(filterList, hook);

        for (Map.Entry<KpiInstance, FixedSnapshotHistory> entry : hook.getData().entrySet())
        {
            timeLines.add(createTimeLine(entry.getKey(), entry.getValue()));
        }

        return timeLines;
    }

    /**
     * With a non-zero write delay, including a negative one, the entry is only queued for
     * processRecordLog. With a delay of zero it is processed at once, and a failure is logged
     * rather than thrown.
     */
    public void onValueChanged(EvtKpiUpdateLog entry)
    {
        if (logWriteDelay != 0)
        {
            synchronized (updateSingleton)
            {
                if (!updateSingleton.contains(entry))
                {
                    updateLog.add(entry);
                    updateSingleton.add(entry);
                }
            }

            return;
        }

        RuntimeContextHandle handle = null;

        // A context is created only when none is active, and only that one is committed, rolled
        // back or closed here; an existing context is left to its owner.
        if (!RuntimeContext.isActive())
        {
            handle = RuntimeContext.createContext(false);
        }

        try
        {
            entry.process(this, kpiPersistence);

            if (handle != null)
            {
                handle.commit();
            }
        }
        catch (Exception e)
        {
            if (handle != null)
            {
                handle.rollback();
            }
            logger.log(Level.SEVERE, "Failed to save kpi record.", e);
        }
        finally
        {
            if (handle != null)
            {
                handle.close();
            }
        }
    }

    /**
     * Copies the queue and empties both the queue and the set in one locked step, so an entry
     * arriving afterwards is queued again for the next pass.
     */
    public LinkedList<EvtKpiUpdateLog> getAndResetSnapshot()
    {
        LinkedList<EvtKpiUpdateLog> result;

        synchronized (updateSingleton)
        {
            result = new LinkedList<EvtKpiUpdateLog>(updateLog);

            updateLog.clear();
            updateSingleton.clear();
        }

        return result;
    }

    /**
     * Processes the queued update log entries, each in its own context, once the write delay has elapsed.
     */
    public void processRecordLog()
    {
        // With a 2000 ms delay and the last pass at t=10000, calls before t=12000 return at once.
        if (lastLogWrite > System.currentTimeMillis() - logWriteDelay)
        {
            return;
        }

        RuntimeContextHandle handle = null;
        LinkedList<EvtKpiUpdateLog> workList = getAndResetSnapshot();

        while (workList.size() > 0)
        {
            // Entries are processed in queue order, each in its own context, so a failing entry is
            // rolled back and logged without affecting the rest; it is then dropped, not requeued.
            EvtKpiUpdateLog logRecord = workList.getFirst();

            handle = RuntimeContext.createContext(null, false);
            try
            {
                logRecord.process(this, kpiPersistence);
                handle.commit();
            }
            catch (Exception e)
            {
                handle.rollback();

                logger.log(Level.SEVERE, "Failed to process record log", e);
            }
            finally
            {
                handle.close();
            }

            workList.remove();
        }

        // The timestamp is taken after the pass, so the next delay counts from its end.
        lastLogWrite = System.currentTimeMillis();
    }

    /**
     * Cleanup aged kpi's.
     */
    public void checkKpiAging()
    {
        // Same gating as processRecordLog, using kpiCleanupDelay and lastKpiCleanup.
        if (lastKpiCleanup > System.currentTimeMillis() - kpiCleanupDelay)
        {
            return;
        }

        List<KpiSourceAbsolute> data = new ArrayList<KpiSourceAbsolute>();
        RuntimeContextHandle handle = null;
        Connection connection = null;

        // The sources are copied under the lock so releaseKpi, which takes the same lock, can run
        // for each one without iterating the live map.
        synchronized (entryMap)
        {
            data.addAll(entryMap.values());
        }

        for (KpiSourceAbsolute current : data)
        {
            // Each source gets its own context, and only sources that report isOveraged are
            // released; a failure is logged and the loop moves on.
            handle = RuntimeContext.createContext(null, false);

            try
            {
                if (current.isOveraged())
                {
                    // The context's JDBC connection is switched to auto-commit for releaseKpi and
                    // switched back afterwards; under standard JDBC its statements then commit one
                    // by one.
                    connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
                    connection.setAutoCommit(true);
                    releaseKpi(current);
                    connection.setAutoCommit(false);
                }

                handle.commit();
            }
            catch (Exception e)
            {
                handle.rollback();
                logger.log(Level.SEVERE, "Failed to cleanup kpi: " + current, e);
            }
            finally
            {
                handle.close();
            }
        }

        lastKpiCleanup = System.currentTimeMillis();
    }

    public void releaseService()
    {
    }

    @Override
    public void onUnDeploy(String scenario, DeploymentManager deploymentManager) throws EpiBaseException
    {
        // Releases every source whose SCENARIO dimension equals the undeployed scenario, deleting
        // its record and evicting it; the first exception stops the loop and propagates.
        List<KpiSourceAbsolute> scenarioKpi = getAllScenarioKPIs(scenario);

        for (KpiSourceAbsolute kpiInstance : scenarioKpi)
        {
            releaseKpi(kpiInstance);
        }
    }

    @Override
    public void startup(DeploymentManager deploymentManager) throws EpiBaseException
    {
        // The background handler is started with minDelayTime, the smaller of the positive
        // configured delays.
        logHandler = new KpiBackgroundHandler(this, minDelayTime);
        logHandler.start();

        TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        TimerService timerService = timerFactory.lookupService(QualityOfService.VOLATILE);

        // Each snapshot handler is initialised with this service, then registered as a repeating
        // job on the volatile timer service, using its sampling duration and its handler name as
        // the job name.
        for (KpiShapshotHandler handler : handlers)
        {
            handler.init(this);
            PeriodicallyTimer timing = new PeriodicallyTimer("", -1, handler.getSamplingDuration());
            timerService.registerTimerJob(new KpiTimerJob(handler.getHandlerName(), handler), timing);
        }
    }

    @Override
    public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException
    {
        TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        TimerService timerService = timerFactory.lookupService(QualityOfService.VOLATILE);

        // Timer jobs are removed by the same handler names used in startup.
        for (KpiShapshotHandler handler : handlers)
        {
            timerService.unRegisterTimerEvent(handler.getHandlerName());
        }

        if (logHandler != null)
        {
            // The field is cleared so that a later startup creates a fresh background handler.
            logHandler.shutdown();
            logHandler = null;
        }

    }

    // #################################################################################################################
    // # Alert implementation

    public String getVariableSourceId()
    {
        // This and the alert methods that follow only forward to the handler created in
        // loadConfiguration.
        return alertHandler.getVariableSourceId();
    }

    public List<VariableDecl> getVariablesDeclarations()
    {
        return alertHandler.getVariablesDeclarations();
    }

    public List<String> getAllowedValues(VariableReference variableReference, VariablePropertyDef queryProperty) throws EpiBaseException
    {
        return alertHandler.getAllowedValues(variableReference, queryProperty);
    }

    public void subscribe(AlertSubscriber subscriber, Set<VariableReference> variableRefs)
    {
        alertHandler.subscribe(subscriber, variableRefs);
    }

    public void unsubscribe(AlertSubscriber subscriber)
    {
        alertHandler.unsubscribe(subscriber);
    }

    public void resendEvents()
    {
        alertHandler.resendEvents();
    }

    public void onKpiInstanceChange(KpiSourceAbsolute source)
    {
        alertHandler.onKpiInstanceChange(source);
    }

    public Collection<BusinessEventType> getBussinessEventTypes()
    {
        // Returns the map's live values view rather than a copy.
        return eventTypes.values();
    }

    public void onEventOccured(BusinessEventHandle eventHandle) throws EpiBaseException
    {
        alertHandler.onBusinessEventOccured(eventHandle);
    }

    public void initializeKPIInstance(String kpiType, long initValue, KpiDimensionValue... values) throws EpiBaseException
    {
        // The class is looked up without validation. Unlike obtainHandle, no extended dimensions
        // are appended before the source is fetched or created. The source's value is then reset
        // and initValue is fed to it as one event.
        KpiClass kpiClass = kpiClasses.get(kpiType);
        KpiInstance kpiInstance = new KpiInstance(kpiClass, values);

        KpiSourceAbsolute kpiSource = getOrCreateKpiData(kpiInstance);
        kpiSource.resetKpiValue();

        kpiSource.onEventOccured(initValue);
    }
}
