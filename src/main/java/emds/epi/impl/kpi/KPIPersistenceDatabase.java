/*
 * Stores KPI sources, their dimension values, their absolute totals and their per-time-index
 * snapshots in database tables, using statements looked up by key in the SQL repository. Each
 * public method takes its JDBC connection from the current runtime context and closes only the
 * statements and result sets it opens, leaving the connection to that context. initialize must run
 * before loadAll, which resolves each stored class identifier through the owning service and
 * rebuilds the sources. Time-line sources also get the first snapshot row that their query
 * returns. SQL failures are wrapped in TechnicalException with a localized message and the
 * original exception as cause.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.kpi.KpiClass;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiFloatValue;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiValue;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * EPInap implementation of {@link KPIPersistence} to save the current KPI status
 * as database record.
 */
public class KPIPersistenceDatabase implements KPIPersistence
{
    /**
     * Owning service, set by initialize and used by loadAll to resolve KPI class identifiers and
     * to construct sources; it stays null until initialize runs.
     */
    private KpiServiceImpl kpiService;

    /**
     * Statements are looked up once, when the class loads, and the bind order used below for each
     * one must match the stored SQL.
     */
    private static String SQL_FETCH_DIM = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_FETCH_DIM");

    private static String SQL_FETCH_SNAPSHOT = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_FETCH_SNAPSHOT");

    private static String SQL_FETCH_KPI = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_FETCH_KPI");

    private static String SQL_CREATE_KPI = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_CREATE_KPI");

    private static String SQL_CREATE_KPI_DIM = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_CREATE_KPI_DIM");

    private static String SQL_INSERT_SNAPSHOT = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_INSERT_SNAPSHOT");

    private static String SQL_UPDATE_SNAPSHOT = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_UPDATE_SNAPSHOT");

    private static String SQL_REMOVE_KPI = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_REMOVE_KPI");

    private static String SQL_REMOVE_SNAPSHOT = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_REMOVE_SNAPSHOT");

    private static String SQL_REMOVE_DIM = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_REMOVE_DIM");

    private static String SQL_UPDATE_ABSOLUTE = SQLStatementRepository.get("emds.epi.impl.kpi.KPIPersistenceDatabase.SQL_UPDATE_ABSOLUTE");

    /**
     * Deletes every snapshot row of one KPI whose time index is at or below the bound, so
     * releasing index 10 also drops 9, 8 and all older rows.
     */
    private static String SQL_RELEASE_SNAPSHOT = "delete from ORC_KPI_VALUE where KVA_INSTANCEID = ? and KVA_TIMEINDEX <= ?";

    /**
     * Order used by remove: dimension rows first, then snapshot rows, then the KPI row itself,
     * each statement bound only to the KPI identifier.
     */
    private static String[] REMOVE_KPI_STATEMENTS = new String[] { SQL_REMOVE_DIM, SQL_REMOVE_SNAPSHOT, SQL_REMOVE_KPI };

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(KpiServiceImpl owner)
    {
        this.kpiService = owner;
    }

    /**
     * Reads the dimension for a KPI.
     * 
     * @param connection
     *            is the {@link Connection} to use.
     * @param kpiIdentifier
     *            is the identifier of a {@link KpiSourceAbsolute}.
     * @return the list with values for dimensions, never null.
     * @throws SQLException
     *             if the action failed.
     */
    private List<KpiDimensionValue> loadDimensionValues(Connection connection, String kpiIdentifier) throws SQLException
    {
        // An empty list, not null, comes back when the KPI has no dimension rows.
        List<KpiDimensionValue> result = new ArrayList<KpiDimensionValue>();
        PreparedStatement statementDim = null;
        ResultSet resSetDim = null;
        try
        {
            // Column 1 of each row is passed to the KpiDimensionValue constructor as the dimension
            // type and column 2 as its value, matching the order createKpiRecord writes them.
            statementDim = connection.prepareStatement(SQL_FETCH_DIM);
            statementDim.setString(1, kpiIdentifier);
            resSetDim = statementDim.executeQuery();
            while (resSetDim.next())
            {
                result.add(new KpiDimensionValue(resSetDim.getString(1), resSetDim.getString(2)));
            }
        }
        finally
        {
            ResourceHelper.close(resSetDim);
            ResourceHelper.close(statementDim);
        }
        return result;
    }

