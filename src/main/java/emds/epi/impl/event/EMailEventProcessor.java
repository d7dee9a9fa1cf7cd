/*
 * Pushes monitored events out by email through a pluggable collector strategy that buffers events
 * and writes the mail body. loadConfiguration reads the strategy, SMTP, mail and sendoption
 * settings. submitEvent hands each event to the collector and decides whether to send right away.
 * With a limit above 1, the class also registers itself as a periodic timer job, so execute
 * flushes whatever is pending on each tick. sendEvent builds a new mail session and message each
 * time and lets the collector fill in and send the body.
 */
package emds.epi.impl.event;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.timer.TimerJobIDGenerator;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.Duration;
import emds.util.Enums;
import emds.util.LogHelper;
import emds.util.TimeUnit;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.namespace.QName;

/**
 * The class implements an event consumer which is used to push events per
 * email.
 * Configuration:
 *
 * <pre>
 * &lt;eventprocessor classname="emds.epi.impl.event.EMailEventProcessor"&gt;
 * 	&lt;strategy .../&gt;
 * 	&lt;smtpsetting smtphost="" smtpport="" smtpuser="" smtppwd="" smtpssl="true|false"/&gt;
 * 	&lt;mailsetting subject="" to="" from=""/&gt;
 * 	&lt;sendoption limit="" delay="" unit=""/&gt;
 * &lt;/eventprocessor&gt;
 * </pre>
 *
 */
