/*
 * Keeps the shared "common" database: it builds and upgrades the schema through a chain of
 * numbered versions, then holds the default learning phases, the global settings and a cached map
 * of user summaries in memory. upgradeDatabase overrides a base-class hook and runs each migration
 * method whose number is above the stored version; each step runs its DDL and returns setVersion's
 * result, which becomes the version for the next "v < N" check. After the upgrade, the phases and
 * settings live in fields and are written back through saveDefaultPhases and saveSettings.
 * reloadUsers rebuilds the users map after every change to the users table. The remaining public
 * methods authenticate, create and delete users and read the update and registration tables.
 */
package de.obviza.v2.persistence.dao;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.EncodingUtils;
import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.comparator.UserComparator;
import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.config.Edition;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.Phase;
import de.obviza.v2.model.User;
import de.obviza.v2.model.UserData;
import de.obviza.v2.model.UserSettings;
import de.obviza.v2.model.application.ApplicationOption;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDaoImpl extends BaseGenericDao {

	/**
	 * Values stored in users.UserGroupID. USER_GROUP_DEFAULT (4) matches the MySQL column default
	 * and is given to the user rows that the version 19 fallback recreates.
	 */
	public static final int USER_GROUP_ADMIN = 1;
	public static final int USER_GROUP_TEACHER = 2;
	public static final int USER_GROUP_STUDENT = 3;
	public static final int USER_GROUP_DEFAULT = 4;

	private static final Logger LOG = LoggerFactory.getLogger(UserDaoImpl.class);
	/**
	 * Subdirectory that the second constructor appends for HSQL, so the legacy common database
	 * opens from directory/common.
	 */
	private static final String COMMON_DB_NAME = "common";

	/**
	 * Phases in order; the phase at index i is stored with phaseid i + 1. Code that iterates
	 * copies the field into a local and synchronizes on that copy, so a concurrent setPhases or
	 * loadPhases that replaces the field cannot change the lock in the middle of a loop.
	 */
	private List<Phase> phases = Collections.synchronizedList(new ArrayList<Phase>());
	/**
	 * Used when the settings row has a NULL defaulttimebudget; the same 20 is written into newly
	 * created settings rows.
	 */
	private Integer defaultTimeBudget = 20;
	private boolean checkStrictly;
	@Deprecated private boolean phasesFixed;
	@Deprecated private boolean hideImportV1;
	private boolean askForLanguage = true;
	/**
	 * Never changed in place: reloadUsers builds a fresh map and assigns it, and volatile lets
	 * lock-free readers such as getAllUserIds see the last completed map.
	 */
	private volatile Map<Integer, UserData> users = new HashMap<Integer, UserData>(0);
	/**
	 * Serializes rebuilding the users map, creating users and deleting users, so a name check and
	 * its insert cannot interleave with another creation.
	 */
	private final Object usersLock = new Object();
	/**
	 * Assigned at the start of upgradeDatabase and used by every migration step to report
	 * progress.
	 */
	LoadingProgress loadingProgress;

	/**
	 * Builds the DAO over the configured main database and initializes it at once; a
	 * DataAccessException is rethrown as ApplicationException, so a database that fails to open or
	 * upgrade fails construction.
	 */
	public UserDaoImpl(DatabaseContext context) {
		super(context);
		LOG.info("Opening main repository ({})...", context.getApplicationConfig().getDatabaseType());
		try {
			initialize(true);
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize database.", e);
		}
	}

	/**
	 * Opens a database under the given directory; when the config says HSQL, a separator and
	 * "common" are appended, otherwise the directory is used as is. migrateToVersion19 uses this
	 * to read the legacy HSQL files.
	 */
	public UserDaoImpl(DatabaseContext context, String directory) {
		super(context, directory + (context.getApplicationConfig().isHsql() ? File.separatorChar + COMMON_DB_NAME : ""));
		try {
			initialize(true);
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
	}

	@Override
	protected String getVersionTable() {
		return "version_databasep6";
	}

	/**
	 * @result 2 - for initial version
	 */
	private int createInitialTables() {
		// Builds the version 2 schema. MySQL gets a next_ids table for ID allocation and the
		// pilot_log table; other databases get a nextid sequence starting at 1000000 and CACHED
		// tables. The factory phases and one settings row (budget 20, both flags false) are then
		// written.
		if (context.getApplicationConfig().isMysql()) {
			executeUpdate("CREATE TABLE next_ids (TableName VARCHAR(100) NOT NULL PRIMARY KEY,  NextID INT(11) NOT NULL DEFAULT 1000000)");
			executeUpdate("CREATE TABLE defaultphases (phaseid INT(11) NOT NULL PRIMARY KEY, duration INT(11))");
			executeUpdate("CREATE TABLE settings (defaulttimebudget INT(11),checkstrictly TINYINT(4),phasesfixed TINYINT(4))");
			executeUpdate("CREATE TABLE users ( userid int(11) NOT NULL, name varchar(255) default NULL, namehash varchar(255) default NULL, pw varchar(255) default NULL, admin tinyint(4) default NULL, UserGroupID int(11) NOT NULL default '4', Email varchar(100) default NULL, SchoolID int(11) default NULL, StudentID varchar(50) default NULL, Username varchar(50) default NULL, Email2 varchar(100) default NULL, PRIMARY KEY  (userid), UNIQUE KEY namehash (namehash) )");
			executeUpdate("CREATE TABLE `pilot_log` (`ID` int(11) NOT NULL auto_increment,`UserID` int(11) NOT NULL,`Date` datetime default NULL,`Type` varchar(50) default NULL,`Text` varchar(255) default NULL,PRIMARY KEY  (`ID`), UNIQUE KEY `ID` (`ID`),KEY `UserID` (`UserID`), KEY `Type` (`Type`), KEY `Date` (`Date`))");
		} else {
			if (context.getApplicationConfig().isH2()) {
				// H2 form of the sequence; the other non-MySQL branch adds the AS INTEGER type
				// clause.
				executeUpdate("CREATE SEQUENCE nextid START WITH 1000000");
			} else {
				executeUpdate("CREATE SEQUENCE nextid AS INTEGER START WITH 1000000");
			}
			executeUpdate("CREATE CACHED TABLE defaultphases (phaseid INTEGER NOT NULL PRIMARY KEY, duration INTEGER)");
			executeUpdate("CREATE CACHED TABLE settings (defaulttimebudget INTEGER, checkstrictly BOOLEAN, phasesfixed BOOLEAN)");
			executeUpdate("CREATE CACHED TABLE users (userid INTEGER NOT NULL PRIMARY KEY, name CHAR, namehash CHAR, pw CHAR, admin BOOLEAN, UserGroupID INTEGER, UNIQUE (namehash))");
		}

		// insert factory default phases
		phases = context.getApplicationConfig().getFactoryPhases();
		// The in-memory phases are replaced by the factory list first, so defaultphases receives
		// phaseid 1..n for those durations.
		saveDefaultPhases();

		insert("settings",
				"defaulttimebudget, checkstrictly, phasesfixed",
				new Object[] { 20, false, false });
		// setVersion's return value becomes the caller's v, which moves the upgrade chain past
		// this step.
		return setVersion(2);
	}

	/**
	 * @result 4 for adding Pilot Log columns
	 */
	private int addPilotLogColumns() {
		// Only MySQL gets these columns; on other databases the step just advances the version, so
		// pilot_log columns exist only where the table was created.
		if (context.getApplicationConfig().isMysql()) {
			executeUpdate("ALTER TABLE pilot_log ADD COLUMN CardID int(11)");
			executeUpdate("ALTER TABLE pilot_log ADD COLUMN CorrectAnswer TEXT");
			executeUpdate("ALTER TABLE pilot_log ADD COLUMN GivenAnswer TEXT");
			executeUpdate("ALTER TABLE pilot_log ADD COLUMN PrevPhase INT(11)");
		}
		return setVersion(4);
	}

	/**
	 * @result 5 for adding homework table (pilot)
	 */
	private int createHomeworkTable() {
		// Only pilot configurations create the homework table; the later homework steps use the
		// same guard, so they never alter a table that is missing.
		if (context.getApplicationConfig().isPilot()) {
			executeUpdate("CREATE TABLE homework (id INT(11) NOT NULL,userid INT(11) NOT NULL,date DATETIME NOT NULL,subjectid INT(11) NOT NULL,secondsstudied INT(11) DEFAULT 0 NOT NULL,itemsqueried INT(11) DEFAULT 0 NOT NULL,itemsprogressed INT(11) DEFAULT 0 NOT NULL,homeworkdone BOOLEAN DEFAULT FALSE NOT NULL,PRIMARY KEY (id), UNIQUE KEY id (id),KEY userid (userid), KEY date (date), KEY subjectid (subjectid))");
		}
		return setVersion(5);
	}

	/**
	 * @result 6 for adding itemsduetoday field for homework table (pilot)
	 */
	private int addHomeworkItemsDueToday() {
		if (context.getApplicationConfig().isPilot()) {
			executeUpdate("ALTER TABLE homework ADD COLUMN itemsduetoday int(11) DEFAULT 0 NOT NULL");
		}
		return setVersion(6);
	}

	/**
	 * @result 7 for adding Wrongness column for pilot logging (pilot)
	 */
	private int addWrongnessColumn() {
		if (context.getApplicationConfig().isMysql()) {
			executeUpdate("ALTER TABLE pilot_log ADD COLUMN Wrongness INT(11)");
		}
		return setVersion(7);
	}

	/**
	 * @result 8 for adding itemstakenownershipcolumn for homework table (pilot)
	 */
	private int addItemsTakenOwnershipColumn() {
		if (context.getApplicationConfig().isPilot()) {
			executeUpdate("ALTER TABLE homework ADD COLUMN itemstakenownershipof int(11) DEFAULT 0 NOT NULL");
		}
		return setVersion(8);
	}

	/**
	 * @result 9 for adding changedpw column for user table
	 */
	private int addChangedPwColumn() {
		// Unlike its neighbours, this step has no config guard and no catch, so an error in the
		// ALTER leaves the stored version at 8 and ends the upgrade.
		executeUpdate("ALTER TABLE users ADD COLUMN changedpw BOOLEAN DEFAULT FALSE NOT NULL");
		return setVersion(9);
	}

	/**
	 * @result 10 for creating check_for_updates table
	 */
	private int createCheckForUpdatesTable() {
		// Skipped in pilot mode. The seeded LastUpdate of 2000-1-1 is more than 31 days old, so
		// isCheckForUpdatesToday's first condition holds from the start; its second condition
		// depends on DelayUpdate, which version 11 sets.
		if (!context.getApplicationConfig().isPilot()) {
			if (context.getApplicationConfig().isMysql()) {
				executeUpdate("CREATE TABLE check_for_updates (LastUpdate DATE, AutoUpdate INT(11))");
			} else {
				executeUpdate("CREATE CACHED TABLE check_for_updates (LastUpdate DATE, AutoUpdate INTEGER)");
			}
			executeUpdate("INSERT INTO check_for_updates (LastUpdate, AutoUpdate) VALUES ('2000-1-1', 1)");
		}
		return setVersion(10);
	}

	/**
	 * @result 11 for adding DelayUpdate date column for check_for_updates table
	 */
	private int addDelayUpdateColumn() {
		// Setting DelayUpdate to today holds off isCheckForUpdatesToday for more than 3 days after
		// the upgrade, because it requires DelayUpdate to be over 3 days old.
		if (!context.getApplicationConfig().isPilot()) {
			executeUpdate("ALTER TABLE check_for_updates ADD DelayUpdate DATE");
			executeUpdate("UPDATE check_for_updates SET DelayUpdate = CURRENT_DATE");
		}
		return setVersion(11);
	}

	/**
	 * @result 12 for creating the reg_info table
	 */
	private int createRegInfoTable() {
		// The seeded row has RegDate, ActCode and RegCode NULL, so isRegistered is false, and
		// isAskForRegister only fires once InstallDate is over 21 days and DelayRegDate over 7
		// days in the past.
		if (!context.getApplicationConfig().isPilot()) {
			if (context.getApplicationConfig().isMysql()) {
				executeUpdate("CREATE TABLE reg_info (InstallDate DATE, RegDate DATE, DelayRegDate DATE, ActCode VARCHAR(50), RegCode VARCHAR(100)) ");
			} else {
				executeUpdate("CREATE CACHED TABLE reg_info (InstallDate DATE, RegDate DATE, DelayRegDate DATE, ActCode CHAR, RegCode CHAR) ");
			}
			executeUpdate("INSERT INTO reg_info (InstallDate, DelayRegDate) VALUES (CURRENT_DATE, CURRENT_DATE)");
		}
		return setVersion(12);
	}

	/**
	 * @result 13 for adding hideImportV1 flag for settings table
	 */
	private int addHideImportV1Column() {
		// The new column defaults to false, so existing installs keep showing the version 1 import
		// until setHideImportV1 changes it.
		if (!context.getApplicationConfig().isPilot()) {
			if (context.getApplicationConfig().isMysql()) {
				executeUpdate("ALTER TABLE settings ADD COLUMN hideImportV1 TINYINT(4) NOT NULL DEFAULT 0");
			} else {
				executeUpdate("ALTER TABLE settings ADD COLUMN hideImportV1 BOOLEAN DEFAULT FALSE NOT NULL");
			}
		}
		return setVersion(13);
	}

	/**
	 * @result 15 for creating local table options
	 */
	private int createOptionsTable() {
		// No step produces version 14: an install at 13 goes straight here through the "v < 15"
		// check. The single options row starts with AnswerIdent 0; version 27 drops this table.
		if (!context.getApplicationConfig().isPilot()) {
			if (context.getApplicationConfig().isMysql()) {
				executeUpdate("CREATE TABLE options (AnswerIdent TINYINT(4))");
			} else {
				executeUpdate("CREATE CACHED TABLE options (AnswerIdent INTEGER)");
			}
			executeUpdate("INSERT INTO options (AnswerIdent) VALUES (0)");
		}
		return setVersion(15);
	}

	/**
	 * @result 16 for adding remind column for reg_info table
	 */
	private int addRemindColumn() {
		// Sets Remind to 1 on the existing row, so isRegisterRemind returns true afterwards.
		if (!context.getApplicationConfig().isPilot()) {
			if (context.getApplicationConfig().isMysql()) {
				executeUpdate("ALTER TABLE reg_info ADD COLUMN Remind TINYINT(4)");
			} else {
				executeUpdate("ALTER TABLE reg_info ADD COLUMN Remind INTEGER");
			}
			executeUpdate("UPDATE reg_info SET Remind = 1");
		}
		return setVersion(16);
	}

	/**
	 * @result 17 for adding AskForLanguage column to settings plus setting it to true
	 */
	private int addAskForLanguageColumn() {
		// Non-pilot installs default AskForLanguage to true; pilot installs get a TINYINT column
		// defaulting to 0 regardless of the database type, so they start without the language
		// prompt.
		if (!context.getApplicationConfig().isPilot()) {
			if (context.getApplicationConfig().isMysql()) {
				executeUpdate("ALTER TABLE settings ADD COLUMN AskForLanguage TINYINT(4) NOT NULL DEFAULT 1");
			} else {
				executeUpdate("ALTER TABLE settings ADD COLUMN AskForLanguage BOOLEAN DEFAULT TRUE NOT NULL");
			}
		} else {
			executeUpdate("ALTER TABLE settings ADD COLUMN AskForLanguage TINYINT(4) NOT NULL DEFAULT 0");
		}
		return setVersion(17);
	}

	/**
	 * @result 18 - for migrating to H2
	 */
	private int migrateToVersion18() {
		// On H2 the legacy steps are never run, so this step creates the whole common schema in
		// its version 18 form. All statements share one try: the first failure, such as a table
		// that already exists, skips the rest and is logged only at trace level. Server mode also
		// gets version_database and an indexed pilot_log.
		if (context.getApplicationConfig().isH2()) {
			try {
				executeUpdate("CREATE SEQUENCE nextid START WITH 1000000");
				executeUpdate("CREATE CACHED TABLE check_for_updates (LastUpdate DATE, AutoUpdate INTEGER, DelayUpdate DATE)");
				executeUpdate("CREATE CACHED TABLE defaultphases (phaseid INTEGER NOT NULL PRIMARY KEY, duration INTEGER)");
				executeUpdate("CREATE TABLE options (AnswerIdent INTEGER)");
				executeUpdate("CREATE CACHED TABLE reg_info (InstallDate DATE, RegDate DATE, DelayRegDate DATE, ActCode CHAR, RegCode CHAR, Remind INTEGER) ");
				executeUpdate("CREATE CACHED TABLE settings (defaulttimebudget INTEGER, checkstrictly BOOLEAN, phasesfixed BOOLEAN, hideImportV1 BOOLEAN DEFAULT FALSE NOT NULL, AskForLanguage BOOLEAN DEFAULT TRUE NOT NULL)");
				executeUpdate("CREATE CACHED TABLE users (userid INTEGER NOT NULL PRIMARY KEY, name CHAR, namehash CHAR, pw CHAR, admin BOOLEAN, UserGroupID INTEGER, changedpw BOOLEAN DEFAULT FALSE NOT NULL, Username CHAR, UNIQUE (namehash))");
				executeUpdate("CREATE TABLE next_ids (TableName varchar(100) NOT NULL, NextID INTEGER NOT NULL DEFAULT 1000000, PRIMARY KEY  (TableName))");
				executeUpdate("CREATE CACHED TABLE usersettings (userid INTEGER NOT NULL PRIMARY KEY, lastsubjectused INTEGER, timebudget INTEGER, repeatanswer BOOLEAN, logins INTEGER, creationdate TIMESTAMP, autoloadnextcard BOOLEAN DEFAULT FALSE NOT NULL)");
				executeUpdate("CREATE CACHED TABLE userphases (phaseid INTEGER NOT NULL, userid INTEGER NOT NULL, duration INTEGER)");

				if (context.getApplicationConfig().isServer()) {
					executeUpdate("CREATE CACHED TABLE version_database (userid INTEGER, version INTEGER, PRIMARY KEY (userid))");
					executeUpdate("CREATE CACHED TABLE pilot_log ( ID INTEGER AUTO_INCREMENT PRIMARY KEY, UserID INTEGER, Date DATETIME, Type CHAR, Text CHAR, CardID INTEGER, CorrectAnswer CHAR, GivenAnswer CHAR, PrevPhase INTEGER, Wrongness INTEGER)");
					executeUpdate("CREATE INDEX ind_pilot_log_user ON pilot_log (userid)");
					executeUpdate("CREATE INDEX ind_pilot_log_type ON pilot_log (type)");
					executeUpdate("CREATE INDEX ind_pilot_log_date ON pilot_log (date)");
					executeUpdate("CREATE INDEX ind_pilot_log_cardid ON pilot_log (cardid)");
				}
			} catch (Exception e) {
				LOG.trace("updateToVersion18", e);
			}
			getVersionInternal();
		} else if (context.getApplicationConfig().isMysql() && context.getApplicationConfig().isServer()) {
			executeUpdate("CREATE TABLE version_database (userid INT(11), version INT(11), PRIMARY KEY (userid))");
			executeUpdate("ALTER TABLE users ADD SendReports TINYINT(4)");
			executeUpdate("ALTER TABLE users ADD ReportDay TINYINT(4)");
		}
		return setVersion(18);
	}

	/**
	 * @result 19 - for migrating the HSQL common database into H2
	 */
	private int migrateToVersion19() {
		// On H2, copies the rows of the legacy HSQL common database when common.script exists. The
		// shared config is flipped to HSQL while a nested DAO opens the old files, and the finally
		// block restores H2 and resets the nested DAO. The error flag decides whether the fallback
		// seeding below runs.
		if (context.getApplicationConfig().isH2()) {

			boolean error = false;
			LocalConfig lc = LocalConfig.getInstance();
			File file = new File(lc.getActualDatabaseDirectory(), "common.script");
			if (file.exists()) {
				QuietResultSet rs = null;
				UserDaoImpl dao = null;
				try {
					// The config object is shared through context, so this flip affects every
					// reader until the finally block restores it.
					context.getApplicationConfig().setH2(false);
					context.getApplicationConfig().setHsql(true);
					dao =
							new UserDaoImpl(context, LocalConfig.getInstance().getActualDatabaseDirectory());

					rs = dao.query("SELECT * FROM check_for_updates");
					// Tracks whether the legacy database had a check_for_updates row; without one,
					// the default row is inserted so later reads find a row.
					boolean inserted = false;
					while (rs.next()) {
						executeUpdate("INSERT INTO check_for_updates (LastUpdate, AutoUpdate, DelayUpdate) VALUES ("
								+ quote(rs.getString("LastUpdate")) + ", " + rs.getInt("AutoUpdate") + ", " + quote(rs.getString("DelayUpdate"))
								+ ")");
						inserted = true;
					}
					rs.close();
					if (!inserted) {
						executeUpdate("INSERT INTO check_for_updates (LastUpdate, AutoUpdate, DelayUpdate) VALUES ('2000-1-1', 1, CURRENT_DATE)");
					}

					rs = dao.query("SELECT * FROM defaultphases");
					while (rs.next()) {
						executeUpdate("INSERT INTO defaultphases (phaseid, duration) VALUES (" + rs.getInt("phaseid") + ", "
								+ rs.getInt("duration") + ")");
					}
					rs.close();

					rs = dao.query("SELECT * FROM options");
					while (rs.next()) {
						executeUpdate("INSERT INTO options (AnswerIdent) VALUES (" + rs.getInt("AnswerIdent") + ")");
					}
					rs.close();

					rs = dao.query("SELECT * FROM reg_info");
					while (rs.next()) {
						executeUpdate("INSERT INTO reg_info (InstallDate, Remind, DelayRegDate) VALUES ("
								+ quote(rs.getString("InstallDate")) + ", " + rs.getInt("Remind") + ", " + quote(rs.getString("DelayRegDate")) + ")");
					}
					rs.close();

					rs = dao.query("SELECT * FROM settings");
					while (rs.next()) {
						executeUpdate("INSERT INTO settings (defaulttimebudget, checkstrictly, phasesfixed, hideImportV1, AskForLanguage) VALUES ("
								+ rs.getInt("defaulttimebudget") + ", " + rs.getInt("checkstrictly") + ", " + rs.getInt("phasesfixed")
								+ ", " + rs.getInt("hideImportV1") + ", " + rs.getInt("AskForLanguage") + ")");
					}
					rs.close();

					int maxId = 0;
					// error is set before the users copy and cleared by the first copied row, so
					// an empty legacy users table also triggers the fallback. For example, zero
					// rows leaves error true and the defaults below are seeded.
					error = true;
					rs = dao.query("SELECT * FROM users ORDER BY userid");
					while (rs.next()) {
						executeUpdate("INSERT INTO users (userid, name, namehash, pw, admin, UserGroupID, changedpw) VALUES ("
								+ rs.getInt("userid") + ", " + quote(rs.getString("name")) + ", " + quote(rs.getString("namehash")) + ", "
								+ quote(rs.getString("pw")) + ", " + rs.getInt("admin") + ", " + rs.getInt("UserGroupID") + ", "
								+ rs.getInt("changedpw") + ")");
						// The rows come in userid order, so after the loop maxId holds the largest
						// copied id.
						maxId = rs.getInt("userid");
						error = false;
					}
					rs.close();
					// Seeds the ID counter one past the largest migrated id: a last id of 1000004
					// gives NextID 1000005.
					if (maxId > 1) {
						executeUpdate("INSERT INTO next_ids (TableName, NextID) VALUES ('users', " + (maxId + 1) + ")");
					}
				} catch (Exception e) {
					// Each result set is closed inline on the success path; this closes whichever
					// one was open when the exception occurred.
					JdbcUtils.closeQuietly(rs);
					LOG.error("Migration error: ", e);
					error = true;
				} finally {
					// Restored in finally so the rest of this DAO's upgrade runs against H2 even
					// after a failed copy.
					context.getApplicationConfig().setH2(true);
					context.getApplicationConfig().setHsql(false);
					if (dao != null) {
						dao.reset();
					}
				}
			}

			// Runs when there was no legacy file, the copy failed, or no users were copied. It
			// seeds the default rows, then creates one user row for each user_<id>.script file
			// among ids 1000000 to 1000099. Names are derived from the id: 1000000 gives "User 1"
			// with namehash "user 1", and 1000042 gives "User 43".
			if (error || !file.exists()) {
				try {
					executeUpdate("INSERT INTO check_for_updates (LastUpdate, AutoUpdate, DelayUpdate) VALUES ('2000-1-1', 1, CURRENT_DATE)");
					phases = context.getApplicationConfig().getFactoryPhases();
					saveDefaultPhases();
					executeUpdate("INSERT INTO options (AnswerIdent) VALUES (0)");
					executeUpdate("INSERT INTO reg_info (InstallDate, DelayRegDate, Remind) VALUES (CURRENT_DATE, CURRENT_DATE, 1)");
					executeUpdate("INSERT INTO settings (defaulttimebudget, checkstrictly, phasesfixed, hideImportV1, AskForLanguage) VALUES "
							+ "(20, 0, 0, 0, 1)");

					int userId;
					// When the loop completes, userId is 1000100 no matter how many files exist,
					// and that value becomes the next users ID.
					for (userId = 1000000; userId < 1000100; userId++) {
						File df = new File(lc.getActualDatabaseDirectory(), "user_" + userId + ".script");
						if (df.exists()) {
							executeUpdate("INSERT INTO users (userid, name, namehash, pw, admin, UserGroupID, changedpw) VALUES ("
									+ userId
									+ ", 'User "
									+ (userId - 999999)
									+ "', 'user "
									+ (userId - 999999)
									+ "', 'd41d8cd98f00b204e9800998ecf8427e', 0, " + USER_GROUP_DEFAULT + ", 1)");
						}
					}
					executeUpdate("INSERT INTO next_ids (TableName, NextID) VALUES ('users', " + userId + ")");
				} catch (Exception e) {
					LOG.trace("updateToVersion19", e);
				}
			}
		}
		return setVersion(19);
	}

	/**
	 * @result 20 up
	 */
	private int addEmailColumns() {
		// H2 only. The six ALTERs share one try, so the first failure (for example a column that
		// already exists) skips the rest; it is logged as a warning and the version still
		// advances.
		if (context.getApplicationConfig().isH2()) {
			try {
				executeUpdate("ALTER TABLE users ADD Email CHAR");
				executeUpdate("ALTER TABLE users ADD Email2 CHAR");
				executeUpdate("ALTER TABLE users ADD StudentID CHAR");
				executeUpdate("ALTER TABLE users ADD SchoolID INTEGER");
				executeUpdate("ALTER TABLE users ADD SendReports INTEGER");
				executeUpdate("ALTER TABLE users ADD ReportDay INTEGER");
			} catch (Exception e) {
				LOG.warn(e.getMessage(), e);
			}
		}
		return setVersion(20);
	}

	/**
	 * @result 21 up
	 */
	private int addUsernameColumn() {
		// The H2 users table from version 18 already has Username, so this ALTER can fail there;
		// the exception is dropped and the version still advances.
		if (context.getApplicationConfig().isH2()) {
			try {
				executeUpdate("ALTER TABLE users ADD Username CHAR");
			} catch (Exception ignored) {
			}
		}
		return setVersion(21);
	}

	/**
	 * @result 22 - for pilot and standard version
	 */
	private int createApplicationOptionTable() {
		// One application_option row is created with both flags true; errors such as an existing
		// table are logged at trace level and the step still counts as done.
		try {
			executeUpdate("CREATE TABLE application_option (enable_update_reminder BOOLEAN DEFAULT 0 NOT NULL, "
					+ "enable_automatic_backup BOOLEAN DEFAULT 0 NOT NULL)");
			executeUpdate("INSERT INTO application_option (enable_update_reminder, enable_automatic_backup) VALUES (true, true)");
		} catch (Exception e) {
			LOG.trace("updateToVersion22", e);
		}
		return setVersion(22);
	}

	/**
	 * @result 23 - for pilot and standard version
	 */
	private int addUserSettingsColumns() {
		// Adds the per-user settings columns and the spellchecker table. Every failure is caught
		// at the end and logged at trace level, so version 23 is recorded even if only part of
		// this ran.
		try {
			executeUpdate("ALTER TABLE usersettings ADD COLUMN require_equal_answers BOOLEAN NOT NULL DEFAULT false");
			executeUpdate("ALTER TABLE usersettings ADD COLUMN display_language VARCHAR(8)");
			executeUpdate("ALTER TABLE usersettings ADD COLUMN library_columns VARCHAR(255)");
			executeUpdate("ALTER TABLE usersettings ADD COLUMN library_font_size TINYINT NOT NULL DEFAULT 12");
			executeUpdate("ALTER TABLE usersettings ADD COLUMN library_line_height TINYINT NOT NULL DEFAULT 1");
			executeUpdate("ALTER TABLE usersettings ADD COLUMN accelerate_practice BOOLEAN NOT NULL DEFAULT false");
			executeUpdate("ALTER TABLE usersettings ADD COLUMN repeat_correct_answer_mode TINYINT NOT NULL DEFAULT 0");

			// The SQL literal, including its single quotes, serves both as the new default and as
			// the value for existing rows.
			String columns = "'subject,question,answer,swapped,tag,create-date,due-date,phase'";
			// Order matters: default first for new rows, then fill existing rows, then NOT NULL,
			// which can only succeed once no row holds NULL.
			alterColumn("usersettings", "library_columns SET DEFAULT " + columns);
			executeUpdate("UPDATE usersettings SET library_columns = " + columns);
			alterColumn("usersettings", "library_columns SET NOT NULL");

			executeUpdate("CREATE TABLE IF NOT EXISTS spellchecker_setting (id BIGINT AUTO_INCREMENT NOT NULL PRIMARY KEY,"
					+ "user_id INT,subject_id INT,question_dictionary_key VARCHAR(32),answer_dictionary_key VARCHAR(32))");
			// createIndex throws a checked SQLException; rethrowing it as DataAccessException
			// sends it to the outer catch like the other failures.
			try {
				createIndex("spellchecker_setting_user_id ON spellchecker_setting (user_id)");
				createIndex("spellchecker_setting_subject_id ON spellchecker_setting (subject_id)");
			} catch (SQLException e) {
				throw new DataAccessException(e.getMessage(), e);
			}
		} catch (Exception e) {
			LOG.trace("updateToVersion23", e);
		}
		return setVersion(23);
	}

	/**
	 * @result 24 - for pilot and standard version
	 */
	private int resetAdminUser() {
		try {
			// Removes a built-in admin row (id 1, group 1, namehash 'admin') and then marks every
			// remaining user as admin.
			delete("DELETE FROM users WHERE userId = 1 AND userGroupId = 1 AND nameHash = 'admin'", null);
			executeUpdate("UPDATE users SET admin = 1");
		} catch (Exception e) {
			LOG.trace("updateToVersion24", e);
		}
		return setVersion(24);
	}

	/**
	 * @result 25 - for pilot and standard version
	 */
	private int createContentProviderTable() {
		// IF NOT EXISTS lets the step run again without failing; the key column name is
		// backquoted.
		executeUpdate("CREATE TABLE IF NOT EXISTS content_provider (id BIGINT AUTO_INCREMENT NOT NULL PRIMARY KEY, `key` VARCHAR(255)"
				+ " NOT NULL)");
		// An index failure is only logged, so version 25 is recorded even without the index.
		try {
			createIndex("content_provider_key ON content_provider (key)");
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}

		return setVersion(25);
	}

	/**
	 * @result 26 - for pilot and standard version
	 */
	private int addBackToInitialPhaseColumn() {
		try {
			// New rows get back_to_initial_phase true. SET DEFAULT changes only future inserts, so
			// existing rows keep the repeat_correct_answer_mode value that version 23 gave them
			// (0).
			executeUpdate("ALTER TABLE usersettings ADD COLUMN back_to_initial_phase BOOLEAN NOT NULL DEFAULT true");
			alterColumn("usersettings", "repeat_correct_answer_mode SET DEFAULT 1");
		} catch (Exception e) {
			LOG.trace("updateToVersion26", e);
		}
		return setVersion(26);
	}

	/**
	 * @result 27 - for pilot and standard version
	 */
	private int dropOptionsTable() {
		try {
			// Removes the table created at version 15 and adds allow_move_to_higher_phase; a
			// failed DROP skips the ALTER because both share one try.
			executeUpdate("DROP TABLE options");
			executeUpdate("ALTER TABLE application_option ADD COLUMN allow_move_to_higher_phase BOOLEAN NOT NULL DEFAULT true");
		} catch (Exception e) {
			LOG.trace("updateToVersion27", e);
		}
		return setVersion(27);
	}

	/**
	 * @result 28 - for pilot and standard version
	 */
	private int deleteLegacyAdminUser() {
		// Same cleanup as version 24 for group 0; there is no catch, so a failed delete ends the
		// upgrade at version 27.
		delete("DELETE FROM users WHERE userId = 1 AND userGroupId = 0"
				+ " AND nameHash = 'admin'", null);
		return setVersion(28);
	}

	/**
	 * @result 29 - for pilot and standard version
	 */
	private int createTagTables() {
		// createIndex's SQLException is rethrown unchecked, and upgradeDatabase has no catch, so
		// an index failure ends the upgrade at version 28.
		try {
			executeUpdate("CREATE TABLE IF NOT EXISTS tag (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, user_id BIGINT NOT NULL,"
					+ " name VARCHAR(255) NOT NULL)");
			createIndex("tag_user_id ON tag (user_id)", true);
			executeUpdate("CREATE TABLE IF NOT EXISTS item_tag (item_id BIGINT NOT NULL, tag_id BIGINT NOT NULL)");
			createIndex("item_tag_id ON item_tag (item_id)", true);
			createIndex("item_tag_id_tag_id ON item_tag (item_id, tag_id)", true);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}

		return setVersion(29);
	}

	/**
	 * @result 30
	 */
	private int addAllowSeeLibraryColumn() {
		try {
			executeUpdate("ALTER TABLE application_option ADD COLUMN allow_see_library BOOLEAN NOT NULL DEFAULT true");
		} catch (Exception e) {
			LOG.trace("updateToVersion30", e);
		}
		return setVersion(30);
	}

	/**
	 * @result 31 - for pilot and standard version
	 */
	private int addAutomaticCheckColumn() {
		try {
			executeUpdate("ALTER TABLE spellchecker_setting ADD COLUMN automatic_check BOOLEAN NOT NULL DEFAULT false");
		} catch (Exception e) {
			LOG.trace("updateToVersion31", e);
		}
		return setVersion(31);
	}

	/**
	 * @result 32 - for pilot and standard version
	 */
	private int addDisplayLanguageColumn() {
		try {
			// Widens display_language from the VARCHAR(8) of version 23 to VARCHAR(16).
			alterColumn("usersettings", "display_language VARCHAR(16)");
		} catch (Exception e) {
			LOG.trace("updateToVersion32", e);
		}
		return setVersion(32);
	}

	/**
	 * @result 33 - for pilot and standard version
	 */
	private int addMinCompatibleVersionColumns() {
		// Adds the two minimum-compatibility columns to the version table and fills them at once
		// with this code's values.
		try {
			executeUpdate("ALTER TABLE " + getVersionTable() + " ADD COLUMN min_compatible_database_version INT"
					+ " NOT NULL DEFAULT 0");
			executeUpdate("ALTER TABLE " + getVersionTable() + " ADD COLUMN min_compatible_application_version"
					+ " VARCHAR(32)");
			updateVersionTableMinCompatible();
		} catch (Exception e) {
			LOG.trace("updateToVersion33", e);
		}
		return setVersion(33);
	}

	/**
	 * @result 35 - for pilot and standard version
	 */
	private int addBackupReminderColumn() {
		try {
			executeUpdate("ALTER TABLE usersettings ADD COLUMN backup_reminder_enabled BOOLEAN NOT NULL DEFAULT true");
		} catch (Exception e) {
			LOG.trace("updateToVersion35", e);
		}
		return setVersion(35);
	}

	/**
	 * @result 999
	 */
	private int dropEnableUpdateReminderColumn() {
		executeUpdate("ALTER TABLE application_option DROP COLUMN enable_update_reminder");
		return setVersion(999);
	}

	/**
	 * Schema version this code brings the database to; upgradeDatabase runs its steps up to 36,
	 * and this number is written into min_compatible_database_version.
	 */
	protected static int getMinCompatibleDatabaseChangeLogId() {
		return 36;
	}

	protected MinimalCompatibleVersion getMinCompatibleVersion() {
		// Reads the first row of the version table; with no row it throws instead of returning
		// zeros. The result set is closed in finally on both paths.
		MinimalCompatibleVersion minimalCompatibleVersion = new MinimalCompatibleVersion();
		QuietResultSet rs = null;
		try {
			rs = query("SELECT min_compatible_database_version, min_compatible_application_version FROM "
					+ getVersionTable());
			if (!rs.next()) {
				throw new DataAccessException("Couldn't read min compatible version from version table.");
			} else {
				minimalCompatibleVersion.setDatabaseChangeLogId(rs.getInt("min_compatible_database_version"));
				minimalCompatibleVersion.setApplicationVersion(rs.getString("min_compatible_application_version"));
			}
		} finally {
			JdbcUtils.closeQuietly(rs);
		}
		return minimalCompatibleVersion;
	}

	private void updateVersionTableMinCompatible() {
		// The UPDATE has no WHERE, so every row of the version table gets 36 and the running
		// APPLICATION_VERSION.
		int minCompatibleDatabaseChangeLogId =	getMinCompatibleDatabaseChangeLogId();
		update("UPDATE " + getVersionTable() + " SET min_compatible_database_version = ?,"
				+ " min_compatible_application_version = ?",
				new Object[]{minCompatibleDatabaseChangeLogId, ApplicationProperties.APPLICATION_VERSION});
	}


	/**
	 * Handles all the changes to the database structure that
	 * might need to be made when the program is upgraded
	 */
	@Override
	protected int upgradeDatabase() {
		// Every step below runs only when v is below its target, so each stored version resumes at
		// the next missing step, and each call to setLoadingStageStep reports the version being
		// left.
		loadingProgress = LoadingProgress.getInstance();
		int v;
		try {
			v = getVersionInternal();

			// The progress stage and its maximum are set up only for an existing older schema; a v
			// of -1 skips this setup.
			if (v != -1 && v < getMinCompatibleDatabaseChangeLogId()) {
				loadingProgress.setLoadingStage("progress.app.title", "progress.app.update", true);
				loadingProgress.setLoadingStageMaxStep(getMinCompatibleDatabaseChangeLogId());
			}

			// Versions 2 to 17 exist only for MySQL and HSQL; on H2 migrateToVersion18 creates
			// those tables in one step.
			if (!context.getApplicationConfig().isH2()) {
				loadingProgress.setLoadingStageStep(v);
				v = upgradeLegacySchema(v);
			}
			// For H2, any version below 18 goes straight to the full schema creation.
			if (v < 18) {
				loadingProgress.setLoadingStageStep(v);
				v = migrateToVersion18();
			}
			// migrateToVersion19 switches the config to HSQL while it opens the legacy files, so
			// an upgrade running in that state stops after version 18 and skips later steps and
			// all the loading below.
			if (context.getApplicationConfig().isHsql()) {
				return v;
			}
			if (v < 19) {
				loadingProgress.setLoadingStageStep(v);
				v = migrateToVersion19();
			}
			if (v < 20) {
				loadingProgress.setLoadingStageStep(v);
				v = addEmailColumns();
			}
			if (v < 21) {
				loadingProgress.setLoadingStageStep(v);
				v = addUsernameColumn();
			}
			if (v < 22) {
				loadingProgress.setLoadingStageStep(v);
				v = createApplicationOptionTable();
			}
			if (v < 23) {
				loadingProgress.setLoadingStageStep(v);
				v = addUserSettingsColumns();
			}
			if (v < 24) {
				loadingProgress.setLoadingStageStep(v);
				v = resetAdminUser();
			}
			if (v < 25) {
				loadingProgress.setLoadingStageStep(v);
				v = createContentProviderTable();
			}
			if (v < 26) {
				loadingProgress.setLoadingStageStep(v);
				v = addBackToInitialPhaseColumn();
			}
			if (v < 27) {
				loadingProgress.setLoadingStageStep(v);
				v = dropOptionsTable();
			}
			if (v < 28) {
				loadingProgress.setLoadingStageStep(v);
				v = deleteLegacyAdminUser();
			}
			if (v < 29) {
				loadingProgress.setLoadingStageStep(v);
				v = createTagTables();
			}
			if (v < 30) {
				loadingProgress.setLoadingStageStep(v);
				v = addAllowSeeLibraryColumn();
			}
			if (v < 31) {
				loadingProgress.setLoadingStageStep(v);
				v = addAutomaticCheckColumn();
			}
			if (v < 32) {
				loadingProgress.setLoadingStageStep(v);
				v = addDisplayLanguageColumn();
			}
			if (v < 33) {
				loadingProgress.setLoadingStageStep(v);
				v = addMinCompatibleVersionColumns();
			}
			// Versions 34 and 36 change no schema; only the stored number advances.
			if (v < 34) {
				loadingProgress.setLoadingStageStep(v);
				v = setVersion(34);
			}
			if (v < 35) {
				loadingProgress.setLoadingStageStep(v);
				v = addBackupReminderColumn();
			}
			if (v < 36) {
				loadingProgress.setLoadingStageStep(v);
				v = setVersion(36);
			}
			loadingProgress.setLoadingStageStep(v);

			// non version-specific update steps BEGIN
			loadingProgress.setLoadingStage("progress.app.title", "progress.app.opendb", false);
			// The database-opening stage has five steps, matching the five setLoadingStageStep
			// calls below.
			loadingProgress.setLoadingStageMaxStep(5);
			loadingProgress.setLoadingStageStep(1);
			// Hook for subclasses; it does nothing here.
			onDatabaseOpened();
			LocalConfig lc = LocalConfig.getInstance();
			// Mirrors the schema version into LocalConfig and saves it only when it differs.
			if (lc.getDatabaseChangeLogID() != v) {
				lc.setDatabaseChangeLogID(v);
				lc.save();
			}
			loadingProgress.setLoadingStageStep(2);
			// The stored minimum must be read before updateVersionTableMinCompatible overwrites
			// it; otherwise the downgrade check would always pass.
			MinimalCompatibleVersion minCompatibleVersion = getMinCompatibleVersion();
			// A newer application may have raised the stored minimum. For example, a stored
			// minimum of 40 with v at 36 makes the open fail; the required application version is
			// handed to ApplicationProperties before throwing.
			if (v < minCompatibleVersion.getDatabaseChangeLogId()) {
				ApplicationProperties.getInstance().setMinCompatibleVersion(
						minCompatibleVersion.getApplicationVersion());
				throw new IllegalStateException(MessageFormat.format(
						"Database was upgraded to newer version {0} and is no longer compatible with current downgraded application with database version {1} under: {2}. Update to latest application version.",
						minCompatibleVersion.getDatabaseChangeLogId(), v,
						LocalConfig.getInstance().getActualDatabaseDirectory()));
			} else {
				// The open passed, so this code records its own minimums for later readers.
				updateVersionTableMinCompatible();
			}
			loadingProgress.setLoadingStageStep(3);
			// Phases, then settings, then users: loadSettings may make everyone admin through
			// checkEdition, and reloadUsers comes last so the cached map reflects that.
			loadPhases();

			loadingProgress.setLoadingStageStep(4);
			loadSettings();

			loadingProgress.setLoadingStageStep(5);
			reloadUsers();
		} finally {
			// Runs even when a step or the compatibility check throws, so the progress display
			// always ends.
			loadingProgress.finish();
		}
		// non version-specific update steps END

		LOG.info("Database opened.");
		return v;
	}

	/**
	 * Runs the MySQL and HSQL steps from version 2 to 17 in order and returns the version reached;
	 * each step only runs when v is below its target.
	 */
	private int upgradeLegacySchema(int v) {
		// upgrade schemas older than version 17
		if (v < 2) {
			loadingProgress.setLoadingStageStep(v);
			v = createInitialTables();
		}
		if (v < 4) {
			loadingProgress.setLoadingStageStep(v);
			v = addPilotLogColumns();
		}
		if (v < 5) {
			loadingProgress.setLoadingStageStep(v);
			v = createHomeworkTable();
		}
		if (v < 6) {
			loadingProgress.setLoadingStageStep(v);
			v = addHomeworkItemsDueToday();
		}
		if (v < 7) {
			loadingProgress.setLoadingStageStep(v);
			v = addWrongnessColumn();
		}
		if (v < 8) {
			loadingProgress.setLoadingStageStep(v);
			v = addItemsTakenOwnershipColumn();
		}
		if (v < 9) {
			loadingProgress.setLoadingStageStep(v);
			v = addChangedPwColumn();
		}
		if (v < 10) {
			loadingProgress.setLoadingStageStep(v);
			v = createCheckForUpdatesTable();
		}
		if (v < 11) {
			loadingProgress.setLoadingStageStep(v);
			v = addDelayUpdateColumn();
		}
		if (v < 12) {
			loadingProgress.setLoadingStageStep(v);
			v = createRegInfoTable();
		}
		if (v < 13) {
			loadingProgress.setLoadingStageStep(v);
			v = addHideImportV1Column();
		}
		// No step produces version 14, so an install at 13 moves straight to 15.
		if (v < 15) {
			loadingProgress.setLoadingStageStep(v);
			v = createOptionsTable();
		}
		if (v < 16) {
			loadingProgress.setLoadingStageStep(v);
			v = addRemindColumn();
		}
		if (v < 17) {
			loadingProgress.setLoadingStageStep(v);
			v = addAskForLanguageColumn();
		}
		return v;
	}

	/**
	 * Called once after migrations and before phases, settings and users are loaded; subclasses
	 * can override it to run extra setup.
	 */
	protected void onDatabaseOpened() {
	}

	/**
	 * Rebuilds the phase list from defaultphases in phaseid order, so list position matches the
	 * stored id. duration is read as an object, so a NULL column becomes a null duration.
	 */
	private void loadPhases() {
		phases = new ArrayList<Phase>();
		QuietResultSet rs = null;
		try {
			rs = query("SELECT * FROM defaultphases ORDER BY phaseId ASC");
			while (rs.next()) {
				Integer duration = (Integer) rs.getObject("duration");
				phases.add(new Phase(duration));
			}
		} finally {
			rs.close();
		}

		// fall back to the factory phases when none are stored
		if (phases.size() == 0) {
			try {
				restoreDefaultPhases();
			} catch (Exception e) {
				LOG.error("Error restore default phases", e);
			}
		}
	}

	/**
	 * Reads the first settings row into the fields, then applies the edition check.
	 */
	private void loadSettings() {
		QuietResultSet rs = query("SELECT * FROM settings");
		try {
 			if (rs.next()) {
				Integer budget = (Integer) rs.getObject("defaulttimebudget");
				// A NULL budget keeps the current field value, which is 20 unless changed.
				if (budget != null) {
					defaultTimeBudget = budget;
				}
				checkStrictly = rs.getBoolean("checkstrictly");
				phasesFixed = rs.getBoolean("phasesfixed");
				hideImportV1 = rs.getBoolean("hideImportV1");
				askForLanguage = rs.getBoolean("AskForLanguage");
			} else {
				// Without a settings row, one is inserted with only AskForLanguage set, and the
				// fields keep their current values. Later saveSettings calls need this row because
				// their UPDATE has no WHERE.
				executeUpdate("INSERT INTO settings (AskForLanguage) VALUES (1)");
			}
		} finally {
			rs.close();
		}
		checkEdition();
	}

	/**
	 * Compares the edition recorded in LocalConfig with the running edition and always records the
	 * running one.
	 */
	private void checkEdition() {
		// check edition and correct some data if needed		
		LocalConfig lc = LocalConfig.getInstance();
		String edition = lc.getEdition(); 
		Edition appEdition = ApplicationProperties.EDITION; 
		if (!appEdition.getName().equals(edition)) {
			// On the first run the stored edition is null and only the name is recorded. A switch
			// from another edition to one without administration makes all users admins, allows
			// moving to a higher phase and resets user settings to defaults.
			if (edition != null && !appEdition.isAdministrationEnabled()) {
				makeAllAdmins();
				ensureAllowMoveToHigherPhase();
				context.getUserSettingDao().resetToDefaults();
			}
			lc.setEdition(appEdition.getName());
		}
	}

	/**
	 * Loads the application options row through its DAO and saves only when the flag has to
	 * change.
	 */
	private void ensureAllowMoveToHigherPhase() {
		ApplicationOption applicationOption = context.getApplicationOptionDao().find(null);
		if (!applicationOption.isAllowMoveToHigherPhase()) {
			applicationOption.setAllowMoveToHigherPhase(true);
			context.getApplicationOptionDao().save(applicationOption);
		}
	}

	/**
	 * Load the user details from the database.
	 *
	 * Load all user IDs and whether they have a password or
	 * not (blank password).
	 */
	protected void reloadUsers() {
		// Builds a new map under the lock and publishes it with one assignment, so readers see
		// either the old map or the complete new one.
		synchronized (usersLock) {
			Map<Integer, UserData> map = new HashMap<Integer, UserData>();
			// Computed once, so each row's pw can be compared to it to set whether the user has a
			// non-empty password.
			String emptyPassword = EncodingUtils.encodePassword("");
			String userName;
			Integer userId;
			String password;
			boolean admin;
			boolean anyAdmin = false;
			QuietResultSet rs = null;
			try {
				rs = query("SELECT userid, name, pw, admin FROM users ORDER BY name");
				while (rs.next()) {
					userName = rs.getString("name");
					userId = (Integer) rs.getObject("userid");
					password = rs.getString("pw");
					admin = rs.getBoolean("admin");
					// Rows with a NULL name are left out of the map. The query sorts by name, but
					// a HashMap does not keep that order; getSortedUserDetails sorts explicitly.
					if (userName != null) {
						map.put(userId, new UserData(userId, userName, !password.equals(emptyPassword), admin));
						anyAdmin = anyAdmin || admin;
					}
				}
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
			// anyAdmin is computed but not stored; only the map is published.
			this.users = map;
		}
	}

	@Deprecated
	public boolean isCheckForUpdatesToday() {
		// Returns true when a row has AutoUpdate 1, LastUpdate more than 31 days ago and
		// DelayUpdate more than 3 days ago. For example, a check 40 days ago with a delay 5 days
		// ago gives true, and a delay 2 days ago gives false. Server mode and query errors give
		// false.
		boolean result = false;
		if (!context.getApplicationConfig().isServer()) {
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs = query("SELECT * FROM check_for_updates WHERE AutoUpdate = 1 AND DATEDIFF('dd', LastUpdate, CURRENT_DATE) > 31 AND DATEDIFF('dd', DelayUpdate, CURRENT_DATE) > 3");
				result = rs.next();
			} catch (DataAccessException e) {
				LOG.error("Cannot select check for updates", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
		}
		return result;
	}

	@Deprecated
	public boolean isCheckForUpdates() {
		// Reports whether AutoUpdate is positive. If the table cannot be read or is empty, it is
		// dropped and rebuilt by the version 10 and 11 steps; those steps set the stored version
		// to 10 and then 11, so the version read first is written back. The rebuilt row has
		// AutoUpdate 1, so the result is true. Errors during the rebuild are dropped and the
		// result stays false.
		boolean result = false;
		if (!context.getApplicationConfig().isServer()) {
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs = query("SELECT * FROM check_for_updates");
			} catch (DataAccessException e) {
				LOG.warn("Cannot select check for updates", e);
				try {
					int version = getVersionInternal();
					executeUpdate("DROP TABLE check_for_updates");
					createCheckForUpdatesTable();
					addDelayUpdateColumn();
					setVersion(version);
					result = true;
				} catch (Exception e1) {
				}
				return result;
			}
			try {
				if (rs.next()) {
					result = (rs.getInt("AutoUpdate") > 0);
				} else {
					try {
						int version = getVersionInternal();
						executeUpdate("DROP TABLE check_for_updates");
						createCheckForUpdatesTable();
						addDelayUpdateColumn();
						setVersion(version);
						result = true;
					} catch (Exception e) {
					}
				}
			} finally {
				rs.close();
			}
		}
		return result;
	}

	@Deprecated
	public void setAutoCheckForUpdatesEnabled(boolean autoCheckForUpdates) {
		// Stored as 1 or 0 through updateBooleanColumn, which isCheckForUpdates reads with "> 0".
		if (!context.getApplicationConfig().isServer()) {
			updateBooleanColumn("check_for_updates", "AutoUpdate", autoCheckForUpdates);
		}
	}

	@Deprecated
	public void delayCheckForUpdates() {
		if (!context.getApplicationConfig().isServer()) {
			try {
				ensureOpen();
				// Setting LastUpdate to today restarts the 31-day wait in isCheckForUpdatesToday.
				executeUpdate("UPDATE check_for_updates SET LastUpdate = CURRENT_DATE");
			} catch (DataAccessException e) {
				LOG.warn("couldn't update check for updates", e);
			}
		}
	}

	@Deprecated
	public void delayCheckForUpdatesDate() {
		if (!context.getApplicationConfig().isServer()) {
			try {
				ensureOpen();
				// Setting DelayUpdate to today restarts the 3-day wait in isCheckForUpdatesToday.
				executeUpdate("UPDATE check_for_updates SET DelayUpdate = CURRENT_DATE");
			} catch (DataAccessException e) {
				LOG.warn("couldn't delay for check for updates", e);
			}
		}
	}

	@Deprecated
	public boolean isRegistered() {
		// True when a reg_info row has RegDate, ActCode and RegCode all set, which register
		// produces when both codes are non-null. Pilot mode and query errors give false.
		boolean result = false;
		if (!context.getApplicationConfig().isPilot()) {
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs = query("SELECT * FROM reg_info WHERE RegDate IS NOT NULL AND ActCode IS NOT NULL AND RegCode IS NOT NULL");
				result = rs.next();
			} catch (DataAccessException e) {
				LOG.warn("Cannot select registered", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
		}
		return result;
	}

	@Deprecated
	public boolean isRegisterRemind() {
		boolean result = false;
		if (!context.getApplicationConfig().isPilot()) {
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs = query("SELECT * FROM reg_info");
				// With no row, a default row with Remind 1 is inserted, but this call still
				// returns false; the next call reads the new row.
				if (rs.next())
					result = rs.getBoolean("Remind");
				else
					executeUpdate("INSERT INTO reg_info (InstallDate, Remind, DelayRegDate) VALUES (NOW(), 1, NOW())");
			} catch (DataAccessException e) {
				LOG.warn("Cannot select register remind", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
		}
		return result;
	}

	/**
	 * @return true if app should ask for registration, false otherwise
	 */
	@Deprecated
	public boolean isAskForRegister() {
		// Asks only when Remind is on, there is no registration, the install is more than 21 days
		// old and the last delay more than 7 days old. For example, installed 30 days ago and
		// delayed 10 days ago gives true; delayed 5 days ago gives false.
		boolean result = false;
		if (!context.getApplicationConfig().isServer()) {
			QuietResultSet rs = null;
			try {
				ensureOpen();
				if (isRegisterRemind()) {
					// MySQL's DATEDIFF takes (later, earlier) while the other branch takes a unit
					// and (earlier, later); both forms yield the days elapsed.
					if (context.getApplicationConfig().isMysql()) {
						rs = query("SELECT * FROM reg_info WHERE RegDate IS NULL AND ActCode IS NULL AND RegCode IS NULL AND DATEDIFF(CURRENT_DATE, InstallDate) > 21 AND DATEDIFF(CURRENT_DATE, DelayRegDate) > 7 AND Remind = 1");
					} else {
						rs = query("SELECT * FROM reg_info WHERE RegDate IS NULL AND ActCode IS NULL AND RegCode IS NULL AND DATEDIFF('dd', InstallDate, CURRENT_DATE) > 21 AND DATEDIFF('dd', DelayRegDate, CURRENT_DATE) > 7 AND Remind = 1");
					}
					result = rs.next();
				}
			} catch (DataAccessException e) {
				LOG.error("Cannot select ask for register", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
		}
		return result;
	}

	@Deprecated
	public void register(String activationCode, String registrationCode) {
		if (!context.getApplicationConfig().isPilot()) {
			try {
				ensureOpen();
				// Updates every reg_info row, stamping today as RegDate together with both codes.
				update("UPDATE reg_info SET RegDate = CURRENT_DATE, ActCode = ?, RegCode = ?",
						new Object[] {activationCode, registrationCode});
			} catch (DataAccessException e) {
				LOG.warn("couldn't register", e);
			}
		}
	}

	@Deprecated
	public void delayRegister() {
		if (!context.getApplicationConfig().isPilot()) {
			try {
				ensureOpen();
				executeUpdate("UPDATE reg_info SET DelayRegDate = CURRENT_DATE");
			} catch (DataAccessException e) {
				LOG.warn("couldn't delay register", e);
			}
		}
	}

	@Deprecated
	public String getActivationCode() {
		// Starts as "" so pilot mode, no registration and query errors all return "".
		String activationCode = "";
		if (!context.getApplicationConfig().isPilot()) {
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs = query("SELECT * FROM reg_info WHERE RegDate IS NOT NULL AND ActCode IS NOT NULL AND RegCode IS NOT NULL");
				if (rs.next()) {
					activationCode = rs.getString("ActCode");
				}
			} catch (DataAccessException e) {
				LOG.warn("Cannot select activation code", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
		}
		return activationCode;
	}

	@Deprecated
	public String getRegistrationCode() {
		String registrationCode = "";
		if (!context.getApplicationConfig().isPilot()) {
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs = query("SELECT * FROM reg_info WHERE RegDate IS NOT NULL AND ActCode IS NOT NULL AND RegCode IS NOT NULL");
				if (rs.next()) {
					registrationCode = rs.getString("RegCode");
				}
			} catch (DataAccessException e) {
				LOG.warn("Cannot select registration code", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
		}
		return registrationCode;
	}

	@Deprecated
	private void updateBooleanColumn(String table, String column, boolean value) {
		try {
			ensureOpen();
			// The boolean is written into the SQL as 1 or 0; failures are logged and not rethrown.
			executeUpdate("UPDATE " + table +" SET " + column + " = " + (value ? 1 : 0));
		} catch (DataAccessException e) {
			LOG.warn("Couldn't update table: " + table + " colum: " + column, e);
		}
	}

	@Deprecated
	public void setRegisterRemindEnabled(boolean registerRemindEnabled) {
		if (!context.getApplicationConfig().isPilot()) {
			updateBooleanColumn("reg_info", "Remind", registerRemindEnabled);
		}
	}

	/**
	 * A 24-character activation code raises the user limit from 101 to 10000000. An unregistered
	 * install gets "" from getActivationCode, whose length 0 gives 101.
	 */
	public int getMaxAllowedUsers() {
		final int MAX_USERS = 101;
		final int MAX_USERS_ACTIVATED = 10000000;
		String activationCode = getActivationCode();
		if (activationCode == null) {
			return MAX_USERS;
		}
		if (activationCode.length() == 24) {
			return MAX_USERS_ACTIVATED;
		}
		return MAX_USERS;
	}

	/**
	 * Reads only the first row and closes the result set before building the User, so the
	 * statement is released even if the constructor fails. No row gives null.
	 */
	private User buildUser(QuietResultSet rs) {
		User user = null;
		boolean readSuccess = false;
		String name = null;
		Integer userId = null;
		String password = null;
		boolean admin = false;
		int userGroupId = 0;
		boolean changed = false;

		try {
			if (rs.next()) {
				name = rs.getString("name");
				userId = rs.getInt("userid");
				password = rs.getString("pw");
				admin = rs.getBoolean("admin");
				userGroupId = rs.getInt("UserGroupID");
				changed = rs.getBoolean("changedpw");
				readSuccess = true;
			}
		} finally {
			rs.close();
		}

		if (readSuccess) {
			user =
					new User(context, name, userId, password, admin,
							userGroupId, changed);
		}
		return user;
	}

	/**
	 * Update phases with unsaved settings.
	 */
	protected void rewriteDefaultPhases() {
		// Opens the database if needed before writing the current list; the DataAccessException is
		// rethrown unchecked.
		try {
			ensureOpen();
			saveDefaultPhases();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot write default phases", e);
		}
	}

	protected void saveDefaultPhases() {
		// Deletes every stored phase and reinserts the list, so the ids always run 1..n: three
		// phases become ids 1, 2 and 3 with their durations.
		execute("DELETE FROM defaultphases");
		// The list is held in a local so the lock and the loop use the same object even if
		// setPhases replaces the field meanwhile.
		List<Phase> myPhases = this.phases;
		synchronized (myPhases) {
			for (int i = 0; i < myPhases.size(); i++) {
				insert("defaultphases",
						"phaseid, duration",
						new Object[]{i + 1,
								((Phase) myPhases.get(i)).getDuration()});
			}
		}
	}

	protected void saveSettings() {
		try {
			ensureOpen();
			// The settings table holds a single row, so the UPDATE has no WHERE, and all five
			// fields are written together; every setter therefore stores the current values of the
			// other fields too.
			update("UPDATE settings SET defaulttimebudget = ?, checkstrictly = ?," +
							" phasesfixed = ?, hideImportV1 = ?, AskForLanguage = ?",
					new Object[]{defaultTimeBudget, checkStrictly, phasesFixed, hideImportV1, askForLanguage});
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot write default phases", e);
		}
	}

	/**
	 * Returns copies keyed 1..n in list order, so a caller such as a new user can change its
	 * phases without touching the shared defaults.
	 */
	public Map<Integer, Phase> getDefaultPhasesDeepClone() {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB");
		}
		// Each call builds and returns a new map, and the shared list is locked only while it is
		// copied.
		Map<Integer, Phase> out = new ConcurrentHashMap<Integer, Phase>();
		List<Phase> myPhases = phases;
		synchronized (myPhases) {
            int k = 1;
			for (Phase p : myPhases) {
				out.put(k, new Phase(p.getDuration()));
                k++;
			}
		}
		return out;
	}

	/**
	 * The given list is wrapped, not copied, and becomes the shared phase list before being
	 * written to the table.
	 */
	public void setPhases(List<Phase> phases) {
		try {
			this.phases = Collections.synchronizedList(phases);
			saveDefaultPhases();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
	}

	/**
	 * @return the defaultTimeBudget
	 */
	public Integer getDefaultTimeBudget() {
		// Opens the database if needed before returning the cached value, so a failed open
		// surfaces as ApplicationException.
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		return defaultTimeBudget;
	}

	public void setDefaultTimeBudget(Integer defaultTimeBudget) {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		// The field changes before saveSettings runs, so a failed save leaves the new value in
		// memory only.
		this.defaultTimeBudget = defaultTimeBudget;
		saveSettings();
	}

	/**
	 * Add additional phases.
	 */
	public void addPhase() {
		// Appends a phase three times as long as the current last one, for example 30 becomes 90,
		// then rewrites the table. The list must hold at least one phase.
		try {
			ensureOpen();
            List<Phase> myPhases = phases;
            synchronized (myPhases) {
                Phase lastPhase = phases.get(phases.size() - 1);
                Integer oldDuration = phases.get(phases.size() - 1).getDuration();
                phases.add(new Phase(oldDuration * 3));
            }
			saveDefaultPhases();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
	}

	/**
	 * Remove last phase from the list.
	 */
	public void removeLastPhase() {
		// Drops the last phase and rewrites the table; the list must not be empty.
		try {
			ensureOpen();
            List<Phase> myPhases = phases;
            synchronized (myPhases) {
                phases.remove(phases.size() - 1);
			}
			saveDefaultPhases();
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
	}

	public void restoreDefaultPhases() {
		// Copies the factory durations into new Phase objects so later edits cannot change the
		// factory list, then stores the copy through setPhases.
		List<Phase> list = new ArrayList<Phase>();
		List<Phase> factoryPhases = context.getApplicationConfig().getFactoryPhases();
		synchronized (factoryPhases) {
			for (Phase phase : factoryPhases) {
				list.add(new Phase(phase.getDuration()));
			}
		}
		setPhases(list);
	}

	/**
	 * @return the checkStrictly
	 */
	public boolean isCheckStrictly() {
		// Opens the database if needed, then returns the value that loadSettings read or a setter
		// last set.
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		return checkStrictly;
	}

	/**
	 * @param checkStrictly the checkStrictly to set
	 */
	public void setCheckStrictly(boolean checkStrictly) {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		this.checkStrictly = checkStrictly;
		saveSettings();
	}

	/**
	 * @return the phasesFixed
	 * @deprecated
	 */
	@Deprecated
	public boolean isPhasesFixed() {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		return phasesFixed;
	}

	/**
	 * @param phasesFixed the phasesFixed to set
	 * @deprecated
	 */
	@Deprecated
	public void setPhasesFixed(boolean phasesFixed) {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		this.phasesFixed = phasesFixed;
		saveSettings();
	}

	/**
	 * Add a new user to the database.
	 *
	 * @param name
	 *            the name for the new user
	 * @param password
	 *            the password to store
	 * @return the new user, or null if the name is already taken
	 */
	public User createUser(String name, String password, boolean admin,
			int UserGroupID, boolean changed) {
		// Under usersLock, a row whose namehash equals the lowercased name means the name is taken
		// and null is returned. Otherwise an id comes from nextId("users"), and the row stores the
		// name in name and username, the lowercased name in namehash and the lowercased password.
		try {
			ensureOpen();
			synchronized (usersLock) {
				boolean exists = false;
				QuietResultSet rs = query("SELECT * FROM users WHERE namehash = ?", new Object[]{name.toLowerCase()});
				try {
					if (rs.next()) exists = true;
				} finally {
					rs.close();
				}
				if (!exists) {
					Integer id = nextId("users");
					User user = new User(context, name, id, password, getDefaultPhasesDeepClone(), defaultTimeBudget, admin, UserGroupID, changed);
					// The admin column is not part of this insert; saveUser writes it right
					// afterwards together with pw and changedpw.
					int res = insert("users", "userid, name, namehash, username, pw, UserGroupID, changedpw",
							new Object[]{user.getId(), name, name.toLowerCase(), name, password.toLowerCase(), UserGroupID, changed});
					if (res == 1) {
						saveUser(user);
						// Java monitors are reentrant, so reloadUsers can take usersLock again
						// while this thread already holds it.
						reloadUsers();
						return user;
					} else {
						throw new ApplicationException("Couldn't create user. Couldn't insert.");
					}
				}
			}
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot write default phases.", e);
		}
		return null;
	}

	/**
	 * Records the user as last logged in and selects the subject named after English in the given
	 * locale. For example, a German locale looks up the subject "Englisch"; with no match, the
	 * last subject stays unchanged.
	 */
	public void onLogin(User user, Locale highlightLanguage) {
		if (user == null)
			return;
		LocalConfig.getInstance().setLastLoggedInUserId(user.getId());
		Integer lastSubjectId = user.getCardDao().findSubjectIdByLanguage(Locale.ENGLISH.getDisplayLanguage(highlightLanguage));
		if (lastSubjectId != null) {
			user.getSettings().setLastSubjectUsed(lastSubjectId);
		}
	}

	/**
	 * Writes only admin, pw and changedpw; name and group are never updated here.
	 */
	protected void saveUser(User u) {
		update("UPDATE users SET admin = ?, pw = ?, changedpw = ? WHERE userid = ?",
				new Object[] {u.isAdmin(), u.getPassword(), u.isPasswordChanged(), u.getId()});
	}

	/**
	 * Uses its own JDBC connection. True when no row has admin false, which includes an empty
	 * table; an SQL error gives false.
	 */
	public boolean hasOnlyAdmins() {
		String sql = "SELECT 1 FROM users WHERE admin = false";
		ResultSet rs = null;
		Connection con = null;
		Statement st = null;
		try {
			con = dataSource.getConnection();
			st = con.createStatement();
			rs = st.executeQuery(sql);
			return !rs.next();
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
			return false;
		} finally {
			JdbcUtils.closeQuietly(con, st, rs);
		}
	}

	/**
	 * Sets admin on every row, then rebuilds the cached map so the admin flags match.
	 */
	public void makeAllAdmins() {
		executeUpdate("UPDATE users SET admin = true");
		reloadUsers();
	}

	/**
	 * Sets admin on every user except the given one, then refreshes the cache.
	 */
	public void setAdminForOthers(boolean admin, User user) {
		update("UPDATE users SET admin = ? WHERE userid <> ?", new Object[] {admin, user.getId()});
		reloadUsers();
	}
	/**
	 * Change the password used by a user
	 *
	 * @param user
	 *            the user
	 * @param password
	 *            the new password
	 */
	public void changePassword(User user, String password) {
		// Updates the User object, marks the password as changed, writes it and refreshes the
		// cache so the has-password flag follows.
		try {
			ensureOpen();
			user.setPassword(password);
			user.setPasswordChanged(true);
			saveUser(user);
			reloadUsers();
		} catch (DataAccessException e) {
			throw new ApplicationException("Error edit pw md5", e);
		}
	}

	/**
	 * Confirms the id exists, then loads the full user through readUser, which also creates a
	 * session. A null id gives null.
	 */
	public User findUserById(Integer id) {
		User user = null;
		if (id != null) {
			Object[] params = new Object[] {id};
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs =  query("SELECT userid FROM users WHERE userid = ?", params);
			} catch (DataAccessException e) {
				JdbcUtils.closeQuietly(rs);
				throw new ApplicationException("Cannot find user by ID.", e);
			}
			user = readUser(rs, true);
		}
		return user;
	}

	/**
	 * A non-empty password is compared in lower case with pw; an empty password is compared with
	 * the encoded empty password, so a user without a password logs in with "". Null arguments or
	 * no match give null.
	 */
	public User authenticateById(Integer id, String password, boolean createSession) {
		User user = null;
		if ((id != null) && (password != null)) {
			boolean isBlankPw;
			Object[] params;
			String sql;
			isBlankPw	= !password.equals("");
			params = new Object[] {id, password.toLowerCase()};
			if (!isBlankPw) {
				params = new Object[] {id, EncodingUtils.encodePassword("")};
			}
			sql = "SELECT userid FROM users WHERE userid = ? " +
					"AND pw = ?";
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs =  query(sql, params);
				user = readUser(rs, createSession);
			} catch (DataAccessException e) {
				throw new ApplicationException("Cannot get user authentication", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
		}
		return user;
	}

	/**
	 * Same password rule as authenticateById, matching the lowercased username against
	 * LOWER(namehash); a blank username gives null.
	 */
	public User authenticateByName(String username, String password, boolean createSession) {
		User user = null;
		if (StringUtils.isNotBlank(username) && password != null) {
			boolean isBlankPw;
			Object[] params;
			String sql;
			isBlankPw = !password.equals("");
			params = new Object[] {username.toLowerCase(), password.toLowerCase()};
			if (!isBlankPw) {
				params = new Object[] {username.toLowerCase(), EncodingUtils.encodePassword("")};
			}
			sql = "SELECT userid FROM users WHERE LOWER(namehash) = ? " +
					"AND pw = ?";
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs =  query(sql, params);
				user = readUser(rs, createSession);
			} catch (DataAccessException e) {
				throw new ApplicationException("Cannot read user authentication", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
		}
		return user;
	}

	/**
	 * Exact match on the username column with no password check; a session is always created for
	 * the user found.
	 */
	public User authenticateByUsername(String remoteUserName) {
		String sql;
		QuietResultSet rs = null;
		sql = "SELECT userid FROM users WHERE username = ?";
		Object[] params = new Object[] {remoteUserName};
		try {
			ensureOpen();
			rs =  query(sql, params);
			return readUser(rs, true);
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot get user authentication", e);
		} finally {
			JdbcUtils.closeQuietly(rs);
		}
	}

	/**
	 * Takes the userid from the first row and closes the result set, then creates the session when
	 * asked before loading the full user.
	 */
	private User readUser(QuietResultSet rs, boolean createSession) {
		User user = null;
		Integer userId = null;
		try {
			if (rs.next()) {
				userId = rs.getInt("userid");
			}
		} finally {
			rs.close();
		}
		if (userId != null) {
			if (createSession) {
				SessionListener.createSession(userId);
			}
			try {
				user = loadUser(userId);
			} catch (DataAccessException e) {
				throw new ApplicationException("Cannot read user", e);
			}
		}
		return user;
	}

	/**
	 * Null or empty passwords are never accepted. Pilot mode compares the password as given; other
	 * modes compare it in lower case.
	 */
	public boolean checkPassword(Integer id, String password) {
		boolean found = false;
		if ((id != null) && (password != null) && (!password.equals(""))) {
			Object[] params = new Object[] {id, password.toLowerCase()};
			if (context.getApplicationConfig().isPilot()) {
				params[1] = password;
			}
			QuietResultSet rs = null;
			try {
				ensureOpen();
				rs =  query("SELECT userid FROM users WHERE userid = ? "
						+ "AND pw = ?", params);
				found = rs.next();
			} catch (DataAccessException e) {
				throw new ApplicationException("Cannot check user password in database", e);
			} finally {
				JdbcUtils.closeQuietly(rs);
			}
		}
		return found;
	}

	/**
	 * Opens the database if needed, then loads the user; an unknown id returns null.
	 */
	public User getUser(Integer userId) {
		try {
			ensureOpen();
			return loadUser(userId);
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot read user", e);
		}
	}

	/**
	 * Every column is read, so buildUser can fill all User fields; a null id skips the query.
	 */
	protected User loadUser(Integer userId) {
		User user = null;
		if (userId != null) {
			QuietResultSet rs = query("SELECT * FROM users WHERE userid = ?",
					new Object[] {userId});
			user = buildUser(rs);
		}
		return user;
	}

	/**
	 * Returns a view of whichever map is current; a later reloadUsers swaps in a new map, so the
	 * view keeps showing the old one.
	 */
	public Collection<Integer> getAllUserIds() {
		return users.keySet();
	}

	/**
	 * The returned values view belongs to the current map and does not follow later reloads.
	 */
	public Collection<UserData> getUserDetails() {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		return users.values();
	}

	/**
	 * Copies the values before sorting, so the cached map is never reordered.
	 */
	public Collection<UserData> getSortedUserDetails() {
		List<UserData> userDetails = new ArrayList<UserData>(getUserDetails());
		Collections.sort(userDetails, UserComparator.getInstance());
		return userDetails;
	}

	/**
	 * Remove all non-admin users from the system.
	 */
	@SuppressWarnings("unused")
	private void deleteAllUsers() {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		synchronized (usersLock) {
			for (Integer userId : users.keySet()) {
				try {
                    deleteNonAdminUser(userId);
                } catch (DataAccessException e) {
					throw new ApplicationException("Cannot delete user", e);
				}
			}
		}
	}

	/**
	 * Delete a user entry from the database
	 *
	 * @param userId the userId of the user to be deleted
	 */
	@Deprecated
	public void removeUser(Integer userId) {
		// Never forces removal, so admins stay.
		deleteUser(userId, false);
	}

	/**
	 * Delete a user entry from the database
	 *
	 * @param userId the userId of the user to be deleted
	 * @param forceDeleteAdmin forcefully delete admin user
	 */
	public void deleteUser(Integer userId, boolean forceDeleteAdmin) {
		// Opens the database if needed, then removes the user row and the user's own databases.
		try {
			ensureOpen();
            deleteUserData(userId, forceDeleteAdmin);
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot read user", e);
		}
	}

	/**
	 * Delete non admin user 
	 *
	 * @param userId
	 */
	@Deprecated
	protected void deleteNonAdminUser(Integer userId) {
		deleteUserData(userId, false);
	}
	
	protected void deleteUserData(Integer userId, boolean forceDeleteAdmin) {
		UserData userData = users.get(userId);
		// With forceDeleteAdmin true, && short-circuits and the cached entry is never consulted;
		// otherwise admins are kept.
		if (!forceDeleteAdmin && userData.isAdmin()) {
			return;
		}
		// Row removal and cache rebuild happen under usersLock, so no reader sees the map still
		// holding a user whose row is gone.
		synchronized (usersLock) {
			delete("DELETE FROM users WHERE userid = ?", new Object[] {userId});
			reloadUsers();
			try {
				LocalConfig lc = LocalConfig.getInstance();
				// Removes the user's settings and card databases by schema name; errors there are
				// dropped, since the user row is already gone.
				deleteDatabase(lc.getActualDatabaseDirectory(), UserSettings.schemaName(userId));
				deleteDatabase(lc.getActualDatabaseDirectory(), CardDaoImpl.userSchemaName(userId));
			} catch (Exception e) { }
		}
	}	

	/**
	 *
	 * @return true if database is created
	 */
	public boolean isDatabaseExists() {
		// False when opening throws or the base class reports a failed open.
		try {
			ensureOpen();
        } catch (DataAccessException e) {
            return false;
        }
		return !isOpenFailed();
	}

	/**
	 * @return true if wizard import 1.0 should be hidden
	 * @deprecated
	 */
	@Deprecated
	public boolean isHideImportV1() {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		return hideImportV1;
	}

	/**
	 * @param hideImportV1 true if wizard import 1.0 should be hidden
	 */
	public void setHideImportV1(boolean hideImportV1) {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		this.hideImportV1 = hideImportV1;
		saveSettings();
	}

	public boolean isAskForLanguage() {
		try {
			ensureOpen();
		} catch (DataAccessException e) {
			throw new ApplicationException("Cannot initialize DB", e);
		}
		// Once any user exists, the flag is turned off and saved, so the language prompt only
		// appears while there are no users.
		if (askForLanguage && users.values().size() != 0) {
			setAskForLanguage(false);
		}
		return askForLanguage;
	}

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
	 * Sets logins to 1 in every usersettings row.
	 */
	public void resetLogins() {
		executeUpdate("UPDATE usersettings SET logins = 1");
	}

	public int getUserCount(Integer userId, Integer subjectId) {
		return 0;
	}

    public int[] getUserIdArray(Integer userId, Integer subjectId) {
        return new int[0];
    }

	@Override
	public void reset() {
		// On H2, issues SHUTDOWN on a fresh connection before the base reset; a failure is only
		// logged, so the base reset always runs.
		if (context.getApplicationConfig().isH2()) {
			Connection con = null;
            try {
                con = dataSource.getConnection();
                con.createStatement().execute("SHUTDOWN");
            } catch (SQLException e) {
				LOG.warn("Couldn't shutdown H2 database: {}", e.getMessage());
            } finally {
                JdbcUtils.closeQuietly(con);
            }
		}
        super.reset();
	}

	/**
	 * Holds the two minimum-compatibility values that getMinCompatibleVersion reads from the
	 * version table.
	 */
	protected class MinimalCompatibleVersion {

		private  int databaseChangeLogId;
		private  String applicationVersion;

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

}
