package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Puts work into a queue.
 */
public interface WorkQueueClient {

	void addWorkItem(ExternalEvent item) throws EpiBaseException;
}
