/*
 * Exercises the KPI service and its monitor as the shared test server loads them from the sample
 * configuration. The tests report through monitor().reportTestKpi and read results with snapshot
 * queries, timeline queries, direct SQL on the KPI tables and a handler on the alert logger. State
 * carries over between tests and across TestServer.restart, so counts are read before a report and
 * checked as differences. Work done in the background, such as database writes, timer reports and
 * alert output, is polled with await rather than checked once. The tests that read timeline
 * windows first wait until the current minute has at least 10 seconds left.
 */
package emds.epi.impl.kpi;

import static emds.epi.impl.security.SecurityTestUsers.loginAdmin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.kpi.KpiAbsolute;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiFloatValue;
import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.monitor.KpiServiceMonitor;
import emds.epi.decl.server.kpi.monitor.data.KpiAbsoluteValue;
import emds.epi.decl.server.kpi.monitor.data.KpiClassData;
import emds.epi.decl.server.kpi.monitor.data.KpiData;
import emds.epi.decl.server.kpi.monitor.data.KpiFilter;
import emds.epi.decl.server.kpi.monitor.data.KpiTimeLineData;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.TestServer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

/**
 * The KPI service of the sample configuration: monitor, database, machine usage, alerts, system
 * events and undeployment.
 */
public class KpiServerTest {

    /**
     * The login made by loginAdmin is released after each test. Without this, a later test could
     * run logged in, and the first monitor call in the monitor test would not be refused.
     */
    @After
    public void release() {
        SecurityContext.release();
    }

    /**
     * TestServer.get() runs before the registry lookup so that the service is registered when it
     * is asked for.
     */
    private static KpiServiceImpl kpi() throws Exception {
        TestServer.get();
        return ServiceRegistry.getServiceInstance("KpiService", KpiServiceImpl.class);
    }

    private static KpiServiceMonitor monitor() throws Exception {
        TestServer.get();
        return ServiceRegistry.getServiceInstance("KpiServiceMonitor", KpiServiceMonitor.class);
    }

    /**
     * With no dimensions given, the select criteria are an empty list, and the snapshot covers
     * every instance of the class.
     */
    private static List<KpiAbsolute> snapshot(String kpiClass, KpiDimensionValue... select) throws Exception {
        KpiFilterCriteria filter = new KpiFilterCriteria();
        filter.setBusinessEventClass(kpiClass);
        filter.setSelectCriteria(Arrays.asList(select));
        return kpi().getSnapshot(filter);
    }

    private static long testCount(String node) throws Exception {
        List<KpiAbsolute> values = snapshot("TEST.KPI", new KpiDimensionValue("NODE", node));
        // A node that has not reported yet has no instance at all, and it counts as 0.
        return values.isEmpty() ? 0 : values.get(0).getValue().getOccurance();
    }

