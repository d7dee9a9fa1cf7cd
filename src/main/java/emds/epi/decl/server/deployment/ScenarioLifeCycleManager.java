package emds.epi.decl.server.deployment;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Runs the jobs that follow deployment operations, such as documentation updates.
 */
public interface ScenarioLifeCycleManager {

    /** Jobs run on a thread of their own. */
    int MODE_ASYNCHRONOUS = 0;
    /** Jobs run on the registering thread. */
    int MODE_SYNCHRONOUS = 1;

    void setOperationMode(int mode);

    void registerLifeCycleJob(LifeCycleJob job) throws EpiBaseException;
}
