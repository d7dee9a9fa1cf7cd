package emds.epi.impl.queuing;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.queuing.QueueFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The queue engine: keeps the suspensions of its queue; the queue is suspended while one is left.
 */
public class QueueEngineImpl implements QueueFactory {

	private final Set<String> suspensions = new HashSet<String>();

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	public void releaseService() {
	}

	public synchronized String suspendQueue() {
		String token = UUID.randomUUID().toString();
		suspensions.add(token);
		return token;
	}

	public synchronized void resumeQueue(String token) {
		suspensions.remove(token);
	}

	public synchronized boolean isSuspended() {
		return !suspensions.isEmpty();
	}
}
