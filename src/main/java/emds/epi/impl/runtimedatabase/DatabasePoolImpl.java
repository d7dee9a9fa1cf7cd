package emds.epi.impl.runtimedatabase;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.security.TwoWayPassword;
import emds.epi.impl.util.DecoratedJDBCConnection;
import emds.util.jdbc.InjectMSSQLTimeout;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bounded JDBC pool. Idle connections wait in m_Connections; connections are opened lazily up to
 * limit and closed instead of reused when expired, closed or flagged with an error.
 */
public class DatabasePoolImpl implements DatabasePool, ConfigurableObject {

	private static Logger logger = Logger.getLogger("emds.runtime");

	public static final String NAME = DatabasePoolImpl.class.getSimpleName();

	static final int MAX_CACHE_SIZE = 75;
	
	public static final long DEFAULT_IDLE_TIME = 600000;
	public static final int DEFAULT_WAIT_TIME = 30;		// Default: Wait seconds until a connection could be acquired
	public static final int DEFAULT_CONNECT_WAITTIME = 200; 

	// Is either created, acquired, released or needs to be closed. 
	public static final int STATE_WAITING = 0;
	/**
	 * Lifecycle: WAITING is idle in the queue, ACTIVE is handed out, CLOSE_REQUIRED is closed on
	 * release, RELEASED is closed and no longer counted.
	 */
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_RELEASED = 2;
	public static final int STATE_CLOSE_REQUIRED = 3;
	
	public static final String MSG_CONNECTION_DIRTY = "Acquired Connection was dirty";
	public static final String MSG_CONNECTION_EMPTY = "No connection available";

    public static final String ATT_NAME = "name";
	public static final String ELEMENT_CON_PROP = "connectProperty";
	public static final String ELEMENT_URL = "url";
	public static final String ELEMENT_DRIVER = "driver";
	public static final String ELEMENT_USER = "user";
	public static final String ELEMENT_SCHEMA = "schema";
	public static final String ELEMENT_PWD = "pwd";
	public static final String ELEMENT_LIMIT = "limit";
	public static final String ELEMENT_IDLETIME = "idleTime";
	public static final String ELEMENT_WAITTIME = "waitTime";
	public static final String ELEMENT_LOGGING = "logging.enabled";
	public static final String SEPERATOR = "\n    ";
	public static final String ELEMENT_CHECK_STARTUP = "checkAtStartup";
	
	private String poolName;

	protected String url;
	protected String driver;
	protected String user;
	protected String pwd;
	private String logging;
	private int limit;
	/**
	 * Counts how many more underlying connections may still be opened, not how many exist. It
	 * starts at limit, drops by one per opened connection and rises by one per connection closed
	 * for good, so opened connections never exceed limit.
	 */
	private AtomicInteger newConnections = new AtomicInteger();
	private boolean shutdown = false;
	private boolean loggingEnabled = false;
	private boolean checkOnStartup = true;
	
	private long maxIdleTime = DEFAULT_IDLE_TIME;
	protected int waitTime = DEFAULT_WAIT_TIME;
	private long waitConnect = DEFAULT_CONNECT_WAITTIME;
	private long lastConnect = 0;
	private Properties connectionProps = new Properties();
	private int msSQLSocketTimeout = -1;
	private int defaultQueryTimeout = -1;
	public int maxCacheSize = MAX_CACHE_SIZE;
	
	private StatementUsageProfiler usageProfile = new StatementUsageProfiler();

	boolean initSQLCalled = false;
	private List<String> initSQL = new ArrayList<String>();
	private BlockingQueue<CachedDatabaseConnection> m_Connections = new LinkedBlockingQueue<CachedDatabaseConnection>();

	/**
	 * Contains all connections that are currently in use.
	 */
	private List<CachedDatabaseConnection> activeConnections = new ArrayList<CachedDatabaseConnection>();
	/**
	 * Contains all connections the pool is currently using.
	 * i.e. whether it is active, idle or in use by a client
	 */
	private List<CachedDatabaseConnection> allConnections = new ArrayList<CachedDatabaseConnection>();
	
