package emds.epi.impl.cluster;

import java.io.Serializable;

/**
 * The failure of a command on a node, as it is sent back to the caller or kept as the node's
 * result.
 */
public class ClusterError implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String message;

	public ClusterError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
