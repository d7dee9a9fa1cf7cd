package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * handler for the transient commands
 * 
 * 
 */
public class TransientHandler extends MulitCommandHandler {

	/**
	 * create the handler with a given node map
	 * 
	 * @param infos map of nodes
	 * @param wantExceptionOnInactiveNode true to throw an exception if a node isn't active
	 * @param forceNode true to force the node, e.g. establish a connection which used to ask the node about the state
	 * @throws TechnicalException
	 */
	public TransientHandler(Map<String, CommunicationNode> infos, boolean wantExceptionOnInactiveNode, boolean forceNode) throws TechnicalException {
		super(infos, wantExceptionOnInactiveNode, forceNode);
	}

	/**
	 * create the handler for a single connection
	 * 
	 * @param node one node
	 * @param forceNode true to force to connect; false to throw an exception on inactive nodes
	 * @throws TechnicalException
	 */
	public TransientHandler(CommunicationNode node, boolean forceNode)
			throws TechnicalException {
		super(node, forceNode);
	}

	/**
	 * process the command on all configured nodes, with or without an exception on
	 * communication errors, depending on the command
	 * 
	 * @param command the command
	 * @return a map with the results of the nodes
	 * @throws TechnicalException
	 */
	public Map<String, Serializable> process(TransientClusterCommand<?> command) throws TechnicalException {
		if (command.throwExceptionOnCommError()) {
			return processWithException(command);
		} else {
			return processIgnoreException(command);
		}
	}

	/**
	 * process the command on all configured nodes one after another, errors of a node
	 * are put into the result as {@link ClusterError}
	 * 
	 * @param command the command
	 * @return a map with the results of the nodes
	 * @throws TechnicalException
	 */
	public Map<String, Serializable> processIgnoreException(TransientClusterCommand<?> command) throws TechnicalException {
		Map<String, Serializable> result = new HashMap<String, Serializable>();

		Serializable nodeResult = null;
		// iterate over all nodes
		for (ClusterConnection comNode : this.nodeMap.values()) {
			nodeResult = null;
			try {
				if (comNode.getNodeId().equals(BaseNodeData.getNodeId())) {
					if (command.executeOnMaster()) {
						nodeResult = command.serveMethod();
						result.put(comNode.getNodeId(), nodeResult);
					}
					continue;
				}

				// connect remote
				comNode.connect();

				// execute the command
				comNode.writeCommand(command);

				nodeResult = comNode.readObject(Serializable.class);

				result.put(comNode.getNodeId(), nodeResult);

			} catch (Exception e) {
				// remote exception
				// release the connection hard (= close)
				comNode.release();
				result.put(comNode.getNodeId(), new ClusterError(e.getMessage()));
			} finally {
				if (!comNode.getNodeId().equals(BaseNodeData.getNodeId())) {
					// release the connection soft (= give it back to the pool)
					comNode.softRelease();
				}
			}
		}

		return result;
	}

	/**
	 * process the command on all configured nodes, first sending it to every node and
	 * then reading the results; any failure throws an exception
	 * 
	 * @param command the command
	 * @return a map with the results of the nodes
	 * @throws TechnicalException
	 */
	public Map<String, Serializable> processWithException(TransientClusterCommand<?> command) throws TechnicalException {
		Map<String, ClusterError> clusterError = new HashMap<String, ClusterError>();
		Map<String, Serializable> result = new HashMap<String, Serializable>();
		try {
			connect();

			// iterate over all nodes and start them
			for (ClusterConnection comNode : this.nodeMap.values()) {
				if (comNode.getNodeId().equals(BaseNodeData.getNodeId())) {
					if (command.executeOnMaster()) {
						Serializable nodeResult = command.serveMethod();
						result.put(comNode.getNodeId(), nodeResult);
					}
					continue;
				}

				// execute the command
				comNode.writeCommand(command);
			}

			// and read the result
			for (ClusterConnection comNode : this.nodeMap.values()) {
				if (comNode.getNodeId().equals(BaseNodeData.getNodeId())) {
					continue;
				}

				Serializable nodeResult = comNode.readObject(Serializable.class);
				if (nodeResult instanceof ClusterError) {
					clusterError.put(comNode.getNodeId(), (ClusterError) nodeResult);
				} else {
					result.put(comNode.getNodeId(), nodeResult);
				}
			}
			if (!clusterError.isEmpty()) {
				throw new IOException("Command failed on node(s) " + clusterError.keySet());
			}

			// close all connections
			for (ClusterConnection comNode : this.nodeMap.values()) {
				if (comNode.getNodeId().equals(BaseNodeData.getNodeId())) {
					continue;
				}

				comNode.close();
			}
		} catch (Exception e) {
			// release all connection
			for (ClusterConnection comNode : this.nodeMap.values()) {
				if (comNode.getNodeId().equals(BaseNodeData.getNodeId())) {
					continue;
				}

				comNode.release();
			}

			// construct the error message
			StringBuffer buffer = new StringBuffer();
			for (Map.Entry<String, ClusterError> entry : clusterError.entrySet()) {
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(entry.getKey());
				buffer.append(": ");
				buffer.append(entry.getValue().getMessage());
			}
			
			// and throw the error
			String errMsg = LocalizedStringRepository.get("exception.failed_to_execute_command_one_cluster_node(s)_{0}", new Object[] {this.nodeMap.keySet()});
			throw new TechnicalException(errMsg + buffer.toString(), false);
		}

		return result;
	}

}
