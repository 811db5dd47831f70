/*
 * Manages the main user database: it brings the schema from any earlier change-log version up to
 * 52, then loads shared settings, default phases and a cached map of users, and serves user
 * creation, lookup, authentication, password and admin changes and deletion. The upgrade chain in
 * upgradeDatabase compares the stored version with each step number in ascending order and calls
 * that step, which returns the new number from updateVersion, so each step runs once and in order.
 * After the chain it checks and rewrites the minimum compatible version, then loads default
 * phases, settings and users. User lookups go through readUser, readUserRow and loadUserPhases,
 * while the in-memory user map is rebuilt by loadUsers after each write.
 */
package de.obviza.v2.persistence.dao;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.comparator.UserComparator;
import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.config.Edition;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.Phase;
import de.obviza.v2.model.UserSettingsHsql2H2Migrate;
import de.obviza.v2.model.user.User;
import de.obviza.v2.service.SyncService;
import de.obviza.v2.web.listener.SessionListener;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDaoImpl extends BaseGenericDao {

    /**
     * Legacy version numbers used by the pre-18 steps; the chain compares against them exactly as
     * it does against the plain integers used later.
     */
    @Deprecated
    public static final int VERSION_1 = 1;

    @Deprecated
    public static final int VERSION_2 = 2;

    @Deprecated
    public static final int VERSION_3 = 3;

    @Deprecated
    public static final int VERSION_4 = 4;

    private static final Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

    /**
     * Subfolder appended to the database directory when the second constructor opens an HSQL
     * store, which is how upgradeToVersion19 reaches the old common database.
     */
    private static final String COMMON_DIRECTORY = "common";

    /**
     * Shared default phase durations keyed 1..n without gaps; saveDefaultPhases,
     * getDefaultPhasesDeepClone and restoreDefaultPhases all walk keys 1 to size(), so the keys
     * must stay contiguous. The field is replaced, not only mutated, by setDefaultPhases,
     * loadDefaultPhases and the setup steps.
     */
    private Map<Integer, Phase> defaultPhases = new HashMap<>();

    /**
     * Cached copy of settings.AskForLanguage; it stays at its initial true when loadSettings finds
     * no settings row and inserts one.
     */
    private boolean askForLanguage = true;

    /**
     * Cache of users by id; loadUsers builds a fresh map and swaps this volatile reference, so
     * readers get a complete map without taking usersLock, and a published map is not changed
     * afterwards.
     */
    private volatile Map<Integer, User> usersById = new HashMap<>(0);

    /**
     * Serializes cache rebuilds with user creation and deletion, so the duplicate check, insert
     * and reload in createUser act as one step.
     */
    private final Object usersLock = new Object();

    /**
     * Progress reporter fetched at the start of upgradeDatabase and driven through every upgrade
     * step and every load stage.
     */
    LoadingProgress loadingProgress;

    /**
     * Opens the main repository at the base class's default location; a DataAccessException during
     * opening becomes an ApplicationException, so a failed open aborts construction.
     */
    public UserDaoImpl(DatabaseContext context) {
        super(context);

        logger.info("Opening main repository ({})...", context.getApplicationConfig().getDatabaseType());

        try {
            open(true);
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize database.", e);
        }
    }

    /**
     * Opens a repository in a given directory; for HSQL the COMMON_DIRECTORY subfolder is
     * appended, so dir becomes dir + separator + common, while other engines use the directory
     * unchanged. upgradeToVersion19 builds a temporary instance this way to read the old HSQL
     * data.
     */
    public UserDaoImpl(DatabaseContext context, String databaseDirectory) {
        super(context, databaseDirectory
                + (context.getApplicationConfig().isHsql() ? File.separatorChar + COMMON_DIRECTORY : ""));
        try {
            open(true);
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
    }

    /**
     * Name of the table holding the change-log version; upgradeToVersion33 adds the
     * minimum-compatible columns to it and getMinCompatibleVersion reads them back.
     */
    @Override
    protected String getVersionTable() {
        return "version_databasep6";
    }

    /**
     * Builds the first schema for MySQL or for the embedded engines, seeds defaultphases from the
     * configured phases and one settings row (time budget 20, both flags false), and records
     * version 2. Embedded stores get a sequence for ids and MySQL a next_ids table; the MySQL
     * users table already carries the email and school columns that H2 only receives in
     * upgradeToVersion20, and only MySQL gets pilot_log here.
     */
    private int createInitialTables() {
        if (context.getApplicationConfig().isMysql()) {
            execute("CREATE TABLE next_ids (" +
                    "TableName VARCHAR(100) NOT NULL PRIMARY KEY, " +
                    " NextID INT(11) NOT NULL DEFAULT 1000000)");
            execute("CREATE TABLE defaultphases (" +
                    "phaseid INT(11) NOT NULL PRIMARY KEY, " +
                    "duration INT(11))");
            execute("CREATE TABLE settings (" +
                    "defaulttimebudget INT(11)," +
                    "checkstrictly TINYINT(4)," +
                    "phasesfixed TINYINT(4))");
            execute("CREATE TABLE users ( " +
                    "userid int(11) NOT NULL, " +
                    "name varchar(255) default NULL, " +
                    "namehash varchar(255) default NULL, " +
                    "pw varchar(255) default NULL, " +
                    "admin tinyint(4) default NULL, " +
                    "UserGroupID int(11) NOT NULL default '4', " +
                    "Email varchar(100) default NULL, " +
                    "SchoolID int(11) default NULL, " +
                    "StudentID varchar(50) default NULL, " +
                    "Username varchar(50) default NULL, " +
                    "Email2 varchar(100) default NULL, " +
                    "PRIMARY KEY  (userid), " +
                    "UNIQUE KEY namehash (namehash) )");
            execute("CREATE TABLE `pilot_log` (" +
                    "`ID` int(11) NOT NULL auto_increment," +
                    "`UserID` int(11) NOT NULL," +
                    "`Date` datetime default NULL," +
                    "`Type` varchar(50) default NULL," +
                    "`Text` varchar(255) default NULL," +
                    "PRIMARY KEY  (`ID`), " +
                    "UNIQUE KEY `ID` (`ID`)," +
                    "KEY `UserID` (`UserID`), " +
                    "KEY `Type` (`Type`), " +
                    "KEY `Date` (`Date`))");
        } else {
            // H2 and HSQL need different sequence syntax; both start the id sequence at 1000000.
            if (context.getApplicationConfig().isH2()) {
                execute("CREATE SEQUENCE nextid START WITH 1000000");
            } else {
                execute("CREATE SEQUENCE nextid AS INTEGER START WITH 1000000");
            }

            execute("CREATE CACHED TABLE defaultphases (" +
                    "phaseid INTEGER NOT NULL PRIMARY KEY, " +
                    "duration INTEGER)");
            execute("CREATE CACHED TABLE settings (" +
                    "defaulttimebudget INTEGER, " +
                    "checkstrictly BOOLEAN, " +
                    "phasesfixed BOOLEAN)");
            execute("CREATE CACHED TABLE users (" +
                    "userid INTEGER NOT NULL PRIMARY KEY, " +
                    "name CHAR, " +
                    "namehash CHAR, " +
                    "pw CHAR, " +
                    "admin BOOLEAN, " +
                    "UserGroupID INTEGER, " +
                    "UNIQUE (namehash))");
        }
        // defaultPhases must be assigned before saveDefaultPhases, which writes rows 1..size from
        // this field.
        defaultPhases = context.getApplicationConfig().getDefaultPhases();
        saveDefaultPhases();
        insert("settings", "defaulttimebudget, checkstrictly, phasesfixed",
                new Object[]{20, false, false});
        // Records 2 directly, so the next step that runs is upgradeToVersion4, which records 4;
        // version 3 is never stored.
        return updateVersion(VERSION_2);
    }

    /**
     * Adds answer-tracking columns to pilot_log; only MySQL has that table at this point, so other
     * engines just record version 4.
     */
    private int upgradeToVersion4() {
        if (context.getApplicationConfig().isMysql()) {
            execute("ALTER TABLE pilot_log ADD COLUMN CardID int(11)");
            execute("ALTER TABLE pilot_log ADD COLUMN CorrectAnswer TEXT");
            execute("ALTER TABLE pilot_log ADD COLUMN GivenAnswer TEXT");
            execute("ALTER TABLE pilot_log ADD COLUMN PrevPhase INT(11)");
        }
        return updateVersion(VERSION_4);
    }

    /**
     * No schema change; only advances the stored number so later comparisons line up.
     */
    private int upgradeToVersion5() {
        return updateVersion(5);
    }

    /**
     * Like upgradeToVersion5, only advances the stored version.
     */
    private int upgradeToVersion6() {
        return updateVersion(6);
    }

    /**
     * Only MySQL's pilot_log gets Wrongness here; the H2 pilot_log created in upgradeToVersion18
     * already contains it.
     */
    private int upgradeToVersion7() {
        if (context.getApplicationConfig().isMysql()) {
            execute("ALTER TABLE pilot_log ADD COLUMN Wrongness INT(11)");
        }
        return updateVersion(7);
    }

    private int upgradeToVersion8() {
        return updateVersion(8);
    }

    /**
     * DEFAULT FALSE with NOT NULL lets the column be added while users rows exist, each of them
     * getting false.
     */
    private int upgradeToVersion9() {
        execute("ALTER TABLE users ADD COLUMN changedpw BOOLEAN DEFAULT FALSE NOT NULL");
        return updateVersion(9);
    }

    /**
     * Creates the update-check table with a single seeded row; upgradeToVersion19 later copies
     * this table row by row.
     */
    private int upgradeToVersion10() {
        execute("CREATE CACHED TABLE check_for_updates (LastUpdate DATE, AutoUpdate INTEGER)");
        execute("INSERT INTO check_for_updates (LastUpdate, AutoUpdate) VALUES ('2000-1-1', 1)");
        return updateVersion(10);
    }

    /**
     * Adds the delay column and then stamps every existing row with the current date in a second
     * statement.
     */
    private int upgradeToVersion11() {
        execute("ALTER TABLE check_for_updates ADD DelayUpdate DATE");
        execute("UPDATE check_for_updates SET DelayUpdate = CURRENT_DATE");
        return updateVersion(11);
    }

    /**
     * Registration table with one row recording the install day; getInstallDate and
     * getDaysAfterInstall read InstallDate from it.
     */
    private int upgradeToVersion12() {
        execute("CREATE CACHED TABLE reg_info (InstallDate DATE, RegDate DATE, DelayRegDate DATE, ActCode CHAR, RegCode CHAR) ");
        execute("INSERT INTO reg_info (InstallDate, DelayRegDate) VALUES (CURRENT_DATE, CURRENT_DATE)");
        return updateVersion(12);
    }

    /**
     * Adds a per-installation flag that existing settings rows receive as false.
     */
    private int upgradeToVersion13() {
        execute("ALTER TABLE settings ADD COLUMN hideImportV1 BOOLEAN DEFAULT FALSE NOT NULL");
        return updateVersion(13);
    }

    /**
     * There is no step for version 14; upgradeLegacyVersions goes from 13 straight to this one.
     */
    private int upgradeToVersion15() { // options table
        execute("CREATE CACHED TABLE options (AnswerIdent INTEGER)");
        execute("INSERT INTO options (AnswerIdent) VALUES (0)");
        return updateVersion(15);
    }

    /**
     * Adds Remind and sets it to 1 on every existing reg_info row.
     */
    private int upgradeToVersion16() {
        execute("ALTER TABLE reg_info ADD COLUMN Remind INTEGER");
        execute("UPDATE reg_info SET Remind = 1");
        return updateVersion(16);
    }

    /**
     * Adds the flag that loadSettings reads into askForLanguage; existing rows get true.
     */
    private int upgradeToVersion17() {
        execute("ALTER TABLE settings ADD COLUMN AskForLanguage BOOLEAN DEFAULT TRUE NOT NULL");
        return updateVersion(17);
    }

    /**
     * On H2 builds the whole version-18 schema in one try block, so the first statement that
     * fails, for example because a table already exists, skips every later statement and is only
     * logged at trace level. On MySQL servers it adds version_database and report columns; other
     * engines only record version 18.
     */
    private int upgradeToVersion18() {
        if (context.getApplicationConfig().isH2()) {
            try {
                execute("CREATE SEQUENCE nextid START WITH 1000000");
                execute("CREATE CACHED TABLE check_for_updates (LastUpdate DATE, AutoUpdate INTEGER, DelayUpdate DATE)");
                execute("CREATE CACHED TABLE defaultphases (phaseid INTEGER NOT NULL PRIMARY KEY, duration INTEGER)");
                execute("CREATE TABLE options (AnswerIdent INTEGER)");
                execute("CREATE CACHED TABLE reg_info (InstallDate DATE, RegDate DATE, DelayRegDate DATE, ActCode CHAR, RegCode CHAR, Remind INTEGER) ");
                execute("CREATE CACHED TABLE settings (defaulttimebudget INTEGER, checkstrictly BOOLEAN, phasesfixed BOOLEAN, hideImportV1 BOOLEAN DEFAULT FALSE NOT NULL, AskForLanguage BOOLEAN DEFAULT TRUE NOT NULL)");
                execute("CREATE CACHED TABLE users (userid INTEGER NOT NULL PRIMARY KEY, name CHAR, namehash CHAR, pw CHAR, admin BOOLEAN, UserGroupID INTEGER, changedpw BOOLEAN DEFAULT FALSE NOT NULL, Username CHAR, UNIQUE (namehash))");
                execute("CREATE TABLE next_ids (TableName varchar(100) NOT NULL, NextID INTEGER NOT NULL DEFAULT 1000000, PRIMARY KEY  (TableName))");
                execute("CREATE CACHED TABLE usersettings (userid INTEGER NOT NULL PRIMARY KEY, lastsubjectused INTEGER, timebudget INTEGER, repeatanswer BOOLEAN, logins INTEGER, creationdate TIMESTAMP, autoloadnextcard BOOLEAN DEFAULT FALSE NOT NULL)");
                execute("CREATE CACHED TABLE userphases (phaseid INTEGER NOT NULL, userid INTEGER NOT NULL, duration INTEGER)");
                // version_database and the indexed H2 pilot_log are created only in server mode.
                if (context.getApplicationConfig().isServer()) {
                    execute("CREATE CACHED TABLE version_database (userid INTEGER, version INTEGER, PRIMARY KEY (userid))");
                    execute("CREATE CACHED TABLE pilot_log ( ID INTEGER AUTO_INCREMENT PRIMARY KEY, UserID INTEGER, Date DATETIME, Type CHAR, Text CHAR, CardID INTEGER, " +
                            "CorrectAnswer CHAR, GivenAnswer CHAR, PrevPhase INTEGER, Wrongness INTEGER)");
                    execute("CREATE INDEX ind_pilot_log_user ON pilot_log (userid)");
                    execute("CREATE INDEX ind_pilot_log_type ON pilot_log (type)");
                    execute("CREATE INDEX ind_pilot_log_date ON pilot_log (date)");
                    execute("CREATE INDEX ind_pilot_log_cardid ON pilot_log (cardid)");
                }
            } catch (Exception e) {
                logger.trace("updateToVersion18", e);
            }
            getVersionInternal();
        } else if (context.getApplicationConfig().isMysql() && context.getApplicationConfig().isServer()) {
            execute("CREATE TABLE version_database (userid INT(11), version INT(11), PRIMARY KEY (userid))");
            execute("ALTER TABLE users ADD SendReports TINYINT(4)");
            execute("ALTER TABLE users ADD ReportDay TINYINT(4)");
        }

        return updateVersion(18);
    }

    /**
     * Moves an old HSQL common database into the fresh H2 schema. If common.script exists it flips
     * the configuration to HSQL, opens a second UserDaoImpl on that store and copies
     * check_for_updates, defaultphases, options, reg_info, settings and users row by row,
     * migrating each user's settings. Without the file, with no user copied, or after any error,
     * it inserts default rows instead and creates placeholder users for per-user script files. The
     * flags go back to H2 in finally, so later code sees H2 even after a failure.
     */
    private int upgradeToVersion19() {
        if (context.getApplicationConfig().isH2()) {
            boolean initTables = false;
            // restore previous data
            LocalConfig localConfig = LocalConfig.getInstance();
            File commonDatabaseFile = new File(localConfig.getActualDatabaseDirectory(), "common.script");
            if (commonDatabaseFile.exists()) {
                QuietResultSet rs = null;
                UserDaoImpl hsqlDatabase = null;
                try {
                    // The flags are flipped before the nested instance is constructed because its
                    // constructor chooses the directory and the schema path from them; with HSQL
                    // set, its upgradeDatabase stops after version 18 and loads nothing further.
                    context.getApplicationConfig().setH2(false); // set h2 to false, to force create hsql database
                    context.getApplicationConfig().setHsql(true);
                    hsqlDatabase = new UserDaoImpl(context, localConfig.getActualDatabaseDirectory());
                    rs = hsqlDatabase.executeQuery("SELECT * FROM check_for_updates");
                    // Stays true when the old table is empty, so one default row is inserted
                    // below.
                    boolean needInit = true;
                    while (rs.next()) {
                        // Values pass through quote() and are concatenated into the statement
                        // text.
                        execute("INSERT INTO check_for_updates (LastUpdate, AutoUpdate, DelayUpdate) VALUES ("
                                + quote(rs.getString("LastUpdate")) + ", "
                                + rs.getInt("AutoUpdate") + ", "
                                + quote(rs.getString("DelayUpdate")) + ")");
                        needInit = false;
                    }
                    rs.close();
                    if (needInit) {
                        execute("INSERT INTO check_for_updates (LastUpdate, AutoUpdate, DelayUpdate) VALUES ('2000-1-1', 1, CURRENT_DATE)");
                    }

                    rs = hsqlDatabase.executeQuery("SELECT * FROM defaultphases");
                    while (rs.next()) {
                        execute("INSERT INTO defaultphases (phaseid, duration) VALUES ("
                                + rs.getInt("phaseid") + ", "
                                + rs.getInt("duration") + ")");
                    }
                    rs.close();

                    rs = hsqlDatabase.executeQuery("SELECT * FROM options");
                    while (rs.next()) {
                        execute("INSERT INTO options (AnswerIdent) VALUES ("
                                + rs.getInt("AnswerIdent") + ")");
                    }
                    rs.close();

                    // Only InstallDate, Remind and DelayRegDate are copied; the other reg_info
                    // columns stay null.
                    rs = hsqlDatabase.executeQuery("SELECT * FROM reg_info");
                    while (rs.next()) {
                        execute("INSERT INTO reg_info (InstallDate, Remind, DelayRegDate) VALUES ("
                                + quote(rs.getString("InstallDate")) + ", "
                                + rs.getInt("Remind") + ", "
                                + quote(rs.getString("DelayRegDate")) + ")");
                    }
                    rs.close();

                    // Boolean columns are read with getInt and written as 0 or 1.
                    rs = hsqlDatabase.executeQuery("SELECT * FROM settings");
                    while (rs.next()) {
                        execute("INSERT INTO settings (defaulttimebudget, checkstrictly, phasesfixed, hideImportV1, AskForLanguage) VALUES ("
                                + rs.getInt("defaulttimebudget") + ", "
                                + rs.getInt("checkstrictly") + ", "
                                + rs.getInt("phasesfixed") + ", "
                                + rs.getInt("hideImportV1") + ", "
                                + rs.getInt("AskForLanguage") + ")");
                    }
                    rs.close();

                    // Ordered by userid so that nextId ends as the highest migrated id.
                    rs = hsqlDatabase.executeQuery("SELECT * FROM users ORDER BY userid");
                    int nextId = 0;
                    // without any migrated user the default values are initialized below
                    initTables = true;
                    while (rs.next()) {
                        nextId = rs.getInt("userid");
                        execute("INSERT INTO users (userid, name, namehash, pw, admin, UserGroupID, changedpw) VALUES ("
                                + nextId + ", "
                                + quote(rs.getString("name")) + ", "
                                + quote(rs.getString("namehash")) + ", "
                                + quote(rs.getString("pw")) + ", "
                                + rs.getInt("admin") + ", "
                                + rs.getInt("UserGroupID") + ", "
                                + rs.getInt("changedpw") + ")");
                        // migrate user settings from previous version
                        new UserSettingsHsql2H2Migrate(context, nextId);
                        // Any copied user clears initTables, so the default block below is
                        // skipped.
                        initTables = false;
                    }
                    rs.close();

                    // Seeds next_ids one past the highest migrated id, e.g. a highest id of
                    // 1000004 gives 1000005; with no users nextId stays 0 and no row is written.
                    if (nextId > 1) {
                        execute("INSERT INTO next_ids (TableName, NextID) VALUES ('users', " + (nextId + 1) + ")");
                    }
                } catch (Exception e) {
                    // On error the open result set is closed here, and initTables forces the
                    // default rows below.
                    JdbcUtils.closeQuietly(rs);
                    logger.error("Migration error: ", e);
                    initTables = true;
                } finally {
                    // The nested instance is shut down while the flags still say HSQL, so its H2
                    // SHUTDOWN branch is skipped and only the base shutdown runs.
                    if (hsqlDatabase != null) {
                        hsqlDatabase.shutdown();
                    }
                    context.getApplicationConfig().setH2(true);
                    context.getApplicationConfig().setHsql(false);
                }
            }
            // Runs when no old file exists, when migration copied no user, or when it failed.
            if (initTables || !commonDatabaseFile.exists()) {
                // try to initialize default values.
                try {
                    execute("INSERT INTO check_for_updates (LastUpdate, AutoUpdate, DelayUpdate) VALUES ('2000-1-1', 1, CURRENT_DATE)");
                    defaultPhases = context.getApplicationConfig().getDefaultPhases();
                    saveDefaultPhases();
                    execute("INSERT INTO options (AnswerIdent) VALUES (0)");
                    execute("INSERT INTO reg_info (InstallDate, DelayRegDate, Remind) VALUES (CURRENT_DATE, CURRENT_DATE, 1)");
                    execute("INSERT INTO settings (defaulttimebudget, checkstrictly, phasesfixed, hideImportV1, AskForLanguage) VALUES (20, 0, 0, 0, 1)");
                    int userId;
                    // Import old user data
                    for (userId = 1000000; userId < 1000100; userId++) {
                        // Scans ids 1000000 to 1000099; each existing file yields a user named by
                        // its position, e.g. 1000000 gives name 'User 1' and namehash 'user 1',
                        // with group 4 and the changed flag set.
                        File userFile = new File(localConfig.getActualDatabaseDirectory(), "user_" + userId + ".script");
                        if (userFile.exists()) {
                            execute("INSERT INTO users (userid, name, namehash, pw, admin, UserGroupID, changedpw) VALUES ("
                                    + userId + ", '" + "User " + (userId - 999999) + "', "
                                    + "'user " + (userId - 999999) + "', '"
                                    + "d41d8cd98f00b204e9800998ecf8427e', " // MD5 of the empty string
                                    + "0, " + 4 + ", 1)");
                            // migrate user settings from previous version
                            new UserSettingsHsql2H2Migrate(context, userId);
                        }
                    }
                    // After the loop userId is 1000100, one past the scanned range, and becomes
                    // the next id for users.
                    execute("INSERT INTO next_ids (TableName, NextID) VALUES ('users', " + userId + ")");
                } catch (Exception e) {
                    // Any failure in the default block, such as a duplicate row, is only logged at
                    // trace level and the version still advances.
                    logger.trace("updateToVersion19", e);
                }
            }
        }

        return updateVersion(19);
    }

    /**
     * H2 only: adds the contact and report columns; a failing ALTER skips the remaining ones and
     * is logged as a warning.
     */
    private int upgradeToVersion20() {
        if (context.getApplicationConfig().isH2()) {
            try {
                execute("ALTER TABLE users ADD Email CHAR");
                execute("ALTER TABLE users ADD Email2 CHAR");
                execute("ALTER TABLE users ADD StudentID CHAR");
                execute("ALTER TABLE users ADD SchoolID INTEGER");
                execute("ALTER TABLE users ADD SendReports INTEGER");
                execute("ALTER TABLE users ADD ReportDay INTEGER");
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }
        return updateVersion(20);
    }

    /**
     * A failure here, for example an existing column, is swallowed and the version still advances.
     */
    private int upgradeToVersion21() {
        if (context.getApplicationConfig().isH2()) {
            try {
                execute("ALTER TABLE users ADD Username CHAR");
            } catch (Exception e) {
            }
        }
        return updateVersion(21);
    }

    /**
     * Creates the global options table with one row enabling both features; as in several later
     * steps, the first failing statement skips the rest of the block while the version is still
     * raised.
     */
    private int upgradeToVersion22() { // application_option table
        try {
            execute("CREATE TABLE application_option (enable_update_reminder BOOLEAN DEFAULT 0 NOT NULL, enable_automatic_backup BOOLEAN DEFAULT 0 NOT NULL)");
            execute("INSERT INTO application_option (enable_update_reminder, enable_automatic_backup) VALUES (true, true)");
        } catch (Exception e) {
            logger.trace("updateToVersion22", e);
        }
        return updateVersion(22);
    }

    /**
     * Adds the per-user practice and library settings and creates the spellchecker table with its
     * indexes.
     */
    private int upgradeToVersion23() {
        try {
            // require_equal_answers
            execute("ALTER TABLE usersettings ADD COLUMN require_equal_answers BOOLEAN NOT NULL DEFAULT false");

            // display_language
            execute("ALTER TABLE usersettings ADD COLUMN display_language VARCHAR(8)");

            // library
            execute("ALTER TABLE usersettings ADD COLUMN library_columns VARCHAR(255)");

            execute("ALTER TABLE usersettings ADD COLUMN library_font_size TINYINT NOT NULL DEFAULT 12");
            execute("ALTER TABLE usersettings ADD COLUMN library_line_height TINYINT NOT NULL DEFAULT 1");

            execute("ALTER TABLE usersettings ADD COLUMN accelerate_practice BOOLEAN NOT NULL DEFAULT false");

            execute("ALTER TABLE usersettings ADD COLUMN repeat_correct_answer_mode TINYINT NOT NULL DEFAULT 0");

            // library_columns first gets its default, then every existing row is filled, and only
            // then is it made NOT NULL; setting NOT NULL first would fail on the rows the ALTER
            // above left null.
            final String columns = "'subject,question,answer,swapped,tag,create-date,due-date,phase'";
            alterColumn("usersettings", "library_columns SET DEFAULT " + columns);
            execute("UPDATE usersettings SET library_columns = " + columns);
            alterColumn("usersettings", "library_columns SET NOT NULL");

            // spellchecker_setting
            execute("CREATE TABLE IF NOT EXISTS spellchecker_setting ("
                    + "id BIGINT AUTO_INCREMENT NOT NULL PRIMARY KEY,"
                    + "user_id INT,"
                    + "subject_id INT,"
                    + "question_dictionary_key VARCHAR(32),"
                    + "answer_dictionary_key VARCHAR(32))");
            // An index failure is rethrown as DataAccessException, which the outer catch logs at
            // trace level like any other error of this step.
            try {
                createIndex("spellchecker_setting_user_id ON spellchecker_setting (user_id)");
                createIndex("spellchecker_setting_subject_id ON spellchecker_setting (subject_id)");
            } catch (SQLException e) {
                throw new DataAccessException(e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.trace("updateToVersion23", e);
        }
        return updateVersion(23);
    }

    /**
     * Deletes the built-in admin row matching id 1, group 1 and namehash admin, then gives every
     * remaining user the admin flag.
     */
    private int upgradeToVersion24() { // fix admins
        try {
            executeDelete("DELETE FROM users WHERE userId = 1 AND userGroupId = 1 AND nameHash = 'admin'", null);
            execute("UPDATE users SET admin = 1");
        } catch (Exception e) {
            logger.trace("updateToVersion24", e);
        }
        return updateVersion(24);
    }

    private int upgradeToVersion25() { // content_provider
        // The key column is backquoted in the CREATE statement; a failing index is logged and the
        // version still advances.
        execute("CREATE TABLE IF NOT EXISTS content_provider (id BIGINT AUTO_INCREMENT NOT NULL PRIMARY KEY, `key` VARCHAR(255) NOT NULL)");
        try {
            createIndex("content_provider_key ON content_provider (key)");
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return updateVersion(25);
    }

    /**
     * Adds back_to_initial_phase, true for existing rows, and changes the default of
     * repeat_correct_answer_mode from 0 to 1 for rows inserted afterwards.
     */
    private int upgradeToVersion26() { // repeat_correct_answer_mode 1 and back_to_initial_phase field
        try {
            execute("ALTER TABLE usersettings ADD COLUMN back_to_initial_phase BOOLEAN NOT NULL DEFAULT true");
            alterColumn("usersettings", "repeat_correct_answer_mode SET DEFAULT 1");
        } catch (Exception e) {
            logger.trace("updateToVersion26", e);
        }
        return updateVersion(26);
    }

    /**
     * Drops the old options table and adds the phase permission to application_option;
     * upgradeToVersion38 later moves it to usersettings.
     */
    private int upgradeToVersion27() {
        try {
            execute("DROP TABLE options");
            execute("ALTER TABLE application_option ADD COLUMN allow_move_to_higher_phase BOOLEAN NOT NULL DEFAULT true");
        } catch (Exception e) {
            logger.trace("updateToVersion27", e);
        }
        return updateVersion(27);
    }

    /**
     * Same clean-up as upgradeToVersion24 for a built-in admin row with group 0; it has no try
     * block, so a failure propagates and leaves the version at 27.
     */
    private int upgradeToVersion28() { // remove default admin with user group 0
        executeDelete("DELETE FROM users WHERE userId = 1 AND userGroupId = 0 AND nameHash = 'admin'", null);
        return updateVersion(28);
    }

    /**
     * Creates tag and item_tag with their indexes; an SQLException from addIndex becomes
     * DataAccessException and propagates, so the stored version stays at 28, and IF NOT EXISTS
     * lets the tables survive a later rerun.
     */
    private int upgradeToVersion29() { // card tags
        try {
            // tag
            execute("CREATE TABLE IF NOT EXISTS tag ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                    + "user_id BIGINT NOT NULL, "
                    + "name VARCHAR(255) NOT NULL)");
            addIndex("tag_user_id ON tag (user_id)", true);

            // item_tag
            execute("CREATE TABLE IF NOT EXISTS item_tag ("
                    + "item_id BIGINT NOT NULL, "
                    + "tag_id BIGINT NOT NULL)");
            addIndex("item_tag_id ON item_tag (item_id)", true);
            addIndex("item_tag_id_tag_id ON item_tag (item_id, tag_id)", true);

        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        return updateVersion(29);
    }

    /**
     * Adds the library permission to application_option, true by default; upgradeToVersion39 drops
     * that table again.
     */
    private int upgradeToVersion30() { // allow_see_library
        try {
            execute("ALTER TABLE application_option ADD COLUMN allow_see_library BOOLEAN NOT NULL DEFAULT true");
        } catch (Exception e) {
            logger.trace("updateToVersion30", e);
        }
        return updateVersion(30);
    }

    /**
     * Adds automatic_check to each spellchecker setting, false for existing rows.
     */
    private int upgradeToVersion31() { // spellchecker_setting.automatic_check
        try {
            execute("ALTER TABLE spellchecker_setting ADD COLUMN automatic_check BOOLEAN NOT NULL DEFAULT false");
        } catch (Exception e) {
            logger.trace("updateToVersion31", e);
        }
        return updateVersion(31);
    }

    /**
     * Widens display_language from 8 to 16 characters.
     */
    private int upgradeToVersion32() { // usersettings.display_language
        try {
            alterColumn("usersettings", "display_language VARCHAR(16)");
        } catch (Exception e) {
            logger.trace("updateToVersion32", e);
        }
        return updateVersion(32);
    }

    /**
     * Adds the minimum-compatible columns to the version table and fills them with this build's
     * values; they must exist before upgradeDatabase calls getMinCompatibleVersion after the
     * chain.
     */
    private int upgradeToVersion33() { // min compatible version columns in the version table
        try {
            execute("ALTER TABLE " + getVersionTable() + " ADD COLUMN min_compatible_database_version INT NOT NULL DEFAULT 0");
            execute("ALTER TABLE " + getVersionTable() + " ADD COLUMN min_compatible_application_version VARCHAR(32)");
            writeMinCompatibleVersion();
        } catch (Exception e) {
            logger.trace("updateToVersion33", e);
        }

        return updateVersion(33);
    }

    /**
     * Adds the backup reminder flag, true for existing users.
     */
    private int upgradeToVersion35() { // usersettings.backup_reminder_enabled
        try {
            execute("ALTER TABLE usersettings ADD COLUMN backup_reminder_enabled BOOLEAN NOT NULL DEFAULT true");
        } catch (Exception e) {
            logger.trace("updateToVersion35", e);
        }
        return updateVersion(35);
    }

    /**
     * Adds two per-user flags, copies the global allow_move_to_higher_phase into every
     * usersettings row, and only then drops the global column, because the copy reads from it.
     */
    private int upgradeToVersion38() { // move allow_move_to_higher_phase from global settings to user settings
        try {
            execute("ALTER TABLE usersettings ADD COLUMN allow_move_to_higher_phase BOOLEAN NOT NULL DEFAULT true");
            execute("ALTER TABLE usersettings ADD COLUMN allow_edit_during_practice BOOLEAN NOT NULL DEFAULT true");

            execute("UPDATE usersettings SET allow_move_to_higher_phase = (SELECT allow_move_to_higher_phase FROM application_option)");

            execute("ALTER TABLE application_option DROP COLUMN allow_move_to_higher_phase");
        } catch (Exception e) {
            logger.trace("updateToVersion38", e);
        }

        return updateVersion(38);
    }

    /**
     * Drops application_option and unused columns of users and reg_info, then adds the
     * fault-tolerance flags; all of it sits in one try, so a failed DROP also skips the new
     * columns while version 39 is still recorded.
     */
    private int upgradeToVersion39() { // Drop table application_option, add usersettings, remove unused fields
        try {
            // Drop table application_option
            execute("DROP TABLE application_option");

            // Remove unused user fields
            execute("ALTER TABLE users DROP COLUMN ReportDay");
            execute("ALTER TABLE users DROP COLUMN SendReports");
            execute("ALTER TABLE users DROP COLUMN SchoolID");
            execute("ALTER TABLE users DROP COLUMN StudentID");
            execute("ALTER TABLE users DROP COLUMN Email2");
            execute("ALTER TABLE users DROP COLUMN Email");
            execute("ALTER TABLE users DROP COLUMN UserGroupID");

            // Remove unused reg_info fields
            execute("ALTER TABLE reg_info DROP COLUMN Remind");
            execute("ALTER TABLE reg_info DROP COLUMN RegCode");
            execute("ALTER TABLE reg_info DROP COLUMN ActCode");
            execute("ALTER TABLE reg_info DROP COLUMN DelayRegDate");
            execute("ALTER TABLE reg_info DROP COLUMN RegDate");

            // use_fault_tolerance
            execute("ALTER TABLE usersettings ADD COLUMN use_fault_tolerance BOOLEAN NOT NULL DEFAULT true");

            // use_fault_tolerance_bidirectional
            execute("ALTER TABLE usersettings ADD COLUMN use_fault_tolerance_bidirectional BOOLEAN NOT NULL DEFAULT true");

        } catch (Exception e) {
            logger.trace("updateToVersion39", e);
        }
        return updateVersion(39);
    }

    /**
     * Adds the keyboard position column, null for existing rows.
     */
    private int upgradeToVersion40() {
        // virtual keyboard position
        try {
            execute("ALTER TABLE usersettings ADD COLUMN virtual_keyboard_position VARCHAR(20)");
        } catch (Exception e) {
            logger.trace("updateToVersion40", e);
        }
        return updateVersion(40);
    }

    /**
     * Adds SSO credentials and sync flags, all nullable.
     */
    private int upgradeToVersion41() { // add SSO information
        try {
            // sso username, password
            execute("ALTER TABLE usersettings ADD COLUMN sso_username VARCHAR(72)");
            execute("ALTER TABLE usersettings ADD COLUMN sso_password VARCHAR(72)");
            // sso auth ok
            execute("ALTER TABLE usersettings ADD COLUMN sso_auth_ok BOOLEAN");
            // sync enabled
            execute("ALTER TABLE usersettings ADD COLUMN sync_enabled BOOLEAN");
        } catch (Exception e) {
            logger.trace("updateToVersion41", e);
        }
        return updateVersion(41);
    }

    /**
     * Adds a short per-user id to usersettings and uuid columns, 36 characters long like a textual
     * UUID, to userphases and tag.
     */
    private int upgradeToVersion42() { // add global unique id to userphases
        try {
            // user dns id
            execute("ALTER TABLE usersettings ADD COLUMN user_dns_id VARCHAR(10)");
            execute("ALTER TABLE userphases ADD COLUMN uuid CHAR(36)");
            execute("ALTER TABLE tag ADD COLUMN uuid CHAR(36)");
        } catch (Exception e) {
            logger.trace("updateToVersion42", e);
        }
        return updateVersion(42);
    }

    /**
     * From here on most steps have no try block: a failing statement propagates out of
     * upgradeDatabase and the stored version stays at the previous number.
     */
    private int upgradeToVersion43() { // add import mode, last sync date on usersettings
        execute("ALTER TABLE usersettings ADD COLUMN sync_import_only BOOLEAN");
        execute("ALTER TABLE usersettings ADD COLUMN last_sync_date TIMESTAMP");
        return updateVersion(43);
    }

    /**
     * loadUserPhases reads modified_on into each Phase together with uuid.
     */
    private int upgradeToVersion44() { // add modified_on field to userphases
        execute("ALTER TABLE userphases ADD COLUMN modified_on TIMESTAMP");
        execute("ALTER TABLE tag ADD COLUMN modified_on TIMESTAMP");
        return updateVersion(44);
    }

    /**
     * Plain indexes at first; upgradeToVersion50 replaces both with unique indexes per user.
     */
    private int upgradeToVersion45() { // add index to uuid in userphases, tag
        execute("CREATE INDEX ind_userphases_uuid ON userphases (uuid)");
        execute("CREATE INDEX ind_tag_uuid_tag ON tag (uuid)");
        return updateVersion(45);
    }

    private int upgradeToVersion46() { // add last sync chunk on usersettings
        execute("ALTER TABLE usersettings ADD COLUMN last_sync_chunk VARCHAR(50)");
        execute("ALTER TABLE usersettings ADD COLUMN initial_sync_done BOOLEAN");
        return updateVersion(46);
    }

    /**
     * Deletes tags with empty names, then item_tag links whose tag no longer exists; the order
     * matters because the second statement removes the links the first one orphaned.
     */
    private int upgradeToVersion47() { // remove empty names from tags
        execute("DELETE FROM tag WHERE name = ''");
        execute("DELETE FROM item_tag WHERE tag_id NOT IN (SELECT id FROM tag) ");
        return updateVersion(47);
    }

    private int upgradeToVersion48() { // add sync client id
        execute("ALTER TABLE usersettings ADD COLUMN sync_client_id CHAR(36)");

        return updateVersion(48);
    }

    private int upgradeToVersion49() { // add visible column to tag
        execute("ALTER TABLE tag ADD visible BOOLEAN NOT NULL DEFAULT true");

        return updateVersion(49);
    }

    /**
     * Prepares unique (user, uuid) indexes. Any duplicate uuid in userphases empties the whole
     * table for all users, and loadUserPhases later sees an empty map and writes default phases
     * back. Every row carrying a duplicated tag uuid gets a fresh value from
     * SyncService.generateClientId. The old indexes are then dropped and recreated as unique,
     * which would fail if duplicates remained.
     */
    private int upgradeToVersion50() { // clear non unique phases uuids
        // clear DB phase'es
        ResultSet usersWithPhases = executeQuery("SELECT uuid FROM userphases " +
                " WHERE uuid IS NOT NULL" +
                " GROUP BY userid, uuid" +
                " HAVING COUNT(uuid) > 1");

        try {
            // One duplicate is enough to truncate, e.g. userid 5 holding the same uuid twice.
            if (usersWithPhases.next()) {
                executeUpdate("TRUNCATE TABLE userphases");
            }
            usersWithPhases.close();
        } catch (SQLException e) {
            logger.error("Erro fix user phases.", e);
        }

        ResultSet tags = executeQuery("SELECT uuid FROM tag " +
                " WHERE uuid IS NOT NULL" +
                " GROUP BY user_id, uuid" +
                " HAVING COUNT(uuid) > 1");

        try {
            ResultSet tagData;
            while (tags.next()) {
                // Matches by uuid alone, so rows of every user sharing that uuid get new values,
                // the first occurrence included.
                tagData = executePreparedQuery("SELECT * FROM tag WHERE uuid = ?", new String[]{tags.getString("uuid")});
                while (tagData.next()) {
                    executePreparedStatement("UPDATE tag SET uuid = ? WHERE id = ?", new Object[]{
                            // give each duplicate a new uuid
                            SyncService.generateClientId(),
                            tagData.getInt("id")});
                }
                tagData.close();
            }
            tags.close();
        } catch (SQLException e) {
            logger.error("Erro fix tags.", e);
        }

        // IF EXISTS keeps the drop from failing when the index from upgradeToVersion45 is absent.
        execute("DROP INDEX IF EXISTS ind_userphases_uuid");
        execute("DROP INDEX IF EXISTS ind_tag_uuid_tag");

        execute("CREATE UNIQUE INDEX ind_userphases_uuid ON userphases (userid, uuid)");
        execute("CREATE UNIQUE INDEX ind_tag_uuid_tag ON tag (user_id, uuid)");

        return updateVersion(50);
    }

    /**
     * Adds the per-user audio flag; this and the sync-log step are single statements whose
     * failures propagate.
     */
    private int upgradeToVersion51() { // add audio_playback_auto
        execute("ALTER TABLE usersettings ADD COLUMN audio_playback_auto BOOLEAN NOT NULL DEFAULT true");
        return updateVersion(51);
    }

    private int upgradeToVersion52() { // add sync logs
        execute("ALTER TABLE usersettings ADD COLUMN sync_logs_enabled BOOLEAN NOT NULL DEFAULT false");
        return updateVersion(52);
    }


    /**
     * Minimum change-log version this build needs; it equals the last step number here and is
     * written to the version table by writeMinCompatibleVersion.
     */
    protected static int getMinCompatibleDatabaseChangeLogId() {
        return 52;
    }

    /**
     * Pair read from the version table: the minimum change-log id and the application version
     * string written alongside it.
     */
    protected class MinimalCompatibleVersion {
        private int databaseChangeLogId;
        private String applicationVersion;

        public int getDatabaseChangeLogId() {
            return databaseChangeLogId;
        }

        public void setDatabaseChangeLogId(int databaseChangeLogId) {
            this.databaseChangeLogId = databaseChangeLogId;
        }

        public String getApplicationVersion() {
            return applicationVersion;
        }

        public void setApplicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;
        }
    }

    /**
     * Reads the first row of the version table; an empty table throws DataAccessException, and the
     * result set is closed in either case.
     */
    protected UserDaoImpl.MinimalCompatibleVersion getMinCompatibleVersion() {
        UserDaoImpl.MinimalCompatibleVersion minimalCompatibleVersion = new UserDaoImpl.MinimalCompatibleVersion();
        QuietResultSet rs = null;

        try {
            rs = executeQuery("SELECT min_compatible_database_version, min_compatible_application_version FROM " + getVersionTable());
            if (rs.next()) {
                minimalCompatibleVersion.setDatabaseChangeLogId(rs.getInt("min_compatible_database_version"));
                minimalCompatibleVersion.setApplicationVersion(rs.getString("min_compatible_application_version"));
            } else {
                throw new DataAccessException("Couldn't read min compatible version from version table.");
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }
        return minimalCompatibleVersion;
    }

    /**
     * Overwrites the minimum columns in every row of the version table with this build's
     * change-log minimum and ApplicationProperties.version.
     */
    private void writeMinCompatibleVersion() {
        int minCompatibleDatabaseVersion = getMinCompatibleDatabaseChangeLogId();
        executePreparedUpdate("UPDATE " + getVersionTable() + " SET min_compatible_database_version = ?, min_compatible_application_version = ?",
                new Object[]{minCompatibleDatabaseVersion, ApplicationProperties.version});
    }

    /**
     * Runs the upgrade chain and then loads the in-memory state. getVersionInternal gives -1 for
     * an empty database, which runs every step from the first one on. Non-H2 engines go through
     * the legacy steps first, and HSQL returns after 18 before anything is loaded. Afterwards it
     * records the version in LocalConfig, refuses to continue when the stored minimum is above the
     * reached version, rewrites the minimum and loads default phases, settings and users;
     * finishStage runs in finally, also on early return or exception.
     */
    @Override
    protected int upgradeDatabase() {

        loadingProgress = LoadingProgress.getInstance();

        int version = -1;
        try {
            version = getVersionInternal();

            // -1 means there is no database yet
            boolean newDb = version == -1;
            // The upgrade progress stage starts only for an existing database behind this build's
            // minimum; its maximum step is that minimum, e.g. 52, and each step reports the
            // version it starts from.
            if (!newDb && version < getMinCompatibleDatabaseChangeLogId()) {
                loadingProgress.startStage("progress.app.title", "progress.app.update", true);
                loadingProgress.setLoadingStageMaxStep(getMinCompatibleDatabaseChangeLogId() /* max version */);
            }

            // H2 skips the legacy steps; for a new H2 database the version stays -1 and
            // upgradeToVersion18 builds its schema.
            if (!context.getApplicationConfig().isH2()) {
                loadingProgress.setLoadingStageStep(version);
                // HSQLDB
                version = upgradeLegacyVersions(version);
            }


            // H2
            if (version < 18) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion18();
            }

            // An HSQL store stops at 18 and returns before onOpen and all loading below; the
            // nested instance in upgradeToVersion19 depends on this.
            if (context.getApplicationConfig().isHsql()) {
                return version;
            }

            if (version < 19) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion19();
            }
            if (version < 20) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion20();
            }
            if (version < 21) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion21();
            }
            if (version < 22) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion22();
            }

            if (version < 23) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion23();
            }

            if (version < 24) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion24();
            }

            if (version < 25) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion25();
            }

            if (version < 26) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion26();
            }

            if (version < 27) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion27();
            }

            if (version < 28) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion28();
            }

            if (version < 29) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion29();
            }

            if (version < 30) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion30();
            }

            if (version < 31) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion31();
            }

            if (version < 32) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion32();
            }

            if (version < 33) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion33();
            }

            // Versions 34, 36 and 37 carry no schema change and only record the number.
            if (version < 34) {
                loadingProgress.setLoadingStageStep(version);
                version = updateVersion(34);
            }

            if (version < 35) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion35();
            }

            if (version < 36) {
                loadingProgress.setLoadingStageStep(version);
                version = updateVersion(36);
            }

            if (version < 37) {
                loadingProgress.setLoadingStageStep(version);
                version = updateVersion(37);
            }

            if (version < 38) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion38();
            }

            if (version < 39) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion39();
            }

            if (version < 40) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion40();
            }

            if (version < 41) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion41();
            }

            if (version < 42) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion42();
            }

            if (version < 43) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion43();
            }

            if (version < 44) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion44();
            }

            if (version < 45) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion45();
            }

            if (version < 46) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion46();
            }

            if (version < 47) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion47();
            }

            if (version < 48) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion48();
            }

            if (version < 49) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion49();
            }

            if (version < 50) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion50();
            }

            if (version < 51) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion51();
            }

            if (version < 52) {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion52();
            }

            // Switches the progress display to a second stage with five steps for opening.
            loadingProgress.setLoadingStageStep(version);
            loadingProgress.startStage("progress.app.title", "progress.app.opendb", false);
            loadingProgress.setLoadingStageMaxStep(5);
            loadingProgress.setLoadingStageStep(1);

            // extension point for subclasses
            onOpen();

            // LocalConfig is saved only when its recorded change-log id differs from the reached
            // version.
            LocalConfig localConfig = LocalConfig.getInstance();
            if (localConfig.getDatabaseChangeLogID() != version) {
                localConfig.setDatabaseChangeLogID(version);
                localConfig.save();
            }

            // Load other database objects
            loadingProgress.setLoadingStageStep(2);
            // Read after the chain because the columns come from upgradeToVersion33. Example: a
            // stored minimum of 55 with a reached version of 52 sets the required application
            // version and throws; 52 against 52 passes.
            MinimalCompatibleVersion minCompatibleVersion = getMinCompatibleVersion();
            if (version < minCompatibleVersion.getDatabaseChangeLogId()) {
                ApplicationProperties.getInstance().setMinCompatibleVersion(minCompatibleVersion.getApplicationVersion());

                throw new IllegalStateException(
                        MessageFormat.format(
                                "Database was upgraded to newer version {0} and is no longer compatible " +
                                        "with current downgraded application with database version {1} under: {2}. " +
                                        "Update to latest application version.",
                                minCompatibleVersion.getDatabaseChangeLogId(), version,
                                LocalConfig.getInstance().getActualDatabaseDirectory()));
            }

            // Once the check passes, the stored minimum is replaced by this build's values.
            writeMinCompatibleVersion();

            loadingProgress.setLoadingStageStep(3);
            // Default phases load first, then settings, whose checkEdition may change admin flags,
            // and users last so the cache reflects those changes.
            loadDefaultPhases();
            loadingProgress.setLoadingStageStep(4);
            loadSettings();
            loadingProgress.setLoadingStageStep(5);
            loadUsers();
        } finally {
            loadingProgress.finishStage();
        }
        logger.info("Database opened.");
        return version;
    }

    /**
     * Runs the steps up to 17 for non-H2 engines, each guarded by the version it produces; a start
     * of -1, 0 or 1 begins with createInitialTables.
     */
    private int upgradeLegacyVersions(int version) {
        if (version < VERSION_2) {
            loadingProgress.setLoadingStageStep(version);
            version = createInitialTables();
        }
        if (version < VERSION_4) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion4();
        }
        if (version < 5) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion5();
        }
        if (version < 6) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion6();
        }
        if (version < 7) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion7();
        }
        if (version < 8) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion8();
        }
        if (version < 9) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion9();
        }
        if (version < 10) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion10();
        }
        if (version < 11) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion11();
        }
        if (version < 12) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion12();
        }
        if (version < 13) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion13();
        }
        if (version < 15) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion15();
        }
        if (version < 16) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion16();
        }
        if (version < 17) {
            loadingProgress.setLoadingStageStep(version);
            version = upgradeToVersion17();
        }
        return version;
    }

    /**
     * Hook called after the upgrade chain and before loading; empty here, for subclasses to
     * override.
     */
    protected void onOpen() {
    }

    /**
     * Rebuilds defaultPhases from the table in phase order; an empty table makes
     * restoreDefaultPhases copy and save the configured phases, with errors only logged.
     */
    private void loadDefaultPhases() {
        defaultPhases = new HashMap<>();
        QuietResultSet rs = null;
        try {
            rs = executeQuery("SELECT * FROM defaultphases ORDER BY phaseId ASC");
            while (rs.next()) {
                Integer duration = rs.getInt("duration");
                Integer phaseId = rs.getInt("phaseId");
                defaultPhases.put(phaseId, new Phase(duration));
            }
        } finally {
            rs.close();
        }
        if (defaultPhases.size() == 0) {
            try {
                restoreDefaultPhases();
            } catch (Exception e) {
                logger.error("Error restore default phases", e);
            }
        }
    }

    /**
     * Reads AskForLanguage from the first settings row, inserts a row when the table is empty,
     * then runs checkEdition.
     */
    private void loadSettings() {
        QuietResultSet rs = executeQuery("SELECT * FROM settings");
        try {
            if (rs.next()) {
                askForLanguage = rs.getBoolean("AskForLanguage");
            } else {
                // The inserted row sets only AskForLanguage; askForLanguage keeps its initial
                // true.
                execute("INSERT INTO settings (AskForLanguage) VALUES (1)");
            }
        } finally {
            rs.close();
        }
        checkEdition();
    }

    /**
     * Compares the edition name stored in LocalConfig with the running edition. On the first run
     * the stored name is null and is only recorded. When it changes to an edition without
     * administration, every user becomes admin and practice flags are reset before the new name is
     * stored.
     */
    private void checkEdition() {
        LocalConfig localConfig = LocalConfig.getInstance();

        String oldEdition = localConfig.getEdition();
        Edition edition = ApplicationProperties.edition;
        if (!edition.getName().equals(oldEdition)) {
            // Is there an old edition that has to be handled?
            if (oldEdition != null && !edition.isAdministrationEnabled()) {
                // Switch to an edition without administration
                makeAllUsersAdmin();
                context.getUserSettingDao().resetPracticeFlags();
            }
            localConfig.setEdition(edition.getName());
        }
    }

    /**
     * Rebuilds the user cache from all rows, skipping rows whose name is null, and publishes it
     * with one assignment. Holding usersLock keeps two rebuilds from interleaving; the Users built
     * here carry no settings or phases, unlike those from loadUser.
     */
    protected void loadUsers() {
        synchronized (usersLock) {
            Map<Integer, User> newUsersById = new HashMap<>();
            QuietResultSet rs = null;
            try {
                rs = executeQuery("SELECT * FROM users ORDER BY name");
                while (rs.next()) {
                    String name = rs.getString("name");
                    Integer userID = rs.getInt("userid");
                    String password = rs.getString("pw");
                    boolean isAdmin = rs.getBoolean("admin");
                    boolean changedPw = rs.getBoolean("ChangedPw");
                    if (name != null) {
                        newUsersById.put(userID, new User(userID, name, password, isAdmin, changedPw));
                    }
                }
            } finally {
                JdbcUtils.closeQuietly(rs);
            }
            usersById = newUsersById;
        }
    }

    /**
     * Reads only the first row and closes the result set before building the User. A found row
     * also gets its settings from getOrCreate and its phases through loadUserPhases; no row gives
     * null.
     */
    private User readUserRow(QuietResultSet rs) {
        User user = null;
        String name = null;
        Integer userID = null;
        String password = null;
        boolean isAdmin = false;
        boolean userChangedPw = false;
        boolean valid = false;
        try {
            if (rs.next()) {
                name = rs.getString("name");
                userID = rs.getInt("userid");
                password = rs.getString("pw");
                isAdmin = rs.getBoolean("admin");
                userChangedPw = rs.getBoolean("changedpw");
                valid = true;
            }
        } finally {
            rs.close();
        }
        if (valid) {
            user = new User(userID, name, password, isAdmin, userChangedPw);
            user.setSetting(context.getUserSettingDao().getOrCreate(user));
            loadUserPhases(user);
        }
        return user;
    }

    /**
     * Loads the user's phases and, when they are unusable, falls back to a fresh copy of the
     * default phases, which is written through CardDaoImpl and set on the user.
     */
    protected void loadUserPhases(User user) {
        QuietResultSet rs = executePreparedQuery("SELECT * FROM userphases WHERE userid=? ORDER BY phaseid ASC", new Object[]{user.getId()});
        try {
            // read phases
            Map<Integer, Phase> phases = new ConcurrentHashMap<>();
            while (rs.next()) {
                // getObject keeps a missing duration as null instead of turning it into 0.
                Integer duration = (Integer) rs.getObject("duration");
                phases.put(rs.getInt("phaseid"), new Phase(duration, rs.getString("uuid"), rs.getTimestamp("modified_on")));
            }
            // set phases
            user.setPhases(phases);

            // if invalid reset to default
            boolean useDefaultPhases = false;
            Map<Integer, Phase> defaultPhasesClone = getDefaultPhasesDeepClone();
            // Valid phases need keys 1..size without gaps, no phase shorter than phase 1 or
            // negative, and durations summing to at least 13. Example: 1,2,4,8,16 passes with sum
            // 31; 1,2,4 fails the count test; 3,1,... fails because 1 is less than 3.
            Phase firstPhase = phases.get(1);
            int accumulatedDurations = 0;
            // A missing phase 1 leaves the sum at 0, which the sum test below turns into defaults.
            if (firstPhase != null) {
                accumulatedDurations = firstPhase.getDuration();
                // Without a break k ends at phases.size() + 1, so the k < 6 test below rejects
                // four or fewer phases; five phases leave k at 6 and pass.
                int k = 2;
                for (; k < phases.size() + 1; k++) {
                    Phase currentPhase = phases.get(k);
                    if (currentPhase == null) {
                        useDefaultPhases = true;
                        break;
                    } else if (firstPhase.getDuration() > currentPhase.getDuration() || currentPhase.getDuration() < 0) {
                        useDefaultPhases = true;
                        break;
                    } else {
                        accumulatedDurations += currentPhase.getDuration();
                    }
                }
                // Check if there were at least 6 phases
                if (k < 6) {
                    useDefaultPhases = true;
                }
            }

            // Check if the sum of all phase durations is at least 13
            if (accumulatedDurations < 13) {
                useDefaultPhases = true;
            }
            // An empty map, e.g. after upgradeToVersion50 truncated userphases, also takes the
            // defaults.
            if (phases.size() == 0 || useDefaultPhases) {
                try {
                    phases = defaultPhasesClone;
                } catch (Exception e) {
                    logger.error("Error get default phases", e);
                }
                // The default copy is stored for the user through CardDaoImpl and then set on the
                // User, so the database and the object agree.
                CardDaoImpl.forUser(user).setUserPhases(phases, true, true);
                user.setPhases(phases);
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Opens the database if needed and rewrites the default phases, turning DataAccessException
     * into ApplicationException.
     */
    protected void writeDefaultPhases() {
        try {
            ensureOpen();
            saveDefaultPhases();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot write default phases", e);
        }
    }

    /**
     * Replaces all defaultphases rows with keys 1..size of the current map. The field is read into
     * a local so that the same map is locked and written even if setDefaultPhases swaps the field
     * meanwhile; keys must be contiguous from 1.
     */
    protected void saveDefaultPhases() {
        executeUpdate("DELETE FROM defaultphases");
        Map<Integer, Phase> phases = this.defaultPhases;
        synchronized (phases) {
            for (int k = 1; k <= phases.size(); k++) {
                insert("defaultphases", "phaseid, duration",
                        new Object[]{k, phases.get(k).getDuration()});
            }
        }
    }

    /**
     * Writes askForLanguage to every settings row.
     */
    protected void saveSettings() {
        try {
            ensureOpen();
            executePreparedUpdate("UPDATE settings SET AskForLanguage = ?", new Object[]{askForLanguage});
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot write default phases", e);
        }
    }

    /**
     * Copies only durations into new Phase objects keyed 1..size, so callers can change the copy
     * without touching the shared map; uuids and timestamps are not carried over.
     */
    public Map<Integer, Phase> getDefaultPhasesDeepClone() {
        try {
            ensureOpen();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB");
        }
        Map<Integer, Phase> newPhases = new ConcurrentHashMap<>();
        synchronized (defaultPhases) {
            for (int k = 1; k <= defaultPhases.size(); k++) {
                Phase phase = defaultPhases.get(k);
                newPhases.put(k, new Phase(phase.getDuration()));
            }
        }
        return newPhases;
    }

    /**
     * Stores the caller's map as the shared one, then writes it to the table.
     */
    public void setDefaultPhases(Map<Integer, Phase> defaultPhases) {
        try {
            this.defaultPhases = defaultPhases;
            saveDefaultPhases();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
    }

    /**
     * Appends a phase three times as long as the last one, e.g. a last duration of 10 adds 30
     * under key size()+1, then saves.
     */
    public void addDefaultPhase() {
        try {
            ensureOpen();
            synchronized (defaultPhases) {
                defaultPhases.get(defaultPhases.size());
                Integer lastDuration = defaultPhases.get(defaultPhases.size()).getDuration();
                defaultPhases.put(defaultPhases.size() + 1, new Phase(Integer.valueOf(lastDuration * 3)));
            }
            saveDefaultPhases();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
    }

    /**
     * Removes the highest key, e.g. key 6 of six phases, so keys 1..n-1 stay contiguous, then
     * saves.
     */
    public void removeLastDefaultPhase() {
        try {
            ensureOpen();
            synchronized (defaultPhases) {
                defaultPhases.remove(Integer.valueOf(defaultPhases.size()));
            }
            saveDefaultPhases();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
    }

    /**
     * Copies the configured durations into a new map under the config map's lock and hands it to
     * setDefaultPhases, which also saves it.
     */
    public void restoreDefaultPhases() {
        Map<Integer, Phase> newPhases = new HashMap<>();
        Map<Integer, Phase> configPhases = context.getApplicationConfig().getDefaultPhases();
        synchronized (configPhases) {
            for (int k = 1; k <= configPhases.size(); k++) {
                newPhases.put(k, new Phase(configPhases.get(k).getDuration()));
            }
        }
        setDefaultPhases(newPhases);
    }

    /**
     * Creates a user unless the lower-cased name already exists as namehash, returning null in
     * that case. The id comes from nextId, the row is inserted without the admin flag, updateUser
     * then writes admin, password and changed flag, the cache is rebuilt, and the result is
     * re-read with settings and phases. Example: creating Anna while anna exists returns null.
     */
    public User createUser(String name, String hashedPwd, boolean isAdmin, boolean pwChanged) {
        User newUser;
        try {
            ensureOpen();
            synchronized (usersLock) {
                boolean existing = false;
                // The duplicate check uses the lower-cased name, matching the namehash written by
                // the insert below.
                QuietResultSet rs = executePreparedQuery("SELECT * FROM users WHERE namehash = ?", new Object[]{name.toLowerCase()});
                try {
                    if (rs.next()) {
                        existing = true;
                    }
                } finally {
                    rs.close();
                }
                if (existing) {
                    return null;
                }
                Integer newID = nextId("users");
                newUser = new User(newID, name, hashedPwd, getDefaultPhasesDeepClone(), isAdmin, pwChanged);
                // insert must report exactly one row; any other count throws.
                if (insert("users", "userid, name, namehash, pw, changedpw",
                        new Object[]{newUser.getId(), name, name.toLowerCase(), hashedPwd.toLowerCase(), pwChanged}) != 1) {
                    throw new ApplicationException("Couldn't create user. Couldn't insert.");
                }
                updateUser(newUser);
                loadUsers();
                newUser = getUser(newUser.getId());
            }
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot write default phases.", e);
        }
        return newUser;
    }

    /**
     * Records the user as last logged in, gives a user without subjects an initial subject, and
     * saves the user's settings; a null user does nothing.
     */
    public void onUserLogin(User user, Locale locale) {
        if (user == null) {
            return;
        }
        LocalConfig localConfig = LocalConfig.getInstance();
        localConfig.setLastLoggedInUserId(user.getId());
        CardDaoImpl cardDao = CardDaoImpl.forUser(user);
        // Set initial subject after the first login
        if (cardDao.getSortedSubjects().isEmpty()) {
            cardDao.setInitialSubject();
        }
        context.getUserSettingDao().update(user.getSetting());
    }

    /**
     * Writes admin, password and changed flag by id; name and namehash stay untouched.
     */
    protected void updateUser(User user) {
        executePreparedUpdate("UPDATE users SET admin = ?, pw = ?, changedpw = ? WHERE userid = ?",
                new Object[]{user.isAdmin(), user.getPassword(), user.isPasswordChanged(), user.getId()});
    }

    /**
     * Uses its own connection and returns true when no row has admin set; on SQLException it logs
     * and returns false.
     */
    public boolean hasNoAdmin() {
        String query = null;
        Connection con = null;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            query = "SELECT 1 FROM users WHERE admin = true";
            con = dataSource.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(query);
            return !rs.next(); // returns true if there is no admin user
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.closeAll(con, stmt, rs);
        }
        return false;
    }

    /**
     * Sets admin on every row, then reloads the cache.
     */
    public void makeAllUsersAdmin() {
        execute("UPDATE users SET admin = true");
        loadUsers();
    }

    /**
     * Sets admin to the given value on all rows except exceptUser's, whose flag is left as is,
     * then reloads the cache.
     */
    public void setAdminExceptUser(boolean admin, User exceptUser) {
        executePreparedUpdate("UPDATE users SET admin = ? WHERE userid <> ?",
                new Object[]{admin, exceptUser.getId()});
        loadUsers();
    }

    /**
     * Sets the new password on the passed User, marks it changed, writes it and reloads the cache;
     * afterwards the cache holds new User objects, not the one passed in.
     */
    public void changePassword(User user, String newPassword) {
        try {
            ensureOpen();
            user.setPassword(newPassword);
            user.setPasswordChanged(true);
            updateUser(user);
            loadUsers();
        } catch (DataAccessException e) {
            throw new ApplicationException("Error edit pw md5", e);
        }
    }

    /**
     * Confirms the id exists and loads the full user without starting a session; a null id gives
     * null, and a failed query is wrapped in ApplicationException.
     */
    public User getUserById(final Integer userID) {
        User user = null;
        if (userID != null) {
            final Object[] params = new Object[]{userID};
            QuietResultSet rs = null;
            try {
                ensureOpen();
                rs = executePreparedQuery("SELECT userid FROM users WHERE userid = ?", params);
            } catch (DataAccessException e) {
                JdbcUtils.closeQuietly(rs);
                throw new ApplicationException("Cannot find user by ID.", e);
            }
            user = readUser(rs, false);
        }
        return user;
    }

    /**
     * Selects the id together with the lower-cased password; an empty password drops the pw
     * condition so only the id is matched. A found user is loaded through readUser, which may
     * start a session; a null id or password returns null.
     */
    public User authenticateById(final Integer userID, final String password, boolean startSession) {
        User user = null;
        if (userID != null && password != null) {
            boolean withPassword = !password.equals("");
            Object[] params = new Object[]{userID, password.toLowerCase()};
            Object[] paramsWithoutPassword = new Object[]{userID};
            String query = "SELECT userid FROM users WHERE userid = ? AND pw = ?";
            if (!withPassword) {
                params = paramsWithoutPassword;
                query = "SELECT userid FROM users WHERE userid = ?";
            }
            QuietResultSet rs = null;
            try {
                ensureOpen();
                rs = executePreparedQuery(query, params);
                user = readUser(rs, startSession);
            } catch (DataAccessException e) {
                throw new ApplicationException("Cannot get user authentication", e);
            } finally {
                JdbcUtils.closeQuietly(rs);
            }
        }
        return user;
    }

    /**
     * Works like authenticateById but matches LOWER(namehash) against the lower-cased name; a
     * blank name returns null.
     */
    public User authenticateByNameHash(String username, String password, boolean startSession) {
        User user = null;
        if (StringUtils.isNotBlank(username) && password != null) {

            boolean withPassword = !password.equals("");
            Object[] params = new Object[]{username.toLowerCase(), password.toLowerCase()};
            Object[] paramsWithoutPassword = new Object[]{username.toLowerCase()};
            String query = "SELECT userid FROM users WHERE LOWER(namehash) = ? AND pw = ?";
            if (!withPassword) {
                params = paramsWithoutPassword;
                query = "SELECT userid FROM users WHERE LOWER(namehash) = ?";
            }
            QuietResultSet rs = null;
            try {
                ensureOpen();
                rs = executePreparedQuery(query, params);
                user = readUser(rs, startSession);
            } catch (DataAccessException e) {
                throw new ApplicationException("Cannot read user authentication", e);
            } finally {
                JdbcUtils.closeQuietly(rs);
            }
        }
        return user;
    }

    /**
     * Matches the stored name exactly, case included, and starts a session for a found user.
     */
    public User getUserByName(String username) {
        User user = null;
        Object[] params = new Object[]{username};
        QuietResultSet rs = null;
        try {
            ensureOpen();
            rs = executePreparedQuery("SELECT userid FROM users WHERE name = ?", params);
            user = readUser(rs, true);
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot get user authentication", e);
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return user;
    }

    /**
     * Takes the first userid from rs, closes it, starts a session when asked and only then loads
     * the full user; no row gives null.
     */
    private User readUser(QuietResultSet rs, boolean startSession) {
        Integer userID = null;
        try {
            if (rs.next()) {
                userID = rs.getInt("userid");
            }
        } finally {
            rs.close();
        }
        User user = null;
        if (userID != null) {
            if (startSession) {
                SessionListener.startSession(userID);
            }
            try {
                user = loadUser(userID);
            } catch (DataAccessException e) {
                throw new ApplicationException("Cannot read user", e);
            }
        }
        return user;
    }

    /**
     * True when a row has this id and the lower-cased hash; a null or empty hash returns false
     * without a query.
     */
    public boolean checkPassword(final Integer userID, final String hashedPassword) {
        boolean valid = false;
        if (userID != null && hashedPassword != null && !hashedPassword.equals("")) {
            final Object[] params = new Object[]{userID, hashedPassword.toLowerCase()};
            QuietResultSet rs = null;
            try {
                ensureOpen();
                rs = executePreparedQuery("SELECT userid FROM users WHERE userid = ? AND pw = ?", params);
                valid = rs.next();
            } catch (DataAccessException e) {
                throw new ApplicationException("Cannot check user password in database", e);
            } finally {
                JdbcUtils.closeQuietly(rs);
            }
        }
        return valid;
    }

    /**
     * Opens the database if needed and loads the full user by id, wrapping DataAccessException.
     */
    public User getUser(Integer id) {
        try {
            ensureOpen();
            return loadUser(id);
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot read user", e);
        }

    }

    /**
     * Ids of 0 or below give null without a query.
     */
    protected User loadUser(Integer id) {
        User user = null;
        if (id > 0) {
            user = readUserRow(executePreparedQuery("SELECT * FROM users WHERE userid = ?", new Object[]{id}));
        }
        return user;
    }

    /**
     * Returns the key view of the map current at call time; a later loadUsers swaps in a new map,
     * so the view does not follow later changes.
     */
    public Collection<Integer> getAllUserIds() {
        return usersById.keySet();
    }

    /**
     * Values of the cached map; these Users have no settings or phases loaded.
     */
    public Collection<User> getUserDetails() {
        try {
            ensureOpen();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
        return usersById.values();
    }

    /**
     * Returns a sorted copy using UserComparator; the cache itself keeps its order.
     */
    public Collection<User> getSortedUserDetails() {
        ArrayList<User> users = new ArrayList<>(getUserDetails());
        Collections.sort(users, UserComparator.getInstance());
        return users;
    }

    /**
     * Removes every cached non-admin user. Iterating the key view of the current map stays valid
     * although removeUser reloads the cache, because loadUsers assigns a new map instead of
     * changing this one.
     */
    private void deleteUsers() {
        try {
            ensureOpen();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
        synchronized (usersLock) {
            for (Integer userID : usersById.keySet()) {
                try {
                    removeUser(userID, false);
                } catch (DataAccessException e) {
                    throw new ApplicationException("Cannot delete user", e);
                }
            }
        }
    }

    /**
     * Opens the database if needed and removes one user; admins are kept unless deleteAdmins is
     * true.
     */
    public void deleteUser(Integer userID, boolean deleteAdmins) {
        try {
            ensureOpen();
            removeUser(userID, deleteAdmins);
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot read user", e);
        }
    }

    /**
     * Looks the user up in the cache and deletes the row only for non-admins unless deleteAdmins
     * is true. After the delete the cache is rebuilt and both per-user databases are deleted, with
     * any error there ignored.
     */
    protected void removeUser(Integer userID, boolean deleteAdmins) {
        User userDetails = usersById.get(userID);
        if (deleteAdmins || !userDetails.isAdmin()) {
            synchronized (usersLock) {
                executeDelete("DELETE FROM users WHERE userid = ?", new Object[]{userID});
                loadUsers();
                try {
                    deleteDatabase(LocalConfig.getInstance().getActualDatabaseDirectory(),
                            CardDaoImpl.getUserSettingsKey(userID));
                    deleteDatabase(LocalConfig.getInstance().getActualDatabaseDirectory(),
                            CardDaoImpl.getUserKey(userID));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * True when opening succeeds and the base class does not report a failed open.
     */
    public boolean isDatabaseExists() {
        try {
            ensureOpen();
        } catch (DataAccessException e) {
            return false;
        }
        return !isOpenFailed();
    }

    /**
     * Once any user is cached the flag is turned off and saved, so this returns true only while
     * the stored flag is true and no user exists.
     */
    public boolean isAskForLanguage() {
        try {
            ensureOpen();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
        if (askForLanguage && usersById.values().size() != 0) {
            setAskForLanguage(false);
        }
        return askForLanguage;
    }

    /**
     * Sets the flag and writes it to the settings table.
     */
    public void setAskForLanguage(boolean askForLanguage) {
        try {
            ensureOpen();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
        this.askForLanguage = askForLanguage;
        saveSettings();
    }

    /**
     * Sets logins to 1 on every usersettings row, not on one user's row.
     */
    public void markLogin() {
        execute("UPDATE usersettings SET logins = 1");
    }

    /**
     * Days from InstallDate to now using the H2 DATEDIFF form; a missing row or any error yields
     * 0.
     */
    public long getDaysAfterInstall() {
        long days = 0;
        ResultSet rs = null;
        try {
            rs = executeQuery("SELECT DATEDIFF('day', InstallDate, NOW()) AS Days FROM reg_info");
            if (rs.next()) {
                days = rs.getLong("Days");
            }
        } catch (Exception e) {
            // ignore
        } finally {
            JdbcUtils.closeQuietly(rs);
        }
        return days;
    }

    /**
     * Returns the stored InstallDate text, or the built-in default when the row is missing or the
     * query fails.
     */
    public String getInstallDate() {
        String date = "2011-01-01";
        ResultSet rs = null;
        try {
            rs = executeQuery("SELECT InstallDate FROM reg_info");
            if (rs.next()) {
                date = rs.getString("InstallDate");
            }
        } catch (Exception e) {
            // ignore
        } finally {
            JdbcUtils.closeQuietly(rs);
        }
        return date;
    }

    /**
     * Writes the date to every reg_info row; failures are ignored.
     */
    public void setInstallDate(String date) {
        try {
            executePreparedUpdate("UPDATE reg_info SET InstallDate = ?", new Object[]{date});
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * For H2 sends SHUTDOWN on a fresh connection before the base shutdown; a failure there is
     * logged as a warning and the base shutdown still runs.
     */
    @Override
    public void shutdown() {

        if (context.getApplicationConfig().isH2()) {
            Connection connection = null;
            try {
                connection = dataSource.getConnection();
                connection.createStatement().execute("SHUTDOWN");
            } catch (SQLException e) {
                logger.warn("Couldn't shutdown H2 database: {}", e.getMessage());
            } finally {
                JdbcUtils.closeConnection(connection);
            }
        }

        super.shutdown();
    }
}
