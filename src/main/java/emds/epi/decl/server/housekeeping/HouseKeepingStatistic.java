/*
 * Measures one housekeeping run as a tree: the run and each step hold a description, a record
 * count and start and end times in milliseconds. addChild starts a step at once and the caller
 * ends it; printStatistic renders the tree with one indented line per node.
 */
package emds.epi.decl.server.housekeeping;

import java.util.ArrayList;
import java.util.List;

/**
 * Time and record count of one housekeeping run and of its steps.
 */
public class HouseKeepingStatistic {

	private String description;
	private long startTime;
	private long endTime;
	private int records;
	private final List<HouseKeepingStatistic> children = new ArrayList<HouseKeepingStatistic>();

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRecords(int records) {
		this.records = records;
	}

	public void start() {
		this.startTime = System.currentTimeMillis();
	}

	public void end() {
		this.endTime = System.currentTimeMillis();
	}

	public void end(int records) {
		this.records = records;
		end();
	}

	/**
	 * @return a step of this run, started now
	 */
	public HouseKeepingStatistic addChild(String description) {
		HouseKeepingStatistic child = new HouseKeepingStatistic();
		child.setDescription(description);
		child.start();
		// The child list has its own lock, so steps may be added while the tree is printed.
		synchronized (children) {
			children.add(child);
		}
		return child;
	}

	public String printStatistic() {
		StringBuilder text = new StringBuilder();
		print(text, "");
		return text.toString();
	}

	private void print(StringBuilder text, String indent) {
		// A node not yet ended prints 0 ms: a start of 1000 with the end still 0 gives 0, while an
		// end of 1250 gives 250.
		text.append(indent).append(description).append(": ").append(records).append(" records in ")
				.append(endTime >= startTime ? endTime - startTime : 0).append(" ms");
		synchronized (children) {
			for (HouseKeepingStatistic child : children) {
				text.append('\n');
				// Each level adds two spaces, so a step of a step is indented by four.
				child.print(text, indent + "  ");
			}
		}
	}
}
