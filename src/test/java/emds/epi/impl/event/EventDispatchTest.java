/*
 * Tests event dispatch with persisted retries. Events whose scenario is not deployed are rejected
 * by the file processor and kept as pending records with a retry count. Once the scenario is
 * deployed, a retry writes the event file and removes the record. After a server restart, pending
 * records are reloaded and retried again. The helpers read the pending folder through a separate
 * FileEventPersistence and scan the output folder for written text.
 */
package emds.epi.impl.event;

import static org.junit.Assert.assertFalse;

import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.impl.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventDispatchTest {

    /**
     * Builds an error event for the scenario's Order model; the process id is what the helpers use
     * to find its record or its output.
     */
    private static ProcessEvent processEvent(String scenario, String processId) {
        return new ProcessEvent(EventType.ERROR, EventSource.PROCESS_ENGINE, EventAction.UNDEFINED,
                "{" + scenario + "}Order", "Order", "1", processId, "info", null, 0, null);
    }

    /**
     * @return the retries of the pending record of the process, -1 when none is pending
     */
    private static int retries(String processId) throws Exception {
        // A separate persistence reads the pending records straight from disk, independent of the
        // running dispatcher.
        FileEventPersistence persistence = new FileEventPersistence();
        persistence.loadConfiguration(Events.element("<persistence path='" + TestServer.EVENT_FOLDER + "/pending'/>"));
        List<EventInfoRecord> records = new ArrayList<EventInfoRecord>();
        persistence.loadAll(records);
        for (EventInfoRecord record : records) {
            // Every pending record is treated as a ProcessEvent, and the first one with a matching
            // process id decides the result.
            if (((ProcessEvent) record.getEvent()).getProcessID().equals(processId)) {
                return record.getRetries();
            }
        }
        return -1;
    }

    private static boolean written(String text) throws Exception {
        // Searches the file processor's output folder for any file that contains the text.
        for (File file : new File(TestServer.EVENT_FOLDER, "files").listFiles()) {
            if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void failedRecordsAreRetriedAndReloadedAfterRestart() throws Exception {
        Events.client().publishEventEnforced(processEvent("RETRY", "retried"));
        Events.client().publishEventEnforced(processEvent("NEVER", "reloaded"));
        // the file processor rejects events of models that are not deployed
        Events.await("first failures", () -> retries("retried") == 1 && retries("reloaded") == 1);

        Events.deploy("RETRY");
        // After RETRY is deployed, only the retried event is written and its pending record
        // disappears.
        Events.await("retry after 10 s", () -> written("<processid>retried</processid>") && retries("retried") == -1);

        // The count is captured before the restart so the check is independent of how many retries
        // already happened.
        final int before = retries("reloaded");
        TestServer.restart();
        // The reloaded record is retried after the restart and fails once more, because NEVER is
        // still not deployed, and so it is never written.
        Events.await("reloaded record failing again", () -> retries("reloaded") == before + 1);
        assertFalse(written("<processid>reloaded</processid>"));
    }
}
