/*
 * Builds and holds the database layer at startup: the constructor reads application.xml and
 * config.xml, rejects a database whose change-log id is newer than this build supports, and
 * creates the DAOs. It then opens a data source for MySQL (pooled) or H2 (migrated first, then
 * checked and self-repaired), and publishes itself as the static instance last. Other code reaches
 * DAOs, services, configs and the data source through getters on that instance. Shutdown runs
 * through closeApplication, which cleans up the user DAO, closes the pool for MySQL and saves
 * config.xml. H2 recovery and unlocking reuse closeConnectionPool, which tells H2 to close the
 * database once its connections are released.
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

    private static final Logger logger = LoggerFactory.getLogger(DatabaseContext.class);

    /**
     * Static, so each newly constructed context overwrites the table loaded by the previous one;
     * getIntlTextTable reads it through any instance.
     */
    private static IntlTextTable translations;

    /**
     * Assigned only as the very last constructor step, so getInstance returns null, or the
     * previous context, while a constructor is still running or after one has thrown.
     */
    private static DatabaseContext instance;

    private String applicationConfigDirectory;

    private ApplicationConfig applicationConfig;

    private LocalConfig localConfig;

    private DataSource dataSource;
    /**
     * Set only when the MySQL pooling path runs; for H2 it stays null and closeConnectionPool
     * skips closing it.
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
     * Starts as a no-op logger, so getAuditLogger has a usable value before setAuditLogger is ever
     * called.
     */
    private AuditLogger auditLogger = new NoopAuditLogger();

    public DatabaseContext(String applicationConfigDirectory) {
        LoadingProgress.getInstance().showProgress("progress.app.title", "progress.app.opendb", false);

        // load application.xml
        loadApplicationConfig(applicationConfigDirectory);

        // load translation tables
        translations = IntlTextTable.load("translations.csv");

        // load config.xml
        String filename = new File(ApplicationProperties.getAllUsersApplicationData(), "config.xml").getPath();
        localConfig = new LocalConfig(filename);

        // version checking
        int dbchangelog = localConfig.getDatabaseChangeLogID();
        int minDbchangelog = UserDaoImpl.getMinCompatibleDatabaseChangeLogId(); // for current app version
        // A stored id above the minimum means a newer build already migrated this data; for
        // example, stored 120 with minimum 100 aborts startup here, while equal or lower ids pass.
        if (dbchangelog > minDbchangelog) {
            throw new ApplicationException(new IllegalStateException(MessageFormat.format(
                    "Database was upgraded to newer version {0} and is no longer compatible with current downgraded application with database version under: {1}. Update to latest application version.",
                    dbchangelog, localConfig.getActualDatabaseDirectory())));
        } else if (dbchangelog == 0) {
            // Zero marks a config that never recorded an id, so the minimum is written and saved
            // right away.
            localConfig.setDatabaseChangeLogID(minDbchangelog);
            localConfig.save();
        }

        // user setting
        userSettingDao = new UserSettingDaoImpl();
        // The DAOs must exist before initDataSource, because setDataSource hands the new data
        // source to each of them.
        tagDao = new TagDaoImpl();
        spellCheckerSettingDao = new SpellCheckerSettingJdbcDao();

        // HSQL gets no data source here, so dataSource stays null for it.
        if (!applicationConfig.isHsql()) {
            initDataSource();
        }

        // self repair
        if (applicationConfig.isH2()) {
            // Runs after initDataSource because the connection test uses dataSource; if the retry
            // inside also fails, its ApplicationException escapes and aborts construction.
            ensureDatabaseReady();
        }

        // subject repository
        subjectRepository = new SubjectRepository(applicationConfigDirectory);

        instance = this;
    }

    public static DatabaseContext getInstance() {
        return instance;
    }

    private void ensureDatabaseReady() {
        try {
            // A recovery flag left from an earlier run forces deleting the H2 side files and the
            // flag before the first test.
            if (Constant.DATABASE_RECOVERY_FLAG_FILE.exists()) {
                deleteDatabaseFiles();
                Constant.DATABASE_RECOVERY_FLAG_FILE.delete();
            }

            //first test creation
            testFirstConnection();
        } catch (ApplicationException e) {
            // Recovery path: release the lock, delete the side files, and test once more, this
            // time without catching the failure.
            logger.warn("Could not test connection. Trying to recover...", e);
            unlockDatabase();
            deleteDatabaseFiles();
            testFirstConnection();
        }
    }

    public void initDataSource() {
        // A missing driver class is only logged, so the data source is still built and the failure
        // surfaces later when a connection is opened.
        loadDriver();

        if (applicationConfig.isMysql()) {
            dataSource = createPoolingDataSource();
        } else if (applicationConfig.isH2()) {
            // construct new path to database folder
            File h2Path = new File(localConfig.getActualDatabaseDirectory(), "h2");
            // perform database migration if necessary
            H2Migrate.migrate(h2Path.getPath());
            // Migration of the h2 folder has to finish before this data source opens the same
            // path; database types other than MySQL and H2 leave dataSource unchanged.
            dataSource = DataSourceFactory.createDataSource(h2Path.getPath());
        }
        // Hands whatever dataSource now holds to the user setting, tag and spell checker DAOs.
        setDataSource(dataSource);
    }

    /**
     * Creates a data source backed by a connection pool.
     */
    private DataSource createPoolingDataSource() {
        // For MySQL this is the URL taken from application.xml.
        String connectionUrl = getConnectionUrl();

        logger.info("Opening persistent connection pool...");
        // create an object pool
        GenericObjectPool pool = new GenericObjectPool(null);
        // set maximum number of connections
        pool.setMaxActive(applicationConfig.getDatabaseMaxConnections());
        // the maximum number of idle connections in the pool (unlimited given by -1)
        pool.setMaxIdle(-1);
        // the maximum time to wait (-1 blocks indefinitely) for a connection from the pool
        pool.setMaxWait(-1);
        // The evictor thread is disabled further down, so this idle time and the eviction test
        // settings only apply to eviction runs started explicitly on the pool.
        pool.setMinEvictableIdleTimeMillis(1000);
        pool.setNumTestsPerEvictionRun(-5); // a fifth of the idle connections per run
        pool.setTestOnBorrow(true); // make sure we always have an uncorrupt connection in case of connection from idle pool
        pool.setTestOnReturn(true); // make sure connection are always good
        pool.setTestWhileIdle(true);
        pool.setTimeBetweenEvictionRunsMillis(-1); // no idle evictor thread
        pool.setWhenExhaustedAction((byte) 1); // block when pool runs empty

        // create a connection factory
        String dbUsername = applicationConfig.getDatabaseUserName();
        String dbPasword = applicationConfig.getDatabasePassword();
        // DriverManager resolves this URL with the driver class that loadDriver registered. The
        // PoolableConnectionFactory built next registers itself as the pool's factory in its own
        // constructor, which is why its reference is not kept; its arguments set no validation
        // query, read-write access and auto-commit on.
        DriverManagerConnectionFactory factory = new DriverManagerConnectionFactory(connectionUrl, dbUsername, dbPasword);
        // create a connection factory used to create JDBC connections
        new PoolableConnectionFactory(factory, pool, null, null, false, true);
        // data source backed by the pool
        dataSource = new PoolingDataSource(pool);
        // Kept so closeConnectionPool can close the pool; the PoolingDataSource is only ever used
        // through the DataSource interface.
        connectionPool = pool;

        return dataSource;
    }

    protected void loadDriver() {
        // HSQL and H2 use fixed driver names; any other type takes the driver class from
        // application.xml.
        String driverClassName = getDriverClassName();
        try {
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            logger.error("Failed to load driver " + driverClassName, e);
        }
    }

    public void deleteDatabaseFiles() {

        // Only the h2 subfolder under the actual database directory is touched; if it does not
        // exist there is nothing to delete.
        File file = new File(localConfig.getActualDatabaseDirectory(), "h2");
        if (!file.exists()) {
            return;
        }

        File[] files = file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Matches index, trace, lock and numbered log files ending in .db; files that do
                // not fit this pattern, such as the main data file, stay in place.
                return Pattern.matches("phase6\\.(index|\\d*?.log|trace|lock)\\.db", name);
            }
        });
        for (File f : files) {
            f.delete();
        }
    }

    private void testFirstConnection() {
        Connection connection = null;
        try {
            logger.debug("Testing database connection...");
            long testTime = System.currentTimeMillis();
            // Opening a connection is the whole test; it is closed again in the finally block.
            connection = dataSource.getConnection();
            logger.info("Intialized first database connection in {} ms.", System.currentTimeMillis() - testTime);
        } catch (SQLException e) {
            int errorCode = e.getErrorCode();
            // These three error codes are reported as the database being in use or locked, which
            // ensureDatabaseReady answers by unlocking and deleting side files.
            if (errorCode == 90020 || errorCode == 90025 || errorCode == 90067) {
                throw new ApplicationException(
                        "Database already in use, locked by another process or can not delete file *.log.db.", e);
            }
            throw new ApplicationException("Unknown database intialization error.", e);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError while opening is treated as a sign of an improperly closed,
            // corrupted database, so it becomes an ApplicationException and enters the same
            // recovery path.
            throw new ApplicationException("Database were not properly closed and and got corrupted.", e);
        } finally {
            JdbcUtils.closeConnection(connection);
        }
    }

    private void setDataSource(DataSource dataSource) {
        userSettingDao.setDataSource(dataSource);
        // The spell checker DAO is held by its interface type and cast below, so any replacement
        // implementation must extend JdbcDaoSupport or this throws ClassCastException.
        tagDao.setDataSource(dataSource);
        ((JdbcDaoSupport) spellCheckerSettingDao).setDataSource(dataSource);
    }

    public void closeApplication() {
        logger.info("Closing application");

        // clean up common
        try {
            // Each shutdown step has its own try block, so a failing cleanup still lets the pool
            // close and config.xml be saved.
            userDao.cleanUp();
        } catch (ApplicationException e) {
            logger.error("Error cleaning up common database.", e);
        }

        // Only MySQL owns a pool that needs closing here; H2 is not shut down by this method.
        if (applicationConfig.isMysql()) {
            try {
                closeConnectionPool();
            } catch (Exception e) {
                logger.error("Error closing database.", e);
            }
        }

        // save config
        try {
            localConfig.save();
        } catch (ApplicationException e) {
            logger.error("Error saving local config file." + localConfig.getFilename(), e);
        }
    }

    private void loadApplicationConfig(String applicationConfigDirectory) {
        this.applicationConfigDirectory = applicationConfigDirectory;
        String filename = new File(applicationConfigDirectory, "application.xml").getPath();
        // application.xml is read from the directory given to the constructor, while config.xml
        // comes from the all-users application data folder.
        applicationConfig = new ApplicationConfig(filename);
    }



    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public SubjectRepository getSubjectRepository() {
        return subjectRepository;
    }

    public UserDaoImpl getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDaoImpl userDao) {
        this.userDao = userDao;
        // Every newly set user DAO is reset at once, the same call closeConnectionPool makes on
        // the current one.
        userDao.reset();
    }

    public UserSettingDaoImpl getUserSettingDao() {
        return userSettingDao;
    }

    public void setUserSettingDao(UserSettingDaoImpl userSettingDao) {
        this.userSettingDao = userSettingDao;
    }

    public PracticeService getPracticeService() {
        return practiceService;
    }

    public void setPracticeService(PracticeService practiceService) {
        this.practiceService = practiceService;
    }



    public PasswordResetService getPasswordResetService() {
        // Created lazily on the first request with this context and reused on every later call.
        if (passwordResetService == null) {
            passwordResetService = new PasswordResetService(this);
        }
        return passwordResetService;
    }

    public PracticeReminderService getPracticeReminderService() {
        return practiceReminderService;
    }

    public void setReminderService(PracticeReminderService practiceReminderService) {
        this.practiceReminderService = practiceReminderService;
    }

    public AuditLogger getAuditLogger() {
        return auditLogger;
    }

    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    public TagDaoImpl getTagDao() {
        return tagDao;
    }

    public SpellCheckerSettingDao getSpellCheckerSettingDao() {
        return spellCheckerSettingDao;
    }

    public IntlTextTable getIntlTextTable() {
        return translations;
    }

    public String getApplicationConfigDirectory() {
        return applicationConfigDirectory;
    }

    public String getConnectionUrl() {
        // HSQL
        Object o = null;

        // For HSQL the method returns null and builds no URL.
        if(applicationConfig.isHsql()) return (String) o;

        String connectionUrl;
        if (applicationConfig.isH2()) {
            // Logged before the user, password and options are appended, so this log line carries
            // no credentials.
            connectionUrl = "jdbc:h2:" + localConfig.getActualDatabaseDirectory() + File.separatorChar + "h2";
            logger.info("Connection URL: {}.", connectionUrl);

            connectionUrl += File.separatorChar + "phase6;user=sa;password=p6P";

            // When the system property read here is true, auto_server=true is appended so H2 can
            // serve the same database file to further processes.
            if (BooleanUtils.toBoolean(System.getProperty("phase6.db.server"))) {
                connectionUrl += ";auto_server=true";
            }
            // db_close_delay=-1 keeps the H2 database open until the JVM ends, even with no open
            // connections; closeConnectionPool resets it to 0 at shutdown.
            connectionUrl += ";db_close_delay=-1";

            connectionUrl += ";database_event_listener='de.obviza.v2.database.H2DatabaseEventListener'";
            // These H2 settings are JVM-wide system properties, set as a side effect of building
            // the URL.
            System.setProperty("h2.reuseSpaceQuickly", "false");

            System.setProperty("h2.aliasColumnName", "true");
        } else {
            connectionUrl = applicationConfig.getDatabaseUrl();
            logger.info("ConnectionUrl: {}.", connectionUrl);
        }

        return connectionUrl;
    }

    public String getDriverClassName() {
        if (applicationConfig.isHsql()) {
            return "org.hsqldb.jdbcDriver";
        }
        if (applicationConfig.isH2()) {
            return "org.h2.Driver";
        }
        return applicationConfig.getDatabaseDriverClass();
    }

    public void unlockDatabase() {
        if (applicationConfig.isH2()) {

            // Each attempt closes the pool, stops if the lock file is gone, and otherwise deletes
            // it and waits currentTry seconds: 0 s, then 1 s, 2 s, up to 19 s, about 190 s in
            // total across 20 tries in the worst case.
            int maxAttempts = 20;
            for (int currentTry = 0; currentTry < maxAttempts; currentTry++) {
                closeConnectionPool();
                File file = new File(localConfig.getActualDatabaseDirectory() + File.separatorChar + "h2",
                        "phase6.lock.db");
                if (!file.exists()) {
                    return;
                }
                file.delete();
                try {
                    logger.warn("Could not close database trying again in {} ms...", currentTry);
                    Thread.sleep(1000 * currentTry);
                } catch (InterruptedException e) {
                }
                closeConnectionPool();
            }
        } else {
            // Non-H2 databases get a single pool close with no lock file handling.
            closeConnectionPool();
        }
    }

    public void closeConnectionPool() {
        logger.info("Closing persistent connection pool...");

        if (applicationConfig.isH2()) {
        }

        if (applicationConfig.isH2()) {
            Statement statement = null;
            Connection connection = null;
            try {
                connection = dataSource.getConnection();
                statement = connection.createStatement();
                // With the delay at 0, H2 closes the database once its connections are released;
                // this connection is released in the finally block.
                statement.execute("SET DB_CLOSE_DELAY 0");
            } catch (SQLException e) {
                logger.error("Could not shutdown H2 database.", e);
            } finally {
                JdbcUtils.closeAll(connection, statement);
            }
        }

        if (false && applicationConfig.isHsql()) {

            Statement statement = null;
            Connection connection = null;
            try {
                connection = dataSource.getConnection();
                statement = connection.createStatement();
                statement.execute("SHUTDOWN");
            } catch (SQLException e) {
                logger.error("Could not shutdown HSQL database.", e);
            } finally {
                JdbcUtils.closeAll(connection, statement);
            }
        }

        // close driver
        try {
            if (userDao != null) {
                // The user DAO is reset on every close, for H2 and MySQL alike, before the pool
                // itself is closed.
                userDao.reset();
            }

            if (connectionPool != null) {
                // connectionPool is non-null only after the MySQL pooling path has run.
                connectionPool.close();
                logger.info("Persistent connection pool closed.");
            }
        } catch (Exception e) {
            logger.error("Cannot close database connection pool.", e);
        }
    }

    public void recoverStaleDatabase() {
        // Unlike ensureDatabaseReady, this unlocks before deleting files, so it can run while the
        // database is open; without the flag file it does nothing.
        if (Constant.DATABASE_RECOVERY_FLAG_FILE.exists()) {
            unlockDatabase();
            deleteDatabaseFiles();
            Constant.DATABASE_RECOVERY_FLAG_FILE.delete();
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public LocalConfig getLocalConfig() {
        return localConfig;
    }

}