    /**
     * Polls up to 300 times with 50 ms pauses, about 15 seconds in all. An
     * IndexOutOfBoundsException from get(0) on an empty snapshot means the value is not there yet.
     * Any other exception stops the wait and fails the test.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (IndexOutOfBoundsException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        fail(what);
    }

    @Test
    public void theMonitorShowsTheTestKpisGroupedAndAsTimeLineToAPermittedUser() throws Exception {
        KpiFilter filter = new KpiFilter();
        filter.setBusinessEventClass("TEST.KPI");
        // Without a login, the monitor refuses the snapshot with an OrchestraSecurityException.
        try {
            monitor().getSnapshot(Collections.singletonList(filter));
            fail();
        } catch (OrchestraSecurityException e) {
            // no login
        }
        loginAdmin();
        List<String> classes = new ArrayList<String>();
        for (KpiClassData data : monitor().getBusinessEventClasses()) {
            // Each class is written as identifier/type/window size, for example
            // "TEST.KPI/KpiClassEvent/60".
            classes.add(data.getIdentifier() + "/" + data.getClassType() + "/" + data.getWindowSize());
        }
        assertTrue(classes.toString(), classes.contains("TEST.KPI/KpiClassEvent/60"));
        assertEquals(60000, monitor().getEventClass("TEST.KPI").getSampleRate());
        // The counts taken before the report let the assertions hold whatever earlier tests or
        // runs have reported.
        long a = testCount("NODEA");
        long b = testCount("NODEB");
        // After reportTestKpi(3, 2), NODEA is expected to be 3 higher and the total over both
        // nodes 5 higher.
        monitor().reportTestKpi(3, 2);
        filter.setSelectCriteria(Collections.singletonMap("NODE", "NODEA"));
        List<KpiAbsoluteValue> values = monitor().getSnapshot(Collections.singletonList(filter));
        assertEquals(1, values.size());
        assertEquals(a + 3, values.get(0).getData().getOccurance());
        assertEquals("GROUP", values.get(0).getKpiInstanceData().getDimensions().get("SIGNAL"));

        // Clearing the selection and grouping by SIGNAL merges the NODEA and NODEB instances into
        // one entry. Both carry the signal value GROUP, so the entry's count is a + b + 5.
        filter.setSelectCriteria(null);
        filter.setGroupCriteria(Collections.singletonList("SIGNAL"));
        values = monitor().getSnapshot(Collections.singletonList(filter));
        assertEquals(1, values.size());
        assertEquals(a + b + 5, values.get(0).getData().getOccurance());

        // Gives the number of whole minutes since the epoch, for example 1,200,000,030 ms / 60000
        // = 20000. The first snapshot of the timeline must belong to this minute or a later one.
        long minute = System.currentTimeMillis() / 60000;
        List<KpiTimeLineData> lines = monitor().getTimeLine(Collections.singletonList(filter));
        assertEquals(1, lines.size());
        List<KpiData> snapshots = lines.get(0).getSnapshotList();
        assertTrue(snapshots.get(0).getTimeIndex() >= minute);
        // The five new events fall into the newest snapshot, or partly into the one before it if
        // the minute changed between the report and the read, so both snapshots are added
        // together.
        assertTrue(snapshots.get(0).getOccurance() + snapshots.get(1).getOccurance() >= 5);
    }

    private static long storedCount(String node) throws Exception {
        return storedCount(node, "select k.KPI_OCCURANCE from ORC_KPI k");
    }

    /**
     * @return the stored count that the query prefix selects from ORC_KPI k, -1 for none
     */
    private static long storedCount(String node, String select) throws Exception {
        // The runtime context supplies the database connection, and the finally block closes the
        // context even when the query fails.
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try (PreparedStatement statement = RuntimeContext.obtainContext().getContextObject(RuntimeContext.DATABASECONTEXT, Connection.class)
                .prepareStatement(select + " join ORC_KPI_DIM d on d.KDI_INSTANCEID = k.KPI_ID"
                        + " where KPI_CLASS = 'TEST.KPI' and KDI_TYPE = 'NODE' and KDI_VALUE = ?")) {
            statement.setString(1, node);
            ResultSet result = statement.executeQuery();
            // Returns -1 if there is no row, and also if the selected value is NULL, as an SQL sum
            // over no rows is. Such a result never matches a count of 4 or more.
            return result.next() && result.getObject(1) != null ? result.getLong(1) : -1;
        } finally {
            handle.close();
        }
    }

    @Test
    public void valuesAreWrittenInTheBackgroundAndReadBackAfterARestart() throws Exception {
        // Reporting 4 events makes sure NODEA has a count in memory that the background writer has
        // to store.
        monitor().reportTestKpi(4, 0);
        final long count = testCount("NODEA");
        // The wait ends only when the stored instance row and the sum of its stored value rows
        // both equal the count in memory, so the restart below reads back fully written data.
        await("written", () -> storedCount("NODEA") == count && storedCount("NODEA",
                "select sum(v.KVA_OCCURANCE) from ORC_KPI_VALUE v join ORC_KPI k on v.KVA_INSTANCEID = k.KPI_ID") == count);
        TestServer.restart();
        // After the restart the count has to come back from the database unchanged. A further
        // report must then add to that restored count.
        assertEquals(count, testCount("NODEA"));
        monitor().reportTestKpi(1, 0);
        assertEquals(count + 1, testCount("NODEA"));
    }

    /**
     * Waits until the current minute, the sample window of the time lines, has 10 s left, so the
     * values read are not those of a new window.
     */
    private static void awayFromTheWindowsEnd() throws InterruptedException {
        // A remainder above 50000 means the minute has less than 10 s left. At 55,000 ms into the
        // minute, for example, the loop sleeps in 200 ms steps until the next minute starts.
        while (System.currentTimeMillis() % 60000 > 50000) {
            Thread.sleep(200);
        }
    }

