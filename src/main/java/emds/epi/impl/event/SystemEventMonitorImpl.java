package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.monitor.DataFilter;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ProcessContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.event.monitor.SystemEventMonitor;
import emds.epi.decl.server.event.monitor.data.ElementContextData;
import emds.epi.decl.server.event.monitor.data.ErrorContextData;
import emds.epi.decl.server.event.monitor.data.EventFilter;
import emds.epi.decl.server.event.monitor.data.LazySystemEventData;
import emds.epi.decl.server.event.monitor.data.ProcessContextData;
import emds.epi.decl.server.event.monitor.data.ScenarioContextData;
import emds.epi.decl.server.event.monitor.data.SystemEventData;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * {@see emds.epi.decl.server.event.monitor.SystemEventMonitor}
 *
 */
public class SystemEventMonitorImpl implements SystemEventMonitor {
    // ============================= CONSTANTS =============================
    /**
     * the logger used for logging
     */
    private static Logger logger = Logger.getLogger("emds.runtime.event");
    /**
     * SQL-Statement for deleting events from the database
     */
    final static String SQL_DELETE_EVENTS = SQLStatementRepository.get("emds.epi.impl.event.systemeventmonitorimpl.SQL_DELETE_EVENTS");
    /**
     * SQL-Statement for deleting scenario context data from the database (process execution context part only)
     */
    final static String SQL_DELETE_SCENARIO_CONTEXT_PROC = SQLStatementRepository.get("emds.epi.impl.event.systemeventmonitorimpl.SQL_DELETE_SCENARIO_CONTEXT_PROC");
    /**
     * SQL-Statement for deleting scenario context data from the database (initiator execution context part only)
     */
    final static String SQL_DELETE_SCENARIO_CONTEXT_INIT = SQLStatementRepository.get("emds.epi.impl.event.systemeventmonitorimpl.SQL_DELETE_SCENARIO_CONTEXT_INIT");
    /**
     * SQL-Statement for deleting error context data from the database
     */
    final static String SQL_DELETE_ERROR_CONTEXT = SQLStatementRepository.get("emds.epi.impl.event.systemeventmonitorimpl.SQL_DELETE_ERROR_CONTEXT");
    /**
     * array of all delete sql statements
     */
    final static String[] SQL_DELETES = {SQL_DELETE_SCENARIO_CONTEXT_PROC,
            SQL_DELETE_SCENARIO_CONTEXT_INIT, SQL_DELETE_ERROR_CONTEXT,
            SQL_DELETE_EVENTS};
    /**
     * SQL-Statement for loading the events from the database (single parts)
     */
    final static String SQL_LOAD_EVENTS = SQLStatementRepository.get("emds.epi.impl.event.systemeventmonitorimpl.SQL_LOAD_EVENTS");


    /**
     * {@see emds.epi.decl.server.event.monitor.SystemEventMonitor.deleteSystemEvents}
     */
    @Override
    public void deleteSystemEvents(List<Long> eventsToDelete)
            throws EpiBaseException {
        // The permission is checked before a connection is taken, so a refused caller never
        // reaches the database.
        SecurityContext.checkUserPermission("SystemEvents.Delete");

        RuntimeDatabaseService service = ServiceRegistry
                .getServiceInstance("DatabaseService",
                        RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = service.getConnection("monitor");

            // Each statement in SQL_DELETES runs for every id before the next one is prepared, so
            // all context deletes finish before SQL_DELETE_EVENTS runs. For example, three ids and
            // four statements give twelve updates.
            for (String sqlStatement : SQL_DELETES) {
                // prepare sql statement
                statement = connection.prepareStatement(sqlStatement);

                // iterate over events and delete from database
                for (Long id : eventsToDelete) {
                    // The id is the only bound parameter of each statement. An empty list executes
                    // nothing but still commits. A null element fails on unboxing and rolls back
                    // the whole call.
                    statement.setLong(1, id);
                    statement.executeUpdate();
                }

                // close the statement
                statement.close();
                // Cleared so that the finally block only closes a statement that is still open
                // after a failure.
                statement = null;
            }
            // commit the changes
            connection.commit();

        } catch (Exception e) {
            // rollback and throw exception
            try {
                // Nothing is committed until every statement has run for every id, so a failure
                // anywhere undoes all deletes of this call. An error during rollback is swallowed
                // so that the original exception is the one reported.
                if (connection != null) {
                    connection.rollback();
                }
            } catch (SQLException sqle) {
                // nothing todo here
            }
            throw new TechnicalException(e, true);
        } finally {
            // release all resources
            ResourceHelper.close(statement);
            service.releaseConnection(connection);
        }
    }

