/*
 * Removes aged messages from the runtime database in one housekeeping run. It first archives and
 * frees old anonymous message lists, and archives the messages themselves when the long-time
 * archive is active. executeHouseKeeping runs only on a node in cluster state 0. It frees message
 * lists selected by age, then runs a three-step pipeline: select up to limit unreferenced message
 * ids older than the cleanup duration, archive them in parallel and drop the ids that failed, then
 * delete the rest in batches of 500. The fields limit and parallelArchive, set by
 * loadConfiguration, cap the rows selected per run and the number of concurrent archiving workers.
 * Shutdown requests are polled during selection, archiving and deletion.
 */
package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.BulkDeletionStatementPrepared;
import emds.util.jdbc.PagedStatement;
import emds.util.process.ExecutorMethod;
import emds.util.process.ParallelIteration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.namespace.QName;

/**
 * This class allows to remove messages from the database which are no longer needed and to archive
 * messages before they are deleted.
 */
public class MessageStoreCleanup extends BaseJobImpl {

    /**
     * Optional attribute on the job's configuration element; when it is absent, parallelArchive
     * keeps DEFAULT_PARALLEL_ARCHIVE.
     */
    static final String ATT_PARALLEL_ARCHIVE = "parallelArchiving";
    static final int DEFAULT_PARALLEL_ARCHIVE = 2;

    static final String SQL_SELECT_MESSAGE_BASE = SQLStatementRepository.get(
            "emds.epi.impl.housekeeping.messagestorecleanup.SQL_SELECT_MESSAGE_BASE");
    static final String SQL_SELECT_MESSAGELIST = SQLStatementRepository.get(
            "emds.epi.impl.housekeeping.messagestorecleanup.SQL_SELECT_MESSAGELIST");
    static final String SQL_DELETE_MESSAGE_BASE = SQLStatementRepository.get(
            "emds.epi.impl.housekeeping.messagestorecleanup.SQL_DELETE_MESSAGE_BASE");
    static final String SQL_DELETE_MESSAGE_DATA = SQLStatementRepository.get(
            "emds.epi.impl.housekeeping.messagestorecleanup.SQL_DELETE_MESSAGE_DATA");
    static final String SQL_DELETE_MESSAGE_PROP = SQLStatementRepository.get(
            "emds.epi.impl.housekeeping.messagestorecleanup.SQL_DELETE_MESSAGE_PROP");
    /**
     * Excludes any message still referenced by a message list entry; it depends on the base query
     * aliasing the message table as M.
     */
    static final String SQL_CHECK_MSG_LIST_REF = " and not exists( select 1 from ORC_MESSAGE_LIST_ENTRY where MLE_MESSAGE_REF = M.MES_MESSAGE_ID  )";

    /**
     * The query text must take exactly one timestamp parameter, the age cutoff, and return the
     * message id in column 1, because both selection methods read it that way.
     */
    static final String SQL_SELECT_MESSAGE_REFERENCE = SQLStatementRepository.get(
            "emds.epi.impl.housekeeping.messagestorecleanup.SQL_SELECT_MESSAGE_REFERENCE");

    static final String SQL_DELETE_DBS_PAGE = SQLStatementRepository.get(
            "emds.epi.impl.housekeeping.messagestorecleanup.SQL_DELETE_DBS_PAGE");

    /**
     * Upper bound on rows taken per run, applied separately to message lists and to messages;
     * loadConfiguration keeps it positive.
     */
    private int limit;

    /**
     * Number of worker threads used for long-time archiving, kept between 1 and 10 by
     * loadConfiguration.
     */
    private int parallelArchive = DEFAULT_PARALLEL_ARCHIVE;

    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception {
        super.loadConfiguration(element);
        // fetch configuration data for the limit parameter
        //
        ConfigurationElement elementLimit = element.getChild("limit");

        // A non-numeric value makes parseInt throw and aborts configuration, whereas zero or
        // negative numbers are only logged and replaced below.
        limit = Integer.parseInt(elementLimit.getAttribute("value"));
        if (limit <= 0) {
            logger.log(
                    Level.SEVERE,
                    LocalizedStringRepository
                            .get(
                                    "exception.failed_to_configure_house_keeping_job: {0}, _limit_is_invalid_{1}",
                                    new Object[] { super.getName(), elementLimit.getAttribute("value") }));
            // For example, a configured value of "0" is logged as SEVERE and the job then runs
            // with a limit of 2500.
            limit = 2500;
        }

        if (element.hasAttribute(MessageStoreCleanup.ATT_PARALLEL_ARCHIVE)) {
            parallelArchive = Integer.parseInt(element
                    .getAttribute(MessageStoreCleanup.ATT_PARALLEL_ARCHIVE));
        }

        // Out-of-range values such as 0 or 12 fall back to 2 with a warning rather than failing
        // configuration.
        if (parallelArchive < 1 || parallelArchive > 10) {
            parallelArchive = DEFAULT_PARALLEL_ARCHIVE;
            logger.warning("Invalid value for parallelArchiving set. Using default of "
                    + parallelArchive);
        }

    }

