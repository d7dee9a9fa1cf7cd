package emds.epi.decl.server.queuing;

/**
 * The number of waiting items of a topic.
 */
public class TopicInfo {

	private final String itemTopic;

	private final long enqueuedItems;

	public TopicInfo(String itemTopic, long enqueuedItems) {
		this.itemTopic = itemTopic;
		this.enqueuedItems = enqueuedItems;
	}

	public String getItemTopic() {
		return itemTopic;
	}

	public long getEnqueuedItems() {
		return enqueuedItems;
	}
}
