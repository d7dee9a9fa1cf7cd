/*
 * Reacts to each changed environment entry by queuing an asynchronous documentation update job
 * with the deployment service's scenario life-cycle manager. A caller can suppress this for the
 * operation running in the current RuntimeContext by calling disableForCurrentOperation first.
 * That call stores a marker object, which onEnvironmentEntryChanged checks before doing anything.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.impl.context.RuntimeContext;
import emds.util.LocalizedStringRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GeneralLandscapeChangeListener implements LandscapeChangeListener {

    private static Logger logger = Logger.getLogger("emds.epi");
    final static String NAME_OF_CONTEXT_OBJECT = "GeneralLandscapeChangeListener";

    /**
     * The marker string is used as both key and value; only its presence is tested.
     */
    public static void disableForCurrentOperation() {
        RuntimeContext.obtainContext().addContextObject(NAME_OF_CONTEXT_OBJECT, NAME_OF_CONTEXT_OBJECT);
    }

    /**
     * Always true, so the listener accepts every entry.
     */
    public boolean isInteresting(Reference<EnvironmentEntry> entry) {
        return true;
    }

    public void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry) {
        // look for indication that we should not enter listener
        if (!RuntimeContext.obtainContext().containsContextObject(NAME_OF_CONTEXT_OBJECT)) {
            // The registry may return null when the deployment service is not running; the job is
            // then built but never registered.
            DeploymentService deploymentService = ServiceRegistry.getServiceInstance(
                    "DeploymentService", DeploymentService.class);

            AsynchronousDocuUpdateJob asyncUpdate = new AsynchronousDocuUpdateJob(environmentEntry.getReference());
            try {
                // if deployment service is not running, no update job is registered
               if (deploymentService != null) {
                deploymentService.getScenarioLifeCycleManager().setOperationMode(0);
                deploymentService.getScenarioLifeCycleManager().registerLifeCycleJob(asyncUpdate);
               }
            } catch (EpiBaseException e1) {
                // Registration failures are logged and not rethrown, so the caller that reported
                // the change never sees them.
                logger.log(Level.SEVERE, LocalizedStringRepository
                        .get("exception.failed_to_write_scenario_snapshot"),
                        e1);
            }

        }
    }
}
