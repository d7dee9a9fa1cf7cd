package emds.epi.decl.server.communicationengine;

/**
 * How an inbound channel's events are run: on the named queue with a priority, or at once on the
 * publishing thread.
 */
public class ChannelQOSLevel {

	private final String queue;

	private final int priority;

	private final boolean startDirect;

	public ChannelQOSLevel(String queue, int priority, boolean startDirect) {
		this.queue = queue;
		this.priority = priority;
		this.startDirect = startDirect;
	}

	public String getQueue() {
		return queue;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isStartDirect() {
		return startDirect;
	}
}