	public StatementUsageProfiler getUsageProfile() {
		return usageProfile;
	}

	public int getMaxCacheSize() {
		return maxCacheSize;
	}

	@Override
	public String getPoolName() {
		return poolName;
	}

	public String getName() {
		// Falls back to the class name when no pool name is configured, so log lines always carry
		// a label.
		if (poolName != null && poolName.isEmpty() == false) {
			return poolName;
		}
		return NAME;
	}

	/**
	 * Derived classes may override this method to set the default connection
	 * information if required.
	 */
	protected void onOverwriteDefaultSettings() {
	}

	public void loadConfiguration(ConfigurationElement element) throws Exception {
		poolName = element.getAttribute(ATT_NAME);
		usageProfile.setPoolName(poolName);
		logger.info("Loading database pool with name " + poolName);

		url = element.getChild(ELEMENT_URL).getContent();
		driver = element.getChild(ELEMENT_DRIVER).getContent();
		user = element.getChild(ELEMENT_USER).getContent();
		pwd = element.getChild(ELEMENT_PWD).getContent();
		logging = element.getChild(ELEMENT_LOGGING).getContent();

		// Both user name and password are stored encrypted; empty values are passed on unchanged.
		if ((user != null) && (user.length() != 0)) {
			user = TwoWayPassword.createFromEncryptedData(user).getPassword();
		}

		if ((pwd != null) && (pwd.length() != 0)) {
			pwd = TwoWayPassword.createFromEncryptedData(pwd).getPassword();
		}

		// Runs after the credentials are decrypted and before they are copied into
		// connectionProps, so a subclass can replace url, driver, user or pwd with plain values.
		onOverwriteDefaultSettings();

		if ((logging != null) && logging.equalsIgnoreCase("true")) {
			loggingEnabled = true;
		}

		// A missing or non-numeric limit fails loading with an exception; the value also seeds the
		// opening budget.
		limit = Integer.parseInt(element.getChild(ELEMENT_LIMIT).getContent());
		newConnections.set(limit);

		for (ConfigurationElement initSQLElem: element.getChildElements("init.sql")) {
			String sql = initSQLElem.getContent();
			if (sql != null && !(sql.trim().length() <= 0)) {
				// Add statement to the list of statements
				initSQL.add(sql);
			}
		}

		ConfigurationElement idleTime = element.getChild(ELEMENT_IDLETIME);
		if (idleTime != null) {
			// idleTime is given in seconds; 600 becomes 600000 ms, the default.
			maxIdleTime = (Integer.parseInt(idleTime.getContent()) * 1000);
		}

		ConfigurationElement waitTimeElement = element.getChild(ELEMENT_WAITTIME);
		if (waitTimeElement != null) {
			waitTime = Integer.parseInt(waitTimeElement.getContent());
		}
		
		logger.info(buildConnectionSettings());

		logger.info("loading database driver: '" + driver + "'");

		// Loads the driver class so DriverManager can find it for the url.
		Class.forName(driver);

		ConfigurationElement elementCheckOnStartup = element.getChild(ELEMENT_CHECK_STARTUP);
		if (elementCheckOnStartup != null) {
			String content = elementCheckOnStartup.getContent();
			// Only the exact text "false" disables the startup check; any other value keeps it.
			if (content != null && content.equals("false"))
				checkOnStartup = false;
		}

		connectionProps.put("user", user);
		connectionProps.put("password", pwd);

		// Comma-separated key=value pairs, e.g. "a=1, b = 2" sets a to "1" and b to "2". Values
		// cannot contain commas. Entries without '=' or starting with it are skipped. They are
		// added after user and password, so equal keys replace those.
		String additionalProps = element.getChildContent(ELEMENT_CON_PROP);
		if (additionalProps != null && additionalProps.length() > 0) {
			String[] data = additionalProps.split(",");
			if (data != null) {
				String key, val;
				int idxEq;
				for (String propVal : data) {
					idxEq = propVal.indexOf('=');
					if (idxEq > 0) {
						key = propVal.substring(0, idxEq).trim();
						val = propVal.substring(idxEq + 1).trim();
						connectionProps.put(key, val);
					} else {
						logger.log(Level.WARNING, "Skipping property setting: " + propVal + ". Required format key=value");
					}
				}
			}
		}

		MasterdataService masterData = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);

