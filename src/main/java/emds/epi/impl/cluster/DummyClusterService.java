/*
 * ClusterService for a single standalone node. loadConfiguration reads runtime.nodeid from
 * MasterdataService and records it as the only cluster node. The info methods describe that node
 * with fixed values plus the live runtime state. Command execution returns null, sending, group
 * updates and master setting do nothing, and the mode checks report neither cluster mode nor load
 * balancing. The node id stays null until loadConfiguration has run.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterCommand;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.MasterCallback;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.impl.baseservice.BaseNodeData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DummyClusterService implements ClusterService {
	/**
	 * getClusterNodes returns this list directly, and each loadConfiguration call appends the id
	 * again.
	 */
	private List<String> clusterNodes = new ArrayList<String>();
	private String nodeId = null;

	@Override
	public Map<String, Serializable> executeClusterCommand(ClusterCommand command, MasterCallback callback)
			throws EpiBaseException {
		// Nothing is executed; callers get null rather than an empty map.
		return null;
	}

	@Override
	public Serializable executeNodeCommand(String node, ClusterCommand command, MasterCallback callback)
			throws EpiBaseException {
		return null;
	}

	@Override
	public Collection<String> getClusterNodes() {
		return clusterNodes;
	}

	public void releaseService() {
	}

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		MasterdataService masterdataService = ServiceRegistry.getServiceInstance("MasterdataService",
				MasterdataService.class);
		nodeId = masterdataService.getParameterValue("runtime.nodeid");
		clusterNodes.add(nodeId);
	}

	public void sendAsynchronousCommand(String nodeID, TransientClusterCommand<?> command) {
	}

	public void sendAsynchronousCommand(TransientClusterCommand<?> command) {
	}

	public void setClusterNodes(String[] nodes) {
	}

	public void updateClusterGroup(boolean deleteOnlyCurrentNode) throws EpiBaseException {
	}

	public List<OrchestraInstance> getServerInfo() {
		// Only the runtime state is live, taken from ServerLifecycle. The address, numeric fields
		// and the ACTIVE state are fixed.
		OrchestraNodeInfo nodeInfo = new OrchestraNodeInfo(nodeId, 0, 0, "Not available", 0,
				"ACTIVE");
		ServerLifecycle state = ServiceRegistry.getServiceInstance("ServerLifecycle",
				ServerLifecycle.class);
		nodeInfo.setRuntimeState(state.getServerState(null));

		OrchestraInstance instance = new OrchestraInstance();
		List<OrchestraNodeInfo> nodes = new ArrayList<OrchestraNodeInfo>();
		nodes.add(nodeInfo);
		instance.setOrchestraNodes(nodes);
		// Reported as one instance outside cluster mode, named after the node id.
		instance.setCluster(false);
		instance.setInstanceName(nodeInfo.getNodeID());

		List<OrchestraInstance> instances = new ArrayList<OrchestraInstance>();
		instances.add(instance);

		return instances;
	}

	/**
	 * Ignores nodeID and always describes the local node.
	 */
	public OrchestraNodeInfo getServerInfo(String nodeID) throws EpiBaseException {
		OrchestraNodeInfo nodeInfo = new OrchestraNodeInfo(nodeId, 0, 0, "Not available", 0,
				"ACTIVE");
		ServerLifecycle state = ServiceRegistry.getServiceInstance("ServerLifecycle",
				ServerLifecycle.class);
		nodeInfo.setRuntimeState(state.getServerState(null));

		return nodeInfo;
	}

	@Override
	public String checkMasterNode(String activeMaster) {
		return BaseNodeData.getNodeId();
	}

	@Override
	public void setMasterNode(String masterNode) {
	}

	@Override
	public int getNodeState() {
		return 0;
	}

	public boolean isClusterModeActive() {
		return false;
	}

	public boolean isLoadBalancingActive() {
		return false;
	}

	public String getNodeInfo() {
		return "No information available. This is a standalone node";
	}

	@Override
	public String getNodeState(String node) {
		return "ACTIVE";
	}

	public String getMasterNode() {
		return null;
	}

}
