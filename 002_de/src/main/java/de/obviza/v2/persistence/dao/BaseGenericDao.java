package de.obviza.v2.persistence.dao;

import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.config.ApplicationProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.io.FileUtils;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class that implements a simple JDBC Template for a simplified way to open/close a data store and
 * work with it.
 */
public abstract class BaseGenericDao extends SimpleJdbcTemplate {

	private static final Logger log = LoggerFactory.getLogger(BaseGenericDao.class);


	/**
	 * Unknown version is used to give an indication if the version of a store is unknown.
	 */
	protected static final int UNKNOWN_VERSION = -1;

	protected String dbPath;

	protected DatabaseContext databaseContext, context;

	/**
	 * Current version of store.
	 */
	protected volatile int version = UNKNOWN_VERSION;

	/**
	 * HSQL database connection pool
	 */
	private ObjectPool connectionPool;

	private volatile boolean open;

	private Throwable openException;

	private boolean hsql;

	/**
	 * This constructor leaves dbPath null and hsql false, so closeDataStore does nothing for such
	 * instances.
	 */
	public BaseGenericDao(DatabaseContext databaseContext) {
		super(databaseContext.getDataSource());
		this.databaseContext = this.context = databaseContext;
	}

	protected BaseGenericDao(DatabaseContext databaseContext, String dbPath) {
		super(databaseContext.getDataSource());
		this.databaseContext = this.context = databaseContext;
		this.dbPath = dbPath;
		log.info("Opening data store ({})...", databaseContext.getApplicationConfig().getDatabaseType());
		// Only HSQL opens a pooled file database on construction; other database types use the
		// context's data source unchanged.
		if (databaseContext.getApplicationConfig().isHsql()) {
			hsql = true;
			openDatabase();
		} else {
			hsql = false;
		}
	}

	public DatabaseContext getDatabaseContext() {
		return databaseContext;
	}

	/**
	 * @return JDBC Driver class name
	 */
	protected String getDriverClassName() {
		if (databaseContext.getApplicationConfig().isHsql())
			return "org.hsqldb.jdbcDriver";
		return "org.apache.derby.jdbc.EmbeddedDriver";
	}

	/**
	 * @return connection URL
	 */
	protected String getConnectionUrl() {
		if (databaseContext.getApplicationConfig().isHsql()) {
			// dbPath "store" gives "jdbc:hsqldb:file:store".
			return "jdbc:hsqldb:file:" + dbPath;
		}
		return databaseContext.getConnectionUrl();
	}

	/**
	 * Common dataStore initializer to determine store version.
	 * Can be run in synchronous or in asynchronous mode.
	 *
	 * @param async should initialization be done asynchronously in another thread.
	 */
	protected final void initializeStore(boolean async) {
		if (async) {
			new InitializerThread(this).start();
		} else {
			int version = UNKNOWN_VERSION;
			try {
				version = upgradeDatabase();
			} catch (DataAccessException e) {
				log.error("Couldn't initialize database", e);
				// Recording the failure lets waitForInitialization throw instead of polling
				// forever.
				setOpenException(e);
			}
			if (version != UNKNOWN_VERSION) {
				this.version = version;
			}
		}
	}

