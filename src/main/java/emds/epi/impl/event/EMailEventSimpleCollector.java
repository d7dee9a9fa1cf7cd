package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.util.ParameterParser;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;

/**
 * The class counts available events by type. At the end the counts are
 * used to build an email body text.
 *
 * Configuration:
 *
 * <pre>
 * &lt;strategy classname=&quot;emds.epi.impl.event.EMailEventSimpleCollector&quot;&gt;
 * 	&lt;configuration body=&quot;bodytext&quot;/&gt;
 * &lt;/strategy&gt;
 * </pre>
 *
 * Whereas
 *
 * <pre>
 *  $(ERROR.COUNT):    will be replaced by the current number of errors
 *  $(INFO.COUNT):     will be replaced by the current number of info messages
 *  $(WARNING.COUNT):  will be replaced by the current number of warnings
 *  </pre>.
 *
 *  <code>body</code> defines the default content of the email.
 */
public class EMailEventSimpleCollector implements EventCollector,
ConfigurableObject {

   /// tag name for body
   public static final String ATTRIBUTE_BODY = "body";

   /// default email body
   public static final String DEFAULT_BODY = "Dear Administator, \n" +
   "Orchestra found $(ERROR.COUNT). For detailed information please" +
   " have a look at the monitor\n";

   private String mBody = DEFAULT_BODY;

   private int mErrorCount = 0;
   private int mInfoCount = 0;
   private int mWarningCount = 0;
   private ParameterParser bodyParser;

   public void loadConfiguration(ConfigurationElement configurationElement)
      throws Exception {
      mBody = configurationElement.getAttribute(ATTRIBUTE_BODY, DEFAULT_BODY);
      // A literal backslash-n in the attribute becomes a real line break before the body is parsed
      // once for placeholders.
      mBody = mBody.replace("\\n", "\n");

      bodyParser = new ParameterParser(mBody);
   }

   public void prepareEvent(Event event, EventType evtType, EventSource evtSource,
         EventSourceAction action) throws EpiBaseException {

      synchronized (this) {
         // Only ERROR, INFO and WARNING are counted; other types change nothing and are not part
         // of getEventCount.
         switch (evtType) {
         case ERROR:

            mErrorCount++;

            break;

         case INFO:

            mInfoCount++;

            break;

         case WARNING:

            mWarningCount++;

            break;

         default:
         }
      }
   }

   public void sendMail(Message mail) throws MessagingException {
      StringBuilder mailText = new StringBuilder();
      Map<String,Object> propMap = new HashMap<String, Object>();
      int errVal = 0;
      int infoVal = 0;
      int warnVal = 0;

      // Counts are taken and reset under the lock, so events arriving during the send are counted
      // for the next mail.
      synchronized (this) {
         errVal = mErrorCount;
         infoVal = mInfoCount;
         warnVal = mWarningCount;
         mErrorCount = 0;
         mInfoCount = 0;
         mWarningCount = 0;
      }

      // These keys fill the $(ERROR.COUNT), $(INFO.COUNT) and $(WARNING.COUNT) placeholders of the
      // body.
      propMap.put("ERROR.COUNT", errVal);
      propMap.put("INFO.COUNT", infoVal);
      propMap.put("WARNING.COUNT", warnVal);

      mailText.append(bodyParser.buildText(propMap));

      mail.setText(mailText.toString());

      try {
         Transport.send(mail);
      } catch (MessagingException e) { // NOSONAR
         // A failed send adds the taken counts back to anything counted meanwhile, so they are
         // reported again next time.
         synchronized (this) {
            mErrorCount += errVal;
            mInfoCount += infoVal;
            mWarningCount += warnVal;
         }

         throw e;
      }
   }

   public int getEventCount() {
      int i;

      // Read under the same lock as the updates, so the sum never mixes values from before and
      // after a reset.
      synchronized (this) {
         i = mErrorCount + mInfoCount + mWarningCount;
      }

      return i;
   }
}
