/*
 * Cluster command that, on the node where it runs, lists every stored scenario with a state word
 * taken from the server lifecycle. throwExceptionOnCommError returns false, so TransientHandler
 * records a ClusterError for a failing node instead of throwing. executeOnMaster makes the local
 * node answer as well.
 */
package emds.epi.impl.cluster.command;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.state.ScenarioLifecycleState;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.ArrayList;

/**
 * get list of scenarios and there state
 * 
 * 
 */
public class GetScenarioState extends TransientClusterCommand<ArrayList<ScenarioStateInfo>> {

	private static final long serialVersionUID = 1L;

	public boolean wantExceptionOnMissingNode() {
		return false;
	}

	public boolean throwExceptionOnCommError() {
		return false;
	}

	public ArrayList<ScenarioStateInfo> serveMethod() throws EpiBaseException {
		// The read runs in its own runtime context, which is committed on success, rolled back on
		// EpiBaseException and closed in every case.
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
		try {
			PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);

			ArrayList<ScenarioStateInfo> infoList = new ArrayList<ScenarioStateInfo>();

			ServerLifecycle serverState = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
			ScenarioLifecycleState lifeCycleState;
			ScenarioStateInfo info;
			for (ScenarioInfo entry : persistenceService.getScenarios()) {
				lifeCycleState = serverState.getScenarioLifeCycle(entry.getScenarioIdentifier());
				info = new ScenarioStateInfo();
				info.setScenarioIdentifier(entry.getScenarioIdentifier());

				// A startup error takes precedence over activation, so a scenario that failed on
				// startup but reports activated is listed as ERROR; one that is neither is PAUSED.
				if (lifeCycleState.isErrorOnStartup()) {
					info.setState("ERROR");
				} else
					if (lifeCycleState.isActivated()) {
						info.setState("ACTIVE");
					} else {
						info.setState("PAUSED");
					}
				infoList.add(info);
			}

			contextHandle.commit();

			return infoList;
		} catch (EpiBaseException e) {
			contextHandle.rollback();
			throw e;
		} finally {
			contextHandle.close();
		}
	}

	public boolean needGlobalClusterLock() {
		return false;
	}

	public boolean executeOnMaster() {
		return true;
	}

}