    @Test
    public void machineUsageIsReportedByTheTimer() throws Exception {
        // Waiting here keeps a minute change from replacing the values while the condition is
        // polled.
        awayFromTheWindowsEnd();
        // the handler reports one value after the other: all of one report are awaited
        await("machine usage", () -> snapshot("VM.MEM.USED").get(0).getValue().getOccurance() > 0
                && ((KpiIntegralValue) snapshot("VM.MEM.USED").get(0).getValue()).getValue() > 0
                && ((KpiIntegralValue) snapshot("SYS.MEM.AVAIL").get(0).getValue()).getValue() > 0
                && snapshot("SYS.CPU").get(0).getValue() instanceof KpiFloatValue);
    }

    @Test
    public void eventsAndChangedKpisArePublishedToTheAlertServer() throws Exception {
        // The list is synchronized because the logger handler adds messages while await reads the
        // list from the test thread.
        final List<String> published = Collections.synchronizedList(new ArrayList<String>());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                published.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Every message sent to the alert logger during the test is copied into the list. The
        // finally block removes the handler so it does not keep collecting in later tests.
        Logger logger = Logger.getLogger("soffico.alert");
        logger.addHandler(handler);
        try {
            // One NODEB event is reported. It must show up on the alert logger both as an event
            // message and as a changed KPI value.
            monitor().reportTestKpi(0, 1);
            await("event", () -> published.toString().contains("TEST.KPI.EVENT"));
            assertTrue(published.toString(), published.toString().contains("ORC_NODE=NODEB"));
            // The expected ending is " = " followed by NODEB's current count, for example " = 12".
            // The space after "TEST.KPI.KPI" keeps longer class names from matching.
            final String count = " = " + testCount("NODEB");
            await("kpi", () -> {
                // toArray takes a copy under the list's lock, so iterating over it cannot clash
                // with messages being added at the same time.
                for (String message : published.toArray(new String[0])) {
                    if (message.contains("TEST.KPI.KPI ") && message.contains("ORC_NODE=NODEB") && message.endsWith(count)) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    public void systemEventsAreCountedPerScenarioUntilItIsUndeployed() throws Exception {
        // Waiting here keeps the error count from being split across two minute windows while the
        // test waits for exactly 1.
        awayFromTheWindowsEnd();
        // The archive kpi.psc is written with the id "KpiScn" and the name "KPI scenario"; the
        // event below and the later checks refer to both.
        File archive = SampleScenario.write("kpi.psc", "id=\"Sample\"", "id=\"KpiScn\"", "name=\"Sample scenario\"",
                "name=\"KPI scenario\"");
        SampleScenario.deploymentService().deploy(archive);
        // The ERROR system event carries a scenario context for KpiScn, so it is counted in
        // SYSTEM.EVENT.ERROR under the dimension SCENARIO=KpiScn.
        ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient().publishEventEnforced(
                new SystemEvent(EventType.ERROR, EventSource.PROCESS_ENGINE, EventAction.UNDEFINED, "kpi error",
                        new ScenarioContext("KpiScn", "KPI scenario", "test", new ElementContext("in", "KpiScn:in",
                                "Channel", null), null), null));
        final KpiDimensionValue scenario = new KpiDimensionValue("SCENARIO", "KpiScn");
        // the instance is listed as soon as it is registered, and counts the event right after
        await("counted", () -> snapshot("SYSTEM.EVENT.ERROR", scenario).size() == 1
                && snapshot("SYSTEM.EVENT.ERROR", scenario).get(0).getValue().getOccurance() == 1);
        KpiAbsolute error = snapshot("SYSTEM.EVENT.ERROR", scenario).get(0);
        assertEquals(1, error.getValue().getOccurance());
        // Besides its dimensions, the instance carries the scenario name as the extended dimension
        // SCENARIO.NAME.
        assertTrue(error.getBusEvent().getExtendedDimensions().contains(new KpiDimensionValue("SCENARIO.NAME", "KPI scenario")));

        // Once the scenario is undeployed, its error instance is no longer in the snapshot. The
        // archive is deleted only after the undeployment.
        SampleScenario.deploymentService().unDeploy("KpiScn");
        archive.delete();
        assertEquals(0, snapshot("SYSTEM.EVENT.ERROR", scenario).size());
    }
}
