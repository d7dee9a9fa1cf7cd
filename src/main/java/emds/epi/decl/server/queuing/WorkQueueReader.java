package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;
import java.util.Set;

/**
 * Reads what a queue holds.
 */
public interface WorkQueueReader {

	/**
	 * @param recipients the recipients of the items counted
	 * @return per topic, the waiting items of the node for those recipients
	 */
	List<TopicInfo> getTopicDistribution(String nodeId, Set<String> recipients) throws EpiBaseException;
}
