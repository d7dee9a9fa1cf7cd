/*
 * Creates a user, logs it in and out, makes one failed login, and publishes a warning with a
 * scenario and process context. The test then reads the stored events back through the
 * SystemEventMonitor. It checks that a user without the view role is refused, then filters the
 * login events, loads their error and scenario contexts, pages them lazily and deletes them. The
 * await helper polls the monitor because storing happens after publishing. The @After method
 * releases the security context so a principal assigned here doesn't carry over into other tests.
 */
package emds.epi.impl.event;

import static emds.epi.impl.security.SecurityTestUsers.createUser;
import static emds.epi.impl.security.SecurityTestUsers.loginAdmin;
import static emds.epi.impl.security.SecurityTestUsers.security;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.monitor.DataFilter;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.event.monitor.SystemEventMonitor;
import emds.epi.decl.server.event.monitor.data.EventFilter;
import emds.epi.decl.server.event.monitor.data.LazySystemEventData;
import emds.epi.decl.server.event.monitor.data.ProcessContextData;
import emds.epi.decl.server.event.monitor.data.ScenarioContextData;
import emds.epi.decl.server.event.monitor.data.SystemEventData;
import emds.epi.decl.server.security.EventActionSecurity;
import emds.epi.decl.server.security.SecurityContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class SystemEventMonitorTest {

    @After
    public void release() {
        SecurityContext.release();
    }

    /**
     * @return the stored events that pass the filter and mention the text, once there are that many
     */
    private static List<SystemEventData> await(SystemEventMonitor monitor, EventFilter filter, String text, int count)
            throws Exception {
        // Tries up to 100 times, 100 ms apart, about 10 s in all, and rebuilds the list each round
        // from a fresh load. It returns whatever it has when it stops, so callers assert the size
        // themselves.
        List<SystemEventData> found = new ArrayList<SystemEventData>();
        for (int i = 0; i < 100 && found.size() < count; i++) {
            Thread.sleep(100);
            found.clear();
            for (SystemEventData event : monitor.loadSystemEvents(filter)) {
                if (event.getDescription().contains(text)) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    @Test
    public void loginEventsAreListedPagedWithContextsAndDeleted() throws Exception {
        NamedReference<Credential> user = createUser("evuser", "Evuser#1", "LandscapeView");
        // A successful login followed by a logoff stores one login event and one logoff event for
        // the user.
        security().authenticateUser(user, AuthenticationType.PASSWORD, "Evuser#1", true).logoff(true);
        try {
            // The wrong password adds a second login event, this one of type ERROR.
            security().authenticateUser(user, AuthenticationType.PASSWORD, "wrong", true);
            fail();
        } catch (OrchestraSecurityException e) {
            // counted failure
        }
        ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient().publishEventEnforced(
                new SystemEvent(EventType.WARNING, EventSource.PROCESS_ENGINE, EventAction.UNDEFINED, "evuser context",
                        new ScenarioContext("S1", "Scenario 1", "test", new ElementContext("in", "S1:in", "Channel", null),
                                new ProcessContext("proc", "S1:proc", "Process", null, "a1", "Activity", "Task")), null));

        SystemEventMonitor monitor = ServiceRegistry.getServiceInstance("SystemEventMonitor", SystemEventMonitor.class);
        // Assigns the user's own principal, so the next monitor call runs with its roles only.
        SecurityContext.assignUserPrincipal(security().authenticateUser(user, AuthenticationType.PASSWORD, "Evuser#1", false));
        try {
            monitor.getOverallEventState();
            fail();
        } catch (OrchestraSecurityException e) {
            // no SystemEvents.View role
        }
        // Switches to the admin for the remaining monitor calls.
        loginAdmin();
        EventFilter logins = new EventFilter(false, null, null, EventActionSecurity.LOGIN_USER.ordinal(),
                EventSource.SECURITY.ordinal(), -1);
        List<SystemEventData> events = await(monitor, logins, "evuser", 2);
        assertEquals(2, events.size());
        // Picks the ERROR event wherever it sits, since the order of the two login events is not
        // fixed.
        SystemEventData failed = events.get(events.get(0).getEventType() == EventType.ERROR.ordinal() ? 0 : 1);
        assertEquals("RUNTIME:evuser login failed.", failed.getDescription());
        // The failed login carries an error context but no scenario context.
        assertEquals("user login", monitor.loadErrorContext(failed.getID()).getErrorAction());
        assertNull(monitor.loadScenarioContext(failed.getID()));
        assertEquals(2, monitor.getOverallEventState());
        assertEquals(1, await(monitor, new EventFilter(false, null, null, EventActionSecurity.LOGOFF_USER.ordinal(),
                EventSource.SECURITY.ordinal(), 0), "evuser logged off", 1).size());

        // The published warning carried both contexts, so this one event can be checked field by
        // field.
        SystemEventData warning = await(monitor, new EventFilter(true, null, null, -1, -1, 1), "evuser context", 1).get(0);
        ScenarioContextData context = monitor.loadScenarioContext(warning.getID());
        assertEquals("Scenario 1", context.getName());
        assertEquals("in", context.getInitiator().getName());
        // The processor is a ProcessContextData because a ProcessContext was published.
        assertEquals("a1", ((ProcessContextData) context.getProcessor()).getActivityID());

        DataFilter mentions = new DataFilter();
        mentions.setField("description");
        mentions.setValue("*evuser*");
        mentions.setCriteria(1);
        LazyDataFilter page = new LazyDataFilter();
        page.setFilters(Arrays.asList(mentions));
        page.setSortCriteria("date");
        page.setAscending(true);
        // The count reports both matching login events, while only one row comes back in the data.
        LazySystemEventData first = monitor.loadSystemEventsLazy(logins, page, 1, 0);
        assertEquals(2, first.getCount());
        assertEquals(1, first.getData().size());

        List<Long> ids = new ArrayList<Long>();
        for (SystemEventData event : events) {
            ids.add(event.getID());
        }
        // The warning is deleted with the login events so the check below can confirm it is gone.
        ids.add(warning.getID());
        monitor.deleteSystemEvents(ids);
        // After the delete, the login filter finds no events at all.
        assertEquals(0, monitor.loadSystemEventsLazy(logins, page, 1, 0).getCount());
        for (SystemEventData event : monitor.loadSystemEvents(new EventFilter(true, null, null, -1, -1, 1))) {
            assertTrue(event.getID() != warning.getID());
        }
    }
}
