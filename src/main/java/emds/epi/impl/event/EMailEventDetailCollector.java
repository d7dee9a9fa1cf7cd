package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * The class collects finalNotification details of available events. At the end
 * the details are used to build an email body text.
 *
 * Configuration:
 *
 * <pre>
 * &lt;strategy classname=&quot;emds.epi.impl.event.EMailEventDetailCollector&quot;&gt;
 * 	&lt;configuration header=&quot;headertext&quot; footer=&quot;footertext&quot; attach=&quot;false|true&quot; separator=&quot;&quot;&gt;
 * 		&lt;format .../&gt;
 * 	&lt;/configuration&gt;
 * &lt;/strategy&gt;
 * </pre>
 *
 * Whereas <code>header</code> is the text which is used at the top of our email.
 * <code>footer</code> is the text which is used at the bottom of our email.
 * <code>attach</code> will enable the usage of an attachement which will contain
 * all collected finalNotification details. <code>separator</code> will be used to
 * sepparate two different events in the finalNotification message.
 */
public class EMailEventDetailCollector implements EventCollector,
ConfigurableObject {

   public static final String ELEMENT_FORMAT = "format";

   /// tag name for separator string
   public static final String ATTRIBUTE_SEPERATOR = "separator";
   /// tag name for header string
   public static final String ATTRIBUTE_HEADER = "header";
   /// tag name for footer string
   public static final String ATTRIBUTE_FOOTER = "footer";
   /// tag name for attachement specification
   public static final String ATTRIBUTE_ATTACH = "attach";

   /// default separator between events is two newlines
   public static final String DEFAULT_SEPARATOR = "\n\n";

   /// default header for finalNotification message
   public static final String DEFAULT_HEADER = "";

   /// default footer for finalNotification message
   public static final String DEFAULT_FOOTER = "";

   /// default flag for attachement usage
   public static final String DEFAULT_ATTACH = "false";

   private StringBuilder mMessageText = new StringBuilder();
   private EventFormatter mFormatter = null;
   private String mSeparator = DEFAULT_SEPARATOR;
   private String mHeader = DEFAULT_HEADER;
   private String mFooter = DEFAULT_FOOTER;
   private int mEventCount = 0;
   private boolean mUseAttachement = false;

   public void loadConfiguration(ConfigurationElement configurationElement)
      throws Exception {
      mFormatter = new EventFormatter(configurationElement.getChild(ELEMENT_FORMAT));
      mSeparator = configurationElement.getAttribute(ATTRIBUTE_SEPERATOR,
            DEFAULT_SEPARATOR);
      mHeader = configurationElement.getAttribute(ATTRIBUTE_HEADER,
            DEFAULT_HEADER);
      mFooter = configurationElement.getAttribute(ATTRIBUTE_FOOTER,
            DEFAULT_FOOTER);
      mUseAttachement = configurationElement.getAttribute(ATTRIBUTE_ATTACH,
            DEFAULT_ATTACH).equalsIgnoreCase("true");

      // Configuration attributes carry a literal backslash-n, which is turned into a real line
      // break here.
      mHeader = mHeader.replace("\\n", "\n");
      mSeparator = mSeparator.replace("\\n", "\n");
      mFooter = mFooter.replace("\\n", "\n");
   }

   public void prepareEvent(Event event, EventType evtType, EventSource evtSource,
         EventSourceAction action) throws EpiBaseException {
      // prepareEvent and sendMail both lock on the buffer, which keeps text and count consistent
      // with each other.
      synchronized (mMessageText) {
         // The separator goes only between events, so one event has no leading separator; with the
         // default, two events are joined by one blank line.
         if (mEventCount > 0) {
            mMessageText.append(mSeparator);
         }

         mMessageText.append(mFormatter.formatEvent(event, evtType, evtSource,
               action));
         mEventCount++;
      }
   }

   public void sendMail(Message mail) throws MessagingException {
      StringBuilder mailText = new StringBuilder();
      String sendMsg = null;
      int evtReset = 0;

      // Text and count are taken and cleared under the lock, so events prepared while the mail is
      // sent go into the next mail.
      synchronized (mMessageText) {
         sendMsg = mMessageText.toString();
         evtReset = mEventCount;
         mEventCount = 0;
         mMessageText.setLength(0);
      }

      // With attach enabled the body holds only header and footer; the collected events go into a
      // second part sent as the file orchestra_error.txt.
      if (mUseAttachement) {
         Multipart multipart = new MimeMultipart();
         MimeBodyPart messageBodyPart = new MimeBodyPart();
         multipart.addBodyPart(messageBodyPart);

         mailText.append(mHeader);
         mailText.append(mFooter);

         messageBodyPart.setText(mailText.toString());
         messageBodyPart = new MimeBodyPart();
         multipart.addBodyPart(messageBodyPart);

         messageBodyPart.setFileName("orchestra_error.txt");
         messageBodyPart.setText(sendMsg.toString());

         mail.setContent(multipart);
      } else {
         mailText.append(mHeader);
         mailText.append(sendMsg);
         mailText.append(mFooter);

         mail.setText(mailText.toString());
      }

      try {
         Transport.send(mail);
      } catch (MessagingException e) { // NOSONAR
         // On a failed send the taken text and count are put back in front of anything collected
         // meanwhile, so the next send includes them again.
         synchronized (mMessageText) {
            if (mEventCount > 0 && evtReset > 0) {
               mMessageText.insert(0, mSeparator);
            }
            mMessageText.insert(0, sendMsg);
            mEventCount += evtReset;
         }
         throw e;
      }
   }

   public int getEventCount() {
      synchronized (mMessageText) {
         return mEventCount;
      }
   }
}
