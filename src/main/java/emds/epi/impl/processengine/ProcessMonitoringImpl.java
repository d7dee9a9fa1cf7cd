/*
 * Deletes stored process instances from the runtime database by running a prepared delete for each
 * given instance on the runtime context's connection. The service needs no configuration and holds
 * no state of its own.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * Monitoring of the process instances stored in the runtime database.
 */
public class ProcessMonitoringImpl implements ProcessMonitoring {

	static final String SQL_DELETE_PROCESS_STATE = SQLStatementRepository
			.get("emds.epi.impl.processengine.processmonitoringimpl.SQL_DELETE_PROCESS_STATE");

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	public void releaseService() {
	}

	/**
	 * Deletes the instances in one runtime context of its own, or of the caller when one is active.
	 */
	public int cleanupProcessInformation(final List<ProcessState> processes) throws EpiBaseException {
		RuntimeContext.executeWithStandardException(new ContextExec() {
			public void executeMethod() throws Exception {
				Connection connection = RuntimeContext.obtainContext().getContextObject(RuntimeContext.DATABASECONTEXT,
						Connection.class);
				// One statement is reused for all instances with only its identifier parameter
				// changing; an empty list runs no update, and an exception from any update ends
				// the loop, so later instances in the list are not deleted.
				try (PreparedStatement statement = connection.prepareStatement(SQL_DELETE_PROCESS_STATE)) {
					for (ProcessState process : processes) {
						statement.setString(1, process.getProcessIdentifier());
						statement.executeUpdate();
					}
				}
			}
		});
		return 0;
	}
}
