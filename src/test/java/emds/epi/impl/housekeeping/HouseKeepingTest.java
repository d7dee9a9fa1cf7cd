/*
 * Runs the housekeeping jobs of the sample configuration on rows the tests insert with timestamps
 * relative to now, then checks which rows, archive files and finish events remain. The server
 * starts once. A listener collects the descriptions of housekeeping FINISHED system events, which
 * arrive asynchronously, so tests wait for them with await, which polls. Jobs are started directly
 * by name, except one that a separately configured instance runs on a timer. The tests share the
 * database and the archive folder, so they use distinct ids and filter their queries.
 */
package emds.epi.impl.housekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.housekeeping.EventActionHouseKeeping;
import emds.epi.decl.server.housekeeping.HouseKeepingJob;
import emds.epi.impl.TestServer;
import emds.epi.impl.configuration.MasterdataServiceImpl;
import emds.epi.impl.configuration.ParameterBasedConfigElement;
import emds.epi.impl.event.PublishEventProcessor;
import emds.epi.impl.queuing.QueueEngineImpl;
import emds.epi.impl.serverstate.DeploymentManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The housekeeping service of the sample configuration and its jobs, on rows put into the database.
 */
public class HouseKeepingTest {

    /**
     * Written by the event listener while tests poll it, so it is a copy-on-write list. It
     * collects entries for the whole class, which is why assertions only use contains.
     */
    private static final List<String> finished = new CopyOnWriteArrayList<String>();

