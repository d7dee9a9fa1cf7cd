/*
 * Routes published events to configured processors, either synchronously in the caller or through
 * a shared queue. Synchronous ("synchron") processors run directly in publishEvent. The other
 * processors receive a persisted EventInfoRecord that is put on enforcedEvents, either at once for
 * enforced events or when the caller's RuntimeContext commits. getNextEventRecord serves due retry
 * records before queued ones, process runs a record and deletes its persisted copy on success, and
 * onErrorOccured parks failed records in errorEvents until they reach 10 retries.
 * loadConfiguration must run first: it loads persistence and processors, starts the jobs and then
 * refills the queue from persisted records.
 */
package emds.epi.impl.event;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.EventSourceInfo;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventInfoHelper;
import emds.epi.decl.server.event.EventProcessor;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventServiceImpl implements EventService, EventClient
{
    private static Logger logger = Logger.getLogger("emds.runtime.event");

    private static final String MODE_SYNCHRON = "synchron";

    private static final String ELEMENT_PROCESSOR = "processor";

    private static final String ATTRIBUTE_GROUP = "group";
    private static final String ATTRIBUTE_MODE = "mode";
    private static final String ATTRIBUTE_THREAD = "thread";
    private static final String ATTRIUBTE_LIMIT = "limit";

    private static final String ELEMENT_PERSISTENCE = "persistence";

    /**
     * Asynchronous processors keyed by trimmed group name; a processor listed for several groups
     * appears in each of those lists.
     */
    private Map<String, List<EventProcessor>> eventProcessors = new HashMap<String, List<EventProcessor>>();
    /**
     * Processors configured with mode "synchron", run by processInline in the publishing thread.
     */
    private Map<String, List<EventProcessor>> eventProcessorsInline = new HashMap<String, List<EventProcessor>>();
    /**
     * Each processor under its getName(), used for lookup by name and for release at shutdown.
     */
    private Map<String, EventProcessor> eventProcessorsByName = new HashMap<String, EventProcessor>();
    private List<EventProcessingJob> eventProcessJob = new ArrayList<EventProcessingJob>();

    /**
     * Number of processing jobs started by loadConfiguration; the "thread" attribute overrides the
     * default of 3, and configured values below 1 become 2.
     */
    private int eventThread = 3;

    /**
     * Pending records shared by every job; the same instance is filled from persisted files by
     * loadAll. As an unbounded LinkedBlockingQueue, put does not block.
     */
    private LinkedBlockingQueue<EventInfoRecord> enforcedEvents = new LinkedBlockingQueue<EventInfoRecord>();

    /**
     * Failed records waiting for a retry, with the earliest next schedule time at the head;
     * PriorityQueue is not thread-safe, so every access synchronizes on this queue.
     */
    private PriorityQueue<EventInfoRecord> errorEvents = new PriorityQueue<EventInfoRecord>(100,
            EventServiceImpl.timeComperator);

    /**
     * Set by loadConfiguration; every publish, process and failure path dereferences it.
     */
    private EventPersistence eventPersistence = null;

    /**
     * Queue size above which new SystemEvents are logged and dropped; the default is 20000 and
     * configured values below 500 become 500. Other event types ignore it.
     */
    private int limit = 20000;

    /**
     * Runs the synchronous processors for the event's target in registration order, inside the
     * caller's own context. The first exception propagates and the remaining processors do not
     * run; with no processors nothing happens.
     */
    public void processInline(Event event) throws EpiBaseException
    {

        List<EventProcessor> processors = getEventProcessors(true, event.getEventTarget());

        if (processors == null || processors.size() == 0) return;

        for (EventProcessor eventProcessor : processors)
            eventProcessor.processEvent(event);
    }

    /**
     * Processes an event from the event pool with every processor that has
     * not yet processed it
     * 
     * @param inline
     * @param eventInfoRecord
     * @throws EpiBaseException
     */
    public void process(boolean inline, EventInfoRecord eventInfoRecord) throws EpiBaseException
    {
        Event event = eventInfoRecord.getEvent();
        // Null when no processor of this kind is registered for the target.
        List<EventProcessor> processors = getEventProcessors(inline, event.getEventTarget());

        if (processors == null) return;

        for (EventProcessor eventProcessor : processors)
        {

            // Processors that succeeded in an earlier attempt are skipped, so a retry runs only
            // the ones that failed or were never reached.
            if (eventInfoRecord.isProcessed(eventProcessor.getName()))
                continue;

            // Each processor gets its own context, so rolling back one processor does not undo
            // work already committed by another.
            RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
            try
            {
                eventProcessor.processEvent(eventInfoRecord.getEvent());
                // The mark is set only when processEvent returns and the context commits; a failing
                // processor stays unmarked and runs again on retry.
                contextHandle.commit();
                eventInfoRecord.setProcessed(eventProcessor.getName());
            }
            catch (Exception e)
            {
                contextHandle.rollback();
                eventInfoRecord.incrementRetries();
                // Set the next schedule to 10 seconds to avoid endless
                // processing if the next processor fails
                eventInfoRecord.setNextExecution(10000);
                // Saved as enforced so the new retry count and the processed marks reach disk at
                // once, independent of the context that was just rolled back.
                eventPersistence.saveEventRecord(eventInfoRecord, true);

                // Processors after the failing one are not run in this pass; they run when the
                // record is retried.
                if (e instanceof EpiBaseException) throw (EpiBaseException) e;

                throw new TechnicalException(LocalizedStringRepository.get("exception.event_processing_failed"), e,
                        true);
            }
            finally
            {
                contextHandle.close();
            }
        }
    }

    /**
     * Runs asynchronous processors first, then synchronous ones when the record requires it;
     * publishEventEnforced never calls processInline, so this is where they run. An exception in
     * either pass skips deleteEventRecord, which keeps the persisted file.
     */
    public void process(EventInfoRecord eventInfoRecord) throws EpiBaseException
    {
        process(false, eventInfoRecord);
        if (eventInfoRecord.isRequiresInline()) process(true, eventInfoRecord);

        eventPersistence.deleteEventRecord(eventInfoRecord);
    }

    private boolean hasProcessor(boolean inline, Event event)
    {
        List<EventProcessor> processors = getEventProcessors(inline, event.getEventTarget());

        if (processors == null || processors.size() == 0) return false;
        return true;
    }

    @Override
    public void publishEvent(Event event) throws EpiBaseException
    {
        // Synchronous processors run before anything is queued; if one throws, the event is
        // neither persisted nor queued.
        processInline(event);

        // No processor is registered to process the event so skip it
        if (!hasProcessor(false, event)) return;

        final EventInfoRecord eventRecord = new EventInfoRecord(event, false);
        
        // Only SystemEvents are limited, and the test is strictly greater: with limit 20000, 20001
        // queued records reject the event, while 20000 do not.
        if(event instanceof SystemEvent && this.enforcedEvents.size() > limit)
        {
        	writeRecordToLogFile(eventRecord, new TechnicalException("Reached queue limit for system events",false));
        	return;
        }
        
        IdentityService identityService = ServiceRegistry.getServiceInstance(
                "IdentityService", IdentityService.class);
        // The identifier also names the persisted file, so it must be set before saveEventRecord.
        eventRecord.setIdentifier(identityService.getStrategy("LOCALIDENT").getStringIdentifier("EVENT", "EVT_"));
        // Not enforced, so persistence finalizes the file only when the current context commits.
        eventPersistence.saveEventRecord(eventRecord, false);
        // The record reaches the queue only when the caller's context commits; on rollback it is
        // never queued.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            @Override
            public void commit() throws EpiBaseException
            {
                try
                {
                    enforcedEvents.put(eventRecord);
                }
                catch (InterruptedException e)
                {
                    LogHelper.logError("Failed to add event to event queue", e);
                }
            }
        });
    }

    /**
     * Returns a due retry record first, otherwise waits up to one second for a queued record.
     * Returns null on timeout or interruption, so callers must handle null.
     */
    public EventInfoRecord getNextEventRecord()
    {
        // Check if a record with an expired schedule time is in the error
        // handling queue

        synchronized (errorEvents)
        {
            // Only the head is checked: it has the earliest schedule time, so if it is not due, no
            // other retry record is either.
            if (errorEvents.size() > 0 && errorEvents.peek().getNextScheduleTime() < System.currentTimeMillis())
                return errorEvents.poll();
        }

        try
        {
            // If there is no error event wait at most one second and return
            // the
            // next event
            return this.enforcedEvents.poll(1000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            return null;
        }
    }

    /**
     * Builds one multi-line log entry containing the event's toString and the stack trace. The
     * exclusion line appears at 10 or more retries, the same threshold onErrorOccured uses.
     */
    private void writeRecordToLogFile(EventInfoRecord eventRecord, Throwable errorOccured)
    {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);

        printer.println("An error during event processing occured");
        if (eventRecord.getRetries() >= 10)
        {
            printer.println("Event will be excluded from further processing");
        }
        printer.println("=[Details]=============================================================");
        printer.println(eventRecord.getEvent());
        errorOccured.printStackTrace(printer);
        printer.println("=[Details]=============================================================");
        printer.println();
        printer.close();

        LogHelper.logError(writer.toString());
    }

    /**
     * A record with 9 retries is put back for a later attempt, while one with 10 is only logged;
     * the persisted file is not deleted here.
     */
    public void onErrorOccured(EventInfoRecord eventRecord, Throwable errorOccured) throws InterruptedException
    {
        this.writeRecordToLogFile(eventRecord, errorOccured);
        if (eventRecord.getRetries() < 10)
        {
            synchronized (errorEvents)
            {
                errorEvents.add(eventRecord);
            }
        }
    }

    public void loadConfiguration(ConfigurationElement element) throws Exception
    {
        ConfigurationElement persistence = element.getChild(ELEMENT_PERSISTENCE);
        if (persistence == null)
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.element_persistence_not_configured_for_event_service"));

        // Creates the persistence from the same "persistence" child whose presence was just
        // checked.
        this.eventPersistence = ClassLoaderHelper.loadTypedClassFromConfiguration(
                element.getChild(ELEMENT_PERSISTENCE), EventPersistence.class);

        for (ConfigurationElement processor : element.getChildElements(ELEMENT_PROCESSOR))
        {
            // The group may list several targets separated by commas; for example "orders, system"
            // registers the processor under "orders" and "system".
            String eventTarget = processor.getAttribute(ATTRIBUTE_GROUP);
            EventProcessor eventProcessor = ClassLoaderHelper.loadTypedClassFromConfiguration(processor,
                    EventProcessor.class);
            boolean isInline = false;

            for (String target : eventTarget.split(","))
            {
                // The mode is the same for every target of this element, and only the exact value
                // "synchron" selects the inline map.
                if (processor.hasAttribute(ATTRIBUTE_MODE))
                {
                    String mode = processor.getAttribute(ATTRIBUTE_MODE);
                    if (mode.equals(MODE_SYNCHRON)) isInline = true;
                }
                registerProcessor(target.trim(), isInline, eventProcessor);
            }

            // This check runs after the processor was added to its group lists; a duplicate name
            // aborts loadConfiguration with a ConfigurationException.
            if (eventProcessorsByName.containsKey(eventProcessor.getName()))
                throw new ConfigurationException(LocalizedStringRepository.get(
                        "exception.name_of_event_processor_is_not_unique:_{0}", eventProcessor.getName()));

            eventProcessorsByName.put(eventProcessor.getName(), eventProcessor);
        }

        if (element.hasAttribute(ATTRIBUTE_THREAD))
        {
            // A non-numeric value throws NumberFormatException out of loadConfiguration.
            this.eventThread = Integer.parseInt(element.getAttribute(ATTRIBUTE_THREAD));

            // Fall back to 2 threads if less than one is configured
            if (this.eventThread < 1) this.eventThread = 2;
        }
        
        if (element.hasAttribute(ATTRIUBTE_LIMIT))
        {
            this.limit = Integer.parseInt(element.getAttribute(ATTRIUBTE_LIMIT));

            // Set at least to 500 events
            if (this.limit < 500) this.limit = 500;
        }

        // Create x processing jobs and start them
        for (int i = 0; i < this.eventThread; i++)
            this.eventProcessJob.add(new EventProcessingJob(this, this.enforcedEvents));

        // Jobs start before loadAll fills the queue, so persisted records become available as soon
        // as they are added.
        for (EventProcessingJob job : this.eventProcessJob)
            job.start();

        // Reloads records persisted by earlier runs that were never deleted, including failed
        // ones.
        this.eventPersistence.loadAll(this.enforcedEvents);
    }

    private Map<String, List<EventProcessor>> getProcessors(boolean inline)
    {
        return inline ? eventProcessorsInline : eventProcessors;
    }

    /**
     * Creates a target's list on first use. The same processor registered twice for one target
     * appears twice and runs twice.
     */
    private void registerProcessor(String target, boolean isInline, EventProcessor eventProcessor)
            throws ConfigurationException
    {
        List<EventProcessor> processorList = null;
        Map<String, List<EventProcessor>> procMap = getProcessors(isInline);

        logger.log(Level.CONFIG, "Registering event processor {0} for group {1}", new Object[] {
                eventProcessor.getName(), target });

        if (procMap.containsKey(target))
            processorList = procMap.get(target);
        else
        {
            processorList = new ArrayList<EventProcessor>();
            procMap.put(target, processorList);
        }

        processorList.add(eventProcessor);
    }

    /**
     * Registration outside the configuration. The by-name map keeps only the last processor with a
     * given name, while the group lists keep every registration.
     */
    public void registerEventProcessor(String target, boolean isInline, EventProcessor eventProcessor)
            throws ConfigurationException
    {
        registerProcessor(target.trim(), isInline, eventProcessor);
        eventProcessorsByName.put(eventProcessor.getName(), eventProcessor);
    }

    /**
     * Returns the live registry list, or null if no processor is registered for the target.
     */
    public List<EventProcessor> getEventProcessors(boolean inline, String target)
    {
        if (inline) return eventProcessorsInline.get(target);
        return eventProcessors.get(target);
    }

    @Override
    public EventClient getEventClient()
    {
        // The service acts as its own client.
        return this;
    }

    @Override
    public void publishEventEnforced(Event event)
    {
        // Unlike publishEvent, this runs no synchronous processors and does not check for
        // registered processors. The record is saved and queued at once, outside any transaction,
        // and failures are logged, not thrown.
        final EventInfoRecord eventRecord = new EventInfoRecord(event, true);

        if(event instanceof SystemEvent && this.enforcedEvents.size() > limit)
        {
        	writeRecordToLogFile(eventRecord, new TechnicalException("Reached queue limit for system events",false));
        	return;
        }
        
        IdentityService identityService = ServiceRegistry.getServiceInstance(
                "IdentityService", IdentityService.class);
        
        try
        {
            eventRecord.setIdentifier(identityService.getStrategy("LOCALIDENT").getStringIdentifier("EVENT", "EVT_"));
            eventPersistence.saveEventRecord(eventRecord, true);
            this.enforcedEvents.put(eventRecord);
        }
        catch (Exception e)
        {
            LogHelper.logError("Failed to add event to event queue", e);
        }
    }

    /**
     * Stops the jobs, then releases the processors; queued records remain only in their persisted
     * files.
     */
    public void releaseService()
    {
        // Jobs are stopped before the processors they call are released.
        for (EventProcessingJob job : this.eventProcessJob)
            job.stopProcessing();
        for (EventProcessor eventProcessor : this.eventProcessorsByName.values())
            eventProcessor.release();
    }

    @Override
    public EventProcessor getEventProcessor(String name)
    {
        return this.eventProcessorsByName.get(name);
    }

    /**
     * Orders by the sign of the schedule-time difference; for example, 5000 against 3000 gives 1,
     * so the record at 3000 is polled first.
     */
    static final Comparator<EventInfoRecord> timeComperator = new Comparator<EventInfoRecord>() {

        public int compare(EventInfoRecord first, EventInfoRecord second)
        {
            long result = first.getNextScheduleTime() - second.getNextScheduleTime();
            if (result > 0) return 1;
            if (result < 0) return -1;
            return 0;
        }
    };

    /**
     * Delegates to the EventInfoHelper singleton.
     */
    public List<EventSourceInfo> getEventSources()
    {
        EventInfoHelper eventInfoHelper = EventInfoHelper.getInstance();

        return eventInfoHelper.getEventSources();
    }
}
