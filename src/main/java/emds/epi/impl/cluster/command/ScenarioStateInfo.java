package emds.epi.impl.cluster.command;

import java.io.Serializable;

/**
 * scenario state info
 * 
 * 
 */
public class ScenarioStateInfo implements Serializable {
	/**
	 * version
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * scenario identifier
	 */
	private String scenarioIdentifier;

	/**
	 * state
	 */
	private String state;

	/**
	 * scenario identifier
	 *
	 * @return the scenarioIdentifier
	 */
	public String getScenarioIdentifier() {
		return this.scenarioIdentifier;
	}

	/**
	 * scenario identifier
	 *
	 * @param scenarioIdentifier the scenarioIdentifier to set
	 */
	public void setScenarioIdentifier(String scenarioIdentifier) {
		this.scenarioIdentifier = scenarioIdentifier;
	}

	/**
	 * state
	 *
	 * @return the state
	 */
	public String getState() {
		return this.state;
	}

	/**
	 * state
	 *
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

}
