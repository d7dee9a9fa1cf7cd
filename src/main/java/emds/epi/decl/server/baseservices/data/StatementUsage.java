/*
 * A mutable bean holding the statistics of one SQL text in one pool. Each setter stores its value
 * exactly as given, and this class derives nothing.
 */
package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;

/**
 * Snapshot of how often and how long one SQL text ran in one pool.
 */
public class StatementUsage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String poolName;
    private String statment;
    /**
     * The average is not computed from overallDuration and invocation here; it is whatever value
     * was set. No time unit is fixed by this class.
     */
    private long averageDuration;
    /**
     * The number of runs counted for this statement.
     */
    private long invocation;
    private long overallDuration;
    private long maxExecutionTime;
    /**
     * Like every field, this starts at 0 until it is set, so a snapshot that never had it set
     * reports 0.
     */
    private long minExecutionTime;

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getStatment() {
        return statment;
    }

    public void setStatment(String statment) {
        this.statment = statment;
    }

    public long getAverageDuration() {
        return averageDuration;
    }

    public void setAverageDuration(long averageDuration) {
        this.averageDuration = averageDuration;
    }

    public long getInvocation() {
        return invocation;
    }

    public void setInvocation(long invocation) {
        this.invocation = invocation;
    }

    public long getOverallDuration() {
        return overallDuration;
    }

    public void setOverallDuration(long overallDuration) {
        this.overallDuration = overallDuration;
    }

    public long getMaxExecutionTime() {
        return maxExecutionTime;
    }

    public void setMaxExecutionTime(long maxExecutionTime) {
        this.maxExecutionTime = maxExecutionTime;
    }

    public long getMinExecutionTime() {
        return minExecutionTime;
    }

    public void setMinExecutionTime(long minExecutionTime) {
        this.minExecutionTime = minExecutionTime;
    }
}
