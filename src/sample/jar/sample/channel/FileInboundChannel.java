/*
 * Polls a folder on its own daemon thread and hands each file's text to the assigned event
 * publisher, counting successes and keeping the last failure for getState. init must run before
 * start, since start creates the folder and the thread lists it. setName and assignEventPublisher
 * must also come first, because the poller uses both the name and the publisher. The poller field
 * is the stop signal: the loop runs only while it still names the current thread, and stop clears
 * it and then interrupts.
 */
package sample.channel;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.impl.baseservice.BaseNodeData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.namespace.QName;

/**
 * Adapter of the channel type FILE: while started, publishes the text of each file of the folder
 * data/channels/(channel name) as an event on the best-effort queue, then deletes the file.
 */
public class FileInboundChannel implements InboundChannel {

	private QName name;
	private File folder;
	private EventPublisher publisher;
	/**
	 * Volatile so the poll loop sees stop's null without taking the lock.
	 */
	private volatile Thread poller;
	/**
	 * published and lastError are written by the poller and read by getState, always under the
	 * instance lock.
	 */
	private long published;
	private String lastError;

	public void init(Channel channel) {
		// A relative path, resolved against the process's working directory.
		folder = new File("data/channels", channel.getName());
	}

	public void reConfigure(Channel channel) {
		init(channel);
	}

	public void setName(QName name) {
		this.name = name;
	}

	public QName getName() {
		return name;
	}

	public void assignEventPublisher(EventPublisher publisher) {
		this.publisher = publisher;
	}

	public synchronized void start() {
		// A second start while a poller is running does nothing.
		if (poller == null) {
			folder.mkdirs();
			poller = new Thread(this::poll, "Channel " + name);
			poller.setDaemon(true);
			poller.start();
		}
	}

	/**
	 * Clears the field under the lock but waits outside it, so the poll thread can still take the
	 * lock to update its counters while finishing. The wait is at most two seconds.
	 */
	public void stop() throws EpiBaseException {
		Thread running;
		synchronized (this) {
			running = poller;
			poller = null;
		}
		if (running != null) {
			running.interrupt();
			try {
				running.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized void resetAdapterState() {
		published = 0;
		lastError = null;
	}

	public synchronized AdapterState getState() {
		AdapterDetailList details = new AdapterDetailList();
		details.addAdapterDetail("Files", "Folder", folder.getPath());
		details.addAdapterDetail("Files", "Published", published);
		AdapterState state = new AdapterState();
		state.setDetailInfo(details.getData());
		state.setLastError(lastError);
		return state;
	}

	private void poll() {
		while (poller == Thread.currentThread()) {
			// listFiles returns null when the folder is missing or unreadable; the loop then only
			// sleeps and tries again.
			File[] files = folder.listFiles(File::isFile);
			if (files != null) {
				// Sorting by path gives a stable order, so a.txt is published before b.txt.
				Arrays.sort(files);
				for (File file : files) {
					try {
						String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
						publisher.publishEvent(new FiredEvent(name.toString(), BaseNodeData.getNodeId(), false,
								QualityOfService.VOLATILE, text), new ChannelQOSLevel(QueueConstants.QUEUE_NAME_BEST_EFFORT, 5, false));
						// Deletion comes only after a successful read and publish; a failing file
						// stays and is tried again on the next pass.
						file.delete();
						synchronized (this) {
							published++;
						}
					} catch (Exception e) {
						synchronized (this) {
							lastError = file + ": " + e;
						}
					}
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the thread.
				return;
			}
		}
	}
}
