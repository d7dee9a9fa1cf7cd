/*
 * Retries cluster lock releases that failed. Callers queue locks, and every 15 seconds the thread
 * drains the queue and passes each lock to the LockingService from the registry, putting back any
 * that fail again. shutdown clears the running flag and interrupts the sleep so the loop ends.
 */
package emds.epi.impl.locking;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.sync.LockingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LockReleaseThread extends Thread  {

  public static Logger logger = Logger.getLogger ( "emds.runtime" );

  private BlockingQueue<ClusterLock> releaseLock = new LinkedBlockingQueue<ClusterLock>();

  private boolean running = true;

  
  public void addLockRelease ( ClusterLock lock ) {
    releaseLock.add ( lock );
  }
  
  public void shutdown () {
    running = false;
    interrupt ();
  }
  
  @Override
  public void run() {
    setName ( getClass ().getCanonicalName () );
    
    while (running) {
      
      List<ClusterLock> activeLocks = new ArrayList<>();
      try {
        sleep ( 15000 );
        ClusterLock lockToAdd = null;
        while((lockToAdd = releaseLock.poll ()) != null) {
          activeLocks.add ( lockToAdd );
        }
        
        LockingService lockingService = ServiceRegistry.getServiceInstance (
            "LockingService", LockingService.class );

        for (ClusterLock releaseLock: activeLocks) {
          try {
            lockingService.releaseLock ( releaseLock );
          } catch ( Exception e ) {
            this.releaseLock.add ( releaseLock );
            logger.log ( Level.WARNING, "Failed to release delayed lock", e );
          }
        }
        activeLocks.clear ();
        
      } catch ( Exception e ) {
        // If the drain or the service lookup fails, every drained lock goes back on the queue for
        // the next round.
        releaseLock.addAll ( activeLocks );
        logger.log ( Level.WARNING, "Failed to release delayed lock", e );
      }
    }
  }
}
