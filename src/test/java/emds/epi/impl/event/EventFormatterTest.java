/*
 * Tests EventFormatter templates. These cover substitution of $(...) placeholders, padding from
 * property lengths, truncation of variable values to maxvarsize, variable entries, "<not defined>"
 * for values that cannot be resolved, the default pattern used when no configuration is given, and
 * the failure for token events of scenarios that are not deployed.
 */
package emds.epi.impl.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.util.EventHelper;

import java.util.Collections;

import org.junit.Test;

public class EventFormatterTest {

    /**
     * A warning token event of process P7 with a single process variable, amount = 123456.
     */
    private static ProcessTokenEvent token(String scenario, String activity) {
        return new ProcessTokenEvent(EventType.WARNING, EventSource.PROCESS_ENGINE, EventAction.UNDEFINED,
                "{" + scenario + "}Order", "P7", "T1", activity, "slow",
                Collections.singleton(new ProcessVariable("amount", "123456")), null);
    }

    @Test
    public void placeholdersWidthsAndVariables() throws Exception {
        // Deploys FORMAT so that scenario, process and activity names can be resolved.
        Events.deploy("FORMAT");
        // maxvarsize 3 cuts "123456" down to "123"; EVENT.TYPE is padded to length 6, so INFO
        // becomes "INFO  " and ERROR becomes "ERROR ".
        EventFormatter formatter = new EventFormatter(Events.element("<format maxvarsize='3'"
                + " system_event='$(EVENT.TYPE)|$(EVENT.ORIGINATOR)|$(EVENT.ACTION)|$(SCENARIO.ID)|$(CONTEXT.SHORTINFO)|$(CONTEXT.ERRORINFO)'"
                + " process_token_event='$(PROCESS.ID) $(PROCESS.NAME) $(SCENARIO.NAME) $(SCENARIO.ID) $(TOKEN.ACTIVITY) $(EVENT.INFO)\\n$(LOCAL.VARS)$(PROCESS.VARS)'"
                + " variable_entry='$(VAR.NAME)=$(VAR.VALUE);'>"
                + "<property name='EVENT.TYPE' length='6'/></format>"));

        SystemEvent plain = new SystemEvent(EventType.INFO, EventSource.SECURITY, EventAction.UNDEFINED, "d", null, null);
        // With no contexts the scenario id and error info are empty and the short info is "<not
        // defined>"; the action is printed as LOGIN_USER although the event was built with
        // UNDEFINED.
        assertEquals("INFO  |SECURITY|LOGIN_USER||<not defined>|",
                formatter.formatEvent(plain, EventType.INFO, EventSource.SECURITY, null));
        SystemEvent withContexts = new SystemEvent(EventType.ERROR, EventSource.SECURITY, EventAction.UNDEFINED, "d",
                EventHelper.createScenarioContext("http", "FORMAT", null, null),
                EventHelper.createFromThrowable("login", new IllegalStateException("refused")));
        // Only the start is compared, because the error info continues after the exception line.
        assertTrue(formatter.formatEvent(withContexts, EventType.ERROR, EventSource.SECURITY, null)
                .startsWith("ERROR |SECURITY|LOGIN_USER|FORMAT|Scenario FORMAT: http|Error during login:"
                        + " java.lang.IllegalStateException: refused\n"));

        // A1 resolves to the activity name "Check order"; only one of the two variable lists
        // contributes "amount=123;".
        assertEquals("P7 Order Scenario FORMAT FORMAT Check order slow\namount=123;",
                formatter.formatEvent(token("FORMAT", "A1"), EventType.WARNING, EventSource.PROCESS_ENGINE, null));
        // An activity missing from the model is printed as "<not defined>" rather than failing.
        assertTrue(formatter.formatEvent(token("FORMAT", "B2"), EventType.WARNING, EventSource.PROCESS_ENGINE, null)
                .contains(" FORMAT <not defined> slow"));
        // The scenario id is taken from the braces of the model name.
        assertEquals("FORMAT", formatter.extractScenario(token("FORMAT", "A1")));

        EventFormatter defaults = new EventFormatter(null);
        // A null configuration uses the default pipe-separated pattern with a
        // dd.MM.yyyy/HH:mm:ss.SSS timestamp.
        assertTrue(defaults.formatEvent(new ProcessEvent(EventType.ERROR, EventSource.PROCESS_ENGINE,
                EventAction.UNDEFINED, "{FORMAT}Order", "Order", "1", "P8", null, null, 0, null), EventType.ERROR,
                EventSource.PROCESS_ENGINE, null).matches(
                "PROCESS_ENGINE\\|ERROR\\|UNDEFINED\\|\\d\\d\\.\\d\\d\\.\\d{4}/\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|P8\\|Order"
                        + "\\|Scenario FORMAT\\|FORMAT\\|\\|\\|P-Vars: \\|L-Vars:  "));
        // For a process event of a scenario that is not deployed, the names print as "<not
        // defined>" instead of failing.
        assertTrue(defaults.formatEvent(new ProcessEvent(EventType.ERROR, EventSource.PROCESS_ENGINE,
                EventAction.UNDEFINED, "{UNDEPLOYED}Order", "Order", "1", "P9", null, null, 0, null), EventType.ERROR,
                EventSource.PROCESS_ENGINE, null).contains("|P9|<not defined>|<not defined>|<not defined>|"));
        try {
            formatter.formatEvent(token("UNDEPLOYED", "A1"), EventType.WARNING, EventSource.PROCESS_ENGINE, null);
            fail("model of a scenario that is not deployed");
        } catch (TechnicalException expected) {
            // Runs only once the exception was thrown: an event without a scenario context yields
            // no scenario.
            assertNull(formatter.extractScenario(plain));
        }
    }
}
