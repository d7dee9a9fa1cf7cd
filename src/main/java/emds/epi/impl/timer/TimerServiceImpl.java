/*
 * Schedules timer jobs on a shared pool of daemon threads and tracks each by its identifier in a
 * concurrent map of futures. Registering replaces any job with the same identifier, then schedules
 * a task that on each tick asks the timer whether it is due, counts due runs against the timer's
 * count and runs the job. The task removes and cancels itself once the count is used up or a
 * failed job refuses another run. loadConfiguration must run before registerTimerJob, since the
 * executor is created there.
 */
package emds.epi.impl.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The timer service: runs each registered job every interval of its timer, each run in a runtime
 * context of its own that is committed when the job ends normally and rolled back when it fails.
 * Jobs live in memory, so every quality of service is served by the same service.
 */
public class TimerServiceImpl implements TimerFactory, TimerService {

    private static final Logger logger = Logger.getLogger("emds.runtime.timer");

    private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    private ScheduledExecutorService executor;

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        final AtomicInteger threads = new AtomicInteger();
        // Pool size comes from the attribute threads, default 2; a non-numeric value makes
        // parseInt throw NumberFormatException out of loadConfiguration. Daemon threads do not
        // keep the JVM alive.
        executor = Executors.newScheduledThreadPool(Integer.parseInt(configurationElement.getAttribute("threads", "2")),
                runnable -> {
                    Thread thread = new Thread(runnable, "timer-" + threads.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
    }

    public void releaseService() {
        executor.shutdownNow();
        jobs.clear();
    }

    public TimerService lookupService(QualityOfService qualityOfService) {
        return this;
    }

    public void registerTimerJob(final TimerJob job, final PeriodicallyTimer timer) throws EpiBaseException {
        final String identifier = job.getIdentifier();
        // Cancels any earlier job with this identifier first, so registering again replaces it
        // instead of running both.
        unRegisterTimerEvent(identifier);
        // Clamped to at least 1 ms because scheduleWithFixedDelay rejects a delay of zero or less;
        // an interval of 0 ms becomes 1 ms.
        final long interval = Math.max(1L, timer.getInterval().getMillis());
        final AtomicInteger runs = new AtomicInteger();
        Runnable run = new Runnable() {
            public void run() {
                if (!timer.isDue(Calendar.getInstance())) {
                    return;
                }
                // A negative count means no limit. With count 3, due ticks 1 to 3 run the job and
                // the fourth finds runs at 4 > 3, so it removes the job: it runs exactly count
                // times.
                if (timer.getCount() >= 0 && runs.incrementAndGet() > timer.getCount()) {
                    remove(identifier);
                    return;
                }
                if (!runInContext(job)) {
                    remove(identifier);
                }
            }
        };
        // Fixed delay: each tick starts interval ms after the previous one finishes, so a slow job
        // never overlaps itself.
        jobs.put(identifier, executor.scheduleWithFixedDelay(run, interval, interval, TimeUnit.MILLISECONDS));
        logger.info("Timer job " + identifier + " registered, every " + interval + " ms");
    }

    /**
     * @return false when the job failed and wants no further run
     */
    private static boolean runInContext(TimerJob job) {
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            job.execute();
            handle.commit();
            return true;
        } catch (Exception e) {
            handle.rollback();
            logger.log(Level.SEVERE, "Timer job " + job.getIdentifier() + " (" + job.getDescription() + ") failed", e);
            return job.reExecuteOnError();
        } finally {
            handle.close();
        }
    }

    private void remove(String identifier) {
        // cancel(false) lets a run already in progress finish; a run that is not due or that
        // removes itself simply ends.
        ScheduledFuture<?> future = jobs.remove(identifier);
        if (future != null) {
            future.cancel(false);
        }
    }

    public boolean checkJobExistence(String identifier) {
        return jobs.containsKey(identifier);
    }

    public void unRegisterTimerEvent(String identifier) {
        remove(identifier);
    }
}