		String timeoutValue = masterData.getParameterValue("database.runtime.timeout");
		if (timeoutValue != null && timeoutValue.length() > 0) {
			msSQLSocketTimeout = Integer.parseInt(timeoutValue);
		}

		// -1 means disabled; any configured value outside 30..3600 also disables the socket
		// timeout instead of clamping it.
		if (msSQLSocketTimeout != -1 && (msSQLSocketTimeout < 30 || msSQLSocketTimeout > 3600)) {
			msSQLSocketTimeout = -1;
			logger.warning("Invalid value for database.runtime.timeout configured. "
					+ "Only values between 30 and 3600 are allowed. Timeout will be disabled.");
		}

		masterData = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
		String cacheSizeValue = masterData.getParameterValue("database.runtime.maxCacheSize");
		if (cacheSizeValue != null && cacheSizeValue.length() > 0) {
			maxCacheSize = Integer.parseInt(cacheSizeValue);
		}
		// Unlike the timeouts, an out-of-range cache size falls back to 75 rather than being
		// disabled.
		if (maxCacheSize < 10 || maxCacheSize > 500) {
			maxCacheSize = MAX_CACHE_SIZE;
			logger.warning("Invalid value for database.runtime.maxCacheSize configured. "
					+ "Only values between 10 and 500 are allowed. Using default: " + maxCacheSize);
		}
		
		String queryTimeoutValue = masterData.getParameterValue("database.runtime.defaultQueryTimeout");
		if (queryTimeoutValue != null && queryTimeoutValue.length() > 0) {
			defaultQueryTimeout = Integer.parseInt(queryTimeoutValue);
		}

		if (defaultQueryTimeout != -1 && (defaultQueryTimeout < 30 || defaultQueryTimeout > 3600)) {
			defaultQueryTimeout = -1;
			logger.warning("Invalid value for database.runtime.defaultQueryTimeout configured. "
					+ "Only values between 30 and 3600 are allowed. Timeout will be disabled.");
		}
		
