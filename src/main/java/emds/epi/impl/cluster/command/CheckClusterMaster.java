package emds.epi.impl.cluster.command;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;

/**
 * check if a node is the master
 * 
 * 
 */
public class CheckClusterMaster extends TransientClusterCommand<String> {
	/**
	 * version id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * node id of the active master to check
	 */
	private String activeMaster;

	/**
	 * create the command
	 * 
	 * @param activeMaster node id
	 */
	public CheckClusterMaster(String activeMaster) {
		this.activeMaster = activeMaster;
	}

	public boolean wantExceptionOnMissingNode() {
		return true;
	}

	public String serveMethod() throws EpiBaseException {
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        return clusterService.checkMasterNode(this.activeMaster);
	}

}
