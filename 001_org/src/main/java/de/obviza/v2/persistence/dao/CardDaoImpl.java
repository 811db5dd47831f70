/*
 * Stores and reads one user's learning cards, subjects, tags, pictures and backup statistics in
 * per-user tables whose names end in the user id, such as card_7 and subject_7. When the base
 * class initializes it, upgradeSchema reads the stored schema version and runs every numbered step
 * above it in order; each step returns the new version. It then creates the image, audio and video
 * DAOs and loads all subjects with their tags into memory, so those fields stay null until it has
 * run. Card reads go either one card at a time with several queries, or in bulk through IN-list
 * batches that fill the shared object cache. Writes keep the card row, the picture rows and files,
 * the tags and the cached objects in step.
 */
package de.obviza.v2.persistence.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.DateTimeUtils;
import de.obviza.util.io.IoUtils;
import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.cache.CacheException;
import de.obviza.v2.cache.CacheObject;
import de.obviza.v2.cache.object.ObjectCache;
import de.obviza.v2.comparator.SubjectSortComparator;
import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.BaseCard;
import de.obviza.v2.model.Card;
import de.obviza.v2.model.CardMediaBean;
import de.obviza.v2.model.CardMediaContainer;
import de.obviza.v2.model.CardText;
import de.obviza.v2.model.DuenessContainer;
import de.obviza.v2.model.ImportSet;
import de.obviza.v2.model.Phase;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.Subject;
import de.obviza.v2.model.User;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.media.ImageContainer;
import de.obviza.v2.model.media.ImageContainerFactory;
import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.persistence.dao.card.TagDao;
import de.obviza.v2.persistence.dao.media.BaseCardMediaDao;
import de.obviza.v2.persistence.dao.media.CardAudioDao;
import de.obviza.v2.persistence.dao.media.CardImageDao;
import de.obviza.v2.persistence.dao.media.CardVideoDao;
import de.obviza.v2.util.CardTextUtils;
import de.obviza.v2.web.servlet.importexport.OtherUserImportSet;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO is responsible to provide access to user data stored in db.
 */
public class CardDaoImpl extends BaseGenericDao {

    private static final Logger LOG = LoggerFactory.getLogger(CardDaoImpl.class);

    /**
     * Shared across threads, but SimpleDateFormat keeps internal state while formatting, so
     * queryDueCards formats through a clone of it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Cutoff compared as a string literal in SQL; the version 22 step treats stored lastQueryDate
     * values after it as invalid and resets them.
     */
    private static final String FAR_FUTURE_DATE = "3000-01-01";

    private static final int NO_VERSION = -1;

    /**
     * Root directory handed to CardImageDao, CardAudioDao and CardVideoDao, which keep media files
     * beneath it.
     */
    private String databaseDirectory;

    /**
     * Created at the end of upgradeSchema. On a server a failed construction is tolerated, so
     * videoDao and audioDao may then stay null.
     */
    private BaseCardMediaDao videoDao;
    private BaseCardMediaDao audioDao;
    /**
     * Created in upgradeSchema just before the version 23 step, which writes picture blobs out
     * through it.
     */
    private CardImageDao imageDao;

    /**
     * Both set by setLegacyUser. Every per-user table name is built by appending userId; for user
     * 7 the card table is card_7.
     */
    private Integer userId;
    private String cardTableName;

    /**
     * The legacy user supplies the phase settings read in the version 22 step; the second user
     * object carries only the id and is what TagDao receives.
     */
    private User legacyUser;
    private de.obviza.v2.model.user.User user;

    /**
     * Per-DAO maps keyed by id. They are handed out live by the getUniqueCache accessors and
     * emptied by clearCaches; createSortContainers consults cacheItems to decide which cards to
     * load in bulk.
     */
    private transient volatile Map<Integer, CacheObject> cacheItems = new HashMap<Integer, CacheObject>();
    private transient volatile Map<Integer, CacheObject> cacheQuestionTexts =
            new HashMap<Integer, CacheObject>();
    private transient volatile Map<Integer, CacheObject> cacheAnswerTexts = new HashMap<Integer, CacheObject>();
    private transient volatile Map<Integer, CacheObject> cacheImages = new HashMap<Integer, CacheObject>();
    private transient volatile Map<Integer, CacheObject> cacheVideos = new HashMap<Integer, CacheObject>();
    private transient volatile Map<Integer, CacheObject> cacheAudios = new HashMap<Integer, CacheObject>();

    /**
     * Subject id to Subject, filled by upgradeSchema and kept in step with the table by
     * insertSubject, deleteSubject and clearUserData.
     */
    private transient volatile Map<Integer, Subject> subjects;

    /**
     * Assigned in upgradeSchema before any step runs; the steps that report progress through this
     * field depend on that assignment.
     */
    private LoadingProgress loadingProgress;

