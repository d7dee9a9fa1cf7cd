package emds.epi.impl.locking;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingService;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.namespace.QName;

/**
 * One fair read/write lock per namespace and name pair, kept in memory only. Exclusive requests
 * take the write side and shared requests take the read side.
 */
public class LocalLockService extends ManagedServiceBase //
      implements LockingService {

  private class LockInfo {
    /**
     * Counts the threads that hold or wait for this lock. When it drops to 0 the map entry is
     * removed.
     */
    private int counter = 0;

    private ReadWriteLock lock = new ReentrantReadWriteLock ( true );
  }

  private Map<QName, LockInfo> lockMap = new HashMap<QName, LockInfo> ();

  public void prepareLock (
                            String namespace, String lockName )
       throws EpiBaseException {
  }

  /**
   * The map is a HashMap, so callers must hold the lockMap monitor.
   */
  private LockInfo getOrCreate ( QName lockName ) {
    if ( !lockMap.containsKey ( lockName ) ) {
      lockMap.put ( lockName, new LockInfo () );
    }
    return lockMap.get ( lockName );
  }

  private void dropWaiter ( QName lockName, LockInfo lockInfo ) {
    synchronized ( lockMap ) {
      lockInfo.counter--;
      if ( lockInfo.counter == 0 ) {
        lockMap.remove ( lockName );
      }
    }
  }

  @Override
  public Lock aquireLock (
      String namespace, String lockName, Duration waitTime, boolean isExclusiveLock, boolean globalScope )
      throws EpiBaseException {
    LockInfo lockInfo = null;

    if ( waitTime == null ) {
      waitTime = new Duration ( 10, TimeUnit.SECOND );
    }

    // first we need to get the lockinfo. get synchronized on the lock map 
    // but we can only hold that lock for the time when we really use the map
    synchronized ( lockMap ) {
      lockInfo = getOrCreate ( new QName ( namespace, lockName ) );
      // The count goes up before waiting, so a release by another holder cannot remove the entry
      // this thread is about to wait on.
      lockInfo.counter++;
    }

    // now we can lock on the "real" lockobject
    // but not inside a synchronized block
    // getOrCreate will not be able to grab the lock map and it would result in a dead lock
    try {
      java.util.concurrent.locks.Lock lock = isExclusiveLock ? lockInfo.lock.writeLock () : lockInfo.lock.readLock ();
      if ( lock.tryLock ( waitTime.getMillis (), java.util.concurrent.TimeUnit.MILLISECONDS ) ) {
        // OK locked
      } else {
        dropWaiter ( new QName ( namespace, lockName ), lockInfo );
        throw new TechnicalException (
            LocalizedStringRepository.get ( "exception.failed_to_acquire_lock_{0}_/_{1}",
                                            new Object[] { namespace, lockName } ),
            false );
      }
    } catch ( InterruptedException e ) {
      dropWaiter ( new QName ( namespace, lockName ), lockInfo );
      throw new TechnicalException (
          LocalizedStringRepository.get ( "exception.failed_to_acquire_lock_{0}_/_{1}",
                                          new Object[] { namespace, lockName } ),
          false );
    }

    return new LocalLock (
        namespace,
        lockName,
        isExclusiveLock );
  }

  /**
   * A write lock must be released by the thread that took it, or ReentrantReadWriteLock throws
   * IllegalMonitorStateException.
   */
  @Override
  public void releaseLock ( Lock orclock ) {

    QName lockName = new QName ( orclock.getScenarioName (), orclock.getLockName () );
    LockInfo lockInfo = null;

    // we need to synchronize on the lockobject to prevent a concurrent change
    // of the entry in the map of active locks 
    synchronized ( lockMap ) {
      lockInfo = lockMap.get ( lockName );

      if ( orclock.isExclusiveLock () ) {
        lockInfo.lock.writeLock ().unlock ();
      }else {
        lockInfo.lock.readLock ().unlock ();
      }
      lockInfo.counter--;
      if ( lockInfo.counter == 0 ) {
        lockMap.remove ( lockName );
      }
    }

  }

  public void releaseService () {

  }

  public void loadConfiguration (
                                  ConfigurationElement configurationElement )
       throws Exception {
  }

  @Override
  public void ensureLockState (
                                Lock lock )
       throws EpiBaseException {
  }

  public void freeLock ( String namespace, String lockName )
       throws EpiBaseException {
  }


}
