package emds.epi.impl.event;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * EventProcessingJob is a thread that takes out the events and submit them to the event service for processing;
 * 
 */
public class EventProcessingJob extends Thread
{
    /**
     * Boolean to get out the loop
     */
    private volatile boolean isRunning = true;
    
    private EventServiceImpl eventService = null;
    
    /**
     * Constructor
     * 
     * @param eventService
     * @param enforcedEvents
     *            A concurrent queue
     */
    public EventProcessingJob(EventServiceImpl eventService, LinkedBlockingQueue<EventInfoRecord> enforcedEvents)
    {
        this.eventService = eventService;
        setName("EventProcessJob");
    }
    
    /**
     * Process the event in the queue
     */
    @Override
    public void run()
    {
        EventInfoRecord record = null;
        // After stopProcessing the loop goes on while the last fetch returned a record. Pending
        // records are therefore drained before the thread ends.
        while (isRunning || (record != null))
        {
            try
            {
                // Get the next entry
                record = eventService.getNextEventRecord();
                if (record != null)
                {
                    try
                    {
                        eventService.process(record);
                    }
                    catch (Throwable e)
                    {
                        eventService.onErrorOccured(record, e);
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
        }
        
    }
    
    /**
     * Set the boolean isRunning to false, to stop the thread
     */
    public void stopProcessing()
    {
        isRunning = false;
        interrupt();
        try
        {
            // Waits at most 3 seconds, so the thread may still be draining records after this
            // returns.
            join(3000);
        }
        catch (InterruptedException e)
        {
        }
    }
}
