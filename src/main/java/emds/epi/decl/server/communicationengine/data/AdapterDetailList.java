package emds.epi.decl.server.communicationengine.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the detail rows {group, key, value} of an adapter state.
 */
public class AdapterDetailList {

	private final ArrayList<String[]> data = new ArrayList<String[]>();

	public void addAdapterDetail(String group, String key, String value) {
		data.add(new String[] { group, key, value });
	}

	public void addAdapterDetail(String group, String key, long value) {
		addAdapterDetail(group, key, String.valueOf(value));
	}

	/**
	 * @param details rows of another state, none when null
	 */
	public void addAll(List<String[]> details) {
		if (details != null) {
			data.addAll(details);
		}
	}

	public List<String[]> getData() {
		return data;
	}
}
