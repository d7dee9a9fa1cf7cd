package emds.epi.decl.server.sync;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.Duration;

/**
 * Locks taken for a runtime context; they are released when it closes.
 */
public interface LockingRequisition {

    Lock aquireLock(String namespace, String lockName, Duration waitTime, boolean isExclusiveLock, boolean globalScope)
            throws EpiBaseException;
}
