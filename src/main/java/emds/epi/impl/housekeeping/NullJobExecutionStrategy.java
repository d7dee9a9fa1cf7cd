package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.housekeeping.EventActionHouseKeeping;
import emds.epi.decl.server.housekeeping.HouseKeeping;
import emds.epi.decl.server.housekeeping.HouseKeepingJob;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.housekeeping.JobExecutionStrategy;
import emds.util.EventHelper;

/**
 * This class represents the simplest execution strategy for housekeeping jobs.
 * It runs the given job just once.
 */
public class NullJobExecutionStrategy extends HouseKeepingHelper implements JobExecutionStrategy {

    /**
     * Execute the given housekeeping job
     *
     * @param job housekeeping job to run
     * @throws EpiBaseException if during running the job or while loading any
     * services it needs to run the job occurs an error
     */
    @Override
    public void execute(HouseKeepingJob job) throws EpiBaseException {
        HouseKeeping houseKeeping;
        houseKeeping = ServiceRegistry.getServiceInstance(
                "HouseKeepingService", HouseKeeping.class);

        // A fresh statistics record is used for every run of the job.
        HouseKeepingStatistic mainStatisticsRecord = new HouseKeepingStatistic();
        String jobName = job.getName();
        String info;

        try {
            mainStatisticsRecord.setDescription("Executing housekeeping job " + jobName);
            mainStatisticsRecord.start();

            // A null result means there is nothing to report, and only the statistics are
            // recorded.
            info = job.executeHouseKeeping(mainStatisticsRecord);
            // The statistics are ended and passed to onJobExecuted only on success. On an
            // EpiBaseException only an ERROR event is published, and any other exception type
            // propagates without an event.
            mainStatisticsRecord.end();
            houseKeeping.onJobExecuted(mainStatisticsRecord);

            if (info != null) {
                publishEvent(
                        EventType.INFO,
                        EventActionHouseKeeping.FINISHED,
                        info,
                        null);
            }

        } catch (EpiBaseException e) {
            ErrorContext errorContext = EventHelper.createFromThrowable("house keeping", e);
            publishEvent(
                    EventType.ERROR,
                    EventActionHouseKeeping.FAILED,
                    "job " + jobName + " failed",
                    errorContext);

        }
    }
}
