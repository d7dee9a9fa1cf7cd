package emds.epi.decl.server.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * The housekeeping service ("HouseKeepingService").
 */
public interface HouseKeeping {

	/**
	 * Records the statistic of a finished run.
	 */
	void onJobExecuted(HouseKeepingStatistic statistic);

	List<HouseKeepingJob> getAllJobs();

	/**
	 * Runs the jobs of that name now, on the calling thread.
	 */
	void executeHousekeepingJobDirect(String jobName) throws EpiBaseException;

	/**
	 * @return the printed statistics of the last runs
	 */
	List<String> getHouseKeepingStatistic();

	/**
	 * Stops the jobs, configures them again from the service's element and starts them.
	 */
	void reConfigureHouseKeeping();
}
