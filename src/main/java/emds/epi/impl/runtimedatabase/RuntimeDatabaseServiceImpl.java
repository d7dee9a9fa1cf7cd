/*
 * Keeps named database pools built from configuration and routes connection requests, connection
 * releases and usage reports to them. loadConfiguration must run before any lookup: it creates one
 * pool per "pool" child element, stores it under the name the pool reports, then initializes the
 * SQL statement repository. A null pool name selects the pool named "default", and a returned
 * connection goes back to the pool recorded as its owner. releaseService releases every pool and
 * empties the map, so later lookups throw ConfigurationException until configuration is loaded
 * again.
 */
package emds.epi.impl.runtimedatabase;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.data.StatementUsage;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class RuntimeDatabaseServiceImpl implements RuntimeDatabaseService {

    private static Logger logger = Logger.getLogger("emds.runtime");

    static final String ELEMENT_POOL = "pool";

    /**
     * Keyed by each pool's own name; a later pool with the same name replaces the earlier one.
     */
    private Map<String, DatabasePool> dbpool = new HashMap<String, DatabasePool>();

    @SuppressWarnings("unchecked")
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        for (ConfigurationElement configPool : configurationElement.getChildElements(ELEMENT_POOL)) {
            DatabasePool pool = ClassLoaderHelper.loadTypedClassFromConfiguration(configPool,
                    DatabasePool.class);
            dbpool.put(pool.getPoolName(), pool);
        }

        SQLStatementRepository.initialize();
    }

    @Override
    public Connection getConnection(String poolName) throws EpiBaseException {

        // A null name falls back to "default"; if that pool is missing, the message shows [null].
        DatabasePool pool = dbpool.get(poolName != null ? poolName : "default");
        if (pool == null)
            throw new ConfigurationException("Databasepool with name [" + poolName + "] not configured");

        return pool.getConnection();

    }

    public int getCurrentPoolSize(String poolName) throws EpiBaseException {
        DatabasePool pool = dbpool.get(poolName != null ? poolName : "default");
        if (pool == null)
            throw new ConfigurationException("Databasepool with name [" + poolName + "] not configured");
        // Reports the pool's free connection count.
        return pool.getFreeConnections();

    }

    @Override
    public void releaseConnection(Connection connection) {
        // Only cached connections carry an owner name, which picks the pool to return them to.
        if (connection instanceof CachedDatabaseConnection) {
            CachedDatabaseConnection con = (CachedDatabaseConnection) connection;
            DatabasePool pool = dbpool.get(con.getOwner());
            // The owner pool can be gone, for example after releaseService cleared the map;
            // closing the connection keeps it from staying open with no pool to receive it.
            if (pool == null) {
                logger.severe("Failed to release connection. Databasepool with name [" + con.getOwner()
                        + "] not configured");
                ResourceHelper.close(connection);
                return;
            }
            pool.releaseConnection(con);

        } else if (connection != null) {
            logger.severe("Failed to release connection. Connection was not provided by this service");
            ResourceHelper.close(connection);

        }

    }

    @Override
    public String getConnectionUsage() throws EpiBaseException {
        StringBuffer buffer = new StringBuffer();
        for (DatabasePool pool : dbpool.values()) {
            // Each pool adds a header line, its usage text and a blank line; HashMap iteration
            // leaves the pool order unspecified.
            buffer.append("Usage for : " + pool.getPoolName() + "\n");
            buffer.append(pool.getConnectionUsage());
            buffer.append("\n\n");
        }
        return buffer.toString();
    }

    public void releaseService() {
        // Each pool is released before the map is cleared, because afterwards nothing refers to
        // them.
        for (DatabasePool pool : dbpool.values()) {
            pool.releaseService();
        }
        dbpool.clear();

    }

    @Override
    public List<StatementUsage> getStatementUsage() throws EpiBaseException {
        List<StatementUsage> resultUsage = new ArrayList<StatementUsage>();

        for (DatabasePool pool : dbpool.values()) {
            for (StatementUsageCounter entry : pool.getStatementUsage()) {
                // The caller receives snapshots, which later executions do not change.
                resultUsage.add(entry.getSnapShot());
            }
        }

        return resultUsage;
    }
    
    
    public String getStatistic() throws EpiBaseException {
    	StringBuffer sb = new StringBuffer();
    	String poolName = "";
        for (DatabasePool pool : dbpool.values()) {
        	poolName = pool.getPoolName();
        	// Only DatabasePoolImpl offers statistics; other pool types are skipped, so the result
        	// can be empty.
        	if(pool instanceof DatabasePoolImpl)
            {
        		DatabasePoolImpl dbi = (DatabasePoolImpl)pool;
        		sb.append(poolName+" : " +dbi.getStatistic()+ "\n");
            }	
        }	
    	return sb.toString();
    }

}
