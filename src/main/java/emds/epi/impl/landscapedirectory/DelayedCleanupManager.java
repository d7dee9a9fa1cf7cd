package emds.epi.impl.landscapedirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *This class is responsible for cleaning up resources in the background. It does
 *this in a background thread and allows for further objects to be added
 *asynchronously, i.e. without waiting for the deletions to happen.
 */
public class DelayedCleanupManager {
    
    private static Logger logger=
      Logger.getLogger(DelayedCleanupManager.class.getName());
    
    private static volatile DelayedCleanupManager instance;
    
    /**
     * One queue is shared by all worker threads of this instance. Any idle thread may take the
     * next job.
     */
    private BlockingQueue<DelayedCleanupJob> pendingJobs;
    private List<DelayedCleanupThread> releaseThreads;
    /**
     * Milliseconds since a worker picked up its job after which it counts as blocking and is
     * dropped.
     */
    static final long MAX_WAIT_TIME = 60000;
    private int threadCount = 0;
    
    /**
     * Aborts this instance's workers and forgets the instance. The next getInstance creates a
     * fresh queue, so jobs still queued here are never run by it.
     */
    public static void  resetToInitialState() {
        synchronized (DelayedCleanupManager.class) {
            if (instance != null) {
                instance.releaseRessources();
                instance = null;
            }
        }
    }
    
    private void releaseRessources() {
        for (DelayedCleanupThread cleanupThread : releaseThreads) {
            cleanupThread.abortThread();
        }
    }
    
    public static DelayedCleanupManager getInstance() {
        DelayedCleanupManager result = instance;
        if (result == null) {
            synchronized (DelayedCleanupManager.class) {
                result = instance;
                if (result == null) {
                    result = new DelayedCleanupManager();
                    instance = result;
                }
            }
        }
        return result;
    }
    
    public DelayedCleanupManager() {
        pendingJobs = new LinkedBlockingQueue<DelayedCleanupJob>();
        releaseThreads = new ArrayList<DelayedCleanupThread>();
        createCleanupThread();
    }
    
    /**
     * At most 10 workers exist at once. When the cap is reached, no thread is added, but queued
     * jobs stay for the existing workers. threadCount only grows, so thread names stay unique even
     * after removals.
     */
    public synchronized void createCleanupThread() {
        // there should never have been that many
        if (releaseThreads.size() >= 10) {
            logger.log(Level.WARNING,
                       "Number of ressource cleanup threads exceeds the limit of 10. Are there pending resource cleanups??");
            return;
        } else {
            logger.log(Level.WARNING,
                       "Creating another cleanup thread");
            DelayedCleanupThread thread = 
                new DelayedCleanupThread(pendingJobs, threadCount++);
            releaseThreads.add(thread);
            thread.setDaemon(true);
            thread.start();
        }
    }
    
    /**
     * Counts idle workers under the lock before queueing the job. A new worker is started only if
     * all of them were busy, for example 3 threads with 3 active jobs.
     */
    public void releaseRessources(ManagedConnectionFactory connectionFactory) {
        // check for an active thread...
        int activeThreadSize;
        synchronized (this) {
            activeThreadSize = releaseThreads.size();
            // decrease the number of instances for each active job...
            for (DelayedCleanupThread thread : releaseThreads) {
                if (thread.isThreadActive()) {
                    activeThreadSize--;
                }
            }
           
        }
        pendingJobs.add(new DelayedCleanupJob(connectionFactory));
        // create a new thread if no one is idle
        if (activeThreadSize == 0) {
           createCleanupThread();
        }
        // Runs on every enqueue, so stuck workers are only found when new work arrives.
        checkAndTerminateBlockingThreads();
    }
    
    /**
     * Makes a check for all threads if they are perhaps blocking.
     * It may happen that within the
     * cleanup code an endless loop is introduced and the thread is
     * not able to cleanup further objects.
     */
    private void checkAndTerminateBlockingThreads() {
        // Aborted threads leave the list at once. This frees slots under the cap of 10 even if the
        // thread is still stuck inside its job.
        synchronized (this) {
            List<DelayedCleanupThread> blockingThreads = new ArrayList<DelayedCleanupThread>();
            for (int i = 0; i < releaseThreads.size(); i++) {
                DelayedCleanupThread thread = releaseThreads.get(i);
                if (thread.isThreadBlocking(MAX_WAIT_TIME)) {
                    blockingThreads.add(thread);
                }
            }
            // now abort each blocking thread... we need to do this in
            //two loops because removing threads from the list while
            //iterating over it would confuse the iterator.
            for (DelayedCleanupThread thread : blockingThreads) {
                logger.log(Level.WARNING,
                           "Removing cleanup thread due to blocking "+thread.getName());
                thread.abortThread();
                releaseThreads.remove(thread);
            }
        }
    }
    
    public int getPendingJobs() {
        return pendingJobs.size();
    }
    
    public int getActiveCleanupThreads() {
        return releaseThreads.size();
    }
    
}