    /**
     * {@see emds.epi.decl.server.event.monitor.SystemEventMonitor.loadSystemEvents}
     */
    @Override
    public List<SystemEventData> loadSystemEvents(EventFilter eventFilter)
            throws EpiBaseException {
        // check for permission
        SecurityContext.checkUserPermission("SystemEvents.View");

        RuntimeDatabaseService service = ServiceRegistry
                .getServiceInstance("DatabaseService",
                        RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;
        List<SystemEventData> result = new ArrayList<SystemEventData>();
        EventFilterImpl filter = new EventFilterImpl(eventFilter);

        String sqlStatement = SQL_LOAD_EVENTS;
        try {
            // The {ADD_WHERE_PART} placeholder in the repository statement is replaced by the
            // filter's extra conditions, or removed when there are none. It must not reach
            // prepareStatement unreplaced.
            if (filter.getAdditionalWherePart().length() > 0) {
                sqlStatement = sqlStatement.replace("{ADD_WHERE_PART}",
                        filter.getAdditionalWherePart());
            } else {
                sqlStatement = sqlStatement.replace("{ADD_WHERE_PART}", "");
            }

            logger.info("Loading system events" + sqlStatement);

            // prepare statement
            connection = service.getConnection("monitor");
            // The placeholders come from the where part inserted above, so the same filter object
            // binds them.
            statement = connection.prepareStatement(sqlStatement);

            // bind parameters
            filter.bindSQLParameters(statement);

            // iterate through result set
            resSet = statement.executeQuery();
            // Columns are read by position: 1 id, 2 timestamp, 3 type, 4 source, 5 action, 6
            // description. The select list of SQL_LOAD_EVENTS must keep this order.
            while (resSet.next()) {
                SystemEventData data = new SystemEventData();
                // A null timestamp in column 2 throws here, and the whole load fails as a
                // TechnicalException.
                data.setDate(new Date(resSet.getTimestamp(2).getTime()));
                data.setDescription(resSet.getString(6));
                data.setEventAction(resSet.getInt(5));
                data.setEventSource(resSet.getInt(4));
                data.setEventType(resSet.getInt(3));
                data.setID(resSet.getLong(1));

                result.add(data);
            }
        } catch (Exception e) {
            // throw technical excpetion
            throw new TechnicalException(e, true);
        } finally {
            // release resources
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            service.releaseConnection(connection);
        }

        // An empty list, never null, is returned when no row matches.
        return result;
    }

    /**
     * {@see emds.epi.decl.server.event.monitor.SystemEventMonitor.loadConfiguration}
     */
    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception {
        // nothing todo here
    }

    /**
     * create data objects for the given runtime object data
     *
     * @param baseData an instance of <code>ElementContext</code>
     * @return instance of <code>ElementContextData</code>
     */
    private ElementContextData createElementContext(ElementContext baseData) {
        // Returns null for null input. A ProcessContext yields a ProcessContextData with the
        // activity fields, and any other context a plain ElementContextData. The common fields
        // below are set on either.
        ElementContextData data = null;

        // return null data object if baseData is null
        if (baseData == null) {
            return null;
        }

        // Sonderfall prüfen
        if (baseData instanceof ProcessContext) {
            ProcessContext procCtxt = (ProcessContext) baseData;
            ProcessContextData procData = new ProcessContextData();
            procData.setActivityID(procCtxt.getActivityID());
            procData.setActivityName(procCtxt.getActivityName());
            procData.setActivityType(procCtxt.getActivityType());

            data = procData;
        } else {
            data = new ElementContextData();
        }

        // set fields
        data.setName(baseData.getName());
        data.setReference(baseData.getReference());
        data.setSubType(baseData.getSubType());
        data.setType(baseData.getType());

        return data;
    }

    /**
     * {@see emds.epi.decl.server.event.monitor.SystemEventMonitor.loadScenarioContext}
     */
    @Override
    public ScenarioContextData loadScenarioContext(long eventID)
            throws EpiBaseException {
        // check for permission
        SecurityContext.checkUserPermission("SystemEvents.View");

        // The handle is committed on success and closed on every path. Only an EpiBaseException
        // leads to an explicit rollback.
        RuntimeContextHandle contextHandle = RuntimeContext.createContext(
                "monitor", false);
        Session session = null;
        ScenarioContextData scenContext = null;
        try {
            // get session from context
            session = RuntimeContext.obtainContext().
                    getContextObject("HIBERNATE", Session.class);
            // Hibernate's load may return a proxy, so an unknown id surfaces on the first getter
            // call rather than here.
            SystemEvent systemEvent = (SystemEvent) session.load(
                    SystemEvent.class, new Long(eventID));

            // The result stays null when the event has no scenario context. Initiator and
            // processor may each be null as well, since createElementContext passes null through.
            if (systemEvent.getEventContext() != null) {
                ScenarioContext scenCtxt = systemEvent.getEventContext();

                // create scenario context data object
                scenContext = new ScenarioContextData();
                scenContext.setReference(scenCtxt.getReference());
                scenContext.setName(scenCtxt.getName());
                scenContext.setDescription(scenCtxt.getDescription());

                // create initiator execution context data object
                scenContext.setInitiator(createElementContext(scenCtxt.getInitiator()));

                // create processor execution context data object
                scenContext.setProcessor(createElementContext(scenCtxt.getProcessor()));
            }

            contextHandle.commit();
        } catch (EpiBaseException exEpi) {
            contextHandle.rollback();
            throw exEpi;
        } finally {
            contextHandle.close();
        }

        return scenContext;
    }

    /**
     * {@see emds.epi.decl.server.event.monitor.SystemEventMonitor.loadErrorContext}
     */
    @Override
    public ErrorContextData loadErrorContext(long eventID)
            throws EpiBaseException {
        // check for permission
        SecurityContext.checkUserPermission("SystemEvents.View");

        RuntimeContextHandle contextHandle = RuntimeContext.createContext(
                "monitor", false);
        Session session = null;
        ErrorContextData errorContext = null;
        try {
            // get session from context
            session = RuntimeContext.obtainContext().
                    getContextObject("HIBERNATE", Session.class);

            SystemEvent systemEvent = (SystemEvent) session.load(
                    SystemEvent.class, new Long(eventID));

            // The result stays null when the event carries no error context.
            if (systemEvent.getErrorContext() != null) {
                ErrorContext errCtxt = systemEvent.getErrorContext();

                // create error context data object
                errorContext = new ErrorContextData();
                errorContext.setClassName(errCtxt.getClassName());
                errorContext.setErrorAction(errCtxt.getErrorAction());
                errorContext.setErrorMessage(errCtxt.getErrorMessage());
                errorContext.setExceptionType(errCtxt.getExceptionType());
                errorContext.setFileName(errCtxt.getFileName());
                errorContext.setLine(errCtxt.getLine());
                errorContext.setMethod(errCtxt.getMethod());
                errorContext.setStackTrace(errCtxt.getStackTrace());
            }
            contextHandle.commit();
        } catch (EpiBaseException exEpi) {
            contextHandle.rollback();
            throw exEpi;
        } finally {
            contextHandle.close();
        }

        return errorContext;
    }

    @Override
    public void releaseService() {
        // do nothing
    }

    /**
     * {@see emds.epi.decl.server.event.monitor.SystemEventMonitor.loadSystemEventsLazy}
     */
    @Override
    public LazySystemEventData loadSystemEventsLazy(EventFilter eventFilter,
                                                    LazyDataFilter dataFilter, int size, int start)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("SystemEvents.View");
        Session session = null;
        Criteria criteria = null;
        List<SystemEventData> systemEvents = null;
        RuntimeContextHandle contextHandler = null;
        LazySystemEventData result = null;
        int eventCount = 0;


        // One criteria serves two queries: first a row count over all filter matches, then the
        // ordered page of entities. The count runs before the order and paging are added, so it
        // covers every match and not just the page. Setting the projection back to null with
        // ROOT_ENTITY makes the criteria return entities again.
        try {

            // obtain the context handler
            contextHandler = RuntimeContext.createContext("monitor", true);

            // retrieve the session
            session = RuntimeContext.obtainContext().
                    getContextObject("HIBERNATE", Session.class);

            // query the plain data
            criteria = session.createCriteria(SystemEventData.class);

            // add the filter restrictions
            prepareCriteria(criteria, eventFilter, dataFilter);

            // get the criteria count
            eventCount = ((Number) criteria.setProjection(
                    Projections.rowCount()).uniqueResult()).intValue();

            // add the order column
            addOrderColumn(criteria, dataFilter);

            // remove the count projection and load the entities of the requested page
            criteria.setProjection(null).setResultTransformer(
                    Criteria.ROOT_ENTITY);
            // Start is the zero-based first row and size the page length. For example, start 40
            // and size 20 return rows 41 to 60 of the sorted result.
            criteria.setFirstResult(start);
            criteria.setMaxResults(size);
            // The fetch size is a hint to the driver to deliver the page in one round trip.
            criteria.setFetchSize(size);

            // query the systemevents
            systemEvents = criteria.list();


            // create new object
            result = new LazySystemEventData();

            result.setData(systemEvents);
            // The count is the total number of matches and can exceed the size of the returned
            // data.
            result.setCount(eventCount);

            contextHandler.commit();
        } catch (Exception e) {
            // rollback and throw exception
            contextHandler.rollback();
            throw new TechnicalException(e, true);
        } finally {
            // close context handle
            contextHandler.close();
        }

        return result;

    }

