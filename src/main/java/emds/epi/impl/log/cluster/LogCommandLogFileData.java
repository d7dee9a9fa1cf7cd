/*
 * Cluster command that carries a LogFile to the node named in it, where serveMethod reads the
 * file's data through the node's local LogService implementation; ClusterLogService.getLogFileData
 * sends it.
 */
package emds.epi.impl.log.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.log.LogService;
import emds.epi.decl.server.log.data.LogFile;
import emds.epi.decl.server.log.data.LogFileData;

public class LogCommandLogFileData extends TransientClusterCommand<LogFileData> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Not transient, so it is serialized together with the command.
	 */
	private LogFile logFile;

	public LogCommandLogFileData(LogFile logFile) {
		this.logFile = logFile;
	}

	public LogFileData serveMethod() throws EpiBaseException {
		LocalClusterService<LogService> logService = (LocalClusterService<LogService>) ServiceRegistry.getServiceInstance("LogService", LocalClusterService.class);
		return logService.getLocalService().getLogFileData(logFile);
	}
	
	/**
	 * Returns true, whereas LogCommandGetGroups returns false.
	 */
	@Override
	public boolean wantExceptionOnMissingNode() {
		return true;
	}

}
