package emds.epi.impl.locking;

import emds.epi.decl.server.sync.Lock;

/**
 * Implementation of a cluster-lock.
 *
 */
public class ClusterLock implements Lock {

	private String scenario;
	private String name;
	private String tick;
	private boolean isExclusive;

	/**
	 * Creates a global lock.
	 * 
	 * @param scenario
	 *            the identifier of the scenario.
	 * @param name
	 *            the identifier of the lock.
	 * @param tick
	 *            last tick of the lock.
	 * @param isExclusive
	 *            true, if the lock is exclusive, otherwise false.
	 */
	public ClusterLock(String scenario, String name, String tick, boolean isExclusive) {
		this.scenario = scenario;
		this.name = name;
		this.tick = tick;
		this.isExclusive = isExclusive;
	}

	@Override
	public String getScenarioName() {
		return scenario;
	}

	@Override
	public String getLockName() {
		return name;
	}

	public String getTick() {
		return tick;
	}

	/**
	 * Equal only if scenario, name, tick and exclusivity all match; null name, scenario or tick
	 * makes this throw.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClusterLock)) {
			return false;
		}
		ClusterLock lockCom = (ClusterLock) obj;
		return this.name.equals(lockCom.name) && this.scenario.equals(lockCom.scenario)
			&& this.tick.equals(lockCom.tick) && this.isExclusive == lockCom.isExclusive;
	}

	/**
	 * Only name and scenario are hashed, which stays consistent with equals; locks differing only
	 * in tick or exclusivity collide.
	 */
	@Override
	public int hashCode() {
		return this.name.hashCode() + this.scenario.hashCode();
	}

	@Override
	public boolean isGlobalLock() {
		return true;
	}

	@Override
	public boolean isExclusiveLock() {
		return this.isExclusive;
	}
}