    /**
     * Set once in start and shared by all tests.
     */
    private static HouseKeepingImpl service;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.get();
        service = ServiceRegistry.getServiceInstance("HouseKeepingService", HouseKeepingImpl.class);
        // Keeps only system events whose source and action ordinals mark a finished housekeeping
        // job.
        PublishEventProcessor.registerEventListener((Event event) -> {
            if (event instanceof SystemEvent && event.getEventSource() == EventSource.HOUSE_KEEPING.ordinal()
                    && event.getEventAction() == EventActionHouseKeeping.FINISHED.ordinal()) {
                finished.add(((SystemEvent) event).getDescription());
            }
        });
    }

    @Test
    public void onDemandRunsThroughTheQueueSuspendingStrategyAndPublishesTheResult() throws Exception {
        // Clearing the table leaves exactly the two rows below, so the expected "[new]" does not
        // depend on other runs.
        update("delete from ORC_ESB_SIGNAL");
        // Two days old, which the Esb job deletes, while the row from today survives.
        update("insert into ORC_ESB_SIGNAL (ESS_ID, ESS_OPERATION, ESS_CREATED_AT) values ('old', 'op', ?)", daysAgo(2));
        update("insert into ORC_ESB_SIGNAL (ESS_ID, ESS_OPERATION, ESS_CREATED_AT) values ('new', 'op', ?)", daysAgo(0));

        service.executeHousekeepingJobDirect("Esb");

        assertEquals("[new]", column("select ESS_ID from ORC_ESB_SIGNAL"));
        // The job must leave the queue engine running again once it is done.
        assertFalse(ServiceRegistry.getServiceInstance("QueueEngine", QueueEngineImpl.class).isSuspended());
        // The finish event is published asynchronously, so the test waits for it.
        await("the result event", () -> finished.contains("deleted 1 ESB signals"));
        assertTrue(String.join("\n", service.getHouseKeepingStatistic()).contains(": 1 records"));
    }

    @Test
    public void timerRunsAJobWithoutDailyWindowAndKeepsTheGeneralLock() throws Exception {
        // Three rows with the same owner: 'old' and 'lock' are three days old, 'new' is from
        // today. Only 'old' should go, and the row marked 'G' must survive even though it is just
        // as old.
        update("insert into ORC_BUSINESS_TRANSACTION values ('S', 'owner', 'old', ?, 'I')", daysAgo(3));
        update("insert into ORC_BUSINESS_TRANSACTION values ('S', 'owner', 'lock', ?, 'G')", daysAgo(3));
        update("insert into ORC_BUSINESS_TRANSACTION values ('S', 'owner', 'new', ?, 'I')", daysAgo(0));
        // A separate instance with a one-day cleanup and a 200 ms polling delay, and no daily
        // window, so its timer fires almost at once.
        HouseKeepingImpl timed = new HouseKeepingImpl();
        timed.loadConfiguration(element("<service><job class=\"" + BusinessTransactionCleanUp.class.getName()
                + "\" name=\"timed\" paramPrefix=\"x\"><cleanup after=\"1\" unit=\"DAY\"/>"
                + "<polling delay=\"200\" unit=\"MILLISECOND\"/></job></service>"));
        // startup starts the timer. shutdown in the finally block stops it even if the wait times
        // out.
        timed.startup(new DeploymentManager());
        try {
            await("the timed cleanup", () -> column("select BTA_IDENTIFIER from ORC_BUSINESS_TRANSACTION "
                    + "where BTA_OWNER = 'owner' order by BTA_IDENTIFIER").equals("[lock, new]"));
        } finally {
            timed.shutdown(new DeploymentManager());
        }
    }

    @Test
    public void reconfigurationAndSettingsChangesReplaceJobs() throws Exception {
        // Reconfiguration rebuilds the jobs and must keep their number.
        List<HouseKeepingJob> before = service.getAllJobs();
        service.reConfigureHouseKeeping();
        List<HouseKeepingJob> after = service.getAllJobs();
        assertEquals(before.size(), after.size());

        // Changing the Esb cleanup setting must replace only the Esb job object and keep every
        // other job instance. The loop relies on getAllJobs keeping the same order.
        ServiceRegistry.getServiceInstance("EnvironmentSettingsService", MasterdataServiceImpl.class)
                .setParameterValue("Housekeeping.Esb.cleanup", "2,DAY");
        List<HouseKeepingJob> changed = service.getAllJobs();
        for (int i = 0; i < after.size(); i++) {
            if (after.get(i).getName().equals("Esb")) {
                assertNotSame(after.get(i), changed.get(i));
            } else {
                assertSame(after.get(i), changed.get(i));
            }
        }
    }

    @Test
    public void eventCleanupDeletesOldEventsOfItsTypesWithTheirContextsAndOldHealthCheckResults() throws Exception {
        // Event 101 is type 0 and eight days old and refers to contexts 201, 202 and 301. Event
        // 102 is type 0 but recent. Event 103 is old but of type 2. Only 101 qualifies for the
        // INFO job.
        event(101, 0, daysAgo(8), 201L, 202L, 301L);
        event(102, 0, daysAgo(1), null, null, null);
        event(103, 2, daysAgo(8), null, null, null);
        // Context 203 is not referenced by any event, so it is expected to remain.
        update("insert into ORC_EVENT_ELEMENT_CONTEXT (ELC_ID, ELC_KIND) values (201, 'I'), (202, 'P'), (203, 'P')");
        update("insert into ORC_EVENT_ERROR_CONTEXT (ERC_ID, ERC_LINE) values (301, 1)");
        // ?1 and ?2 are indexed parameters, so both 901 rows get the eight-day-old time and the
        // 902 row gets the one-day-old time.
        update("insert into ORC_HC_RESULTLIST (HC_ID, EX_ID, STARTTIME, ENDTIME, RESULT) values (1, 901, ?1, ?1, X''),"
                + " (2, 901, ?1, ?1, X''), (1, 902, ?2, ?2, X'')", daysAgo(8), daysAgo(1));

        service.executeHousekeepingJobDirect("SystemEvent.INFO");

        // 102 is too recent and 103 has another type, so only 101 goes, together with the contexts
        // it referred to.
        assertEquals("[102, 103]", column("select EVT_ID from ORC_SYSTEM_EVENT where EVT_ID between 101 and 103 order by EVT_ID"));
        assertEquals("[203]", column("select ELC_ID from ORC_EVENT_ELEMENT_CONTEXT where ELC_ID between 201 and 203"));
        assertEquals("[]", column("select ERC_ID from ORC_EVENT_ERROR_CONTEXT where ERC_ID = 301"));
        assertEquals("[902]", column("select EX_ID from ORC_HC_RESULTLIST where EX_ID in (901, 902)"));
    }

    @Test
    public void processCleanupArchivesAndDeletesOldProcessesOfItsStateOnThisNode() throws Exception {
        // p-old is state 0, six hours old, on node1. The other three each differ in one way: p-new
        // is only an hour old, p-aborted has state 1 and p-other is on node2. Only p-old is
        // archived and deleted.
        process("p-old", 0, 6, "node1");
        process("p-new", 0, 1, "node1");
        process("p-aborted", 1, 6, "node1");
        process("p-other", 0, 6, "node2");

        service.executeHousekeepingJobDirect("ProcessCleanup.SUCCESS");

        assertEquals("[p-aborted, p-new, p-other]", column("select PRS_PROCESS_ID from ORC_PROCESS_STATE order by PRS_PROCESS_ID"));
        // The archive file holds the deleted row's columns as NAME=value lines.
        assertTrue(new String(Files.readAllBytes(new File("data/archive/processes/p-old.txt").toPath()),
                StandardCharsets.UTF_8).contains("PRS_NODE=node1"));
        await("the result event", () -> finished.contains("archived and deleted 1 process instances"));
    }

    @Test
    public void messageCleanupFreesOldListsArchivesAndDeletesUnreferencedOldMessages() throws Exception {
        // Random ids keep rows left over from earlier runs out of the assertions.
        String old = "m-" + UUID.randomUUID(), listed = "m-" + UUID.randomUUID(), fresh = "m-" + UUID.randomUUID();
        String freed = "m-" + UUID.randomUUID();
        for (String id : new String[] { old, listed, fresh, freed }) {
            // Comparing with == is enough here, because the loop iterates over the same String
            // objects. The fresh message is from today and the others are a day old.
            update("insert into ORC_MESSAGE (MES_MESSAGE_ID, MES_MESSAGE_TYPE, MES_CREATED_AT) values (?, 'T', ?)", id,
                    id == fresh ? daysAgo(0) : daysAgo(1));
            update("insert into ORC_MESSAGE_DATA values (?, X'01')", id);
            update("insert into ORC_MESSAGE_PROPERTIES values (?, 'color', 'red')", id);
            update("insert into ORC_DBS_PAGE values (?, 1, 'text', X'02')", id);
        }
        // The list that refers to 'listed' is from today. The list that refers to 'freed' is a day
        // old, so the job frees it.
        update("insert into ORC_MESSAGE_LIST values ('area', ?, ?)", listed, daysAgo(0));
        update("insert into ORC_MESSAGE_LIST_ENTRY values ('area', ?, ?)", listed, listed);
        update("insert into ORC_MESSAGE_LIST values ('area', ?, ?)", freed, daysAgo(1));
        update("insert into ORC_MESSAGE_LIST_ENTRY values ('area', ?, ?)", freed, freed);

        // The freed list's message is unreferenced once the run that freed the list has committed,
        // so the next run deletes it.
        service.executeHousekeepingJobDirect("MessageStore");
        // After the first run the old list is gone and 'old' is deleted, but 'freed' remains
        // because its list was only freed in that run.
        assertEquals("[]", column("select 1 from ORC_MESSAGE_LIST where MLI_IDENTIFIER = ?", freed));
        assertEquals("[" + freed + "]", column("select MES_MESSAGE_ID from ORC_MESSAGE where MES_MESSAGE_ID in (?, ?)", old, freed));
        service.executeHousekeepingJobDirect("MessageStore");

        for (String table : new String[] { "ORC_MESSAGE where MES_MESSAGE_ID", "ORC_MESSAGE_DATA where MSD_MSG_ID",
                "ORC_MESSAGE_PROPERTIES where MESSAGEIDENTIFIER", "ORC_DBS_PAGE where DPA_MESSAGE_ID" }) {
            // After the second run only 'listed' and 'fresh' remain in each table. Two result rows
            // print as "[1, 1]", which splits into 2 parts.
            assertEquals(table, 2, column("select 1 from " + table + " in (?, ?, ?, ?)", old, listed, fresh, freed)
                    .split(",").length);
            assertEquals(table, "[]", column("select 1 from " + table + " in (?, ?)", old, freed));
        }
        assertTrue(new File("data/archive/lists/area_" + freed + ".txt").isFile());
        File archived = null;
        // The folder the message archive goes into is not fixed by the test, so every entry of
        // data/archive is searched for old.xml.
        for (File folder : new File("data/archive").listFiles()) {
            archived = new File(folder, old + ".xml").isFile() ? new File(folder, old + ".xml") : archived;
        }
        // The message data is archived next to the XML as a .bin file.
        assertTrue(new File(archived.getParentFile(), old + ".bin").isFile());
        String xml = new String(Files.readAllBytes(archived.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<value>red</value><key>color</key>"));
        // Parsing the archive file shows that it is well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(archived);
    }

    @Test
    public void archiveCleanupDeletesOldArchiveFilesOnly() throws Exception {
        File folder = new File("data/archive/test-" + UUID.randomUUID());
        folder.mkdirs();
        File old = new File(folder, "old.txt"), fresh = new File(folder, "new.txt");
        Files.write(old.toPath(), new byte[1]);
        Files.write(fresh.toPath(), new byte[1]);
        // Moves the modification time 400 days back, so only this file is old enough for
        // LongtimeArchive.
        old.setLastModified(System.currentTimeMillis() - 400L * 86400000L);

        service.executeHousekeepingJobDirect("LongtimeArchive");

        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    private static void event(long id, int type, Timestamp date, Long initiator, Long processor, Long error)
            throws Exception {
        // Source and action are 0. A null reference means the event has no context of that kind.
        update("insert into ORC_SYSTEM_EVENT (EVT_ID, EVT_DATE, EVT_TYPE, EVT_SOURCE, EVT_ACTION, EVT_INITIATOR_REF, "
                + "EVT_PROCESSOR_REF, EVT_ERROR_REF) values (?, ?, ?, 0, 0, ?, ?, ?)", id, date, type, initiator,
                processor, error);
    }

    private static void process(String id, int state, int hoursAgo, String node) throws Exception {
        // The L suffix makes the hour arithmetic use long values.
        update("insert into ORC_PROCESS_STATE values (?, 'model', ?, 0, 0, ?, ?)", id, state,
                new Timestamp(System.currentTimeMillis() - hoursAgo * 3600000L), node);
    }

    private static Timestamp daysAgo(int days) {
        // Goes back an extra minute, so the timestamp is safely past the day boundary. For
        // example, daysAgo(0) lies one minute in the past and daysAgo(2) lies two days and one
        // minute back.
        return new Timestamp(System.currentTimeMillis() - days * 86400000L - 60000L);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 20 seconds, then fails with a message naming what it waited
        // for.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.call()) {
                return;
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Parses the XML and wraps its root element as a configuration element.
     */
    private static ParameterBasedConfigElement element(String xml) throws Exception {
        return new ParameterBasedConfigElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    private static void update(String sql, Object... parameters) throws Exception {
        TestServer.execute(sql, parameters);
    }

    /**
     * @return the first column of the rows, as "[a, b]"
     */
    private static String column(String sql, Object... parameters) throws Exception {
        return TestServer.execute(sql, parameters);
    }
}
