/*
 * Runs a house keeping job while the local queue engine is suspended, and resumes it with the
 * returned token afterwards. On success the statistic record goes to the house keeping service,
 * and a non-null job message becomes an info event. An EpiBaseException becomes an error event
 * instead of propagating.
 */
package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.housekeeping.EventActionHouseKeeping;
import emds.epi.decl.server.housekeeping.HouseKeeping;
import emds.epi.decl.server.housekeeping.HouseKeepingJob;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.housekeeping.JobExecutionStrategy;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.util.EventHelper;

public class LocalQueueSuspendStrategy extends HouseKeepingHelper implements JobExecutionStrategy {

	@Override
	public void execute(HouseKeepingJob job) throws EpiBaseException {

		HouseKeeping houseKeeping = ServiceRegistry.getServiceInstance("HouseKeepingService", HouseKeeping.class);
		
		QueueFactory queueFactory = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
	
		// Suspension happens before the try, so resumeQueue in the finally runs only after a
		// successful suspend.
		String queueToken = queueFactory.suspendQueue();
		
		String jobName = job.getName();
		
		try {
			
			HouseKeepingStatistic mainStatisticsRecord = new HouseKeepingStatistic();
			mainStatisticsRecord.start();
			String info = job.executeHouseKeeping(mainStatisticsRecord);
			mainStatisticsRecord.end();
			// Statistics are recorded only when executeHouseKeeping returns normally.
			houseKeeping.onJobExecuted(mainStatisticsRecord);
			
			if (info != null) {
				
				HouseKeepingHelper.publishEvent(EventType.INFO, EventActionHouseKeeping.FINISHED, info, null);
			}
			
		}catch (EpiBaseException e) { 

				
			// The exception ends here after publishing, so the timer job sees a normal return;
			// unchecked exceptions still propagate once the queue is resumed.
			ErrorContext errorContext = EventHelper.createFromThrowable("house keeping", e);
			
			HouseKeepingHelper.publishEvent(EventType.ERROR, EventActionHouseKeeping.FAILED, "job " + jobName + " failed", errorContext);
			
			
		
			
		}finally {
			
			queueFactory.resumeQueue(queueToken);
		}
		
	}

}
