package emds.epi.impl.serverstate;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.ScenarioLifeCycleManager;
import emds.epi.decl.server.deployment.data.ScenarioImageData;
import emds.epi.decl.server.deployment.data.ScenarioInfoData;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.state.ScenarioLifecycleState;
import emds.epi.impl.baseservice.OrchestraBaseService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.modell.StreamBasedFileSystemScenario;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Deploys the scenario archives (*.psc) of the folder configured as {@code folder="path"}: at the
 * server's start, after installing and activating the scenarios deployed before, it deploys the
 * archives that are new or changed and undeploys the scenarios whose archive is gone. Each
 * operation calls the hooks of every managed service in one runtime context: onDeploy, install and
 * activateScenario in configuration order; deActivateScenario, unInstall and onUnDeploy in reverse
 * order; a redeployment deactivates and uninstalls the former version, then calls onReDeploy,
 * install and activateScenario. An archive that cannot be read is refused before any hook runs.
 */
public class DeploymentServiceImpl extends ManagedServiceBase implements DeploymentService {

    private static final Logger logger = Logger.getLogger("emds.runtime.deployment");

    static final String ARCHIVE_SUFFIX = ".psc";

    private static final ScenarioLifecycleState ACTIVE = new ScenarioLifecycleState(true, false);
    private static final ScenarioLifecycleState FAILED = new ScenarioLifecycleState(false, true);