	@SneakyThrows
	protected boolean isAccessible() {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			connection = dataSource.getConnection();
			DatabaseMetaData metaData = connection.getMetaData();
			resultSet = metaData.getTables(null, null, null, null);
			// Any non-null result set counts as accessible, even an empty one.
			return resultSet != null;
		} finally {
			JdbcUtils.close(connection, null, resultSet);
		}
	}

	public void closeDataStore() {
		log.info("Closing data store ({})...", databaseContext.getApplicationConfig().getDatabaseType());
		if (hsql) {
			try {
				// yes, wait for initialization (e.g. if no queries had been run yet)
				waitForInitialization();
				closeDatabase();
				log.info("HSQL Database closed.");
			} catch (DataAccessException e) {
				log.warn("Couldn't close database" + dbPath, e);
			}
		}
	}


	/**
	 * Closes dataStore and compacts it (unused space is freed).
	 */
	private void closeDatabase() {
		if (!open) {
			log.error("ASSERT ERROR: Database to close wasn't open!");
		} else {
			boolean shutdownWasSuccessful = false;
			// Order matters: shutdown first, then the pool is closed in the finally block even if
			// shutdown throws. The files are copied only after a successful shutdown.
			try {
				// first do shutdown compact
				shutdownWasSuccessful = shutdownCompact();
			} finally {
				try {
					connectionPool.close();
					open = false;
					// copy DB to backup location
					if (shutdownWasSuccessful) {
						backupFiles();
					}
				} catch (Exception e) {
					// If closing or backing up throws here, the ApplicationProperties.initialize call
					// below is skipped.
					throw new DataAccessException("Cannot close database connection pool.", e);
				}
				ApplicationProperties.initialize();
			}
		}
	}


	/**
	 * Shutdown the local data store and compact the file (frees unused space).
	 *
	 * @return true if the shutdown/compact was successful
	 * @throws DataAccessException if the shutdown/compact failed
	 */
	protected boolean shutdownCompact() {
		long start = 0;
		Connection connection = null;
		Statement statement = null;
		try {
			connection = dataSource.getConnection();
			statement = connection.createStatement();
			start = System.currentTimeMillis();
			statement.execute("SHUTDOWN COMPACT");
			// The duration is logged only if the shutdown took more than 50 ms. This method either
			// returns true or throws, never false.
			if ((System.currentTimeMillis() - start) > 50)
				log.debug("(" + (System.currentTimeMillis() - start) + "ms): SHUTDOWN COMPACT");
			return true;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new DataAccessException("DATABASE ERROR: SHUTDOWN COMPACT", e);
		} finally {
			JdbcUtils.close(connection, statement);
		}
	}


	/**
	 * Waits until the store version is known, i.e. the datastore has been initialized.
	 *
	 * @throws DataAccessException if datastore failed to open lazily
	 */
	protected void waitForInitialization() {
		// Polls every 10 ms with no timeout, leaving only when a version is set or an open
		// exception is recorded. An interrupt is logged and the loop keeps waiting.
		while (version == UNKNOWN_VERSION) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				log.warn(e.getMessage(), e);
			}
			if (isOpenFailed()) {
				throw new DataAccessException("Database failed to open lazily while waiting for initialization.",
						getOpenException());
			}
		}
	}


	/**
	 * Restore file from backup if db file doesn't exists or restore is forced.
	 *
	 * @param extension backup file extension e.g. ".script"
	 * @param restore   force to restore backup file
	 */
	private void restoreFile(String extension, boolean restore) {
		// For dbPath "store" and ".data", the source is "store.data.backup". A failed copy is only
		// logged.
		File file = new File(dbPath + extension);
		if (!file.exists() || restore) {
			if (restore) {
				log.info(dbPath + extension + " Restore forse.");
			} else {
				log.info(dbPath + extension + " doesn't exists!!! Restore it.");
			}
			try {
				FileUtils.copyFile(new File(dbPath + extension + ".backup"), file);
			} catch (Exception e) {
				log.error("Can't copy backup file into " + dbPath + extension, e);
			}
		}
	}

	/**
	 * Restore files if db file doesn't exists or restore is forced.
	 *
	 * @param restore force to restore backup file
	 */
	protected void restoreFiles(boolean restore) {
		restoreFile(".script", restore);
		restoreFile(".properties", restore);
		restoreFile(".data", restore);
		restoreFile(".backup", restore);
	}

	/**
	 * Backup file if it exists
	 *
	 * @param extension file extension e.g. ".script"
	 */
	private void backupFile(String extension) {
		File file = new File(dbPath + extension);
		if (file.exists()) {
			try {
				FileUtils.copyFile(file, new File(dbPath + extension + ".backup"));
			} catch (Exception e) {
				log.error("Can't create backup for file " + dbPath + extension, e);
			}
		}
	}

	/**
	 * Backup files if there is at least one table
	 */
	protected void backupFiles() {
		// A read failure leaves the string empty, and then nothing is backed up.
		String scriptString = "";
		try {
			// checks if db contains tables. db could contain 'CREATE USER SA PASSWORD ""' only.
			BufferedReader reader = new BufferedReader(new FileReader(dbPath + ".script"));
			String line;
			while ((line = reader.readLine()) != null) {
				scriptString = scriptString + line;
			}
			reader.close();
		} catch (IOException e) {
		}

		if (scriptString.indexOf("CREATE USER SA") > 0) {
			backupFile(".script");
			backupFile(".properties");
			backupFile(".data");
			backupFile(".backup");
		}
	}

	/**
	 * Opens dataStore, after checking necessary preconditions.
	 *
	 * @return true if db could be opened.
	 */
	protected boolean openDatabase() {
		ApplicationProperties.initialize();
		long start = System.currentTimeMillis();
		String url = getConnectionUrl();
		log.info("Opening database: {}.", url);
		// Database files that are missing are brought back from their .backup copies before
		// connecting; existing files are left alone.
		restoreFiles(false);
		if (open) {
			log.error("ASSERT ERROR: Opening HSQL DB that is already open");
		}
		String driverClassName = getDriverClassName();
		try {
			Class.forName(driverClassName);
		} catch (Exception e) {
			log.error("Failed to load driver " + driverClassName, e);
			return false;
		}
		try {
			return openDataSource(url, start);
		} catch (Exception e) {
			// try to 'repair' the database
			log.error("HSQL Open error", e);
			log.info("Try to restore db and open it again...");
			// After a failed open, every file is overwritten from its backup and the open is
			// retried once; a second failure returns false. A driver that cannot be loaded returns
			// false without any restore.
			restoreFiles(true);
			try {
				return openDataSource(url, start);
			} catch (Exception e1) {
				return false;
			}
		}
	}

	@SneakyThrows
	private boolean openDataSource(String url, long start) {
		GenericObjectPool connectionPool = null;
		try {
			connectionPool = new GenericObjectPool(null);
			connectionPool.setMaxActive(1);
			connectionPool.setMaxIdle(-1);
			connectionPool.setMaxWait(-1);
			connectionPool.setMinEvictableIdleTimeMillis(1000);
			connectionPool.setNumTestsPerEvictionRun(-5);
			connectionPool.setTestOnBorrow(true);
			connectionPool.setTestOnReturn(true);
			connectionPool.setTestWhileIdle(true);
			connectionPool.setTimeBetweenEvictionRunsMillis(-1);
			// WHEN_EXHAUSTED_GROW makes the pool create another connection instead of waiting once
			// the single active slot is taken, so borrowing never blocks despite maxActive 1 and
			// maxWait -1.
			connectionPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);

			ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(url, "sa", "");
			// The PoolableConnectionFactory registers itself as the pool's object factory, so the
			// instance needs no reference; connections it makes default to auto-commit on and
			// read-only off.
			new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);
			dataSource = new PoolingDataSource(connectionPool);
			this.connectionPool = connectionPool;

			// test the connection
			if (isAccessible()) {
				open = true;
				log.info("(" + (System.currentTimeMillis() - start) + " ms)");
				return true;
			}
			// not accessible, just try to close the pool
			try {
				connectionPool.close();
			}
			catch (Exception ignore) {
			}
			return false;
		}
		catch (Exception ex) {
			try {
				this.connectionPool.close();
			} catch (Exception cex) {
			}
			open = false;
			throw ex;
		}
	}

	/**
	 * Create index.
	 *
	 * @param indexSql the sql to create the index (everything after "CREATE INDEX").
	 * @throws SQLException
	 */
	protected void createIndex(String indexSql) throws SQLException {
		createIndexOptional(indexSql, false);
	}

	/**
	 * Create an index, optionally only if it doesn't exist.
	 *
	 * @param indexSql      the sql to create the index (everything after "CREATE INDEX").
	 * @param ifNotExists   only create the index if the indexname isn't used yet.
	 * @throws SQLException
	 */
	protected void createIndexOptional(String indexSql, boolean ifNotExists) throws SQLException {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = dataSource.getConnection();
			statement = connection.createStatement();
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE INDEX ");
			// On MySQL the IF NOT EXISTS clause is never added, so ifNotExists has no effect there
			// and an existing index name raises SQLException.
			if (ifNotExists && !databaseContext.getApplicationConfig().isMysql()) {
				sql.append("IF NOT EXISTS ");
			}
			sql.append(indexSql);
			statement.executeUpdate(sql.toString());
		} finally {
			JdbcUtils.close(connection, statement);
		}
	}

	/**
	 * Execute "ALTER TABLE ... ALTER COLUMN" - resp. "MODIFY COLUMN" for MySQL.
	 */
	protected void modifyColumn(String tableName, String columnName) {
		String modifyString = "ALTER";
		if (databaseContext.getApplicationConfig().isMysql()) {
			modifyString = "MODIFY";
		}
		// columnName carries the full column definition, e.g. ("T", "c INT") gives "ALTER TABLE T
		// ALTER COLUMN c INT", with MODIFY instead of ALTER on MySQL.
		execute("ALTER TABLE " + tableName + " " + modifyString + " COLUMN " + columnName);
	}


	/**
	 * This method deletes the files with the name filename and all associated files
	 * such as filename.data, filename.script etc.
	 *
	 * @param dirName
	 * @param filename
	 */
	protected static void deleteFilesWithPrefix(String dirName, String filename) {
		File dir = new File(dirName);

		String[] tempList = dir.list();

		if (tempList != null) {
			for (String tempFilename : tempList) {
				// A plain prefix match: "store" also matches "store2.data". The directory listing
				// is null when dirName is not a readable directory, and then nothing is deleted.
				// Failed deletions are only logged.
				if (tempFilename.startsWith(filename)) {
					if (!new File(dirName, tempFilename).delete()) {
						log.info("Couldn't delete file: {}.", tempFilename);
					}
				}
			}
		}
	}


	/**
	 * Determines the store version when the store is initialized.
	 * It is called from {@link #initializeStore(boolean)}, possibly within an {@link InitializerThread}.
	 *
	 * @return the store version.
	 */
	protected abstract int upgradeDatabase();

	/**
	 * Was opening db terminated with an exception in {@link #initializeStore(boolean)}?
	 *
	 * @return true if db couldn't be opened
	 * @see #openException
	 */
	protected boolean isOpenFailed() {
		return openException != null;
	}

	/**
	 * Return the exception that occured in {@link #initializeStore(boolean)}, if any - so just a simple getter.
	 *
	 * @return null if no exception
	 */
	public Throwable getOpenException() {
		return openException;
	}

	/**
	 * Set exception that occured in {@link #initializeStore(boolean)}.
	 */
	public void setOpenException(Throwable openException) {
		this.openException = openException;
	}


	/**
	 * Each store needs to have a "VERSIONS" table containing one single entry value for the store version.
	 *
	 * @return the name for the version table
	 */
	protected abstract String getVersionTable();

	public int getVersion() {
		return version;
	}

	protected int setVersion(int version) {
		return updateVersion(version);
	}

	protected void open(boolean async) { initializeStore(async); }
	protected void reset(boolean async) { initializeStore(async); }
	protected void ensureOpen() { waitForInitialization(); }
	public void shutdown() { closeDataStore(); }
	protected void alterColumn(String tableName, String columnName) { modifyColumn(tableName, columnName); }
	protected void addIndex(String indexSql, boolean ifNotExists) throws SQLException { createIndexOptional(indexSql, ifNotExists); }
	protected static void deleteDatabase(String dirName, String filename) { deleteFilesWithPrefix(dirName, filename); }
	protected QuietResultSet query(String query) { return queryResultSet(query); }
	protected QuietResultSet executeQuery(String query) { return queryResultSet(query); }
	protected QuietResultSet preparedQuery(String query, Object[] args) { return query(query, args); }
	protected QuietResultSet executePreparedQuery(String query, Object[] args) { return query(query, args); }
	protected int executeUpdate(String sql) { return updateSql(sql); }
	protected int executeDelete(String sql) { return updateSql(sql); }
	protected int executeDelete(String sql, Object[] args) { return update(sql, args); }
	protected int preparedUpdate(String sql, Object[] args) { return update(sql, args); }
	protected int executePreparedUpdate(String sql, Object[] args) { return update(sql, args); }
	protected int executePreparedStatement(String sql, Object[] args) { return update(sql, args); }
	protected int delete(String sql, Object[] args) { return update(sql, args); }
	protected int count(String query) { return queryInt(query); }
	protected int nextId(String tableName) { return nextSequenceId(tableName); }
	protected void reserveIds(String tableName, int minNextId) { setMinNextId(tableName, minNextId); }
	protected String quote(String theString) { return quoteString(theString); }
	protected String toSqlString(String theString) { return quoteString(theString); }
	protected String toSqlTimestamp(String timestamp) { return quoteString(timestamp); }
	protected String toSqlInteger(Integer theInteger) { return integerToSql(theInteger); }

	protected QuietResultSet queryResultSet(String query) {
		return query(query, (Object[]) null);
	}

	protected int updateSql(String sql) {
		return update(sql, (Object[]) null);
	}

	protected int queryInt(String query) {
		int result = 0;
		QuietResultSet rs = null;
		try {
			rs = queryResultSet(query);
			// Returns the first column of the last row, or 0 when there are no rows.
			while (rs.next()) {
				result = rs.getInt(1);
			}
		} finally {
			JdbcUtils.close(rs);
		}
		return result;
	}

	/**
	 * @param tableName
	 * @return the nextID from a central sequence table
	 */
	protected synchronized int nextSequenceId(String tableName) {
		if (hsql) {
			return nextValueFromSequence();
		}

		String sql = "";
		Connection connection = null;
		ResultSet rs = null;
		PreparedStatement statement = null;
		try {
			connection = dataSource.getConnection();

			// Increment first, then read back, so the returned id is the value after the
			// increment: a row holding 5 becomes 6 and 6 is returned. The method is synchronized
			// on this, as is the body of setMinNextId, so the two do not interleave within one
			// instance.
			String rowRueckenSql = "UPDATE next_ids SET nextId = nextId + 1 WHERE tableName = ?";
			String nextIdSql = "SELECT nextId FROM next_ids WHERE tableName = ?";

			statement = connection.prepareStatement(rowRueckenSql);
			statement.setString(1, tableName);
			int updated = statement.executeUpdate();
			statement.close();
			// if the update failed, try again and create the row for <tableName> if still missing
			if (updated == 0) {
				statement = connection.prepareStatement(rowRueckenSql);
				statement.setString(1, tableName);
				updated = statement.executeUpdate();
				statement.close();
				if (updated == 0) {
					// There was no row for tableName ---> create it
					sql = "INSERT INTO next_ids (tableName) VALUES (?)";
					statement = connection.prepareStatement(sql);
					statement.setString(1, tableName);
					if (statement.executeUpdate() != 1) {
						throw new DataAccessException("DATABASE ERROR: Couldn't create new nextid table");
					}
					statement.close();
					statement = connection.prepareStatement(rowRueckenSql);
					statement.setString(1, tableName);
					updated = statement.executeUpdate();
					statement.close();
				}
				if (updated == 0) {
					throw new DataAccessException("DATABASE ERROR: Sequence not found even after creating it.");
				}
			}
			statement = connection.prepareStatement(nextIdSql);
			statement.setString(1, tableName);
			rs = statement.executeQuery();
			if (rs.next())
				return rs.getInt("NextID");
			else
				throw new DataAccessException("DATABASE ERROR: Couldn't get nextid from sequence");

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataAccessException("DATABASE ERROR: " + sql, e);
		} finally {
			JdbcUtils.close(connection, statement, rs);
		}
	}

	protected void setMinNextId(String tableName, int newNextId) {
		Connection connection = null;
		ResultSet rs = null;
		PreparedStatement statement = null;
		try {
			synchronized (this) {
				connection = dataSource.getConnection();
				statement = connection.prepareStatement("SELECT nextId FROM next_ids WHERE tableName = ?");
				statement.setString(1, tableName);
				rs = statement.executeQuery();
				if (rs.next()) {
					statement.close();
					// The WHERE nextId < ? clause only ever raises the counter: with nextId 10,
					// asking for 7 leaves 10 and asking for 12 stores 12. Because nextSequenceId
					// increments before it reads, the next id handed out after storing 12 is 13.
					statement = connection.prepareStatement("UPDATE next_ids SET nextId = ? WHERE nextId < ? AND tableName = ?");
					statement.setInt(1, newNextId);
					statement.setInt(2, newNextId);
					statement.setString(3, tableName);
					statement.executeUpdate();
				} else {
					rs.close();
					statement.close();
					statement = connection.prepareStatement("INSERT INTO next_ids (tableName, nextId) VALUES (?, ?)");
					statement.setString(1, tableName);
					statement.setInt(2, newNextId);
					if (statement.executeUpdate() != 1) {
						throw new DataAccessException("DATABASE ERROR: Couldn't create new nextid table");
					}
				}
				statement.close();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataAccessException("DATABASE ERROR in setMinNextId.", e);
		} finally {
			JdbcUtils.close(connection, statement, rs);
		}
	}


	/**
	 * Gets the next value of the sequence "nextid".
	 *
	 * @return the next sequence value
	 */
	private int nextValueFromSequence() {
		// Selecting from the version table yields one row per table row, and only the first is
		// read; an empty version table ends in DataAccessException.
		String sql = "SELECT NEXT VALUE FOR nextid AS nextval FROM " + getVersionTable();
		QuietResultSet rs = null;
		try {
			rs = queryResultSet(sql);
			if (rs.next()) {
				return rs.getInt("nextval");
			} else {
				throw new DataAccessException("DATABASE ERROR: no next value " + sql);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataAccessException("DATABASE ERROR: " + sql, e);
		} finally {
			JdbcUtils.close(rs);
		}
	}

	/**
	 * Update store to given version. Note that version is only updated if the old version stored is not greater than new.
	 *
	 * @param version new store version
	 * @throws DataAccessException if store version cannot be updated
	 */
	protected int updateVersion(int version) {
		log.info("Updating store to version: {}.", version);
		Object[] params = {version, version};
		// The WHERE version <= ? clause never lowers the version: a stored 3 accepts 5 but rejects
		// 2. Anything other than exactly one updated row, including a second row in the table,
		// throws.
		if (update("UPDATE " + getVersionTable() + " SET version = ? WHERE version <= ?", params) != 1) {
			throw new DataAccessException("Failed to update store version: " + version);
		}
		return version;
	}

	protected boolean tableExists(String tableName) {
		Connection connection = null;
		ResultSet resultSet = null;
		boolean result = false;
		try {
			connection = dataSource.getConnection();
			DatabaseMetaData metaData = connection.getMetaData();
			// try the upper case name first, then the name as given
			resultSet = metaData.getTables(null, null, tableName.toUpperCase(Locale.ENGLISH), null);
			if (resultSet != null) {
				result = resultSet.next();
				resultSet.close();
			}
			if (!result) {
				resultSet = metaData.getTables(null, null, tableName, null);
				if (resultSet != null) {
					result = resultSet.next();
				}
			}

		} catch (SQLException e) {
			log.warn("Couldn't check table " + tableName, e);
		} finally {
			JdbcUtils.close(resultSet);
			JdbcUtils.close(connection);
		}
		return result;
	}

	/**
	 * Read the version from the version table; creates the table if it doesn't exist.
	 *
	 * @return the store version, or -1 if the version table had to be created
	 */
	protected int getVersionInternal() {
		// The -1 returned for a newly created table equals UNKNOWN_VERSION, so initializeStore
		// leaves this.version unchanged for that result.
		int storeVersion = -1;
		if (tableExists(getVersionTable())) {
			// read store version from db.
			storeVersion = readVersion();
		} else {
			log.info("Version table doesn't exist. Creating new table with initial version 1.");
			createVersionTable();
			// create version record.
			initVersionRow();
		}
		return storeVersion;
	}

	private int readVersion() {
		int result = 0;
		QuietResultSet rs = null;
		try {
			rs = queryResultSet("SELECT version FROM " + getVersionTable());
			if (rs != null && rs.next()) {
				result = rs.getInt("version");
			} else {
				// we allow table with no records by initing it
				result = initVersionRow();
			}
		} finally {
			JdbcUtils.close(rs);
		}
		return result;
	}

	private int initVersionRow() {
		Object[] params = {1};
		if (insert(getVersionTable(), "version", params) == 1) {
			return 1;
		}
		throw new DataAccessException("Couldn't initialize version table.");
	}

	protected void createVersionTable() {
		// allow the table to be empty, in case first insert fails.
		// @see {@link #readVersion}.
		if (databaseContext.getApplicationConfig().isMysql()) {
			// MySQL gets a plain CREATE TABLE because the CACHED keyword is used only for the
			// other databases.
			execute("CREATE TABLE " + getVersionTable() + " (version INTEGER)");
		} else {
			execute("CREATE CACHED TABLE " + getVersionTable() + " (version INTEGER)");
		}
	}

	/**
	 * Quotes a string.
	 *
	 * @param theString the string to be quoted
	 * @return the quoted string
	 */
	protected String quoteString(String theString) {
		// Inner quotes are doubled: O'Neil becomes 'O''Neil'. Null gives the unquoted NULL
		// literal.
		return ((theString == null) ? "NULL" : ("'" + theString.replaceAll("'", "''") + "'"));
	}

	/**
	 * Converts an Integer object to its sql-representation.
	 *
	 * @param theInteger the Integer to be converted
	 * @return the sql string representation of the object
	 */
	protected String integerToSql(Integer theInteger) {
		return ((theInteger == null) ? "NULL" : theInteger.toString());
	}

	/**
	 * Extracts the part in front of the first '.' in a string and returns the quoted string.
	 *
	 * @param theString source string
	 * @return quoted string
	 */
	protected String quoteNameBeforeDot(String theString) {
		// Precondition: the string contains a dot; "table.col" gives 'table'. Without a dot,
		// indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		return ((theString == null) ? "NULL" : ("'" + theString.substring(0, theString.indexOf('.')) + "'"));
	}

}
