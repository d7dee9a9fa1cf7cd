package emds.epi.decl.server.state;

/**
 * The state of the server process.
 */
public interface ServerLifecycle {

    int STATE_STOPPED = 0;
    int STATE_RUNNING = 1;
    int STATE_STARTING = 2;
    int STATE_STOPPING = 3;

    /**
     * @param nodeId the node, null for this one
     * @return one of the STATE_ constants; 1 is running
     */
    int getServerState(String nodeId);

    boolean isStartupInProgress();

    boolean isShutdownInProgress();

    boolean isStopped();

    /**
     * @return the state of the deployed scenario, null when it is not deployed
     */
    ScenarioLifecycleState getScenarioLifeCycle(String scenarioIdentifier);
}
