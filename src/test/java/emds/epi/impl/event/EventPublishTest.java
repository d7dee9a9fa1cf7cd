/*
 * Checks how publishEvent behaves inside a runtime context. The inline publish listener gets the
 * event at once, while history and the database get it only on commit, and a rolled-back context
 * drops it. publishEventEnforced outside a context is processed exactly once. Events carry only a
 * description, so matching by full toString tells them apart.
 */
package emds.epi.impl.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class EventPublishTest {

    private static SystemEvent event(String description) {
        return new SystemEvent(EventType.INFO, EventSource.UNDEFINED, EventAction.UNDEFINED, description, null, null);
    }

    /**
     * Requires the whole toString to match, unlike the substring search in EventProcessorsTest.
     */
    private static boolean inHistory(Event event) {
        for (EventHistoryProcessor.EventData data : EventHistoryProcessor.getRegisteredProcessor().getEventList()) {
            if (data.getEvent().toString().equals(event.toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void publishedInContextOnCommitOnlyAndEnforcedAtOnce() throws Exception {
        EventClient client = Events.client();
        final List<Event> heard = new CopyOnWriteArrayList<Event>();
        OrchestraEventListener listener = heard::add;
        PublishEventProcessor.registerEventListener(listener);
        try {
            SystemEvent committed = event("publish committed");
            SystemEvent rolledBack = event("publish rolled back");
            final SystemEvent enforced = event("publish enforced");

            RuntimeContextHandle handle = RuntimeContext.createContext(false);
            client.publishEvent(committed);
            // The listener has already been called while the context is still open, but history
            // has not seen the event before the commit.
            assertTrue("inline processor runs at once", heard.contains(committed));
            assertFalse(inHistory(committed));
            handle.commit();
            handle.close();

            handle = RuntimeContext.createContext(false);
            client.publishEvent(rolledBack);
            // Rolling back discards the event published in this context, so it must never reach
            // history or the table.
            handle.rollback();
            handle.close();

            client.publishEventEnforced(enforced);
            Events.await("committed and enforced events", () -> inHistory(committed) && inHistory(enforced)
                    && heard.contains(enforced));
            // Exactly two rows match "publish %": the committed and the enforced event. The
            // comparison with 2L relies on count(*) coming back from getObject as a Long.
            Events.await("stored events", () -> Events.query(
                    "select count(*) from ORC_SYSTEM_EVENT where EVT_DESCRIPTION like 'publish %'").get(0)
                    .equals(2L));
            assertFalse(inHistory(rolledBack));
            // Counts by identity, so the enforced event reached the listener once and not twice.
            assertEquals(1, heard.stream().filter(e -> e == enforced).count());
        } finally {
            PublishEventProcessor.removeEventListener(listener);
        }
    }
}
