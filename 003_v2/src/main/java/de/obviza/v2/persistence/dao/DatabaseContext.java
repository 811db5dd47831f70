/*
 * Builds and holds the persistence layer of one running application: it reads the application and
 * local configuration, checks the stored schema change-log ID against the oldest one this build
 * accepts, opens a data source for the configured database type and hands it to the setting, tag
 * and spell-checker DAOs. The user DAO and the practice services are not built here; they are set
 * afterwards through the setters, which DatabaseContextFactory.init does. Construction also
 * records the object as the process-wide instance. Later calls close, recover, reopen or shut down
 * the database, and many steps branch on whether the configuration names HSQL, H2 or another JDBC
 * database.
 */
package de.obviza.v2.persistence.dao;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.IntlTextTable;
import de.obviza.v2.config.ApplicationConfig;
import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.constant.Constant;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.logging.AuditLogger;
import de.obviza.v2.logging.NoopAuditLogger;
import de.obviza.v2.persistence.dao.card.SpellCheckerSettingDao;
import de.obviza.v2.service.DataSourceFactory;
import de.obviza.v2.service.PracticeReminderService;
import de.obviza.v2.service.PracticeService;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class DatabaseContext {
  private static final Logger logger = LoggerFactory
      .getLogger(DatabaseContext.class);

  /**
   * Static, so each new context overwrites the table loaded by the previous one, and
   * getIntlTextTable on any instance returns the latest.
   */
  private static IntlTextTable intlTextTable;

  /**
   * Set as the constructor's last step, so getInstance returns null until the first construction
   * completes and afterwards the most recently constructed context.
   */
  private static DatabaseContext instance;

  private String applicationConfigDirectory;

  private ApplicationConfig applicationConfig;

  private LocalConfig localConfig;

  private DataSource dataSource;

  /**
   * Assigned only by createPooledDataSource, so it stays null for H2 and HSQL and
   * closeConnectionPool then skips the pool close.
   */
  private ObjectPool connectionPool;

  private SubjectRepository subjectRepository;

  private UserDaoImpl userDao;

  private UserSettingDaoImpl userSettingDao;

  private TagDaoImpl tagDao;

  private SpellCheckerSettingDao spellCheckerSettingDao;

  private PracticeService practiceService;

  private PasswordResetService passwordResetService;

  private PracticeReminderService practiceReminderService;

  /**
   * Starts as a no-op logger, so callers can log before setAuditLogger is ever called.
   */
  private AuditLogger auditLogger = new NoopAuditLogger();

  private ApplicationOptionDao applicationOptionDao = new ApplicationOptionDao();

  /**
   * Creates the database context.
   * 
   * @param applicationDirectory
   *          directory containing the application configuration
   */
  public DatabaseContext(String applicationDirectory) {

    // The loading dialog is shown before any configuration or database is opened; the constructor
    // does not hide it.
    LoadingProgress lp = LoadingProgress.getInstance();
    lp.show("progress.app.title", "progress.app.opendb", false);

    // Must come first, because every database-type check below reads applicationConfig.
    loadApplicationConfig(applicationDirectory);

    intlTextTable = IntlTextTable.load("translations.csv");

    String localConfigFilename = new File(
        ApplicationProperties.getAllUsersApplicationData(),
        "config.xml").getPath();
    localConfig = new LocalConfig(localConfigFilename);

    // Example: with a minimum compatible ID of N, a stored N+1 aborts start-up with
    // ApplicationException. A stored 0 means no ID was recorded yet, so N is written and saved.
    // Any value from 1 to N passes unchanged.
    int databaseVersion = localConfig.getDatabaseChangeLogID();
    if (databaseVersion > UserDaoImpl.getMinCompatibleDatabaseChangeLogId()) {
      throw new ApplicationException(
          new IllegalStateException(
              MessageFormat
                  .format(
                      "Database was upgraded to newer version {0} and is no longer compatible with current downgraded application with database version under: {1}. Update to latest application version.",
                      databaseVersion,
                      localConfig.getActualDatabaseDirectory())));

    } else if (databaseVersion == 0) {
      localConfig
          .setDatabaseChangeLogID(UserDaoImpl
              .getMinCompatibleDatabaseChangeLogId());
      localConfig.save();
    }

    // These DAOs must exist before initDataSource runs, because setDataSource pushes the new data
    // source into them.
    userSettingDao = new UserSettingDaoImpl();
    tagDao = new TagDaoImpl();
    spellCheckerSettingDao = new SpellCheckerSettingJdbcDao();

    // Open common database.
    if (!applicationConfig.isHsql()) {
      // For HSQL the dataSource field is still null after this step.
      initDataSource();
    } else {
      // handled in UserDaoImpl
    }
    if (applicationConfig.isH2()) {
      // Only H2 gets a test connection at start-up; a failure there triggers one recovery attempt.
      verifyConnection();
    }

    subjectRepository = new SubjectRepository(applicationDirectory);

    instance = this;
  }

  public static DatabaseContext getInstance() {
    return instance;
  }

  /**
   * Consumes a pending reset flag by deleting the H2 files first, then opens one test connection.
   * If that throws, it closes the store, deletes the H2 files, rebuilds the data source and tests
   * once more. A second failure propagates out of the constructor.
   */
  private void verifyConnection() {
    try {
      if (Constant.DATABASE_RESET_FLAG_FILE.exists()) {
        deleteH2Files();
        Constant.DATABASE_RESET_FLAG_FILE.delete();
      }
      testFirstConnection();
    } catch (ApplicationException ex) {
      logger.warn("Could not test connection. Trying to recover...", ex);
      closeDatabaseWithRetry();
      deleteH2Files();
      initDataSource();
      testFirstConnection();
    }
  }

  /**
   * Loads the JDBC driver, then builds the data source for the configured type: a DBCP pool for
   * MySQL, or for H2 a plain data source after legacy files in the h2 folder are migrated. For any
   * other type the field keeps its previous value, which is still handed to the DAOs.
   */
  public void initDataSource() {
    loadDriver();
    if (applicationConfig.isMysql()) {
      dataSource = createPooledDataSource();
    } else if (applicationConfig.isH2()) {
      File dataFolder = new File(localConfig.getActualDatabaseDirectory(),
          "h2");
      H2Migrate.migrate(dataFolder.getPath());
      dataSource = DataSourceFactory.createDataSource(getConnectionUrl());
    }
    setDataSource(dataSource);
  }

  /**
   * Creates a DBCP pool capped at the configured connection count. It blocks without timeout when
   * every connection is out, and it validates connections when they are lent and when they are
   * returned.
   */
  private DataSource createPooledDataSource() {
    String connectUri = getConnectionUrl();
    logger.info("Opening persistent connection pool...");
    ObjectPool connectionPool = new GenericObjectPool(null);
    ((GenericObjectPool) connectionPool).setMaxActive(applicationConfig
        .getDatabaseMaxConnections());
    ((GenericObjectPool) connectionPool).setMaxIdle(-1); // no maximum
    ((GenericObjectPool) connectionPool).setMaxWait(-1L); // unlimited wait
    ((GenericObjectPool) connectionPool).setMinEvictableIdleTimeMillis(1000L); // free
    // after
    // idle
    // for
    // a
    // second
    ((GenericObjectPool) connectionPool).setNumTestsPerEvictionRun(-5);
    ((GenericObjectPool) connectionPool).setTestOnBorrow(true);
    ((GenericObjectPool) connectionPool).setTestOnReturn(true);
    ((GenericObjectPool) connectionPool).setTestWhileIdle(true);
    ((GenericObjectPool) connectionPool).setTimeBetweenEvictionRunsMillis(-1L); // disabled
    ((GenericObjectPool) connectionPool)
        .setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK); // block
                                                                         // when
                                                                         // maximum
                                                                         // should
                                                                         // be
                                                                         // reached

    String username = applicationConfig.getDatabaseUserName();
    String password = applicationConfig.getDatabasePassword();
    DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(
        connectUri, username, password);
    // Never read afterwards, because its constructor registers itself as the pool's object
    // factory; without this line the pool could not create connections. The last two arguments
    // turn default read-only off and default auto-commit on.
    PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(
        connectionFactory, connectionPool, null, null, false, true);
    DataSource dataSource = new PoolingDataSource(connectionPool);

    // The pool is stored along with the source so that closeConnectionPool can close it later.
    this.dataSource = dataSource;
    this.connectionPool = connectionPool;
    return dataSource;
  }

  /** Loads the specified class. */
  protected void loadDriver() {
    // A missing driver class is only logged, and start-up continues.
    String driverClassName = getDriverClassName();
    try {
      Class.forName(driverClassName);
    } catch (ClassNotFoundException e) {
      logger.error("Failed to load driver " + driverClassName, e);
    }
  }

  /**
   * Removes the index, numbered log, trace and lock files of the H2 store in the local database
   * folder while keeping the other files. Does nothing if the folder is missing.
   */
  public void deleteH2Files() {
    File dataFolder = new File(localConfig.getActualDatabaseDirectory(),
        "h2");
    if (!dataFolder.exists()) {
      return;
    }
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return Pattern.matches("phase6\\.(index|\\d*?.log|trace|lock)\\.db",
            name);
      }
    };
    for (File toRemove : dataFolder.listFiles(filter)) {
      toRemove.delete();
    }
  }

  /**
   * Opens and immediately releases one connection, logging how long it took, and turns failures
   * into ApplicationException so that verifyConnection can catch them.
   */
  private void testFirstConnection() {
    Connection connection = null;
    try {
      logger.debug("Testing database connection...");
      long start = System.currentTimeMillis();
      connection = dataSource.getConnection();
      logger.info("Intialized first database connection in {} ms.",
          System.currentTimeMillis() - start);
    } catch (SQLException e) {
      int errorCode = e.getErrorCode();
      // The three listed vendor codes get the in-use-or-locked message; every other SQLException
      // gets the generic one.
      if (errorCode == 90025 || errorCode == 90020 || errorCode == 90067) {
        throw new ApplicationException(
            "Database already in use, locked by another process or can not delete file *.log.db.",
            e);
      } else {
        throw new ApplicationException("Unknown database intialization error.",
            e);
      }
    } catch (OutOfMemoryError e) {
      // An OutOfMemoryError while opening is also mapped to ApplicationException, so it too leads
      // to the recovery path in verifyConnection.
      throw new ApplicationException(
          "Database were not properly closed and and got corrupted.", e);
    } finally {
      JdbcUtils.closeQuietly(connection);
    }
  }

  /**
   * Passes the data source to the three DAOs made in the constructor. The spell-checker DAO is
   * typed by its interface, so it is cast to JdbcDaoSupport here.
   */
  private void setDataSource(DataSource dataSource) {
    userSettingDao.setDataSource(dataSource);
    tagDao.setDataSource(dataSource);
    ((JdbcDaoSupport) spellCheckerSettingDao).setDataSource(dataSource);
  }

  /**
   * Shuts down in a fixed order: the reminder file is written while the database is still
   * readable, then the user DAO is shut down, then the MySQL pool is closed, and the local
   * configuration is saved last. Each later step catches its own error, so one failure is logged
   * without skipping the rest. The reminder step needs the service set by
   * DatabaseContextFactory.init.
   */
  public void shutdown() {
    logger.info("Closing application");

    // the due counts the program leaves behind, while the database is still open
    practiceReminderService.writeReminderFile();

    try {
      userDao.shutdown();
    } catch (ApplicationException e) {
      logger.error("Error cleaning up common database.", e);
    }

    // Only the MySQL branch closes the connection pool here.
    if (applicationConfig.isMysql()) {
      try {
        closeConnectionPool();
      } catch (Exception e) {
        logger.error("Error closing database.", e);
      }
    }

    // save local config
    try {
      localConfig.save();
    } catch (ApplicationException e) {
      logger.error("Error saving local config file." + localConfig.getFilename(),
          e);
    }
  }

  /**
   * Remembers the directory so that DatabaseContextFactory.createFromExisting can build a new
   * context from it.
   */
  private void loadApplicationConfig(String applicationConfigDirectory) {
    this.applicationConfigDirectory = applicationConfigDirectory;

    String filename = new File(applicationConfigDirectory,
        "application.xml").getPath();

    applicationConfig = new ApplicationConfig(filename);

  }

  /**
   * Get applicationConfig attribute.
   * 
   * @return applicationConfig
   */
  public ApplicationConfig getApplicationConfig() {
    return applicationConfig;
  }

  /**
   * Get subjectRepository attribute.
   * 
   * @return subjectRepository
   */
  public SubjectRepository getSubjectRepository() {
    return subjectRepository;
  }

  /**
   * Get userDao attribute.
   * 
   * @return userDao
   */
  public UserDaoImpl getUserDao() {
    return userDao;
  }

  /**
   * Set userDao.
   * 
   * @param userDao
   *          the user dao
   */
  public void setUserDao(UserDaoImpl userDao) {
    this.userDao = userDao;
    userDao.closeDataStore();
  }

  /**
   * Get userSettingDao attribute.
   * 
   * @return userSettingDao
   */
  public UserSettingDaoImpl getUserSettingDao() {
    return userSettingDao;
  }

  /**
   * Set userSettingDao.
   * 
   * @param userSettingDao
   *          the user setting dao
   */
  public void setUserSettingDao(UserSettingDaoImpl userSettingDao) {
    this.userSettingDao = userSettingDao;
  }

  /**
   * Get practiceService attribute.
   * 
   * @return practiceService
   */
  public PracticeService getPracticeService() {
    return practiceService;
  }

  /**
   * Set practiceService.
   * 
   * @param practiceService
   *          the practice service
   */
  public void setPracticeService(PracticeService practiceService) {
    this.practiceService = practiceService;
  }

  public PasswordResetService getPasswordResetService() {
    // Created on first request and reused afterwards; it reads the user DAO and the configuration
    // through this context.
    if (passwordResetService == null) {
      passwordResetService = new PasswordResetService(this);
    }
    return passwordResetService;
  }

  /**
   * Get practiceReminderService attribute.
   * 
   * @return practiceReminderService
   */
  public PracticeReminderService getPracticeReminderService() {
    return practiceReminderService;
  }

  /**
   * Set practiceReminderService.
   * 
   * @param reminderService
   *          the practice reminder service
   */
  public void setReminderService(PracticeReminderService reminderService) {
    this.practiceReminderService = reminderService;
  }

  public ApplicationOptionDao getApplicationOptionDao() {
    return applicationOptionDao;
  }

  public AuditLogger getAuditLogger() {
    return auditLogger;
  }

  public void setAuditLogger(AuditLogger auditLogger) {
    this.auditLogger = auditLogger;
  }

  /**
   * Get tagDao attribute.
   * 
   * @return tagDao
   */
  public TagDaoImpl getTagDao() {
    return tagDao;
  }

  /**
   * Get spellCheckerSettingDao attribute.
   * 
   * @return spellCheckerSettingDao
   */
  public SpellCheckerSettingDao getSpellCheckerSettingDao() {
    return spellCheckerSettingDao;
  }

  /**
   * Get intlTextTable attribute.
   * 
   * @return intlTextTable
   */
  public IntlTextTable getIntlTextTable() {
    return intlTextTable;
  }

  public String getApplicationConfigDirectory() {
    return applicationConfigDirectory;
  }

  /**
   * Returns null for HSQL, the configured URL for databases other than H2, and for H2 a URL built
   * from the local database directory. For H2 it also sets two H2 system properties on every call,
   * so they are in place before the data source connects.
   */
  public String getConnectionUrl() {
    String result = null;
    if (applicationConfig.isHsql()) {
      // Is handled in UserDaoImpl
    } else if (applicationConfig.isH2()) {
      result = "jdbc:h2:" + localConfig.getActualDatabaseDirectory()
          + File.separatorChar + "h2";
      // Logged before credentials and options are appended, so the log shows only the path part.
      logger.info("Connection URL: {}.", result);
      result += File.separatorChar + "phase6;user=sa;password=p6P";
      // Adds H2's automatic mixed mode when the system property read here is true, which lets
      // other processes open the same database.
      if (BooleanUtils.toBoolean(System.getProperty("phase6.db.server"))) {
        result += ";auto_server=true";
      }
      // A close delay of -1 keeps the H2 database open after its last connection closes;
      // closeConnectionPool resets it to 0 before closing.
      result += ";db_close_delay=-1";
      result += ";database_event_listener='de.obviza.v2.database.H2DatabaseEventListener'";
      System.setProperty("h2.reuseSpaceQuickly", "false");
      System.setProperty("h2.aliasColumnName", "true");
    } else {
      result = applicationConfig.getDatabaseUrl();
      logger.info("ConnectionUrl: {}.", result);
    }
    return result;
  }

  /**
   * HSQL and H2 use fixed driver classes; any other type takes the class name from the application
   * configuration.
   */
  public String getDriverClassName() {
    String result = null;
    if (applicationConfig.isHsql()) {
      result = "org.hsqldb.jdbcDriver";
    } else if (applicationConfig.isH2()) {
      result = "org.h2.Driver";
    } else {
      result = applicationConfig.getDatabaseDriverClass();
    }
    return result;
  }

  /**
   * For H2, repeats close-and-check up to 20 times until the lock file is gone. Between tries it
   * deletes the lock file and sleeps 1000·i ms: 0 ms, then 1 s, 2 s and so on, for at most 190 s
   * in all. Other types are closed once. The method returns without error even if the lock file is
   * still there after the last try.
   */
  public void closeDatabaseWithRetry() {
    if (applicationConfig.isH2()) {
      int retryCount = 20;
      for (int i = 0; i < retryCount; i++) {
        closeConnectionPool();
        File lockFile = new File(localConfig.getActualDatabaseDirectory()
            + File.separatorChar
            + "h2", "phase6.lock.db");
        // A missing lock file means H2 has finished closing the database.
        if (!lockFile.exists()) {
          // shutdown executed
          return;
        }
        lockFile.delete();
        try {
          logger.warn(
              "Could not close database trying again in {} ms...", i);
          Thread.sleep(1000 * i);
        } catch (InterruptedException e1) {
          // ignore
        }
        // careful: this will check a new connection from dataSource
        closeConnectionPool();
      }
    } else {
      closeConnectionPool();
    }
  }

  public void closeConnectionPool() {
    logger.info("Closing persistent connection pool...");

    // Setting the close delay to 0 makes H2 close the database once this connection and all others
    // are released, undoing the -1 set in the connection URL.
    if (applicationConfig.isH2()) {
      Connection connection = null;
      Statement statement = null;
      try {
        connection = dataSource.getConnection();
        statement = connection.createStatement();
        statement.execute("SET DB_CLOSE_DELAY 0");
      } catch (SQLException e) {
        logger.error("Could not shutdown H2 database.", e);
      } finally {
        JdbcUtils.closeQuietly(connection, statement);
      }
    }

    if (false && applicationConfig.isHsql()) {
      Connection connection = null;
      Statement statement = null;
      try {
        connection = dataSource.getConnection();
        statement = connection.createStatement();
        statement.execute("SHUTDOWN");
      } catch (SQLException e) {
        logger.error("Could not shutdown HSQL database.", e);
      } finally {
        JdbcUtils.closeQuietly(connection, statement);
      }
    }

    try {
      // From here on, errors are logged and not thrown, so callers such as reconnect go on.
      if (userDao != null) {
        userDao.closeDataStore();
      }

      if (connectionPool != null) {
        connectionPool.close();
        logger.info("Persistent connection pool closed.");
      }
      // Covers a data source of type BasicDataSource, which the pooled MySQL path does not
      // produce.
      if (dataSource instanceof BasicDataSource) {
        ((BasicDataSource) dataSource).close();
      }
    } catch (Exception e) {
      logger.error("Cannot close database connection pool.", e);
    }
  }

  /**
   * Opens the data source and the common database anew, e.g. after a database
   * error.
   */
  public void reconnect() {
    // Re-creates the data source only for types other than HSQL. DatabaseContextFactory.init then
    // builds a fresh user DAO and fresh practice and reminder services on this same context.
    closeConnectionPool();
    if (!applicationConfig.isHsql()) {
      initDataSource();
    }
    DatabaseContextFactory.init(this);
  }

  /**
   * Does the same reset-flag handling as verifyConnection, but closes the database first so its
   * files are released before deletion. The flag is removed only after the files are gone.
   */
  public void deleteStaleH2Files() {
    if (Constant.DATABASE_RESET_FLAG_FILE.exists()) {
      closeDatabaseWithRetry();
      deleteH2Files();
      Constant.DATABASE_RESET_FLAG_FILE.delete();
    }
  }

  /**
   * Get dataSource attribute.
   * 
   * @return dataSource
   */
  public DataSource getDataSource() {
    return dataSource;
  }
   
  /**
   * Get localConfig attribute.
   * 
   * @return localConfig
   */
  public LocalConfig getLocalConfig() {
    return localConfig;
  }
}
