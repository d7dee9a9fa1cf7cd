/*
 * An immutable row describing one channel of one scenario on one node, as the monitor lists it:
 * identity, description, type, state and last error.
 */
package emds.epi.decl.server.communicationengine.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;

/**
 * A channel of a scenario on one node, as the monitor lists it.
 */
public class AdapterInfo implements Serializable {

	/**
	 * Instances are sent between nodes and the monitor, so the serialVersionUID must stay stable
	 * while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is final and set only in the constructor, so an instance never changes after it
	 * is built.
	 */
	private final String nodeId;
	private final ScenarioIdentifier scenario;
	private final String scenarioName;
	private final String reference;
	private final String name;
	private final String description;
	private final String channelType;
	private final int state;
	private final String lastError;
	private final boolean ingoing;

	/**
	 * The ten arguments are stored in the order given; swapping two String arguments such as name
	 * and description would compile but put the values in the wrong fields.
	 */
	public AdapterInfo(String nodeId, ScenarioIdentifier scenario, String scenarioName, String reference, String name,
			String description, String channelType, int state, String lastError, boolean ingoing) {
		this.nodeId = nodeId;
		this.scenario = scenario;
		this.scenarioName = scenarioName;
		this.reference = reference;
		this.name = name;
		this.description = description;
		this.channelType = channelType;
		// The state is stored as the int passed in, without any check.
		this.state = state;
		this.lastError = lastError;
		// This holds the direction flag exactly as the caller passes it.
		this.ingoing = ingoing;
	}

	public String getNodeId() {
		return nodeId;
	}

	public ScenarioIdentifier getScenario() {
		return scenario;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	public String getReference() {
		return reference;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getChannelType() {
		return channelType;
	}

	public int getState() {
		return state;
	}

	public String getLastError() {
		return lastError;
	}

	public boolean isIngoing() {
		return ingoing;
	}
}
