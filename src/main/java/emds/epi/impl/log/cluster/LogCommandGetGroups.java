/*
 * Cluster command that returns the log groups of the node it runs on, read from that node's local
 * LogService implementation; ClusterLogService.getLogGroups sends it to every node.
 */
package emds.epi.impl.log.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.log.LogService;
import emds.epi.decl.server.log.data.LogGroup;

import java.util.ArrayList;

public class LogCommandGetGroups extends TransientClusterCommand<ArrayList<LogGroup>> {	

	private static final long serialVersionUID = 1L;
	
	public ArrayList<LogGroup> serveMethod() throws EpiBaseException {
		LocalClusterService<LogService> logService = (LocalClusterService<LogService>) ServiceRegistry.getServiceInstance("LogService", LocalClusterService.class);
		// Copied into an ArrayList to match the declared result type.
		return new ArrayList<LogGroup>(logService.getLocalService().getLogGroups());
	}

	/**
	 * Both flags are false here, while the single-node log commands return true from
	 * wantExceptionOnMissingNode.
	 */
	public boolean wantExceptionOnMissingNode() {
		return false;
	}
	
    public boolean throwExceptionOnCommError() {
        return false;
    }
}
