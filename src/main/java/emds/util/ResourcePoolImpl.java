package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool of at most max resources of one key. A resource is handed to one caller at a time; when
 * none is free the pool creates another, up to max, unless automatic creation is off.
 */
public class ResourcePoolImpl<R, K> {

	private final int max;

	private final ResourceFactory<R, K> factory;

	private final Object key;

	private final List<R> all = new ArrayList<R>();

	private final LinkedList<R> free = new LinkedList<R>();

	private boolean automaticCreation = true;

	/** resources being created on demand */
	private int creating;

	/**
	 * @param key the key the resources are created for, of the factory's key type
	 */
	public ResourcePoolImpl(int max, ResourceFactory<R, K> factory, Object key) {
		this.max = max;
		this.factory = factory;
		this.key = key;
	}

	/**
	 * Creates count resources of the key, of the factory's key type.
	 */
	@SuppressWarnings("unchecked")
	public void initialize(int count, Object initKey) throws EpiBaseException {
		for (int i = 0; i < count; i++) {
			R resource = factory.createResource((K) initKey, true);
			synchronized (this) {
				all.add(resource);
				free.add(resource);
			}
		}
	}

	/**
	 * @return the pool's resources, free or handed out
	 */
	public synchronized List<R> getAll() {
		return new ArrayList<R>(all);
	}

	public synchronized void disableAutomaticCreation() {
		automaticCreation = false;
	}

	public synchronized void enableAutomaticCreation() {
		automaticCreation = true;
	}

	/**
	 * @return a free resource, null when none became free within the time
	 */
	@SuppressWarnings("unchecked")
	public R aquireResource(long timeoutMillis) throws EpiBaseException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (this) {
			while (free.isEmpty() && !(automaticCreation && all.size() + creating < max)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			if (!free.isEmpty()) {
				return free.removeFirst();
			}
			creating++;
		}
		R resource = null;
		try {
			resource = factory.createResource((K) key, false);
			return resource;
		} finally {
			synchronized (this) {
				creating--;
				if (resource != null) {
					all.add(resource);
				}
				notifyAll();
			}
		}
	}

	public synchronized void releaseResource(R resource) {
		if (all.contains(resource) && !free.contains(resource)) {
			free.add(resource);
			notifyAll();
		}
	}

	/**
	 * Frees every resource; the pool is empty afterwards.
	 */
	public void close() {
		List<R> resources;
		synchronized (this) {
			resources = new ArrayList<R>(all);
			all.clear();
			free.clear();
			notifyAll();
		}
		for (R resource : resources) {
			factory.freeResource(resource);
		}
	}
}
