/*
 * Keeps one counter per SQL text for a pool and bounds how many it holds. reportUsage finds or
 * creates the counter under the map's monitor, records the timing outside that monitor, then trims
 * the map once it exceeds 150 entries, keeping the 100 most recently started statements.
 * setPoolName should be called before the first report, because each counter copies the pool name
 * when it is created.
 */
package emds.epi.impl.runtimedatabase;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatementUsageProfiler {

	private Map<String, StatementUsageCounter> usageMap = new HashMap<String, StatementUsageCounter>();

	private String poolName;

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	/**
	 * timeStamp is the statement's start time, which the counter uses to work out the duration.
	 */
	public void reportUsage(String statement, long timeStamp) {
		StatementUsageCounter counter = null;

		synchronized (usageMap) {
			if (usageMap.containsKey(statement)) {
				counter = usageMap.get(statement);
			} else {
				counter = new StatementUsageCounter(statement, poolName);
				usageMap.put(statement, counter);
			}
		}

		// Runs outside the map monitor; the counter's own lock guards its figures.
		counter.onExecutionFinished(timeStamp);

		synchronized (usageMap) {
			// With 151 entries, indexes 100 to 150 of the sorted list are removed, dropping 51
			// counters and leaving 100.
			if (usageMap.size() > 150) {
				releaseOldEntries();
			}
		}
	}

	/**
	 * Must be called while holding the usageMap monitor, because it reads and removes map entries.
	 */
	private void releaseOldEntries() {
		List<StatementUsageCounter> cachedStatements = new ArrayList<StatementUsageCounter>();
		cachedStatements.addAll(usageMap.values());

		// Most recently executed statements first
		Collections.sort(cachedStatements, new Comparator<StatementUsageCounter>() {
			@Override
			public int compare(StatementUsageCounter first, StatementUsageCounter second) {
				if (first.getLastExecutionTime() < second.getLastExecutionTime())
					return 1;
				if (first.getLastExecutionTime() > second.getLastExecutionTime())
					return -1;
				return 0;
			};

		});

		for (int i = 100; i < cachedStatements.size(); i++) {
			StatementUsageCounter oldStatement = cachedStatements.get(i);
			usageMap.remove(oldStatement.getStatement());
		}

	}

	public List<StatementUsageCounter> getStatementUsage() throws EpiBaseException {
		List<StatementUsageCounter> usage = new ArrayList<StatementUsageCounter>();
		synchronized (usageMap) {
			// Copies the counters under the monitor so that callers can iterate while reports
			// continue.
			usage.addAll(usageMap.values());
		}
		return usage;
	}

}
