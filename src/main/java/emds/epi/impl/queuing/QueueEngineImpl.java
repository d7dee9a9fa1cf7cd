/*
 * Runs in-memory work queues with fixed worker threads, all coordinated through the engine's own
 * monitor: shared maps and lists are touched under synchronized(this), and changes that can let an
 * item run end with notifyAll so waiting workers recheck. loadConfiguration must run first,
 * creating each queue and starting its daemon threads; lookupQueue returns a client that appends
 * items, lookupQueueReader one that counts waiting items per topic. A worker picks an item with
 * next, counts it as running, processes it outside the lock, then frees its slot. releaseService
 * stops the workers.
 */
package emds.epi.impl.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.TopicInfo;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.decl.server.queuing.WorkQueueReader;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The queue engine. {@code <queue name=".." threads="n"/>} per queue; each queue's threads take its
 * waiting items, the highest priority first and else in the order they came, and run each in a
 * runtime context of its own. An item waits while its topic is paused, while its topic runs as many
 * items as the channel's quality of service allows, and while the engine is suspended. The items
 * are held in memory.
 */
public class QueueEngineImpl implements QueueFactory {

	private static final Logger logger = Logger.getLogger("emds.runtime.queuing");

	/**
	 * Each suspendQueue call adds its own random token, so the engine stays suspended until every
	 * token has been resumed; e.g. two suspensions and one resume leave it suspended.
	 */
	private final Set<String> suspensions = new HashSet<String>();

	private final Map<String, List<ExternalEvent>> queues = new HashMap<String, List<ExternalEvent>>();

	/**
	 * Topic to the owners pausing it; a topic stays paused until its last owner resumes it.
	 */
	private final Map<String, Set<String>> pausedTopics = new HashMap<String, Set<String>>();

	/**
	 * Keys are the channel QName in toString form such as {urn:x}channel, so a limit applies only
	 * to items whose topic string equals that form.
	 */
	private final Map<String, Integer> topicLimits = new HashMap<String, Integer>();

	/**
	 * Running items per topic; counts go up and down but entries are not removed, so a topic can
	 * stay in the map at 0.
	 */
	private final Map<String, Integer> runningItems = new HashMap<String, Integer>();

	private final List<Thread> workers = new ArrayList<Thread>();

