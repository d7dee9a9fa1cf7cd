package emds.epi.impl.runtimedatabase;

import emds.epi.impl.util.DecoratedJDBCConnection;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decorator for sql connections adding the caching of all compiled and prepared statements.
 * The opened Prepared statements will be reused by all clients using this connection until the maximum
 * allowed cache size is reached. These statements will be closed.
 */
public class CachedDatabaseConnection extends DecoratedJDBCConnection {

    /**
     * Delta defining the maximum idle time in mili-seconds a statement can be opened. If the prepared statement is for long time not reused the
     * statement will be freed
     */
    static final long MAX_STATEMENT_OPENTIME = 120000L;

    /**
     * list of all cached prepared statements
     */
    private Map<String, NonClosableCachedPrepStatement> allStatements;

    /**
     * Pool implementation containing the configuration values
     */
    private DatabasePoolImpl ownerPool;


    /**
     * Constructur
     *
     * @param ownerPool       the parent database pool
     * @param owner           the adapter id
     * @param loggingEnabled  logging enabled
     * @param connection      the openend connection
     * @param connectionState the connection state
     */
    public CachedDatabaseConnection(final DatabasePoolImpl ownerPool, final String owner, final boolean loggingEnabled, final Connection connection,
                                    final int connectionState) {
        super(owner, loggingEnabled, connection, connectionState);
        this.allStatements = new HashMap<String, NonClosableCachedPrepStatement>();
        this.ownerPool = ownerPool;
    }

    /**
     * @return return the map of the creat prepared statements
     */
    public Map<String, NonClosableCachedPrepStatement> getStatementMap() {
        return this.allStatements;
    }

    /**
     * Override request for a prepared statement for a given sql statement. If the statement is already
     * cached this one is used, otherwise it will be compiled and prepared by the parent implementation.
     *
     * @param sqlStatement the sql statement to be prepared
     * @return PreparedStatement a prepared compiled sql statement
     * @throws SQLException is thrown in case of an technical error
     */
    public PreparedStatement prepareStatement(final String sqlStatement) throws SQLException {
        // The cache keeps at most one statement per SQL text. If that statement is already leased,
        // the caller gets a fresh statement that is not in the cache.
        if (this.allStatements.containsKey(sqlStatement)) {
            final NonClosableCachedPrepStatement cachedStmt = this.allStatements.get(sqlStatement);
            // an already leased statement cannot be reused -> a new statement is created below
            if (!cachedStmt.isLeased()) {
                //reuse statement
                final long agelimit = System.currentTimeMillis() - MAX_STATEMENT_OPENTIME;
                // A statement last leased more than 120000 ms ago is closed and replaced. Example:
                // last lease at 1000000, now 1130000, so the limit is 1010000 and the statement is
                // evicted.
                if (cachedStmt.getLastLeaseTime() < agelimit) {
                    // to old statement release these
                    this.allStatements.remove(sqlStatement);
                    ResourceHelper.close(cachedStmt.getInnner());
                } else {
                    cachedStmt.leaseStatement();
                    return cachedStmt;
                }
            }
        }
        // The new statement is not put in the map here. It enters the cache only when it is first
        // released in onFreeStatement.
        final PreparedStatement stmt = super.prepareStatement(sqlStatement);
        // A timeout of 0 or below leaves the driver's default query timeout in place.
        if (this.ownerPool.getDefaultQueryTimeout() > 0) {
            stmt.setQueryTimeout(this.ownerPool.getDefaultQueryTimeout());
        }
        return new NonClosableCachedPrepStatement(this, this.ownerPool.getUsageProfile(), stmt, sqlStatement);
    }

    /**
     * Method is invoked in case of the release of a cached prepared statement. The statement will be put to the list of all known prepared statements
     * or if already registered the leased state will be removed.
     *
     * @param cachedStmt the prepared statement to be released
     * @throws SQLException is thrown in case of a technical problem
     */
    protected void onFreeStatement(final NonClosableCachedPrepStatement cachedStmt) throws SQLException {
        final String stmt = cachedStmt.getStatement();
        final PreparedStatement orgStatement = cachedStmt.getInnner();
        if (this.allStatements.containsKey(stmt)) {
            final NonClosableCachedPrepStatement registredStatement = this.allStatements.get(stmt);
            // Another statement is already cached for this text, so this one is freed rather than
            // cached. The map keeps a single entry per text.
            if (registredStatement != cachedStmt) {
                // free temporary created areas for none shared prepared statment
                cachedStmt.freeStatement();
                return;
            }
        } else {
            this.allStatements.put(stmt, cachedStmt);
        }
        // Parameters and warnings are cleared so the next lease of this shared statement starts
        // without values from the previous client.
        cachedStmt.releaseStatement();
        cachedStmt.clearParameters();
        cachedStmt.clearWarnings();
        unRegisterSQLObject(orgStatement);

        // Eviction runs only when the size exceeds the limit. Example: with a maximum of 50 it
        // starts at 51 entries.
        if (this.allStatements.size() > this.ownerPool.getMaxCacheSize()) {
            releaseOldEntries();
        }
    }

    /**
     * remove old prepared statements from the cache if the maximum cache size is reached.
     */
    private void releaseOldEntries() {
        final List<NonClosableCachedPrepStatement> stmts = new ArrayList<NonClosableCachedPrepStatement>();
        stmts.addAll(this.allStatements.values());
        // Sorts by most recent lease first, so the entries from index maxCacheSize onward are the
        // oldest.
        Collections.sort(stmts, new Comparator<NonClosableCachedPrepStatement>() {
            public int compare(NonClosableCachedPrepStatement first, NonClosableCachedPrepStatement second) {
                if (first.getLastLeaseTime() < second.getLastLeaseTime()) return 1;
                if (first.getLastLeaseTime() > second.getLastLeaseTime()) return -1;
                return 0;
            }
        });
        for (int i = this.ownerPool.getMaxCacheSize(); i < stmts.size(); i++) {
            final NonClosableCachedPrepStatement stmt = stmts.get(i);
            // Leased statements past the limit stay cached, so the map can remain above the
            // maximum until they are released.
            if (!stmt.isLeased()) {
                this.allStatements.remove(stmt.getStatement());
                stmt.freeStatement();
            }
        }
    }

    /**
     * Frees all cached statements and closes the connection.
     *
     * @throws SQLException is thrown in case of a free connection or any other underlying sql error
     */
    public void close() throws SQLException {
        // Leased and idle statements are both freed. The map is cleared only after the loop,
        // because removing entries during iteration would throw ConcurrentModificationException.
        for (final NonClosableCachedPrepStatement stmt : this.allStatements.values()) {
            stmt.freeStatement();
        }
        this.allStatements.clear();
        super.close();
    }

    /**
     * @return the current use cache size
     */
    public int getCurrentStatementCacheSize() {
        return this.allStatements.size();
    }
}
