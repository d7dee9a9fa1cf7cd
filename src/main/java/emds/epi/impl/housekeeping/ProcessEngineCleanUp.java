/*
 * Deletes finished process executions in bounded batches as a housekeeping job. loadConfiguration
 * turns the configured state names into a comma-separated list of EventActionsProcess ordinals,
 * inserts it into the selection SQL and reads the batch limit and both parallelism settings, so it
 * must run before executeHouseKeeping. Each run selects up to limit processes older than
 * cleanUpDuration for this node. When the longtime archive is active, it archives them under a
 * global lock. It then deletes the remaining entries in chunks of 25 through ProcessMonitoring,
 * using parallel workers.
 */
package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.TimeUnit;
import emds.util.jdbc.PagedStatement;
import emds.util.process.ExecutorMethod;
import emds.util.process.ParallelIteration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Housekeeping job to clean up finished process executions.
 */
public class ProcessEngineCleanUp extends BaseJobImpl {
  /**
   * SQL template whose ##TYES## placeholder loadConfiguration replaces with the state ordinal list
   * to build SQL_SELECT_DELETE_EVENT.
   */
  static final String SQL_SELECT_FROM_PROCESS_STATE = SQLStatementRepository.get("emds.epi.impl.housekeeping.processenginecleanup.SQL_DELETE_FROM_PROCESS_STATE");
  static final String ATT_PARALLEL_ARCHIVE = "parallelArchiving";
  static final String ATT_PARALLEL_DELETION = "parallelDeletion";
  static final int DEFAULT_PARALLEL_ARCHIVE = 2;
  static final int DEFAULT_PARALLEL_DELETION = 2;

  private String SQL_SELECT_DELETE_EVENT;
  /**
   * Maximum processes handled per run, used both as the query page size and as the cap of the read
   * loop.
   */
  private int limit = 250;
  private String typeList = "";
  private int parallelArchive = DEFAULT_PARALLEL_ARCHIVE; // max number of parallel threads for archiving into the longtime archive
  private int parallelDeletion = DEFAULT_PARALLEL_DELETION; // max number of parallel thread for deletion of process infos from db

  @Override
  public void loadConfiguration(ConfigurationElement element) throws Exception {
    super.loadConfiguration(element);

    // parse Process states
    ConfigurationElement types = element.getChild("types");
    // Reset so that a repeated configuration load does not append to the previous list.
    typeList = "";
    // The attribute is split at commas without trimming, so "SUCCESS, ABORTED" yields " ABORTED",
    // which matches neither name and is skipped; matching is case-insensitive and a repeated name
    // adds its ordinal again.
    StringTokenizer tokens = new StringTokenizer(types.getAttribute("name"), ",");
    while (tokens.hasMoreElements()) {
      EventActionsProcess processAction = null;
      String token = tokens.nextToken();
      if (token.equalsIgnoreCase("ABORTED")) {
        processAction = EventActionsProcess.ON_ABORT_PROCESS;
      } else if (token.equalsIgnoreCase("SUCCESS")) {
        processAction = EventActionsProcess.FINISH_PROCESS;
      } else {
        continue;
      }
      if (typeList.length() > 0) {
        typeList = typeList + "," + processAction.ordinal();
      } else {
        typeList = "" + processAction.ordinal();
      }
    }
    // If no token matched, configuration fails instead of producing SQL with an empty state list.
    if (typeList.length() == 0) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.error_configuring_process_engine_cleanup._process_states_are_invalid"));
    }

    SQL_SELECT_DELETE_EVENT = SQL_SELECT_FROM_PROCESS_STATE.replace("##TYES##", typeList);

    // parse cleanup limit
    ConfigurationElement elementLimit = element.getChild("limit");
    // A non-numeric value throws NumberFormatException out of this method; zero or negative values
    // are logged and replaced by 2500, not by the initial 250.
    limit = Integer.parseInt(elementLimit.getAttribute("value"));
    if (limit <= 0) {
      logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.failed_to_configure_house_keeping_job: {0}, _limit_is_invalid_{1}", new Object[]{super.getName(), elementLimit.getAttribute("value")}));
      limit = 2500;
    }
    // A missing attribute keeps the current value; anything outside 1 to 10 falls back to 2 with a
    // warning, and parallelDeletion below follows the same rule.
    if (element.hasAttribute(ATT_PARALLEL_ARCHIVE)) {
      parallelArchive = Integer.parseInt(element.getAttribute(ATT_PARALLEL_ARCHIVE));
    }
    if (parallelArchive < 1 || parallelArchive > 10) {
      parallelArchive = DEFAULT_PARALLEL_ARCHIVE;
      logger.warning("Invalid value for "+ATT_PARALLEL_ARCHIVE+" set. Using default of " + parallelArchive);
    }

