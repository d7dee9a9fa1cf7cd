/*
 * Keeps a node's latest OrchestraNodeInfo, its TCP timeout and a pool of reusable
 * ClusterConnection objects. getClusterConnection takes a pooled connection or creates one bound
 * to this node, and releaseClusterConnection puts it back. The pool is a thread-safe queue with no
 * size limit.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;

import java.util.concurrent.LinkedBlockingQueue;

public class CommunicationNode {

	private OrchestraNodeInfo nodeInfo;
	private int tcpTimeout;
	private LinkedBlockingQueue<ClusterConnection> connections = new LinkedBlockingQueue<ClusterConnection>();
	
	public CommunicationNode(OrchestraNodeInfo nodeInfo, int tcpTimeout) {
		this.nodeInfo = nodeInfo;
		this.tcpTimeout = tcpTimeout;
	}

	public void releaseClusterConnection(ClusterConnection connection) {
		connections.add(connection);
	}
	
	public void updateNodeInfo(OrchestraNodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
	}
	
	public OrchestraNodeInfo getNodeInfo() {
		return nodeInfo;
	}
	
	public int getTcpTimeout() {
		return tcpTimeout;
	}
	
	/**
	 * States are compared exactly, so any state other than ACTIVE or INACTIVE makes both checks
	 * false.
	 */
	public boolean isActive() {
		return nodeInfo.getState().equals("ACTIVE"); 
	}
	
	public boolean isInactive() {
		return nodeInfo.getState().equals("INACTIVE");		
	}
	
	public String getNodeId() {
		return nodeInfo.getNodeID();
	}
	
	public ClusterConnection getClusterConnection() throws TechnicalException {
		ClusterConnection connection = connections.poll();
		if (connection == null) {
			connection = new ClusterConnection(this);
		}
		
		return connection;
	}
	
}
