package emds.epi.impl.cluster.command;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.cluster.BaseCommand;

/**
 * just ping the node to check the state, return always "OK"
 * 
 * 
 */
public class ClusterPingCommand extends BaseCommand<String> {
	/**
	 * version
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * false to use no timeout connection
	 */
	private boolean wantException = true;

	/**
	 * constructor
	 */
	public ClusterPingCommand() {
		// empty
	}

	/**
	 * set the timeout property explicitly
	 * @param wantException false to allow not forced communication
	 */
	public ClusterPingCommand(boolean wantException) {
		this.wantException = wantException;
	}

	public boolean wantExceptionOnMissingNode() {
		return true;
	}

	public String serveMethod() throws EpiBaseException {
		return "OK";
	}
	
	@Override
	public boolean wantForcedCommunication() {
		return this.wantException;
	}
}
