package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import javax.xml.namespace.QName;

/**
 * The queue engine ("QueueEngine"): named queues of work items, each item of a topic; a paused
 * topic's items wait, a channel's quality of service bounds how many of its items run at once.
 */
public interface QueueFactory extends Service {

	/**
	 * Stops handing out queued work until {@link #resumeQueue(String)} is called with the token.
	 *
	 * @return the token of this suspension
	 */
	String suspendQueue() throws EpiBaseException;

	/**
	 * Ends the suspension of that token; the queue runs again when no suspension is left.
	 */
	void resumeQueue(String token) throws EpiBaseException;

	/**
	 * @param owner who pauses the topic; the topic waits while any owner keeps it paused
	 */
	void pauseTopic(String topic, String owner) throws EpiBaseException;

	void resumeTopic(String topic, String owner) throws EpiBaseException;

	/**
	 * Drops the topic's waiting items and its pauses.
	 */
	void deleteTopic(String topic, String owner) throws EpiBaseException;

	/**
	 * At most that many items of the channel's topic run at once.
	 */
	void acquireQualityOfService(QName channel, int instances) throws EpiBaseException;

	void releaseQualityOfService(QName channel) throws EpiBaseException;

	WorkQueueClient lookupQueue(String queueName) throws EpiBaseException;

	WorkQueueReader lookupQueueReader(String queueName, QualityOfService qualityOfService) throws EpiBaseException;
}
