package emds.epi.decl.server.deployment;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * A job that follows a deployment operation. While it waits, it may hold back deployments.
 */
public interface LifeCycleJob {

    /**
     * @return the node the job runs on
     */
    String getTargetNode();

    String getJobIdentifier();

    void setJobIdentifier(String id);

    /**
     * @return true when the job is kept across a restart
     */
    boolean isPersistent();

    /**
     * @return true when the job is to run again later
     */
    boolean executeJob() throws EpiBaseException;

    JobDetail getJobDetails();

    void intintializeByJobDetail(JobDetail details);

    /**
     * @param resultReasons receives the reasons why not
     * @return false when the scenario may not be deployed while the job waits
     */
    boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons);
}