    /**
     * adds the order column to the current criteria
     *
     * @param criteria
     * @param dataFilter
     */
    private void addOrderColumn(Criteria criteria, LazyDataFilter dataFilter) {
        Order order = null;

        // The sort criteria must name a mapped property of SystemEventData. Exactly one order is
        // added.
        if (dataFilter.isAscending()) {
            order = Order.asc(dataFilter.getSortCriteria());
        } else {
            order = Order.desc(dataFilter.getSortCriteria());
        }
        criteria.addOrder(order);
    }

    /**
     * adds all criterias for the loading
     *
     * @param criteria
     * @param filter
     * @param dataFilter
     */
    private void prepareCriteria(Criteria criteria, EventFilter filter,
                                 LazyDataFilter dataFilter) {
        // create criterias for the EventFilter
        addEventFilterRestrictions(criteria, filter);

        // create criterias for the LazyDataFilter
        addLazyDataFilterRestrictions(criteria, dataFilter);

    }

    /**
     * add all restrictions based on the given event filter object
     *
     * @param criteria
     * @param filter
     */
    private void addEventFilterRestrictions(Criteria criteria, EventFilter filter) {
        // check if event contains a dateFrom filter
        Date dateFrom = filter.getDateFrom();
        // Both date bounds are inclusive, and a null bound leaves that side open.
        if (dateFrom != null) {
            criteria.add(Restrictions.ge("date", dateFrom));
        }

        // check if event contains a dateTo filter
        Date dateTo = filter.getDateTo();
        if (dateTo != null) {
            criteria.add(Restrictions.le("date", dateTo));
        }

        // check if the event action restriction is set
        if (filter.getEventAction() >= 0) {
            // A negative action, type or source means no restriction on that field. Zero and above
            // must match exactly.
            criteria.add(Restrictions.eq("eventAction", filter.getEventAction()));
        }

        // check if the event type restriction is set
        if (filter.getEventType() >= 0) {
            criteria.add(Restrictions.eq("eventType", filter.getEventType()));
        }

        // check if the event source restriction is set
        if (filter.getEventSource() >= 0) {
            criteria.add(Restrictions.eq("eventSource", filter.getEventSource()));
        }
    }

