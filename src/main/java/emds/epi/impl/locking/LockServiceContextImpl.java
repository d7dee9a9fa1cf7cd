/*
 * Keeps the locks taken by one context, so that repeating a request returns the lock already held
 * instead of asking the locking service again. Locks come from the registry's "LockingService".
 * They are checked in voteCommit before a commit and are all released in close, whatever the
 * transaction outcome. commit and rollback do nothing, so a lock's life is bound to the context,
 * not to a transaction.
 */
package emds.epi.impl.locking;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.context.ContextTransactionMember;
import emds.util.Duration;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * implementation for the locking requirements handling<br>
 */
public class LockServiceContextImpl implements LockingRequisition, ContextTransactionMember {
    public static Logger logger = Logger.getLogger("emds.runtime");

    /**
     * Holds the locks keyed by namespace, lock name and exclusivity; only releaseAllContextLocks
     * empties it.
     */
    Map<String, Lock> lockSet = new HashMap<String, Lock>();

    public int getTransactionType() {
        return 0;
    }

    /**
     * acquire a lock for the context. this lock is released at the end of the
     * context instance existence
     *
     * @param namespace
     * @param lockName
     * @param waitTime
     * @param isExclusiveLock
     * @param globalScope
     * @return the available lock data
     * @throws EpiBaseException
     */
    @Override
    public Lock aquireLock(String namespace, String lockName, Duration waitTime, boolean isExclusiveLock, boolean  globalScope) throws EpiBaseException {
        // For namespace "a", lock "b" and an exclusive request, the key is "a_/_b_/_true", so
        // shared and exclusive requests for the same name are cached apart; waitTime and
        // globalScope are not part of the key.
        String uniqueName = namespace + "_/_" + lockName + "_/_" + isExclusiveLock;
        if (lockSet.containsKey(uniqueName)) {
            return lockSet.get(uniqueName);
        } else {
            LockingService lockingService = ServiceRegistry.getServiceInstance("LockingService",
                    LockingService.class);
            Lock lock = lockingService.aquireLock(namespace, lockName, waitTime, isExclusiveLock, globalScope);
            // A null lock is returned to the caller but not cached, so the next call for the same
            // key asks the service again.
            if (lock != null) {
                lockSet.put(uniqueName, lock);
            }
            return lock;
        }
    }

    void releaseAllContextLocks() {
        LockingService lockingService = ServiceRegistry.getServiceInstance("LockingService",
                LockingService.class);
        for (Lock lock : lockSet.values()) {
            // Each release is tried on its own, so one failure is logged and the remaining locks
            // are still released.
            try {
                lockingService.releaseLock(lock);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "failed to release lock " + lock.getLockName() + "/" +
                        lock.getScenarioName(), t);
            }
        }
        // Clearing after the loop means a later close or context close finds nothing left to
        // release.
        lockSet.clear();
    }

    public Object getContextObject() {
        return this;
    }

    public void close() {
        releaseAllContextLocks();

    }

    public void commit() throws EpiBaseException {
        // do nothing

    }

    public boolean hasGlobalVote() {
        return true;
    }

    public void rollback() {
        // do nothing

    }

    public void voteCommit() throws EpiBaseException {
        LockingService lockingService = ServiceRegistry.getServiceInstance("LockingService",
                LockingService.class);
        for (Lock lock : lockSet.values()) {
            // Any exception from ensureLockState ends the loop and propagates out of voteCommit,
            // and the remaining locks are not checked.
            lockingService.ensureLockState(lock);
        }

    }
}