	private boolean released;

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		for (ConfigurationElement queue : configurationElement.getChildElements("queue")) {
			final List<ExternalEvent> items = new LinkedList<ExternalEvent>();
			queues.put(queue.getAttribute("name"), items);
			// The threads attribute defaults to 1; a value of 0 or less starts no worker, and then
			// no worker ever takes that queue's items.
			for (int i = Integer.parseInt(queue.getAttribute("threads", "1")); i > 0; i--) {
				// All workers of one queue share the same list, which the shown code reads and
				// changes only under the engine's lock.
				Thread worker = new Thread(() -> work(items), "Queue " + queue.getAttribute("name"));
				worker.setDaemon(true);
				workers.add(worker);
				worker.start();
			}
		}
	}

	public void releaseService() {
		synchronized (this) {
			// The flag is set under the lock and notifyAll wakes every waiting worker so it sees
			// the flag and returns; a worker busy with an item finishes it first, and the join
			// waits at most 2 seconds per thread.
			released = true;
			notifyAll();
		}
		for (Thread worker : workers) {
			try {
				worker.join(2000);
			} catch (InterruptedException e) {
				// With the interrupt flag restored, each later join throws at once and is caught
				// here again, so the remaining workers are not waited for.
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized String suspendQueue() {
		String token = UUID.randomUUID().toString();
		suspensions.add(token);
		return token;
	}

	public synchronized void resumeQueue(String token) {
		suspensions.remove(token);
		notifyAll();
	}

	public synchronized boolean isSuspended() {
		return !suspensions.isEmpty();
	}

	public synchronized void pauseTopic(String topic, String owner) {
		// No notifyAll is needed here, because pausing only makes fewer items eligible.
		pausedTopics.computeIfAbsent(topic, t -> new HashSet<String>()).add(owner);
	}

	public synchronized void resumeTopic(String topic, String owner) {
		Set<String> owners = pausedTopics.get(topic);
		if (owners != null) {
			owners.remove(owner);
			if (owners.isEmpty()) {
				pausedTopics.remove(topic);
			}
		}
		notifyAll();
	}

	public synchronized void deleteTopic(String topic, String owner) {
		for (List<ExternalEvent> items : queues.values()) {
			// Waiting items of the topic are dropped from every queue, items already running are
			// not affected, and every owner's pause on the topic is cleared.
			items.removeIf(item -> topic.equals(item.getTopic()));
		}
		pausedTopics.remove(topic);
		notifyAll();
	}

	public synchronized void acquireQualityOfService(QName channel, int instances) {
		// A later call replaces the channel's limit; a limit of 0 keeps its items waiting until
		// releaseQualityOfService.
		topicLimits.put(channel.toString(), instances);
		notifyAll();
	}

	public synchronized void releaseQualityOfService(QName channel) {
		topicLimits.remove(channel.toString());
		notifyAll();
	}

	/**
	 * An unknown name throws a TechnicalException, so lookups fail for any queue not declared
	 * before loadConfiguration ran.
	 */
	private synchronized List<ExternalEvent> queue(String queueName) throws TechnicalException {
		List<ExternalEvent> items = queues.get(queueName);
		if (items == null) {
			throw new TechnicalException("The queue " + queueName + " is not configured", false);
		}
		return items;
	}

	public WorkQueueClient lookupQueue(String queueName) throws TechnicalException {
		final List<ExternalEvent> items = queue(queueName);
		return item -> {
			synchronized (QueueEngineImpl.this) {
				items.add(item);
				QueueEngineImpl.this.notifyAll();
			}
		};
	}

	public WorkQueueReader lookupQueueReader(String queueName, QualityOfService qualityOfService) throws TechnicalException {
		final List<ExternalEvent> items = queue(queueName);
		// The reader only counts and removes nothing: counts are gathered under the lock and the
		// TopicInfo list is built after it, in the TreeMap's string order of topics. If recipients
		// lack ExternalEvent.RECIPIENT the list is empty.
		return (nodeId, recipients) -> {
			Map<String, Long> counts = new TreeMap<String, Long>();
			synchronized (QueueEngineImpl.this) {
				for (ExternalEvent item : items) {
					if (recipients.contains(ExternalEvent.RECIPIENT) && nodeId.equals(item.getNodeID())) {
						counts.merge(item.getTopic(), 1L, Long::sum);
					}
				}
			}
			List<TopicInfo> distribution = new ArrayList<TopicInfo>();
			for (Map.Entry<String, Long> count : counts.entrySet()) {
				distribution.add(new TopicInfo(count.getKey(), count.getValue()));
			}
			return distribution;
		};
	}

	/**
	 * @return the next item that may run, null when none may
	 */
	private ExternalEvent next(List<ExternalEvent> items) {
		if (!suspensions.isEmpty()) {
			return null;
		}
		ExternalEvent next = null;
		// Only a strictly greater priority replaces the current choice, so priority 5 beats 3, and
		// of two items with priority 5 the one earlier in the list, the one added first, runs
		// first.
		for (ExternalEvent item : items) {
			String topic = item.getTopic();
			Integer limit = topicLimits.get(topic);
			// An item is eligible when its topic is not paused and has either no limit or fewer
			// running items than the limit; e.g. limit 2 with 2 running skips it.
			if (!pausedTopics.containsKey(topic) && (limit == null || runningItems.getOrDefault(topic, 0) < limit)
					&& (next == null || item.getPriority() > next.getPriority())) {
				next = item;
			}
		}
		return next;
	}

	private void work(List<ExternalEvent> items) {
		while (true) {
			ExternalEvent item;
			synchronized (this) {
				// The condition is rechecked after every wake-up, so an unrelated notification
				// just leads to another wait; an interrupt ends the worker.
				while (!released && (item = next(items)) == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (released) {
					return;
				}
				// Still holding the lock, this second call finds the same item the loop found;
				// item has to be assigned again because the loop can end on released without
				// assigning it.
				item = next(items);
				items.remove(item);
				// The item counts as running before the lock is let go, so other workers already
				// see the topic's slot taken.
				runningItems.merge(item.getTopic(), 1, Integer::sum);
			}
			// Each item runs in a new runtime context and without the lock, so clients and other
			// workers are not blocked; a failure is logged and rolled back, and the worker goes on
			// with the next item.
			RuntimeContextHandle context = RuntimeContext.createContext(false);
			try {
				item.process();
				context.commit();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "The work item of " + item.getTopic() + " failed", e);
				context.rollback();
			} finally {
				context.close();
				synchronized (this) {
					// The decrement sits in finally so a failing item still frees its slot, and
					// notifyAll wakes workers waiting on that topic's limit.
					runningItems.merge(item.getTopic(), -1, Integer::sum);
					notifyAll();
				}
			}
		}
	}
}
