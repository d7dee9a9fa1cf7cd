/*
 * Adapts a house keeping job to the timer service. On each tick it skips the run while the server
 * is starting, asks the owning service to mark the job name as running, and hands the job to its
 * execution strategy. setHouseKeepingJob can swap the wrapped job during a reload while the
 * wrapper stays registered.
 */
package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.housekeeping.HouseKeepingJob;
import emds.epi.decl.server.housekeeping.JobExecutionStrategy;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.timer.TimerJob;
import emds.util.Duration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HouseKeepingTimerJob implements TimerJob {

	private static Logger logger = Logger.getLogger("emds.runtime.housekeeping");

	private static final long serialVersionUID = 1L;
	
	/** the job started by this wrapper class */ 
	private HouseKeepingJob houseKeepingJob;
	private HouseKeepingImpl houseKeepingService;

	public HouseKeepingTimerJob(HouseKeepingJob houseKeepingJob, HouseKeepingImpl houseKeepingService) {

		this.houseKeepingJob = houseKeepingJob;
		this.houseKeepingService = houseKeepingService;
	}
	
	public void setHouseKeepingJob(HouseKeepingJob houseKeepingJob) {
		this.houseKeepingJob = houseKeepingJob;
	}

	/**
	 * This class does not override hashCode, so the identity hash is appended, giving
	 * "HouseKeeping.<name>.<hash>". Two wrappers for the same name get different identifiers.
	 * Swapping in a job with another name changes the identifier.
	 */
	public String getIdentifier() {
		return "HouseKeeping." + this.houseKeepingJob.getName() + "." + this.hashCode();
	}

	public String getDescription() {
		return "HouseKeeping, name=" + this.houseKeepingJob.getName();
	}

	public void execute() throws EpiBaseException {

		ServerLifecycle serverState= ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
		
		// A tick that falls during startup is dropped with a warning, not queued; the job next
		// runs on a later tick.
		if (serverState.isStartupInProgress()) {
			logger.log(Level.WARNING,"Housekeeping job " + this.houseKeepingJob.getName() + " will be postponed after server startup" );
			return;
		}
		
		
		// skip if a job with the same name is already running
		if (this.houseKeepingService.checkAndSetJobIsRunning(this.houseKeepingJob)) {
			try {
				
				JobExecutionStrategy strategy = this.houseKeepingJob.getStrategy();
				
				strategy.execute(this.houseKeepingJob);
				
			}finally {
				
				this.houseKeepingService.onJobFinished(this.houseKeepingJob);
			}
		}
		
		
	}

	public boolean reExecuteOnError() {

		return false;
	}

	public Duration getPollingDuration() {
		return this.houseKeepingJob.getPollingDuration();
	}

	public HouseKeepingJob getHouseKeepingJob() {

		return this.houseKeepingJob;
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
