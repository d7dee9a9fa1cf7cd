/*
 * Publishes a fired event as an ExternalEvent. The event is either processed at once or added to a
 * work queue. The quality-of-service level supplies the priority and, on the queued path, the
 * queue name. The current user's info, when present, is attached to the fired event before it is
 * wrapped.
 */
package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.impl.baseservice.BaseNodeData;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventPublisherStandardImpl implements EventPublisher {
	/**
	 * Shared "emds.runtime" logger; the detail lines below use FINE, so at the default INFO level
	 * only the recipient line appears.
	 */
	private final static Logger logger = Logger.getLogger("emds.runtime");

	public void publishEvent(FiredEvent externalEvent, ChannelQOSLevel requiredQOS )
			throws EpiBaseException {
		logger.log(Level.INFO, "Sending external event to {0}", ExternalEvent.RECIPIENT);
		logger.log(Level.FINE, "   sender:        {0}", externalEvent.getSender());
		logger.log(Level.FINE, "   node:          {0}", externalEvent.getNodeID());
		logger.log(Level.FINE, "   want response: {0}", externalEvent.wantResponse());
		logger.log(Level.FINE, "   queue:         {0}", requiredQOS.getQueue());
		logger.log(Level.FINE, "   priority:      {0}", requiredQOS.getPriority());
		
		// With no user info in the security context, the event keeps whatever user info it already
		// carried.
		UserInfo userInfo = SecurityContext.getUserInfo();
		if (userInfo != null)
		{
			externalEvent.setUserInfo(userInfo);
		}
		// The fired event becomes the payload, with the QOS priority and the event's own quality
		// of service.
		ExternalEvent event = new ExternalEvent(requiredQOS.getPriority(), externalEvent.getSender(),
				externalEvent, externalEvent.getQualityOfService()
				);
		// Direct processing is chosen when the QOS asks for it or when the node runs a global
		// FIFO; in either case no queue is involved.
		if (requiredQOS.isStartDirect() || BaseNodeData.isGlobalFifoActive())
		{
			event.process();
		}
		else
		{
			// The queue engine is looked up on each call, and the target queue is named by the
			// QOS.
			QueueFactory qFactoy = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
			WorkQueueClient wQueue = qFactoy.lookupQueue(requiredQOS.getQueue());
			wQueue.addWorkItem(event);
		}
	}
}