    private final Map<String, ScenarioLifecycleState> states = new ConcurrentHashMap<String, ScenarioLifecycleState>();
    private final ScenarioLifeCycleManagerImpl lifeCycleManager = new ScenarioLifeCycleManagerImpl();
    private File folder;

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        folder = new File(configurationElement.getAttribute("folder"));
    }

    public void releaseService() {
        lifeCycleManager.shutdown();
    }

    /**
     * One hook of a managed service.
     */
    private interface Hook {
        void call(ManagedServiceBase service, DeploymentManager deploymentManager) throws EpiBaseException;
    }

    private static List<ManagedServiceBase> services(boolean reverse) {
        List<ManagedServiceBase> managed = new ArrayList<ManagedServiceBase>();
        for (Service service : ServiceRegistry.getServiceInstance("ServerLifecycle", OrchestraBaseService.class).getServices()) {
            if (service instanceof ManagedServiceBase) {
                managed.add((ManagedServiceBase) service);
            }
        }
        if (reverse) {
            Collections.reverse(managed);
        }
        return managed;
    }

    private static void callAll(String name, boolean reverse, Hook hook, DeploymentManager deploymentManager)
            throws EpiBaseException {
        for (ManagedServiceBase service : services(reverse)) {
            deploymentManager.addEntry(DeploymentManager.INFO, service.getClass().getSimpleName(), name);
            hook.call(service, deploymentManager);
        }
    }

    private static void installAll(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
        callAll("install " + scenarioId, false, (service, dm) -> service.install(scenarioId, dm), deploymentManager);
        callAll("activateScenario " + scenarioId, false, (service, dm) -> service.activateScenario(scenarioId, dm), deploymentManager);
    }

    private static void unInstallAll(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
        callAll("deActivateScenario " + scenarioId, true, (service, dm) -> service.deActivateScenario(scenarioId, dm), deploymentManager);
        callAll("unInstall " + scenarioId, true, (service, dm) -> service.unInstall(scenarioId, dm), deploymentManager);
    }

    private static void unDeployAll(String scenarioId, DeploymentManager deploymentManager) throws EpiBaseException {
        unInstallAll(scenarioId, deploymentManager);
        callAll("onUnDeploy " + scenarioId, true, (service, dm) -> service.onUnDeploy(scenarioId, dm), deploymentManager);
    }

    private static PersistenceService persistence() {
        return ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
    }

    /**
     * Installs and activates the deployed scenarios, then brings the folder's archives in, on a
     * thread of its own: outside the start's runtime context, each scenario has a transaction of
     * its own.
     */
    @Override
    public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            thread.submit(() -> synchronize(deploymentManager)).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof EpiBaseException ? (EpiBaseException) e.getCause()
                    : new TechnicalException(e.getCause(), false);
        } catch (InterruptedException e) {
            throw new TechnicalException(e, false);
        } finally {
            thread.shutdown();
        }
    }

    private Void synchronize(DeploymentManager deploymentManager) throws EpiBaseException {
        for (ScenarioInfo info : persistence().getScenarios()) {
            String scenarioId = info.getScenarioIdentifier();
            try {
                inContext(dm -> {
                    installAll(scenarioId, dm);
                    return null;
                });
                states.put(scenarioId, ACTIVE);
            } catch (EpiBaseException e) {
                states.put(scenarioId, FAILED);
                deploymentManager.addEntry(DeploymentManager.ERROR, "DeploymentService",
                        "Scenario " + scenarioId + " failed to start: " + e.getMessage());
            }
        }
        folder.mkdirs();
        File[] archives = folder.listFiles();
        if (archives == null) {
            throw new ConfigurationException("Deployment folder " + folder + " cannot be read");
        }
        Arrays.sort(archives);
        Set<String> present = new HashSet<String>();
        for (File archive : archives) {
            if (archive.getName().endsWith(ARCHIVE_SUFFIX)) {
                present.add(archive.getName());
                try {
                    deploy(archive);
                } catch (EpiBaseException e) {
                    deploymentManager.addEntry(DeploymentManager.ERROR, "DeploymentService", e.getMessage());
                }
            }
        }
        for (ScenarioInfo info : persistence().getScenarios()) {
            if (!present.contains(((StreamBasedFileSystemScenario) info).getFileName())) {
                unDeploy(info.getScenarioIdentifier());
            }
        }
        return null;
    }

    /**
     * Deploys the archive; a scenario of its id that is deployed already is redeployed, unless its
     * archive is the same.
     *
     * @return the scenario's id
     * @throws ConfigurationException when the archive cannot be read; nothing is changed then
     */
    public String deploy(File file) throws EpiBaseException {
        byte[] archive;
        try {
            archive = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new ConfigurationException("Scenario archive " + file + " cannot be read", e);
        }
        String scenarioId = StreamBasedFileSystemScenario.read(file.getName(), archive).getUnqiueID();
        boolean redeploy = persistence().getProcessScenario(scenarioId) != null;
        if (redeploy && Arrays.equals(archive, getScenarioFile(new ScenarioIdentifier(scenarioId), null, false).getImage())) {
            return scenarioId;
        }
        lifeCycleManager.checkDeploymentPossible(scenarioId);
        logger.info((redeploy ? "Redeploying " : "Deploying ") + scenarioId + " from " + file);
        try {
            inContext(deploymentManager -> {
                if (redeploy) {
                    unInstallAll(scenarioId, deploymentManager);
                }
                ProcessScenario scenario = persistence().storeScenario(file.getName(), archive);
                try {
                    if (redeploy) {
                        callAll("onReDeploy " + scenarioId, false, (service, dm) -> service.onReDeploy(scenario, dm), deploymentManager);
                    } else {
                        callAll("onDeploy " + scenarioId, false, (service, dm) -> service.onDeploy(scenario, dm), deploymentManager);
                    }
                    installAll(scenarioId, deploymentManager);
                } catch (EpiBaseException | RuntimeException e) {
                    if (!redeploy) {
                        restore(scenarioId, false);
                    }
                    throw e;
                }
                return null;
            });
        } catch (EpiBaseException e) {
            if (redeploy) {
                restore(scenarioId, true);
            }
            throw e;
        }
        states.put(scenarioId, ACTIVE);
        return scenarioId;
    }

    /**
     * After a failed deployment, while its transaction is still open, drops what the services
     * hold in memory of the scenario, whose database work the rollback undoes; after a failed
     * redeployment, installs the former version again.
     */
    private void restore(String scenarioId, boolean redeploy) {
        try {
            if (redeploy) {
                inContext(dm -> {
                    installAll(scenarioId, dm);
                    return null;
                });
            } else {
                unDeployAll(scenarioId, new DeploymentManager());
            }
        } catch (EpiBaseException | RuntimeException e) {
            logger.warning("Scenario " + scenarioId + " could not be set back: " + e.getMessage());
        }
    }

    /**
     * Undeploys the scenario; nothing happens when it is not deployed.
     */
    public void unDeploy(String scenarioId) throws EpiBaseException {
        if (persistence().getProcessScenario(scenarioId) == null) {
            return;
        }
        lifeCycleManager.checkDeploymentPossible(scenarioId);
        logger.info("Undeploying " + scenarioId);
        inContext(dm -> {
            unInstallAll(scenarioId, dm);
            // no longer listed as deployed when the services are told, so what they build from the
            // list (the documentation's index) leaves it out; its elements are still read by id
            persistence().removeScenario(scenarioId);
            callAll("onUnDeploy " + scenarioId, true, (service, sdm) -> service.onUnDeploy(scenarioId, sdm), dm);
            return null;
        });
        states.remove(scenarioId);
    }

    private interface Operation<T> {
        T run(DeploymentManager deploymentManager) throws EpiBaseException;
    }

    /**
     * Runs the operation in a runtime context of its own, as the current user or, when the thread
     * has none, as the server.
     */
    private static <T> T inContext(Operation<T> operation) throws EpiBaseException {
        boolean asServer = SecurityContext.getCurrentPrincipal() == null
                && ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class) != null;
        if (asServer) {
            SecurityContext.assignAndImpersonateServer();
        }
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            T result = operation.run(new DeploymentManager());
            handle.commit();
            return result;
        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } catch (RuntimeException e) {
            handle.rollback();
            throw new TechnicalException(e, false);
        } finally {
            handle.close();
            if (asServer) {
                SecurityContext.release();
            }
        }
    }

    public ScenarioInfoData getScenarioInfo(ScenarioIdentifier scenario) {
        ScenarioInfo info = (ScenarioInfo) persistence().getProcessScenario(scenario.getScenario());
        return info == null ? null : new ScenarioInfoData(info.getVersion());
    }

    public ScenarioImageData getScenarioFile(ScenarioIdentifier scenario, String versionTag, boolean withDocumentation)
            throws EpiBaseException {
        StreamBasedFileSystemScenario deployed =
                (StreamBasedFileSystemScenario) persistence().getProcessScenario(scenario.getScenario());
        if (deployed == null || (versionTag != null && !versionTag.equals(deployed.getVersion()))) {
            return null;
        }
        return new ScenarioImageData(deployed.getFileName(),
                inContext(dm -> persistence().loadScenarioArchive(scenario.getScenario())));
    }

    public ScenarioLifeCycleManager getScenarioLifeCycleManager() {
        return lifeCycleManager;
    }

    public ScenarioLifecycleState getScenarioLifeCycle(String scenarioId) {
        return states.get(scenarioId);
    }
}
