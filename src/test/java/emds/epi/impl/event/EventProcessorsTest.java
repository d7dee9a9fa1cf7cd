/*
 * Tests the event processors of the running test server by publishing events through
 * Events.client() with publishEventEnforced. The first test checks the database store, its time
 * filter, and the store's refusal of a process event. The second deploys the FILES scenario and
 * checks the event files, the in-memory history, the scenario log, the ESB signal and the publish
 * listeners. Processing happens after the publish call returns, so each check polls with
 * Events.await until the result appears. The helpers build system events, read back every written
 * event file, and search the history processor's list by text.
 */
package emds.epi.impl.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.event.monitor.data.EventFilter;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.impl.TestServer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.EventHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class EventProcessorsTest {

    /**
     * Builds a SECURITY system event whose error context always comes from an
     * IllegalStateException with the message "broken " plus the description. A null scenario gives
     * no scenario context at all. Otherwise the initiator is an element named "in" with id
     * "{scenario}in", so for "STORE" the id is "{STORE}in".
     */
    private static SystemEvent event(EventType type, String scenario, String description) {
        return new SystemEvent(type, EventSource.SECURITY, EventAction.UNDEFINED, description,
                scenario == null ? null : EventHelper.createScenarioContext("http", scenario,
                        new ElementContext("in", "{" + scenario + "}in", "Channel", "http"), null),
                EventHelper.createFromThrowable("test", new IllegalStateException("broken " + description)));
    }

    /**
     * Joins the UTF-8 text of every file in the event folder's "files" directory, with a newline
     * after each. Before that directory exists, listFiles returns null and the loop throws, which
     * Events.await treats as not ready yet.
     */
    private static String files() throws Exception {
        StringBuilder text = new StringBuilder();
        for (File file : new File(TestServer.EVENT_FOLDER, "files").listFiles()) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).append('\n');
        }
        return text.toString();
    }

    /**
     * Matches by substring of the event's toString, so an event can be found by its description or
     * by its process id.
     */
    private static boolean inHistory(String text) {
        for (EventHistoryProcessor.EventData data : EventHistoryProcessor.getRegisteredProcessor().getEventList()) {
            if (data.getEvent().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void systemEventsAreStoredWithContextsAndFoundByTime() throws Exception {
        EventClient client = Events.client();
        client.publishEventEnforced(event(EventType.ERROR, "STORE", "stored first"));
        Events.await("first row", () -> Events.query(
                "select EVT_ID from ORC_SYSTEM_EVENT where EVT_DESCRIPTION = 'stored first'").size() == 1);
        // The 20 ms pauses on both sides put the timestamp between the two events' stored times,
        // so the filter can tell them apart.
        Thread.sleep(20);
        Timestamp between = new Timestamp(System.currentTimeMillis());
        Thread.sleep(20);
        client.publishEventEnforced(event(EventType.INFO, null, "stored second"));
        Events.await("second row", () -> Events.query(
                "select EVT_ID from ORC_SYSTEM_EVENT where EVT_DESCRIPTION = 'stored second'").size() == 1);

        // The expected line holds the node, the numeric type and source codes, the scenario
        // reference STORE, the initiator name "in" and the exception class. The two joins only
        // yield a row if both the element context and the error context rows were written and
        // linked to the event.
        assertEquals(Collections.singletonList("node1|2|5|STORE|in|java.lang.IllegalStateException"), Events.query(
                "select EVT_NODE || '|' || EVT_TYPE || '|' || EVT_SOURCE || '|' || EVT_SCENARIO_REF || '|' || ELC_NAME"
                        + " || '|' || ERC_EXCEPTION_TYPE from ORC_SYSTEM_EVENT join ORC_EVENT_ELEMENT_CONTEXT on"
                        + " ELC_ID = EVT_INITIATOR_REF join ORC_EVENT_ERROR_CONTEXT on ERC_ID = EVT_ERROR_REF"
                        + " where EVT_DESCRIPTION = 'stored first'"));

        // the filter compares the time of day too
        EventFilterImpl filter = new EventFilterImpl(new EventFilter(false, between, null, -1, -1, -1));
        // The prepared statement needs the database connection held by a runtime context. The
        // rollback in finally discards whatever the later failing processor call might have
        // written.
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            java.sql.PreparedStatement statement = RuntimeContext.obtainContext().getContextObject(
                    RuntimeContext.DATABASECONTEXT, java.sql.Connection.class).prepareStatement(
                    "select EVT_DESCRIPTION from ORC_SYSTEM_EVENT" + filter.getAdditionalWherePart());
            // Binding must use the same filter whose where part was appended, so the placeholders
            // and parameters line up.
            filter.bindSQLParameters(statement);
            java.sql.ResultSet result = statement.executeQuery();
            StringBuilder found = new StringBuilder();
            while (result.next()) {
                found.append(result.getString(1)).append(';');
            }
            // "stored first" was saved before the timestamp and must be left out, and "stored
            // second" was saved after it and must be found.
            assertFalse(found.toString(), found.toString().contains("stored first"));
            assertTrue(found.toString(), found.toString().contains("stored second"));

            // a process event has no mapping, so the processor fails
            Events.engine().getEventProcessor("SystemEventProcessor").processEvent(new ProcessEvent(EventType.INFO,
                    EventSource.PROCESS_ENGINE, EventAction.UNDEFINED, "{X}P", "P", "1", "p", null, null, 0, null));
            // Reached only if the SystemEventProcessor accepted the ProcessEvent without throwing.
            // The expected TechnicalException jumps past this line to the catch.
            fail("process event stored");
        } catch (TechnicalException expected) {
            // expected
        } finally {
            handle.rollback();
            handle.close();
        }
    }

    @Test
    public void filesHistoryScenarioLogSignalsAndListeners() throws Exception {
        // Deploying FILES lets the written entries resolve the scenario name "Scenario FILES" and
        // the activity name "Check order", which the events themselves don't carry.
        Events.deploy("FILES");
        // Copy-on-write lists let the log handler and the listener add entries while the test
        // thread reads them.
        final List<LogRecord> logged = new CopyOnWriteArrayList<LogRecord>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The logger name carries the scenario id, so only records for scenario FILES reach this
        // handler.
        Logger scenarioLog = Logger.getLogger("emds.scenario.FILES");
        scenarioLog.addHandler(handler);
        final List<Event> heard = new CopyOnWriteArrayList<Event>();
        OrchestraEventListener listener = heard::add;
        // The listener registration is static, so it is removed in finally to keep it from hearing
        // later tests' events.
        PublishEventProcessor.registerEventListener(listener);
        try {
            EventClient client = Events.client();
            ProcessTokenEvent token = new ProcessTokenEvent(EventType.WARNING, EventSource.PROCESS_ENGINE,
                    EventAction.UNDEFINED, "{FILES}Order", "files-token", "T1", "A1", "late",
                    Collections.singleton(new ProcessVariable("amount", 42)), null);
            client.publishEventEnforced(event(EventType.WARNING, "FILES", "file warning"));
            client.publishEventEnforced(event(EventType.INFO, null, "file info"));
            client.publishEventEnforced(token);
            client.publishEventEnforced(new ProcessEvent(EventType.ERROR, EventSource.PROCESS_ENGINE,
                    EventAction.UNDEFINED, "{FILES}Order", "Order", "1", "files-process", "failed", null, 5, null));

            // The token entry must show the process name, scenario name and activity name in this
            // exact order. The await catches the exception files() throws while the folder is
            // still missing.
            Events.await("files", () -> files().contains("<detail>file warning</detail>")
                    && files().contains("<processid>files-token</processid><processname>Order</processname>"
                            + "<scenario>Scenario FILES</scenario><activity>Check order</activity>")
                    && files().contains("<processid>files-process</processid>"));
            Events.await("history", () -> inHistory("file warning") && inHistory("file info")
                    && inHistory("files-token") && inHistory("files-process"));
            // Checked only after the history await, which proves the INFO event was processed, so
            // its absence from the files is not just a delay.
            assertFalse("INFO is not configured for files", files().contains("file info"));
            String messages = "select UTF8TOSTRING(MSG_MSG_DATA) from ORC_MESSAGE_DATA where UTF8TOSTRING(MSG_MSG_DATA)"
                    + " like ?";
            // Waits for both a signal row for the ProcessEvent operation and a stored message
            // whose text mentions files-process.
            Events.await("signal", () -> !Events.query("select ESS_ID from ORC_ESB_SIGNAL where ESS_OPERATION ="
                    + " '{emds:event}ProcessEvent'").isEmpty() && !Events.query(messages, "%files-process%").isEmpty());
            String message = (String) Events.query(messages, "%files-process%").get(0);
            assertTrue(message, message.contains("<evt:processModell>{FILES}Order</evt:processModell>"));
            assertTrue("only errors are signalled", Events.query(messages, "%file warning%").isEmpty());

            // Three events refer to FILES: the warning with scenario FILES, and the token and
            // process events of model {FILES}Order. "file info" has no scenario, so exactly three
            // records are expected.
            Events.await("scenario log", () -> logged.size() == 3);
            assertTrue(logged.stream().anyMatch(r -> r.getLevel() == Level.SEVERE
                    && r.getMessage().contains("|files-process|Order|Scenario FILES|FILES|failed|")));

            assertTrue(heard.stream().anyMatch(e -> e.toString().contains("files-process")));
            // The token is passed straight to the publish processor so that a missing entry in
            // heard can only mean the processor held it back.
            Events.engine().getEventProcessor(PublishEventProcessor.NAME).processEvent(token);
            assertFalse("token events are not passed on", heard.contains(token));
        } finally {
            // Both registrations are undone even if a wait times out.
            scenarioLog.removeHandler(handler);
            PublishEventProcessor.removeEventListener(listener);
        }
    }
}
