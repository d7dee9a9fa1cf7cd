package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Runs registered jobs on their timers.
 */
public interface TimerService {

    /**
     * Registers the job under its identifier; a job already registered under it is replaced.
     */
    void registerTimerJob(TimerJob job, PeriodicallyTimer timer) throws EpiBaseException;

    boolean checkJobExistence(String identifier) throws EpiBaseException;

    void unRegisterTimerEvent(String identifier) throws EpiBaseException;
}