    /**
     * adds all restrictions based on the LazyDataFilter set in the filter
     *
     * @param criteria
     * @param filter
     */
    private void addLazyDataFilterRestrictions(Criteria criteria, LazyDataFilter filter) {
        // retrieve the filter data
        List<DataFilter> dataFilters = filter.getFilters();

        // nothing to add without filters
        if (dataFilters == null || dataFilters.isEmpty()) {
            // A null or empty filter list adds no restriction.
            return;
        }

        String field = null;
        String value = null;

        // iterate over all dataFilters
        for (DataFilter fil : dataFilters) {
            field = fil.getField();
            value = fil.getValue();

            // All filters are combined with AND, as with every restriction added to a Criteria.
            // Criteria 0 means an exact match. Any other value means LIKE.
            int crit = fil.getCriteria();

            // equals Object
            if (crit == 0) {
                criteria.add(Restrictions.eq(field, value));
            }
            // like Object
            else {
                // The * is turned into the SQL wildcard, so "Err*" becomes "Err%". A % or _
                // already in the value is passed through and also acts as a wildcard. A null value
                // fails here on replace.
                criteria.add(Restrictions.like(field,
                        value.replace("*", "%")));
            }
        }
    }

    /**
     * {@see emds.epi.decl.server.event.monitor.SystemEventMonitor.getOverallEventState}
     */
    @Override
    public int getOverallEventState() throws EpiBaseException {
        SecurityContext.checkUserPermission("SystemEvents.View");

        Session session = null;
        RuntimeContextHandle contextHandler = null;
        int errorCount = 0, warningCount = 0;


        try {


            // obtain the context handler
            contextHandler = RuntimeContext.createContext(true);

            // retrieve the session
            session = RuntimeContext.obtainContext().
                    getContextObject("HIBERNATE", Session.class);

            // 2 = error, 1 = warning, 0 = ok
            errorCount = getSystemEventCount(session, 2);
            // Errors outrank warnings, so at most two count queries run. Returning inside the try
            // still closes the handle in the finally block.
            if (errorCount > 0) {
                return 2;
            }

            // Warnings are counted only when no error event exists. Both counts cover every stored
            // event of that type, with no date filter.
            warningCount = getSystemEventCount(session, 1);
            if (warningCount > 0) {
                return 1;
            }
            return 0;
        } catch (Exception e) {
            // rollback and throw exeption
            contextHandler.rollback();
            throw new TechnicalException(e, true);
        } finally {
            // close the context handler
            contextHandler.close();
        }
    }

    /**
     * Counts all stored SystemEventData rows whose type equals the given value.
     */
    private int getSystemEventCount(Session session, int eventType) throws Exception {
        Criteria criteria = session.createCriteria(SystemEventData.class);

        Criterion criterion = Restrictions.eq("eventType", eventType);
        criteria.add(criterion);

        return ((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue();
    }
}
