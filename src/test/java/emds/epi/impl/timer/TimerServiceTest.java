/*
 * Checks that a volatile timer service runs a periodic job again and again while each run can look
 * up the runtime context's database connection, stops it once it is unregistered, and removes a
 * job whose run throws after that single run. The nested job counts its runs in an atomic counter
 * and a latch of two; the test waits on the latch for the working job and polls the service for
 * the failing one.
 */
package emds.epi.impl.timer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.TestServer;
import emds.epi.impl.context.RuntimeContext;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerServiceTest {

    private static class CountingJob implements TimerJob {
        final String id = TimerJobIDGenerator.generateID("TEST_");
        final AtomicInteger runs = new AtomicInteger();
        /**
         * A count of two means the wait below succeeds only after at least two runs, so a job that
         * ran just once would fail the test.
         */
        final CountDownLatch twice = new CountDownLatch(2);
        final boolean fail;

        CountingJob(boolean fail) {
            this.fail = fail;
        }

        public String getIdentifier() {
            return id;
        }

        public String getDescription() {
            return "test job";
        }

        public void execute() throws EpiBaseException {
            // This lookup comes before any counting, so if it throws, the run is not counted and
            // the latch wait times out.
            RuntimeContext.obtainContext().getContextObject(RuntimeContext.DATABASECONTEXT, Connection.class);
            runs.incrementAndGet();
            twice.countDown();
            if (fail) {
                // Thrown after counting, so the failing job's one run is still recorded in runs.
                throw new TechnicalException("fails", false);
            }
        }

        public boolean reExecuteOnError() {
            return false;
        }

        public boolean isBoundToOriginalNode() {
            return false;
        }

        public String inferTargetNode() {
            return null;
        }

        public boolean isGloballyUniqueTimer() {
            return false;
        }
    }

    @Test
    public void periodicJobRunsInAContextUntilUnregistered() throws Exception {
        // Called only for its side effect; its result is not used.
        TestServer.get();
        TimerService timers = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class)
                .lookupService(QualityOfService.VOLATILE);
        CountingJob job = new CountingJob(false);
        timers.registerTimerJob(job, new PeriodicallyTimer("test", -1, new Duration(20, TimeUnit.MILLISECOND)));
        assertTrue(timers.checkJobExistence(job.getIdentifier()));
        // With a 20 ms period, two runs need about 40 ms, well inside the 5 second bound.
        assertTrue(job.twice.await(5, java.util.concurrent.TimeUnit.SECONDS));
        timers.unRegisterTimerEvent(job.getIdentifier());
        assertFalse(timers.checkJobExistence(job.getIdentifier()));

        CountingJob failing = new CountingJob(true);
        timers.registerTimerJob(failing, new PeriodicallyTimer("test", -1, new Duration(20, TimeUnit.MILLISECOND)));
        // Polls at most 250 times 20 ms, about 5 seconds, and stops early once the service no
        // longer knows the job.
        for (int i = 0; i < 250 && timers.checkJobExistence(failing.getIdentifier()); i++) {
            Thread.sleep(20);
        }
        assertFalse(timers.checkJobExistence(failing.getIdentifier()));
        assertTrue(failing.runs.get() == 1);
    }
}