    /**
     * Static variant of the message selection, for callers that pass their own connection, age in
     * milliseconds and limit; it neither commits nor releases the connection. The cutoff is now
     * minus duration, so a duration of 86400000 passes a timestamp one day in the past.
     */
    public static List<String> getMessagesForDeletion(Connection connection, long duration,
            int limit) throws SQLException {
        PagedStatement statement = new PagedStatement(connection, SQL_SELECT_MESSAGE_REFERENCE
                + " and not exists( select 1 from ORC_MESSAGE_LIST_ENTRY where MLE_MESSAGE_REF = M.MES_MESSAGE_ID  )", limit, false);
        ResultSet resSet = null;
        List<String> messageIds = new ArrayList<String>();

        try {
            String msgId;
            Timestamp timestamp = new Timestamp(System.currentTimeMillis() - duration);
            statement.setTimestamp(1, timestamp);
            resSet = statement.executeQuery();

            // The PagedStatement page size and this size check both cap the result, so at most
            // limit ids are returned, and an empty list when nothing matches.
            while ((resSet.next() == true) && (messageIds.size() < limit)) {
                msgId = resSet.getString(1);
                messageIds.add(msgId);
            }

            return messageIds;
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }

    }

    /**
     * Reads up to limit message lists older than cleanUpDuration and turns each row into a QName,
     * with column 2 as the namespace URI and column 1 as the local part. The count goes into a
     * child statistic, SQL errors are logged and wrapped, and the pooled connection is always
     * released.
     */
    private List<QName> fetchMessageListForRelease(HouseKeepingStatistic mainStatisticsRecord)
            throws EpiBaseException {
        RuntimeDatabaseService runtimeDatabase;
        runtimeDatabase = ServiceRegistry.getServiceInstance(
                "DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;
        int counter = 0;
        String MLI_IDENTIFIER;
        String MLI_AREA;
        List<QName> messageLists = new ArrayList<QName>();
        QName msgListId;

        try {
            HouseKeepingStatistic context = mainStatisticsRecord
                    .addChild("Select messageslists for cleanup");

            connection = runtimeDatabase.getConnection("default");
            statement = connection.prepareStatement(SQL_SELECT_MESSAGELIST);
            statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()
                    - cleanUpDuration.getMillis()));
            resSet = statement.executeQuery();

            // counter always equals messageLists.size(); it stops the read after limit rows even
            // if more match.
            while ((resSet.next() == true) && (counter < limit)) {
                MLI_IDENTIFIER = resSet.getString(1);
                MLI_AREA = resSet.getString(2);
                msgListId = new QName(MLI_AREA, MLI_IDENTIFIER);
                messageLists.add(msgListId);
                counter++;
            }

            context.end(messageLists.size());
            return messageLists;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "HouseKeeping: MessageStore cleanup", e);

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
     * Archives and frees all anonymous message lists selected for cleanup.
     *
     * @throws EpiBaseException if during the message list handling an exception occurred
     */
    public void freeMessageListReferences(final HouseKeepingStatistic mainStatisticsRecord)
            throws EpiBaseException {
        MessageStore messageStore;
        LongtimeArchive archive;

        messageStore = ServiceRegistry.getServiceInstance("MessageStore",
                MessageStore.class);
        final MessageListFactory msgListFactory = messageStore.getMessageListFactory();
        archive = ServiceRegistry.getServiceInstance("LongtimeArchive",
                LongtimeArchive.class);

        // Each list is handled in its own RuntimeContext.executeWithStandardException call, so the
        // archive and free steps are run per list rather than once for the batch.
        List<QName> msgListIds = fetchMessageListForRelease(mainStatisticsRecord);
        HouseKeepingStatistic context = mainStatisticsRecord.addChild("Cleaning of messagelists");

        for (final QName msgListId : msgListIds) {
            // Archiving runs before freeing; if archiveAnonymousMessageList throws,
            // freeAnonymousMessageList is not reached for that list.
            RuntimeContext.executeWithStandardException(new ContextExec() {
                public void executeMethod() throws Exception {
                    // perform the archive first, then free the message list
                    //
                    archive.archiveAnonymousMessageList(msgListId);

                    msgListFactory.freeAnonymousMessageList(msgListId);
                }
            });
        }
        // Records the number of lists selected, not the number that were archived and freed.
        context.end(msgListIds.size());
    }

