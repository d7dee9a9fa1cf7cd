package emds.epi.decl.server.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * How a housekeeping job is run.
 */
public interface JobExecutionStrategy {

	void execute(HouseKeepingJob job) throws EpiBaseException;
}
