package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.serverstate.DeploymentManager;

/**
 * A service that takes part in the server's start and stop. Both hooks run inside a runtime
 * context.
 */
public interface ManagedService extends Service {

    void startup(DeploymentManager deploymentManager) throws EpiBaseException;

    void shutdown(DeploymentManager deploymentManager) throws EpiBaseException;
}
