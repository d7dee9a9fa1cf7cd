package emds.epi.decl.server.communicationengine.data;

import java.io.Serializable;
import java.util.List;

/**
 * The state of a channel: 1 running, 0 stopped, -1 unknown, -2 not running on this node; its
 * details are rows {group, key, value}.
 */
public class AdapterState implements Serializable {

	private static final long serialVersionUID = 1L;

	private int adapterState;

	private List<String[]> detailInfo;

	private String lastError;

	public int getAdapterState() {
		return adapterState;
	}

	public void setAdapterState(int adapterState) {
		this.adapterState = adapterState;
	}

	public List<String[]> getDetailInfo() {
		return detailInfo;
	}

	public void setDetailInfo(List<String[]> detailInfo) {
		this.detailInfo = detailInfo;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}
}
