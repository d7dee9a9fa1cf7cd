/*
 * The stored record of one channel's running state on one node, with the time it changed. Its id
 * and node are set after construction.
 */
package emds.epi.decl.server.communicationengine;

import java.util.Date;

/**
 * The stored state of a channel on one node (1 running, 0 stopped), mapped by
 * AdapterRuntimeState.hbm.xml; its id is "node/channel".
 */
public class AdapterRuntimeState {

	/**
	 * This is kept apart from nodeID and adapterName and is filled only by setID.
	 */
	private String ID;

	private String nodeID;

	private String adapterName;

	/**
	 * There is no setter, so the state is fixed by the constructor; the no-argument constructor
	 * leaves it 0.
	 */
	private int adapterState;

	private Date changedAt;

	public AdapterRuntimeState() {
	}

	/**
	 * This constructor leaves ID, nodeID and changedAt null, so the caller must set them before
	 * the record is complete.
	 */
	public AdapterRuntimeState(String adapterName, int adapterState) {
		this.adapterName = adapterName;
		this.adapterState = adapterState;
	}

	public String getID() {
		return ID;
	}

	public void setID(String id) {
		this.ID = id;
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public int getAdapterState() {
		return adapterState;
	}

	public Date getChangedAt() {
		return changedAt;
	}

	public void setChangedAt(Date changedAt) {
		this.changedAt = changedAt;
	}
}
