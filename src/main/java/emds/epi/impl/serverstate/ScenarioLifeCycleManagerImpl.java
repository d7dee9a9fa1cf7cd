package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.decl.server.deployment.ScenarioLifeCycleManager;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the lifecycle jobs, each in a runtime context of its own: on one worker thread in the
 * asynchronous mode, on the registering thread in the synchronous one. A job waiting to run may
 * hold back the deployment of a scenario.
 */
public class ScenarioLifeCycleManagerImpl implements ScenarioLifeCycleManager {

    private static final Logger logger = Logger.getLogger("emds.runtime.deployment");

    private final List<LifeCycleJob> pending = new CopyOnWriteArrayList<LifeCycleJob>();
    private final AtomicLong jobCounter = new AtomicLong();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile int mode = MODE_ASYNCHRONOUS;

    public void setOperationMode(int mode) {
        this.mode = mode;
    }

    public void registerLifeCycleJob(LifeCycleJob job) throws EpiBaseException {
        job.setJobIdentifier("JOB" + jobCounter.incrementAndGet());
        if (mode == MODE_SYNCHRONOUS) {
            run(job);
        } else {
            pending.add(job);
            Runnable start = () -> worker.execute(() -> {
                try {
                    run(job);
                } catch (EpiBaseException e) {
                    logger.log(Level.SEVERE, "Lifecycle job " + job.getJobIdentifier() + " failed", e);
                } finally {
                    pending.remove(job);
                }
            });
            if (RuntimeContext.isActive()) {
                // the job works on what the registering transaction changes: it starts when that ends
                RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
                    public void close() {
                        start.run();
                    }
                });
            } else {
                start.run();
            }
        }
    }

    private void run(LifeCycleJob job) throws EpiBaseException {
        RuntimeContext.executeWithStandardException(() -> job.executeJob());
    }

    /**
     * @throws TechnicalException with the reasons of the waiting jobs that hold the deployment back
     */
    void checkDeploymentPossible(String scenarioId) throws EpiBaseException {
        List<String> reasons = new ArrayList<String>();
        for (LifeCycleJob job : pending) {
            if (!job.isDeploymentPossible(scenarioId, reasons)) {
                throw new TechnicalException("Scenario " + scenarioId + " cannot be deployed now: " + reasons, false);
            }
        }
    }

    void shutdown() {
        worker.shutdown();
    }
}