    if (element.hasAttribute(ATT_PARALLEL_DELETION)) {
      parallelDeletion = Integer.parseInt(element.getAttribute(ATT_PARALLEL_DELETION));
    }
    if (parallelDeletion < 1 || parallelDeletion > 10) {
      parallelDeletion = DEFAULT_PARALLEL_DELETION;
      logger.warning("Invalid value for "+ATT_PARALLEL_DELETION+" set. Using default of " + parallelDeletion);
    }
  }

  @Override
  public String executeHouseKeeping(HouseKeepingStatistic mainStatisticsRecord) throws EpiBaseException {
    List<ProcessState> processIds = new ArrayList<ProcessState>();

    // This cutoff only feeds the log line; the selection computes its own.
    Timestamp timestamp = new Timestamp(System.currentTimeMillis() - cleanUpDuration.getMillis());
    logger.fine("select processes with state "+typeList+" and EVT_DATE < "+timestamp);
    processIds = selecProcessIDsForHousekeeping(mainStatisticsRecord);
    // With no candidates the run returns null without touching the archive or locking services.
    if (processIds.size() == 0) {
      return null;
    }

    LongtimeArchive archive = ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
    LockingService lockService = ServiceRegistry.getServiceInstance("LockingService", LockingService.class);

    // An EpiBaseException from acquiring the lock or from archiving ends the run with a message
    // before any deletion; the finally block releases the lock whenever one was obtained.
    Lock lock = null;// we have to synchronize the deletion with other parallel longtime archive operations
    if (archive.isLongtimeArchiveActive()) {
      try {
        lock = lockService.aquireLock("GLOBAL", "LTA.ARCHIVE.IN.PROGESS", new Duration(20, TimeUnit.SECOND), false, true);
        moveToLongtimeArchive(mainStatisticsRecord, processIds);
      } catch (EpiBaseException e) {
        return "Housekeeping of processes is interrupted. Another operation has exclusvie access to the longtime archive";
      } finally {
        if (lock != null) {
          lockService.releaseLock(lock);
        }
      }
    }
    // Runs between archiving and deletion, after the lock has been released.
    checkForShutdown();

    // processIds no longer holds the entries the archive step removed, so those stay in the
    // database.
    int deleteCount = deleteListOfProcesses(mainStatisticsRecord, processIds, "Remove processes from database", parallelDeletion);
    mainStatisticsRecord.setRecords(deleteCount);

    String message = "deleted " + deleteCount + " process instances";
    if (archive.isLongtimeArchiveActive()) {
      message = "archived and " + message;
    }
    return message;
  }

  /**
   * Binds the cutoff (now minus cleanUpDuration) as parameter 1 and this node's id as parameter 2,
   * then maps columns 1 and 2 as strings and 3 to 5 as ints into ProcessState objects, stopping at
   * limit rows. SQLException becomes TechnicalException; the result set, statement and connection
   * are released in every case.
   */
  private List<ProcessState> selecProcessIDsForHousekeeping(HouseKeepingStatistic mainStatisticsRecord) throws EpiBaseException {
    RuntimeDatabaseService runtimeDatabase = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);

    Connection connection = null;
    PagedStatement statement = null;
    ResultSet resSet = null;

    List<ProcessState> processIds = new ArrayList<ProcessState>();
    try {
      HouseKeepingStatistic context = mainStatisticsRecord.addChild("Selection of process for deletion");

      Timestamp timestamp = new Timestamp(System.currentTimeMillis() - cleanUpDuration.getMillis());
      connection = runtimeDatabase.getConnection("default");
      statement = new PagedStatement(connection, SQL_SELECT_DELETE_EVENT, limit, false);
      statement.setTimestamp(1, timestamp);
      statement.setString(2, BaseNodeData.getNodeId());
      resSet = statement.executeQuery();
      while (resSet.next() && processIds.size() < limit) {
        processIds.add(new ProcessState(resSet.getString(1), resSet.getString(2), resSet.getInt(3), resSet.getInt(4), resSet.getInt(5)));
      }
      context.end(processIds.size());
      return processIds;
    } catch (SQLException e) {
      throw new TechnicalException(e, true);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
      if (connection != null) {
        runtimeDatabase.releaseConnection(connection);
      }
    }
  }

  /**
   * Entries whose deleted flag is 2 are skipped; the others are archived by identifier using
   * parallelArchive workers, and abort follows shutdownRequired. Entries in the returned list are
   * then removed from processIds, which the caller deletes next.
   */
  private void moveToLongtimeArchive(HouseKeepingStatistic mainStatisticsRecord, List<ProcessState> processIds) throws ConfigurationException {
    LongtimeArchive archive = ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
    if (archive.isLongtimeArchiveActive()) {
      HouseKeepingStatistic context = mainStatisticsRecord.addChild("Moving processes to longtime archive");
      List<ProcessState> errorInArchive = ParallelIteration.executionInParallel(parallelArchive,
              processIds, new ExecutorMethod<ProcessState>() {
                @Override
                public void execute(ProcessState processEntry, int position) throws EpiBaseException {
                  // processes already flagged as deleted are not archived
                  if (processEntry.getDeleted() != 2) {
                    archive.archiveProcessData(processEntry.getProcessIdentifier());
                  }
                }

                public boolean wantAbort() {
                  return shutdownRequired();
                }
              });
      // Records the full input size, taken before returned entries are removed.
      context.end(processIds.size());
      logger.info(context.printStatistic());

      processIds.removeAll(errorInArchive);
      archive.synchronizedPendingChanges();
    }
  }

  /**
   * Returns the number of processes not reported in failed chunks, or 0 for an empty list.
   */
  private int deleteListOfProcesses(HouseKeepingStatistic mainStatisticsRecord, final List<ProcessState> processIds,
          String description, int parallelism) throws ConfigurationException {
    if (processIds.size() == 0) {
      return 0;
    }

    List<List<ProcessState>> processChunks = new ArrayList<List<ProcessState>>();
    int chunkSize = 25;
    int allProcIds = processIds.size();
    // Example: 60 ids give chunks of 25, 25 and 10, because at idx 50 adding 25 is not below 60,
    // so the last chunk takes 60 minus 50. The chunks are subList views backed by processIds, so
    // that list must not change structurally while they are processed.
    for (int idx = 0; idx < allProcIds;) {
      final int toDelete;
      if ((idx + chunkSize) < allProcIds) {
        toDelete = chunkSize;
      } else {
        toDelete = allProcIds - idx;
      }
      processChunks.add(processIds.subList(idx, idx + toDelete));
      idx += toDelete;
    }

    HouseKeepingStatistic context = mainStatisticsRecord.addChild(description);
    List<List<ProcessState>> errorChunks = ParallelIteration.executionInParallel(parallelism, processChunks, new ExecutorMethod<List<ProcessState>>() {
      // Shared by all worker threads, hence volatile; once any chunk cleanup returns 1 it stays 1,
      // and wantAbort reports true for the rest of the run.
      volatile int lastResult = 0;

      @Override
      public void execute(List<ProcessState> processEntry, int position) throws EpiBaseException {
        ProcessMonitoring processMonitoring = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
        if (processMonitoring.cleanupProcessInformation(processEntry) == 1) {
          lastResult = 1;
        }
      }

      public boolean wantAbort() {
        return shutdownRequired() || lastResult == 1;
      }
    });
    context.end(processIds.size());
    // Subtracts the sizes of returned chunks, so 60 ids with one failed chunk of 25 yield 35; a
    // null result subtracts nothing.
    if (errorChunks != null) {
      int error = 0;
      for (List<ProcessState> entry: errorChunks) {
        error += entry.size();
      }
      allProcIds -= error;
    }
    return allProcIds;
  }

  public boolean reExecuteOnError() {
    return false;
  }
}
