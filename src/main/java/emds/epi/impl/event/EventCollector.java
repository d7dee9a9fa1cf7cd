package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * The interface is used to define the behavior of server side components
 * which are used to collect event meta data. These is the base for sending
 * email notifications e.g.
 * Valid implementations are:<br>
 * {@link EMailEventSimpleCollector} used to send the number of available events.<br>
 * {@link EMailEventDetailCollector} used to send a list of available events.
 */
public interface EventCollector {

   /**
    * <p>Used to prepare event for sending and add event information to
    * customized buffer.</p>
    * @param event the event which occurred
    * @param evtType the type of the event
    * @param evtSource the source of the event
    * @param action the action of the source
    * @throws EpiBaseException in case of delivery or formating errors
    */
   void prepareEvent(Event event, EventType evtType, EventSource evtSource,
         EventSourceAction action) throws EpiBaseException;

   /**
    * <p>The function is used to send to previous prepared events per email.</p>
    * @param mail the prepared email message to fill and send
    * @throws MessagingException in case of SMTP connection, protocol, or
    * integrity problems occurred
    */
   public void sendMail(Message mail) throws MessagingException;

   /**
    * @return the number of currently collected events
    */
   public int getEventCount();
}
