package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;

/**
 * Base of the managed services: every lifecycle hook does nothing until a service overrides it.
 */
public abstract class ManagedServiceBase implements ManagedService {

    public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
    }

    /**
     * Opens the service's container (HTTP) once every service has started.
     */
    public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void onUnDeploy(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void install(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void unInstall(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void activateScenario(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
    }

    public void deActivateScenario(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
    }

    /**
     * A command sent to every managed service, such as a cluster switch.
     */
    public void onExtendedCommand(String action, Map<String, Object> details, DeploymentManager deploymentManager)
            throws EpiBaseException {
    }
}
