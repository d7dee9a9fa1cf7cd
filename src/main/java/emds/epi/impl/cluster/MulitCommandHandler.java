package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * helper class to serve the cluster commands
 * 
 * 
 */
public class MulitCommandHandler {

	/**
	 * map of {@link ClusterConnection}s
	 */
	protected Map<String, ClusterConnection> nodeMap;

	/**
	 * create the handler with a given node map
	 * 
	 * @param comNodes Map of {@link CommunicationNode}s
	 * @param wantExceptionOnInactiveNode true to throw an exception if a node isn't active
	 * @param forceNode true to force the node, e.g. establish a connection which used to ask the node about the state
	 * @throws TechnicalException
	 */
	public MulitCommandHandler(Map<String, CommunicationNode> comNodes, boolean wantExceptionOnInactiveNode, boolean forceNode) throws TechnicalException {
		this.nodeMap = new HashMap<String, ClusterConnection>();

		// collect all connections
		for (CommunicationNode node : comNodes.values()) {
			if (node.getNodeInfo().getState().equals("SHUTDOWNOK") || node.getNodeInfo().getState().equals("SHUTDOWN")) {
				continue;
			}
			if (node.isActive() || (!node.isInactive() && forceNode)) {
				this.nodeMap.put(node.getNodeId(), node.getClusterConnection());
			} else
				if (node.isInactive() && wantExceptionOnInactiveNode) {
					releaseNodeMap();
					throw new TechnicalException(LocalizedStringRepository.get("exception.cluster_node_{0}_is_not_active", new Object[] {node.getNodeId()}), true);
				}
		}
	}

	/**
	 * create the handler for a single connection
	 * 
	 * @param node one node
	 * @param forceNode true to force to connect; false to throw an exception on inactive nodes
	 * @throws TechnicalException
	 */
	public MulitCommandHandler(CommunicationNode node, boolean forceNode)
			throws TechnicalException {
		this.nodeMap = new HashMap<String, ClusterConnection>();

		if (forceNode || node.isActive()) {
			this.nodeMap.put(node.getNodeId(), node.getClusterConnection());
		} else {
			releaseNodeMap();
			throw new TechnicalException(LocalizedStringRepository.get("exception.cluster_node_{0}_is_not_active",
					new Object[] { node.getNodeId() }), true);
		}

	}

	/**
	 * release the connections (without local node)
	 */
	private void releaseNodeMap() {
		for (ClusterConnection comNode : this.nodeMap.values()) {
			if (comNode.getNodeId().equals(BaseNodeData.getNodeId())) {
				continue;
			}
			comNode.giveBack();
		}
	}

	/**
	 * ignore a node location or remove the given node id from the list
	 * 
	 * @param nodeIdToIgnore node id
	 */
	public void ignoreNode(String nodeIdToIgnore) {
		this.nodeMap.remove(nodeIdToIgnore);
	}

	/**
	 * get connections to all nodes
	 * 
	 * @throws IOException
	 */
	public void connect() throws IOException {
		for (ClusterConnection comNode : this.nodeMap.values()) {
			// ignore the local node
			if (comNode.getNodeId().equals(BaseNodeData.getNodeId())) {
				continue;
			}
			comNode.connect();
		}
	}

}
