package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServerStateManager;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.state.ScenarioLifecycleState;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.impl.configuration.ServiceRegistryImpl;
import emds.epi.impl.serverstate.DeploymentManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server: starts the services of config/orchestra_configuration.xml (from the class path, or the
 * file given as argument), answers for the server's state as ServerLifecycle and hands commands to
 * the services as ServerStateManager, and stops the services when the process ends. The cluster's
 * nodes ask it as LocalClusterService for the state of their server.
 */
public class OrchestraBaseService implements ServerLifecycle, ServerStateManager, LocalClusterService<ServerLifecycle> {

    static final String CONFIGURATION = "config/orchestra_configuration.xml";

    static {
        // set before the first logger exists, so the stop in the shutdown hook is logged
        System.setProperty("java.util.logging.manager", ServerLogManager.class.getName());
    }

    private static final Logger logger = Logger.getLogger("emds.runtime");

    private final ServiceRegistryImpl registry = new ServiceRegistryImpl();

    private volatile int state = STATE_STOPPED;

    public static void main(String[] args) throws Exception {
        final OrchestraBaseService server = new OrchestraBaseService();
        InputStream configuration = args.length > 0 ? new FileInputStream(args[0])
                : OrchestraBaseService.class.getClassLoader().getResourceAsStream(CONFIGURATION);
        try {
            server.start(configuration);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Server start failed: " + e.getMessage(), e);
            server.stop();
            System.exit(1);
        }
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
            public void run() {
                server.stop();
                stopped.countDown();
            }
        });
        stopped.await();
    }

    /**
     * Registers the server as ServerLifecycle and ServerStateManager, then loads and starts the
     * configured services.
     */
    public void start(InputStream configuration) throws Exception {
        ServiceRegistry.registerService("ServerLifecycle", this);
        ServiceRegistry.registerService("ServerStateManager", this);
        state = STATE_STARTING;
        try {
            registry.initialize(configuration, false);
        } finally {
            if (configuration != null) {
                configuration.close();
            }
        }
        state = STATE_RUNNING;
        logger.info("Server is up on node " + BaseNodeData.getNodeId());
    }

    /**
     * Stops the services in reverse order.
     */
    public void stop() {
        state = STATE_STOPPING;
        logger.info("Server is stopping");
        registry.shutdown();
        state = STATE_STOPPED;
        logger.info("Server stopped");
    }

    public ServerLifecycle getLocalService() {
        return this;
    }

    public int getServerState(String nodeId) {
        return state;
    }

    public boolean isStartupInProgress() {
        return state == STATE_STARTING;
    }

    public boolean isShutdownInProgress() {
        return state == STATE_STOPPING;
    }

    public boolean isStopped() {
        return state == STATE_STOPPED;
    }

    /**
     * @return the answer of the DeploymentService, null without one
     */
    public ScenarioLifecycleState getScenarioLifeCycle(String scenarioIdentifier) {
        DeploymentService deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
        return deployment == null ? null : deployment.getScenarioLifeCycle(scenarioIdentifier);
    }

    /**
     * @return the services in configuration order
     */
    public List<Service> getServices() {
        return registry.getServices();
    }

    /**
     * Hands the command to every managed service in configuration order, in the caller's context.
     */
    public void process(String action, Map<String, Object> details, DeploymentManager deploymentManager)
            throws EpiBaseException {
        for (Service service : registry.getServices()) {
            if (service instanceof ManagedServiceBase) {
                ((ManagedServiceBase) service).onExtendedCommand(action, details, deploymentManager);
            }
        }
    }
}