public class EMailEventProcessor extends EventProcessorBase implements
   TimerJob {

   private static final long serialVersionUID = 1L;

   public static final String ELEM_MAIL_SETT = "mailsetting";

   public static final String ELEM_STRATEGY = "strategy";

   // mail settings
   public static final String ATT_TO = "to";
   public static final String ATT_FROM = "from";
   public static final String ATT_SUBJECT = "subject";

   // smtp settings
   public static final String ELEM_SMTP_SETT = "smtpsetting";
   public static final String ATT_USE_SSL = "smtpssl";
   public static final String ATT_SMTPHOST = "smtphost";
   public static final String ATT_SMTPPORT = "smtpport";
   public static final String ATT_SMTPUSER = "smtpuser";
   public static final String ATT_SMTPPWD = "smtppwd";

   public static final String ELEM_HEADER = "header";

   private String smtpHost;
   private String smtpPort;
   private String smtpUser;
   private String smtpPwd;
   private String smtpFrom;
   private String subject;
   private String smtpUseSSL;

   private String to;
   private Properties mailProps;
   private SMTPAuthenticator authenticator;

   /**
    * Only set when the configured limit is above 1; release and getIdentifier rely on it.
    */
   private QName timerID;
   private EventCollector eventCollector;
   /**
    * -1 when no sendoption element exists. Any value of 1 or less means each event is mailed at
    * once; above 1, events are batched.
    */
   private int limit = 0;
   private Duration reSendDuration;
   /**
    * Set only after a successful registration, so a failed registration is retried on the next
    * submitted event.
    */
   private boolean registred = false;

   public void loadConfiguration(ConfigurationElement element)
      throws Exception {
      super.loadConfiguration(element);

      // The system properties serve as defaults, so any mail key not put below falls back to the
      // JVM's system property.
      mailProps = new Properties(System.getProperties());

      ConfigurationElement elemCollector = element.getChild(ELEM_STRATEGY);

      // The strategy's class is chosen by configuration and must implement EventCollector; it owns
      // the event buffer and the body format.
      eventCollector = ClassLoaderHelper
      .loadTypedClassFromConfiguration(elemCollector,
            EventCollector.class);

      ConfigurationElement smtpElement = element.getChild(ELEM_SMTP_SETT);

      smtpHost = smtpElement.getAttribute(ATT_SMTPHOST);
      smtpPort = smtpElement.getAttribute(ATT_SMTPPORT);
      smtpUser = smtpElement.getAttribute(ATT_SMTPUSER);
      smtpPwd = smtpElement.getAttribute(ATT_SMTPPWD);
      smtpUseSSL = smtpElement.getAttribute(ATT_USE_SSL);

      ConfigurationElement mailElement = element.getChild(ELEM_MAIL_SETT);

      subject = mailElement.getAttribute(ATT_SUBJECT);
      to = mailElement.getAttribute(ATT_TO);
      smtpFrom = mailElement.getAttribute(ATT_FROM);

      mailProps.put("mail.smtp.host",     smtpHost );
      // An empty port attribute falls back to the standard SMTP port 25; the attribute itself must
      // be present, because length() is called on it.
      mailProps.put("mail.smtp.port", smtpPort.length() == 0 ? 25 : smtpPort );

      if ((smtpUseSSL != null) && smtpUseSSL.equalsIgnoreCase("true")) {
         mailProps.put("mail.smtp.ssl.enable", "true");
      }

      // Authentication is turned on only when a user name is configured, and only then is an
      // authenticator created; sendEvent picks the session factory by whether that authenticator
      // is null.
      if (smtpUser.length() == 0) {
         mailProps.put("mail.smtp.auth", "false");
      } else {
         mailProps.put("mail.smtp.auth", "true");
         authenticator = new SMTPAuthenticator();
      }

      ConfigurationElement timing = element.getChild("sendoption");

      if (timing == null) {
         limit = -1;

         return;
      }
      limit = Integer.parseInt(timing.getAttribute("limit"));

      // Example: limit="5" delay="10" unit="minutes" gives a 10-minute resend period, plus an
      // identifier that is unique to this instance. The unit is matched ignoring case, with null
      // if nothing matches.
      if (limit > 1) {
         int delay = Integer.parseInt(timing.getAttribute("delay"));
         TimeUnit unit = Enums.searchValueIgnoreCase(
               timing.getAttribute("unit"), TimeUnit.class, null);

         reSendDuration = new Duration(delay, unit);
         timerID = new QName("urn:emds:event:mail",
               TimerJobIDGenerator.generateID("EMAIL_EVENT_"));
      }
   }

   /**
    * Runs under a short runtime context that is committed on success and always closed. A failure
    * is only logged, which leaves registred false.
    */
   private synchronized void registerTimerJob() throws EpiBaseException {
      RuntimeContextHandle handle = RuntimeContext.createContext(false);

      try {
         TimerService timerService = ServiceRegistry
               .getServiceInstance("TimerService", TimerFactory.class)
               .lookupService(QualityOfService.VOLATILE);

         // Skips registration when a job with this identifier already exists, so concurrent first
         // submits do not add a second periodic job.
         if (!timerService.checkJobExistence(timerID.getLocalPart())) {
            timerService.registerTimerJob(this, new PeriodicallyTimer(
                  "PeriodicallyTiming", -1, reSendDuration));
         }

         handle.commit();

      } catch (EpiBaseException e) {
         handle.rollback();
         LogHelper.logError("EventService: EMailEventProcessor, Failed to create background jop", e);

         return;
      } finally {
         handle.close();
      }

      registred = true;
   }

   /**
    * Exceptions are caught and logged here, so neither submitEvent nor the timer's execute ever
    * fails because of mail delivery. When sending fails, both collectors shown put their drained
    * events back, so they go out with a later send.
    */
   private void sendEvent()
   {
      try {
         Session session = null;

         if (authenticator == null) {
            session = Session.getInstance(mailProps);
         } else {
            session = Session.getInstance(mailProps, authenticator);
         }

         Message msg = new MimeMessage(session);
         InternetAddress addressFrom = new InternetAddress(smtpFrom);
         // The recipient attribute may hold several comma-separated addresses and is parsed
         // strictly.
         InternetAddress[] addressTo = InternetAddress.parse(to, true);
         msg.setFrom(addressFrom);
         msg.setRecipients(Message.RecipientType.TO, addressTo);
         msg.setSubject(subject);

         eventCollector.sendMail(msg);
      } catch (Exception e) {
         LogHelper.logError("EventService: EMailEventProcessor, Failed to send email notification", e);
      }
   }

   @Override
   public void submitEvent(Event event, EventType evtType,
         EventSource evtSource, EventSourceAction action) throws EpiBaseException {

      // The timer is registered lazily on the first event rather than in loadConfiguration, and
      // only in batching mode.
      if (!registred && (limit > 1)) {
         registerTimerJob();
      }

      eventCollector.prepareEvent(event, evtType, evtSource, action);

      // Example with limit 5: events one to five stay buffered until the timer fires, and the
      // sixth event triggers an immediate send because the count must exceed the limit.
      if ((limit <= 1) || (eventCollector.getEventCount() > limit)) {
         sendEvent();
      }
   }

   public String getDescription() {
      return "Timer job for periodically sending of orchestra events";
   }

   /**
    * Periodic callback; it mails only when the collector holds at least one event, so idle periods
    * send nothing.
    */
   public void execute() throws EpiBaseException {

      if (eventCollector.getEventCount() > 0) {
         sendEvent();
      }
   }

   /**
    * Must match the name used for the existence check and for unregistering in release.
    */
   public String getIdentifier() {
      return timerID.getLocalPart();
   }

   public boolean reExecuteOnError() {
      return false;
   }

   /**
    * Supplies the configured SMTP credentials whenever the mail session asks for authentication.
    */
   private class SMTPAuthenticator extends Authenticator {
      public PasswordAuthentication getPasswordAuthentication() {
         return new PasswordAuthentication(smtpUser, smtpPwd);
      }
   }

   @Override
   public void release() {
      // In non-batching mode no timer was ever created, so there is nothing to unregister.
      if (timerID != null) {
         TimerService timerService = ServiceRegistry
               .getServiceInstance("TimerService",
                     TimerFactory.class).lookupService(QualityOfService.VOLATILE);

         try {
            timerService.unRegisterTimerEvent(timerID.getLocalPart());
         } catch (EpiBaseException e) {
            LogHelper.logError("Failed to unregister timer event", e);
         }
      }
   }

   @Override
   public boolean isBoundToOriginalNode() {
      return false;
   }

   @Override
   public String inferTargetNode() {
      return null;
   }

   @Override
   public boolean isGloballyUniqueTimer() {
      return false;
   }
}
