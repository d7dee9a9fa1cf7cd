package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Work that a timer service runs again and again, each run in a runtime context of its own.
 */
public interface TimerJob {

    String getIdentifier();

    String getDescription();

    void execute() throws EpiBaseException;

    /**
     * @return true to keep the job after a failed run, false to drop it
     */
    boolean reExecuteOnError();

    boolean isBoundToOriginalNode();

    String inferTargetNode();

    boolean isGloballyUniqueTimer();
}
