package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.ProcessState;

import java.util.List;

/**
 * Monitoring of the process instances ("ProcessMonitoring").
 */
public interface ProcessMonitoring extends Service {

	/**
	 * Deletes the stored data of the process instances.
	 *
	 * @return 1 when no further instances should be cleaned up now, 0 otherwise
	 */
	int cleanupProcessInformation(List<ProcessState> processes) throws EpiBaseException;
}
