package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;

/**
 * Hands a command to every managed service of this node.
 */
public interface ServerStateManager {

    void process(String action, Map<String, Object> details, DeploymentManager deploymentManager)
            throws EpiBaseException;
}
