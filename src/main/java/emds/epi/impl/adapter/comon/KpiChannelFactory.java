/*
 * Keeps one KPI manager per channel reference in a static concurrent map: getOrInit creates it on
 * the first request for that channel, and invalidateKpiManager drops it so that the next request
 * builds a fresh one.
 */
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The KPI managers of the installed channels, one per channel.
 */
public class KpiChannelFactory {

	private static final Map<Reference<?>, KpiChannelManager> managers = new ConcurrentHashMap<Reference<?>, KpiChannelManager>();

	public static KpiChannelManager getOrInit(Channel channel) {
		return managers.computeIfAbsent(channel.getReference(), reference -> new KpiChannelManager(channel.getReference()));
	}

	public static void invalidateKpiManager(Reference<? extends ScenarioElement> reference) {
		managers.remove(reference);
	}
}
