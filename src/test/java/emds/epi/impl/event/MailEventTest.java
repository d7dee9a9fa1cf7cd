/*
 * Publishes a security error with scenario and error context, a housekeeping warning, and five
 * errors of source UNDEFINED. It then waits until the GreenMail SMTP server has received both the
 * detail mails and a count mail. detailMailed checks the shape of a detail mail, and
 * mailedErrorCount reads the highest error count reported.
 */
package emds.epi.impl.event;

import static org.junit.Assert.assertFalse;

import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.util.EventHelper;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

/**
 * Both mail processors of the sample configuration, one logging in and one not, against an SMTP
 * server on this machine.
 */
public class MailEventTest {

    /**
     * The rule starts a fresh SMTP server on the test port for each test. Its configured user lets
     * the processor that logs in authenticate.
     */
    @Rule
    public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("orchestra@localhost", "orchestra", "orchestra"));

    /**
     * @return whether a detail mail with header, footer and both recipients holds the text
     */
    private boolean detailMailed(String text) throws Exception {
        for (MimeMessage message : smtp.getReceivedMessages()) {
            // Line ends are normalized so the checks below can use "\n" alone.
            String body = GreenMailUtil.getBody(message).replace("\r\n", "\n");
            // A detail mail must have this subject, start with the header, end with the footer,
            // and be addressed to two recipients.
            if (message.getSubject().equals("Orchestra events") && body.startsWith("Events:\n") && body.contains(text)
                    && body.endsWith("\n--\nOrchestra") && message.getAllRecipients().length == 2) {
                return true;
            }
        }
        return false;
    }

    private int mailedErrorCount() {
        int count = 0;
        for (MimeMessage message : smtp.getReceivedMessages()) {
            // Only bodies whose warning and info counts are both 0 match. The highest error count
            // wins, so bodies reporting 2 and then 5 give 5.
            Matcher matcher = Pattern.compile("Errors: (\\d+), warnings: 0, infos: 0").matcher(GreenMailUtil.getBody(message));
            if (matcher.find()) {
                count = Math.max(count, Integer.parseInt(matcher.group(1)));
            }
        }
        return count;
    }

    @Test
    public void detailsAndCountsAreMailed() throws Exception {
        EventClient client = Events.client();
        client.publishEventEnforced(new SystemEvent(EventType.ERROR, EventSource.SECURITY, EventAction.UNDEFINED,
                "mail security error", EventHelper.createScenarioContext("http", "MAIL",
                        new ElementContext("in", "{MAIL}in", "Channel", "http"), null),
                EventHelper.createFromThrowable("login", new IllegalStateException("refused"))));
        client.publishEventEnforced(new SystemEvent(EventType.WARNING, EventSource.HOUSE_KEEPING,
                EventAction.UNDEFINED, "mail housekeeping warning", null, null));
        for (int i = 0; i < 5; i++) {
            client.publishEventEnforced(new SystemEvent(EventType.ERROR, EventSource.UNDEFINED, EventAction.UNDEFINED,
                    "mail undefined error", null, null));
        }

        // The type column is padded, so "ERROR" appears as "ERROR  " at the width of "WARNING".
        // The scenario column shows the scenario name and the channel "http".
        Events.await("detail mails", () -> detailMailed("SECURITY|ERROR  |LOGIN_USER|Scenario MAIL: http\n")
                && detailMailed("refused") && detailMailed("HOUSE_KEEPING|WARNING|"));
        // The five UNDEFINED errors alone make five, and the security error may raise the reported
        // count further.
        Events.await("count mail", () -> mailedErrorCount() >= 5);
        // Details are configured only for some sources, so no mail body may carry a line for
        // source UNDEFINED.
        for (MimeMessage message : smtp.getReceivedMessages()) {
            assertFalse("source UNDEFINED is not configured for details",
                    GreenMailUtil.getBody(message).contains("UNDEFINED|ERROR"));
        }
    }
}