    /**
     * Opens the store kept in files under databaseDirectory/user_<id>, such as user_7;
     * migrateFromHsql is the only shown caller and uses it for the old HSQL store. A failed
     * initialization is rethrown as ApplicationException.
     */
    private CardDaoImpl(DatabaseContext databaseContext, User user, String databaseDirectory) {
        super(databaseContext, databaseDirectory + File.separatorChar + userSchemaName(user.getId()));
        setLegacyUser(user);

        this.databaseDirectory = databaseDirectory;

        try {
            this.initialize(false);
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
    }

    /**
     * setLegacyUser must run before initialize, because the version table name and every upgrade
     * step need userId and cardTableName.
     */
    public CardDaoImpl(DatabaseContext openSourceDatabaseContext, User user) {
        super(openSourceDatabaseContext);
        this.databaseDirectory = LocalConfig.getInstance().getActualDatabaseDirectory();
        this.setLegacyUser(user);
        context = openSourceDatabaseContext;
        try {
            this.initialize(false);
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot initialize DB", e);
        }
    }

    /**
     * For user 7 this yields userId 7, a model user with id 7L and the table name card_7.
     */
    private void setLegacyUser(User user) {
        this.legacyUser = user;
        userId =  user.getId();
        this.user = new de.obviza.v2.model.user.User();
        this.user.setId((long) userId);
        cardTableName = "card_" + userId;
    }

    public de.obviza.v2.model.user.User getUser() {
        return user;
    }

    public BaseCardMediaDao getAudioDao() {
        return audioDao;
    }

    public BaseCardMediaDao getVideoDao() {
        return videoDao;
    }

    /**
     * Returns false unconditionally, so the guard in addCard never returns null.
     */
    public static boolean isDemoVersion() {
        return false;
    }

    /**
     * For id 7 this gives "user_7", the last path element of the store opened by the private
     * constructor.
     */
    static String userSchemaName(Integer userid) {
        return "user_" + userid;
    }

    /**
     * Per-user legacy version table, for example version_database_7. On a server it is only read
     * while its value is moved into the shared version_database table.
     */
    @Override
    protected String getVersionTable() {
        return "version_database_" + userId;
    }

    /**
     * Off the server the base class answers. On a server the row for userId in version_database is
     * read; if there is none, a legacy table's value is moved over and that table dropped, or else
     * a row with 1 is inserted while 0 is returned. Trace for a new user: no row and no legacy
     * table gives an insert of 1 and a return of 0, so upgradeSchema runs every step; the first
     * UPDATE to 2 then matches the row because 1 <= 2.
     */
    @Override
    protected int getVersionInternal() {
        if (!context.getApplicationConfig().isServer())  {
            return super.getVersionInternal();
        }

        // Get version from version table
        int version = 0;
        QuietResultSet rs = null;
        try {
            rs = query("SELECT version FROM version_database WHERE userid = " + userId);
            if (rs.next()) {
                version = rs.getInt("version");
            }

        } catch (DataAccessException e) {
            String msg = "Couldn't read version from version table.";
            throw new DataAccessException(msg);
        } finally {
            JdbcUtils.closeQuietly(rs);
        }
        // Zero means no row was found for this user, because a stored version is never lower than
        // 1.
        if (version == 0) {
            if (tableExists(getVersionTable())) {

               // Get version from legacy table
               version = super.getVersionInternal();

               // Legacy version found.. move to version_database table
               LOG.info("Moving version_database from old table to new one");
               String sr = "version, userid";
               // The legacy value is copied before the DROP below, so a failed insert throws and
               // leaves the old table in place.
               if  (insert("version_database", sr, new Object[]{version, userId}) != 1) {
                   throw new DataAccessException("Couldn't write version table.");
               }
               executeSql("DROP TABLE " + getVersionTable());
            } else {
                String sr = "version, userid";
                if (insert("version_database", sr, new Object[]{1, userId}) != 1) {
                    throw new DataAccessException("Couldn't write version table.");
                }
            }
        }

        return version;
    }

    /**
     * On a server the UPDATE only takes effect when the stored version is not above the target, so
     * a version is never lowered. Example: stored 5, target 4, no row matches, count is 0 and an
     * exception follows. Returning the version lets each upgrade step end with return
     * setVersionInternal(n).
     */
    @Override
    public int setVersionInternal(int version) {
        if (!context.getApplicationConfig().isServer()) {
            super.setVersionInternal(version);
        } else {
            LOG.info("Updating store to version: {}.", version);
            String sql = "UPDATE version_database SET version = ? WHERE userId = ? AND version <= ?";
            Object[] params = {version, userId, version};
            int count = update(sql, params);
            if (count != 1) {
                throw new DataAccessException("Failed to update store version: " + version);
            }
        }
        return version;
    }

    /**
     * First layout with subjects, cards and pictures; MySQL gets sized column types, any other
     * database gets CACHED tables with generic types.
     */
    private int createInitialTables() {

        if (context.getApplicationConfig().isMysql()) {
            executeSql("CREATE TABLE subject_" + userId + " (subjectid INT(11) NOT NULL PRIMARY KEY, " +
                    "name VARCHAR(255), " +
                    "baseid INT(11))");

            executeSql("CREATE TABLE card_" + userId + " (cardid INT(11) NOT NULL PRIMARY KEY, " +
                "subjectid INT(11), " +
                "question TEXT, " +
                "answer TEXT, " +
                "swapped TINYINT(4), " +
                "comment VARCHAR(255)," +
                "creationdate DATETIME, " +
                "lastquerydate DATETIME, " +
                "phaseno INT(11), " +
                "othercardid INT(11))");

            executeSql("CREATE TABLE picture_" + userId + " (pictureid INT(11) NOT NULL," +
                "cardid INT(11) NOT NULL," +
                "picturelarge LONGBLOB," +
                "picturesmall BLOB," +
                "picturethumb BLOB," +
                "largewidth INT(11)," +
                "largeheight INT(11)," +
                "PRIMARY KEY (pictureid, cardid))");

        } else {
            if (context.getApplicationConfig().isHsql()) {
            }

            executeSql("CREATE CACHED TABLE subject_" + userId +
                " (subjectid INTEGER NOT NULL PRIMARY KEY, name CHAR, baseid INTEGER)");
            executeSql("CREATE CACHED TABLE card_" + userId +
                " (cardid INTEGER NOT NULL PRIMARY KEY, subjectid INTEGER, question CHAR, answer CHAR, swapped BOOLEAN, comment CHAR," +
                "creationdate TIMESTAMP, lastquerydate TIMESTAMP, phaseno INTEGER, othercardid INTEGER)");
            executeSql("CREATE CACHED TABLE picture_" + userId +
                " (pictureid INTEGER NOT NULL, cardid INTEGER NOT NULL, picturelarge LONGVARBINARY, picturesmall LONGVARBINARY, picturethumb LONGVARBINARY, largewidth INTEGER, largeheight INTEGER," +
                " PRIMARY KEY (pictureid, cardid))");
        }

        return setVersionInternal(2);
    }

    /**
     * Adds ten slot pairs: mediatypeq1..5 with mediaidq1..5 for the question and mediatypea1..5
     * with mediaida1..5 for the answer. readMediaContainer, loadCard and updateCard expect exactly
     * these names.
     */
    private int addMediaColumns() {
        String sql = null;
        String sql2 = null;
        String typeCol;
        String idCol;

        if (context.getApplicationConfig().isMysql()) {
            typeCol = "CHAR(1)";
            idCol = "INT(11)";
        } else {
            typeCol = "CHAR";
            idCol = "INTEGER";
        }

        // Each pass adds a type column and an id column, so after both loops the card table has
        // twenty new columns.
        for (int i = 1; i <= 5; i++) {
            executeSql("ALTER TABLE card_" + userId + " ADD COLUMN mediatypeq" + i + " " + typeCol);
            executeSql("ALTER TABLE card_" + userId + " ADD COLUMN mediaidq" + i + " " + idCol);
        }
        for (int i = 1; i <= 5; i++) {
            executeSql("ALTER TABLE card_" + userId + " ADD COLUMN mediatypea" + i + " " + typeCol);
            executeSql("ALTER TABLE card_" + userId + " ADD COLUMN mediaida" + i + " " + idCol);
        }

        return setVersionInternal(3);
    }

    /**
     * Column type follows the database: DATETIME on MySQL, TIMESTAMP elsewhere.
     */
    private int addScheduledDateColumn() {
        if (context.getApplicationConfig().isMysql()) {
            executeSql("ALTER TABLE card_" + userId + " ADD COLUMN scheduleddate DATETIME");
        } else {
            executeSql("ALTER TABLE card_" + userId + " ADD COLUMN scheduleddate TIMESTAMP");
        }

        return setVersionInternal(4);
    }

    /**
     * On MySQL the column is also indexed within the same ALTER statement.
     */
    private int addCourseIdColumn() {
        if (context.getApplicationConfig().isMysql()) {
            executeSql("ALTER TABLE subject_" + userId + " ADD COLUMN CourseID INT(11), " +
                "ADD KEY `CourseID` (`CourseID`)");
        } else {
            executeSql("ALTER TABLE subject_" + userId + " ADD COLUMN CourseID INTEGER");
        }

        return setVersionInternal(5);
    }

    private int addUnitIdColumn() {
        if (context.getApplicationConfig().isMysql()) {
            executeSql("ALTER TABLE card_" + userId + " ADD COLUMN UnitID INT(11), " +
                "ADD KEY `UnitID` (`UnitID`)");
        } else {
            executeSql("ALTER TABLE card_" + userId + " ADD COLUMN UnitID INTEGER");
        }

        return setVersionInternal(6);
    }

    /**
     * Only MySQL gets the subjectid key here; H2 stores receive an equivalent index in the version
     * 10 step.
     */
    private int addSubjectIdIndex() {
        if (context.getApplicationConfig().isMysql()) {
            executeSql("ALTER TABLE card_" + userId + " ADD KEY `SubjectID` (`subjectid`)");
        }

        return setVersionInternal(7);
    }

    /**
     * Pilot configurations skip the table but still advance to version 8. Otherwise a single row
     * is seeded, which the backup methods later update without a WHERE clause.
     */
    private int createBackupStatsTable() {

        if (!context.getApplicationConfig().isPilot()) {
            if (context.getApplicationConfig().isMysql()) {
                executeSql("CREATE TABLE backups_stat_" + userId +
                    " (LastBackup DATE, LoginsCount INT(11), DelayBackup DATE)");
            } else {
                executeSql("CREATE CACHED TABLE backups_stat_" + userId +
                    " (LastBackup DATE, LoginsCount INTEGER, DelayBackup DATE)");
            }

            executeSql("INSERT INTO backups_stat_" + userId +
                " (LastBackup, LoginsCount, DelayBackup) VALUES (CURRENT_DATE, 0, CURRENT_DATE)");
        }

        return setVersionInternal(8);
    }

    /**
     * Version 9 carries no schema change; the step only records the number.
     */
    private int upgradeToVersion9() {
        return setVersionInternal(9);
    }

    /**
     * H2 stores skip steps 2 to 9, so here they get the complete layout at once, including the
     * media, scheduleddate and UnitID columns and the subjectid index. The backups_stat table is
     * created empty; migrateFromHsql seeds its row. Other databases only advance to version 10.
     */
    private int createH2Tables() {

        if (context.getApplicationConfig().isH2()) {
            executeSql("CREATE CACHED TABLE subject_" + userId +
                " (subjectid INTEGER NOT NULL PRIMARY KEY, name CHAR, baseid INTEGER, CourseID INTEGER)");

            executeSql("CREATE CACHED TABLE card_" + userId + " (cardid INTEGER NOT NULL PRIMARY KEY, " +
                "subjectid INTEGER, " +
                "question CHAR, " +
                "answer CHAR, " +
                "swapped BOOLEAN, " +
                "comment CHAR," +
                "creationdate TIMESTAMP, " +
                "lastquerydate TIMESTAMP, " +
                "phaseno INTEGER, " +
                "othercardid INTEGER," +
                "mediatypeq1 CHAR(1), mediaidq1 INTEGER, " +
                "mediatypeq2 CHAR(1), mediaidq2 INTEGER, " +
                "mediatypeq3 CHAR(1), mediaidq3 INTEGER, " +
                "mediatypeq4 CHAR(1), mediaidq4 INTEGER, " +
                "mediatypeq5 CHAR(1), mediaidq5 INTEGER, " +
                "mediatypea1 CHAR(1), mediaida1 INTEGER, " +
                "mediatypea2 CHAR(1), mediaida2 INTEGER, " +
                "mediatypea3 CHAR(1), mediaida3 INTEGER, " +
                "mediatypea4 CHAR(1), mediaida4 INTEGER, " +
                "mediatypea5 CHAR(1), mediaida5 INTEGER, " +
                "scheduleddate TIMESTAMP, " +
                "UnitID INTEGER)");

            executeSql("CREATE CACHED TABLE picture_" + userId + " (pictureid INTEGER NOT NULL, " +
                "cardid INTEGER NOT NULL, " +
                "picturelarge LONGVARBINARY, " +
                "picturesmall LONGVARBINARY, " +
                "picturethumb LONGVARBINARY, " +
                "largewidth INTEGER, " +
                "largeheight INTEGER, " +
                "PRIMARY KEY (pictureid, cardid))");

            executeSql("CREATE CACHED TABLE backups_stat_" + userId +
                " (LastBackup DATE, LoginsCount INTEGER, DelayBackup DATE)");

            executeSql("CREATE INDEX ind_card_" + userId + " ON card_" + userId + " (subjectid)");
        }

        return setVersionInternal(10);
    }

    /**
     * H2 only. When an HSQL script file for this user exists, a second DAO is opened on the old
     * store and backups_stat, subjects, cards and pictures are copied into the H2 tables, each
     * with a next_ids entry; without that file only the default backups_stat row is inserted.
     */
    private int migrateFromHsql() {

        if (context.getApplicationConfig().isH2()) {
            File hsqlDatabaseFile = new File(LocalConfig.getInstance().getActualDatabaseDirectory(),
                "user_" + userId + ".script");
            if (hsqlDatabaseFile.exists()) {
                QuietResultSet rsSource = null;
                CardDaoImpl hsqlCardDao = null;
                try {
                    // The flags are switched before the old DAO is built, because its
                    // initialization branches on them; with isHsql set, its upgradeSchema returns
                    // after version 10, so the old store is not pushed through the H2-only steps.
                    context.getApplicationConfig().setH2(false);
                    context.getApplicationConfig().setHsql(true);

                    // This local hides the legacyUser field; the user is looked up again so that
                    // the old DAO gets its own instance.
                    User legacyUser = context.getUserDao().findUser(userId);
                    hsqlCardDao =
                        new CardDaoImpl(context, legacyUser, LocalConfig.getInstance().getActualDatabaseDirectory());

                    String sqlSource = "SELECT * FROM backups_stat_" + userId;
                    rsSource = hsqlCardDao.query(sqlSource);
                    boolean isInserted = false;

                    while (rsSource.next()) {
                        StringBuilder sql = new StringBuilder();
                        sql.append("INSERT INTO backups_stat_").append(userId).append(" (LastBackup, LoginsCount, DelayBackup) ");
                        sql.append("VALUES (").append(quote(rsSource.getString("LastBackup"))).append(", ");
                        sql.append(rsSource.getInt("LoginsCount")).append(", ");
                        sql.append(quote(rsSource.getString("DelayBackup"))).append(")");
                        executeSql(sql.toString());
                        isInserted = true;
                    }

                    rsSource.close();
                    rsSource = null;

                    // An old store without a backup row still leaves one row behind, so the
                    // single-row updates in the backup methods find their target.
                    if (!isInserted) {
                        executeSql("INSERT INTO backups_stat_" + userId +
                            " (LastBackup, LoginsCount, DelayBackup) VALUES (CURRENT_DATE, 0, CURRENT_DATE)");
                    }

                    sqlSource = "SELECT * FROM subject_" + userId + " ORDER BY subjectid";
                    rsSource = hsqlCardDao.query(sqlSource);
                    int lastSubjectId = 0;

                    while (rsSource.next()) {
                        StringBuilder sql = new StringBuilder();
                        sql.append("INSERT INTO subject_").append(userId).append(" (subjectid, name, baseid, CourseID) ");
                        sql.append("VALUES (").append(rsSource.getInt("subjectid")).append(", ");
                        sql.append(quote(rsSource.getString("name"))).append(", ");
                        sql.append(rsSource.getInt("baseid")).append(", ");
                        sql.append(rsSource.getInt("CourseID")).append(")");
                        executeSql(sql.toString());

                        lastSubjectId = rsSource.getInt("subjectid");
                    }

                    rsSource.close();
                    rsSource = null;

                    // The next id starts one past the last copied one; if the highest copied
                    // subjectid is 12, NextID becomes 13. The entry is only written when that id
                    // is above 1.
                    if (lastSubjectId > 1) {
                        executeSql("INSERT INTO next_ids (TableName, NextID) VALUES ('subject_" + userId +
                            "', " + (lastSubjectId + 1) + ")");
                    }

                    // The maximum is read from the new H2 table, not the old one, so only cards
                    // above it are copied. If earlier runs had already copied up to card 300, the
                    // filter becomes WHERE cardid > 300.
                    sqlSource = "SELECT MAX(cardid) AS ID FROM card_" + userId;
                    rsSource = query(sqlSource);
                    lastSubjectId = 0;
                    String sqlWhere = "";

                    if (rsSource.next()) {
                        sqlWhere = " WHERE cardid > " + rsSource.getInt("ID");
                    }
                    rsSource.close();
                    rsSource = null;
                    lastSubjectId = 0;
                    int step = 1;

                    // A progress dialog with one step per copied card; its maximum comes from the
                    // COUNT below, taken with the same filter.
                    loadingProgress.start("progress.migrate.title", "progress.migrate.migrate", true);
                    sqlSource = "SELECT COUNT(*) AS Cnt FROM card_" + userId + sqlWhere;
                    rsSource = hsqlCardDao.query(sqlSource);
                    rsSource.next();

                    loadingProgress.setLoadingStageMaxStep(rsSource.getInt("Cnt"));
                    rsSource.close();
                    rsSource = null;

                    sqlSource = "SELECT * FROM card_" + userId + sqlWhere + " ORDER BY cardid";
                    rsSource = hsqlCardDao.query(sqlSource);

                    while (rsSource.next()) {
                        StringBuilder sql = new StringBuilder();
                        sql.append("INSERT INTO card_").append(userId).append(" (cardid, subjectid, question, answer, swapped, comment,");
                        sql.append("creationdate, lastquerydate, phaseno, othercardid,");
                        sql.append("mediatypeq1, mediaidq1, mediatypeq2, mediaidq2, mediatypeq3, mediaidq3, ");
                        sql.append("mediatypeq4, mediaidq4, mediatypeq5, mediaidq5, mediatypea1, mediaida1, ");
                        sql.append("mediatypea2, mediaida2, mediatypea3, mediaida3, mediatypea4, mediaida4, ");
                        sql.append("mediatypea5, mediaida5, scheduleddate, UnitID) ");
                        // Values are spliced into the SQL text through the base class helpers
                        // quote, quoteDate and toSqlInteger, in the same order as the column list
                        // above.
                        sql.append("VALUES (").append(rsSource.getInt("cardid")).append(", ");
                        sql.append(rsSource.getInt("subjectid")).append(", ");
                        sql.append(quote(rsSource.getString("question"))).append(", ");
                        sql.append(quote(rsSource.getString("answer"))).append(", ");
                        sql.append(rsSource.getInt("swapped")).append(", ");
                        sql.append(quote(rsSource.getString("comment"))).append(", ");
                        sql.append(quoteDate(rsSource.getString("creationdate"))).append(", ");
                        sql.append(quoteDate(rsSource.getString("lastquerydate"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("phaseno"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("othercardid"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypeq1"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaidq1"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypeq2"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaidq2"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypeq3"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaidq3"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypeq4"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaidq4"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypeq5"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaidq5"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypea1"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaida1"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypea2"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaida2"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypea3"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaida3"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypea4"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaida4"))).append(", ");
                        sql.append(quote(rsSource.getString("mediatypea5"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("mediaida5"))).append(", ");
                        sql.append(quoteDate(rsSource.getString("scheduleddate"))).append(", ");
                        sql.append(toSqlInteger(rsSource.getInt("UnitID"))).append(")");
                        executeSql(sql.toString());

                        lastSubjectId = rsSource.getInt("cardid");
                        loadingProgress.setLoadingStageStep(step++);
                    }

                    rsSource.close();
                    rsSource = null;

                    if (lastSubjectId > 1) {
                        executeSql("INSERT INTO next_ids (TableName, NextID) VALUES ('card_" + userId +
                            "', " + (lastSubjectId + 1) + ")");
                    }

                    // Picture table
                    sqlSource = "SELECT MAX(pictureid) AS ID FROM picture_" + userId;
                    rsSource = query(sqlSource);
                    lastSubjectId = 0;
                    sqlWhere = "";

                    if (rsSource.next()) {
                        sqlWhere = " WHERE pictureid > " + rsSource.getInt("ID");
                    }
                    rsSource.close();
                    rsSource = null;
                    lastSubjectId = 0;
                    step = 1;

                    sqlSource = "SELECT COUNT(*) AS Cnt FROM picture_" + userId + sqlWhere;
                    rsSource = hsqlCardDao.query(sqlSource);
                    rsSource.next();
                    loadingProgress.setLoadingStageMaxStep(rsSource.getInt("Cnt"));
                    rsSource.close();
                    rsSource = null;

                    sqlSource = "SELECT * FROM picture_" + userId + sqlWhere + " ORDER BY pictureid";
                    rsSource = hsqlCardDao.query(sqlSource);

                    while (rsSource.next()) {
                        // Picture rows go through insert with bound parameters, because the three
                        // byte arrays cannot be written into SQL text.
                        Object[] params = new Object[]{
                            rsSource.getInt("pictureid"),
                            rsSource.getInt("cardid"),
                            rsSource.getBytes("picturelarge"),
                            rsSource.getBytes("picturesmall"),
                            rsSource.getBytes("picturethumb"),
                            rsSource.getInt("largewidth"),
                            rsSource.getInt("largeheight")
                        };

                        String sr = "pictureid, cardid, picturelarge, picturesmall, picturethumb, largewidth, largeheight";

                        insert("picture_" + userId, sr, params);
                        lastSubjectId = rsSource.getInt("pictureid");
                        loadingProgress.setLoadingStageStep(step++);
                    }

                    rsSource.close();
                    rsSource = null;

                    if (lastSubjectId > 1) {
                        executeSql("INSERT INTO next_ids (TableName, NextID) VALUES ('picture_" + userId +
                            "', " + (lastSubjectId + 1) + ")");
                    }
                } catch (Exception e) {
                    LOG.error("UserData Migration error:", e);
                    throw new DataAccessException("UserData Migration error:", e);
                } finally {
                    // The old DAO is reset, and in the nested finally the H2 and HSQL flags are
                    // restored even if reset throws, so the shared configuration never stays
                    // switched to HSQL.
                    JdbcUtils.closeQuietly(rsSource);
                    try {
                        if (hsqlCardDao != null) {
                            hsqlCardDao.reset();
                        }
                    } finally {
                        context.getApplicationConfig().setH2(true);
                        context.getApplicationConfig().setHsql(false);
                    }
                }
            } else {
                executeSql("INSERT INTO backups_stat_" + userId +
                    " (LastBackup, LoginsCount, DelayBackup) VALUES (CURRENT_DATE, 0, CURRENT_DATE)");
            }
        }

        return setVersionInternal(11);
    }

    /**
     * Indexes phaseno, which the per-phase counts and the due-card query filter or join on; MySQL
     * uses ALTER TABLE ADD KEY, the others CREATE INDEX.
     */
    private int addPhasenoIndex() {
        if (context.getApplicationConfig().isMysql()) {
            executeSql("ALTER TABLE card_" + userId + " ADD KEY `phaseno` (`phaseno`)");
        } else {
            executeSql("CREATE INDEX ind_phaseno_" + userId + " ON card_" + userId + " (phaseno)");
        }

        return setVersionInternal(12);
    }

    /**
     * Pilot only; the column is seeded with a date ten days before now using MySQL's DATE_ADD
     * syntax.
     */
    private int addStopMsgLastDate() {
        if (context.getApplicationConfig().isPilot()) {
            executeSql("ALTER TABLE subject_" + userId + " ADD StopMsgLastDate DATE");
            executeSql("UPDATE subject_" + userId + " SET StopMsgLastDate = DATE_ADD(NOW(), INTERVAL -10 DAY)");
        }

        return setVersionInternal(13);
    }

    /**
     * H2 only; the three picture columns become BLOB, which the version 23 step later reads
     * through getBytes.
     */
    private int convertPictureColumnsToBlob() {
        if (context.getApplicationConfig().isH2()) {
            executeSql("ALTER TABLE picture_" + userId + " ALTER COLUMN picturelarge BLOB");
            executeSql("ALTER TABLE picture_" + userId + " ALTER COLUMN picturesmall BLOB");
            executeSql("ALTER TABLE picture_" + userId + " ALTER COLUMN picturethumb BLOB");
        }

        return setVersionInternal(14);
    }

    /**
     * Turns the semicolon-separated comment of each card into tags. For every trimmed, non-empty
     * name the user's tag is found or created, and the card is linked through item_tag unless the
     * link already exists. Example: comment " verbs; ;irregular " gives the names "verbs" and
     * "irregular"; the blank middle piece is dropped by trimToNull. An SQLException is logged and
     * the version still advances to 15.
     */
    private int migrateTags() {
        Connection c = null;

        Statement cardsStatement = null;
        ResultSet cardsResult = null;
        PreparedStatement findTagStatement = null;
        ResultSet findTagResult = null;
        PreparedStatement createTagStatement = null;
        PreparedStatement checkCardTagStatement = null;
        PreparedStatement linkCardTagStatement = null;
        ResultSet checkCardTagResult = null;

        try {
            c = dataSource.getConnection();
            findTagStatement = c.prepareStatement("SELECT id FROM tag WHERE name = ? AND user_id = ?");
            createTagStatement = c.prepareStatement("INSERT INTO tag (user_id, name) VALUES (?, ?)",
                Statement.RETURN_GENERATED_KEYS);
            checkCardTagStatement = c.prepareStatement("SELECT 1 FROM item_tag WHERE item_id = ? AND tag_id = ?");
            linkCardTagStatement = c.prepareStatement("INSERT INTO item_tag (item_id, tag_id) VALUES (?, ?)");
            // The user id parameters never change, so they are bound once; the loop only rebinds
            // card id, tag name and tag id.
            createTagStatement.setInt(1, userId);
            findTagStatement.setInt(2, userId);

            cardsStatement = c.createStatement();
            cardsResult = cardsStatement.executeQuery("SELECT cardId, comment from card_" + userId);

            while (cardsResult.next()) {
                int cardId = cardsResult.getInt("cardId");
                String tagsComment = cardsResult.getString("comment");

                if (StringUtils.isNotBlank(tagsComment)) {
                    // The card id is bound once per card for both the link check and the link
                    // insert; only the tag id changes per name.
                    checkCardTagStatement.setInt(1, cardId);
                    linkCardTagStatement.setInt(1, cardId);

                    String[] tagNames = tagsComment.split(";");
                    for (String tagName : tagNames) {
                        tagName = StringUtils.trimToNull(tagName);

                        if (tagName != null) {
                            int tagId = 0;

                            findTagStatement.setString(1, tagName);
                            findTagResult = findTagStatement.executeQuery();

                            // A tag already present for this user is reused, so the same name
                            // across many cards maps to one tag row.
                            if (findTagResult.next()) {
                                // tag exists
                                tagId = findTagResult.getInt("id");
                            } else {
                                // not found, create new tag
                                createTagStatement.setString(2, tagName);
                                createTagStatement.executeUpdate();

                                // The new tag's id comes from the generated keys; if none is
                                // returned, tagId stays 0.
                                ResultSet resultSet = createTagStatement.getGeneratedKeys();
                                if (resultSet.next()) {
                                    tagId = resultSet.getInt(1);
                                }
                                JdbcUtils.closeQuietly(resultSet);
                            }
                            JdbcUtils.closeQuietly(findTagResult);
                            findTagResult = null;

                            // check if tag was already linked to card
                            checkCardTagStatement.setInt(2, tagId);
                            // Only whether a row exists matters, so the result is closed straight
                            // away; a comment naming the same tag twice produces one link.
                            checkCardTagResult = checkCardTagStatement.executeQuery();
                            boolean checkPassed = checkCardTagResult.next();
                            JdbcUtils.closeQuietly(checkCardTagResult);
                            checkCardTagResult = null;

                            if (!checkPassed) {
                                linkCardTagStatement.setInt(2, tagId);
                                linkCardTagStatement.executeUpdate();
                            }
                        }
                    }
                }
            }

            // Closed here on success; the finally block repeats the close for the error path.
            JdbcUtils.closeQuietly(cardsStatement, cardsResult);

        } catch (SQLException e) {
            LOG.warn("Failed updating tags: " + e.getMessage(), e);

        } finally {
            JdbcUtils.closeQuietly(linkCardTagStatement);
            JdbcUtils.closeQuietly(createTagStatement);
            JdbcUtils.closeQuietly(findTagStatement, findTagResult);
            JdbcUtils.closeQuietly(checkCardTagStatement, checkCardTagResult);
            JdbcUtils.closeQuietly(cardsStatement, cardsResult);
            JdbcUtils.closeQuietly(c);
        }

        return setVersionInternal(15);
    }

    /**
     * Rewrites inline picture markup in question and answer. For example, picture 5 at 800x600
     * turns 'onmousedown="show_max(5, 800, 600);" src="cardpicture?id=5&amp;size=s"' into
     * 'src="cardpicture?id=5&amp;size=s&amp;width=800&amp;height=600"'. There is one UPDATE over
     * the whole card table per picture.
     */
    private int rewritePictureLinks() {
        QuietResultSet rs = null;

        try {
            String sql = "SELECT pictureid, largewidth, largeheight FROM picture_" + userId;
            rs = query(sql);

            while (rs.next()) {
                String oldPart = "onmousedown=\"show_max(" + rs.getInt("pictureid") + ", " + rs.getInt("largewidth") +
                    ", " + rs.getInt("largeheight") + ");\" src=\"cardpicture?id=" + rs.getInt("pictureid") + "&amp;size=s\"";
                String newPart = "src=\"cardpicture?id=" + rs.getInt("pictureid") + "&amp;size=s&amp;width=" +
                    rs.getInt("largewidth") + "&amp;height=" + rs.getInt("largeheight") + "\"";

                StringBuilder upd = new StringBuilder();
                upd.append("UPDATE card_").append(userId).append(" SET ");
                upd.append("question = REPLACE(question, '").append(oldPart).append("', '").append(newPart).append("'), ");
                upd.append("answer = REPLACE(answer, '").append(oldPart).append("', '").append(newPart).append("')");
                executeSql(upd.toString());
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return setVersionInternal(16);
    }

    /**
     * Adds content_provider_id, which loadCard and cacheCards join to content_provider. A failure
     * while building the index is only logged, and the version still advances.
     */
    private int addContentProviderColumn() {
        executeSql("ALTER TABLE " + cardTableName + " ADD content_provider_id BIGINT");

        try {
            createIndex(cardTableName + "content_provider_id ON " + cardTableName + " (content_provider_id)");
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return setVersionInternal(17);
    }

    /**
     * Null phases become 0 before the default is set, so old rows and new rows both carry a phase
     * number that countCardsByPhase and the join on userphases can match.
     */
    private int setPhasenoDefault() {
        executeSql("UPDATE " + cardTableName + " SET phaseno = 0 WHERE phaseno IS NULL");
        executeSql("ALTER TABLE " + cardTableName + " ALTER COLUMN phaseno SET DEFAULT 0");

        return setVersionInternal(18);
    }

    /**
     * Four new text columns, each reported as one progress step out of four.
     */
    private int addTranscriptionColumns() {
        loadingProgress.setLoadingStageMaxStep(4);
        executeSql("ALTER TABLE " + cardTableName + " ADD COLUMN question_transcription VARCHAR(255)");
        loadingProgress.setLoadingStageStep(1);
        executeSql("ALTER TABLE " + cardTableName + " ADD COLUMN answer_transcription VARCHAR(255)");
        loadingProgress.setLoadingStageStep(2);
        executeSql("ALTER TABLE " + cardTableName + " ADD COLUMN question_example TEXT");
        loadingProgress.setLoadingStageStep(3);
        executeSql("ALTER TABLE " + cardTableName + " ADD COLUMN answer_example TEXT");
        loadingProgress.setLoadingStageStep(4);

        return setVersionInternal(19);
    }

    /**
     * For cards whose provider key is not one of the three listed keys, the raw question and
     * answer are parsed by CardTextUtils.parse into text, transcription and example and written
     * back. A COUNT with the same join and filter sets the progress maximum first. An SQLException
     * is logged and the version still advances to 20.
     */
    private int splitTranscriptionAndExample() {
        Connection c = null;
        Statement st = null;
        PreparedStatement upst = null;
        ResultSet rs = null;

        try {
            c = dataSource.getConnection();
            st = c.createStatement();
            String update = "UPDATE " + cardTableName + " SET " +
                "question = ?, question_transcription = ?, question_example = ?, " +
                "answer = ?, answer_transcription = ?, answer_example = ? " +
                "WHERE cardId = ?";
            upst = c.prepareStatement(update);
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT COUNT(c.cardId) AS Cnt FROM ").append(cardTableName).append(" c ");
            sb.append("LEFT JOIN content_provider cp ON c.content_provider_id = cp.id WHERE ");
            sb.append("c.content_provider_id IS NOT NULL AND cp.key NOT IN ('springer', 'little-helper', 'buchner')");
            rs = st.executeQuery(sb.toString());
            rs.next();
            loadingProgress.setLoadingStageMaxStep(rs.getInt("Cnt"));
            rs.close();
            rs = null;

            int i = 1;
            sb = new StringBuilder();
            sb.append("SELECT c.cardId AS id, c.question, c.answer FROM ").append(cardTableName).append(" c ");
            sb.append("LEFT JOIN content_provider cp ON c.content_provider_id = cp.id WHERE ");
            sb.append("c.content_provider_id IS NOT NULL AND cp.key NOT IN ('springer', 'little-helper', 'buchner')");
            rs = st.executeQuery(sb.toString());

            while (rs.next()) {
                int cardId = rs.getInt("id");
                String questionRaw = rs.getString("question");
                String answerRaw = rs.getString("answer");

                CardText question = CardTextUtils.parse(questionRaw);
                CardText answer = CardTextUtils.parse(answerRaw);

                upst.setString(1, question.getText());
                upst.setString(2, question.getTranscription());
                upst.setString(3, question.getExample());
                upst.setString(4, answer.getText());
                upst.setString(5, answer.getTranscription());
                upst.setString(6, answer.getExample());
                upst.setInt(7, cardId);
                // All updates are collected in a batch and sent in one executeBatch after the
                // loop.
                upst.addBatch();
                loadingProgress.setLoadingStageStep(i++);
            }

            upst.executeBatch();
        } catch (SQLException e) {
            LOG.warn("Failed to parse transcription and example from card. {}", e.getMessage());
        } finally {
            JdbcUtils.closeQuietly(upst);
            JdbcUtils.closeQuietly(c, st, rs);
        }

        return setVersionInternal(20);
    }

    /**
     * H2 only; both transcription columns are set to VARCHAR(255).
     */
    private int widenTranscriptionColumns() {
        if (context.getApplicationConfig().isH2()) {
            loadingProgress.setLoadingStageMaxStep(2);
            executeSql("ALTER TABLE " + cardTableName + " ALTER COLUMN question_transcription VARCHAR(255)");
            loadingProgress.setLoadingStageStep(1);
            executeSql("ALTER TABLE " + cardTableName + " ALTER COLUMN answer_transcription VARCHAR(255)");
            loadingProgress.setLoadingStageStep(2);
        }

        return setVersionInternal(21);
    }

    /**
     * H2 only. Every card whose lastQueryDate lies after the cutoff gets today plus the duration
     * of its phase. Example: a card in phase 2 whose duration is 3 days gets today plus 3 days.
     */
    private int fixFutureLastQueryDates() {
        if (context.getApplicationConfig().isH2()) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT COUNT(*) FROM ").append(cardTableName).append(" WHERE lastQueryDate > '");
            sb.append(FAR_FUTURE_DATE).append("'");
            int futureCount = queryInt(sb.toString());
            if (futureCount > 0) {
                LOG.warn("Found {} items with last query date in future. Fixing to use defaults.", futureCount);
                // A copy is taken, so the extra entry put below does not change the user's
                // settings.
                Map<Integer, Phase> phases = Maps.newHashMap(legacyUser.getSettings().getPhases());

                int size = phases.size();
                // One more key, one above the current count, is added with new Phase(0); with five
                // phases that key is 6, and cards stored at that phase number are covered too.
                phases.put(size + 1, new Phase(0));

                for (Integer phaseNo : phases.keySet()) {
                    // A fresh calendar per phase, because add changes the calendar it is called
                    // on.
                    Calendar cal = DateTimeUtils.today();
                    cal.add(Calendar.DATE, phases.get(phaseNo).getDuration());
                    java.sql.Timestamp lastQueryDate = new java.sql.Timestamp(cal.getTime().getTime());
                    StringBuilder sbu = new StringBuilder();
                    sbu.append("UPDATE ").append(cardTableName).append(" SET lastQueryDate = ?");
                    sbu.append(" WHERE lastQueryDate > '").append(FAR_FUTURE_DATE).append("' AND phaseNo = ?");
                    executePrepared(sbu.toString(), new Object[] { lastQueryDate, phaseNo });
                }
            }
        }

        return setVersionInternal(22);
    }

    /**
     * H2 only. Each picture's large and small blobs are written to files through imageDao, then
     * the three blob columns are dropped and cardid gets an index. imageDao must exist before this
     * runs, which upgradeSchema ensures. On an IOException the version stays at 22, so the step
     * runs again at the next start.
     */
    private int migrateImagesToFiles() {
        if (context.getApplicationConfig().isH2()) {

            loadingProgress.start("progress.migrate.title", "progress.migrate.migrate", true);
            String sql = "SELECT COUNT(*) AS Cnt FROM picture_" + userId;
            QuietResultSet rs = queryWithParams(sql, null);

            rs.next();
            loadingProgress.setLoadingStageMaxStep(rs.getInt("Cnt"));
            rs.close();
            sql = "SELECT cardid, pictureid FROM picture_" + userId;
            rs = queryWithParams(sql, null);
            int step = 1;

            while (rs.next()) {
                Integer cardId = rs.getInt("cardid");
                Integer pictureId = rs.getInt("pictureid");

                // The blobs are fetched one picture at a time by a separate query, so the outer
                // cursor carries only ids.
                sql = "SELECT picturelarge, picturesmall FROM picture_" + userId + " WHERE pictureid = " + pictureId;
                QuietResultSet rs2 = queryWithParams(sql, null);
                rs2.next();

                // Width and height are passed as 0 because only the bytes and the suffix the
                // container reports are needed to write the files.
                ImageContainer imageContainer = new ImageContainer(rs2.getBytes("picturelarge"), 0, 0, rs2.getBytes("picturesmall"));
                rs2.close();

                try {
                    imageDao.writeImage(cardId, pictureId, imageContainer.getOriginalBytes(), imageDao.getPrefix(), imageContainer.getSuffix());
                    imageDao.writeImage(cardId, pictureId, imageContainer.getSmallBytes(), imageDao.getPrefixSmall(), imageContainer.getSuffix());
                } catch (IOException e) {
                    rs.close();
                    throw new DataAccessException("Error save image " + pictureId, e);
                }
                loadingProgress.setLoadingStageStep(step++);
            }
            rs.close();

            loadingProgress.setLoadingStageMaxStep(3);
            // The columns are dropped only after every file was written; a throw inside the loop
            // leaves them in place.
            executeSql("ALTER TABLE picture_" + userId + " DROP COLUMN picturelarge");
            loadingProgress.setLoadingStageStep(1);
            executeSql("ALTER TABLE picture_" + userId + " DROP COLUMN picturesmall");
            loadingProgress.setLoadingStageStep(2);
            executeSql("ALTER TABLE picture_" + userId + " DROP COLUMN picturethumb");
            loadingProgress.setLoadingStageStep(3);
            executeSql("CREATE INDEX ind_picture_cardid_" + userId + " ON picture_" + userId + " (cardid)");
        }

        return setVersionInternal(23);
    }

    /**
     * Adds the cdbid column that loadCard, cacheCards and findCardsByCdbId read; the INT(11) type
     * is used on every database.
     */
    private int addCdbIdColumn() {
        executeSql("ALTER TABLE " + cardTableName + " ADD cdbid INT(11)");

        return setVersionInternal(24);
    }

    /**
     * Runs each numbered step whose target lies above the stored version; each step returns
     * setVersionInternal of its target, so steps run in order and at most once. Example: a stored
     * version of 16 skips everything up to addContentProviderColumn and then runs 17 to 24. Non-H2
     * stores run 2 to 9 first, every store runs 10, an HSQL store stops there, and the rest runs
     * 11 to 24. After the steps, the media DAOs and the in-memory subjects are set up, and the
     * progress display is finished whatever happens.
     */
    @Override
    protected int upgradeSchema() {
        loadingProgress = LoadingProgress.getInstance();

        int version;
        try {
            version = getVersionInternal();
            // Must equal the target of the last step; the progress dialog is only shown while the
            // stored version is below it.
            final int EFFECTIVE_LATEST_VERSION = 24;
            loadingProgress.start("progress.app.title", "progress.app.update", version < EFFECTIVE_LATEST_VERSION);
            loadingProgress.setLoadingStageMaxStep(EFFECTIVE_LATEST_VERSION);

            // H2 stores skip these steps, because the version 10 step creates their full layout
            // directly.
            if (!context.getApplicationConfig().isH2()) {
                if (version < 2) {
                    loadingProgress.setLoadingStageStep(version);
                    version = createInitialTables();
                }

                if (version < 3) {
                    loadingProgress.setLoadingStageStep(version);
                    version = addMediaColumns();
                }

                if (version < 4) {
                    loadingProgress.setLoadingStageStep(version);
                    version = addScheduledDateColumn();
                }

                if (version < 5) {
                    loadingProgress.setLoadingStageStep(version);
                    version = addCourseIdColumn();
                }

                if (version < 6) {
                    loadingProgress.setLoadingStageStep(version);
                    version = addUnitIdColumn();
                }

                if (version < 7) {
                    loadingProgress.setLoadingStageStep(version);
                    version = addSubjectIdIndex();
                }

                if (version < 8) {
                    loadingProgress.setLoadingStageStep(version);
                    version = createBackupStatsTable();
                }

                if (version < 9) {
                    loadingProgress.setLoadingStageStep(version);
                    version = upgradeToVersion9();
                }
            }

            if (version < 10) {
                loadingProgress.setLoadingStageStep(version);
                version = createH2Tables();
            }

            // The temporary HSQL store used by migrateFromHsql returns here; the finally block
            // still runs, while imageDao, the media DAOs and subjects stay unset for it.
            if (context.getApplicationConfig().isHsql()) {
                return version;
            }

            if (version < 11) {
                loadingProgress.setLoadingStageStep(version);
                version = migrateFromHsql();
            }

            if (version < 12) {
                loadingProgress.setLoadingStageStep(version);
                version = addPhasenoIndex();
            }

            if (version < 13) {
                loadingProgress.setLoadingStageStep(version);
                version = addStopMsgLastDate();
            }

            if (version < 14) {
                loadingProgress.setLoadingStageStep(version);
                version = convertPictureColumnsToBlob();
            }

            if (version < 15) {
                loadingProgress.setLoadingStageStep(version);
                version = migrateTags();
            }

            if (version < 16) {
                loadingProgress.setLoadingStageStep(version);
                version = rewritePictureLinks();
            }

            if (version < 17) {
                loadingProgress.setLoadingStageStep(version);
                version = addContentProviderColumn();
            }

            if (version < 18) {
                loadingProgress.setLoadingStageStep(version);
                version = setPhasenoDefault();
            }

            if (version < 19) {
                loadingProgress.setLoadingStageStep(version);
                version = addTranscriptionColumns();
            }

            if (version < 20) {
                loadingProgress.setLoadingStageStep(version);
                version = splitTranscriptionAndExample();
            }

            if (version < 21) {
                loadingProgress.setLoadingStageStep(version);
                version = widenTranscriptionColumns();
            }

            if (version < 22) {
                loadingProgress.setLoadingStageStep(version);
                version = fixFutureLastQueryDates();
            }

            // Created before step 23, which writes images through it; loadImage and the picture
            // methods need it too.
            imageDao = new CardImageDao(this, userId, databaseDirectory);

            if (version < 23) {
                version = migrateImagesToFiles();
            }

            if (version < 24) {
                version = addCdbIdColumn();
            }

            // On a server a failure to build these DAOs is swallowed and they stay null;
            // updateMedia checks for that before using them.
            try {
                audioDao = new CardAudioDao(this, userId, databaseDirectory);
                videoDao = new CardVideoDao(this, userId, databaseDirectory);
            } catch (DataAccessException e) {
                // media DAOs are optional on the server
                if (!context.getApplicationConfig().isServer()) {
                    throw e;
                }
            }

            // Subjects are loaded only after all steps, so they are read with the final column
            // layout, including CourseID.
            subjects = loadSubjects(userId);
            attachTagsToSubjects(subjects.values(), userId);
        } finally {
            loadingProgress.finish();
        }

        return version;
    }

    /**
     * Load all subjects into memory.
     *
     * @param userId user id and table name suffix
     * @return map with subject id as map key and subject as map value
     */
    private Map<Integer, Subject> loadSubjects(Integer userId) {
        // A ConcurrentHashMap, because the map is later read and changed by public methods outside
        // this loading path.
        Map<Integer, Subject> result = new ConcurrentHashMap<Integer, Subject>();

        QuietResultSet rs = null;
        try {
            rs = query("SELECT * FROM subject_" + userId);

            while (rs.next()) {
                // The id is read as an object and cast to Integer to key the map.
                Integer id = (Integer) rs.getObject("subjectId");
                String name = rs.getString("name");

                Subject subject = new Subject(id, name);
                subject.setCourseId(rs.getInt("courseId"));
                result.put(id, subject);
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return result;
    }

    /**
     * Every subject gets the tags found on its cards; the map from loadTagsBySubject holds an
     * entry, possibly empty, for each subject.
     */
    private void attachTagsToSubjects(Collection<Subject> subjects, Integer userId) {
        loadingProgress.setLoadingStage("progress.app.cache");


        Map<Subject, Collection<Tag>> tagsBySubject = loadTagsBySubject(subjects, userId);

        int step = 1;
        int max = tagsBySubject.size();
        loadingProgress.setLoadingStageMaxStep(max);

        for (Subject subject : subjects) {
            for (Tag tag : tagsBySubject.get(subject)) {
                subject.addTag(tag);
            }
            loadingProgress.setLoadingStageStep(step++);
        }
    }

    /**
     * One query finds each distinct pair of subject and tag over all cards of the user. Results
     * are grouped by subject id and then keyed by Subject, and subjects without tags get an empty
     * list. Example: two cards of subject 3 tagged "verbs" give one "verbs" tag for subject 3. An
     * SQLException is logged and the map built so far is returned.
     */
    private Map<Subject, Collection<Tag>> loadTagsBySubject(Collection<Subject> subjects, Integer userId) {
        Map<Subject, Collection<Tag>> result = new HashMap<Subject, Collection<Tag>>();

        // first load into temp map (subjectId -> tags)
        Map<Integer, Collection<Tag>> tempMap = new HashMap<Integer, Collection<Tag>>();

        Connection c = null;

        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        // The WHERE on t.user_id drops rows where the left joins found no tag, so cards without
        // tags yield nothing.
        String sql = "SELECT DISTINCT c.subjectId, t.id, t.name FROM " +
            "card_" + userId + " c " +
            "LEFT JOIN item_tag it ON c.cardId = it.item_id " +
            "LEFT JOIN tag t ON t.id = it.tag_id " +
            "WHERE t.user_id = ?";

        try {
            c = dataSource.getConnection();
            preparedStatement = c.prepareStatement(sql);
            preparedStatement.setLong(1, userId);
            rs = preparedStatement.executeQuery();

            while (rs.next()) {
                int subjectId = rs.getInt("subjectId");

                Tag tag = new Tag(rs.getLong("id"), rs.getString("name"));

                Collection<Tag> tags = tempMap.get(subjectId);
                if (tags == null) {
                    tags = new ArrayList<Tag>(1);
                    tempMap.put(subjectId, tags);
                }
                tags.add(tag);
            }

            // copy to result (subject - tags)
            for (Subject subject : subjects) {
                Collection<Tag> tags = tempMap.get(subject.getId());
                if (tags == null) {
                    tags = new ArrayList<Tag>(0);
                }
                result.put(subject, tags);
            }

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        } finally {
            JdbcUtils.closeQuietly(c, preparedStatement, rs);
        }

        return result;
    }

    /**
     * Desktop only: true when the single backup row shows more than 10 logins, a last backup more
     * than 14 days ago and a last delay more than 1 day ago. Example: 11 logins, backup 20 days
     * ago, delayed 2 days ago gives true. Errors are logged and give false; on a server the result
     * is false.
     */
    public boolean isTimeForBackup() {
        boolean result = false;

        if (!context.getApplicationConfig().isServer())    {
            QuietResultSet rs = null;

            try {
                waitForInitialization();
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT * FROM backups_stat_").append(userId).append(" WHERE LoginsCount > 10 ");
                sb.append("AND DATEDIFF('dd', LastBackup, CURRENT_DATE) > 14 ");
                sb.append("AND DATEDIFF('dd', DelayBackup, CURRENT_DATE) > 1");
                rs = query(sb.toString());
                result = rs.next();
            } catch (DataAccessException e) {
                LOG.warn("couldn't read if time for backup", e);
            } finally {
                JdbcUtils.closeQuietly(rs);
            }
        }

        return result;
    }

    /**
     * Sets the last backup to today and the login counter to 0, so the next prompt needs at least
     * 11 more logins and 15 more days.
     */
    public void recordBackupLaunched() {
        if (!context.getApplicationConfig().isServer()) {
            try {
                waitForInitialization();
                executeSql("UPDATE backups_stat_" + userId + " SET LastBackup = CURRENT_DATE, LoginsCount = 0");
            } catch (DataAccessException e) {
                LOG.warn("couldn't write backup launched", e);
            }
        }
    }

    /**
     * Moving DelayBackup to today blocks the prompt for at least two days, as isTimeForBackup
     * requires a gap above 1.
     */
    public void recordDelayedBackup() {
        if (!context.getApplicationConfig().isServer()) {
            try {
                waitForInitialization();
                executeSql("UPDATE backups_stat_" + userId + " SET DelayBackup = CURRENT_DATE");
            } catch (DataAccessException e) {
                LOG.warn("couldn't write delay backup", e);
            }
        }
    }

    /**
     * Counts logins on servers as well as desktops; failures are only logged.
     */
    public void recordLogin() {
        try {
            waitForInitialization();
            executeSql("UPDATE backups_stat_" + userId + " SET LoginsCount = LoginsCount + 1");
        } catch (DataAccessException e) {
            LOG.error("cannot count login", e);
        }
    }

    /**
     * Sorts a copy; the subject map itself is not reordered.
     */
    public List<Subject> getSortedSubjects() {
        Ordering<Subject> ordering = Ordering.from(new SubjectSortComparator());
        return ordering.sortedCopy(subjects.values());
    }

    public Subject getSubject(Integer subjectId) {
        // ConcurrentHashMap.get throws on a null key, so a null id is answered with null before
        // the lookup.
        if(null == subjectId) {
            return null;
        }

        return subjects.get(subjectId);
    }

    /**
     * Removes the user's tag links, tags, cards, picture rows, audio and subjects, and ends with
     * an empty subject map. Links are deleted before tags because their subquery selects tag ids
     * from the tag table.
     */
    public void clearUserData() {
        try {
            waitForInitialization();
        } catch (DataAccessException e) {
            throw new ApplicationException("Waiting for initialization failed.", e);
        }
        try {
            executeDelete("DELETE FROM item_tag WHERE tag_id IN (SELECT id FROM tag WHERE user_id = " + userId + ")");
            executeDelete("DELETE FROM tag WHERE user_id = " + userId);
        } catch (DataAccessException e) {
            throw new ApplicationException("Couldn't delete tags", e);
        }
        try {
            executeDelete("DELETE FROM card_" + userId);
        } catch (DataAccessException e) {
            throw new ApplicationException("Couldn't delete cards", e);
        }
        try {
            executeDelete("DELETE FROM picture_" + userId);
        } catch (DataAccessException e) {
            throw new ApplicationException("Couldn't delete card pictures", e);
        }
        audioDao.deleteAll();
        try {
            executeDelete("DELETE FROM subject_" + userId);
        } catch (DataAccessException e) {
            throw new ApplicationException("Couldn't delete subjects", e);
        }
        subjects = new ConcurrentHashMap<Integer, Subject>();
    }

    /**
     * Reads a text column together with its transcription and example, which share the base name.
     * For "answer" the query selects answer, answer_transcription and answer_example; a missing
     * card throws DataAccessException.
     */
    private CardText loadCardText(Integer cardId, String textColumn) {
        QuietResultSet rs = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT c.").append(textColumn).append(", c.").append(textColumn).append("_transcription, ");
            sb.append("c.").append(textColumn).append("_example ").append("FROM card_").append(userId);
            sb.append(" c WHERE c.cardid = ").append(cardId);
            rs = query(sb.toString());

            if (rs.next()) {
                return new CardText(rs.getString(textColumn), rs.getString(textColumn + "_transcription"),
                    rs.getString(textColumn + "_example"));
            } else {
                throw new DataAccessException("Cannot get card " + textColumn + " text. No card with " +
                    "card id " + cardId + ", userid " + userId);
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }
    }

    public CardText getQuestionText(Integer cardId) {
        return loadCardText(cardId, "question");
    }

    public CardText getAnswerText(Integer cardId) {
        return loadCardText(cardId, "answer");
    }

    /**
     * Get card from persistent storage.
     *
     * @param cardId card id
     * @return Card without texts (question and answer)
     */
    public Card loadCard(Integer cardId) {
        // get attributes
        Integer subjectId = null;
        // Builds a card from its row, its tags from TagDao and its picture ids, without question
        // and answer texts. A missing row throws DataAccessException. Tags and pictures are
        // queried only after the result set is closed.
        boolean swapped = false;
        String otherCardText = null;
        Integer otherCardId = null;
        Timestamp creationDate = null;
        Timestamp lastQueryDate = null;
        Integer phaseNo = null;
        Integer cdbId = null;
        String providerText = null;
        Long providerId = null;
        CardMediaContainer mediaContainer = null;

        QuietResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT subjectid, swapped, creationdate, lastquerydate, phaseno, othercardid, cdbId, ");

        // Ten pairs of media columns, five for the question and five for the answer, read by
        // readMediaContainer.
        for (int i = 1; i <= 5; i++) {
            sb.append("mediatypeq").append(i).append(", ");
            sb.append("mediaidq").append(i).append(",");
        }
        for (int i = 1; i <= 5; i++) {
            sb.append("mediatypea").append(i).append(", ");
            sb.append("mediaida").append(i).append(", ");
        }

        sb.append("cp.id AS provider_id, cp.key AS provider ");
        sb.append("FROM card_").append(userId).append(" c ");
        // A left join keeps cards without a provider; their provider columns come back as SQL
        // NULL.
        sb.append("LEFT JOIN content_provider cp ON c.content_provider_id = cp.id ");
        sb.append("WHERE cardid = ").append(cardId);

        try {
            rs = query(sb.toString());

            if (rs.next()) {
                subjectId = rs.getInt("subjectid");

                providerText = rs.getString("provider");
                providerId = rs.getLong("provider_id");
                swapped = rs.getBoolean("swapped");
                // othercardid is read as a string, so SQL NULL gives a null id instead of 0.
                otherCardText = rs.getString("othercardid");
                otherCardId = otherCardText != null ? Integer.valueOf(otherCardText) : null;
                creationDate = rs.getTimestamp("creationdate");
                lastQueryDate = rs.getTimestamp("lastquerydate");
                phaseNo = rs.getInt("phaseno");
                cdbId = rs.getInt("cdbId");

                mediaContainer = readMediaContainer(rs);
            } else {
                throw new DataAccessException("Cannot get item. No item with card ID "
                    + cardId + ", user ID " + userId);
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }
        Collection<Tag> tags = context.getTagDao().getTags(user, cardId);
        List<Integer> pictureIds = queryPictureIds(cardId);

        // The flipped card is only a stub holding its id; loadCardWithFlipped fills it in.
        Card otherCard = otherCardId != null ? new Card(otherCardId) : null;

        Card card = new Card(cardId, subjectId, swapped, otherCard, tags, creationDate, lastQueryDate, phaseNo,
            pictureIds, mediaContainer, 0, cdbId);
        card.setProviderId(providerId);
        card.setProvider(providerText);

        return card;
    }

    /**
     * Three queries in all: attributes, then question text, then answer text.
     */
    public Card loadFullCard(Integer cardId) {
        Card card = loadCard(cardId);
        card.setQuestion(getQuestionText(cardId));
        card.setAnswer(getAnswerText(cardId));

        return card;
    }

    /**
     * Loads the flipped card fully but only one level deep; the flipped card's own reference stays
     * a stub, so two cards that point at each other cause no recursion.
     */
    public Card loadCardWithFlipped(Integer cardId) {
        Card card = loadFullCard(cardId);
        if (card.getFlippedCard() != null) {
            card.setFlippedCard(loadFullCard(card.getFlippedCard().getId()));
        }

        return card;
    }

    /**
     * Loads cards with their texts in batches through one prepared IN statement. Lists above 1000
     * ids use 500 placeholders per batch, smaller lists one statement with as many placeholders as
     * ids. Example: 1203 ids run batches of 500 and 500, and then 203 ids with the remaining 297
     * placeholders bound to -1. Errors are logged, and cards cached before the error stay cached.
     */
    private void cacheCards(List<Integer> cardIdsToRead) {

        LoadingProgress loadingProgress = LoadingProgress.getInstance();
        loadingProgress.setLoadingStageMaxStep(cardIdsToRead.size());

        int count = 0;
        // The display starts at step 0 while count moves on to 1, so the first card shows as step
        // 1.
        loadingProgress.setLoadingStageStep(count++);

        int req = 500;
        int reqCntPar;

        if (cardIdsToRead.size() > 1000) {
            reqCntPar = req;
        } else {
            reqCntPar = cardIdsToRead.size();
        }

        // Multi read part (size of the set actually read see reqCntPar)
        StringBuilder parReadQuery = new StringBuilder();
        parReadQuery.append("SELECT cardid, subjectid, swapped, creationdate, lastquerydate, phaseno, othercardid, cdbId, ");

        for (int i = 1; i <= 5; i++) {
            parReadQuery.append("mediatypeq").append(i).append(", ");
            parReadQuery.append("mediaidq").append(i).append(",");
        }
        for (int i = 1; i <= 5; i++) {
            parReadQuery.append("mediatypea").append(i).append(", ");
            parReadQuery.append("mediaida").append(i).append(", ");
        }

        parReadQuery.append("cp.id AS provider_id, cp.key AS provider, ");
        parReadQuery.append("question, question_transcription, question_example, ");
        parReadQuery.append("answer, answer_transcription, answer_example ");
        parReadQuery.append("FROM card_").append(userId).append(" c ");
        parReadQuery.append("LEFT JOIN content_provider cp ON c.content_provider_id = cp.id ");
        parReadQuery.append("WHERE cardid IN (?");

        for (int i2 = 1; i2 < reqCntPar; i2++) {
            parReadQuery.append(",?");
        }
        parReadQuery.append(")");

        Connection c = null;
        PreparedStatement parallelStatement = null;
        ObjectCache objectCache = context.getObjectCache();

        try {
            c = dataSource.getConnection();
            parallelStatement = c.prepareStatement(parReadQuery.toString());

            int i = 1;
            for (Integer cardId : cardIdsToRead) {
                parallelStatement.setInt(i++, cardId);

                // Once i passes reqCntPar, every placeholder is bound: the batch runs and binding
                // starts over at 1. With 40 ids this happens after the 40th, so the tail block
                // below is skipped.
                if (i > reqCntPar) {
                    count = cacheCardRows(parallelStatement, objectCache, loadingProgress, count);
                    i = 1;
                }
            }

            // Execute last query if any, unused parameters are filled with -1
            if (i > 1) {
                // Unused placeholders of the last, partial batch are bound to -1 so that the
                // statement keeps all its parameters bound.
                for (int i2 = i; i2 <= reqCntPar; i2++) {
                    parallelStatement.setInt(i2, -1);
                }

                cacheCardRows(parallelStatement, objectCache, loadingProgress, count);
            }
        } catch (Exception e) {
            LOG.error("Error cache cards", e);
        } finally {
            // Close failures are ignored so that the connection below is still closed.
            try {
                parallelStatement.close();
            } catch (Exception e) {
            }
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs the currently bound batch and, for each row, builds the card, its question text and its
     * answer text and stores all three in the object cache. Each row also costs two more queries,
     * one for tags and one for picture ids. The progress count is returned so that it continues
     * across batches.
     */
    private int cacheCardRows(PreparedStatement parallelStatement, ObjectCache objectCache, LoadingProgress loadingProgress, int count) throws SQLException {
        ResultSet parallelCursor = null;

        try {
            parallelCursor = parallelStatement.executeQuery();
            // The raw cursor is wrapped so that readMediaContainer, written for QuietResultSet,
            // can read the media columns here too.
            QuietResultSet pss = new QuietResultSet(null, null, parallelCursor);
            while (parallelCursor.next()) {
                Integer cardId2 = parallelCursor.getInt("cardid");

                Collection<Tag> tags = context.getTagDao().getTags(user, cardId2);
                List<Integer> pictureIds = queryPictureIds(cardId2);
                Integer subjectId2 = parallelCursor.getInt("subjectid");
                boolean swapped2 = parallelCursor.getBoolean("swapped");
                Timestamp creationDate2 = parallelCursor.getTimestamp("creationdate");
                Timestamp lastQueryDate2 = parallelCursor.getTimestamp("lastquerydate");
                Integer phaseNo2 = parallelCursor.getInt("phaseno");
                Integer cdbId2 = parallelCursor.getInt("cdbId");
                Integer otherCardId2 = parallelCursor.getInt("othercardid");

                // Unlike loadCard, othercardid is read with getInt, and any value not above 0
                // means no flipped card.
                Card otherCard2 = otherCardId2 > 0 ?  new Card(otherCardId2) : null;
                CardMediaContainer mediaContainer = readMediaContainer(pss);

                // ..and save all in cache
                Card card2 = new Card(cardId2, subjectId2, swapped2, otherCard2, tags,
                    creationDate2, lastQueryDate2, phaseNo2, pictureIds, mediaContainer, 0, cdbId2);
                card2.setProviderId(parallelCursor.getLong("provider_id"));
                card2.setProvider(parallelCursor.getString("provider"));
                objectCache.putCard(this, cardId2, card2);

                CardText questionText = new CardText(parallelCursor.getString("question"),
                    parallelCursor.getString("question_transcription"),
                    parallelCursor.getString("question_example"));
                objectCache.putQuestionText(this, cardId2, questionText);

                CardText answerText = new CardText(parallelCursor.getString("answer"),
                    parallelCursor.getString("answer_transcription"),
                    parallelCursor.getString("answer_example"));
                objectCache.putAnswerText(this, cardId2, answerText);

                loadingProgress.setLoadingStageStep(count++);
            }
        } finally {
            try {  parallelCursor.close(); }  catch (Exception e)  {   }
        }

        return count;
    }

    /**
     * Fills five question and five answer slots; slot i-1 comes from columns with suffix i, so
     * mediatypeq1 and mediaidq1 fill slot 0. A null or empty type becomes a single space.
     */
    private CardMediaContainer readMediaContainer(QuietResultSet rs) {
        String[] mediaTypesQ = new String[5];
        Integer[] mediaIdQ = new Integer[5];
        String[] mediaTypesA = new String[5];
        Integer[] mediaIdA = new Integer[5];

        for (int i = 1; i <= 5; i++) {
            String mtyp = rs.getString("mediatypeq" + i);

            if (StringUtils.isEmpty(mtyp)) {
                mtyp = " ";
            }

            mediaTypesQ[i - 1] = mtyp;
            mediaIdQ[i - 1] = rs.getInt("mediaidq" + i);

            mtyp = rs.getString("mediatypea" + i);

            if (StringUtils.isEmpty(mtyp)) {
                mtyp = " ";
            }

            mediaTypesA[i - 1] = mtyp;
            mediaIdA[i - 1] = rs.getInt("mediaida" + i);
        }

        return new CardMediaContainer(mediaTypesQ, mediaIdQ, mediaTypesA, mediaIdA);
    }

    /**
     * Results are concatenated per subject in the order the collection is iterated.
     */
    public List<Integer> getCardIdsForSubjects(Collection<Subject> subjects) {
        List<Integer> cardIds = new ArrayList<Integer>();

        for (Subject subject : subjects) {
            cardIds.addAll(getCardIds(subject.getId()));
        }

        return cardIds;
    }

    public List<Integer> getCardIds(Integer subjectId) {
        return getCardIds(subjectId, false);
    }

    /**
     * withoutProvider stays false, so cards with and without a content provider are both returned.
     */
    public List<Integer> getCardIds(Integer subjectId, boolean lazy) {
        boolean withoutProvider = false;
        return queryCardIds(subjectId, lazy, withoutProvider);
    }

    /**
     * Builds an optional WHERE clause; QuerySet.ALL_SUBJECTS drops the subject filter. Example:
     * subject 4 with withoutProvider gives "WHERE subjectId = 4 AND content_provider_id IS NULL";
     * all subjects without the flag gives no WHERE at all.
     */
    private List<Integer> queryCardIds(Integer subjectId, boolean lazy, boolean withoutProvider) {
        StringBuilder query = new StringBuilder("SELECT cardId FROM card_" + userId);
        StringBuilder where = new StringBuilder();

        if (!subjectId.equals(QuerySet.ALL_SUBJECTS)) {
            appendCondition(where, "subjectId = " + subjectId);
        }

        if (withoutProvider) {
            appendCondition(where, "content_provider_id IS NULL");
        }

        if (where.length() != 0) {
            query.append(" WHERE ");
            query.append(where);
        }

        List<Integer> cardIds = new ArrayList<Integer>();
        QuietResultSet rs = null;

        try {
            rs = query(query.toString());

            while (rs.next()) {
                cardIds.add(rs.getInt("cardId"));
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return cardIds;
    }

    /**
     * Puts AND between conditions, and nothing before the first one.
     */
    private void appendCondition(StringBuilder where, String condition) {
        if (where.length() != 0) {
            where.append(" AND ");
        }

        where.append(condition);
    }

    public int countCards() {
        String query = "SELECT COUNT(*) FROM card_" + userId;
        QuietResultSet rs = null;

        try {
            rs = query(query);
            rs.next();
            return rs.getInt(1);
        } finally {
            JdbcUtils.closeQuietly(rs);
        }
    }

    /**
     * item_id is read as a long and narrowed to int to match the card id type.
     */
    public List<Integer> getCardIdsForTag(Long tagId) {

        String query = "SELECT item_id FROM item_tag WHERE tag_id = " + tagId;
        List<Integer> cardIds = new ArrayList<Integer>();
        QuietResultSet rs = null;

        try {
            rs = query(query);

            while (rs.next()) {
                cardIds.add((int) rs.getLong("item_id"));
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return cardIds;
    }

    public Integer findCardId(Integer subjectId, String question, String answer) {
        return findCardId(subjectId, question, answer, null, false);
    }

    /**
     * Compares the shortened question and answer with each candidate card's cached short texts and
     * returns the first card that matches both; with compareMediaIds and a bean, its media must
     * match too. A null subject searches all subjects, and the result is null when nothing
     * matches. Each lookup may load the card into the cache, and a CacheException is rethrown as
     * DataAccessException.
     */
    public Integer findCardId(Integer subjectId, String question, String answer, CardMediaBean mediaBean, boolean compareMediaIds) {
        question = CardText.shorten(question);
        answer = CardText.shorten(answer);

        if(null == subjectId) {
            subjectId = QuerySet.ALL_SUBJECTS;
        }

        ObjectCache objectCache = context.getObjectCache();

        for (Integer id : getCardIds(subjectId)) {
            try {
                if (!StringUtils.equals(question, objectCache.getQuestionText(this, id).getTextShort())) {
                    continue;
                }

                if (!StringUtils.equals(answer, objectCache.getAnswerText(this, id).getTextShort())) {
                    continue;
                }

                Card card = objectCache.getCard(this, id);

                if (compareMediaIds && mediaBean != null && !matchesMedia(mediaBean, objectCache, card)) {
                    continue;
                }

                return id;
            } catch (CacheException ce) {
                throw new DataAccessException("Cannot find card or other item in cache (not enough cache memory?)",
                    ce);
            }
        }

        return null;
    }

    /**
     * The id counts of all three media kinds must equal the bean's. The accessors then compare the
     * card's media with the bean's ids, and images are compared by their small bytes.
     */
    private boolean matchesMedia(CardMediaBean mediaBean, ObjectCache objectCache, Card card) {
        // The size checks run first; because of the && chain at the end, the media containers are
        // loaded only when all three counts agree.
        boolean unequalSize = false;

        List<Integer> cardPictureIds = card.getImageIds();
        List<Integer> cardAudioIds = card.getAudioIds();
        List<Integer> cardVideoIds = card.getVideoIds();

        if (cardPictureIds.size() != mediaBean.getImageIds().size()) {
            unequalSize = true;
        }
        if (cardAudioIds.size() != mediaBean.getAudioIds().size()) {
            unequalSize = true;
        }
        if (cardVideoIds.size() != mediaBean.getVideoIds().size()) {
            unequalSize = true;
        }

        // Images are compared by their small bytes; the audio and video accessors keep the base
        // class's getBytes.
        BaseMediaContainerAccessor pictureAccessor = new BaseMediaContainerAccessor(this, objectCache, card) {
            @Override
            public MediaContainer getContainer(CardDaoImpl cardDao, Integer cardId, Integer mediaId) {
                return getObjectCache().getImage(cardDao, mediaId);
            }

            @Override
            public byte[] getBytes(MediaContainer container) {
                return ((ImageContainer) container).getSmallBytes();
            }
        };

        BaseMediaContainerAccessor audioAccessor = new BaseMediaContainerAccessor(this, objectCache, card) {
            @Override
            public MediaContainer getContainer(CardDaoImpl cardDao, Integer cardId, Integer mediaId) {
                return getObjectCache().getAudio(cardDao, cardId, mediaId);
            }
        };

        BaseMediaContainerAccessor videoAccessor = new BaseMediaContainerAccessor(this, objectCache, card) {
            @Override
            public MediaContainer getContainer(CardDaoImpl cardDao, Integer cardId, Integer mediaId) {
                return getObjectCache().getVideo(cardDao, cardId, mediaId);
            }
        };

        return !unequalSize &&
            pictureAccessor.matches(mediaBean.getImageIds()) &&
            audioAccessor.matches(mediaBean.getAudioIds()) &&
            videoAccessor.matches(mediaBean.getVideoIds());
    }

    /**
     * Public entry that waits for initialization; the internal queryPictureIds skips the wait,
     * because it also runs while the store is loading.
     */
    public List<Integer> getCardPictureIds(Integer cardId) {
        waitForInitialization();
        return queryPictureIds(cardId);
    }

    /**
     * Returns the ids of every picture row of the card, in query order; an empty list when there
     * are none.
     */
    private List<Integer> queryPictureIds(Integer cardId) {
        List<Integer> pictureIds = new ArrayList<Integer>();
        QuietResultSet rs = null;

        try {
            rs = query("SELECT pictureid FROM picture_" + userId + " WHERE cardid = " + cardId);
            while (rs.next()) {
                pictureIds.add(rs.getInt("pictureid"));
            }
        } catch (DataAccessException e) {
            String msg = "Cannot get card images.";
            throw new DataAccessException(msg, e);
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return pictureIds;
    }

    /**
     * The row gives the card id and the stored size; the large and small bytes are read from the
     * image files whose paths imageDao builds from card, picture and prefix, with an empty suffix.
     * A missing row or any read failure throws DataAccessException.
     */
    public ImageContainer loadImage(Integer pictureId) {
        QuietResultSet rs = null;

        ImageContainer imageContainer;

        try {
            waitForInitialization();
            rs = query("SELECT * FROM picture_" + userId + " WHERE pictureid = " + pictureId);

            if (rs.next()) {
                int labeledWidth = rs.getInt("largewidth");
                int labeledHeight = rs.getInt("largeheight");

                try {
                    Integer cardId = rs.getInt("cardid");

                    byte[] picture = readImageFile(cardId, pictureId, imageDao.getPrefix(), "");
                    byte[] picturesmall = readImageFile(cardId, pictureId, imageDao.getPrefixSmall(), "");

                    imageContainer = new ImageContainer(picture, labeledWidth, labeledHeight, picturesmall);
                } catch (Exception por2) {
                    throw new DataAccessException("Cannot get image. Perhabs lob files are missing. Object id " +
                        pictureId + ", table picture_" + userId);
                }
            } else {
                throw new DataAccessException("Cannot get image. No object with object id " + pictureId +
                    " in table picture_" + userId);
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return imageContainer;
    }

    /**
     * The array is sized from the file's length and filled by one channel read; a shorter read
     * throws. An OutOfMemoryError is logged and null is returned, and both the channel and the
     * stream are closed in every case.
     */
    private byte[] readImageFile(Integer cardId, Integer imageId, String prefix, String suffix) {
        byte[] image = null;
        FileInputStream fis = null;
        FileChannel fc = null;

        try {
            File file = imageDao.getImageFile(cardId, imageId, prefix, suffix);

            fis = new FileInputStream(file);
            fc = fis.getChannel();
            image = new byte[(int) fc.size()];

            int size = fc.read(ByteBuffer.wrap(image));
            if (image.length != size) {
                throw new DataAccessException("Couldn't read complete file: " + file.getName());
            }
        } catch (IOException e) {
            throw new DataAccessException("Couldn't read media", e);
        } catch (OutOfMemoryError e) {
            LOG.error("Couldn't read media.", e);
        } finally {
            IoUtils.closeQuietly(fc);
            IoUtils.closeQuietly(new Closeable[]{fis});
        }

        return image;
    }

    /**
     * Plain map lookup with no null guard, unlike getSubject.
     */
    public Subject findSubject(Integer subjectId) {
        return subjects.get(subjectId);
    }

    /**
     * Case-insensitive linear search that returns the first match in map iteration order, or null.
     */
    public Subject findSubjectByName(String subjectName) {
        for (Subject subject : subjects.values()) {
            if (subject.getName().equalsIgnoreCase(subjectName)) {
                return subject;
            }
        }

        return null;
    }

    /**
     * The id comes from the base class's nextId for the subject table, before the row is inserted.
     */
    public Integer addSubject(String subjectName) {
        try {
            waitForInitialization();
            Integer subjectId = nextId("subject_" + userId);
            Subject subject = new Subject(subjectId, subjectName);
            return insertSubject(subject);
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot add subject.", dae);
        }
    }

    /**
     * Writes name and courseId for an existing subject id; the row must already exist.
     */
    public void updateSubject(Subject subject) {

        Object[] params = {subject.getName(), subject.getCourseId(), subject.getId() };

        if (LOG.isInfoEnabled()) {
            LOG.info(subject.getName() + " " + subject.getId());
        }

        try {
            waitForInitialization();
            update("UPDATE subject_" + userId + " SET name = ?, courseId = ? WHERE subjectId = ?", params);
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot update subject", dae);
        }
    }

    /**
     * The insert writes only id and name; the following updateSubject writes courseId. The subject
     * enters the in-memory map only after both succeed.
     */
    private Integer insertSubject(Subject subject) {
        String sr = "subjectid, name";
        Object[] params = {subject.getId(), subject.getName()};

        try {
            waitForInitialization();
            insert("subject_" + userId, sr, params);
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot insert subject", dae);
        }

        updateSubject(subject);
        subjects.put(subject.getId(), subject);
        return subject.getId();
    }

    /**
     * Refuses a name that another subject already has, compared without case, but allows a case
     * change of the subject's own name: "Verbs" to "verbs" passes. The in-memory subject is
     * renamed before the row is updated.
     */
    public boolean renameSubject(Integer subjectId, String newName) {
        boolean result = false;
        Subject subject = getSubject(subjectId);

        if (subject != null && (findSubjectByName(newName) == null || newName.equalsIgnoreCase(subject.getName()))) {
            subject.setName(newName);
            updateSubject(subject);
            result = true;
        }

        return result;
    }

    /**
     * Cards are deleted one by one first, then the subject row, then the map entry; deleteCard
     * logs its own failures instead of throwing.
     */
    public void deleteSubject(Integer subjectId) {
        List<Integer> cardIds;

        try {
            cardIds = getCardIds(subjectId);
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot delete subject");
        }
        for (Integer cardId : cardIds) {
            deleteCard(cardId);
        }

        Object[] param = {subjectId};
        try {
            waitForInitialization();
            deleteWithParams("DELETE FROM subject_" + userId + " WHERE subjectid = ?", param);
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot delete subject", dae);
        }

        subjects.remove(subjectId);
    }

    /**
     * Order matters: the card is evicted from the cache while it can still be loaded, then its
     * tags and row are deleted, then each picture is moved to another card that still links it or
     * deleted, and finally audio and video are removed. Any exception is logged, not thrown.
     */
    public void deleteCard(final Integer cardId) {
        try {

            Object[] param = {cardId};
            try {
                waitForInitialization();
                evictCard(cardId);
                context.getTagDao().deleteCardTags(getUser(), cardId);
                deleteWithParams("DELETE FROM card_" + userId + " WHERE cardid = ?", param);

                // Delete picture links ...
                String sql2 = "SELECT pictureid FROM picture_" + userId + " WHERE cardid = ?";

                ResultSet rs = queryWithParams(sql2, param);
                while (rs.next()) {
                    detachOrDeletePicture(cardId, Integer.valueOf(rs.getInt("pictureid")));
                }
                rs.close();
            } catch (DataAccessException dae) {
                throw new ApplicationException("Cannot delete card or picture", dae);
            }

            audioDao.deleteByCard(cardId);
            videoDao.deleteByCard(cardId);

        } catch(Exception e) {
            LOG.warn("Couldn't delete card: " + cardId, e);
        }
    }

    /**
     * Finds another card whose question, answer or example text contains "cardpicture?id=<id>&".
     * The trailing & keeps id 5 from matching "id=51&". If one is found, the file is moved and the
     * row reassigned to that card; otherwise row and file are deleted. The picture is removed from
     * the object cache in both cases.
     */
    private void detachOrDeletePicture(Integer cardId, Integer pictureId) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT cardid FROM card_").append(userId).append(" WHERE ");
        sb.append("(question LIKE '%cardpicture?id=").append(pictureId).append("&%' ");
        sb.append(" OR answer LIKE '%cardpicture?id=").append(pictureId).append("&%' ");
        sb.append(" OR question_example LIKE '%cardpicture?id=").append(pictureId).append("&%' ");
        sb.append(" OR answer_example LIKE '%cardpicture?id=").append(pictureId).append("&%') ");
        sb.append(" AND cardid != ").append(cardId);
        ResultSet rs = query(sb.toString());

        try {
            if (rs.next()) {
                // another card still links the image, move it there
                imageDao.moveImage(cardId,  rs.getInt("cardid"), pictureId);
                executeUpdate("UPDATE picture_" + userId + " SET cardid = " + rs.getInt("cardid") + " WHERE pictureid = "
     			+ pictureId);
            } else {
                executeDelete("DELETE FROM picture_" + userId + " WHERE pictureid = " + pictureId);
                imageDao.deleteImage(cardId, pictureId);
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        context.getObjectCache().removeImage(this, pictureId);
    }

    /**
     * Fetches the card through the cache, which may load it, and then removes it; failures are
     * only logged.
     */
    private void evictCard(Integer cardId) {
        try {
            ObjectCache objectCache = context.getObjectCache();
            Card card = objectCache.getCard(this, cardId);
            objectCache.removeCard(this, card);
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    /**
     * A DataAccessException from the insert becomes an ApplicationException without its cause.
     */
    public Card addCard(Card newCard) {
        try {
            if (isDemoVersion() && getCardIds(QuerySet.ALL_SUBJECTS).size() > -1) {
                return null;
            }

            Card card = insertCard(newCard);
            return card;
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot add item.");
        }
    }

    /**
     * A row holding only the new id is inserted first, and updateCard then fills it with
     * useProtection true, so texts and media are written even for a protected card. The texts and
     * the card are cached afterwards under the new id. The media bean is built from the card's own
     * image, audio and video ids.
     */
    private Card insertCard(Card newCard) {
        Integer cardId;
        try {
            waitForInitialization();
            cardId = nextId("card_" + userId);
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot add item", dae);
        }

        CardText question;
        CardText answer;
        String sr = "cardid";
        Object[] params = {cardId};

        try {
            insert("card_" + userId, sr, params);
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot update subject", dae);
        }

        newCard.setId(cardId);
        question = newCard.getQuestion();
        answer = newCard.getAnswer();

        updateCard(newCard, question, answer, new CardMediaBean(newCard.getImageIds(), newCard.getAudioIds(), newCard.getVideoIds()), true);

        try {
            if (question != null) {
                context.getObjectCache().putQuestionText(this, cardId, question);
            }
            if (answer != null) {
                context.getObjectCache().putAnswerText(this, cardId, answer);
            }

            context.getObjectCache().putCard(this, cardId, newCard);
        } catch (CacheException se) {
            throw new ApplicationException("Cannot add item. Cache error (out of memory?)");
        }

        return newCard;
    }

    /**
     * Example: stored pictures {1,2,3} and new list [2,4]: 4 is inserted, and the map is left with
     * {1,3}, which are then moved or deleted. A failure while deleting is only logged.
     */
    public void saveImages(Integer cardId, List<Integer> pictureIds) {
        try {
            Map<Integer, Integer> existingIds = loadPictureIds(cardId);
            storeNewImages(cardId, pictureIds, existingIds);
            try {
                deleteRemovedImages(cardId, existingIds);
            } catch (Exception pe) {
                LOG.error("Error delete image.", pe);
            }
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot write images.", dae);
        }
    }

    /**
     * A map from id to the same id, used as a set that storeNewImages can shrink.
     */
    private Map<Integer, Integer> loadPictureIds(Integer cardId) {
        waitForInitialization();
        QuietResultSet rs = null;
        Map<Integer, Integer> pictureIds = new HashMap<Integer, Integer>();
        Integer pictureId;

        try {
            String query = "SELECT pictureId FROM picture_" + userId + " WHERE cardId = " + cardId;
            rs = query(query);
            while (rs.next()) {
                pictureId = rs.getInt("pictureId");
                pictureIds.put(pictureId, pictureId);
            }
            return pictureIds;
        } finally {
            JdbcUtils.closeQuietly(rs);
        }
    }

    /**
     * Inserts listed images that have no row yet, taken from the object cache; a null container is
     * skipped. Every listed id is removed from the map, so what remains afterwards is the set of
     * pictures the card no longer lists.
     */
    private void storeNewImages(Integer cardId, List<Integer> imageIds, Map<Integer, Integer> pictureIds) {

        synchronized (imageIds) {
            ImageContainer imageContainer;
            ObjectCache objectCache = context.getObjectCache();

            for (Integer imageId : imageIds) {
                // only insert if it is not yet in database, thus write
                if (!pictureIds.containsKey(imageId)) {
                    try {
                        imageContainer = objectCache.getImage(this, imageId);

                        if (imageContainer != null) {
                            insertImage(cardId, imageId, imageContainer);
                        }
                    } catch (CacheException ce) {
                        throw new ApplicationException("Cannot get uploaded image from cache (not enough memory" +
                            " to hold all images?) pictureid " + imageId, ce);
                    } catch (IOException e) {
                        throw new ApplicationException("Cannot store image to file. pictureid " + imageId, e);
                    }
                }
                pictureIds.remove(imageId);
            }
        }
    }

    /**
     * A container holding only a path is reloaded through ImageContainerFactory to get both byte
     * arrays. The row is inserted first, then the original and the small file are written.
     */
    private void insertImage(Integer cardId, Integer pictureId, ImageContainer imageContainer) throws IOException {
        if (imageContainer.getOriginalBytes() == null && imageContainer.getPath() != null) {
            ImageContainer ic = ImageContainerFactory.create(imageContainer.getPath(), true);

            imageContainer.setOriginalBytes(ic.getOriginalBytes());
            imageContainer.setSmallBytes(ic.getSmallBytes());
        }

        String fields = "pictureid, cardid, largewidth, largeheight";
        Object[] params = {pictureId, cardId, imageContainer.getWidth(), imageContainer.getHeight()};
        insert("picture_" + userId, fields, params);
        imageDao.writeImage(cardId, pictureId, imageContainer.getOriginalBytes(), imageDao.getPrefix(), imageContainer.getSuffix());
        imageDao.writeImage(cardId, pictureId, imageContainer.getSmallBytes(), imageDao.getPrefixSmall(), imageContainer.getSuffix());
    }

    private void deleteRemovedImages(Integer cardId, Map<Integer, Integer> pictureIds) throws SQLException {
        for (Integer pictureId : pictureIds.keySet()) {
            detachOrDeletePicture(cardId, pictureId);
        }
    }

    /**
     * With useProtection false, a protected card keeps its stored texts and media columns.
     */
    public void updateCard(Card card, CardText question, CardText answer) {
        updateCard(card, question, answer, false);
    }

    /**
     * The SQL and the parameter list are built under the same condition and in the same order. An
     * unprotected card binds 6 text, 20 media and 9 other values, 35 in all; a protected card with
     * useProtection false binds only the last 9. For each slot the order is question type,
     * question id, answer type, answer id, as in the SQL loop.
     */
    public void updateCard(Card card, CardText question, CardText answer, boolean useProtection) {
        // Runs before the main UPDATE, so the row still holds its old phase and the creation date
        // may be updated on the card before it is written.
        updateCreationDate(card);

        StringBuilder sql = new StringBuilder("UPDATE card_").append(userId).append(" SET ");

        if (useProtection || !card.isProtected()) {
            sql.append("question = ?, answer = ?, ");
            sql.append("question_transcription = ?, question_example = ?, ");
            sql.append("answer_transcription = ?, answer_example = ?, ");
            for (int i = 1; i <= 5; i++) {
                sql.append("mediatypeq").append(i).append(" = ?, ");
                sql.append("mediaidq").append(i).append(" = ?, ");
                sql.append("mediatypea").append(i).append(" = ?, ");
                sql.append("mediaida").append(i).append(" = ?, ");
            }
        }

        sql.append("subjectid = ?, swapped = ?, othercardid = ?, creationdate = ?, lastquerydate = ?, phaseno=?, ");
        sql.append("content_provider_id = ?, ");
        sql.append("cdbId = ? ");
        sql.append("WHERE cardid = ?");

        CardMediaContainer mediaContainer = card.getMedia();
        // A card without a flipped card stores null in othercardid.
        Integer flippedCardId = card.getFlippedCard() != null ? card.getFlippedCard().getId() : null;

        Vector<Object> params = new Vector<Object>();

        if (useProtection || !card.isProtected()) {
            params.add(question == null ? null : question.getText());
            params.add(answer == null ? null : answer.getText());
            params.add(question == null ? null : question.getTranscription());
            params.add(question == null ? null : question.getExample());
            params.add(answer == null ? null : answer.getTranscription());
            params.add(answer == null ? null : answer.getExample());

            for (int i = 0; i < 5; i++) {
                params.add(mediaContainer.getQuestionType(i));
                params.add(mediaContainer.getQuestionId(i));
                params.add(mediaContainer.getAnswerType(i));
                params.add(mediaContainer.getAnswerId(i));
            }
        }

        params.add(card.getSubjectId());
        params.add(card.isFlipped());
        params.add(flippedCardId);
        params.add(card.getCreateDate());
        params.add(card.getLastQueryDate());
        params.add(card.getPhase());
        params.add(card.getProviderId());
        params.add(card.getCdbId());
        params.add(card.getId());

        try {
            waitForInitialization();
            update(sql.toString(), params.toArray());
            // Tags are saved only after the row update succeeded.
            updateTags(card);
        } catch (DataAccessException dae) {
            throw new ApplicationException("Cannot update Card", dae);
        }
    }

    public void updateCard(Card card, CardText question, CardText answer, CardMediaBean mediaBean) {
        updateCard(card, question, answer, mediaBean, false);
    }

    /**
     * Writes the row, then synchronizes the picture rows and files, then audio and video.
     */
    public void updateCard(Card card, CardText question, CardText answer, CardMediaBean mediaBean, boolean useProtection) {
        updateCard(card,question,answer, useProtection);
        saveImages(card.getId(), mediaBean.getImageIds());
        updateMedia(card, mediaBean);
    }

    /**
     * Save errors are logged at debug level only, so the card update still counts as done.
     */
    private void updateMedia(Card card, CardMediaBean mediaBean) {
        // audio and video DAOs may be missing on the server
        if (audioDao != null && videoDao != null) {
            try {
                audioDao.save(card.getId(), mediaBean.getAudioIds());
                videoDao.save(card.getId(), mediaBean.getVideoIds());
            } catch (DataAccessException e) {
                LOG.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * Writes only the scheduling fields; texts, media and provider stay untouched, and tags are
     * saved only when asked.
     */
    public void updateCardSchedule(BaseCard card, boolean updateTags) {
        waitForInitialization();
        updateCreationDate(card);
        StringBuilder sql = new StringBuilder("UPDATE card_").append(userId);
        sql.append(" SET subjectid = ?, othercardid = ?, phaseno = ?, lastquerydate = ? WHERE cardid = ?");
        Integer flippedCardId = card.getFlippedCard() != null ? card.getFlippedCard().getId() : null;
        update(sql.toString(), new Object[] {
            card.getSubjectId(),
            flippedCardId,
            card.getPhase(),
            card.getLastQueryDate(),
            card.getId()
        });

        if (updateTags) {
            updateTags(card);
        }
    }

    /**
     * When the card's phase is not 0 and the stored row still has phase 0 and a creation date, the
     * stored date becomes CURDATE() and the card gets the current time. Example: a move from 0 to
     * 1 matches, while a later move from 1 to 2 does not, because the row then stores phase 1.
     */
    private void updateCreationDate(BaseCard card) {
        if (card.getPhase() != 0) {
            StringBuilder sql = new StringBuilder()
                .append("UPDATE card_").append(userId)
                .append(" SET creationdate = CURDATE()")
                .append(" WHERE creationdate IS NOT NULL AND phaseno = ").append(0).append(" AND cardid = ?");

            if (update(sql.toString(), new Object[]{card.getId()}) > 0) {
                card.setCreationDate(new Timestamp(new Date().getTime()));
            }
        }
    }

    /**
     * The saved tags replace the card's tags; those returned without a name get it from findTag by
     * id.
     */
    private void updateTags(BaseCard card) {
        TagDao tagDao = context.getTagDao();
        Collection<Tag> tags = tagDao.saveTags(card.getTags(), card.getId(), user);
        card.setTags(tags);

        for (Tag tag : tags) {
            // tags returned without a name get it looked up by id
            if (tag.getName() == null) {
                Tag foundTag = tagDao.findTag(tag.getId());
                tag.setName(foundTag.getName());
            }
        }
    }

    /**
     * The id is wrapped in a Subject holding only that id, so the collection form can build the
     * subject condition.
     */
    private QuerySet queryDueCards(User user, Integer subjectId, Calendar today) {
        Subject subject = new Subject(subjectId);
        Collection<Subject> subjects = Lists.newArrayList(subject);

        return queryDueCards(user, subjects, today);
    }

    private QuerySet queryDueCards(User user, Collection<Subject> subjects, Calendar today) {
        return queryDueCards(user, subjects, false, today);
    }

    public int countDueCards(User user, Integer subjectId) {
        return countDueCards(user, subjectId, DateTimeUtils.today());
    }

    /**
     * Uses the count-only form of the due query; the result is the QuerySet's size.
     */
    public int countDueCards(User user, Integer subjectId, Calendar today) {
        QuerySet querySet = queryDueCards(user, subjectId, today);

        return querySet.getSize();
    }

    /**
     * Counts cards whose phase is exactly 0.
     */
    public int countCardsInSubject(Integer subjectId) {
        return countCardsByPhase(subjectId, 0, false);
    }

    public int countCardsAllPhases() {
        return countAllCardsInSubject(QuerySet.ALL_SUBJECTS);
    }

    /**
     * The true flag selects ">=" with -1, counting every card whose phase is at least -1.
     */
    public int countAllCardsInSubject(Integer subjectId) {
        return countCardsByPhase(subjectId, -1, true);
    }

    public int countCardsAtPhase(Integer subjectId, int phase) {
        return countCardsByPhase(subjectId, phase, false);
    }

    /**
     * The equals flag selects ">=" and otherwise "=". Example: (4, 2, false) builds "WHERE
     * c.phaseNo =2 AND subjectid = 4"; with ALL_SUBJECTS the subject part is left out.
     */
    private int countCardsByPhase(Integer subjectId, int phaseNo, boolean equals) {
        int result = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(*) FROM card_").append(userId).append(" c ");
        sb.append("WHERE c.phaseNo ").append(equals ? ">=" : "=").append(phaseNo);

        if (!subjectId.equals(QuerySet.ALL_SUBJECTS)) {
            sb.append(" AND subjectid = ").append(subjectId);
        }

        QuietResultSet rs = null;
        try {
            rs = query(sb.toString());
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return result;
    }

    /**
     * Minimum of getDaysUntilDue over the subject's cards, starting at 999 so that a subject
     * without cards returns 999; the loop stops early once a card is due today.
     */
    public int getNextRecitationDays(User user, Integer subjectId) {
        final int MAX_DAYS = 999;
        int nextRecitationDays = MAX_DAYS;

        Date day = DateTimeUtils.now().getTime();
        try {
            for (Integer cardId : getCardIds(subjectId)) {
                Card card = context.getObjectCache().getCard(this, cardId);

                int ndays = card.getDaysUntilDue(user, day);
                if (ndays < nextRecitationDays) {
                    nextRecitationDays = ndays;

                    if (ndays == 0) {
                        break;
                    }
                }
            }
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot get next recitation days", e);
        } catch (CacheException e) {
            throw new ApplicationException("Cannot get next recitation days", e);
        }

        return nextRecitationDays;
    }

    /**
     * SqlStringUtils builds the subject part, which is placed directly before the opening
     * parenthesis of the due condition.
     */
    private QuerySet queryDueCards(User user, Collection<Subject> subjects, boolean cardIdsOnly, Calendar today) {
        String subjectQueryPart = SqlStringUtils.buildSubjectCondition(subjects);
        return queryDueCards(user, subjectQueryPart, cardIdsOnly, today);
    }

    /**
     * A card is due when the time from its last query to the end of the given day exceeds its
     * phase duration in days. Example: duration 3 and a last query at noon three days earlier give
     * 3.5 days, so the card is due; one queried two days earlier is not. Cards never queried use
     * their creation date, but only above phase 0.
     */
    private QuerySet queryDueCards(User user, String subjectQueryPart, boolean cardIdsOnly, Calendar today) {
        Date current = today.getTime();

        String currentDate = ((SimpleDateFormat) DATE_FORMAT.clone()).format(current);
        // 86,400,000 ms per day. The duration is cast to BIGINT before the product, because an int
        // product would overflow for durations above 24 days.
        String timeMillisToDays = Integer.toString(1000 * 60 * 60 * 24);
        String selectPart = cardIdsOnly ? "cardId" : "COUNT(*) AS cnt";

        // The inner join on userphases supplies each card's phase duration for this user; cards
        // whose phase has no row there are never counted.
        StringBuilder sql = new StringBuilder()
            .append("SELECT ").append(selectPart)
            .append(" FROM card_").append(userId).append(" c ")
            .append("INNER JOIN userphases p ON c.phaseno = p.PHASEID")
            .append(" AND p.USERID = ").append(userId).append(" ")
            .append("WHERE ").append(subjectQueryPart).append("(")
                .append("(").append("lastQueryDate IS NOT NULL AND ")
                .append("DATEDIFF('MILLISECOND', lastquerydate, TIMESTAMP '").append(currentDate)
                .append(" 23:59:59.999') > CAST(p.duration AS BIGINT) * ").append(timeMillisToDays).append(")")
                .append(" OR ")
                .append("(").append("lastQueryDate IS NULL AND phaseno > 0 AND ")
                .append("creationDate IS NOT NULL AND ")
                .append("DATEDIFF('MILLISECOND', creationDate, TIMESTAMP '").append(currentDate)
                .append(" 23:59:59.999') > CAST(p.duration AS BIGINT) * ").append(timeMillisToDays).append(")")
                .append(")");

        QuietResultSet rs = null;
        QuerySet querySet = new QuerySet();

        try {
            rs = query(sql.toString());

            // The id mode builds a DuenessContainer for each due card and computes its dueness;
            // the other mode reads only the count.
            if (cardIdsOnly) {
                List<DuenessContainer> containers = new ArrayList<DuenessContainer>();

                while (rs.next()) {
                    DuenessContainer container = new DuenessContainer(rs.getInt(1), 0.0);
                    container.computeDueness(user, current);

                    containers.add(container);
                }

                querySet = new QuerySet(containers);

            } else {
                // else return only number of due containers
                if (rs.next()) {
                    querySet.setSize(rs.getInt(1));
                }
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return querySet;
    }

    /**
     * Every card id is added; each card's unique subject is added once.
     */
    public ImportSet exportImportSet(User user) {
        OtherUserImportSet importSet = new OtherUserImportSet(user);

        try {
            for (Integer cardId : getCardIds(QuerySet.ALL_SUBJECTS)) {
                Card card = context.getObjectCache().getCard(this, cardId);
                Subject uniqueSubject = card.getUniqueSubject(user);
                if (uniqueSubject != null && !importSet.getSubjects().containsValue(uniqueSubject)) {
                    importSet.addSubject(uniqueSubject);
                }
                importSet.addCard(cardId);
            }
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot create importset", e);
        } catch (CacheException e) {
            throw new ApplicationException("Cannot create importset", e);
        }

        return importSet;
    }

    public List<CardSortContainer> loadCardSortContainers(Collection<Integer> subjectIds, boolean lazy) {
        List<CardSortContainer> result = new ArrayList<CardSortContainer>();

        for (Integer subjectId : subjectIds) {
            result.addAll(createSortContainers(subjectId, lazy));
        }

        return result;
    }

    /**
     * Makes a sort container for every card id in order. Ids without an entry in cacheItems are
     * collected and loaded in one bulk pass by cacheCards under a second progress stage.
     */
    private List<CardSortContainer> createSortContainers(Integer subjectId, boolean lazy) {
        List<CardSortContainer> result = new ArrayList<CardSortContainer>();
        List<Integer> cardIds = getCardIds(subjectId, lazy);

        LoadingProgress loadingProgress = LoadingProgress.getInstance();

        String loadingStage = "progress.select.card";
        loadingProgress.startStage(loadingStage, true);
        loadingProgress.setLoadingStageMaxStep(cardIds.size());
        int step = 0;
        loadingProgress.setLoadingStageStep(step++);

        List<Integer> cardIdsToRead = new ArrayList<Integer>();

        for (Integer cardId : cardIds) {
            CacheObject cacheObject = cacheItems.get(cardId);

            if (cacheObject == null) {
                cardIdsToRead.add(cardId);
            }

            CardSortContainer sortContainer = new CardSortContainer(cardId);
            result.add(sortContainer);
            loadingProgress.setLoadingStageStep(step++);
        }

        if (cardIdsToRead.size() > 0) {
            loadingStage = "progress.select.cache";
            loadingProgress.startStage(loadingStage, true);
            cacheCards(cardIdsToRead);
        }


        return result;
    }

    /**
     * Highest phase among the subject's cards, or among all cards for ALL_SUBJECTS; 0 if the query
     * returns no row.
     */
    private int getMaxPhase(Integer subjectId) {
        int result = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT MAX(phaseNo) FROM card_").append(userId).append(" c ");

        if (!subjectId.equals(QuerySet.ALL_SUBJECTS)) {
            sb.append(" WHERE subjectid = ").append(subjectId);
        }

        QuietResultSet rs = null;
        try {
            rs = query(sb.toString());
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }
        return result;
    }

    /**
     * Per subject the list holds the phase 0 count, then the phase -1 count, then counts for
     * phases 1 to toValue. toValue is the highest stored phase if it exceeds predefinedMaxPhase,
     * otherwise predefinedMaxPhase + 1. Example with 5: maximum 3 covers phases 1..6 and the list
     * has 8 entries; maximum 7 covers phases 1..7 and the list has 9.
     */
    public Map<Integer, List<Integer>> getStatsMap(int predefinedMaxPhase) {
        Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();

        for (Subject subject : subjects.values()) {
            List<Integer> intList = new ArrayList<Integer>();
            Integer subjectId = subject.getId();
            intList.add(countCardsByPhase(subjectId, 0, false));
            intList.add(countCardsByPhase(subjectId, -1, false));
            int max = getMaxPhase(subjectId);
            int toValue = max >  predefinedMaxPhase ? max : predefinedMaxPhase + 1;

            for (int i = 1; i <= toValue; i++) {
                intList.add(countCardsByPhase(subjectId, i, false));
            }
            result.put(subject.getId(), intList);
        }

        return result;
    }

    /**
     * Ids come from the table and the cards from the object cache, which may load them.
     */
    public List<Card> findCardsByCdbId(Integer cdbId) {
        List<Card> result = new Vector<Card>();

        QuietResultSet rs = null;
        try {
            rs = query("SELECT cardid FROM card_" + userId + " WHERE cdbid = " + cdbId);
            ObjectCache objectCache = context.getObjectCache();

            while (rs.next()) {
                Integer cardId = rs.getInt("cardid");
                Card card;
                card = objectCache.getCard(this, cardId);
                result.add(card);
            }
        } finally {
            JdbcUtils.closeQuietly(rs);
        }

        return result;
    }

    /**
     * The media type string serves as the key of the id sequence passed to nextId.
     */
    public Integer nextMediaId(String mediatype) {
        try {
            waitForInitialization();
            return nextId(mediatype);
        } catch (DataAccessException e) {
            throw new ApplicationException("Cannot get next id for media", e);
        }
    }

/*
    Methods for cache access
*/

    public Map<Integer, CacheObject> getUniqueCacheVideoElements() {
        // These accessors return the live maps, so callers that change them change this DAO's
        // caches.
        return cacheVideos;
    }

    public Map<Integer, CacheObject> getUniqueCacheImageElements() {
        return cacheImages;
    }

    public Map<Integer, CacheObject> getUniqueCacheAudioElements() {
        return cacheAudios;
    }

    public Map<Integer, CacheObject> getUniqueCacheAnswerItemTexts() {
        return cacheAnswerTexts;
    }

    public Map<Integer, CacheObject> getUniqueCacheQuestionItemTexts() {
        return cacheQuestionTexts;
    }

    public Map<Integer, CacheObject> getUniqueCacheItems() {
        return cacheItems;
    }

    /**
     * Clears all six per-DAO maps and the context's object cache.
     */
    public void clearCaches() {
        cacheImages.clear();
        cacheAudios.clear();
        cacheVideos.clear();
        cacheQuestionTexts.clear();
        cacheAnswerTexts.clear();
        cacheItems.clear();
        context.getObjectCache().clear();
    }

    /**
     * Caches are cleared before the base reset; migrateFromHsql calls this to release its
     * temporary DAO.
     */
    @Override
    public void reset() {
        clearCaches();
        super.reset();
    }

}