    /**
     * The three tables keyed by message id are listed before ORC_MESSAGE, so dependent rows are
     * deleted ahead of the message row itself.
     */
    private BulkDeletionStatementPrepared prepareBulkDeletionStatement() {
        BulkDeletionStatementPrepared bulkStatement = new BulkDeletionStatementPrepared();

        bulkStatement.addDelete(false, "ORC_MESSAGE_DATA", "MSD_MSG_ID", "");
        bulkStatement.addDelete(false, "ORC_MESSAGE_PROPERTIES", "MESSAGEIDENTIFIER", "");
        bulkStatement.addDelete(false, "ORC_DBS_PAGE", "DPA_MESSAGE_ID", "");
        bulkStatement.addDelete(false, "ORC_MESSAGE", "MES_MESSAGE_ID", "");
        bulkStatement.setCommitMode(BulkDeletionStatementPrepared.COMMIT_MODE_COMMIT_ALL);

        return bulkStatement;
    }

    /**
     * Same selection as getMessagesForDeletion, but it uses a pooled default connection and the
     * configured limit, polls for shutdown after each row, and commits or rolls back the read
     * before releasing the connection.
     */
    private List<String> fetchMessageIdentifiersForRelease(HouseKeepingStatistic mainStatisticsRecord)
            throws EpiBaseException {
        RuntimeDatabaseService runtimeDatabase;
        runtimeDatabase = ServiceRegistry.getServiceInstance(
                "DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PagedStatement statement = null;
        ResultSet resSet = null;
        String msgId;
        List<String> messageIds = new ArrayList<String>();

        try {
            connection = runtimeDatabase.getConnection("default");
            HouseKeepingStatistic context = mainStatisticsRecord
                    .addChild("Select messages for cleanup from database");

            statement = new PagedStatement(connection, SQL_SELECT_MESSAGE_REFERENCE
                    + " and not exists( select 1 from ORC_MESSAGE_LIST_ENTRY where MLE_MESSAGE_REF = M.MES_MESSAGE_ID  )", limit, false);

            Timestamp timestamp = new Timestamp(System.currentTimeMillis()
                    - cleanUpDuration.getMillis());
            logger.fine("select unused messages older than " + timestamp);
            statement.setTimestamp(1, timestamp);
            resSet = statement.executeQuery();

            while ((resSet.next() == true) && (messageIds.size() < limit)) {
                msgId = resSet.getString(1);
                messageIds.add(msgId);
                checkForShutdown();
            }
            // Closing here and then nulling the references keeps the finally block from closing
            // them a second time.
            resSet.close();
            statement.close();
            // prevent double closing in the finally block
            resSet = null;
            statement = null;

            context.end(messageIds.size());
            // Ends the read transaction before the finally block hands the connection back to the
            // database service.
            connection.commit();

            return messageIds;
        } catch (SQLException e) {
            // rollback the transaction
            try {
                // A failed rollback is ignored so that the original SQLException is the one
                // wrapped and thrown.
                connection.rollback();
            } catch (SQLException e1) {
                ;
            }

            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            if (connection != null) {
                runtimeDatabase.releaseConnection(connection);
            }
        }
    }

    private void moveMessagesToLongtimeArchive(HouseKeepingStatistic mainStatisticsRecord,
            List<String> messageIds) throws ConfigurationException {
        LongtimeArchive archive;
        archive = ServiceRegistry.getServiceInstance("LongtimeArchive",
                LongtimeArchive.class);

        List<String> errorInArchive = null;

        // When the archive is inactive, messageIds is left unchanged and every selected message
        // goes on to deletion.
        if (archive.isLongtimeArchiveActive()) {

            HouseKeepingStatistic context = mainStatisticsRecord
                    .addChild("Transfer messages to longtime archive");

            // The returned list holds the ids whose archiving failed; wantAbort lets the parallel
            // run stop once a shutdown is required.
            errorInArchive = ParallelIteration.executionInParallel(parallelArchive, messageIds,
                    new ExecutorMethod<String>() {
                        @Override
                        public void execute(String messageIdentifier, int position)
                                throws EpiBaseException {
                            archive.archiveMessage(messageIdentifier);
                        }

                        public boolean wantAbort() {
                            return BaseJobImpl.shutdownRequired();
                        }
                    });

            context.end(messageIds.size());

            logger.info(context.printStatistic());

            // Failed ids are dropped from the deletion list, so they stay in the runtime database
            // and a later run can select them again.
            messageIds.removeAll(errorInArchive);
        }
    }

    /**
     * Deletes in slices of 500 ids, each with its own connection and commit, and checks for
     * shutdown between slices. Example: 1200 ids gives slices 0–500, 500–1000 and 1000–1200; start
     * ends at 1500 and the method returns 1200.
     */
    private int deleteAllMessagesFromRuntimeDatabase(HouseKeepingStatistic mainStatisticsRecord,
            List<String> messageIds) throws EpiBaseException {
        RuntimeDatabaseService runtimeDatabase;
        runtimeDatabase = ServiceRegistry.getServiceInstance(
                "DatabaseService", RuntimeDatabaseService.class);

        BulkDeletionStatementPrepared bulkDeletion = prepareBulkDeletionStatement();
        int start = 0;
        int endIdx;

        HouseKeepingStatistic context = mainStatisticsRecord
                .addChild("Remove messages from database");

        while ((!shutdownRequired()) && (start < messageIds.size())) {
            endIdx = start + 500;

            if (endIdx > messageIds.size()) {
                endIdx = messageIds.size();
            }

            Connection connection = null;

            try {
                connection = runtimeDatabase
                        .getConnection("default");
                bulkDeletion.deleteCandidates(connection, messageIds.subList(start, endIdx));

                // start moves past the slice before the commit; if the commit throws, the
                // exception leaves the loop, so the advanced value is never used.
                start = start + 500;
                connection.commit();
            } catch (SQLException sql) {
                logger.log(Level.SEVERE, "HouseKeeping: MessageStore cleanup", sql);

                try {
                    // The rollback affects only the current slice; earlier slices were already
                    // committed on their own connections.
                    connection.rollback();
                } catch (SQLException e) {
                    ;
                }
                throw new TechnicalException(sql, true);
            } finally {
                if (connection != null) {
                    runtimeDatabase.releaseConnection(connection);
                }
            }
        }

        // start overshoots on the last slice, and it stops early on shutdown. Example: a shutdown
        // after the first of 1200 ids leaves start at 500, and 500 is reported.
        int recordCount = start < messageIds.size() ? start : messageIds.size();
        context.end(recordCount);
        return recordCount;
    }

    private int removeMessagesFromDatabase(HouseKeepingStatistic mainStatisticsRecord)
            throws EpiBaseException {
        int recordCount;
        List<String> messageIds = null;

        // Archiving must follow selection and come before deletion; moveMessagesToLongtimeArchive
        // shrinks messageIds in place, so only archived or unarchivable-free ids reach the delete
        // step.
        messageIds = fetchMessageIdentifiersForRelease(mainStatisticsRecord);
        moveMessagesToLongtimeArchive(mainStatisticsRecord, messageIds);
        recordCount = deleteAllMessagesFromRuntimeDatabase(mainStatisticsRecord, messageIds);
        mainStatisticsRecord.setRecords(recordCount);

        return recordCount;
    }

    @Override
    public String executeHouseKeeping(HouseKeepingStatistic mainStatisticsRecord)
            throws EpiBaseException {
        LongtimeArchive archive;
        archive = ServiceRegistry.getServiceInstance("LongtimeArchive",
                LongtimeArchive.class);
        // A node state other than 0 skips the whole job, including message list cleanup, and
        // yields null, which publishes no completion event.
        ClusterService clusterServie = ServiceRegistry.getServiceInstance(
                "ClusterService", ClusterService.class);

        // run only when the cluster node is in state 0
        //
        if (clusterServie.getNodeState() != 0) {
            return null;
        }

        // message lists are freed before the messages themselves are removed
        //
        freeMessageListReferences(mainStatisticsRecord);

        // Returns null when nothing was deleted. Otherwise, for example, 1200 deletions with an
        // active archive give "archived and deleted 1200 messages".
        int recordCount = removeMessagesFromDatabase(mainStatisticsRecord);
        if (recordCount <= 0) {
            return null;
        }

        String message = "deleted " + recordCount + " messages";
        if (archive.isLongtimeArchiveActive()) {
            message = "archived and " + message;
        }

        return message;
    }

    /**
     * Returning false tells the housekeeping framework not to run this job again after it fails.
     */
    public boolean reExecuteOnError() {
        return false;
    }
}
