package emds.epi.impl.landscapedirectory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *This is a thread that checks for pending cleanup jobs
 *and then releases the provided object, i.e. removes open transactions...
 */
public class DelayedCleanupThread extends Thread {

    private static Logger logger =
        Logger.getLogger(DelayedCleanupThread.class.getName());

    private BlockingQueue<DelayedCleanupJob> pendingJobs;
    
    private int identifier;
    private volatile DelayedCleanupJob activeJob;
    private volatile long activeJobStart;
    private volatile boolean running=true;

    public DelayedCleanupThread(BlockingQueue<DelayedCleanupJob> pendingJobs, int identifier) {
        this.pendingJobs = pendingJobs;
        this.identifier = identifier;
    }
    
    /**
     * True only while a job is being processed. The worker clears activeJob before each poll.
     */
    public boolean isThreadActive() {
        return (activeJob != null);
    }
    
    /**
     * False for an idle worker. Otherwise compares the time since the worker picked up the job,
     * not since it was queued. For example, a job picked up 70000 ms ago exceeds 60000.
     */
    public boolean isThreadBlocking(long blockingTime) {
        DelayedCleanupJob job = activeJob;
        if (job == null) {
            return false;
        } else {
            return (System.currentTimeMillis() - activeJobStart > blockingTime);
        }
    }
    
    /**
     * Clears the flag before interrupting, so the InterruptedException from poll ends the loop
     * instead of repeating it. A job that ignores interrupts keeps the thread alive until it
     * returns.
     */
    public void abortThread() {
        running=false;
        interrupt();
    }

    public void run() {
        setName("DelayedCleanupThread-"+identifier);
        while(running) {
            try {
                // wait up to a second for the next job, then check again
                // whether the thread is still running.
                activeJob=null;
                // The one-second timeout makes the loop recheck running at least once a second
                // when the queue is empty.
                DelayedCleanupJob job = pendingJobs.poll(1000, TimeUnit.MILLISECONDS);
                activeJobStart = System.currentTimeMillis();
                activeJob = job;
                if (activeJob != null) {
                    LandscapeDirectoryImpl.freeRessources(activeJob.getConnectionFactory());
                }
            }catch(Exception e) {
                logger.log(Level.WARNING,
                           "Failed to release landscape ressources. ", e);
            }
        }
        logger.log(Level.INFO, "Stopping worker thread");
    }
}
