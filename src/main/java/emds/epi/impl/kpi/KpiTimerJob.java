/*
 * Runs a KpiShapshotHandler as a timer job. execute looks up the registered KpiService and passes
 * it to the handler's generateSnapshot, while the remaining methods return fixed scheduling
 * settings.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.kpi.KpiShapshotHandler;
import emds.epi.decl.server.timer.TimerJob;

/**
 * this implementation wraps {@link KpiShapshotHandler} implementations into a {@link TimerJob}
 * 
 *
 */
public class KpiTimerJob implements TimerJob {

	private static final long serialVersionUID = 1L;
	private KpiShapshotHandler handler;
	private String jobID;
	
	/**
	 * assign the job with the kpi snapshot informations
	 * @param oJobID
	 * @param oHandler
	 */
	public KpiTimerJob(String oJobID, KpiShapshotHandler oHandler){
		jobID = oJobID;
		handler = oHandler;
	}
	
	public String getDescription() {
		return "";
	}

	public void execute() throws EpiBaseException {
		// The service is looked up on each run. Any EpiBaseException from the lookup or from
		// generateSnapshot propagates to the timer.
		handler.generateSnapshot(ServiceRegistry.getServiceInstance("KpiService", KpiService.class));
	}

	public String getIdentifier() {
		return jobID;
	}

	/**
	 * A failed run is not re-executed. The job is neither bound to its original node nor globally
	 * unique, and inferTargetNode names no target.
	 */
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
