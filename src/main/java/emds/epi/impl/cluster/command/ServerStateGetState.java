/*
 * Cluster command that returns the server state number of the node that runs it, sent with forced
 * communication.
 */
package emds.epi.impl.cluster.command;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.state.ServerLifecycle;

/**
 * get the current state of the server
 * 
 * 
 */
public class ServerStateGetState extends TransientClusterCommand<Integer> {
	/**
	 * version
	 */
	private static final long serialVersionUID = 1L;

	public Integer serveMethod() throws EpiBaseException {
		// The registry entry is looked up as a raw LocalClusterService and cast, which is why the
		// unchecked warning is suppressed; the state then comes from its getLocalService, called
		// with a null argument.
		@SuppressWarnings("unchecked")
		LocalClusterService<ServerLifecycle> serverState = (LocalClusterService<ServerLifecycle>) ServiceRegistry.getServiceInstance("ServerLifecycle", LocalClusterService.class);
		return serverState.getLocalService().getServerState(null);
	}

	public boolean wantExceptionOnMissingNode() {
		return true;
	}

	@Override
	public boolean wantForcedCommunication() {
		return true;
	}
}
