/*
 * Cluster command that makes each receiving node record the given node id as master in its
 * ClusterService and answer with the fixed string "OK".
 */
package emds.epi.impl.cluster.command;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;

/**
 * set the master node
 * 
 * 
 */
public class SetMasterNode extends TransientClusterCommand<String> {
	private static final long serialVersionUID = 1L;

	private String masterNode;

	public SetMasterNode(String masterNode) {
		this.masterNode = masterNode;
	}

	public boolean wantExceptionOnMissingNode() {
		return false;
	}

	public String serveMethod() throws EpiBaseException {
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        // Any EpiBaseException from setMasterNode passes to the caller, so "OK" is returned only
        // after the master has been set.
        clusterService.setMasterNode(this.masterNode);
        return "OK";
	}

}
