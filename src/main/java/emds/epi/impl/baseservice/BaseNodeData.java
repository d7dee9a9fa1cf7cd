package emds.epi.impl.baseservice;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

/**
 * Facts of this server node.
 */
public class BaseNodeData {

    /**
     * @return the parameter runtime.nodeid
     */
    public static String getNodeId() {
        return ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class)
                .getParameterValue("runtime.nodeid");
    }

    public static ScenarioIdentifier createScenarioIdentifier(String scenarioId) {
        return new ScenarioIdentifier(scenarioId);
    }

    /**
     * @return the parameter runtime.globalfifo: all inbound events run at once, in the order they come
     */
    public static boolean isGlobalFifoActive() {
        return Boolean.parseBoolean(ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class)
                .getParameterValue("runtime.globalfifo"));
    }
}
