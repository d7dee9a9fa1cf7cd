/*
 * Removes stored ESB state entries older than the job's configured time to live with a single SQL
 * update. The update runs on the connection held by the runtime context. The affected row count is
 * written to the statistic and returned as a short message.
 */
package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Class for the clean up of ESB states in the database
 *
 */
public class EsbCleanUp extends BaseJobImpl {
    /**
     * SQL statement for deleting ESB state entries.
     */
	static final String SQL_DEL_ESB_STATE = SQLStatementRepository.get("emds.epi.impl.housekeeping.esbcleanup.SQL_DEL_ESB_STATE");

    /**
     * @see emds.epi.decl.server.housekeeping.HouseKeepingJob#executeHouseKeeping(emds.epi.decl.server.housekeeping.HouseKeepingStatistic)
     */
	public String executeHouseKeeping(HouseKeepingStatistic mainStatisticsRecord) throws EpiBaseException {
        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
            statement = connection.prepareStatement(SQL_DEL_ESB_STATE);
            // The cutoff timestamp is now minus cleanUpDuration. A one-hour duration at 08:30
            // gives 07:30, which is 3,600,000 ms earlier.
            statement.setTimestamp(1, new Timestamp(System.currentTimeMillis() - cleanUpDuration.getMillis()));
            int deleteCount = statement.executeUpdate();
			mainStatisticsRecord.setRecords(deleteCount);
            // Null stands for a run that affected no rows.
            if (deleteCount == 0) {
            	return null;
            }
            return "deleted " + deleteCount + " ESB signals";
        }
        catch (SQLException e) {
            throw new TechnicalException(e, true);
        }
        finally {
            // Closes just the statement and leaves the context-owned connection open.
            ResourceHelper.close(statement);
        }
	}

    /**
     * @see emds.epi.decl.server.housekeeping.HouseKeepingJob#reExecuteOnError()
     */
	@Override
	public boolean reExecuteOnError()
	{
		// Errors do not cause this job to be re-executed.
		return false;
	}
}
