package emds.epi.decl.server.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.util.Duration;

import java.util.Calendar;

/**
 * A job of the housekeeping service, configured from its {@code <job>} element and run on its
 * polling interval within a daily window.
 */
public interface HouseKeepingJob extends ConfigurableObject {

	String getName();

	Calendar getStartTime();

	Calendar getEndTime();

	Duration getPollingDuration();

	JobExecutionStrategy getStrategy();

	/**
	 * @return whether a change of that environment setting means the job must be configured again
	 */
	boolean isParameterRelevantForJob(String name);

	/**
	 * @return the result to publish, null when there is nothing to report
	 */
	String executeHouseKeeping(HouseKeepingStatistic statistic) throws EpiBaseException;

	boolean reExecuteOnError();
}
