package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiService;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports a channel's invocations to the KPI service as the business events
 * CHANNEL.OUT.INVOCATION.START, .OK, .ERR and .RESET (the number of waiting calls), each with the
 * dimensions SCENARIO and REFERENCE (the channel's qualified name); the KPI class
 * CHANNEL.OUT.INVOCATION.QUEUESIZE counts from them the calls that have not ended.
 */
public class KpiChannelManager {

	private static final Logger logger = Logger.getLogger("emds.runtime.kpi");

	static final String EVENT_PREFIX = "CHANNEL.OUT.INVOCATION.";

	private final Reference<Channel> channel;

	KpiChannelManager(Reference<Channel> channel) {
		this.channel = channel;
	}

	private static BusinessEventHandle handle(Reference<Channel> channel, String event) throws EpiBaseException {
		return ServiceRegistry.getServiceInstance("KpiService", KpiService.class).obtainHandle(EVENT_PREFIX + event,
				new KpiDimensionValue("SCENARIO", channel.getProcessScenarioID()),
				new KpiDimensionValue("REFERENCE", channel.getQualifiedName().toString()));
	}

	private void report(String event) {
		try {
			handle(channel, event).onEventOccured();
		} catch (EpiBaseException e) {
			logger.log(Level.WARNING, "The KPI event " + EVENT_PREFIX + event + " of " + channel + " failed", e);
		}
	}

	public void onInvocationStart() {
		report("START");
	}

	public void onInvocationOk() {
		report("OK");
	}

	public void onInvocationErr() {
		report("ERR");
	}

	/**
	 * Sets the channel's number of waiting calls.
	 */
	public static void resetChannelState(Reference<Channel> channel, long enqueuedItems) throws EpiBaseException {
		handle(channel, "RESET").onEventOccured(enqueuedItems);
	}
}