    /**
     * Fills the given value with the occurrence and the integral or float value read from the given result set columns.
     */
    private KpiValue initializeKpiValue(KpiValue kpiValue, ResultSet resSet, int idxOrccur, int idxLong, int idxDbl)
            throws SQLException
    {
        // Mutates and returns the same value object; a value that is neither integral nor float
        // gets only its occurrence count, and its two value columns are not read.
        kpiValue.setOccurance(resSet.getLong(idxOrccur));
        if (kpiValue instanceof KpiIntegralValue)
        {
            ((KpiIntegralValue) kpiValue).setValue(resSet.getLong(idxLong));
        }
        else if (kpiValue instanceof KpiFloatValue)
        {
            ((KpiFloatValue) kpiValue).setValue(resSet.getDouble(idxDbl));
        }
        return kpiValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<KpiSnapshot> loadSnapshotList(KpiSourceAbsolute kpiInstance) throws SQLException, EpiBaseException
    {
        Connection connection = null;
        try
        {
            // The connection belongs to the runtime context and is not closed here.
            connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            // Passing false reads every snapshot row of the KPI, not only the first.
            return loadSnapshotList(connection, kpiInstance.getIdentifier(), kpiInstance.getKpiInstance().getKpiType(), false);
        }
        catch (SQLException sql)
        {
            // Any SQLException becomes a TechnicalException that carries the original as its
            // cause.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"), sql, true);
        }
    }

    /**
     * Reads the snapshots of a KPI; if onlyActual is set, only the first row is read.
     */
    private List<KpiSnapshot> loadSnapshotList(Connection connection, String kpiIdentifier, KpiClass kpiClass, boolean onlyActual)
            throws SQLException
    {
        List<KpiSnapshot> result = new ArrayList<KpiSnapshot>();
        PreparedStatement statementSnap = null;
        ResultSet resSetSnap = null;
        try
        {
            statementSnap = connection.prepareStatement(SQL_FETCH_SNAPSHOT);
            statementSnap.setString(1, kpiIdentifier);
            resSetSnap = statementSnap.executeQuery();
            while (resSetSnap.next())
            {
                // Snapshot columns are 1 time index, 2 occurrence, 3 integral value and 4 float
                // value; the class strategy decides which kind of value object gets filled.
                KpiValue kpiValue = initializeKpiValue(kpiClass.getStrategy().createValue(), resSetSnap, 2, 3, 4);
                long timeIndex = resSetSnap.getLong(1);
                // A snapshot covers sampleRate consecutive units starting at timeIndex times
                // sampleRate: with time index 5 and sample rate 60, lower is 300 and upper is 359.
                long lower = timeIndex * kpiClass.getSampleRate();
                long upper = lower + kpiClass.getSampleRate() - 1;
                result.add(new KpiSnapshot(lower, upper, timeIndex, kpiValue));
                // With onlyActual the loop stops after the first row, so which snapshot counts as
                // actual depends on the row order of the stored fetch statement.
                if (onlyActual)
                {
                    break;
                }
            }
        }
        finally
        {
            ResourceHelper.close(resSetSnap);
            ResourceHelper.close(statementSnap);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<KpiSourceAbsolute> loadAll() throws EpiBaseException
    {
        List<KpiSourceAbsolute> result = new ArrayList<KpiSourceAbsolute>();
        Connection connection = null;
        PreparedStatement statementKpi = null;
        ResultSet resSetKpi = null;
        try
        {
            connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            statementKpi = connection.prepareStatement(SQL_FETCH_KPI);
            // Only KPI rows stored for this node are loaded, matching the node id that
            // createKpiRecord writes.
            statementKpi.setString(1, BaseNodeData.getNodeId());
            resSetKpi = statementKpi.executeQuery();
            while (resSetKpi.next())
            {
                // KPI row columns are 1 identifier, 2 class identifier, 3 occurrence, 4 integral
                // value, 5 float value and 6 last access time.
                String kpiId = resSetKpi.getString(1);
                String kpiClass = resSetKpi.getString(2);
                // Needs initialize to have set kpiService before loadAll is called.
                KpiClass eventClass = kpiService.getKpiClass(kpiClass);
                // Dimension values are read with a second statement on the same connection while
                // this result set is still open.
                KpiInstance busEvent = new KpiInstance(eventClass, loadDimensionValues(connection, kpiId));
                KpiSourceAbsolute source = null;
                KpiValue kpiValue = null;
                if (eventClass.isTimeLine())
                {
                    KpiSourceTimeLine kpiSourceTimeLine = new KpiSourceTimeLine(busEvent, kpiService);
                    // Only the first snapshot row is needed to restore where the time line
                    // stopped; with no snapshot rows the last active snapshot is left unset.
                    List<KpiSnapshot> snapshotList = loadSnapshotList(connection, kpiId, eventClass, true);
                    if (snapshotList.size() > 0)
                    {
                        kpiSourceTimeLine.setLastActiveSnapshot(snapshotList.get(0));
                    }
                    source = kpiSourceTimeLine;
                }
                else
                {
                    source = new KpiSourceAbsolute(busEvent, kpiService);
                }
                // A null last-access column leaves the source's own default in place.
                Date lastAccessDate = resSetKpi.getTimestamp(6);
                if (lastAccessDate != null)
                {
                    source.setLastAccess(lastAccessDate.getTime());
                }
                // Fills the source's absolute value in place from columns 3 to 5 of the KPI row.
                kpiValue = initializeKpiValue(source.getAbsolute(), resSetKpi, 3, 4, 5);
                kpiValue.setOccurance(resSetKpi.getLong(3));
                if (kpiValue instanceof KpiIntegralValue)
                {
                    ((KpiIntegralValue) kpiValue).setValue(resSetKpi.getLong(4));
                }
                else if (kpiValue instanceof KpiFloatValue)
                {
                    ((KpiFloatValue) kpiValue).setValue(resSetKpi.getDouble(5));
                }
                // Setting the stored identifier makes later snapshot saves, absolute updates and
                // removal address this same database record.
                source.setIdentifier(kpiId);
                result.add(source);
            }
        }
        catch (SQLException sql)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"), sql, true);
        }
        finally
        {
            // The connection is left open because it belongs to the runtime context.
            ResourceHelper.close(resSetKpi);
            ResourceHelper.close(statementKpi);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createKpiRecord(KpiSourceAbsolute kpi) throws EpiBaseException
    {
        Connection connection = null;
        PreparedStatement statementKpi = null;
        PreparedStatement statementDim = null;
        try
        {
            connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            // Creates the KPI row with the identifier, the class identifier, this node and the
            // current time, so that loadAll on this node finds it again.
            statementKpi = connection.prepareStatement(SQL_CREATE_KPI);
            statementKpi.setString(1, kpi.getIdentifier());
            statementKpi.setString(2, kpi.getKpiInstance().getKpiType().getIdentifier());
            statementKpi.setString(3, BaseNodeData.getNodeId());
            statementKpi.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            statementKpi.execute();
            // Writes one dimension row per dimension value, reusing a single prepared statement by
            // rebinding all three parameters; an instance with no dimensions gets only the KPI
            // row.
            statementDim = connection.prepareStatement(SQL_CREATE_KPI_DIM);
            for (KpiDimensionValue dimension : kpi.getKpiInstance().getDimension())
            {
                statementDim.setString(1, kpi.getIdentifier());
                statementDim.setString(2, dimension.getBusDimensionType());
                statementDim.setString(3, dimension.getBusValue());
                statementDim.execute();
            }
        }
        catch (SQLException sql)
        {
            // Only SQLExceptions are wrapped here; runtime exceptions pass through unchanged.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_kpi_record"), sql, true);
        }
        finally
        {
            ResourceHelper.close(statementKpi);
            ResourceHelper.close(statementDim);
        }

    }

    /**
     * Assembles and executes the raw KPI values into a SQL prepared statement, and executes this statement to store the
     * current snapshot or value.
     * 
     * @param sqlStatement
     *            is the SQL statement to execute.
     * @param owner
     *            is the {@link KpiSourceAbsolute} to which the values belongs.
     * @param snapshot
     *            is the {@link KpiSnapshot} to save.
     * @return the number of rows hit with the statement.
     * @throws SQLException
     *             if the action failed.
     */
    private int submitSnapshotStatement(String sqlStatement, KpiSourceAbsolute owner, KpiSnapshot snapshot) throws SQLException,
            EpiBaseException
    {
        Connection connection = null;
        PreparedStatement statement = null;
        // The update and insert statements share this bind order: 1 occurrence, 2 integral value,
        // 3 float value, 4 KPI identifier, 5 time index.
        KpiValue kpiValue = snapshot.getValue();
        try
        {
            connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            statement = connection.prepareStatement(sqlStatement);
            statement.setLong(1, snapshot.getValue().getOccurance());
            // One value column gets the value and the other is set to SQL NULL; a value of neither
            // kind stores NULL in both.
            if (kpiValue instanceof KpiIntegralValue)
            {
                statement.setLong(2, ((KpiIntegralValue) kpiValue).getValue());
                statement.setNull(3, Types.DOUBLE);
            }
            else if (snapshot.getValue() instanceof KpiFloatValue)
            {
                statement.setNull(2, Types.INTEGER);
                statement.setDouble(3, ((KpiFloatValue) kpiValue).getValue());
            }
            else
            {
                statement.setNull(2, Types.INTEGER);
                statement.setNull(3, Types.DOUBLE);
            }
            statement.setString(4, owner.getIdentifier());
            statement.setLong(5, snapshot.getTimeIndex());
            // Returns the update count so that saveKpiSnapshot can tell whether a row for this
            // time index already existed.
            return statement.executeUpdate();
        }
        finally
        {
            ResourceHelper.close(statement);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveKpiSnapshot(KpiSourceAbsolute owner, KpiSnapshot snapshot) throws TechnicalException
    {
        try
        {
            // Runs the update first and inserts only when no row matched, so saving the same time
            // index twice rewrites one row instead of adding a second one.
            if (submitSnapshotStatement(SQL_UPDATE_SNAPSHOT, owner, snapshot) == 0)
            {
                submitSnapshotStatement(SQL_INSERT_SNAPSHOT, owner, snapshot);
            }
        }
        catch (Exception sql)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_save_snapshot_{0}_for_owner_{1}",
                    new Object[] { snapshot, owner }), sql, true);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseSnapshot(KpiSourceAbsolute owner, long timeIndex) throws TechnicalException
    {
        Connection connection = null;
        PreparedStatement statement = null;
        try
        {
            connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            // Unlike the other statements, this one is inline SQL rather than a repository lookup.
            statement = connection.prepareStatement(SQL_RELEASE_SNAPSHOT);
            statement.setString(1, owner.getIdentifier());
            statement.setLong(2, timeIndex);
            statement.execute();
        }
        catch (Exception sql)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_release_snapshot_{0}_for_{1}",
                    new Object[] { Long.valueOf(timeIndex), owner }), sql, true);
        }
        finally
        {
            ResourceHelper.close(statement);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(KpiSourceAbsolute owner) throws TechnicalException
    {
        Connection connection = null;
        PreparedStatement statement = null;
        try
        {
            connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            // Each statement is closed and the variable cleared inside the loop, so the next one
            // can be prepared into it and the finally block never closes one twice; if one delete
            // fails, the later ones are not run.
            for (String stmt : REMOVE_KPI_STATEMENTS)
            {
                statement = connection.prepareStatement(stmt);
                statement.setString(1, owner.getIdentifier());
                statement.execute();
                ResourceHelper.close(statement);
                statement = null;
            }
        }
        catch (Exception sql)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_cleanup_kpi_{0}",
                    new Object[] { owner }), sql, true);
        }
        finally
        {
            ResourceHelper.close(statement);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAbsolutValue(KpiSourceAbsolute owner) throws TechnicalException
    {
        Connection connection = null;
        PreparedStatement statement = null;
        KpiValue kpiValue = owner.getAbsolute();
        try
        {
            connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            statement = connection.prepareStatement(SQL_UPDATE_ABSOLUTE);
            // Binds the occurrence, then the integral or float value with the other set to NULL as
            // in submitSnapshotStatement, then the current time, and finally the KPI identifier as
            // parameter 5.
            statement.setLong(1, kpiValue.getOccurance());
            if (kpiValue instanceof KpiIntegralValue)
            {
                statement.setLong(2, ((KpiIntegralValue) kpiValue).getValue());
                statement.setNull(3, Types.DOUBLE);
            }
            else if (kpiValue instanceof KpiFloatValue)
            {
                statement.setNull(2, Types.INTEGER);
                statement.setDouble(3, ((KpiFloatValue) kpiValue).getValue());
            }
            else
            {
                statement.setNull(2, Types.INTEGER);
                statement.setNull(3, Types.DOUBLE);
            }

            // Stamps the row with the current time on every update of the absolute value.
            statement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            statement.setString(5, owner.getIdentifier());
            statement.execute();
        }
        catch (Exception sql)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_cleanup_kpi_{0}",
                    new Object[] { owner }), sql, true);
        }
        finally
        {
            ResourceHelper.close(statement);
        }
    }

}
