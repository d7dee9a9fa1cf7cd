/*
 * Provides locks shared across cluster nodes by keeping lock entries in database tables, and hands
 * every request or lock that is not of global scope to an in-memory LocalLockService. aquireLock
 * retries tryLock every 500 ms until a deadline. tryLock works in one transaction: it updates the
 * per-name active-lock row, counts conflicting entries and, if none conflict, inserts an entry
 * carrying name, scenario, a per-node tick and the owner node id. releaseLock runs the release
 * statement for that entry and, on failure, queues the lock on a LockReleaseThread.
 * loadConfiguration must run first, since it sets the owner id, runs the startup cleanup and
 * starts that thread.
 */
package emds.epi.impl.locking;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.TimeUnit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterLockService extends ManagedServiceBase //
      implements LockingService {
  public static Logger logger = Logger.getLogger("emds.runtime");

  /**
   * Statements are looked up by key in SQLStatementRepository when the class loads. Each caller
   * binds parameters in the order its own statement expects, so changing a statement's
   * placeholders means changing the matching setString calls.
   */
  final static String SQL_AQUIRE_ACTIVE_LOCK = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_AQUIRE_ACTIVE_LOCK");

  final static String SQL_PREPARE_LOCK = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_PREPARE_LOCK");

  /**
   * Uses the same repository key as SQL_RELEASE_LOCK_START, so the cluster-switch cleanup and the
   * startup cleanup run one statement, bound to different node ids.
   */
  final static String SQL_RELEASE_NODE_LOCK = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_RELEASE_LOCK_ON_STARTUP");

  final static String SQL_RELEASE_LOCK = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_RELEASE_LOCK");

  final static String SQL_AQUIRE_LOCK = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_AQUIRE_LOCK");

  final static String SQL_LOCK_ALIVE = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_LOCK_ALIVE");
  
  final static String SQL_ACTIVE_LOCK = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_ACTIVE_LOCK");
  
  final static String SQL_CHECK_LOCK = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_CHECK_LOCK");

  final static String SQL_CHECK_LOCK_COUNT = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_CHECK_LOCK_COUNT");

  final static String SQL_CHECK_LOCK_TYPE = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_CHECK_LOCK_TYPE");

  final static String SQL_DELETE_LOCK = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_DELETE_LOCK");

  final static String SQL_DELETE_LOCK_INST = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_DELETE_LOCK_INST");

  final static String SQL_RELEASE_LOCK_START = SQLStatementRepository.get("emds.epi.impl.locking.clusterlockservice.SQL_RELEASE_LOCK_ON_STARTUP");

  final static String EXCLUSIVE_NAME = "EXCLUSIVE";
  
  final static String LOCK_OPEN = "OPEN";
  /**
   * State written into every entry this service inserts; the alive query binds it too, so an entry
   * only counts as held in this state.
   */
  final static String LOCK_CLOSE = "CLOSE";
  /**
   * Type codes stored with each entry: tryLock writes E or S, and checkLock filters on E when a
   * shared lock is requested.
   */
  final static String LOCK_TYPE_EXCLUSIVE = "E";
  final static String LOCK_TYPE_SHARED    = "S";
  
  /**
   * Node id read from the runtime.nodeid parameter in loadConfiguration; it is bound as owner in
   * inserts, alive checks and releases, and stays null until configuration has loaded.
   */
  private String lockOwner = null;

  /**
   * Serves every call whose lock or request is not of global scope.
   */
  private LocalLockService localLockService = new LocalLockService();
  
  private long tickCount = 0;
  
  /**
   * Synchronized so two threads never get the same tick, e.g. "TCK0" then "TCK1". Each node counts
   * on its own, so the tick together with the owner node tells this holder's entry apart from other
   * entries under the same name.
   */
  private synchronized String getNewTick() {
    return "TCK"+tickCount++;
  }


  /**
   * Replaced by a started instance in loadConfiguration; tryLock and releaseLock queue locks here
   * when their database work fails.
   */
  private LockReleaseThread lockRelease = new LockReleaseThread();
  
  @Override
  public void ensureLockState ( Lock lock ) throws EpiBaseException {
    // Local locks have no database entry, so their check goes to the in-memory service.
    if ( !lock.isGlobalLock() ) {
      localLockService.ensureLockState ( lock );
      return;
    }
    RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance ( "DatabaseService",
        RuntimeDatabaseService.class );
    Connection connection = null;
    PreparedStatement statement = null;
    // A global lock is taken to be a ClusterLock made by tryLock; the cast supplies its tick.
    ClusterLock clusterLock = (ClusterLock) lock;
    ResultSet resSet = null;
    try {
      connection = runtimeDatabaseService.getConnection ( "default" );
      // Bound with name, the CLOSE state, scenario, tick and owner. No row back raises an
      // exception, which the catch below rewraps, so callers always see the outer message.
      statement = connection.prepareStatement ( SQL_LOCK_ALIVE );
      statement.setString ( 1, lock.getLockName () );
      statement.setString ( 2, LOCK_CLOSE );
      statement.setString ( 3, lock.getScenarioName () );
      statement.setString ( 4, clusterLock.getTick () );
      statement.setString ( 5, lockOwner );
      resSet = statement.executeQuery ();
      if ( !resSet.next () )
        throw new TechnicalException (
            LocalizedStringRepository.get ( "exception.lock_was_modified_by_other_process" ), false );
    } catch ( Exception e ) {
      throw new TechnicalException ( LocalizedStringRepository.get ( "exception.failed_to_release_lock" ),
                                     e,
                                     false );
    } finally {
      ResourceHelper.close ( resSet );
      ResourceHelper.close ( statement );
      runtimeDatabaseService.releaseConnection ( connection );
    }
  }

  /**
   * Runs the same alive query as ensureLockState but reports the outcome as a boolean instead of
   * throwing. It takes a ClusterLock directly, so no scope check or cast is done; only a database
   * failure raises an exception.
   */
  public boolean ensureClusterLockState ( ClusterLock lock ) throws EpiBaseException {

    RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance ( "DatabaseService",
        RuntimeDatabaseService.class );
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resSet = null;
    try {
      connection = runtimeDatabaseService.getConnection ( "default" );
      statement = connection.prepareStatement ( SQL_LOCK_ALIVE );
      statement.setString ( 1, lock.getLockName () );
      statement.setString ( 2, LOCK_CLOSE );
      statement.setString ( 3, lock.getScenarioName () );
      statement.setString ( 4, lock.getTick () );
      statement.setString ( 5, lockOwner );
      resSet = statement.executeQuery ();
      if ( !resSet.next () ) {
        return false;
      }
      return true;
    } catch ( Exception e ) {
      throw new TechnicalException (
          LocalizedStringRepository.get ( "exception.failed_to_release_lock" ), e, false );
    } finally {
      ResourceHelper.close ( resSet );
      ResourceHelper.close ( statement );
      runtimeDatabaseService.releaseConnection ( connection );
    }

  }

  /**
   * True when the check query returns any row for this name and namespace; it uses the caller's
   * connection and leaves commit to the caller.
   */
  private boolean isLockExisiting (
      Connection connection, String namespace, String lockName )
      throws SQLException {
    PreparedStatement checkStmt = null;
    ResultSet resSet = null;
    try {
      checkStmt = connection.prepareStatement ( SQL_CHECK_LOCK );
      checkStmt.setString ( 1, lockName );
      checkStmt.setString ( 2, namespace );

      resSet = checkStmt.executeQuery ();

      return resSet.next ();
    } finally {
      ResourceHelper.close ( resSet );
      ResourceHelper.close ( checkStmt );
    }
  }

  /**
   * Inserts one holder entry, bound as name, state, owner, namespace, type and tick in that order,
   * on the caller's connection and transaction.
   */
  protected void insertLockEntry (
      Connection connection, String namespace, String lockName,
      String state, String owner, String type, String tick )
      throws SQLException {
    PreparedStatement insertStmt = null;
    try {
      insertStmt = connection.prepareStatement ( SQL_AQUIRE_LOCK );
      insertStmt.setString ( 1, lockName );
      insertStmt.setString ( 2, state );
      insertStmt.setString ( 3, owner );
      insertStmt.setString ( 4, namespace );
      insertStmt.setString ( 5, type );
      insertStmt.setString ( 6, tick );
      insertStmt.executeUpdate ();
    } finally {
      ResourceHelper.close ( insertStmt );
    }

  }

  /**
   * Creates the base record for a name in a namespace, bound as name then namespace; prepareLock
   * calls it only when isLockExisiting found none.
   */
  private void insertLockRecord (
      Connection connection, String namespace, String lockName )
      throws SQLException {
    PreparedStatement insertStmt = null;
    try {
      insertStmt = connection.prepareStatement ( SQL_PREPARE_LOCK );
      insertStmt.setString ( 1, lockName );
      insertStmt.setString ( 2, namespace );
      insertStmt.executeUpdate ();
    } finally {
      ResourceHelper.close ( insertStmt );
    }
  }

  /**
   * Registers a lock name in its own transaction on a fresh connection, taking the GLOBAL/GLOBAL
   * active-lock row ahead of the check-then-insert. A second call for the same name finds the
   * record and inserts nothing. Any SQLException rolls back and is rethrown as a
   * TechnicalException; a failing rollback is ignored.
   */
  public void prepareLock (
      String namespace, String lockName )
      throws EpiBaseException {

    RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance ( "DatabaseService",
                                                                                                                  RuntimeDatabaseService.class );
    Connection connection = runtimeDatabaseService.getConnection ( "default" );
    PreparedStatement insertStmt = null;
    try {
      connection.setAutoCommit ( false );
      aqurireActiveLock ( connection, "GLOBAL", "GLOBAL" );
      if ( !isLockExisiting ( connection, namespace, lockName ) ) {
        insertLockRecord ( connection, namespace, lockName );
      }
      connection.commit ();
    } catch ( SQLException e ) {
      try {
        connection.rollback ();
      } catch ( SQLException e1 ) {
      }
      throw new TechnicalException (
          LocalizedStringRepository.get ( "exception.failed_to_obtain_lock_{0}_-_{1}",
                                          new Object[] { lockName, namespace } ), e, true );
    } finally {
      ResourceHelper.close ( insertStmt );
      runtimeDatabaseService.releaseConnection ( connection );
    }
  }

  /**
   * With lockType null it runs the count statement over every entry for the name; otherwise it
   * binds the type as a third parameter and counts only that type. Here namespace is bound before
   * name. No row back is read as 0.
   */
  private int checkLock ( Connection connection, String namespace, String lockname, String lockType ) throws SQLException {
    PreparedStatement statement = null;
    ResultSet resSet = null;
    try {
      statement = connection.prepareStatement ( lockType == null ?  SQL_CHECK_LOCK_COUNT : SQL_CHECK_LOCK_TYPE );
      statement.setString ( 1, namespace );
      statement.setString ( 2, lockname );
      if ( lockType != null )
        statement.setString ( 3, lockType );
      resSet = statement.executeQuery ();
      if ( !resSet.next () )
        return 0;
      return resSet.getInt ( 1 );
    } finally {
      ResourceHelper.close ( resSet );
      ResourceHelper.close ( statement );
    }
  }

  /**
   * Runs the active-lock update for one name and returns how many rows it changed. tryLock goes on
   * only when this is exactly 1, so when the update changes no row every try returns null until
   * the caller's deadline passes.
   */
  protected  int aqurireActiveLock ( Connection connection, String namespace, String lockName )  throws SQLException {
    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement ( SQL_AQUIRE_ACTIVE_LOCK );
      statement.setString ( 1, namespace );
      statement.setString ( 2, lockName );
      return statement.executeUpdate ();
    } finally {
      ResourceHelper.close ( statement );
    }
  }
  
  /**
   * One attempt on its own connection; it returns a ClusterLock when an entry was inserted and
   * null when the lock is held elsewhere.
   */
  private Lock tryLock ( String namespace, String lockName, String tick, boolean isExclusive ) throws EpiBaseException {
    
    RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance ( "DatabaseService", RuntimeDatabaseService.class );
    Connection connection = runtimeDatabaseService.getConnection ( "default" );
    PreparedStatement statement = null;
    ClusterLock resultLock = null;
    try {
      if (aqurireActiveLock ( connection, namespace, lockName ) == 1) {
        // An exclusive request counts every entry (type null), a shared one only exclusive
        // entries. Example: with two shared holders, a third shared request counts 0 and gets in,
        // while an exclusive request counts 2 and gets null.
        int lockCount = checkLock ( connection, namespace, lockName, isExclusive ? null : LOCK_TYPE_EXCLUSIVE );
        if (lockCount == 0) {
          insertLockEntry ( connection, namespace, lockName, LOCK_CLOSE, lockOwner, isExclusive ? LOCK_TYPE_EXCLUSIVE : LOCK_TYPE_SHARED, tick);
          resultLock = new ClusterLock( namespace, lockName, tick, isExclusive );
        }
      }
      
      // Commits whether or not an entry was inserted, so the active-lock update is committed on
      // both outcomes.
      connection.commit ();
      return resultLock;
    } catch ( SQLException e ) {
      logger.log ( Level.WARNING, "Operation tryLock failed", e );
      try {
        connection.rollback ();
      } catch ( SQLException ex ) {
        logger.log ( Level.WARNING, "Operation tryLock failed. Problems on rollback occured", ex );
      }
      // resultLock is set only after the insert succeeded, so a failure after it, such as at
      // commit, queues the lock for a delayed release before the exception is thrown.
      if (resultLock != null)
        lockRelease.addLockRelease ( resultLock );
      throw new TechnicalException (
          LocalizedStringRepository.get ( "exception.failed_to_obtain_lock_{0}_-_{1}",
                                          new Object[] { lockName, namespace } ), e, true );
    } finally {
      ResourceHelper.close ( statement );
      runtimeDatabaseService.releaseConnection ( connection );
    }
  }


  @Override
  public Lock aquireLock (
      String scenario, String lockName, Duration waitTime, boolean isExclusiveLock, boolean globalScope )
      throws EpiBaseException {
    
    if ( !globalScope ) {
      return localLockService.aquireLock ( scenario, lockName, waitTime, isExclusiveLock, globalScope );
    }

    // A null wait means 10 seconds.
    if ( waitTime == null ) {
      waitTime = new Duration ( 10, TimeUnit.SECOND );
    }
    long lockAttementEnd = System.currentTimeMillis () + waitTime.getMillis ();
    // The tick is fixed once per request, so every retry inserts under the same tick that the
    // returned lock carries.
    String lockTick = getNewTick ();
    while ( true ) {
      Lock lock = tryLock ( scenario, lockName, lockTick, isExclusiveLock );
      if ( lock != null )
        return lock;
      // The deadline is checked only after a failed try, so even a zero wait makes one attempt.
      // With the 10 s default and 500 ms pauses that is about 21 tries, fewer when the database
      // calls take time.
      if ( lockAttementEnd < System.currentTimeMillis () )
        throw new TechnicalException (
                 LocalizedStringRepository.get ( "exception.failed_to_acquire_lock_{0}_/_{1}",
                                                 new Object[] { scenario, lockName } ),
                 false );
      try {
        Thread.sleep ( 500 );
      } catch ( InterruptedException e ) {
        // Restores the interrupt flag before failing, so callers further up the stack can still
        // see it.
        Thread.currentThread ().interrupt ();
        throw new TechnicalException (
                 LocalizedStringRepository.get ( "exception.failed_to_acquire_lock_{0}_/_{1}",
                                                 new Object[] { scenario, lockName } ),
                 e,
                 false );
      } 
    }
  }
  

  @Override
  public void releaseLock ( Lock lock ) {
    // Local locks are released in memory only.
    if ( !lock.isGlobalLock () ) {
      localLockService.releaseLock ( lock );
      return;
    }
    RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance ( "DatabaseService",
                                                                                                                  RuntimeDatabaseService.class );
    Connection connection = null;
    PreparedStatement statement = null;
    ClusterLock clusterLock = (ClusterLock) lock;
    try {
      connection = runtimeDatabaseService.getConnection ( "default" );
      // Takes the active-lock row first, as tryLock does, then binds name, scenario, tick and
      // owner to the release statement.
      aqurireActiveLock ( connection, clusterLock.getScenarioName(), lock.getLockName() );
      statement = connection.prepareStatement ( SQL_RELEASE_LOCK );
      statement.setString ( 1, lock.getLockName () );
      statement.setString ( 2, clusterLock.getScenarioName () );
      statement.setString ( 3, clusterLock.getTick () );
      statement.setString ( 4, lockOwner );
      statement.executeUpdate ();
      connection.commit ();
    } catch ( Exception e ) {
      // Failures never reach the caller: they are logged, and the lock is queued for the release
      // thread, which retries it through the registered LockingService about every 15 seconds.
      logger.log ( Level.WARNING, "Failed to release cluster lock", e );
      try {
        if ( connection != null )
          connection.rollback ();
      } catch ( SQLException ex ) {
        logger.log ( Level.WARNING, "Failed to release cluster lock", ex );
      }
      // we got a problem, the release of the lock just didn't worked
      // just pass the data into periodic remove thread
      lockRelease.addLockRelease ( clusterLock );
    } finally {
      ResourceHelper.close ( statement );
      runtimeDatabaseService.releaseConnection ( connection );
    }
  }


  @Override
  public void onUnDeploy (
      String scenario, DeploymentManager deploymentManager )
      throws EpiBaseException {
    // Uses the connection held by the current runtime context and neither commits nor releases it,
    // so the delete of this scenario's lock entries stands or rolls back with the caller's
    // transaction.
    super.onUnDeploy ( scenario, deploymentManager );
    Connection connection = RuntimeContext.obtainContext ().getContextObject ( "DATABASECONTEXT",
                                                                                            Connection.class );
    PreparedStatement deleteStmt = null;
    try {
      deleteStmt = connection.prepareStatement ( SQL_DELETE_LOCK );
      deleteStmt.setString ( 1, scenario );
      deleteStmt.executeUpdate ();
    } catch ( SQLException e ) {
      throw new TechnicalException (
          LocalizedStringRepository.get ( "exception.failed_to_delete_lock_entries" ),
          e,
          true );
    } finally {
      ResourceHelper.close ( deleteStmt );
    }
  }

  public void releaseService () {
    // Sets the release thread's stop flag and interrupts its sleep.
    logger.info ( "Release lock for cluster lock service" );
    if ( lockRelease != null )
      lockRelease.shutdown ();
  }

  private void updateLockState () throws EpiBaseException, RuntimeException {
    // Runs the startup release statement bound to BaseNodeData's node id, on the connection of the
    // context that loadConfiguration creates; commit or rollback is left to that context's handle.
    Connection connection = RuntimeContext.obtainContext ().getContextObject ( "DATABASECONTEXT",
                                                                                            Connection.class );
    ResultSet resSet = null;

    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement ( SQL_RELEASE_LOCK_START );
      statement.setString ( 1, BaseNodeData.getNodeId () );
      statement.executeUpdate();

    } catch ( SQLException sql ) {
      throw new TechnicalException ( "Failed to change fifo scheduling due to cluster switch", sql, true );
    } finally {
      ResourceHelper.close ( resSet );
      ResourceHelper.close ( statement );
    }
  }

  public void loadConfiguration ( ConfigurationElement configurationElement ) //
      throws Exception {
    MasterdataService masterdataService = ServiceRegistry.getServiceInstance ( "MasterdataService",
                                                                                                   MasterdataService.class );
    // Must run before any global lock call, since lockOwner is set here.
    lockOwner = masterdataService.getParameterValue ( "runtime.nodeid" );

    // cleanup old locks
    RuntimeContextHandle handle = RuntimeContext.createContext ( false );
    try {
      // An EpiBaseException from the cleanup is rolled back and swallowed, so startup goes on;
      // other exceptions leave the method once the handle is closed.
      updateLockState ();
      handle.commit ();
    } catch ( EpiBaseException e ) {
      handle.rollback ();
    } finally {
      handle.close ();
    }
    
    // Replaces the release thread created with the field, which was never started, and starts the
    // new one.
    lockRelease = new LockReleaseThread ();
    lockRelease.start ();

  }

  public void freeLock ( String namespace, String lockName )
        throws EpiBaseException {
    
    // Deletes the entries of one name in a namespace on the context's connection; as in
    // onUnDeploy, the caller's transaction decides whether the delete stays.
    Connection connection = RuntimeContext.obtainContext ().getContextObject ( "DATABASECONTEXT", Connection.class );
    PreparedStatement deleteStmt = null;
    try {
      deleteStmt = connection.prepareStatement ( SQL_DELETE_LOCK_INST );
      deleteStmt.setString ( 1, namespace );
      deleteStmt.setString ( 2, lockName );
      deleteStmt.executeUpdate ();
    } catch ( SQLException e ) {
      throw new TechnicalException (
          LocalizedStringRepository.get ( "exception.failed_to_delete_lock_{0}_/_{1}", new Object[] { namespace, lockName } ),
          e,
          true );
    } finally {
      ResourceHelper.close ( deleteStmt );
    }
  }

  private void freeLocksOnClusterSwitch (String ownerNode) throws EpiBaseException {
    
    // Runs the node-release statement for ownerNode on the context's connection, leaving commit to
    // the caller.
    Connection connection = RuntimeContext.obtainContext ().getContextObject ( "DATABASECONTEXT", Connection.class );
    PreparedStatement clusterSwitchStmt = null;
    try {
      clusterSwitchStmt = connection.prepareStatement ( SQL_RELEASE_NODE_LOCK );
      clusterSwitchStmt.setString ( 1, ownerNode );
      
      // delete all locks, owend by specified node
      clusterSwitchStmt.executeUpdate ();
    } catch ( SQLException e ) {
      throw new TechnicalException (
                                    "Failed to remove locks for cluster node", e, true);
    } finally {
      ResourceHelper.close ( clusterSwitchStmt );
    }
  }
  
  public void onExtendedCommand ( String action, Map<String, Object> details, DeploymentManager deploymentManager ) throws EpiBaseException {

    // Ignores every action except CLUSTERSWITCH. For that one it frees the entries owned by the
    // node named in CLUSTER.TARGET.NODE, then publishes a warning event naming it; if freeing
    // fails, the exception is thrown before any event goes out.
    if (!action.equals ( "CLUSTERSWITCH" ))
      return;
    
    String clusterNode = (String) details.get ( "CLUSTER.TARGET.NODE" );
    freeLocksOnClusterSwitch (clusterNode);
    
    // send message, that the locks of the node have been freed
    EventClient eventClient = ( ServiceRegistry.getServiceInstance ( "EventEngine",
                                                                          EventService.class ) ).getEventClient ();
    eventClient.publishEvent ( new SystemEvent ( EventType.WARNING, EventSource.UNDEFINED, EventAction.UNDEFINED, "Freeing locks of "+clusterNode+" due to cluster switch", null, null ) );

  }
}
