package emds.epi.decl.server.processengine;

/**
 * The stored state of a process instance.
 */
public class ProcessState {

	private final String processIdentifier;
	private final int deleted;

	/**
	 * @param deleted 2 when the instance is already flagged deleted
	 */
	public ProcessState(String processIdentifier, String processModell, int state, int suspended, int deleted) {
		this.processIdentifier = processIdentifier;
		this.deleted = deleted;
	}

	public String getProcessIdentifier() {
		return processIdentifier;
	}

	public int getDeleted() {
		return deleted;
	}
}
