/*
 * Cluster command that carries a LogGroup to the node named in it, where serveMethod lists that
 * group's log files through the node's local LogService implementation;
 * ClusterLogService.getLogFiles sends it.
 */
package emds.epi.impl.log.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.log.LogService;
import emds.epi.decl.server.log.data.LogFile;
import emds.epi.decl.server.log.data.LogGroup;

import java.util.ArrayList;

public class LogCommandLogFiles extends TransientClusterCommand<ArrayList<LogFile>> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Not transient, so it travels with the command.
	 */
	private LogGroup logGroup;

	public LogCommandLogFiles(LogGroup logGroup) {
		this.logGroup = logGroup;
	}

	public ArrayList<LogFile> serveMethod() throws EpiBaseException {
		LocalClusterService<LogService> logService = (LocalClusterService<LogService>) ServiceRegistry.getServiceInstance("LogService", LocalClusterService.class);
		// Copied into an ArrayList to match the declared result type.
		return new ArrayList<LogFile>(logService.getLocalService().getLogFiles(logGroup));
	}
	
	/**
	 * Returns true, whereas LogCommandGetGroups returns false.
	 */
	@Override
	public boolean wantExceptionOnMissingNode() {
		return true;
	}

}
