/*
 * Deletes aged system events, their linked scenario and error contexts, and aged health-check
 * results, with the number of events bounded by a configured limit. loadConfiguration must run
 * first. It turns the configured event type names into a comma-separated list of enum ordinals and
 * splices that list into the select held in SQL_SELECT_EVENT. executeHouseKeeping then selects ids
 * older than now minus the inherited cleanUpDuration and deletes them one id at a time through
 * executeSQL. It records one child statistic per delete step under the caller's record.
 */
package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Enums;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public  class EventSystemCleanUp extends BaseJobImpl {
	

	protected static final long serialVersionUID = 1L;

    /**
     * Each statement text is fetched from the repository by key once, when the class loads. The
     * event select carries the "##TYES##" placeholder, and each delete takes one long id as
     * parameter 1.
     */
    final static String SQL_SELECT_EVENTS = SQLStatementRepository.get("emds.epi.impl.housekeeping.eventsystemcleanup.SQL_SELECT_EVENTS");
    final static String SQL_SELECT_HC_RESULTS = SQLStatementRepository.get("emds.epi.impl.housekeeping.eventsystemcleanup.SQL_SELECT_HC_RESULTS");
    final static String SQL_DELETE_EVENT_TEMPLATE = SQLStatementRepository.get("emds.epi.impl.housekeeping.eventsystemcleanup.SQL_DELETE_EVENT_TEMPLATE");
    final static String SQL_DELETE_SCENA_CONTEXT = SQLStatementRepository.get("emds.epi.impl.housekeeping.eventsystemcleanup.SQL_DELETE_SCENA_CONTEXT");
    final static String SQL_DELETE_ERROR_CONTEXT = SQLStatementRepository.get("emds.epi.impl.housekeeping.eventsystemcleanup.SQL_DELETE_ERROR_CONTEXT");
    final static String SQL_DELETE_HEALTCHECK_RESULTS = SQLStatementRepository.get("emds.epi.impl.housekeeping.eventsystemcleanup.SQL_DELETE_HEALTHCHECK_RESULTS");

	
	/**
	 * Per-instance copy of the event select with the type list filled in; it stays null until
	 * loadConfiguration has run.
	 */
	private String SQL_SELECT_EVENT;
	/**
	 * Maximum number of events collected in one run, read from the limit element.
	 */
	private int limit;

	@Override
	public void loadConfiguration(ConfigurationElement element) throws Exception {
		super.loadConfiguration(element);

		ConfigurationElement types = element.getChild("types");

		String typeList = "";

		// Names are split on commas only, so any whitespace stays part of a token. Names are
		// matched to EventType ignoring case; with two names whose constants have ordinals 1 and
		// 3, typeList ends as "1,3".
		StringTokenizer tokens = new StringTokenizer( types.getAttribute("name"), ",") ;
		while (tokens.hasMoreTokens()) {

			EventType eventType = Enums.searchValueIgnoreCase(tokens.nextToken(), EventType.class, null);
			if (typeList.length() > 0) { 
				typeList +=  "," + eventType.ordinal();
			}
			else {
				typeList = "" + eventType.ordinal();
			}
		}

		ConfigurationElement elementLimit = element.getChild("limit");

		this.limit = Integer.parseInt(elementLimit.getAttribute("value"));

		// String.replace swaps every occurrence of the placeholder, so the shared class-level text
		// stays unchanged for other instances.
		this.SQL_SELECT_EVENT = SQL_SELECT_EVENTS.replace("##TYES##", typeList);
	}

	/**
	 * Runs the statement once per id, binding the id as parameter 1. An empty list prepares and
	 * closes the statement without executing it. The statement is closed even when an execute
	 * fails, and the ids after the failing one are left untouched.
	 */
	public  void executeSQL(Connection connection, String command, List<Long> ids) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(command);
			for (Long id : ids) {
				statement.setLong(1, id);
				statement.execute();
			}
		}
		finally {
			ResourceHelper.close(statement);
		}
	}

	private int houseKeepingSystemEvents(HouseKeepingStatistic mainStatisticsRecord)   throws SQLException, EpiBaseException {

		RuntimeContext runtimeContext = RuntimeContext.obtainContext();

	
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resSet = null;

		List<Long> eventIds = new ArrayList<Long>();
		List<Long> errorIds = new ArrayList<Long>();
		List<Long> contexIds = new ArrayList<Long>();
		List<Long> resultIds = new ArrayList<Long>();

		HouseKeepingStatistic context = null;
		
		try {
			// The connection comes from the current runtime context and is left open here; only
			// the statement and result set are closed.
			connection = runtimeContext.getContextObject("DATABASECONTEXT",Connection.class);

			statement = connection.prepareStatement(SQL_SELECT_EVENT);
			// The cutoff is now minus cleanUpDuration; with a duration of 7 days, only rows older
			// than a week qualify.
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis() - this.cleanUpDuration.getMillis()));

			resSet = statement.executeQuery();

			// next() runs before the size check, so the loop ends once limit ids are held. With
			// limit 500 and 800 matching rows, 500 events are taken. The health-check result
			// select below has no such cap.
			while(resSet.next() && eventIds.size() < this.limit) {

				eventIds.add(resSet.getLong(1));

				// getObject is checked first because getLong returns 0 for SQL NULL, which would
				// add a zero id. Columns 2 and 3 both feed the scenario context list.
				if(resSet.getObject(2) != null) { 
					contexIds.add(resSet.getLong(2));
				}
				if(resSet.getObject(3) != null) { 
					contexIds.add(resSet.getLong(3));
				}
				if(resSet.getObject(4) != null) { 
					errorIds.add(resSet.getLong(4));
				}
			}

			resSet.close();
			statement.close();
			
			// The record count is the number of selected events, set before any delete runs.
			mainStatisticsRecord.setRecords(eventIds.size());
			
			
			statement = connection.prepareStatement(SQL_SELECT_HC_RESULTS);
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis() - this.cleanUpDuration.getMillis()));
			resSet = statement.executeQuery();
			while(resSet.next()) {
				resultIds.add(Long.valueOf(resSet.getInt(1)));
			}

			// Each step opens a child statistic and ends it with the count of ids passed in, not
			// the rows actually deleted. The steps run in the order events, error contexts,
			// scenario contexts, health-check results, and an exception skips the remaining steps.
			context = mainStatisticsRecord.addChild("Cleanup of system event elements");
			this.executeSQL(connection,SQL_DELETE_EVENT_TEMPLATE,eventIds);
			context.end(eventIds.size());

			context = mainStatisticsRecord.addChild("Cleanup of error context elements");
			this.executeSQL(connection,SQL_DELETE_ERROR_CONTEXT,errorIds);
			context.end(errorIds.size());

			context = mainStatisticsRecord.addChild("Cleanup of scenario context elements");
			this.executeSQL(connection,SQL_DELETE_SCENA_CONTEXT,contexIds);
			context.end(contexIds.size());

			context = mainStatisticsRecord.addChild("Cleanup of healthcheck results");
			this.executeSQL(connection,SQL_DELETE_HEALTCHECK_RESULTS,resultIds);
			context.end(resultIds.size());
			
			return eventIds.size();
		}
		finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	@Override
	public String executeHouseKeeping(HouseKeepingStatistic mainStatisticsRecord)  throws EpiBaseException {

		try {

			int deleteCount = houseKeepingSystemEvents(mainStatisticsRecord);

			// Null signals that nothing was deleted; the strategy publishes an info event only for
			// a non-null message.
			if (deleteCount == 0) {
				return null;
			}

			return "deleted " + deleteCount + " system events";

		}catch (SQLException e) {

			// SQL failures are wrapped, so callers only see EpiBaseException.
			throw new TechnicalException(e, true);
		}

	}

	public boolean reExecuteOnError() {

		return false;
	}

}
