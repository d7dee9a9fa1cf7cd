package emds.epi.decl.server.deployment.data;

import emds.epi.impl.serverstate.DeploymentManager;

/**
 * Levels of the entries of a deployment run.
 */
public class DeploymentInfo {

    public static final int INFO = DeploymentManager.INFO;
    public static final int ERROR = DeploymentManager.ERROR;
}
