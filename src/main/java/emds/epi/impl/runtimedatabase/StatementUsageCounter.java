/*
 * Accumulates timing figures for one SQL statement in one pool: invocations, total, longest and
 * shortest duration, last start time, and a count of current users. A single lock guards the
 * updates, so getSnapShot copies count, total, maximum and minimum from one consistent moment.
 * getLastExecutionTime reads its field without taking the lock.
 */
package emds.epi.impl.runtimedatabase;

import emds.epi.decl.server.baseservices.data.StatementUsage;

import java.util.concurrent.locks.ReentrantLock;

public class StatementUsageCounter {

	private ReentrantLock lock = new ReentrantLock();

	private String statement;

	private String poolName;

	private long overallExecutionTime;

	private long invocations;

	private long maxExecutionTime;

	/**
	 * Starting at Long.MAX_VALUE lets the first execution always become the minimum; a snapshot
	 * taken before any execution reports this value.
	 */
	private long minExecutionTime = Long.MAX_VALUE;

	private int referenceCount = 0;

	/**
	 * Stays -1 until the first execution is recorded.
	 */
	private long lastExecutionTime = -1;

	public StatementUsageCounter(String statement, String poolName) {
		super();
		this.statement = statement;
		this.poolName = poolName;
	}

	public void incrementReferenceCount() {
		lock.lock();
		referenceCount++;
		lock.unlock();
	}

	/**
	 * Returns whether users remain after the decrement; going from 1 to 0 returns false.
	 */
	public boolean decrementReferenceCount() {

		boolean inUse = false;
		lock.lock();
		referenceCount--;
		inUse = referenceCount > 0;
		lock.unlock();
		return inUse;
	}

	public String getStatement() {
		return statement;
	}

	public boolean isUsed() {
		boolean inUse = false;
		lock.lock();
		inUse = referenceCount > 0;
		lock.unlock();
		return inUse;
	}

	public void onExecutionFinished(long startTime) {
		// startTime must come from System.currentTimeMillis; a start of 1000 and a current time of
		// 1250 add 250 ms.
		long executionTime = System.currentTimeMillis() - startTime;
		lock.lock();
		// Records the start time, not the end time.
		this.lastExecutionTime = startTime;
		this.overallExecutionTime += executionTime;
		this.invocations++;
		if (executionTime > maxExecutionTime) {
			maxExecutionTime = executionTime;
		}
		if (executionTime < minExecutionTime) {
			minExecutionTime = executionTime;
		}
		lock.unlock();
	}

	public StatementUsage getSnapShot() {
		StatementUsage usage = new StatementUsage();
		long snapshotInvocations = 0;
		long snapshotOverallExecutionTime = 0;
		long snapshotMaxExecutionTime = 0;
		long snapshotMinExecutionTime = 0;

		lock.lock();
		snapshotInvocations = invocations;
		snapshotOverallExecutionTime = overallExecutionTime;
		snapshotMaxExecutionTime = maxExecutionTime;
		snapshotMinExecutionTime = minExecutionTime;
		lock.unlock();

		usage.setPoolName(poolName);
		usage.setStatment(statement);
		// Integer division truncates the average, so a total of 1000 ms over 3 invocations gives
		// 333; -1 marks a statement that has never run.
		if (snapshotInvocations > 0)
			usage.setAverageDuration(snapshotOverallExecutionTime
					/ snapshotInvocations);
		else
			usage.setAverageDuration(-1);

		usage.setInvocation(snapshotInvocations);
		usage.setOverallDuration(snapshotOverallExecutionTime);
		usage.setMaxExecutionTime(snapshotMaxExecutionTime);
		usage.setMinExecutionTime(snapshotMinExecutionTime);
		return usage;
	}

	public long getLastExecutionTime() {
		return lastExecutionTime;
	}

}
