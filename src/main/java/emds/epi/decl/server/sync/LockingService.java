package emds.epi.decl.server.sync;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.util.Duration;

/**
 * Exclusive and shared locks on names.
 */
public interface LockingService extends Service {

    /**
     * Makes the lock known before it is first taken.
     */
    void prepareLock(String namespace, String lockName) throws EpiBaseException;

    /**
     * @param waitTime how long to wait, null for the service's default
     * @return the lock, null when it could not be had in time
     */
    Lock aquireLock(String namespace, String lockName, Duration waitTime, boolean isExclusiveLock, boolean globalScope)
            throws EpiBaseException;

    void releaseLock(Lock lock);

    /**
     * Fails when the lock is no longer held.
     */
    void ensureLockState(Lock lock) throws EpiBaseException;

    /**
     * Drops the lock's bookkeeping.
     */
    void freeLock(String namespace, String lockName) throws EpiBaseException;
}