		// Opens one connection and puts it back idle, so a bad url or credentials fail at load
		// time. A timeout yields null, which releaseConnection ignores, so only exceptions abort
		// loading.
		if (checkOnStartup) {
			try {
				releaseConnection(aquireConnectionFromPool());
			}
			catch (Exception e) {
				throw new TechnicalException("Failed to establis database connection.\n" + buildConnectionSettings(), e, true);
			}
		}
	}

	private String buildConnectionSettings() {
		StringBuilder databaseInfo = new StringBuilder();
		databaseInfo.append("Settings for database connection \n");
		databaseInfo.append("===================================");
		databaseInfo.append(SEPERATOR);
		databaseInfo.append("Database pool : " + poolName);
		databaseInfo.append(SEPERATOR);
		databaseInfo.append("URL           : " + url);
		databaseInfo.append(SEPERATOR);
		databaseInfo.append("driver        : " + driver);
		databaseInfo.append(SEPERATOR);
		databaseInfo.append("user          : " + user);
		databaseInfo.append(SEPERATOR);
		databaseInfo.append("logging       : " + logging);
		databaseInfo.append(SEPERATOR);
		return databaseInfo.toString();
	}

	/**
	 * Real acquisition of connection from the pool, does not check for dirty
	 * connections or a connection overflow
	 * 
	 * @return Acquired connection
	 * @throws SQLException
	 */
	private CachedDatabaseConnection aquireConnectionFromPool() throws SQLException {

		CachedDatabaseConnection connection = null;

		// Loops until it hands out a usable connection or gives up. Expired or failing connections
		// are closed through releaseConnection, which returns their slot to newConnections, so the
		// next pass may open a replacement.
		while (true) {
			// Get first available element from connection pool. if there is no
			// available connection in the pool a new connection is established
			// or we wait until another thread returns a free one
			if (m_Connections.size() == 0) {
				if (newConnections.get() > 0) {
					// We are allowed to create more connections
					aquireUnderlyingConnection();
				}
			}

			try {
				// Waits at most waitTime seconds (default 30) for an idle connection; both a
				// timeout and an interrupt return null rather than throwing.
				connection = m_Connections.poll(waitTime, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return null;
			}

			if (connection == null) {
				return null;
			}

			// Test connection availability
			if (!hasIdleTimeoutExpired(connection)) {
				try {
					connection.setAutoCommit(false);
					return connection;
				}
				catch (SQLException e) {
					logger.warning("aquireConnectionFromPool from pool failed. " + e.getMessage());
				}
			}
			// Remove this connection from the set of current available connections
			connection.setConnectionState(STATE_CLOSE_REQUIRED);
			releaseConnection(connection);
		}
	}

	/**
	 * Creates a new database connection from the underlying database driver and
	 * adds it to the pool. If required a sleep will be executed to ensure a
	 * configured free time for this pool
	 * 
	 * @throws SQLException
	 */
	protected void aquireUnderlyingConnection() throws SQLException {

		if (newConnections.get() <= 0) {
			return;
		}

		CachedDatabaseConnection newConnection = null;
		synchronized (m_Connections) {
			// Double check whether we are able to acquire a connection
			if (newConnections.get() <= 0) {
				return;
			}

			long now = System.currentTimeMillis();
			// Spaces openings at least waitConnect ms apart; a too-early call sleeps the full
			// waitConnect (200 ms by default), not just the remainder.
			if (now - lastConnect < waitConnect) {
				// The interval between opening connections is too short, wait
				// for a few milliseconds
				try {
					Thread.sleep(waitConnect);
				} catch (InterruptedException e) {}
			}

			Connection connection = DriverManager.getConnection(url, connectionProps);
			boolean prepared = false;
			try {

			if (msSQLSocketTimeout > 0) {
				InjectMSSQLTimeout.injectTimeoutSettings(connection, msSQLSocketTimeout * 1000);
			}

			lastConnect = System.currentTimeMillis();

			// Runs once per pool, on the first connection opened. The flag is set only after every
			// init.sql statement succeeded, so a failing statement is retried with the next new
			// connection.
			if (!initSQLCalled) {
				DatabaseMetaData metaData = connection.getMetaData();

				StringBuilder databaseInfo = new StringBuilder();
				databaseInfo.append("Driver & Database information\n");
				databaseInfo.append("===============================");
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("database driver          : " + metaData.getDriverName());
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("database driver version  : " + metaData.getDriverVersion());
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("jdbc major version       : " + metaData.getJDBCMajorVersion());
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("database major version   : " + metaData.getDatabaseMajorVersion());
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("database minor version   : " + metaData.getDatabaseMinorVersion());
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("database product name    : " + metaData.getDatabaseProductName());
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("database product version : " + metaData.getDatabaseProductVersion());
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("Maxidletime              : " + maxIdleTime / 1000 + " second");
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("Waittime for connection  : " + waitTime + " second");
				databaseInfo.append(SEPERATOR);
				databaseInfo.append("Timespan between connects: " + waitConnect + " millisecond");
				logger.info(databaseInfo.toString());

				// We have a new connection. Let's use it to issue all statements
				// present in the init statement list
				for (String sql : initSQL) {
					PreparedStatement stmt = connection.prepareStatement(sql);
					stmt.execute();
					stmt.close();
				}
				initSQLCalled = true;
			}
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			prepared = true;
			} finally {
				if (!prepared) {
					try {
						connection.close();
					} catch (SQLException e) {}
				}
			}
			// Every new connection enters the idle queue in STATE_WAITING with read-committed
			// isolation.
			newConnection = new CachedDatabaseConnection(this, poolName, loggingEnabled, connection, STATE_WAITING);
			m_Connections.add(newConnection);
			newConnections.decrementAndGet();
		}

		// Registered after the queue lock is released, so another thread may already take the
		// connection before it appears here.
		synchronized (allConnections) {
			allConnections.add(newConnection);
		}
	}

	/**
	 * This method tests if the acquired connection is valid for future
	 * operations. It is considered valid if it is not closed and auto-commit
	 * can be disabled on it.
	 * 
	 * @param connection
	 * @return True if connection is valid for future use
	 */
	protected boolean canClientUseConnection(DecoratedJDBCConnection connection) {
		try {
			if (connection == null) {
				return false;
			}
			if (connection.isClosed()) {
				return false;
			}
			// Disabling auto-commit doubles as a liveness probe, since it throws on a broken
			// connection.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			logger.warning("Connection test failed. " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Tests if the idle timeout of this connection has expired
	 * 
	 * @param connection
	 * @return True if this connection has expired otherwise false
	 */
	private boolean hasIdleTimeoutExpired(DecoratedJDBCConnection connection) {
		long now = System.currentTimeMillis();
		// Expired only when idle strictly longer than maxIdleTime ms; exactly equal is still
		// usable.
		return (now - connection.getInactiveSince()) > maxIdleTime;
	}	

	/**
	 * @return The owner context stored with an acquired connection, currently empty
	 */
	private String buildStackTraceForOwner() {
		return "";
	}

	/**
	 * Writes some log information about the current connection used
	 */
	private void logConnectionUsage() {
		StringBuffer messageBuffer = new StringBuffer();
		messageBuffer.append("No connection available for pool " + getName());
		synchronized (activeConnections) {
			for (DecoratedJDBCConnection conn : activeConnections) {
				messageBuffer.append(conn.getOwnerContext());
				messageBuffer.append("\n");
			}
		}
		logger.warning(messageBuffer.toString());
	}

	/**
	 * Marks the returned connection ACTIVE and tracks it in activeConnections until release.
	 * Throws at once after releaseService.
	 */
	@Override
	public CachedDatabaseConnection getConnection() throws EpiBaseException {
		if (shutdown) {
			throw new TechnicalException("Service has shutdown", false);
		}

		logger.fine(getName() + ": Current database connections " + m_Connections.size());

		CachedDatabaseConnection connection = null;
		int tries = 0;
		// At most four attempts; each failed one sleeps 4 seconds, so with the default wait time a
		// caller can block about 4 × (30 + 4) = 136 seconds before the exception.
		while (connection == null && tries < 4) {
			try	{
				connection = aquireConnectionFromPool();
				if (canClientUseConnection(connection)) {
					break;
				}
				logger.severe(getName() + ": Failed to acquire connection. " + (connection != null ? MSG_CONNECTION_DIRTY : MSG_CONNECTION_EMPTY));
				if (connection != null) {
					// This connection needs to be closed
					connection.setConnectionState(STATE_CLOSE_REQUIRED);
					releaseConnection(connection);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, getName() + ": Failed to acquire database connection", e);
			}
			logConnectionUsage();
			try {
				Thread.sleep(4000L);
			} catch (InterruptedException e) {
			}
			// Cleared so a dirty connection that was just released is never handed out and the
			// loop runs again.
			connection = null;
			tries++;
		}

		if (connection == null) {
			throw new TechnicalException(getName() + ": Failed to acquire connection", true);
		}

		connection.setConnectionState(STATE_ACTIVE);
		synchronized (activeConnections) {
			activeConnections.add(connection);
		}
		connection.setOwnerContext(buildStackTraceForOwner());
		return connection;
	}

	/**
	 * Tests if the given connection is still usable
	 * @param connection
	 * @return True if given connection can be used otherwise false
	 */
	private boolean isConnectionValid(DecoratedJDBCConnection connection) {
		try {
			if (connection.getConnectionState() == STATE_CLOSE_REQUIRED) {
				// Close is required
				return false;
			}
			if (connection.isClosed()) {
				return false;
			}
		} catch (SQLException e1) {
			// A closed connection is invalid.
			return false;
		}

		if (connection.isConnectionHadAnError()) {
			// When an error occurred during runtime, the connection should be released and
			// closed. It cannot be used anymore due to that reason. For instance statements
			// must be rollbacked. All of this would costs resources and is skipped by closing
			// the whole connection. 
			return false;
		}

		return true;
	}

	/**
	 * Valid connections go back to the idle queue with auto-commit on; all others are closed,
	 * dropped from allConnections and their slot returned. A null connection is ignored.
	 */
	@Override
	public void releaseConnection(CachedDatabaseConnection connection) {
		if (connection == null) {
			return;
		}
		
		synchronized (activeConnections) {
			// This connection cannot be active anymore, even if it is not valid for further use
			activeConnections.remove(connection);
		}

		// A connection in STATE_RELEASED has already been closed and its slot returned; handling
		// it again would raise newConnections above limit.
		if (connection.getConnectionState() == STATE_RELEASED) {
			// Connection was released before. Ignoring it here.
			logger.warning(getName() + ": Trying to release a connection that already has been release");
			return;
		}

		connection.reportOpenResultSets();

		if (isConnectionValid(connection)) {
			try {
				// Can be reused
				connection.setAutoCommit(true);
				connection.setInactive();
				// Set state before adding to idle count
				connection.setConnectionState(STATE_WAITING);
				m_Connections.add(connection);
				logger.fine(getName() + ": Current database connections released with reuse " + m_Connections.size());
				return;
			}
			catch (SQLException e) {
				logger.warning(getName() + ": Failed to reuse connection due to " + e.getMessage());
			}
		}

		// Mark connection as released now
		connection.setConnectionState(STATE_RELEASED);

		synchronized (allConnections) {
			// Remove it from the pool-internal usage management.
			allConnections.remove(connection);
		}

		try {
			connection.close();
		} catch (SQLException e) {}

		// Allow a new underlying connection to be created
		newConnections.incrementAndGet();
		logger.fine(getName() + ": Current database connections released and completely freed " + m_Connections.size());
	}

	@Override
	public void releaseService() {
		shutdown = true;

		// Closes only idle connections; those still held by clients are not touched here. Once
		// shutdown is set, getConnection rejects further calls.
		while (m_Connections.size() > 0) {
			final Connection connection = m_Connections.remove();
			try {
				connection.close();
			} catch (SQLException e) {
			}
			synchronized (activeConnections) {
				activeConnections.remove(connection);
			}
		}
	}

	@Override
	public int getFreeConnections() {
		logger.fine(getName() + ": Free database connections = " + newConnections.get() + " " + m_Connections.size());
		// Free means slots not yet opened plus idle connections; e.g. limit 10 with 3 opened and 1
		// of them idle gives 7 + 1 = 8.
		return (newConnections.get() + m_Connections.size());
	}

	@Override
	public String getConnectionUsage() throws EpiBaseException {
		StringBuffer messageBuffer = new StringBuffer();
		messageBuffer.append("Free: " + this.getFreeConnections() + "\n");
		messageBuffer.append("Current connections used in pool " + getName());
		synchronized (activeConnections) {
			for (DecoratedJDBCConnection conn : activeConnections) {
				messageBuffer.append(conn.getOwnerContext());
				messageBuffer.append("\n");
			}
		}
		return messageBuffer.toString();
	}

	@Override
	public List<StatementUsageCounter> getStatementUsage() throws EpiBaseException {
		return usageProfile.getStatementUsage();
	}

	public int getDefaultQueryTimeout() {
		return defaultQueryTimeout;
	}

	public String getStatistic() throws EpiBaseException {
		StringBuffer sb = new StringBuffer();
		sb.append("pool max-cache:" + maxCacheSize);
		sb.append(" pool default-idle:" + DEFAULT_IDLE_TIME);
		sb.append(" statement max open time:" + CachedDatabaseConnection.MAX_STATEMENT_OPENTIME);
		sb.append(" allConnections:" + allConnections.size() + "\n");
		int complete = 0;
		int counter = 1;
		synchronized (allConnections) {
		for (CachedDatabaseConnection conn : allConnections) {
			int size = conn.getCurrentStatementCacheSize();
			complete += size;
			sb.append("    connection <" + (counter++) + ">: " + size + "\n");
		}
		}
		sb.append("    complete: " + complete);
		return sb.toString();
	}
}
