/*
 * Carries the scenario, name and mode of a lock taken in memory by LocalLockService. isGlobalLock
 * always returns false, which is how ClusterLockService routes ensure and release calls for it
 * back to the local service.
 */
package emds.epi.impl.locking;

import emds.epi.decl.server.sync.Lock;

public class LocalLock implements Lock {
    private String lockName;
    private String scenario;
    private boolean isExclusive;
    public LocalLock(String scenario, String lockName, boolean isExclusive ) {
      this.lockName = lockName;
      this.scenario = scenario;
      this.isExclusive = isExclusive;
    }

    @Override
    public String getLockName ()  {
      return lockName;
    }

    @Override
    public String getScenarioName () {
      return scenario;
    }

    @Override
    public boolean isGlobalLock() { return false; }
    
    public boolean isExclusive() { return isExclusive; }

    @Override
    public boolean isExclusiveLock() {
      return isExclusive;
    }
    
  }
