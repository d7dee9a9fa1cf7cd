package emds.epi.decl.server.state;

/**
 * Where a deployed scenario stands on this node.
 */
public class ScenarioLifecycleState {

    private final boolean activated;
    private final boolean errorOnStartup;

    public ScenarioLifecycleState(boolean activated, boolean errorOnStartup) {
        this.activated = activated;
        this.errorOnStartup = errorOnStartup;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * @return true when installing or activating the scenario failed at the server's start
     */
    public boolean isErrorOnStartup() {
        return errorOnStartup;
    }
}
