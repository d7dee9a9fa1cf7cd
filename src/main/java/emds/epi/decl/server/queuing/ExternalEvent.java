package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;

/**
 * A work item that hands an inbound channel's event to the process engine; its topic is the
 * sender's.
 */
public class ExternalEvent {

	/** the service the events go to */
	public static final String RECIPIENT = "ProcessEngine";

	private final int priority;

	private final String sender;

	private final FiredEvent event;

	private final QualityOfService qualityOfService;

	public ExternalEvent(int priority, String sender, FiredEvent event, QualityOfService qualityOfService) {
		this.priority = priority;
		this.sender = sender;
		this.event = event;
		this.qualityOfService = qualityOfService;
	}

	public int getPriority() {
		return priority;
	}

	public String getTopic() {
		return sender;
	}

	public String getNodeID() {
		return event.getNodeID();
	}

	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	public void process() throws EpiBaseException {
		ServiceRegistry.getServiceInstance(RECIPIENT, ProcessEngine.class).processExternalEvent(event);
	}
}
