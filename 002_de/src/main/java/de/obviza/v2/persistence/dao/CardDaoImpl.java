/*
 * Keeps one user's cards, subjects, tags, pictures, backup counters, practice log and sync
 * bookkeeping in per-user tables whose names end in the user id, and answers the card queries of
 * the application. Instances are shared per user through forUser, and the constructors call reset;
 * upgradeDatabase, an override of the base class, runs a numbered chain of schema steps up to
 * version 41, then sets up the sync service, the subject map, the tag cache and the media DAOs,
 * and finally lets cleanUpData repair duplicate, empty or unlinked rows. After that, reads go
 * through in-memory caches for cards, texts and media that are filled one card at a time by
 * getCard or in bulk by cacheCards. Saves write the row, queue sync changes through one-shot flags
 * on the card and refresh the caches. Protected cards keep their text and media columns unless a
 * save overrides the protection, and a card and its flipped partner refer to each other through
 * othercardid.
 */
package de.obviza.v2.persistence.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.DateTimeUtils;
import de.obviza.util.io.IoUtils;
import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.comparator.SubjectSortComparator;
import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.DuenessContainer;
import de.obviza.v2.model.ImportSet;
import de.obviza.v2.model.Phase;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.card.BaseCard;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaBean;
import de.obviza.v2.model.card.CardMediaContainer;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.ImportableCard;
import de.obviza.v2.model.card.PracticeLogItem;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.media.AudioContainer;
import de.obviza.v2.model.media.ImageContainer;
import de.obviza.v2.model.media.ImageContainerFactory;
import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.model.media.VideoContainer;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.media.BaseCardMediaDao;
import de.obviza.v2.persistence.dao.media.CardAudioDao;
import de.obviza.v2.persistence.dao.media.CardImageDao;
import de.obviza.v2.persistence.dao.media.CardVideoDao;
import de.obviza.v2.service.CardService;
import de.obviza.v2.service.SyncService;
import de.obviza.v2.util.CardDateHelper;
import de.obviza.v2.util.CardTextUtils;
import de.obviza.v2.util.TagUtils;
import de.obviza.v2.web.servlet.importexport.OtherUserImportSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardDaoImpl extends BaseGenericDao
{
    static private final Logger           logger           = LoggerFactory.getLogger(CardDaoImpl.class);

    /**
     * Used only through clone() in queryDueCards, because SimpleDateFormat keeps mutable state; it
     * supplies the day part that the due query pairs with an end-of-day time.
     */
    private final static SimpleDateFormat dateFormat       = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Cut-off for last query dates that fixFutureQueryDates treats as impossibly far ahead; rows
     * later than it get a recomputed date.
     */
    private final static String           futureDate       = "3000-01-01";
    /**
     * Returned by getDaysUntilDue when no phase or phase duration is known; getDueDate turns it
     * into null, and getNextRecitationDays starts its minimum from the same number.
     */
    private final static int              defaultDays      = 999;

    private final static int              unsetPhase       = -1;

    /**
     * Base directory for the per-user media files handed to the image, audio and video DAOs; the
     * public constructor fills it from the local configuration.
     */
    private String                        databaseDirectory;

    /**
     * The media DAOs are created during upgradeDatabase, not in the constructor: the image DAO
     * just before the step that moves pictures into files, the audio and video DAOs after all
     * schema steps, so code that runs earlier cannot use them.
     */
    private CardVideoDao                  videoDao;

    private CardAudioDao                  audioDao;
    private CardImageDao                  imageDao;

    /**
     * userId and cardTable are derived from user by setUser and change only together; every table
     * name in this class is built from userId.
     */
    private Integer                       userId;
    private String                        cardTable;
    private User                          user;

    // caches for cards, texts and media
    private Map<Integer, Card>            cardCache        = new HashMap<Integer, Card>();
    /**
     * Question and answer caches are keyed by card id; a null value counts as a miss in
     * getCardText, so caching null after a save makes the next read load the text from the table
     * again.
     */
    private Map<Integer, CardText>        questionCache    = new HashMap<Integer, CardText>();
    private Map<Integer, CardText>        answerCache      = new HashMap<Integer, CardText>();
    /**
     * Media caches are keyed by media id. A new image waits here after addImage until saveImages
     * writes it to the picture table and to files.
     */
    private Map<Integer, ImageContainer>  imageCache       = new HashMap<Integer, ImageContainer>();
    private Map<Integer, VideoContainer>  videoCache       = new HashMap<Integer, VideoContainer>();
    private Map<Integer, AudioContainer>  audioCache       = new HashMap<Integer, AudioContainer>();
    /**
     * Holds visible subjects only, keyed by subject id; it is replaced as a whole by loadSubjects
     * after changes and read by the subject lookups without a query.
     */
    private Map<Integer, Subject>         subjects;

    /**
     * One DAO per user, handed out by forUser; the map is static, so an entry stays until
     * clearInstances is called.
     */
    static private Map<User, CardDaoImpl> instances        = new HashMap<User, CardDaoImpl>();

    /**
     * Progress display used by the upgrade and clean-up steps; it is assigned at the start of
     * upgradeDatabase, before any of them runs.
     */
    private LoadingProgress               loadingProgress;

    /**
     * Created near the end of upgradeDatabase; the save, delete and subject methods call it, so
     * they can only run once the upgrade has passed that point. saveUserPhases checks it for null.
     */
    private SyncService                   syncService;

    /**
     * Set by upgradeDatabase: showWelcome when the store reported version -1, showUpdate when an
     * existing store was below the latest version.
     */
    private boolean                       showWelcome      = false;
    private boolean                       showUpdate       = false;

    /**
     * Returns the DAO stored for an equal User or builds and stores a new one. When the stored DAO
     * holds an equal but different User object, the new object replaces it, which also recomputes
     * userId and cardTable.
     */
    public static CardDaoImpl forUser(User user)
    {
        CardDaoImpl dao = instances.get(user);
        if (dao == null)
        {
            dao = new CardDaoImpl(user);
            instances.put(user, dao);
        }
        else
        {
            // Identity comparison: the map lookup already matched by equality, so this branch only
            // reacts to a different instance of the same user.
            if (dao.getUser() != user)
            {
                dao.setUser(user);
            }
        }
        return dao;
    }

    /**
     * Forgets every shared DAO; the next forUser call for any user builds and initialises a new
     * one.
     */
    public static void clearInstances()
    {
        instances.clear();
    }

    /**
     * Opens the store below a given directory under the user key, e.g. user_12, instead of the
     * configured one; migrateFromHsql uses it to read the old HSQLDB store while the configuration
     * is switched to HSQLDB. A DataAccessException from reset becomes an ApplicationException.
     */
    private CardDaoImpl(DatabaseContext databaseContext, User user, String databaseDirectory)
    {
        super(databaseContext, databaseDirectory + File.separatorChar + getUserKey(user.getId()));
        setUser(user);
        try
        {
            reset(false);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot initialize DB", e);
        }
    }

    /**
     * Uses the shared DatabaseContext and the configured database directory; setUser runs before
     * reset so that the user id and table names are set when the store is opened.
     */
    public CardDaoImpl(User user)
    {
        super(DatabaseContext.getInstance());
        // Получаем путь к БД
        this.databaseDirectory = LocalConfig.getInstance().getActualDatabaseDirectory();

        setUser(user);

        try
        {
            reset(false);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot initialize DB", e);
        }
    }

    private void setUser(User user)
    {
        this.user = user;
        this.userId = this.user.getId();
        // Example: user id 12 gives the card table card_12.
        this.cardTable = "card_" + this.userId;
    }

    public User getUser()
    {
        return user;
    }

    public BaseCardMediaDao getAudioDao()
    {
        return audioDao;
    }

    public BaseCardMediaDao getVideoDao()
    {
        return videoDao;
    }

    // /////////////////////////////////////////////////////////////////////////
    // STATIC METHODS
    // /////////////////////////////////////////////////////////////////////////

    public static boolean isDemoVersion()
    {
        // Constant false; addCard still asks it before inserting.
        return false;
    }

    public static String getUserKey(Integer userId)
    {
        // Key of the user's store; the private constructor appends it to the directory path,
        // giving user_12 for id 12.
        return "user_" + userId;
    }

    public static String getUserSettingsKey(Integer userId)
    {
        // The same prefix with a _settings suffix, e.g. user_12_settings.
        return "user_" + userId + "_settings";
    }

    public boolean isShowWelcome()
    {
        return showWelcome;
    }

    public boolean isShowUpdate()
    {
        return showUpdate;
    }

    // /////////////////////////////////////////////////////////////////////////
    // CHECKING STORE VERSION
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected String getVersionTable()
    {
        // Per-user version table, e.g. version_database_12; on a server store getVersionInternal
        // moves its value into the shared version_database table and drops it.
        return "version_database_" + userId;
    }

    /**
     * Desktop stores use the base class unchanged. Server stores keep one row per user in the
     * shared version_database table; version stays 0 when no row was read, and the per-user table
     * is then either moved over or a new row is created.
     */
    @Override
    protected int getVersionInternal()
    {
        if (!databaseContext.getApplicationConfig().isServer())
        {
            return super.getVersionInternal();
        }

        int version = 0;

        QuietResultSet rs = null;
        try
        {
            // For Server
            rs = query("SELECT version FROM version_database WHERE userid = " + userId);
            if (rs.next())
            {
                version = rs.getInt("version");
            }
        }
        catch (DataAccessException e)
        {
            // The caught exception is replaced by one without a cause, so only this message
            // reaches the caller.
            throw new DataAccessException("Couldn't read version from version table.");
        }
        finally
        {
            JdbcUtils.close(rs);
        }

        if (version == 0)
        {
            if (tableExists(getVersionTable()))
            {
                // The old table holds the real version; it is written into version_database before
                // the old table is dropped, so the value is saved before its source disappears.
                version = super.getVersionInternal();
                logger.info("Moving version_database from old table to new one");
                if (insert("version_database", "version, userid", new Object[] { version, userId }) != 1)
                {
                    throw new DataAccessException("Couldn't write version table.");
                }
                execute("DROP TABLE " + getVersionTable());
            }
            else
            {
                // A new store: row 1 is written and, as in the base class, -1 returned, so every
                // upgrade step runs from the start and the welcome flag is set.
                if (insert("version_database", "version, userid", new Object[] { 1, userId }) != 1)
                {
                    throw new DataAccessException("Couldn't write version table.");
                }
                version = -1;
            }
        }

        return version;
    }

    /**
     * On a server the WHERE clause refuses to lower the version: with 12 stored, setVersion(11)
     * matches no row and throws, while 12 or 13 succeed. Each upgrade step returns this value,
     * which upgradeDatabase takes as the current version.
     */
    @Override
    public int setVersion(int version)
    {
        if (!databaseContext.getApplicationConfig().isServer())
        {
            super.setVersion(version);
            return version;
        }

        logger.info("Updating store to version: {}.", version);
        if (update("UPDATE version_database SET version = ? WHERE userId = ? AND version <= ?", new Object[] { version, userId, version }) != 1)
        {
            throw new DataAccessException("Failed to update store version: " + version);
        }
        return version;
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 2
    // /////////////////////////////////////////////////////////////////////////

    private int createInitialTables()
    {
        // Version 2 creates the three base tables for subjects, cards and pictures, with sized
        // types on MySQL and otherwise as CACHED tables with HSQLDB-style types; later steps only
        // add columns, so these column names are the ones every later query relies on. H2 stores
        // never reach this step, because upgradeDatabase skips versions 2 to 9 for them.
        if (databaseContext.getApplicationConfig().isMysql())
        {
            execute("CREATE TABLE subject_" + userId + " (subjectid INT(11) NOT NULL PRIMARY KEY, " + "name VARCHAR(255), "
                    + "baseid INT(11))");

            execute("CREATE TABLE card_" + userId + " (cardid INT(11) NOT NULL PRIMARY KEY, " + "subjectid INT(11), " + "question TEXT, "
                    + "answer TEXT, " + "swapped TINYINT(4), " + "comment VARCHAR(255)," + "creationdate DATETIME, "
                    + "lastquerydate DATETIME, " + "phaseno INT(11), " + "othercardid INT(11))");

            execute("CREATE TABLE picture_" + userId + " (pictureid INT(11) NOT NULL," + "cardid INT(11) NOT NULL,"
                    + "picturelarge LONGBLOB," + "picturesmall BLOB," + "picturethumb BLOB," + "largewidth INT(11)," + "largeheight INT(11),"
                    + "PRIMARY KEY (pictureid, cardid))");
        }
        else
        {
            if (databaseContext.getApplicationConfig().isHsql())
            {
                // no HSQLDB specific statements
            }

            execute("CREATE CACHED TABLE subject_" + userId + " (subjectid INTEGER NOT NULL PRIMARY KEY, " + "name CHAR, " + "baseid INTEGER)");

            execute("CREATE CACHED TABLE card_" + userId + " (cardid INTEGER NOT NULL PRIMARY KEY, " + "subjectid INTEGER, "
                    + "question CHAR, " + "answer CHAR, " + "swapped BOOLEAN, " + "comment CHAR," + "creationdate TIMESTAMP, "
                    + "lastquerydate TIMESTAMP, " + "phaseno INTEGER, " + "othercardid INTEGER)");

            execute("CREATE CACHED TABLE picture_" + userId + " (pictureid INTEGER NOT NULL, " + "cardid INTEGER NOT NULL, "
                    + "picturelarge LONGVARBINARY, " + "picturesmall LONGVARBINARY, " + "picturethumb LONGVARBINARY, " + "largewidth INTEGER, "
                    + "largeheight INTEGER, " + "PRIMARY KEY (pictureid, cardid))");
        }

        return setVersion(2);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 3
    // /////////////////////////////////////////////////////////////////////////

    private int addMediaColumns()
    {
        // Version 3 adds ten media slots to the card table, five for the question and five for the
        // answer, each a one-character type and an integer id, named mediatypeq1/mediaidq1 up to
        // mediatypea5/mediaida5; readMedia, loadCard, cacheCards and saveCard all assume exactly
        // these names.
        String mediaTypeCharColumn = null;
        String mediaIdIntColumn = null;
        if (databaseContext.getApplicationConfig().isMysql())
        {
            mediaTypeCharColumn = "CHAR(1)";
            mediaIdIntColumn = "INT(11)";
        }
        else
        {
            mediaTypeCharColumn = "CHAR";
            mediaIdIntColumn = "INTEGER";
        }

        for (int i = 1; i <= 5; i++)
        {
            execute("ALTER TABLE card_" + userId + " ADD COLUMN mediatypeq" + i + " " + mediaTypeCharColumn);
            execute("ALTER TABLE card_" + userId + " ADD COLUMN mediaidq" + i + " " + mediaIdIntColumn);
        }
        for (int i = 1; i <= 5; i++)
        {
            execute("ALTER TABLE card_" + userId + " ADD COLUMN mediatypea" + i + " " + mediaTypeCharColumn);
            execute("ALTER TABLE card_" + userId + " ADD COLUMN mediaida" + i + " " + mediaIdIntColumn);
        }

        return setVersion(3);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 4
    // /////////////////////////////////////////////////////////////////////////

    private int addScheduledDateColumn()
    {
        // Version 4 adds the scheduled date column, typed DATETIME on MySQL and TIMESTAMP
        // elsewhere.
        if (databaseContext.getApplicationConfig().isMysql())
        {
            execute("ALTER TABLE card_" + userId + " ADD COLUMN scheduleddate DATETIME");
        }
        else
        {
            execute("ALTER TABLE card_" + userId + " ADD COLUMN scheduleddate TIMESTAMP");

        }

        return setVersion(4);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 5
    // /////////////////////////////////////////////////////////////////////////

    private int addCourseIdColumn()
    {
        // Version 5 adds CourseID to the subject table; on MySQL the same statement also indexes
        // it.
        if (databaseContext.getApplicationConfig().isMysql())
        {
            execute("ALTER TABLE subject_" + userId + " ADD COLUMN CourseID INT(11), " + "ADD KEY `CourseID` (`CourseID`)");
        }
        else
        {
            execute("ALTER TABLE subject_" + userId + " ADD COLUMN CourseID INTEGER");
        }

        return setVersion(5);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 6
    // /////////////////////////////////////////////////////////////////////////

    private int addUnitIdColumn()
    {
        // Version 6 adds UnitID to the card table, again with an index only on MySQL.
        if (databaseContext.getApplicationConfig().isMysql())
        {
            execute("ALTER TABLE card_" + userId + " ADD COLUMN UnitID INT(11), " + "ADD KEY `UnitID` (`UnitID`)");
        }
        else
        {
            execute("ALTER TABLE card_" + userId + " ADD COLUMN UnitID INTEGER");
        }

        return setVersion(6);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 7
    // /////////////////////////////////////////////////////////////////////////

    private int addSubjectIdIndex()
    {
        // Version 7 indexes the card subject id on MySQL only; other databases just record the new
        // version number.
        if (databaseContext.getApplicationConfig().isMysql())
        {
            execute("ALTER TABLE card_" + userId + " ADD KEY `SubjectID` (`subjectid`)");
        }

        return setVersion(7);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 8
    // /////////////////////////////////////////////////////////////////////////

    private int createBackupStatsTable()
    {
        // Version 8 creates the backup statistics table and seeds its single row with today's
        // dates and zero logins; the backup methods read and update that row without a WHERE
        // clause.
        if (databaseContext.getApplicationConfig().isMysql())
        {
            execute("CREATE TABLE backups_stat_" + userId + " (LastBackup DATE, LoginsCount INT(11), DelayBackup DATE)");
        }
        else
        {
            execute("CREATE CACHED TABLE backups_stat_" + userId + " (LastBackup DATE, LoginsCount INTEGER, DelayBackup DATE)");

        }
        execute("INSERT INTO backups_stat_" + userId + " (LastBackup, LoginsCount, DelayBackup) VALUES (CURRENT_DATE, 0, CURRENT_DATE)");

        return setVersion(8);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 9 (empty version)
    // /////////////////////////////////////////////////////////////////////////

    private int upgradeToVersion9()
    {
        // Version 9 changes nothing in the schema; it only moves the version number on.
        return setVersion(9);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 10
    // /////////////////////////////////////////////////////////////////////////

    private int recreateH2Tables()
    {
        // Version 10 builds, for H2 only, the full table layout that versions 2 to 9 produce step
        // by step on the other databases, plus the backup table and an index on subjectid; the
        // backup table is left empty here and gets its row in migrateFromHsql. Other databases
        // only record the new version.
        if (databaseContext.getApplicationConfig().isH2())
        {
            execute("CREATE CACHED TABLE subject_" + userId + " (subjectid INTEGER NOT NULL PRIMARY KEY, " + "name CHAR, "
                    + "baseid INTEGER, " + "CourseID INTEGER)");

            execute("CREATE CACHED TABLE card_" + userId + " (cardid INTEGER NOT NULL PRIMARY KEY, " + "subjectid INTEGER, "
                    + "question CHAR, " + "answer CHAR, " + "swapped BOOLEAN, " + "comment CHAR," + "creationdate TIMESTAMP, "
                    + "lastquerydate TIMESTAMP, " + "phaseno INTEGER, " + "othercardid INTEGER," + "mediatypeq1 CHAR(1), mediaidq1 INTEGER, "
                    + "mediatypeq2 CHAR(1), mediaidq2 INTEGER, " + "mediatypeq3 CHAR(1), mediaidq3 INTEGER, " + "mediatypeq4 CHAR(1), mediaidq4 INTEGER, "
                    + "mediatypeq5 CHAR(1), mediaidq5 INTEGER, "
                    + "mediatypea1 CHAR(1), mediaida1 INTEGER, "
                    + "mediatypea2 CHAR(1), mediaida2 INTEGER, "
                    + "mediatypea3 CHAR(1), mediaida3 INTEGER, "
                    + "mediatypea4 CHAR(1), mediaida4 INTEGER, "
                    + "mediatypea5 CHAR(1), mediaida5 INTEGER, "
                    + "scheduleddate TIMESTAMP, " + "UnitID INTEGER)");

            execute("CREATE CACHED TABLE picture_" + userId + " (pictureid INTEGER NOT NULL, " + "cardid INTEGER NOT NULL, "
                    + "picturelarge LONGVARBINARY, " + "picturesmall LONGVARBINARY, " + "picturethumb LONGVARBINARY, " + "largewidth INTEGER, "
                    + "largeheight INTEGER, " + "PRIMARY KEY (pictureid, cardid))");

            execute("CREATE CACHED TABLE backups_stat_" + userId + " (LastBackup DATE, LoginsCount INTEGER, DelayBackup DATE)");

            execute("CREATE INDEX ind_card_" + userId + " ON card_" + userId + " (subjectid)");
        }

        return setVersion(10);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 11
    // /////////////////////////////////////////////////////////////////////////

    private int migrateFromHsql()
    {
        // Version 11, on H2 only: when an HSQLDB script file for this user exists, its backup row,
        // subjects, cards and pictures are copied into the new H2 tables; otherwise only the
        // backup statistics row is created.
        if (databaseContext.getApplicationConfig().isH2())
        {
            // The file user_<id>.script in the database directory marks an old HSQLDB store of
            // this user.
            boolean hasHsqlScript = new File(LocalConfig.getInstance().getActualDatabaseDirectory(), "user_" + userId + ".script").exists();
            if (hasHsqlScript)
            {
                QuietResultSet rs = null;
                try
                {
                    // Switch from H2 to HSQLDB
                    databaseContext.getApplicationConfig().setH2(false);
                    databaseContext.getApplicationConfig().setHsql(true);

                    // The configuration flags are flipped first so that the second DAO built here
                    // opens the old HSQLDB store; the finally block switches them back even when
                    // copying fails.
                    User user = databaseContext.getUserDao().getUserById(userId);
                    CardDaoImpl sourceDao = new CardDaoImpl(databaseContext, user, LocalConfig.getInstance().getActualDatabaseDirectory());

                    // When the old store has no backup row, a fresh one is written below, so the
                    // H2 table gets a row either way.
                    boolean doBackupUpdate = false;
                    rs = sourceDao.query("SELECT * FROM backups_stat_" + userId);
                    while (rs.next())
                    {
                        execute("INSERT INTO backups_stat_" + userId + " (LastBackup, LoginsCount, DelayBackup) " + "VALUES ("
                                + toSqlString(rs.getString("LastBackup")) + ", " + rs.getInt("LoginsCount") + ", " + toSqlString(rs.getString("DelayBackup")) + ")");
                        doBackupUpdate = true;
                    }
                    rs.close();
                    if (!doBackupUpdate)
                    {
                        execute("INSERT INTO backups_stat_" + userId + " (LastBackup, LoginsCount, DelayBackup) VALUES (CURRENT_DATE, 0, CURRENT_DATE)");
                    }

                    // Subjects are copied in id order so that lastSubjectId ends as the highest
                    // copied id; next_ids is then set one past it so that new subjects don't reuse
                    // a copied id. Example: subjects 1 to 7 give a next id of 8.
                    int lastSubjectId = 0;
                    rs = sourceDao.query("SELECT * FROM subject_" + userId + " ORDER BY subjectid");
                    while (rs.next())
                    {
                        execute("INSERT INTO subject_" + userId + " (subjectid, name, baseid, CourseID) " + "VALUES (" + rs.getInt("subjectid")
                                + ", " + toSqlString(rs.getString("name")) + ", " + rs.getInt("baseid") + ", " + rs.getInt("CourseID") + ")");
                        lastSubjectId = rs.getInt("subjectid");
                    }
                    rs.close();
                    // With only subject 1 or none copied, no next_ids row is written.
                    if (lastSubjectId > 1)
                    {
                        execute("INSERT INTO next_ids (TableName, NextID) VALUES ('subject_" + userId + "', " + (lastSubjectId + 1) + ")");
                    }

                    int lastCardId = 0;
                    String mysqlCardId = "";
                    // Only source cards with an id above the largest already in H2 are read, so
                    // rows written by an earlier, interrupted run are not inserted a second time.
                    rs = query("SELECT MAX(cardid) AS ID FROM card_" + userId);
                    if (rs.next())
                    {
                        mysqlCardId = " WHERE cardid > " + rs.getInt("ID");
                    }
                    rs.close();

                    int cardStep = 1;
                    // The progress stage counts cards: its maximum is the number of source cards
                    // still to copy, and each inserted card advances it by one.
                    loadingProgress.start("progress.migrate.title", "progress.migrate.migrate", true);
                    rs = sourceDao.query("SELECT COUNT(*) AS Cnt FROM card_" + userId + mysqlCardId);
                    rs.next();
                    loadingProgress.setLoadingStageMaxStep(rs.getInt("Cnt"));
                    rs.close();

                    rs = sourceDao.query("SELECT * FROM card_" + userId + mysqlCardId + " ORDER BY cardid");
                    while (rs.next())
                    {
                        // Values are written inline as SQL literals through the toSqlString,
                        // toSqlTimestamp and toSqlInteger helpers; the column list and the value
                        // list must stay in the same order, 32 entries each.
                        execute("INSERT INTO card_" + userId + " (cardid, subjectid, question, answer, swapped, comment,"
                                + "creationdate, lastquerydate, phaseno, othercardid,"
                                + "mediatypeq1, mediaidq1, mediatypeq2, mediaidq2, mediatypeq3, mediaidq3, "
                                + "mediatypeq4, mediaidq4, mediatypeq5, mediaidq5, mediatypea1, mediaida1, "
                                + "mediatypea2, mediaida2, mediatypea3, mediaida3, mediatypea4, mediaida4, "
                                + "mediatypea5, mediaida5, scheduleddate, UnitID) " + "VALUES (" + rs.getInt("cardid") + ", "
                                + rs.getInt("subjectid") + ", " + toSqlString(rs.getString("question")) + ", " + toSqlString(rs.getString("answer")) + ", "
                                + rs.getInt("swapped") + ", " + toSqlString(rs.getString("comment")) + ", " + toSqlTimestamp(rs.getString("creationdate"))
                                + ", " + toSqlTimestamp(rs.getString("lastquerydate")) + ", " + toSqlInteger(rs.getInt("phaseno")) + ", "
                                + toSqlInteger(rs.getInt("othercardid")) + ", " + toSqlString(rs.getString("mediatypeq1")) + ", "
                                + toSqlInteger(rs.getInt("mediaidq1")) + ", " + toSqlString(rs.getString("mediatypeq2")) + ", "
                                + toSqlInteger(rs.getInt("mediaidq2")) + ", " + toSqlString(rs.getString("mediatypeq3")) + ", "
                                + toSqlInteger(rs.getInt("mediaidq3")) + ", " + toSqlString(rs.getString("mediatypeq4")) + ", "
                                + toSqlInteger(rs.getInt("mediaidq4")) + ", " + toSqlString(rs.getString("mediatypeq5")) + ", "
                                + toSqlInteger(rs.getInt("mediaidq5")) + ", "
                                + toSqlString(rs.getString("mediatypea1")) + ", " + toSqlInteger(rs.getInt("mediaida1")) + ", "
                                + toSqlString(rs.getString("mediatypea2")) + ", " + toSqlInteger(rs.getInt("mediaida2")) + ", "
                                + toSqlString(rs.getString("mediatypea3")) + ", " + toSqlInteger(rs.getInt("mediaida3")) + ", "
                                + toSqlString(rs.getString("mediatypea4")) + ", " + toSqlInteger(rs.getInt("mediaida4")) + ", "
                                + toSqlString(rs.getString("mediatypea5")) + ", " + toSqlInteger(rs.getInt("mediaida5")) + ", "
                                + toSqlTimestamp(rs.getString("scheduleddate")) + ", " + toSqlInteger(rs.getInt("UnitID")) + ")");
                        lastCardId = rs.getInt("cardid");
                        loadingProgress.setLoadingStageStep(cardStep++);
                    }
                    rs.close();
                    if (lastCardId > 1)
                    {
                        execute("INSERT INTO next_ids (TableName, NextID) VALUES ('card_" + userId + "', " + (lastCardId + 1) + ")");
                    }

                    int lastPictureId = 0;
                    String mysqlPictureId = "";
                    // Pictures follow the same resume rule as cards: only ids above the largest
                    // pictureid already in H2 are copied.
                    rs = query("SELECT MAX(pictureid) AS ID FROM picture_" + userId);
                    if (rs.next())
                    {
                        mysqlPictureId = " WHERE pictureid > " + rs.getInt("ID");
                    }
                    rs.close();
                    rs = sourceDao.query("SELECT COUNT(*) AS Cnt FROM picture_" + userId + mysqlPictureId);
                    rs.next();
                    loadingProgress.setLoadingStageMaxStep(rs.getInt("Cnt"));
                    rs.close();
                    int imageStep = 1;
                    rs = sourceDao.query("SELECT * FROM picture_" + userId + mysqlPictureId + " ORDER BY pictureid");
                    while (rs.next())
                    {
                        // Pictures still hold their image bytes at this version, so they go
                        // through insert with parameters instead of inline literals.
                        Object[] values = {
                                rs.getInt("pictureid"),
                                rs.getInt("cardid"),
                                rs.getBytes("picturelarge"),
                                rs.getBytes("picturesmall"),
                                rs.getBytes("picturethumb"),
                                rs.getInt("largewidth"),
                                rs.getInt("largeheight")
                        };
                        insert("picture_" + userId, "pictureid, cardid, picturelarge, picturesmall, picturethumb, largewidth, largeheight", values);
                        lastPictureId = rs.getInt("pictureid");
                        loadingProgress.setLoadingStageStep(imageStep++);
                    }
                    rs.close();
                    if (lastPictureId > 1)
                    {
                        execute("INSERT INTO next_ids (TableName, NextID) VALUES ('picture_" + userId + "', " + (lastPictureId + 1) + ")");
                    }
                }
                catch (Exception e)
                {
                    // Any failure is logged and rethrown, so setVersion(11) is not reached and the
                    // stored version stays at 10.
                    logger.error("UserData Migration error:", e);
                    throw new DataAccessException("UserData Migration error:", e);
                }
                finally
                {
                    JdbcUtils.close(rs);
                    // Switch back from HSQLDB to H2
                    databaseContext.getApplicationConfig().setH2(true);
                    databaseContext.getApplicationConfig().setHsql(false);
                }
            }
            else
            {
                // no old database: only create the backup statistics row
                execute("INSERT INTO backups_stat_" + userId + " (LastBackup, LoginsCount, DelayBackup) VALUES (CURRENT_DATE, 0, CURRENT_DATE)");
            }
        }

        return setVersion(11);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 12
    // /////////////////////////////////////////////////////////////////////////

    /** Adds an index on the phase number. */
    private int addPhaseNoIndex()
    {
        // MySQL adds a key inside ALTER TABLE; the other databases get a named index
        // ind_phaseno_<userId>.
        if (databaseContext.getApplicationConfig().isMysql())
        {
            execute("ALTER TABLE card_" + userId + " ADD KEY `phaseno` (`phaseno`)");
        }
        else
        {
            execute("CREATE INDEX ind_phaseno_" + userId + " ON card_" + userId + " (phaseno)");
        }

        return setVersion(12);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 13 (empty version)
    // /////////////////////////////////////////////////////////////////////////

    private int upgradeToVersion13()
    {
        // Version 13 has no schema change.
        return setVersion(13);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 14
    // /////////////////////////////////////////////////////////////////////////

    private int changePictureColumnsToBlob()
    {
        // Version 14, H2 only: the three picture columns become BLOBs; version 23 later drops them
        // after their bytes move to files.
        if (databaseContext.getApplicationConfig().isH2())
        {
            execute("ALTER TABLE picture_" + userId + " ALTER COLUMN picturelarge BLOB");
            execute("ALTER TABLE picture_" + userId + " ALTER COLUMN picturesmall BLOB");
            execute("ALTER TABLE picture_" + userId + " ALTER COLUMN picturethumb BLOB");
        }

        return setVersion(14);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 15
    // /////////////////////////////////////////////////////////////////////////

    private int migrateTags()
    {
        // Version 15 turns the semicolon-separated comment of each card into tag rows and item_tag
        // links, using its own connection and four prepared statements reused for every tag.
        // Example: the comment 'verbs; irregular;;' yields the tags 'verbs' and 'irregular'; the
        // empty pieces are dropped by trimToNull.
        Connection c = null;
        Statement s = null;
        ResultSet rs = null;
        PreparedStatement psFindTag = null;
        ResultSet rsFindTag = null;
        PreparedStatement psCreateTag = null;
        PreparedStatement psHasItemTag = null;
        ResultSet rsHasItemTag = null;
        PreparedStatement psLinkTag = null;

        try
        {
            c = dataSource.getConnection();

            psFindTag = c.prepareStatement("SELECT id FROM tag WHERE name = ? AND user_id = ?");
            psCreateTag = c.prepareStatement("INSERT INTO tag (user_id, name) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
            psHasItemTag = c.prepareStatement("SELECT 1 FROM item_tag WHERE item_id = ? AND tag_id = ?");
            psLinkTag = c.prepareStatement("INSERT INTO item_tag (item_id, tag_id) VALUES (?, ?)");
            // The user id parameters never change, so they are bound once: psCreateTag takes the
            // user as its first parameter, psFindTag as its second.
            psCreateTag.setInt(1, userId);
            psFindTag.setInt(2, userId);

            s = c.createStatement();
            rs = s.executeQuery("SELECT cardId, comment from card_" + userId);

            while (rs.next())
            {
                int cardId = rs.getInt("cardId");
                String comment = rs.getString("comment");

                if (StringUtils.isNotBlank(comment))
                {
                    // The card id is bound once per card and the tag id once per tag, before each
                    // execution.
                    psHasItemTag.setInt(1, cardId);
                    psLinkTag.setInt(1, cardId);

                    String[] tags = comment.split(";");
                    for (String rowTagName : tags)
                    {
                        String tagName = StringUtils.trimToNull(rowTagName);
                        if (tagName != null)
                        {
                            psFindTag.setString(1, tagName);

                            // A tag with the same name is reused; otherwise it is inserted and its
                            // generated key read back.
                            rsFindTag = psFindTag.executeQuery();
                            int id = 0;
                            if (rsFindTag.next())
                            {
                                id = rsFindTag.getInt("id");
                            }
                            else
                            {
                                psCreateTag.setString(2, tagName);
                                psCreateTag.executeUpdate();
                                ResultSet rsTagKey = psCreateTag.getGeneratedKeys();
                                if (rsTagKey.next())
                                {
                                    id = rsTagKey.getInt(1);
                                }
                                JdbcUtils.close(rsTagKey);
                            }
                            JdbcUtils.close(rsFindTag);
                            rsFindTag = null;
                            psHasItemTag.setInt(2, id);

                            // A link already present is not inserted again, so a tag named twice
                            // in one comment gives one link.
                            rsHasItemTag = psHasItemTag.executeQuery();
                            boolean hasItemTag = rsHasItemTag.next();
                            JdbcUtils.close(rsHasItemTag);
                            rsHasItemTag = null;

                            if (!hasItemTag)
                            {
                                psLinkTag.setInt(2, id);
                                psLinkTag.executeUpdate();
                            }
                        }
                    }
                }
            }

            JdbcUtils.close(s, rs);
        }
        catch (SQLException sqlEx)
        {
            // An SQL error stops the tag migration for the remaining cards but is only logged; the
            // version still advances to 15, so the step is not retried.
            logger.warn("Failed updating tags: " + sqlEx.getMessage(), sqlEx);
        }
        finally
        {
            JdbcUtils.close(psLinkTag);
            JdbcUtils.close(psCreateTag);
            JdbcUtils.close(psFindTag, rsFindTag);
            JdbcUtils.close(psHasItemTag, rsHasItemTag);
            JdbcUtils.close(s, rs);
            JdbcUtils.close(c);
        }

        return setVersion(15);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 16
    // /////////////////////////////////////////////////////////////////////////

    private int convertPictureReferences()
    {
        QuietResultSet rs = null;
        try
        {
            // replace the old onmousedown picture links by links carrying the picture size
            rs = query("SELECT pictureid, largewidth, largeheight FROM picture_" + userId);
            // One REPLACE statement per picture row runs over every card; cards that don't contain
            // the old string are left unchanged.
            while (rs.next())
            {
                // Picture 7 at 800x600 turns from onmousedown="show_max(7, 800, 600);"
                // src="cardpicture?id=7&amp;size=s" into
                // src="cardpicture?id=7&amp;size=s&amp;width=800&amp;height=600".
                String oldStyle = "onmousedown=\"show_max(" + rs.getInt("pictureid") + ", " + rs.getInt("largewidth") + ", "
                        + rs.getInt("largeheight") + ");\" src=\"cardpicture?id=" + rs.getInt("pictureid") + "&amp;size=s\"";
                String newStyle = "src=\"cardpicture?id=" + rs.getInt("pictureid") + "&amp;size=s&amp;width=" + rs.getInt("largewidth")
                        + "&amp;height=" + rs.getInt("largeheight") + "\"";

                execute("UPDATE card_" + userId + " SET "
                        + "question = REPLACE(question, '" + oldStyle + "', '" + newStyle + "'), "
                        + "answer = REPLACE(answer, '" + oldStyle + "', '" + newStyle + "')");
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }

        return setVersion(16);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 17
    // /////////////////////////////////////////////////////////////////////////

    private int addContentProviderId()
    {
        // Version 17 adds the content provider reference that loadCard and cacheCards join against
        // content_provider; a failure to create its index is only logged, the column stays and the
        // version still advances.
        execute("ALTER TABLE " + cardTable + " ADD content_provider_id BIGINT");
        try
        {
            createIndex(cardTable + "content_provider_id ON " + cardTable + " (content_provider_id)");
        }
        catch (SQLException e)
        {
            logger.error(e.getMessage(), e);
        }

        return setVersion(17);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 18
    // /////////////////////////////////////////////////////////////////////////

    private int fixPhaseNoDefaults()
    {
        // Version 18: NULL phases become 0 before the default is set, since a column default only
        // applies to rows inserted later, and the phase logic elsewhere reads phaseno as a number.
        execute("UPDATE " + cardTable + " SET phaseno = 0 WHERE phaseno IS NULL");
        execute("ALTER TABLE " + cardTable + " ALTER COLUMN phaseno SET DEFAULT 0");
        return setVersion(18);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 19
    // /////////////////////////////////////////////////////////////////////////

    private int addTranscriptionColumns()
    {
        // Version 19 adds transcription and example columns for both sides; the stage has four
        // steps, one per ALTER.
        loadingProgress.setLoadingStageMaxStep(4);

        execute("ALTER TABLE " + cardTable + " ADD COLUMN question_transcription VARCHAR(255)");
        loadingProgress.setLoadingStageStep(1);

        execute("ALTER TABLE " + cardTable + " ADD COLUMN answer_transcription VARCHAR(255)");
        loadingProgress.setLoadingStageStep(2);

        execute("ALTER TABLE " + cardTable + " ADD COLUMN question_example TEXT");
        loadingProgress.setLoadingStageStep(3);

        execute("ALTER TABLE " + cardTable + " ADD COLUMN answer_example TEXT");
        loadingProgress.setLoadingStageStep(4);

        return setVersion(19);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 20
    // /////////////////////////////////////////////////////////////////////////

    private int splitTranscriptionAndExample()
    {
        // Version 20 splits the stored question and answer of provider cards into text,
        // transcription and example with CardTextUtils.parse and writes all three back in one JDBC
        // batch. Cards without a content provider, and those whose provider key is in the excluded
        // list, keep their text unchanged.
        Connection c = null;
        Statement s = null;
        PreparedStatement psUpdateCard = null;
        ResultSet rs = null;

        try
        {
            c = dataSource.getConnection();

            s = c.createStatement();

            psUpdateCard = c.prepareStatement("UPDATE " + cardTable + " SET "
                    + "question = ?, question_transcription = ?, question_example = ?, "
                    + "answer = ?, answer_transcription = ?, answer_example = ? "
                    + "WHERE cardId = ?");

            // The count uses the same FROM and WHERE as the select below, so the progress maximum
            // equals the number of updated cards.
            rs = s.executeQuery("SELECT COUNT(c.cardId) AS Cnt FROM " + cardTable + " c "
                    + "LEFT JOIN content_provider cp ON c.content_provider_id = cp.id "
                    + "WHERE c.content_provider_id IS NOT NULL "
                    + "AND cp.key NOT IN ('springer', 'little-helper', 'buchner')");
            rs.next();
            loadingProgress.setLoadingStageMaxStep(rs.getInt("Cnt"));
            rs.close();

            int step = 1;
            rs = s.executeQuery("SELECT c.cardId AS id, c.question, c.answer FROM " + cardTable + " c "
                    + "LEFT JOIN content_provider cp ON c.content_provider_id = cp.id "
                    + "WHERE c.content_provider_id IS NOT NULL "
                    + "AND cp.key NOT IN ('springer', 'little-helper', 'buchner')");

            while (rs.next())
            {
                int cardId = rs.getInt("id");
                String questionRaw = rs.getString("question");
                String answerRaw = rs.getString("answer");

                CardText question = CardTextUtils.parse(questionRaw);
                CardText answer = CardTextUtils.parse(answerRaw);

                psUpdateCard.setString(1, question.getText());
                psUpdateCard.setString(2, question.getTranscription());
                psUpdateCard.setString(3, question.getExample());
                psUpdateCard.setString(4, answer.getText());
                psUpdateCard.setString(5, answer.getTranscription());
                psUpdateCard.setString(6, answer.getExample());
                psUpdateCard.setInt(7, cardId);

                // Updates are only collected here; nothing reaches the table until executeBatch
                // after the loop.
                psUpdateCard.addBatch();

                loadingProgress.setLoadingStageStep(step++);
            }

            psUpdateCard.executeBatch();
        }
        catch (SQLException sqlEx)
        {
            // An SQL error is logged and the version still becomes 20, so the split is not
            // retried.
            logger.warn("Failed to parse transcription and example from card. {}", sqlEx.getMessage());
        }
        finally
        {
            JdbcUtils.close(psUpdateCard);
            JdbcUtils.close(c, s, rs);
        }

        return setVersion(20);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 21
    // /////////////////////////////////////////////////////////////////////////

    private int alterTranscriptionColumns()
    {
        // Version 21, H2 only: the transcription columns are declared again as VARCHAR(255).
        if (databaseContext.getApplicationConfig().isH2())
        {
            loadingProgress.setLoadingStageMaxStep(2);

            execute("ALTER TABLE " + cardTable + " ALTER COLUMN question_transcription VARCHAR(255)");
            loadingProgress.setLoadingStageStep(1);

            execute("ALTER TABLE " + cardTable + " ALTER COLUMN answer_transcription VARCHAR(255)");
            loadingProgress.setLoadingStageStep(2);
        }

        return setVersion(21);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 22
    // /////////////////////////////////////////////////////////////////////////

    private int fixFutureQueryDates()
    {
        // Version 22, H2 only: cards whose last query date lies after the futureDate cut-off get a
        // new date of now plus their phase duration, one UPDATE per phase.
        if (databaseContext.getApplicationConfig().isH2())
        {
            int count = count("SELECT COUNT(*) FROM " + cardTable + " WHERE lastQueryDate > '" + futureDate + "'");
            if (count > 0)
            {
                logger.warn("Found {} items with last query date in future. Fixing to use defaults.", count);

                // A copy of the user's phases is taken, so the extra entry added next does not
                // change the user. Its key is size + 1: with phases 1 to 5 it becomes 6, paired
                // with a Phase built from 0.
                Map<Integer, Phase> phases = Maps.newHashMap(user.getPhases());
                phases.put(phases.size() + 1, new Phase(Integer.valueOf(0)));

                for (Integer phaseNo : phases.keySet())
                {
                    // Example: a phase lasting 3 days gives now plus 3 days as the new last query
                    // date for the future-dated cards in that phase.
                    Calendar cal = DateTimeUtils.now();

                    // duration in days
                    cal.add(Calendar.DAY_OF_MONTH, phases.get(phaseNo).getDuration());
                    Timestamp due = new Timestamp(cal.getTime().getTime());

                    preparedUpdate("UPDATE " + cardTable + " SET lastQueryDate = ? WHERE lastQueryDate > '" + futureDate + "' AND phaseNo = ?", new Object[] {due, phaseNo});
                }
            }
        }

        return setVersion(22);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 23
    // /////////////////////////////////////////////////////////////////////////

    private int moveImagesToFiles()
    {
        // Version 23, H2 only: each picture row's large and small bytes are written to files
        // through imageDao, then the three byte columns are dropped and cardid is indexed.
        // imageDao must already exist, which upgradeDatabase arranges by creating it just before
        // this step.
        if (databaseContext.getApplicationConfig().isH2())
        {
            loadingProgress.start("progress.migrate.title", "progress.migrate.migrate", true);
            // This step starts its own progress run; upgradeDatabase starts the update progress
            // again after it returns.
            QuietResultSet m = preparedQuery("SELECT COUNT(*) AS Cnt FROM picture_" + userId, (Object[]) null);
            m.next();
            loadingProgress.setLoadingStageMaxStep(m.getInt("Cnt"));
            m.close();

            QuietResultSet rs = preparedQuery("SELECT cardid, pictureid FROM picture_" + userId, (Object[]) null);
            int step = 1;
            while (rs.next())
            {
                Integer cardId = rs.getInt("cardid");
                Integer pictureId = rs.getInt("pictureid");

                // The bytes are fetched per picture in a separate query, so each query returns the
                // data of one picture only.
                QuietResultSet blob = preparedQuery("SELECT picturelarge, picturesmall FROM picture_" + userId + " WHERE pictureid = " + pictureId, (Object[]) null);
                blob.next();
                // Width and height are passed as 0; the container only supplies the bytes and the
                // file suffix here.
                ImageContainer container = new ImageContainer(blob.getBytes("picturelarge"), 0, 0, blob.getBytes("picturesmall"));
                blob.close();

                try
                {
                    imageDao.writeFile(cardId, pictureId, container.getOriginalBytes(), imageDao.getPrefix(), container.getSuffix());
                    imageDao.writeFile(cardId, pictureId, container.getSmallBytes(), imageDao.getPrefixSmall(), container.getSuffix());
                }
                catch (IOException e)
                {
                    // A write failure closes the outer result and aborts the step before the byte
                    // columns are dropped, so the data stays in the table and version 23 is not
                    // recorded.
                    rs.close();
                    throw new DataAccessException("Error save image " + pictureId, e);
                }

                loadingProgress.setLoadingStageStep(step++);
            }
            rs.close();

            // The stage is reused for the three column drops, one step each.
            loadingProgress.setLoadingStageMaxStep(3);
            execute("ALTER TABLE picture_" + userId + " DROP COLUMN picturelarge");
            loadingProgress.setLoadingStageStep(1);
            execute("ALTER TABLE picture_" + userId + " DROP COLUMN picturesmall");
            loadingProgress.setLoadingStageStep(2);
            execute("ALTER TABLE picture_" + userId + " DROP COLUMN picturethumb");
            loadingProgress.setLoadingStageStep(3);

            execute("CREATE INDEX ind_picture_cardid_" + userId + " ON picture_" + userId + " (cardid)");
        }

        return setVersion(23);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 24
    // /////////////////////////////////////////////////////////////////////////

    private int addCdbIdColumn()
    {
        // Version 24 adds cdbid, the key that later steps and getCardByCdbId use to match cards;
        // the flipped partner of a cdb card carries the negated value.
        execute("ALTER TABLE " + cardTable + " ADD cdbid INT(11)");
        return setVersion(24);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 25
    // /////////////////////////////////////////////////////////////////////////

    private int fixCreationDates()
    {
        // set missing creation dates: now for new cards, derived from the last query date otherwise
        execute("UPDATE " + cardTable + " SET creationdate = NOW()"
                + " WHERE creationdate IS NULL AND phaseno = " + 0);

        // For a card in phase 3 last queried on day D, the creation date becomes D minus 3 days:
        // the subquery returns phaseid, which equals the card's phaseno, and multiplying by -1
        // turns DATEADD into a subtraction.
        execute("UPDATE " + cardTable + " c SET creationdate = "
                + "DATEADD('DAY', "
                + "(SELECT phaseid FROM userphases p WHERE phaseid = c.phaseno AND userid = " + userId + ")"
                + " * -1, lastQueryDate)"
                + " WHERE creationdate IS NULL AND phaseno != " + 0);

        return setVersion(25);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 26
    // /////////////////////////////////////////////////////////////////////////

    /** Add support for virtual keyboard per subject */
    private int addVirtualKeyboardColumn()
    {
        // The column is read by loadSubjects and loadSubject and written by saveSubject.
        execute("ALTER TABLE subject_" + userId + " ADD COLUMN virtualkeyboardlangcode VARCHAR(20)");
        return setVersion(26);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 27
    // /////////////////////////////////////////////////////////////////////////

    private int createPracticeLogTable()
    {
        // Version 27 creates the practice log table; version 39 later renames guid to uuid, drops
        // cardid and sync and adds show_time, card_uuid and parent_uuid, giving the layout
        // savePracticeLog writes.
        execute("CREATE TABLE practice_log_" + userId + " ("
                + "guid CHAR(36) NOT NULL, "
                + "cardid INTEGER, "
                + "question TEXT, "
                + "answer TEXT, "
                + "phase INTEGER, "
                + "query_time TIMESTAMP, "
                + "user_answer TEXT, "
                + "answer_time TIMESTAMP, "
                + "error INTEGER, "
                + "answer_correct BOOLEAN, "
                + "phase_change INTEGER, "
                + "sync BOOLEAN, "
                + "PRIMARY KEY (guid))");

        return setVersion(27);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 28
    // /////////////////////////////////////////////////////////////////////////

    private int fixOtherCardLinks()
    {
        // clear othercardId where it is 0
        executeUpdate("UPDATE " + cardTable + " SET othercardId = NULL WHERE othercardId = 0");

        // we have at least one card with othercardId = cardId of other card
        QuietResultSet rs = preparedQuery("SELECT cardid, othercardid FROM " + cardTable + " WHERE othercardId IS NOT NULL ORDER BY othercardid, phaseno DESC, cardid", (Object[]) null);
        // Rows come sorted by othercardid, then phase descending, then card id, so the first row
        // for each target is the card in the highest phase and every later row with the same
        // target is deleted. Example: cards 5 (phase 4) and 8 (phase 2) both pointing at card 3
        // keep 5 and delete 8. Starting at -1 makes the first row count as a new target.
        Integer prevOtherCardId = -1;
        while (rs.next())
        {
            int cardId = rs.getInt("cardid");
            int otherCardId = rs.getInt("othercardid");
            if (!prevOtherCardId.equals(otherCardId))
            {
                prevOtherCardId = otherCardId;
                // correct the other card id of the other card of this card
                QuietResultSet orderedAsc = query("SELECT cardid, othercardid FROM " + cardTable + " WHERE cardid = " + otherCardId);
                if (orderedAsc.next()) // the other card really exist. simplyfy series of links
                {
                    if (orderedAsc.getInt("othercardid") != cardId)
                    {
                        // correct the chain. also when other card points to another other card (not cardId).
                        executeUpdate("UPDATE " + cardTable + " SET othercardid = " + cardId + " WHERE cardid = " + orderedAsc.getInt("othercardid"));
                    }
                }
                else
                {
                    // correct the other card link when no other card exist.
                    executeUpdate("UPDATE " + cardTable + " SET othercardid = NULL" + " WHERE cardid = " + cardId);
                }
                orderedAsc.close();
            }
            // remove all other cards having the same other card
            else
            {
                executeUpdate("DELETE FROM " + cardTable + " WHERE cardid = " + cardId);
            }
        }
        rs.close();

        return setVersion(28);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 29
    // /////////////////////////////////////////////////////////////////////////

    private int addSwappableColumn()
    {
        // Version 29: existing and new cards are swappable by default; swapCard and applySwap
        // refuse cards with the flag off.
        execute("ALTER TABLE " + cardTable + " ADD COLUMN swappable BOOLEAN NOT NULL DEFAULT true");
        return setVersion(29);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 30
    // /////////////////////////////////////////////////////////////////////////

    private int createSyncQueueTable()
    {
        // Version 30 creates the sync queue with indexes on object id and type and on both uuids,
        // then adds uuid columns to cards and subjects; any failure is logged and rethrown, so the
        // version is not recorded.
        try
        {
            String query = "CREATE TABLE sync_queue_" + userId + " ("
                    + "object_id INTEGER NULL, "
                    + "object2_id INTEGER NULL, "
                    + "uuid CHAR(36) NULL, "
                    + "uuid2 CHAR(36) NULL, "
                    + "object_type INTEGER NOT NULL, "
                    + "operation_type INTEGER NOT NULL, "
                    + "date TIMESTAMP NOT NULL)";
            execute(query);

            execute("CREATE INDEX ind_sync_queue1_" + userId + " ON sync_queue_" + userId + " (object_id, object_type)");
            execute("CREATE INDEX ind_sync_queue2_" + userId + " ON sync_queue_" + userId + " (uuid)");
            execute("CREATE INDEX ind_sync_queue3_" + userId + " ON sync_queue_" + userId + " (uuid2)");

            query = "ALTER TABLE card_" + userId + " ADD COLUMN uuid CHAR(36)";
            execute(query);

            query = "ALTER TABLE subject_" + userId + " ADD COLUMN uuid CHAR(36)";
            execute(query);

            return setVersion(30);

        }
        catch (Exception e)
        {
            logger.error("Error in updateToVersion30().", e);
            throw new DataAccessException(e);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 31
    // /////////////////////////////////////////////////////////////////////////

    private int addModifiedOnColumns()
    {
        try
        {
            // Version 31 adds the two card timestamps that updateModifiedOn maintains and the
            // subject timestamp written by saveSubject.
            String query = "ALTER TABLE " + cardTable + " ADD COLUMN content_modified_on TIMESTAMP";
            execute(query);
            query = "ALTER TABLE " + cardTable + " ADD COLUMN status_modified_on TIMESTAMP";
            execute(query);
            query = "ALTER TABLE subject_" + userId + " ADD COLUMN modified_on TIMESTAMP";
            execute(query);

            return setVersion(31);

        }
        catch (Exception e)
        {
            logger.error("Error in updateToVersion31().", e);
            throw new DataAccessException(e);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 32
    // /////////////////////////////////////////////////////////////////////////

    private int fillContentProviderIds()
    {
        // put the content provider id of the other card into cards that don't have one

        String sql = "SELECT c.cardid, c2.content_provider_id "
                + "FROM " + cardTable + " c "
                + "INNER JOIN " + cardTable + " c2 "
                + "ON c.otherCardId = c2.cardId "
                + "WHERE (c.content_provider_id IS NULL OR c.content_provider_id = 0) "
                + "AND c2.content_provider_id > 0";

        // One parameterised UPDATE per match copies the partner's provider id. Example: card 10
        // without a provider, linked to card 11 with provider 4, gets provider 4.
        QuietResultSet rs = preparedQuery(sql, (Object[]) null);
        while (rs.next())
        {
            int contentProviderId = rs.getInt("content_provider_id");
            int cardId = rs.getInt("cardid");
            Object[] params = new Object[] { contentProviderId, cardId };
            update("UPDATE " + cardTable + " SET content_provider_id = ? WHERE cardid = ?", params);
        }
        rs.close();

        return setVersion(32);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 33
    // /////////////////////////////////////////////////////////////////////////

    private int createUuidIndexes()
    {
        // Version 33 adds plain uuid indexes; versions 35 and 37 replace them with unique ones
        // once duplicates are gone.
        execute("CREATE INDEX ind_card_uuid_" + userId + " ON " + cardTable + " (uuid)");
        execute("CREATE INDEX ind_subject_uuid_" + userId + " ON subject_" + userId + " (uuid)");

        return setVersion(33);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 34
    // /////////////////////////////////////////////////////////////////////////

    private int addVisibleColumn()
    {
        // Version 34: subjects are visible by default; loadSubjects reads only visible ones, and
        // cleanUpUnnamedSubjects and deleteHiddenSubjects rely on the flag.
        execute("ALTER TABLE subject_" + userId + " ADD visible BOOLEAN NOT NULL DEFAULT true");
        return setVersion(34);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 35
    // /////////////////////////////////////////////////////////////////////////

    private int makeCardUuidUnique()
    {
        // Version 35: for every uuid used by more than one card, all cards but the one with the
        // highest id are deleted, so the unique index below can be created. Example: cards 4, 9
        // and 12 sharing one uuid leave only card 12.
        QuietResultSet rs = query("SELECT MAX(cardid) AS id, uuid FROM " + cardTable + " WHERE uuid IS NOT NULL GROUP BY uuid HAVING COUNT(uuid) > 1");
        while (rs.next())
        {
            execute("DELETE FROM " + cardTable + " WHERE cardid != " + rs.getString("id") + " AND uuid = '" + rs.getString("uuid") + "'");
        }
        rs.close();

        execute("DROP INDEX ind_card_uuid_" + userId);
        execute("CREATE UNIQUE INDEX ind_card_uuid_" + userId + " ON " + cardTable + " (uuid)");

        return setVersion(35);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 36
    // /////////////////////////////////////////////////////////////////////////

    private int mergeDuplicateCdbCards()
    {
        // Version 36 resolves cards that share a cdbid so that a unique index on cdbid can be
        // built; for each pair it keeps the more advanced card, deletes the other and moves the
        // partner link to the survivor.
        try
        {
            execute("CREATE INDEX ind_card_cdbid_" + userId + " ON " + cardTable + " (cdbid)");
        }
        catch (Exception e)
        {
            // the index may already exist
        }
        // The join pairs c1 with every later card of the same cdbid; three copies with ids 1, 2
        // and 3 produce the pairs (1,2), (1,3) and (2,3).
        String fromCdbId = "FROM " + cardTable + " c1 "
                + "INNER JOIN " + cardTable + " c2 "
                + "ON c1.cardid < c2.cardid and c1.cdbid = c2.cdbid "
                + "WHERE c1.cdbid IS NOT NULL";

        QuietResultSet rs = query("SELECT COUNT(*) AS Cnt " + fromCdbId);
        rs.next();
        int count = rs.getInt("Cnt");
        rs.close();

        if (count != 0)
        {
            rs = query("SELECT c1.cardid AS cardid1, c2.cardid AS cardid2, "
                    + "c1.phaseno AS phaseno1, c1.lastquerydate AS lastquerydate1, "
                    + "c2.phaseno AS phaseno2, c2.lastquerydate AS lastquerydate2, "
                    + "c1.othercardid AS othercardid1, c2.othercardid AS othercardid2, "
                    + "c1.cdbid"
                    + " " + fromCdbId);

            loadingProgress.start("progress.app.title", "progress.app.update", true);
            loadingProgress.setLoadingStageMaxStep(count);

            int step = 0;
            rs.beforeFirst();
            while (rs.next())
            {
                loadingProgress.setLoadingStageStep(++step);

                Integer cardId1 = rs.getInt("cardid1");
                Integer cardId2 = rs.getInt("cardid2");

                int phase1 = rs.getInt("phaseno1");
                int phase2 = rs.getInt("phaseno2");

                boolean deleteFirst = false;

                // The first card is deleted when the second's phase is after it, or, at equal
                // phase, when only the second has a last query date or the first's date is
                // earlier; in every other case the second is deleted. Example: both in phase 2
                // with dates D and D+1 deletes the first.
                if (isPhaseAfter(phase2, phase1))
                {
                    deleteFirst = true;
                }
                else if (phase2 == phase1)
                {
                    Date lastQueryDate1 = rs.getDate("lastquerydate1");
                    java.sql.Date lastQueryDate2 = rs.getDate("lastquerydate2");
                    if (lastQueryDate1 == null && lastQueryDate2 != null)
                    {
                        deleteFirst = true;
                    }
                    else if (lastQueryDate1 != null && lastQueryDate2 != null)
                    {
                        if (lastQueryDate1.before(lastQueryDate2))
                        {
                            deleteFirst = true;
                        }
                    }
                }

                Integer deleteCardId = null;
                Integer keepCardId = null;
                if (deleteFirst)
                {
                    deleteCardId = cardId1;
                    keepCardId = cardId2;
                }
                else
                {
                    deleteCardId = cardId2;
                    keepCardId = cardId1;
                }

                Integer otherCardId1 = rs.getInt("othercardid1");
                Integer otherCardId2 = rs.getInt("othercardid2");

                // The survivor's partner is whichever othercardid is set; when both are, the first
                // card's partner is used only if it exists and the second's doesn't, otherwise the
                // second card's partner is taken.
                Integer otherCard = null;
                if (otherCardId1 != null && otherCardId2 == null)
                {
                    otherCard = otherCardId1;
                }
                else if (otherCardId1 == null && otherCardId2 != null)
                {
                    otherCard = otherCardId2;
                }
                else if (otherCardId1 != null && otherCardId2 != null)
                {
                    QuietResultSet otherRs = query("SELECT othercardid, cdbid FROM " + cardTable + " WHERE cardid = " + otherCardId1);
                    if (!otherRs.next())
                    {
                        otherCard = otherCardId2;
                    }
                    else
                    {
                        QuietResultSet secondRs = query("SELECT othercardid, cdbid FROM " + cardTable + " WHERE cardid = " + otherCardId2);
                        if (secondRs.next())
                        {
                            otherCard = otherCardId2;
                        }
                        else
                        {
                            otherCard = otherCardId1;
                        }
                        secondRs.close();
                    }
                    otherRs.close();
                }
                // we may still have a bad card that has an unexisting otherCardId
                if (otherCard != null)
                {
                    QuietResultSet otherRs = query("SELECT othercardid, cdbid FROM " + cardTable + " WHERE cardid = " + otherCard);
                    if (otherRs.next())
                    {
                        // The partner now points at the kept card and takes the negated cdbid, the
                        // same sign rule applySwap uses for flipped cards.
                        executeUpdate("UPDATE " + cardTable + " SET othercardid = " + keepCardId + ", cdbid = " + (-1 * rs.getInt("cdbid")) + " WHERE cardid = "
                                + otherCard);
                    }
                    else
                    {
                        // the other card does not exist
                        otherCard = null;
                    }
                    otherRs.close();
                }

                // The survivor is relinked first, then the loser and its sync queue rows are
                // removed, and last any other card still pointing at the loser is unlinked.
                executeUpdate("UPDATE " + cardTable + " SET othercardid = " + (otherCard != null ? otherCard : "null") + " WHERE cardid = " + keepCardId);
                executeDelete("DELETE FROM " + cardTable + " WHERE cardid = " + deleteCardId);
                executeDelete("DELETE FROM sync_queue_" + userId + " WHERE object_id = " + deleteCardId);

                executeUpdate("UPDATE " + cardTable + " SET othercardid = null WHERE othercardid = " + deleteCardId);
            }
            rs.close();
        }
        // The plain index is replaced by a unique one, which needs the loop to have left at most
        // one card per cdbid.
        execute("DROP INDEX ind_card_cdbid_" + userId);
        execute("CREATE UNIQUE INDEX ind_card_cdbid_" + userId + " ON " + cardTable + " (cdbid)");

        return setVersion(36);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 37
    // /////////////////////////////////////////////////////////////////////////

    private int makeSubjectUuidUnique()
    {
        // Version 37 makes subject uuids unique. No step exists for 38; the next block checks
        // version < 39, so a store at 37 goes straight to 39.
        execute("DROP INDEX ind_subject_uuid_" + userId);
        execute("CREATE UNIQUE INDEX ind_subject_uuid_" + userId + " ON subject_" + userId + " (uuid)");

        return setVersion(37);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 39
    // /////////////////////////////////////////////////////////////////////////

    private int renamePracticeLogColumns()
    {
        // Version 39 reshapes the practice log to the uuid-based columns that savePracticeLog
        // writes.
        execute("ALTER TABLE practice_log_" + userId + " ALTER COLUMN guid RENAME TO uuid");
        execute("ALTER TABLE practice_log_" + userId + " DROP COLUMN cardid");
        execute("ALTER TABLE practice_log_" + userId + " DROP COLUMN sync");
        execute("ALTER TABLE practice_log_" + userId + " ADD COLUMN show_time TIMESTAMP");
        execute("ALTER TABLE practice_log_" + userId + " ADD COLUMN card_uuid CHAR(36)");
        execute("ALTER TABLE practice_log_" + userId + " ADD COLUMN parent_uuid CHAR(36)");

        return setVersion(39);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 40
    // /////////////////////////////////////////////////////////////////////////

    private int createQuestionAnswerIndexes()
    {
        // Version 40 indexes question and answer, which the duplicate searches in cleanUpData
        // compare.
        execute("CREATE INDEX ind_card_question_" + userId + " ON " + cardTable + " (question)");
        execute("CREATE INDEX ind_card_answer_" + userId + " ON " + cardTable + " (answer)");

        return setVersion(40);
    }

    // /////////////////////////////////////////////////////////////////////////
    // UPGRADING TO VERSION 41
    // /////////////////////////////////////////////////////////////////////////

    private int createOtherCardIdIndex()
    {
        // Version 41 indexes otherCardId, which the link repairs and the duplicate clean-up query.
        execute("CREATE INDEX ind_card_otherCardId_" + userId + " ON " + cardTable + " (otherCardId)");
        return setVersion(41);
    }

    /**
     * Subjects without a name are deleted, together with their cards and with the deletions queued
     * for sync, when sync is enabled and no sync chunk has been recorded yet; otherwise they are
     * only hidden and the subject map is reloaded.
     */
    private void cleanUpUnnamedSubjects()
    {
        String from = "FROM subject_" + userId + " WHERE name IS NULL";

        int count = count("SELECT COUNT(*) " + from);
        if (count > 0)
        {
            QuietResultSet rs = query("SELECT subjectid " + from);
            if (syncService.isSyncEnabled() && getUser().getSetting().getLastSyncChunk() == null)
            {
                loadingProgress.start("progress.app.title", "progress.app.check", true);
                loadingProgress.setLoadingStageMaxStep(count);
                int step = 0;
                while (rs.next())
                {
                    deleteSubject(rs.getInt("subjectid"), true);
                    loadingProgress.setLoadingStageStep(step++);
                }
                loadingProgress.finish();
            }
            else
            {
                // The result set only confirms that at least one row exists; a single UPDATE hides
                // all unnamed subjects at once.
                if (rs.next())
                {
                    executeUpdate("UPDATE subject_" + userId + " SET visible = FALSE WHERE name IS NULL");
                    subjects = loadSubjects(userId);
                }
            }
            rs.close();
        }
    }

    /**
     * Orders phases as 0, then -1, then 1, 2, 3 and upward, the order incrementPhase steps
     * through. Examples: (3, 2) and (-1, 0) are true; (0, -1), (-1, 2) and (2, 2) are false; (1,
     * -1) is true because 1 is positive and larger.
     */
    public boolean isPhaseAfter(int testPhase, int basePhase)
    {
        return testPhase != basePhase
                && (
                (testPhase > 0 && testPhase > basePhase)
                        || (testPhase == -1 && basePhase == 0)
                );
    }

    /**
     * Finds groups of cards with the same question, answer, tag and subject and reduces each group
     * to one survivor: the card with a cdbid if there is one, else one with a content provider,
     * else the one in the highest phase. The other cards without a cdbid are deleted, and the
     * survivor takes over the most advanced phase among them with its last query date.
     */
    private void mergeDuplicateCards()
    {
        StringBuilder sqlBuilder = new StringBuilder()
                .append("SELECT question, answer, tag_id, subjectid FROM ")
                .append(cardTable)
                .append(" LEFT OUTER JOIN item_tag ON cardid  = item_id")
                .append(" GROUP BY question, answer, tag_id, subjectid HAVING COUNT(*) > 1");
        // The count wraps the grouping query, so it counts groups, not cards; the progress stage
        // advances once per group.
        int count = count("SELECT COUNT(*) FROM (" + sqlBuilder + ")");
        if (count > 0)
        {
            loadingProgress.start("progress.app.title", "progress.app.check", true);
            loadingProgress.setLoadingStageMaxStep(count);
            QuietResultSet rs = query(sqlBuilder.toString());
            int step = 0;
            while (rs.next())
            {
                StringBuilder cardQuery = new StringBuilder()
                        .append("SELECT cardid, phaseno, lastquerydate, cdbid FROM ")
                        .append(cardTable)
                        .append(" LEFT OUTER JOIN item_tag ON cardid  = item_id")
                        .append(" WHERE question = ? AND answer = ? AND subjectid = ?");
                List<Object> args = new ArrayList<Object>();
                args.add(rs.getString("question"));
                args.add(rs.getString("answer"));
                args.add(rs.getInt("subjectid"));
                // tag_id comes from a left join, so an untagged card has NULL here and needs IS
                // NULL instead of an equality test.
                String tagId = rs.getString("tag_id");
                if (tagId == null)
                {
                    cardQuery.append(" AND tag_id IS NULL");
                }
                else
                {
                    cardQuery.append(" AND tag_id = ?");
                    args.add(tagId);
                }
                // query for the CDB card first
                QuietResultSet dupRs = preparedQuery(cardQuery + " AND cdbid IS NOT NULL", args.toArray());
                int cardId = 0;
                int phaseNo = 0;
                Timestamp queryDate = null;
                if (dupRs.next())
                {
                    cardId = dupRs.getInt("cardid");
                    phaseNo = dupRs.getInt("phaseno");
                    queryDate = dupRs.getTimestamp("lastquerydate");
                }
                dupRs.close();
                // if that doesn't find one, query for provided
                if (cardId == 0)
                {
                    dupRs = preparedQuery(cardQuery + " AND content_provider_id > 0", args.toArray());
                    if (dupRs.next())
                    {
                        cardId = dupRs.getInt("cardid");
                        phaseNo = dupRs.getInt("phaseno");
                        queryDate = dupRs.getTimestamp("lastquerydate");
                    }
                    dupRs.close();
                }
                // if neither one is present, we take the card in the highest phase
                if (cardId == 0)
                {
                    // LIMIT 0,1 takes the first row after sorting by phase descending, i.e. the
                    // card in the highest phase.
                    dupRs = preparedQuery(cardQuery + " ORDER BY phaseno DESC LIMIT 0,1", args.toArray());
                    if (dupRs.next())
                    {
                        cardId = dupRs.getInt("cardid");
                        phaseNo = dupRs.getInt("phaseno");
                        queryDate = dupRs.getTimestamp("lastquerydate");
                    }
                    dupRs.close();
                }
                // delete the duplicates
                if (cardId > 0)
                {
                    // Cards with a cdbid are never deleted here, even when a group holds more than
                    // one.
                    QuietResultSet dupsRs = preparedQuery(cardQuery + " AND cdbid IS NULL", args.toArray());
                    boolean deleted = false;
                    while (dupsRs.next())
                    {
                        int newCardId = dupsRs.getInt("cardid");
                        if (newCardId != cardId)
                        {
                            int newPhaseNo = dupsRs.getInt("phaseno");
                            // Example: a survivor in phase 2 and a deleted duplicate in phase 4
                            // leave the survivor in phase 4 with the duplicate's last query date.
                            if (isPhaseAfter(newPhaseNo, phaseNo))
                            {
                                phaseNo = newPhaseNo;
                                queryDate = dupsRs.getTimestamp("lastquerydate");
                            }
                            deleteCard(newCardId, true);
                            deleted = true;
                        }
                    }
                    dupsRs.close();
                    if (deleted)
                    {
                        // correct the phase number if there was an update
                        Card card = getCard(cardId);
                        card.setPhaseNo(phaseNo);
                        card.setLastQueryDate(queryDate);
                        // the content is unchanged, so do not queue it for sync
                        card.setInsertContentIntoSyncQueue(false);
                        card.setGenerateContentModifiedOn(false);
                        saveCardState(card, false);
                    }
                }
                loadingProgress.setLoadingStageStep(step++);
            }
            loadingProgress.finish();
            rs.close();
        }
    }

    /**
     * Runs one merge for a FROM clause that joins a card c1 to delete with a card c2 to keep. The
     * count and the select share the clause; c1 is deleted, and when its phase is after c2's, c2
     * takes c1's phase and last query date without being queued for a content sync.
     */
    private void mergeCardsByQuery(StringBuilder sqlBuilder)
    {
        int count = count("SELECT COUNT(*) " + sqlBuilder);
        if (count > 0)
        {
            loadingProgress.start("progress.app.title", "progress.app.check", true);
            loadingProgress.setLoadingStageMaxStep(count);
            QuietResultSet rs = query("SELECT c1.cardid AS delCardId, c1.phaseno AS delPhaseNo, c1.lastQueryDate, c2.cardid, c2.phaseno" + sqlBuilder);
            int step = 0;
            while (rs.next())
            {
                try
                {
                    int cardId = rs.getInt("delCardId");
                    int phaseNo = rs.getInt("delPhaseNo");
                    deleteCard(cardId, true);
                    if (isPhaseAfter(phaseNo, rs.getInt("phaseno")))
                    {
                        // correct the phase number if there was an update
                        Card card = getCard(rs.getInt("cardid"));
                        card.setPhaseNo(phaseNo);
                        card.setLastQueryDate(rs.getTimestamp("lastQueryDate"));
                        // the content is unchanged, so do not queue it for sync
                        card.setInsertContentIntoSyncQueue(false);
                        card.setGenerateContentModifiedOn(false);
                        saveCardState(card, false);
                    }
                }
                catch (ApplicationException e)
                {
                    // skip this pair
                }
                loadingProgress.setLoadingStageStep(step++);
            }
            loadingProgress.finish();
            rs.close();
        }
    }

    private void mergeExampleDuplicates()
    {
        StringBuilder baseQuery = new StringBuilder(" FROM ")
                .append(cardTable)
                .append(" c1 INNER JOIN ")
                .append(cardTable);

        // c1 has the answer of c2 followed by the answer example of c2
        StringBuilder query1 = new StringBuilder(baseQuery)
                .append(" c2 ON c1.subjectid = c2.subjectid AND c1.question = c2.question")
                .append(" AND c1.answer  = concat(c2.answer, '<br/><br/>', c2.answer_example)")
                .append(" LEFT OUTER JOIN item_tag t1 ON c1.cardid = t1.item_id")
                .append(" LEFT OUTER JOIN item_tag t2 ON c2.cardid = t2.item_id")
                .append(" WHERE (t1.tag_id = t2.tag_id OR (t1.tag_id IS NULL AND t2.tag_id IS NULL))") // both have the same tag or no tag
                .append(" AND c2.question_example IS NULL")
                .append(" AND c2.answer_example IS NOT NULL")
                .append(" AND c1.answer LIKE '%<br/><br/>%'");
        mergeCardsByQuery(query1);

        // c1 has the question of c2 followed by the question example of c2
        StringBuilder query2 = new StringBuilder(baseQuery)
                .append(" c2 ON c1.subjectid = c2.subjectid AND c1.answer = c2.answer")
                .append(" AND c1.question  = concat(c2.question, '<br/><br/>', c2.question_example)")
                .append(" LEFT OUTER JOIN item_tag t1 ON c1.cardid = t1.item_id")
                .append(" LEFT OUTER JOIN item_tag t2 ON c2.cardid = t2.item_id")
                .append(" WHERE (t1.tag_id = t2.tag_id OR (t1.tag_id IS NULL AND t2.tag_id IS NULL))")
                .append(" AND c2.answer_example IS NULL")
                .append(" AND c2.question_example IS NOT NULL")
                .append(" AND c1.question LIKE '%<br/><br/>%'");
        mergeCardsByQuery(query2);

        // c1 has both question and answer of c2 followed by their examples
        StringBuilder query3 = new StringBuilder(baseQuery)
                .append(" c2 ON c1.question  = concat(c2.question, '<br/><br/>', c2.question_example)")
                .append(" AND c1.answer  = concat(c2.answer, '<br/><br/>', c2.answer_example)")
                .append(" LEFT OUTER JOIN item_tag t1 ON c1.cardid = t1.item_id")
                .append(" LEFT OUTER JOIN item_tag t2 ON c2.cardid = t2.item_id")
                .append(" WHERE (t1.tag_id = t2.tag_id OR (t1.tag_id IS NULL AND t2.tag_id IS NULL))")
                .append(" AND c2.question_example IS NOT NULL")
                .append(" AND c1.question LIKE '%<br/><br/>%'")
                .append(" AND c2.answer_example IS NOT NULL")
                .append(" AND c1.answer LIKE '%<br/><br/>%'");
        mergeCardsByQuery(query3);
    }

    /**
     * Deletes cards with no text, no examples and no media ids on either side, through deleteCard,
     * so links, tags, pictures and sync are handled as for any other deletion.
     */
    private void deleteEmptyCards()
    {
        // A side counts as without media when its five media ids add up to 0 or its first id is
        // NULL.
        StringBuilder fromBuilder = new StringBuilder()
                .append("FROM ").append(cardTable).append(" ")
                .append("WHERE (question = '' OR question IS NULL) ")
                .append("AND (answer = '' OR answer IS NULL) ")
                .append("AND (question_example = '' OR question_example IS NULL) ")
                .append("AND (answer_example = '' OR answer_example IS NULL) ")
                .append("AND (mediaidq1 + mediaidq2 + mediaidq3 + mediaidq4 + mediaidq5 = 0 OR mediaidq1 IS NULL) ")
                .append("AND (mediaida1 + mediaida2 + mediaida3 + mediaida4 + mediaida5 = 0 OR mediaida1 IS NULL)");
        int count = count("SELECT COUNT(*) " + fromBuilder);
        if (count > 0)
        {
            loadingProgress.start("progress.app.title", "progress.app.check", true);
            loadingProgress.setLoadingStageMaxStep(count);
            int step = 0;
            QuietResultSet rs = query("SELECT cardid " + fromBuilder);
            while (rs.next())
            {
                deleteCard(rs.getInt("cardid"), true);
                loadingProgress.setLoadingStageStep(step++);
            }
            rs.close();
            loadingProgress.finish();
        }
    }

    /**
     * For each card and tag linked more than once, deletes all but one link. Example: three
     * identical links give LIMIT 2, leaving one.
     */
    private void deleteDuplicateTags()
    {
        StringBuilder builder = new StringBuilder()
                .append("SELECT item_id, tag_id, COUNT(*) AS Cnt FROM ")
                .append(cardTable)
                .append(" INNER JOIN item_tag ON cardid  = item_id")
                .append(" GROUP BY item_id, tag_id HAVING COUNT(*) > 1");
        int count = count("SELECT COUNT(*) FROM (" + builder + ")");
        if (count > 0)
        {
            loadingProgress.start("progress.app.title", "progress.app.check", true);
            loadingProgress.setLoadingStageMaxStep(count);
            QuietResultSet rs = query(builder.toString());
            int step = 0;
            while (rs.next())
            {
                delete("DELETE FROM item_tag WHERE item_id = ? AND tag_id = ? LIMIT " + (rs.getInt("Cnt") - 1), new Object[] {
                        rs.getInt("item_id"), rs.getInt("tag_id")
                });
                loadingProgress.setLoadingStageStep(step++);
            }
            rs.close();
            loadingProgress.finish();
        }
    }

    /**
     * Links a cdb card that has no partner to the card carrying its negated cdbid. Example: card
     * 10 with cdbid 42 and card 11 with cdbid -42. Both saves skip the state sync queue and keep
     * the state timestamps.
     */
    private void linkSwappedCards()
    {
        StringBuilder builder = new StringBuilder()
                .append("SELECT cardid, cdbid FROM ")
                .append(cardTable)
                .append(" WHERE cdbid IS NOT NULL AND otherCardId IS NULL");
        int count = count("SELECT COUNT(*) FROM " + cardTable + " WHERE cdbid IS NOT NULL AND otherCardId IS NULL");
        if (count > 0)
        {
            loadingProgress.start("progress.app.title", "progress.app.check", true);
            loadingProgress.setLoadingStageMaxStep(count);
            QuietResultSet rs = query(builder.toString());
            int step = 1;
            while (rs.next())
            {
                int cardId = rs.getInt("cardid");
                int cdbId = rs.getInt("cdbid");
                QuietResultSet swRs = query(
                        new StringBuilder()
                                .append("SELECT cardid FROM ")
                                .append(cardTable)
                                .append(" WHERE cdbid = ")
                                .append((-1 * cdbId)).toString());
                if (swRs.next())
                {
                    Card card = getCard(cardId);
                    Card swCard = getCard(swRs.getInt("cardid"));
                    card.setFlippedCard(swCard);
                    card.setInsertStateIntoSyncQueue(false);
                    card.setGenerateStateModifiedOn(false);
                    saveCard(card, null, null, false);
                    swCard.setInsertStateIntoSyncQueue(false);
                    swCard.setGenerateStateModifiedOn(false);
                    saveCard(swCard, null, null, false);
                }
                swRs.close();
                loadingProgress.setLoadingStageStep(step++);
            }
            rs.close();
            loadingProgress.finish();
        }
    }

    /**
     * Pairs unlinked cards without cdbid whose question and answer are each other's, the lower id
     * first; the first is marked not flipped and the second flipped, each pointing at the other,
     * and both are saved with their current texts so the content columns keep their values.
     */
    private void linkFlippedCards()
    {
        StringBuilder fromBuilder = new StringBuilder()
                .append(" FROM ").append(cardTable).append(" c1 INNER JOIN ").append(cardTable)
                .append(" c2 ON c1.question = c2.answer AND c1.answer = c2.question ")
                .append(" AND c1.cardid < c2.cardid AND c1.swapped = c2.swapped ")
                .append(" AND c1.othercardid IS NULL AND c2.othercardid IS NULL ")
                .append(" AND c1.cdbid IS NULL AND c2.cdbid IS NULL ");
        int count = count("SELECT COUNT(*) " + fromBuilder);
        if (count > 0)
        {
            loadingProgress.start("progress.app.title", "progress.app.check", true);
            loadingProgress.setLoadingStageMaxStep(count);
            QuietResultSet rs = query("SELECT c1.cardid as cardid1, c2.cardid as cardid2 " + fromBuilder);
            int step = 1;
            while (rs.next())
            {
                int cardId1 = rs.getInt("cardid1");
                int cardId2 = rs.getInt("cardid2");
                Card card1 = getCard(cardId1);
                Card card2 = getCard(cardId2);
                card1.setFlippedCard(card2);
                card1.setFlipped(false);
                card1.setInsertStateIntoSyncQueue(false);
                card1.setGenerateStateModifiedOn(false);
                saveCard(card1, getQuestion(cardId1), getAnswer(cardId1), false);
                card2.setFlippedCard(card1);
                card2.setFlipped(true);
                card2.setInsertStateIntoSyncQueue(false);
                card2.setGenerateStateModifiedOn(false);
                saveCard(card2, getQuestion(cardId2), getAnswer(cardId2), false);
                loadingProgress.setLoadingStageStep(step++);
            }
            rs.close();
            loadingProgress.finish();
        }
    }

    /**
     * Runs at the end of upgradeDatabase, after the sync service, subjects and audio and video
     * DAOs exist, because the deletions and saves below use them. Empty cards and unnamed subjects
     * go first, then duplicate links and cards, and the linking steps run last on the cards that
     * remain.
     */
    public void cleanUpData()
    {
        // delete cards that don't have anything in them
        deleteEmptyCards();
        cleanUpUnnamedSubjects();

        // delete duplicate tag links
        deleteDuplicateTags();
        // delete cards that seem to be unintended duplicates
        mergeDuplicateCards();
        mergeExampleDuplicates();

        // connect swapped cards with other card id
        linkSwappedCards();
        linkFlippedCards();
    }

    // /////////////////////////////////////////////////////////////////////////
    // BASIC DATABASE METHODS
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected int upgradeDatabase()
    {
        // Reads the stored version and runs every step whose target is above it, in ascending
        // order; each step returns the version it recorded, which the next check compares against.
        // Example: a store at 20 runs the steps for 21 up to 41 in turn.
        loadingProgress = LoadingProgress.getInstance();

        try
        {

            version = getVersionInternal();

            int latestVersion = 41;

            // -1 comes from a newly created store, so only that case shows the welcome; showUpdate
            // needs an existing store below 41.
            showWelcome = version == -1;
            showUpdate = (version > -1) && (version < latestVersion);

            // The progress is visible only when an upgrade is due, with one step per version; each
            // block reports the version it starts from.
            loadingProgress.start("progress.app.title", "progress.app.update", version < latestVersion);
            loadingProgress.setLoadingStageMaxStep(latestVersion);

            // Each of the following blocks runs when the version is older, so
            // an old database goes through all the updates in turn.

            // the first versions only apply to non-H2 databases
            if (!databaseContext.getApplicationConfig().isH2())
            {
                // create initial tables
                if (version < 2)
                {
                    loadingProgress.setLoadingStageStep(version);
                    version = createInitialTables();
                }

                // add media columns
                if (version < 3)
                {
                    loadingProgress.setLoadingStageStep(version);
                    version = addMediaColumns();
                }

                // add column scheduleddate to card table
                if (version < 4)
                {
                    loadingProgress.setLoadingStageStep(version);
                    version = addScheduledDateColumn();
                }

                // add course id to subject table
                if (version < 5)
                {
                    loadingProgress.setLoadingStageStep(version);
                    version = addCourseIdColumn();
                }

                // add unit id to card table
                if (version < 6)
                {
                    loadingProgress.setLoadingStageStep(version);
                    version = addUnitIdColumn();
                }

                // add index to card table
                if (version < 7)
                {
                    loadingProgress.setLoadingStageStep(version);
                    version = addSubjectIdIndex();
                }

                // add backup statistics table
                if (version < 8)
                {
                    loadingProgress.setLoadingStageStep(version);
                    version = createBackupStatsTable();
                }

                // empty version
                if (version < 9)
                {
                    loadingProgress.setLoadingStageStep(version);
                    version = upgradeToVersion9();
                }
            }

            // create the H2 tables
            if (version < 10)
            {
                // H2 stores come here directly from below 10; the other databases arrive at 9.
                loadingProgress.setLoadingStageStep(version);
                version = recreateH2Tables();
            }

            // HSQLDB databases are not upgraded beyond this point
            if (databaseContext.getApplicationConfig().isHsql())
            {
                // The early return also skips the sync service, subjects, media DAOs and clean-up,
                // as when migrateFromHsql opens the old store through the private constructor and
                // reads it with query.
                return version;
            }

            // copy the data of an old HSQLDB database into H2
            if (version < 11)
            {
                loadingProgress.setLoadingStageStep(version);
                version = migrateFromHsql();
            }

            if (version < 12)
            {
                loadingProgress.setLoadingStageStep(version);
                version = addPhaseNoIndex();
            }

            // empty version
            if (version < 13)
            {
                loadingProgress.setLoadingStageStep(version);
                version = upgradeToVersion13();
            }

            if (version < 14)
            {
                loadingProgress.setLoadingStageStep(version);
                version = changePictureColumnsToBlob();
            }

            if (version < 15)
            {
                loadingProgress.setLoadingStageStep(version);
                version = migrateTags();
            }

            if (version < 16)
            {
                loadingProgress.setLoadingStageStep(version);
                version = convertPictureReferences();
            }

            if (version < 17)
            {
                loadingProgress.setLoadingStageStep(version);
                version = addContentProviderId();
            }

            if (version < 18)
            {
                loadingProgress.setLoadingStageStep(version);
                version = fixPhaseNoDefaults();
            }

            if (version < 19)
            {
                loadingProgress.setLoadingStageStep(version);
                version = addTranscriptionColumns();
            }

            if (version < 20)
            {
                loadingProgress.setLoadingStageStep(version);
                version = splitTranscriptionAndExample();
            }

            if (version < 21)
            {
                loadingProgress.setLoadingStageStep(version);
                version = alterTranscriptionColumns();
            }

            if (version < 22)
            {
                loadingProgress.setLoadingStageStep(version);
                version = fixFutureQueryDates();
            }

            // Created before the version 23 step because moveImagesToFiles writes through it, and
            // on every start because loadImage and the picture methods need it too.
            imageDao = new CardImageDao(this, userId, databaseDirectory);
            if (version < 23)
            {
                loadingProgress.setLoadingStageStep(version);
                version = moveImagesToFiles();
                // moveImagesToFiles ran its own progress, so the update progress is started again
                // with the full step count.
                loadingProgress.start("progress.app.title", "progress.app.update", version < latestVersion);
                loadingProgress.setLoadingStageMaxStep(latestVersion);
            }

            if (version < 24)
            {
                loadingProgress.setLoadingStageStep(version);
                version = addCdbIdColumn();
            }

            if (version < 25)
            {
                loadingProgress.setLoadingStageStep(version);
                version = fixCreationDates();
            }

            if (version < 26)
            {
                loadingProgress.setLoadingStageStep(version);
                version = addVirtualKeyboardColumn();
            }

            if (version < 27)
            {
                loadingProgress.setLoadingStageStep(version);
                version = createPracticeLogTable();
            }

            if (version < 28)
            {
                loadingProgress.setLoadingStageStep(version);
                version = fixOtherCardLinks();
            }

            if (version < 29)
            {
                loadingProgress.setLoadingStageStep(version);
                version = addSwappableColumn();
            }

            if (version < 30)
            {
                loadingProgress.setLoadingStageStep(version);
                version = createSyncQueueTable();
            }

            if (version < 31)
            {
                loadingProgress.setLoadingStageStep(version);
                version = addModifiedOnColumns();
            }

            if (version < 32)
            {
                loadingProgress.setLoadingStageStep(version);
                version = fillContentProviderIds();
            }

            if (version < 33)
            {
                loadingProgress.setLoadingStageStep(version);
                version = createUuidIndexes();
            }

            if (version < 34)
            {
                loadingProgress.setLoadingStageStep(version);
                version = addVisibleColumn();
            }
            if (version < 35)
            {
                loadingProgress.setLoadingStageStep(version);
                version = makeCardUuidUnique();
            }

            if (version < 36)
            {
                loadingProgress.setLoadingStageStep(version);
                version = mergeDuplicateCdbCards();

                // mergeDuplicateCdbCards may have started its own progress, so the update progress
                // is started again.
                loadingProgress.start("progress.app.title", "progress.app.update", version < latestVersion);
                loadingProgress.setLoadingStageMaxStep(latestVersion);
            }

            if (version < 37)
            {
                loadingProgress.setLoadingStageStep(version);
                version = makeSubjectUuidUnique();
            }

            // No step exists for 38; a store at 37 or 38 runs the version 39 step next.
            if (version < 39)
            {
                loadingProgress.setLoadingStageStep(version);
                version = renamePracticeLogColumns();
            }

            if (version < 40)
            {
                loadingProgress.setLoadingStageStep(version);
                version = createQuestionAnswerIndexes();
            }

            if (version < 41)
            {
                loadingProgress.setLoadingStageStep(version);
                version = createOtherCardIdIndex();
            }

            // Инициализация сервиса синхронизации
            syncService = new SyncService(this);

            // The store is at the latest version from here on; these objects are set up on every
            // start and must exist before cleanUpData, which uses them.
            subjects = loadSubjects(userId);

            // deleteCard and saveMedia need these DAOs; saveMedia skips media while they are still
            // null.
            audioDao = new CardAudioDao(this, userId, databaseDirectory);
            videoDao = new CardVideoDao(this, userId, databaseDirectory);
            cacheTags(subjects.values(), userId);

            cleanUpData();
        }
        finally
        {
            // The progress is closed even when a step fails, and the stored version is then that
            // of the last completed step.
            loadingProgress.finish();
        }

        return version;
    }

    // /////////////////////////////////////////////////////////////////////////
    // SIMPLE SUBJECT METHODS
    // /////////////////////////////////////////////////////////////////////////

    private Map<Integer, Subject> loadSubjects(Integer userId)
    {
        // A new ConcurrentHashMap is built and replaces the field as a whole, so readers holding
        // the old map keep a consistent view. Hidden subjects are not loaded; getSubject falls
        // back to a direct query for them.
        Map<Integer, Subject> subjects = new ConcurrentHashMap<Integer, Subject>();
        QuietResultSet rs = null;
        try
        {
            rs = query("SELECT * FROM subject_" + userId + " WHERE visible = true");
            while (rs.next())
            {
                int subjectId = rs.getInt("subjectId");
                Subject subject = new Subject(subjectId, rs.getString("name"), rs.getString("virtualkeyboardlangcode"), rs.getString("uuid"),
                        rs.getTimestamp("modified_on"));
                subjects.put(subjectId, subject);
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }
        return subjects;
    }

    /**
     * Attaches to each subject the tags used by its cards. The progress maximum is the number of
     * map entries, which equals the number of subjects when the tag query succeeds.
     */
    private void cacheTags(Collection<Subject> subjects, Integer userId)
    {
        loadingProgress.setLoadingStage("progress.app.cache");
        Map<Subject, Collection<Tag>> rawTagMap = loadTagsBySubject(subjects, userId);
        int step = 1;
        loadingProgress.setLoadingStageMaxStep(rawTagMap.size());
        for (Subject subject : subjects)
        {
            for (Tag tag : rawTagMap.get(subject))
            {
                subject.addTag(tag);
            }
            loadingProgress.setLoadingStageStep(step++);
        }
    }

    /**
     * One query collects distinct subject and tag pairs for the user's tags; each subject then
     * gets its list, or an empty one when none of its cards is tagged. If the query fails, the
     * error is logged and the map comes back without entries.
     */
    private Map<Subject, Collection<Tag>> loadTagsBySubject(Collection<Subject> subjects, Integer userId)
    {
        Map<Subject, Collection<Tag>> tags = new HashMap<Subject, Collection<Tag>>();

        Map<Integer, Collection<Tag>> rawTagMap = new HashMap<Integer, Collection<Tag>>();

        Connection c = null;
        PreparedStatement s = null;
        ResultSet rs = null;

        // The WHERE on t.user_id drops the rows of cards without tags that the left joins produce,
        // so only tagged cards contribute rows.
        String selectTagQuery = "SELECT DISTINCT c.subjectId, t.id, t.name, t.uuid, t.modified_on "
                + "FROM card_" + userId + " c "
                + "LEFT JOIN item_tag it ON c.cardId = it.item_id "
                + "LEFT JOIN tag t ON t.id = it.tag_id "
                + "WHERE t.user_id = ?";

        try
        {
            c = dataSource.getConnection();
            s = c.prepareStatement(selectTagQuery);
            s.setLong(1, userId.intValue());
            rs = s.executeQuery();
            while (rs.next())
            {
                int subjectId = rs.getInt("subjectId");
                Tag tag = new Tag(rs.getInt("id"), rs.getString("name"), rs.getString("uuid"), rs.getTimestamp("modified_on"));

                Collection<Tag> subjectTags = rawTagMap.get(subjectId);
                if (subjectTags == null)
                {
                    subjectTags = new ArrayList<Tag>(1);
                    rawTagMap.put(subjectId, subjectTags);
                }
                subjectTags.add(tag);
            }

            for (Subject subject : subjects)
            {
                Collection<Tag> t = rawTagMap.get(subject.getId().intValue());
                if (t == null)
                {
                    t = new ArrayList<Tag>(0);
                }
                tags.put(subject, t);
            }

        }
        catch (SQLException sqlEx)
        {
            logger.error(sqlEx.getMessage(), sqlEx);
        }
        finally
        {
            JdbcUtils.close(c, s, rs);
        }

        return tags;
    }

    // /////////////////////////////////////////////////////////////////////////
    // BACKUP METHODS
    // /////////////////////////////////////////////////////////////////////////

    public boolean isTimeForBackup()
    {
        // Desktop only: a backup is due when more than 10 logins were counted, the last backup is
        // more than 14 days old and the last delay more than 1 day old. Example: 11 logins, last
        // backup 15 days ago and a delay 2 days ago give true; a delay yesterday gives false. Read
        // errors are logged and yield false.
        boolean resultValue = false;
        if (!databaseContext.getApplicationConfig().isServer())
        {
            QuietResultSet rs = null;
            try
            {
                waitForInitialization();
                rs = query("SELECT * FROM backups_stat_" + userId + " WHERE LoginsCount > 10 "
                        + "AND DATEDIFF('dd', LastBackup, CURRENT_DATE) > 14 " + "AND DATEDIFF('dd', DelayBackup, CURRENT_DATE) > 1");
                return rs.next();
            }
            catch (DataAccessException e)
            {
                logger.warn("couldn't read if time for backup", e);
            }
            finally
            {
                JdbcUtils.close(rs);
            }
        }
        return resultValue;
    }

    /**
     * Restarts the cycle: today becomes the last backup date and the login count goes back to 0.
     * Failures are only logged.
     */
    public void markBackupLaunched()
    {
        if (!databaseContext.getApplicationConfig().isServer())
        {
            try
            {
                waitForInitialization();
                execute("UPDATE backups_stat_" + userId + " SET LastBackup = CURRENT_DATE, LoginsCount = 0");
            }
            catch (DataAccessException e)
            {
                logger.warn("couldn't write backup launched", e);
            }
        }
    }

    /**
     * Postponing sets the delay date to today, which keeps isTimeForBackup false until two days
     * have passed.
     */
    public void markBackupDelayed()
    {
        if (!databaseContext.getApplicationConfig().isServer())
        {
            try
            {
                waitForInitialization();
                execute("UPDATE backups_stat_" + userId + " SET DelayBackup = CURRENT_DATE");
            }
            catch (DataAccessException e)
            {
                logger.warn("couldn't write delay backup", e);
            }
        }
    }

    /**
     * Runs on server and desktop alike, unlike the other backup methods; the count only matters to
     * isTimeForBackup.
     */
    public void countLogin()
    {
        try
        {
            waitForInitialization();
            execute("UPDATE backups_stat_" + userId + " SET LoginsCount = LoginsCount + 1");
        }
        catch (DataAccessException e)
        {
            logger.error("cannot count login", e);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // SUBJECT METHODS
    // /////////////////////////////////////////////////////////////////////////

    public List<Subject> getSortedSubjects()
    {
        // Returns a new sorted list of the visible subjects; the cached map itself is unordered.
        return Ordering.from(new SubjectSortComparator()).sortedCopy(subjects.values());
    }

    /**
     * Looks in the visible-subject map first and falls back to the table, which also finds hidden
     * subjects; the fallback result is not added to the map.
     */
    public Subject getSubject(Integer subjectId)
    {
        if (subjectId == null)
        {
            return null;
        }
        Subject subject = subjects.get(subjectId);
        if (subject == null)
        {
            subject = loadSubject("SELECT * FROM subject_" + userId + " WHERE subjectid = " + subjectId, null);
        }
        return subject;
    }

    /**
     * Removes every sync identity of this user: uuids on phases, tags, own cards and subjects are
     * cleared, the sync queue and practice log are emptied, and the caches and subject map are
     * rebuilt. Cards with a content provider or cdbid keep their uuids. A failing step raises an
     * ApplicationException and leaves the later steps undone.
     */
    public void resetSyncState()
    {
        try
        {
            waitForInitialization();
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Waiting for initialization failed.", e);
        }

        try
        {
            executeUpdate("UPDATE userphases SET uuid = NULL WHERE userid = " + userId);
            for (Integer phaseId : user.getPhases().keySet())
            {
                user.getPhases().get(phaseId).setUuid(null);
            }
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't update tags", e);
        }

        try
        {
            executeUpdate("UPDATE tag SET uuid = NULL WHERE user_id = " + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't update tags", e);
        }

        try
        {
            executeUpdate("UPDATE card_" + userId + " SET uuid = NULL WHERE " +
                    "(content_provider_id IS NULL OR content_provider_id = 0) " +
                    "AND (cdbid IS NULL OR cdbid = 0)");
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't update cards", e);
        }

        try
        {
            executeUpdate("UPDATE subject_" + userId + " SET uuid = NULL");
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't update subjects", e);
        }

        try
        {
            executeDelete("TRUNCATE TABLE sync_queue_" + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't delete sync_queue", e);
        }

        try
        {
            executeDelete("TRUNCATE TABLE practice_log_" + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't delete practice_log", e);
        }

        clearCaches();
        subjects = loadSubjects(userId);
        cacheTags(subjects.values(), userId);
    }

    /**
     * Deletes all of the user's content: tag links, tags, cards, picture rows, audio, subjects,
     * sync queue and practice log, then clears the phase uuids. With logoutSync the sync service
     * logs out first.
     */
    public void clearAllData(boolean logoutSync)
    {
        try
        {
            waitForInitialization();
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Waiting for initialization failed.", e);
        }

        if (logoutSync)
        {
            syncService.logout();
        }

        try
        {
            // Links go before the tags, since the link query selects by the tags that are about to
            // be deleted.
            executeDelete("DELETE FROM item_tag WHERE tag_id IN (SELECT id FROM tag WHERE user_id = " + userId + ")");
            executeDelete("DELETE FROM tag WHERE user_id = " + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't delete tags", e);
        }

        try
        {
            executeDelete("TRUNCATE TABLE card_" + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't delete cards", e);
        }

        try
        {
            executeDelete("TRUNCATE TABLE picture_" + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't delete card pictures", e);
        }
        audioDao.deleteAll();

        try
        {
            executeDelete("TRUNCATE TABLE subject_" + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't delete subjects", e);
        }

        try
        {
            executeDelete("TRUNCATE TABLE sync_queue_" + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't delete sync_queue", e);
        }

        try
        {
            executeDelete("TRUNCATE TABLE practice_log_" + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Couldn't delete practice_log", e);
        }

        executeUpdate("UPDATE userphases SET uuid = NULL WHERE userid = " + userId);

        // reset cached values
        clearCaches();
        // An empty map replaces the subjects instead of a reload, since the table was just
        // emptied.
        subjects = new ConcurrentHashMap<Integer, Subject>();
    }

    // /////////////////////////////////////////////////////////////////////////
    // CARD METHODS
    // /////////////////////////////////////////////////////////////////////////

    private CardText loadCardText(Integer cardId, String column)
    {
        // Reads one side of a card from three columns named by the prefix: 'question' reads
        // question, question_transcription and question_example. A missing card raises a
        // DataAccessException instead of returning null.
        QuietResultSet rs = null;
        try
        {
            rs = query("SELECT c." + column + ", c." + column + "_transcription, c." + column + "_example "
                    + "FROM card_" + userId + " c "
                    + "WHERE c.cardid = " + cardId);
            if (!rs.next())
            {
                throw new DataAccessException("Cannot get card " + column + " text. No card with card id " + cardId + ", userid " + userId);
            }
            return new CardText(rs.getString(column),
                    rs.getString(column + "_transcription"),
                    rs.getString(column + "_example"));

        }
        finally
        {
            JdbcUtils.close(rs);
        }
    }

    public CardText loadQuestion(Integer cardId)
    {
        return loadCardText(cardId, "question");
    }

    public CardText loadAnswer(Integer cardId)
    {
        return loadCardText(cardId, "answer");
    }

    /**
     * Builds a card straight from the table, without the text columns and bypassing the card
     * cache; tags and picture ids are read in further queries after the row is closed. The partner
     * is a Card built from its id only.
     */
    public Card loadCard(Integer cardId)
    {
        QuietResultSet rs = null;

        StringBuilder selectQuery = new StringBuilder();
        selectQuery.append("SELECT subjectid, swapped, creationdate, lastquerydate, ");
        selectQuery.append("phaseno, othercardid, cdbId, swappable, ");
        selectQuery.append("uuid, content_modified_on, status_modified_on, ");
        for (int i = 1; i <= 5; i++)
        {
            selectQuery.append("mediatypeq").append(i).append(", ");
            selectQuery.append("mediaidq").append(i).append(",");
        }
        for (int i = 1; i <= 5; i++)
        {
            selectQuery.append("mediatypea").append(i).append(", ");
            selectQuery.append("mediaida").append(i).append(", ");
        }
        selectQuery.append("cp.id").append(" AS provider_id, ");
        selectQuery.append("cp.key").append(" AS provider ");
        selectQuery.append("FROM card_").append(userId).append(" c ")
        .append("LEFT JOIN content_provider cp ON c.content_provider_id = cp.id ")
        .append("WHERE cardid = ").append(cardId);

        Integer subjectId;

        String providerKey;
        Long providerId;
        boolean swapped;
        Integer otherCardId;
        Timestamp createDate;
        Timestamp lastQueryDate;
        Integer phaseNo;
        Integer cdbId;
        boolean swappable;
        String uuid;
        Timestamp contentModifiedOn;
        Timestamp statusModifiedOn;
        CardMediaContainer media;
        try
        {
            rs = query(selectQuery.toString());
            if (!rs.next())
            {
                throw new DataAccessException("Cannot get item. No item with card ID " + cardId + ", user ID " + userId);
            }

            subjectId = rs.getInt("subjectid");

            providerKey = rs.getString("provider");
            providerId = rs.getLong("provider_id");

            swapped = rs.getBoolean("swapped");
            // Read as a string so that NULL gives a null id instead of 0.
            String otherIdString = rs.getString("othercardid");
            otherCardId = otherIdString != null ? Integer.valueOf(otherIdString) : null;

            createDate = rs.getTimestamp("creationdate");
            lastQueryDate = rs.getTimestamp("lastquerydate");

            phaseNo = rs.getInt("phaseno");
            cdbId = rs.getInt("cdbId");
            swappable = rs.getBoolean("swappable");

            uuid = rs.getString("uuid");
            contentModifiedOn = rs.getTimestamp("content_modified_on");
            statusModifiedOn = rs.getTimestamp("status_modified_on");

            media = readMedia(rs);
        }
        finally
        {
            JdbcUtils.close(rs);
        }

        Collection<Tag> tags = databaseContext.getTagDao().findByItemId(user, cardId);
        List<Integer> imageIds = getPictureIds(cardId);

        Card otherCard = null;
        if (otherCardId != null)
        {
            otherCard = new Card(otherCardId);
        }
        Card card = new Card(cardId, subjectId, swapped, otherCard, tags, createDate,
                lastQueryDate, phaseNo, imageIds, media, cdbId, swappable,
                uuid, contentModifiedOn, statusModifiedOn);
        // Set content provider for card
        card.setProviderId(providerId);
        card.setProvider(providerKey);

        return card;
    }

    /**
     * Reads from the table each time, so the card and its texts are fresh copies that are not put
     * into the caches.
     */
    public Card getCardWithText(Integer cardId)
    {
        Card card = loadCard(cardId);
        card.setQuestion(loadQuestion(cardId));
        card.setAnswer(loadAnswer(cardId));
        return card;
    }

    /**
     * The partner is replaced by its own fully read copy; that copy's partner stays id-only.
     */
    public Card getCardWithFlipped(Integer cardId)
    {
        Card card = getCardWithText(cardId);
        if (card.getFlippedCard() != null)
        {
            card.setFlippedCard(getCardWithText(card.getFlippedCard().getId()));
        }
        return card;
    }

    /** Caches the cards. */
    private void cacheCards(List<Integer> cardIds)
    {
        // Loads many cards with their texts in few queries and fills the card, question and answer
        // caches. Up to 1000 ids go into one IN list; above that the statement has 500
        // placeholders and runs once per 500 ids. Example: 1203 ids run three times, the last with
        // 203 real ids and 297 placeholders bound to -1.
        LoadingProgress p = LoadingProgress.getInstance();
        p.setLoadingStageMaxStep(cardIds.size());
        int step = 0;
        p.setLoadingStageStep(step++);

        int maxIds = 1000;

        // with more than 1000 ids, the cards are read in blocks of 500
        int parametersAtOnce = cardIds.size() > maxIds ? maxIds / 2 : cardIds.size();

        StringBuilder selectQuery = new StringBuilder();
        selectQuery.append("SELECT cardid, subjectid, swapped, creationdate, lastquerydate, phaseno, ");
        selectQuery.append("othercardid, cdbId, swappable, uuid, content_modified_on, status_modified_on, ");
        for (int i = 1; i <= 5; i++)
        {
            selectQuery.append("mediatypeq").append(i).append(", ");
            selectQuery.append("mediaidq").append(i).append(",");
        }
        for (int i = 1; i <= 5; i++)
        {
            selectQuery.append("mediatypea").append(i).append(", ");
            selectQuery.append("mediaida").append(i).append(", ");
        }
        selectQuery.append("cp.id AS provider_id, cp.key AS provider, ")
                .append("question, question_transcription, question_example, ")
                .append("answer, answer_transcription, answer_example ")
                .append("FROM card_").append(userId).append(" c ")
                .append("LEFT JOIN content_provider cp ON c.content_provider_id = cp.id ")
                .append("WHERE cardid IN (?");
        for (int i = 1; i < parametersAtOnce; i++) selectQuery.append(",?");
        selectQuery.append(")");

        Connection c = null;
        PreparedStatement s = null;
        try
        {
            c = dataSource.getConnection();
            s = c.prepareStatement(selectQuery.toString());
            int i = 1;
            // i is the next placeholder to bind; once it passes the block size the block is
            // executed and binding starts again at 1.
            for (Integer cardId : cardIds)
            {
                s.setInt(i++, cardId);
                if (i > parametersAtOnce)
                {
                    step = readCardRows(s, p, step);
                    i = 1;
                }
            }
            // A partly filled last block still needs every placeholder bound, so the free ones get
            // -1.
            if (i > 1)
            {
                for (int j = i; j <= parametersAtOnce; j++) s.setInt(j, -1);
                readCardRows(s, p, step);
            }

            // now fetch flipped objects if they are not loaded already
            for (Integer cardId : cardIds)
            {
                Card card = getCard(cardId);
                BaseCard flippedCard = card.getFlippedCard();
                // A partner with no phase number was built from its id only; it is swapped for the
                // cached or loaded full card, and a failure leaves the id-only partner in place.
                if (flippedCard != null && flippedCard.getPhaseNo() == null)
                {
                    try
                    {
                        card.setFlippedCard(getCard(flippedCard.getId()));
                    }
                    catch (Exception e)
                    {
                        // keep the unloaded flipped card
                    }
                }
            }

        }
        catch (Exception e)
        {
            // Errors are only logged; cards read before the failure stay cached, and the rest are
            // loaded one by one by later getCard calls.
            logger.error("Error cache cards", e);
        }
        finally
        {
            try
            {
                s.close();
            }
            catch (Exception ignore)
            {
            }
            try
            {
                c.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }

    /**
     * Executes the prepared statement and turns each row into a cached Card plus cached question
     * and answer; tags and picture ids still take one query each per card. Returns the advanced
     * progress step so the next block keeps counting.
     */
    private int readCardRows(PreparedStatement s, LoadingProgress p, int step) throws SQLException
    {
        // cache them and set loading progress
        ResultSet rs = null;
        try
        {
            rs = s.executeQuery();
            // set record values
            QuietResultSet qrs = new QuietResultSet(null, null, rs);
            while (rs.next())
            {
                // read card data and push in cache
                Integer cardId = rs.getInt("cardid");

                Collection<Tag> tags = databaseContext.getTagDao().findByItemId(user, cardId);
                List<Integer> imageIds = getPictureIds(cardId);
                int otherCardId = rs.getInt("othercardid");
                Card otherCard = null;
                // Here 0 counts as no partner, whereas loadCard tells NULL apart by reading a
                // string.
                if (otherCardId > 0)
                {
                    otherCard = new Card(Integer.valueOf(otherCardId));
                }
                Card card = new Card(cardId, rs.getInt("subjectid"), rs.getBoolean("swapped"),
                        otherCard, tags, rs.getTimestamp("creationdate"), rs.getTimestamp("lastquerydate"),
                        rs.getInt("phaseno"), imageIds, readMedia(qrs), rs.getInt("cdbId"),
                        rs.getBoolean("swappable"), rs.getString("uuid"),
                        rs.getTimestamp("content_modified_on"), rs.getTimestamp("status_modified_on"));
                // Set content provider for card
                card.setProviderId(rs.getLong("provider_id"));
                card.setProvider(rs.getString("provider"));
                cacheCardById(cardId, card);

                // Add texts to cache
                cacheQuestion(cardId, new CardText(rs.getString("question"), rs.getString("question_transcription"), rs.getString("question_example")));
                cacheAnswer(cardId, new CardText(rs.getString("answer"), rs.getString("answer_transcription"), rs.getString("answer_example")));

                p.setLoadingStageStep(step++);
            }

        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Exception ignore)
            {
            }
        }
        return step;
    }

    /**
     * Slot i of each array holds column i+1; an empty or NULL type becomes a single space, and the
     * ids are taken as getInt returns them.
     */
    private CardMediaContainer readMedia(QuietResultSet rs)
    {
        String[] questionTypes = new String[5];
        String[] answerTypes = new String[5];
        Integer[] questionIds = new Integer[5];
        Integer[] answerIds = new Integer[5];

        for (int i = 1; i <= 5; i++)
        {
            questionTypes[i - 1] = StringUtils.defaultIfEmpty(rs.getString("mediatypeq" + i), " ");
            questionIds[i - 1] = rs.getInt("mediaidq" + i);
            answerTypes[i - 1] = StringUtils.defaultIfEmpty(rs.getString("mediatypea" + i), " ");
            answerIds[i - 1] = rs.getInt("mediaida" + i);
        }

        return new CardMediaContainer(questionTypes, questionIds, answerTypes, answerIds);
    }

    /**
     * @param subjects
     *            the subjects to read the cards of
     * @return a list of card ids
     */
    public List<Integer> getCardIds(Collection<Subject> subjects)
    {
        // Concatenates the ids subject by subject, one query per subject.
        List<Integer> cardIds = new ArrayList<Integer>();
        for (Subject subject : subjects)
        {
            cardIds.addAll(getCardIdsBySubject(subject.getId()));
        }
        return cardIds;
    }

    /**
     * QuerySet.ALL_SUBJECTS as subject id drops the filter and returns every card of the user; the
     * id is compared with equals, so callers such as findCardId turn null into ALL_SUBJECTS first.
     */
    public List<Integer> getCardIdsBySubject(Integer subjectId)
    {
        StringBuilder query = new StringBuilder("SELECT cardId FROM card_" + userId);
        StringBuilder conditions = new StringBuilder();
        if (!subjectId.equals(QuerySet.ALL_SUBJECTS))
        {
            appendCondition(conditions, "subjectId = " + subjectId);
        }
        if (conditions.length() != 0)
        {
            query.append(" WHERE ");
            query.append(conditions);
        }

        List<Integer> cardIds = new ArrayList<Integer>();
        QuietResultSet rs = null;
        try
        {
            rs = query(query.toString());
            while (rs.next())
            {
                cardIds.add(rs.getInt("cardId"));
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }
        return cardIds;
    }

    // /////////////////////////////////////////////////////////////////////////
    // SYNCHRONIZATION METHODS
    // /////////////////////////////////////////////////////////////////////////

    public void queueUnsyncedCards()
    {
        // Saves again each card that is in a subject and has no uuid, no provider and no cdbid;
        // saveCard gives it a uuid when sync is enabled and queues its content and state through
        // prepareCardSave.
        StringBuilder query = new StringBuilder("SELECT cardId FROM ")
                .append(cardTable)
                .append(" WHERE subjectId > 0 AND uuid IS NULL AND (content_provider_id IS NULL OR content_provider_id = 0) ")
                .append("AND (cdbid IS NULL OR cdbid = 0)");
        QuietResultSet rs = null;
        try
        {
            rs = query(query.toString());
            while (rs.next())
            {
                Card card = getCard(rs.getInt("cardId"));
                saveCard(card, getQuestion(card.getId()), getAnswer(card.getId()), false);
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }
    }

    /**
     * Queues again every card that already has a uuid: content, state and each tag link are
     * reported to the sync service, without writing the card.
     */
    public void pushSyncedCards()
    {
        StringBuilder builder = new StringBuilder().append("SELECT cardId FROM ").append(cardTable).append(" WHERE uuid IS NOT NULL");
        QuietResultSet rs = null;
        try
        {
            rs = query(builder.toString());
            while (rs.next())
            {
                Card card = getCard(rs.getInt("cardId"));
                syncService.onCardChanged(card);
                syncService.onCardStateChanged(card);
                for (Tag tag : card.getTags())
                {
                    syncService.onCardTagLinked(card, tag);
                }
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }

    }

    public List<Integer> getAllItemsWithoutUuid()
    {
        // repair uuids stored as the text 'null'
        executeUpdate("UPDATE " + cardTable + " SET uuid = NULL WHERE uuid = 'null'");
        StringBuilder query = new StringBuilder().append("SELECT cardId FROM ").append(cardTable).append(" WHERE subjectId > 0 AND uuid IS NULL")
                .append(" ORDER BY IFNULL(cdbid, 99999999999) DESC");
        List<Integer> cardIds = new ArrayList<Integer>();
        QuietResultSet rs = null;
        try
        {
            rs = query(query.toString());
            while (rs.next())
            {
                cardIds.add(rs.getInt("cardId"));
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }
        return cardIds;
    }

    /**
     * Returns null when no card has the uuid.
     */
    public Integer getCardIdByUuid(String uuid)
    {
        StringBuilder query = new StringBuilder().append("SELECT cardId FROM card_").append(userId).append(" WHERE uuid = ?");
        Integer cardId = null;
        QuietResultSet rs = null;
        try
        {
            rs = preparedQuery(query.toString(), new Object[] { uuid });
            if (rs.next())
            {
                cardId = rs.getInt("cardId");
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }
        return cardId;
    }

    // /////////////////////////////////////////////////////////////////////////
    // APPLICATION LEVEL METHODS
    // /////////////////////////////////////////////////////////////////////////

    private void appendCondition(StringBuilder conditions, String condition)
    {
        // Joins conditions with AND; the first one is added without it.
        if (conditions.length() != 0)
        {
            conditions.append(" AND ");
        }
        conditions.append(condition);
    }

    public int countCards()
    {
        String query = "SELECT COUNT(*) FROM card_" + userId;
        QuietResultSet rs = null;
        try
        {
            rs = query(query);
            rs.next();
            // COUNT always returns one row, so the result is read without a check.
            return rs.getInt(1);
        }
        finally
        {
            JdbcUtils.close(rs);
        }
    }

    public List<Integer> getItemIdsByTag(Integer tagId)
    {
        String query = "SELECT item_id FROM item_tag WHERE tag_id = " + tagId;
        List<Integer> cardIds = new ArrayList<Integer>();
        QuietResultSet rs = null;
        try
        {
            rs = query(query);
            while (rs.next())
            {
                // The item id is read as a long and narrowed to int.
                cardIds.add(Integer.valueOf((int) rs.getLong("item_id")));
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }
        return cardIds;
    }

    public Integer findCardId(Integer subjectId, String question, String answer)
    {
        // Compares text only, across all subjects when subjectId is null.
        return findCardId(subjectId, question, answer, null, false);
    }

    /**
     * Compares the comparable form of the given texts with the short text of each card in the
     * subject, reading texts through the caches, and returns the first match; with doMediaCheck
     * and a media bean the card's media must match as well. Returns null when nothing matches; any
     * error while comparing becomes a DataAccessException.
     */
    public Integer findCardId(Integer subjectId, String question, String answer, CardMediaBean mediaBean, boolean doMediaCheck)
    {
        String q = CardText.comparableText(question);
        String a = CardText.comparableText(answer);
        if (subjectId == null) subjectId = QuerySet.ALL_SUBJECTS;
        for (Integer id : getCardIdsBySubject(subjectId))
        {
            try
            {
                if (StringUtils.equals(q, getQuestion(id).getTextShort())
                        && StringUtils.equals(a, getAnswer(id).getTextShort()))
                {
                    Card card = getCard(id);
                    if (!doMediaCheck || mediaBean == null || sameMedia(mediaBean, card))
                    {
                        return id;
                    }
                }
            }
            catch (Exception e)
            {
                throw new DataAccessException("Cannot find card.", e);
            }
        }
        return null;
    }

    /**
     * Media match only when each type has the same count on both sides and the accessors then
     * report matching content for images, audio and video.
     */
    private boolean sameMedia(CardMediaBean mediaBean, Card card)
    {
        boolean sameMedia = false;
        List<Integer> imageIds = card.getImageIds();
        List<Integer> audioIds = card.getAudioIds();
        List<Integer> videoIds = card.getVideoIds();
        // there must be the same number of media for each type at least
        boolean sameImageSize = imageIds.size() == mediaBean.getImageIds().size();
        boolean sameAudioSize = audioIds.size() == mediaBean.getAudioIds().size();
        boolean sameVideoSize = videoIds.size() == mediaBean.getVideoIds().size();
        // images are compared by their small bytes
        BaseMediaContainerAccessor imageInfo = new BaseMediaContainerAccessor(this, card)
        {
            @Override
            public MediaContainer fetchContainer(CardDaoImpl dao, Integer cardId, Integer id)
            {
                return dao.getImage(id);
            }

            @Override
            public byte[] getBytes(MediaContainer container)
            {
                return ((ImageContainer) container).getSmallBytes();
            }
        };
        BaseMediaContainerAccessor audioInfo = new BaseMediaContainerAccessor(this, card)
        {
            @Override
            public MediaContainer fetchContainer(CardDaoImpl dao, Integer cardId, Integer id)
            {
                return dao.getAudio(cardId, id);
            }
        };
        BaseMediaContainerAccessor videoInfo = new BaseMediaContainerAccessor(this, card)
        {
            @Override
            public MediaContainer fetchContainer(CardDaoImpl dao, Integer cardId, Integer id)
            {
                return dao.getVideo(cardId, id);
            }
        };
        if (sameImageSize && sameAudioSize && sameVideoSize)
        {
            sameMedia = imageInfo.matches(imageIds) && audioInfo.matches(audioIds) && videoInfo.matches(videoIds);
        }
        return sameMedia;
    }

    // /////////////////////////////////////////////////////////////////////////
    // MEDIA METHODS
    // /////////////////////////////////////////////////////////////////////////

    public List<Integer> getCardPictureIds(Integer cardId)
    {
        // Waits for initialization before reading; getPictureIds itself does not wait, and
        // loadCard and readCardRows call it directly.
        waitForInitialization();
        return getPictureIds(cardId);
    }

    /**
     * Picture ids of the card in the order the table returns them; empty when the card has none.
     */
    private List<Integer> getPictureIds(Integer cardId)
    {
        List<Integer> pictureIds = new ArrayList<Integer>();
        QuietResultSet rs = null;
        try
        {
            rs = query("SELECT pictureid FROM picture_" + userId + " WHERE cardid = " + cardId);
            while (rs.next())
            {
                pictureIds.add(rs.getInt("pictureid"));
            }
        }
        catch (DataAccessException e)
        {
            throw new DataAccessException("Cannot get card images.", e);
        }
        finally
        {
            JdbcUtils.close(rs);
        }
        return pictureIds;
    }

    /**
     * Builds an image from the picture row's size and the two files written by storeImage, the
     * original under imageDao's prefix and the small copy under its small prefix. Missing files
     * and read errors are reported as one DataAccessException naming the picture.
     */
    public ImageContainer loadImage(Integer pictureId)
    {
        ImageContainer image = null;
        QuietResultSet rs = null;
        try
        {
            waitForInitialization();
            rs = query("SELECT * FROM picture_" + userId + " WHERE pictureid = " + pictureId);
            if (!rs.next())
            {
                throw new DataAccessException("Cannot get image. No object with object id " + pictureId + " in table picture_" + userId);
            }

            int largeWidth = rs.getInt("largewidth");
            int largeHeight = rs.getInt("largeheight");

            try
            {
                Integer cardId = rs.getInt("cardid");
                byte[] originalBytes = readMediaFile(cardId, pictureId, imageDao.getPrefix(), "");
                byte[] smallBytes = readMediaFile(cardId, pictureId, imageDao.getPrefixSmall(), "");
                image = new ImageContainer(originalBytes, largeWidth, largeHeight, smallBytes);
            }
            catch (Exception e)
            {
                throw new DataAccessException("Cannot get image. " + "Perhabs lob files are missing. Object id " + pictureId + ", table picture_" + userId);
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }

        return image;
    }

    /**
     * Reads the whole file with one channel read into an array of the file's size; a shorter read
     * raises an error. An OutOfMemoryError is logged and null is returned.
     */
    private byte[] readMediaFile(Integer cardId, Integer pictureId, String prefix, String suffix)
    {
        FileInputStream mediaFileInputStream = null;
        FileChannel mediaFileChannel = null;
        byte[] bytes = null;
        try
        {
            File imageFile = imageDao.getFile(cardId, pictureId, prefix, suffix);
            mediaFileInputStream = new FileInputStream(imageFile);
            mediaFileChannel = mediaFileInputStream.getChannel();

            int size = (int) mediaFileChannel.size();
            bytes = new byte[size];
            if (size != mediaFileChannel.read(ByteBuffer.wrap(bytes)))
            {
                throw new DataAccessException("Couldn't read complete file: " + imageFile.getName());
            }

        }
        catch (IOException e)
        {
            throw new DataAccessException("Couldn't read media", e);
        }
        catch (OutOfMemoryError e)
        {
            logger.error("Couldn't read media.", e);
        }
        finally
        {
            IoUtils.close(mediaFileChannel);
            IoUtils.close(mediaFileInputStream);
        }
        return bytes;
    }

    public Subject getSubjectById(Integer id)
    {
        // Visible subjects only, unlike getSubject.
        return subjects.get(id);
    }

    /**
     * Case-insensitive match among visible subjects; the first match wins and null means none.
     */
    public Subject getSubjectByName(String name)
    {
        for (Subject subject : subjects.values())
        {
            if (subject.getName().equalsIgnoreCase(name))
            {
                return subject;
            }
        }
        return null;
    }

    /**
     * Case-insensitive uuid match among visible subjects; a null uuid returns null without
     * scanning.
     */
    public Subject getSubjectByUuid(String uuid)
    {
        if (uuid != null)
        {
            for (Subject subject : subjects.values())
            {
                if (uuid.equalsIgnoreCase(subject.getUuid()))
                {
                    return subject;
                }
            }
        }
        return null;
    }

    /**
     * Runs the query plainly when params is null and as a prepared statement otherwise, and builds
     * a subject from the first row; null when there is none.
     */
    private Subject loadSubject(String sql, Object[] params)
    {
        QuietResultSet rs = null;
        try
        {
            rs = params == null ? query(sql) : preparedQuery(sql, params);
            if (!rs.next())
            {
                return null;
            }
            int subjectId = rs.getInt("subjectId");
            return new Subject(subjectId, rs.getString("name"), rs.getString("virtualkeyboardlangcode"), rs.getString("uuid"),
                    rs.getTimestamp("modified_on"));
        }
        finally
        {
            JdbcUtils.close(rs);
        }
    }

    /**
     * Reads the table, so hidden subjects are found as well.
     */
    public Subject loadSubjectByUuid(String uuid)
    {
        if (uuid != null)
        {
            return loadSubject("SELECT * FROM subject_" + userId + " WHERE uuid = ?", new Object[] { uuid });
        }
        return null;
    }

    /**
     * Marks the subject visible and reloads the map so that it shows up in the lookups; the
     * modified date is only set on the object, the UPDATE writes the visible flag alone.
     */
    public void setSubjectVisible(Subject subject)
    {
        if (subject.getModifiedOn() == null)
        {
            subject.setModifiedOn(new Timestamp(new Date().getTime()));
        }
        Object[] params = new Object[] {
                subject.getId()
        };
        try
        {
            waitForInitialization();
            update("UPDATE subject_" + userId + " SET visible = true WHERE subjectId = ?", params);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot update subject", e);
        }
        subjects = loadSubjects(userId);
    }

    /**
     * Deletes hidden subject rows; their cards are not touched here.
     */
    public void deleteHiddenSubjects()
    {
        try
        {
            waitForInitialization();
            executeDelete("DELETE FROM subject_" + userId + " WHERE visible = false");
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot update subject", e);
        }
        subjects = loadSubjects(userId);
    }

    /** Adds the initial subject and makes it the last used one. */
    public void setInitialSubject()
    {
        // The subject name comes from the message bundle for the configured locale, and the new
        // subject becomes the user's last used one.
        ResourceBundle bundle = ResourceBundle.getBundle(
                "de.obviza.v2.text.messages", LocalConfig.getInstance().getLocale(), Thread.currentThread().getContextClassLoader());
        Integer subjectId = addSubject(bundle.getString("setup.value.initialSubject"));
        user.getSetting().setLastUsedSubjectId(subjectId);
    }

    /**
     * Takes the next subject id and inserts the subject as visible and synced.
     */
    public Integer addSubject(String name)
    {
        try
        {
            waitForInitialization();
            Subject subject = new Subject(Integer.valueOf(nextId("subject_" + userId)), name);
            return insertSubject(subject, true, true);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot add subject.", e);
        }
    }

    /**
     * With createId false the subject keeps the id already set on it.
     */
    public Integer addSubject(Subject subject, boolean sync, boolean visible, boolean createId)
    {
        try
        {
            waitForInitialization();
            if (createId) subject.setId(nextId("subject_" + userId));
            return insertSubject(subject, sync, visible);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot add subject.", e);
        }
    }

    /**
     * Writes name, keyboard code, uuid and modified date. With sync enabled a subject without uuid
     * gets one here. syncSubject stamps the current time and notifies the sync service after the
     * write; without it an existing modified date is kept and only a missing one is filled.
     */
    public void saveSubject(Subject subject, boolean syncSubject)
    {
        if (syncService.isSyncEnabled() && subject.getUuid() == null)
        {
            subject.setUuid(SyncService.generateClientId());
        }
        if (syncSubject)
        {
            subject.setModifiedOn(new Timestamp(new Date().getTime()));
        }
        else if (subject.getModifiedOn() == null)
        {
            subject.setModifiedOn(new Timestamp(new Date().getTime()));
        }
        Object[] params = new Object[] {
                subject.getName(),
                subject.getVirtualKeyboardLanguageCode(),
                subject.getUuid(),
                subject.getModifiedOn(),
                subject.getId()
        };
        if (logger.isInfoEnabled())
        {
            logger.info("Save subject: " + subject.getName() + " " + subject.getId());
        }
        try
        {
            waitForInitialization();
            update("UPDATE subject_" + userId + " SET name = ?, virtualkeyboardlangcode = ?, uuid = ?, modified_on = ? WHERE subjectId = ?", params);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot update subject", e);
        }
        if (syncSubject)
        {
            syncService.onSubjectChanged(subject);
        }
    }

    /**
     * Inserts the row with id, name and visibility, then lets saveSubject write the remaining
     * columns; only a visible subject enters the map, matching loadSubjects.
     */
    private Integer insertSubject(Subject subject, boolean syncSubject, boolean visible)
    {
        Object[] params = new Object[] {
                subject.getId(),
                subject.getName(),
                visible
        };
        try
        {
            waitForInitialization();
            insert("subject_" + userId, "subjectid, name, visible", params);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot insert subject", e);
        }
        saveSubject(subject, syncSubject);
        if (visible)
        {
            subjects.put(subject.getId(), subject);
        }
        return subject.getId();
    }

    /**
     * The new name must not belong to another visible subject, compared without case; a change of
     * case of the subject's own name is allowed. Example: 'French' to 'french' succeeds, to
     * 'Spanish' fails when another subject already has that name. Returns true only when the name
     * was saved.
     */
    public boolean renameSubject(Integer subjectId, String name)
    {
        boolean result = false;
        Subject subject = getSubject(subjectId);
        if (subject != null && (getSubjectByName(name) == null || name.equalsIgnoreCase(subject.getName())))
        {
            subject.setName(name);
            saveSubject(subject, true);
            result = true;
        }
        return result;
    }

    /**
     * Deletes every card of the subject through deleteCard, then the subject row, and last removes
     * it from the map. Progress is shown only for more than 9 cards. The subject is fetched before
     * its row goes so that the sync service can be told about it.
     */
    public void deleteSubject(Integer subjectId, boolean syncDelete)
    {

        List<Integer> subjectCardIds;
        try
        {
            subjectCardIds = getCardIdsBySubject(subjectId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot delete subject");
        }

        LoadingProgress p = LoadingProgress.getInstance();
        p.start("progress.delete.title", "progress.delete.card", subjectCardIds.size() > 9);

        p.setLoadingStageMaxStep(subjectCardIds.size());
        int step = 0;
        p.setLoadingStageStep(step);
        for (Integer cardId : subjectCardIds)
        {
            deleteCard(cardId, syncDelete);
            p.setLoadingStageStep(step++);
        }

        Object[] params = new Object[] {
                subjectId
        };
        try
        {
            Subject subject = getSubject(subjectId);
            waitForInitialization();
            delete("DELETE FROM subject_" + userId + " WHERE subjectid = ?", params);
            if (syncDelete)
            {
                syncService.onSubjectDeleted(subject);
            }
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot delete subject", e);
        }
        finally
        {
            p.finish();
        }

        subjects.remove(subjectId);
    }

    /**
     * Removes a card with everything that refers to it: the partner is unlinked and saved, the
     * sync service is told when syncDelete is set, tags are removed, the caches cleared, the card
     * and item_tag rows deleted, each picture unlinked and audio and video deleted. Every
     * exception, including the ApplicationException raised inside, ends in the outer catch, so the
     * method logs and returns.
     */
    public void deleteCard(Integer cardId, boolean syncDelete)
    {
        try
        {
            Object[] params = new Object[] {
                    cardId
            };
            try
            {
                waitForInitialization();
                // The card is read through the cache before anything is deleted; the sync and tag
                // steps need the full card.
                Card card = getCard(cardId);
                Card flippedCard = (Card) card.getFlippedCard();

                if (flippedCard != null)
                {
                    try
                    {
                        // load the full flipped card
                        if (flippedCard.getPhaseNo() == null)
                        {
                            flippedCard = getCard(flippedCard.getId());
                        }
                        // The partner is saved without a partner, so it no longer points at the
                        // card being deleted.
                        setFlippedCard(flippedCard, null);
                    }
                    catch (Exception e)
                    {
                        logger.error("Error save flipped card.", e);
                    }
                }

                if (syncDelete)
                {
                    syncService.onCardDeleted(card);
                }
                databaseContext.getTagDao().removeCardTags(getUser(), card, syncService);
                // Eviction runs before the DELETE: evictCardById goes through getCard, which
                // cannot load the card once its row is gone.
                evictCardById(cardId);
                delete("DELETE FROM card_" + userId + " WHERE cardid = ?", params);
                delete("DELETE FROM item_tag WHERE item_id = ?", params);

                // Picture rows are read after the card row is deleted; unlinkPicture then checks
                // whether other cards' texts still use each picture.
                ResultSet rs = preparedQuery("SELECT pictureid FROM picture_" + userId + " WHERE cardid = ?", params);
                while (rs.next())
                {
                    unlinkPicture(cardId, rs.getInt("pictureid"));
                }

                rs.close();

            }
            catch (DataAccessException e)
            {
                throw new ApplicationException("Cannot delete card or picture", e);
            }
            // delete audio and video data that is linked to that card id
            audioDao.deleteForCard(cardId);
            videoDao.deleteForCard(cardId);
        }
        catch (Exception e)
        {
            logger.warn("Couldn't delete card: " + cardId, e);
        }
    }

    /**
     * The search pattern ends with "&" so that picture 12 does not match text referencing picture
     * 123. If another card's text still uses the picture, the file and row move to that card, or go
     * where that card holds its own. Otherwise both are deleted. The cached image is evicted either way.
     */
    private void unlinkPicture(Integer cardId, Integer pictureId) throws SQLException
    {
        ResultSet rs = query("SELECT cardid FROM card_" + userId + " WHERE (question LIKE '%cardpicture?id=" + pictureId + "&%' "
                + " OR answer LIKE '%cardpicture?id=" + pictureId + "&%' "
                + " OR question_example LIKE '%cardpicture?id=" + pictureId + "&%' "
                + " OR answer_example LIKE '%cardpicture?id=" + pictureId + "&%') "
                + " AND cardid != " + cardId);
        // Only the first card found is considered when several texts still use the picture.
        if (rs.next())
        {
            QuietResultSet otherRow = preparedQuery("SELECT 1 FROM picture_" + userId + " WHERE pictureid = ? AND cardid = ?",
                    new Object[] { pictureId, rs.getInt("cardid") });
            if (otherRow.next())
            {
                // the other card holds its own row and files of the picture: only this card's go
                delete("DELETE FROM picture_" + userId + " WHERE pictureid = ? AND cardid = ?", new Object[] { pictureId, cardId });
                imageDao.deleteFile(cardId, pictureId);
            }
            else
            {
                imageDao.moveFile(cardId, rs.getInt("cardid"), pictureId);
                executeUpdate("UPDATE picture_" + userId + " SET cardid = " + rs.getInt("cardid") + " WHERE pictureid = " + pictureId);
            }
            otherRow.close();
        }
        else
        {
            executeDelete("DELETE FROM picture_" + userId + " WHERE pictureid = " + pictureId);
            imageDao.deleteFile(cardId, pictureId);
        }
        rs.close();
        // remove the image from the cache
        evictImage(pictureId);
    }

    /**
     * Inserts the card and returns it with its new id; data errors are logged and rethrown as
     * ApplicationException.
     */
    public Card addCard(Card card)
    {
        try
        {
            if (isDemoVersion() && getCardIdsBySubject(QuerySet.ALL_SUBJECTS).size() > -1)
            {
                return null;
            }
            return insertCard(card);
        }
        catch (DataAccessException e)
        {
            logger.error("Cannot add item.", e);
            throw new ApplicationException("Cannot add item.", e);
        }
    }

    /**
     * Inserts a row holding only the new id, then fills every column through saveCard with
     * protection overridden, so even a protected card gets its content on creation. A missing
     * creation date becomes now, and the card and its texts are cached under the new id.
     */
    private Card insertCard(Card card)
    {
        Integer cardId;
        try
        {
            waitForInitialization();
            cardId = nextId("card_" + userId);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot add item", e);
        }
        Object[] params = new Object[] {
                cardId
        };
        try
        {
            insert("card_" + userId, "cardid", params);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot update subject", e);
        }

        card.setId(cardId);
        if (card.getCreateDate() == null)
        {
            card.setCreationDate(new Timestamp(new Date().getTime()));
        }
        CardText question = card.getQuestion();
        CardText answer = card.getAnswer();
        CardMediaBean mediaBean = new CardMediaBean(card.getImageIds(), card.getAudioIds(), card
                .getVideoIds());
        saveCard(card, question, answer, mediaBean, true);

        try
        {
            // put question and answer in cache
            if (question != null)
            {
                cacheQuestion(cardId, question);
            }
            if (answer != null)
            {
                cacheAnswer(cardId, answer);
            }
            cacheCardById(cardId, card);
        }
        catch (Exception e)
        {
            throw new ApplicationException("Cannot add item.", e);
        }
        return card;
    }

    /**
     * Brings the card's pictures in line with the given list. Example: with pictures 4 and 7
     * stored and the list [7, 9], picture 9 is written, 7 stays and 4 is unlinked. Errors while
     * unlinking are only logged.
     */
    public void saveImages(Integer cardId, List<Integer> images)
    {
        try
        {
            Map<Integer, Integer> oldPictures = getPictureMap(cardId);

            storeNewImages(cardId, images, oldPictures);

            try
            {
                removeImages(cardId, oldPictures);
            }
            catch (Exception e)
            {
                logger.error("Error delete image.", e);
            }

        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot write images.", e);
        }
    }

    /**
     * Picture ids currently stored for the card, as a map from each id to itself so that
     * storeNewImages can remove the ones still in use.
     */
    private Map<Integer, Integer> getPictureMap(Integer cardId)
    {
        // find old pictures to be deleted later
        waitForInitialization();
        Map<Integer, Integer> oldPictures = new HashMap<Integer, Integer>();
        QuietResultSet rs = null;
        try
        {
            rs = query("SELECT pictureId FROM picture_" + userId + " WHERE cardId = " + cardId);
            while (rs.next())
            {
                Integer pictureId = rs.getInt("pictureId");
                oldPictures.put(pictureId, pictureId);
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }

        return oldPictures;
    }

    /**
     * Every id in the list is removed from oldPictures, stored or not, so what remains afterwards
     * are the pictures the card no longer uses. New pictures come from getImage, normally from the
     * cache filled by addImage. The list is locked while iterated.
     */
    private void storeNewImages(Integer cardId, List<Integer> images, Map<Integer, Integer> oldPictures)
    {
        // only images that are not yet stored for the card are written
        synchronized (images)
        {
            for (Integer pictureId : images)
            {
                if (!oldPictures.containsKey(pictureId))
                {
                    try
                    {
                        ImageContainer container = this.getImage(pictureId);
                        if (container != null)
                        {
                            storeImage(cardId, pictureId, container);
                        }
                    }
                    catch (IOException e)
                    {
                        throw new ApplicationException("Cannot store image to file. pictureid " + pictureId, e);
                    }
                    catch (Exception e)
                    {
                        throw new ApplicationException("Cannot get uploaded image from cache pictureid " + pictureId, e);
                    }
                }
                oldPictures.remove(pictureId);
            }
        }
    }

    /** Stores the image information into the database and the image data into files. */
    private void storeImage(Integer cardId, Integer pictureId, ImageContainer container) throws IOException
    {
        // When the container holds only a path, its bytes are loaded first. The row records the
        // size only; the original and small bytes go to two files named with imageDao's prefixes
        // and the container's suffix.
        if (container.getOriginalBytes() == null && container.getPath() != null)
        {
            ImageContainer loaded = ImageContainerFactory.loadContainer(container.getPath(), true);
            container.setOriginalBytes(loaded.getOriginalBytes());
            container.setSmallBytes(loaded.getSmallBytes());
        }

        Object[] columns = new Object[] {
                pictureId,
                cardId,
                container.getWidth(), container.getHeight()
        };
        insert("picture_" + userId, "pictureid, cardid, largewidth, largeheight", columns);

        imageDao.writeFile(cardId, pictureId, container.getOriginalBytes(), imageDao.getPrefix(), container.getSuffix());
        imageDao.writeFile(cardId, pictureId, container.getSmallBytes(), imageDao.getPrefixSmall(), container.getSuffix());
    }

    /**
     * Each remaining old picture goes through unlinkPicture, which keeps it for another card whose
     * text still uses it.
     */
    private void removeImages(Integer cardId, Map<Integer, Integer> oldPictures) throws SQLException
    {
        for (Integer pictureId : oldPictures.keySet())
        {
            unlinkPicture(cardId, pictureId);
        }
    }

    public void saveCard(Card card, CardText question, CardText answer)
    {
        // Saves without overriding protection.
        saveCard(card, question, answer, false);
    }

    /**
     * Writes the whole card row: the content columns (texts, transcriptions, examples and the ten
     * media slots) only when the card isn't protected or overrideContentProtection is set, the
     * state columns always. The sync hooks and timestamps run first through prepareCardSave and
     * updateModifiedOn, then the row is updated, the tags saved and the card and its texts cached.
     */
    public void saveCard(Card card, CardText question, CardText answer, boolean overrideContentProtection)
    {
        // Если установлена синхронизация, содержимое карточки не является
        // защищенным, а ее идендификатор не определен
        if (syncService.isSyncEnabled() && !card.isProtected() && card.getUuid() == null)
        {
            card.setUuid(SyncService.generateClientId());
        }

        // prepareCardSave must see the row before this update: it checks whether the stored phase
        // is still 0 to set the creation date when a card leaves phase 0.
        prepareCardSave(card);
        updateModifiedOn(card);

        StringBuilder updateQuery = new StringBuilder();
        updateQuery.append("UPDATE card_").append(userId).append(" SET ");

        // the content is written when it is not protected or the protection is overridden
        if (overrideContentProtection || !card.isProtected())
        {
            updateQuery.append("question = ?, answer = ?, ");
            updateQuery.append("question_transcription = ?, question_example = ?, ");
            updateQuery.append("answer_transcription = ?, answer_example = ?, ");
            // Добавляем в запрос поля с медиа переменными
            for (int i = 1; i <= 5; i++)
            {
                updateQuery.append("mediatypeq").append(i).append(" = ?, ");
                updateQuery.append("mediaidq").append(i).append(" = ?, ");
                updateQuery.append("mediatypea").append(i).append(" = ?, ");
                updateQuery.append("mediaida").append(i).append(" = ?, ");
            }
        }

        updateQuery.append("subjectid = ?, swapped = ?, othercardid = ?, creationdate = ?, lastquerydate = ?, phaseno=?, ");
        updateQuery.append("content_provider_id = ?, cdbId = ?, swappable = ?, uuid = ? ");
        updateQuery.append("WHERE cardid = ?");

        CardMediaContainer media = card.getMedia();
        Integer otherCardId = card.getFlippedCard() != null ? card.getFlippedCard().getId() : null;

        Vector<Object> params = new Vector<Object>();

        // Добавляем в параметры записываемое содержимое
        if (overrideContentProtection || !card.isProtected())
        {
            // Parameters follow the placeholders exactly; media slot i is pushed as question type,
            // question id, answer type, answer id, the order the SQL was built in. A null text
            // object writes NULL columns.
            params.add(question == null ? null : question.getText());
            params.add(answer == null ? null : answer.getText());
            params.add(question == null ? null : question.getTranscription());
            params.add(question == null ? null : question.getExample());
            params.add(answer == null ? null : answer.getTranscription());
            params.add(answer == null ? null : answer.getExample());

            // Добавляем в параметры запроса поля с медиа переменными
            for (int i = 0; i < 5; i++)
            {
                params.add(media.getQuestionType(i));
                params.add(media.getQuestionId(i));
                params.add(media.getAnswerType(i));
                params.add(media.getAnswerId(i));
            }
        }

        // Все остальные параметры всегда пишутся в БД
        params.add(card.getSubjectId());
        // The swapped column stores the flipped flag.
        params.add(card.isFlipped());
        params.add(otherCardId);
        params.add(card.getCreateDate());
        params.add(card.getLastQueryDate());
        params.add(card.getPhaseNo());
        params.add(card.getProviderId());
        params.add(card.getCdbId());
        params.add(card.isSwappable());
        params.add(card.getUuid());
        params.add(card.getId());

        try
        {
            waitForInitialization();
            update(updateQuery.toString(), params.toArray());
            syncCard(card);
            cacheCard(card);

            // rewrite cached question and answer
            cacheQuestion(card.getId(), question);
            // A null text is cached as null, which getCardText treats as a miss, so the next read
            // loads it from the table.
            cacheAnswer(card.getId(), answer);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot update Card", e);
        }
    }

    public void saveCard(Card card, CardText question, CardText answer, CardMediaBean mediaBean)
    {
        // Saves without overriding protection, then the media.
        saveCard(card, question, answer, mediaBean, false);
    }

    public void saveCard(Card card, CardText question, CardText answer, CardMediaBean mediaBean, boolean overrideContentProtection)
    {
        // The media bean must not be null; its picture ids and audio and video ids are written
        // after the card row.
        saveCard(card, question, answer, overrideContentProtection);
        // the images and media are saved after the card
        saveImages(card.getId(), mediaBean.getImageIds());
        saveMedia(card, mediaBean);
    }

    private void saveMedia(Card card, CardMediaBean mediaBean)
    {
        // Skipped while the audio and video DAOs are not yet created, as during the upgrade steps;
        // errors are only logged at debug level.
        if (audioDao != null && videoDao != null)
        {
            try
            {
                audioDao.saveMediaIds(card.getId(), mediaBean.getAudioIds());
                videoDao.saveMediaIds(card.getId(), mediaBean.getVideoIds());
            }
            catch (DataAccessException e)
            {
                logger.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * Writes only subject, partner, phase and last query date, leaving the content columns alone,
     * and caches the card. Sync and timestamp hooks run as in saveCard; tags are saved only with
     * withTags.
     */
    public void saveCardState(Card card, boolean withTags)
    {
        waitForInitialization();

        prepareCardSave(card);
        updateModifiedOn(card);
        String updateQuery = "UPDATE card_" + userId + " SET subjectid = ?, othercardid = ?, phaseno = ?, lastquerydate = ? WHERE cardid = ?";
        Integer otherCardId = card.getFlippedCard() != null ? card.getFlippedCard().getId() : null;
        Object[] params = new Object[] {
                card.getSubjectId(),
                otherCardId,
                card.getPhaseNo(),
                card.getLastQueryDate(),
                card.getId()
        };
        update(updateQuery, params);
        // put to cache
        cacheCard(card);

        if (withTags)
        {
            syncCard(card);
        }
    }

    /**
     * The two sync flags are one-shot: each is read, acted on and reset to true, so setting one to
     * false only suppresses the queue entry of the very next save. Example: updateReviewState
     * clears the content flag, its save queues only a state change, and the next save queues both
     * again.
     */
    private void prepareCardSave(BaseCard card)
    {
        if (card.isInsertContentIntoSyncQueue())
        {
            try
            {
                if (false)
                {
                    throw (InterruptedException) null;
                }
                syncService.onCardChanged(card);
            }
            catch (InterruptedException e)
            {
                logger.error("ERROR SYNC.", e);
            }
        }
        card.setInsertContentIntoSyncQueue(true);
        if (card.isInsertStateIntoSyncQueue())
        {
            syncService.onCardStateChanged(card);
        }
        card.setInsertStateIntoSyncQueue(true);

        // set the creation date when the card leaves phase 0
        if (card.getPhaseNo().intValue() != 0)
        {
            // The UPDATE matches only while the stored phase is still 0, i.e. before the new phase
            // is written; if the card already has a creation date, a stored NULL date is left
            // alone. When a row changed, the card in memory gets the same new date.
            int effectedRows = update(
                    "UPDATE " + cardTable
                            + " SET creationdate = NOW()" +
                            " WHERE phaseno = " + 0 +
                            " AND cardid = ?" +
                            (card.getCreateDate() == null ? "" : " AND creationdate IS NOT NULL"),
                    new Object[] { card.getId() });
            if (effectedRows > 0)
            {
                card.setCreationDate(new Timestamp(new Date().getTime()));
            }
        }
    }

    /**
     * The same one-shot rule holds for the two timestamps: content and status dates become now
     * unless the flag was cleared for this save, and both are written at once in their own UPDATE.
     */
    private void updateModifiedOn(BaseCard card)
    {
        if (card.isGenerateContentModifiedOn())
        {
            card.setContentModifiedOn(new Timestamp(new Date().getTime()));
        }
        card.setGenerateContentModifiedOn(true);
        if (card.isGenerateStateModifiedOn())
        {
            card.setStatusModifiedOn(new Timestamp(new Date().getTime()));
        }
        card.setGenerateStateModifiedOn(true);

        Object[] params = new Object[] {
                card.getContentModifiedOn(),
                card.getStatusModifiedOn(),
                card.getId()
        };
        update("UPDATE " + cardTable + " SET content_modified_on = ?, status_modified_on = ? "
                + " WHERE cardid = ?", params);
    }

    public void syncTags(BaseCard card, SyncService syncService)
    {
        // Tags are stored by the tag DAO, which is handed the sync service.
        databaseContext.getTagDao().saveCardTags(card, user, syncService);
    }

    public void syncCard(BaseCard card)
    {
        syncTags(card, syncService);
    }

    // /////////////////////////////////////////////////////////////////////////
    // DUE QUERY METHODS
    // /////////////////////////////////////////////////////////////////////////

    private QuerySet getDueQuerySet(Integer subjectId, Calendar date)
    {
        // Wraps the id in a Subject so that the collection version can build the condition.
        Subject subject = new Subject(subjectId);
        return getDueQuerySet(Lists.newArrayList(subject), date);
    }

    private QuerySet getDueQuerySet(Collection<Subject> subjects, Calendar date)
    {
        return getDueQuerySet(subjects, false, date);
    }

    public int getDueCount(Integer subjectId)
    {
        // Counts cards due by the end of today.
        return getDueCount(subjectId, DateTimeUtils.now());
    }

    public int getDueCount(Integer subjectId, Calendar date)
    {
        // Counts only; no card ids are returned.
        return getDueQuerySet(subjectId, date).getSize();
    }

    public int countNewCards(Integer subjectId)
    {
        // Counts cards in phase 0.
        return countCards(subjectId, 0, false);
    }

    public int countAllSuspendedCards()
    {
        return countSuspendedCards(QuerySet.ALL_SUBJECTS);
    }

    public int countSuspendedCards(Integer subjectId)
    {
        // Counts cards in phase -1.
        return countCards(subjectId, -1, false);
    }

    public int countCardsFromPhase(Integer subjectId, int phaseNo)
    {
        // Counts cards in the given phase or a higher number; with phaseNo 1, phases 0 and -1 are
        // not included.
        return countCards(subjectId, phaseNo, true);
    }

    private int countCards(Integer subjectId, int phaseNo, boolean atLeast)
    {
        return countCardsInSubjects(subjectId.toString(), phaseNo, atLeast);
    }

    /**
     * subjectIds is a comma-separated list put into IN; the text of ALL_SUBJECTS drops the filter.
     * atLeast switches between = and >=.
     */
    public int countCardsInSubjects(String subjectIds, int phaseNo, boolean atLeast)
    {
        int cardCount = 0;
        String countQuery = "SELECT COUNT(*) FROM card_" + userId + " c " + "WHERE c.phaseNo "
                + (atLeast ? ">=" : "=") + phaseNo;
        if (!subjectIds.equals(QuerySet.ALL_SUBJECTS.toString()))
        {
            countQuery = countQuery + " AND subjectid IN (" + subjectIds + ")";
        }
        QuietResultSet rs = null;
        try
        {
            rs = query(countQuery);
            if (rs.next())
            {
                cardCount = rs.getInt(1);
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }
        return cardCount;
    }

    /**
     * Smallest number of days until a card of the subject is due; 999 when it has no cards or none
     * has a known phase. The scan stops at a card due today; an overdue card gives a negative
     * number, which becomes the minimum without stopping the scan. Example: cards due in 5 and 2
     * days give 2.
     */
    public int getNextRecitationDays(Integer subjectId)
    {
        Date currentDate = DateTimeUtils.today().getTime();
        int minDays = 999;
        try
        {
            for (Integer cardId : getCardIdsBySubject(subjectId))
            {
                Card card = getCard(cardId);
                int diff = getDaysUntilDue(card, currentDate);
                if (diff < minDays)
                {
                    minDays = diff;
                    if (diff == 0) return minDays;
                }
            }
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot get next recitation days", e);
        }
        catch (Exception e)
        {
            throw new ApplicationException("Cannot get next recitation days", e);
        }
        return minDays;
    }

    public QuerySet getDueQuerySet(Collection<Subject> subjects, boolean returnCardIds, Calendar date)
    {
        // The condition built from the subjects goes in front of the due test.
        String subject_ids = SqlStringUtils.subjectCondition(subjects);
        return queryDueCards(subject_ids, returnCardIds, date);
    }

    /**
     * A card is due when more than its phase duration, in milliseconds, lies between its last
     * query date, or for never-queried cards in a phase above 0 its creation date, and the very
     * end of the given day. Example: duration 2 and a query at 10:00 on day D: at the end of D+2
     * the gap is 2 days 13:59:59.999, so the card is due; at the end of D+1 it is not. Cards join
     * userphases, so a phase without a row for this user is never due.
     */
    private QuerySet queryDueCards(String subjectIds, boolean queryCardIdInsteadOfCount, Calendar date)
    {
        Date currentDate = date.getTime();
        // The shared formatter is cloned before use because SimpleDateFormat keeps mutable state.
        String currentDateString = ((SimpleDateFormat) dateFormat.clone()).format(currentDate);
        String millisecondsInOneDay = Integer.toString(24 * 60 * 60 * 1000);

        // With card ids requested, each row becomes a DuenessContainer; otherwise a single count
        // is read.
        String countColumn = queryCardIdInsteadOfCount ? "cardId" : "COUNT(*) AS cnt";

        // subjectIds is placed directly between WHERE and the bracket, so it must be empty or end
        // in its own AND.
        String query = "SELECT " + countColumn + " " +
                "FROM card_" + userId + " c " +
                "INNER JOIN userphases p ON c.phaseno = p.PHASEID AND p.USERID = " + userId + " " +
                "WHERE " + subjectIds +
                "(" +
                // cards queried before
                "(" +
                "lastQueryDate IS NOT NULL AND " + "DATEDIFF('MILLISECOND', lastquerydate, TIMESTAMP '" + currentDateString
                + " 23:59:59.999') > CAST(p.duration AS BIGINT) * " + millisecondsInOneDay + ")" +
                " OR " +
                // cards never queried, due from their creation date
                "(" +
                "lastQueryDate IS NULL AND " +
                "phaseno > 0 AND " +
                "creationDate IS NOT NULL AND " +
                "DATEDIFF('MILLISECOND', creationDate, TIMESTAMP '" + currentDateString +
                " 23:59:59.999') > CAST(p.duration AS BIGINT) * " + millisecondsInOneDay + ")" +
                ")";

        QuietResultSet rs = null;
        QuerySet resultSet = new QuerySet();
        try
        {
            rs = query(query);
            if (queryCardIdInsteadOfCount)
            {
                List<DuenessContainer> dassList = new ArrayList<DuenessContainer>();
                while (rs.next())
                {
                    // now get Duenesses
                    DuenessContainer dass = new DuenessContainer(rs.getInt(1), 0.0);
                    // Each container starts at 0.0 and is calculated with the user and the day.
                    dass.calculate(user, currentDate);
                    dassList.add(dass);
                }
                resultSet = new QuerySet(dassList);
            }
            else if (rs.next())
            {
                resultSet.setSize(rs.getInt(1));
            }
        }
        finally
        {
            JdbcUtils.close(rs);
        }

        return resultSet;
    }

    // /////////////////////////////////////////////////////////////////////////
    // IMPORT EXPORT METHODS
    // /////////////////////////////////////////////////////////////////////////

    public ImportSet exportImportSet(User targetUser)
    {
        // create new import set
        OtherUserImportSet is = new OtherUserImportSet(targetUser);

        // Collects every card id of the user into an import set for targetUser, adding each card's
        // subject once as a copy holding id, name and keyboard code; cards without a subject are
        // added without one.
        try
        {
            List<Integer> cardIds = getCardIdsBySubject(QuerySet.ALL_SUBJECTS);
            for (Integer cardId : cardIds)
            {
                ImportableCard card = getCard(cardId);

                Subject cardSubject = getSubject(card);

                // the subject can be null; each subject is added once as a copy
                if (cardSubject != null && !is.getSubjects().containsValue(cardSubject))
                {
                    Subject newSubject = new Subject();
                    newSubject.setId(cardSubject.getId());
                    newSubject.setName(cardSubject.getName());
                    newSubject.setVirtualKeyboardLanguageCode(cardSubject.getVirtualKeyboardLanguageCode());
                    is.addSubject(newSubject);
                }

                // add card id
                is.addCardId(cardId);
            }
            return is;
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot create importset", e);
        }
        catch (Exception e)
        {
            throw new ApplicationException("Cannot create importset", e);
        }
    }

    /**
     * Turns a swappable card around in place: question and answer trade places in the caches and
     * on the card, the media sides are swapped, the flipped flag is set as given, a cdbid changes
     * sign (42 becomes -42), and the card is saved with protection overridden so that the swapped
     * content is written even for protected cards. Non-swappable cards are left unchanged.
     */
    public void applySwap(Card card, CardText question, CardText answer, boolean flipped)
    {
        if (card.isSwappable())
        {
            CardText newQuestion = new CardText(answer.getText(), answer.getTranscription(), answer.getExample());
            try
            {
                cacheQuestion(card.getId(), newQuestion);
            }
            catch (Exception e)
            {
                throw new ApplicationException("Cannot put new question into cache", e);
            }
            CardText newAnswer = new CardText(question.getText(), question.getTranscription(), question.getExample());
            try
            {
                cacheAnswer(card.getId(), newAnswer);
            }
            catch (Exception e)
            {
                throw new ApplicationException("Cannot put new answer into cache", e);
            }
            card.setQuestion(newQuestion);
            card.setAnswer(newAnswer);
            CardMediaContainer media = card.getMedia();
            media.swapSides();

            card.setFlipped(flipped);
            if (card.getCdbId() != null)
            {
                card.setCdbId(card.getCdbId() * -1);
            }

            saveCard(card, newQuestion, newAnswer, true);
        }
    }

    /**
     * Refuses cards marked not swappable, reports SWAP_EXISTS when a partner is already linked,
     * and otherwise either adds a swapped copy as a new card and saves the original's state, or
     * swaps the card in place.
     */
    public SwapResult swapCard(Card card, boolean forceCloneCard)
    {
        if (!card.isSwappable())
        {
            return SwapResult.SWAP_NOT_ALLOWED;
        }

        SwapResult result = SwapResult.SWAP_OK;
        if (card.getFlippedCard() == null)
        {
            if (forceCloneCard)
            {
                Card cpCard = CardService.createSwappedCopy(card);
                addCard(cpCard);
                saveCardState(card, false);
            }
            else
            {
                applySwap(card, card.getQuestion(), card.getAnswer(), false);
            }
        }
        else
        {
            result = SwapResult.SWAP_EXISTS;
        }
        return result;
    }

    /**
     * Steps 0 to -1, -1 to 1, and upward from there: 3 becomes 4. isPhaseAfter uses the same
     * order.
     */
    protected void incrementPhase(Card card)
    {
        card.setPhaseNo(card.getPhaseNo() == 0 ? -1 : (card.getPhaseNo() == -1 ? 1 : (card
                .getPhaseNo() + 1)));
    }

    /**
     * A wrong answer moves one phase down but not below 1; goToStart and phases 1, 0 and -1 all
     * land on 1. Example: 4 becomes 3, 1 stays 1.
     */
    protected void decrementPhase(Card card, boolean goToStart)
    {
        card.setPhaseNo(!goToStart && card.getPhaseNo() > 1 ? card.getPhaseNo() - 1 : 1);
    }

    /**
     * Applies the result of an answer: a correct one raises the phase unless skipIncrement, a
     * wrong one lowers it unless skipDecrement. Only when the phase changed is the query date set
     * and the state saved, queuing the state change but not the content.
     */
    public void updateReviewState(Card card, Date currentTime, boolean skipIncrement, boolean skipDecrement, boolean correct)
    {
        boolean updated = false;
        if (correct)
        {
            if (!skipIncrement)
            {
                incrementPhase(card);
                updated = true;
            }
        }
        else
        {
            if (!skipDecrement)
            {
                decrementPhase(card, user.getSetting().isBackToInitialPhase());
                updated = true;
            }
        }
        if (updated)
        {
            CardDateHelper.setQueryDate(card, currentTime);
            // we only update the phase and lastqueryDate as both can have changed
            card.setInsertContentIntoSyncQueue(false);
            saveCardState(card, false);
        }
    }

    public List<CardSortContainer> getSortContainers(Collection<Integer> subjectIds)
    {
        List<CardSortContainer> allContainers = new ArrayList<CardSortContainer>();
        for (Integer subjectId : subjectIds)
        {
            allContainers.addAll(getSortContainersForSubject(subjectId));
        }
        return allContainers;
    }

    /**
     * Returns one container per card and loads all uncached cards of the subject in one bulk pass
     * through cacheCards, so the cards are in the cache afterwards.
     */
    private List<CardSortContainer> getSortContainersForSubject(Integer subjectId)
    {
        List<CardSortContainer> containers = new ArrayList<CardSortContainer>();
        List<Integer> subCardIds = getCardIdsBySubject(subjectId);

        int max = subCardIds.size();
        // create container objects from the cardId's.
        LoadingProgress p = LoadingProgress.getInstance();
        p.startStage("progress.select.card", true);
        p.setLoadingStageMaxStep(max);
        int step = 0;
        p.setLoadingStageStep(step++);
        List<Integer> unloadedIds = new ArrayList<Integer>();
        for (Integer cardId : subCardIds)
        {
            if (cardCache.get(cardId) == null)
            {
                unloadedIds.add(cardId);
            }
            containers.add(new CardSortContainer(cardId));
            p.setLoadingStageStep(step++);
        }
        if (unloadedIds.size() > 0)
        {
            p.startStage("progress.select.cache", true);
            cacheCards(unloadedIds);
        }
        return containers;
    }

    /**
     * Highest phase number among the subject's cards, or among all cards for ALL_SUBJECTS.
     */
    private int getMaxPhase(Integer subjectId)
    {
        int maxPhase = 0;
        String query = "SELECT MAX(phaseNo) FROM card_" + userId + " c ";
        if (!subjectId.equals(QuerySet.ALL_SUBJECTS))
        {
            query += " WHERE subjectid = " + subjectId;
        }
        QuietResultSet rs = null;
        try
        {
            rs = query(query);
            if (rs.next())
            {
                maxPhase = rs.getInt(1);
            }
        }

        finally
        {
            JdbcUtils.close(rs);
        }

        return maxPhase;
    }

    /**
     * For each visible subject a list of counts: index 0 for phase 0, index 1 for phase -1, then
     * phases 1 to maxPhase in order. maxPhase is at least userPhases + 1. Example: userPhases 5
     * and cards up to phase 3 give phases 1 to 6, a list of 8 counts; cards up to phase 7 give 9.
     */
    public Map<Integer, List<Integer>> getStatsMap(int userPhases)
    {
        Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
        for (Subject subject : subjects.values())
        {
            List<Integer> values = new ArrayList<Integer>();
            Integer id = subject.getId();
            values.add(countCards(id, 0, false));
            values.add(countCards(id, -1, false));
            int maxPhase = getMaxPhase(id);
            if (maxPhase <= userPhases)
                maxPhase = userPhases + 1;
            for (int i = 1; i <= maxPhase; i++)
            {
                values.add(countCards(id, i, false));
            }
            map.put(subject.getId(), values);
        }
        return map;
    }

    public Card getCardByCdbId(Integer cdbId)
    {
        // Returns the card with the given cdbid, or null.
        QuietResultSet rs = query("SELECT cardid FROM card_" + userId + " WHERE cdbid = " + cdbId);
        Card result = null;
        if (rs.next())
        {
            result = getCard(rs.getInt("cardid"));
        }
        rs.close();
        return result;
    }

    public List<Card> getCardsInPhase(Integer phase)
    {
        List<Card> result = new Vector<Card>();
        // Every card of the phase is read through the cache.
        QuietResultSet rs = query("SELECT cardid FROM card_" + userId + " WHERE phaseno = " + phase);
        while (rs.next())
        {
            result.add(getCard(rs.getInt("cardid")));
        }
        rs.close();
        return result;
    }

    /**
     * Sets the content on the card and saves it with the given media bean, which also rewrites its
     * pictures and audio and video.
     */
    public void setCardData(Card card, CardText question, CardText answer, Collection<Tag> tags, Integer phase, CardMediaContainer media,
            CardMediaBean mediaBean)
    {
        card.setQuestion(question);
        card.setAnswer(answer);
        card.setTags(tags);
        card.setPhaseNo(phase);
        card.setMedia(media);
        saveCard(card, question, answer, mediaBean);
    }

    /**
     * The card's tags are replaced by the tag objects the target subject's addTag returns for each
     * one; only the state is saved, tags are not written, and the state change is not queued.
     */
    public void moveToSubject(Card card, Subject targetSubject)
    {
        card.setSubjectId(targetSubject.getId());
        // get the new tags
        Collection<Tag> newTags = new ArrayList<Tag>();
        for (Tag tag : card.getTags())
        {
            newTags.add(targetSubject.addTag(tag));
        }
        card.setTags(newTags);
        card.setInsertStateIntoSyncQueue(false);
        saveCardState(card, false);

    }

    public void setCardPhase(Card card, Integer phase)
    {
        // Changes only the phase; the state change is queued, the content change is not.
        card.setPhaseNo(phase);
        card.setInsertContentIntoSyncQueue(false);
        saveCardState(card, false);
    }

    public void importTags(Card card, String tagString)
    {
        // Parses the tag string against the card's subject; with no subject the tags stay as they
        // were. Tags are saved either way.
        Subject subject = getSubject(card);
        if (subject != null)
        {
            card.setTags(TagUtils.parseTags(tagString, subject));
        }
        saveCardState(card, true);
    }

    public void setCardTags(Card card, Collection<Tag> tags)
    {
        // Saves the tags with the state, without queuing a state change.
        card.setTags(tags);
        card.setInsertStateIntoSyncQueue(false);
        saveCardState(card, true);
    }

    public void setFlippedCard(Card card, Card flippedCard)
    {
        // null unlinks the partner; deleteCard does that on the partner of a deleted card.
        card.setFlippedCard(flippedCard);
        card.setInsertStateIntoSyncQueue(false);
        saveCardState(card, false);
    }
    
    /**
     * Does nothing unless log sync is enabled. A log without uuid is new: it gets one and is
     * inserted; otherwise the row with its uuid is updated. uuid is the last parameter, so the
     * same array fits the insert column list and the update's WHERE.
     */
    public void savePracticeLog(PracticeLogItem logItem)
    {
        if (!user.getSetting().isSyncLogsEnabled()) return;
        boolean insert = logItem.getUuid() == null;
        if (insert)
        {
            logItem.setUuid(SyncService.generateClientId());
        }

        Object[] params = new Object[] {
                logItem.getCard_uuid(),
                logItem.getQuestion(),
                logItem.getAnswer(),
                logItem.getPhase(),
                logItem.getQuery_time(),
                logItem.getShow_time(),
                logItem.getUser_answer(),
                logItem.getAnswer_time(),
                logItem.getError(),
                logItem.isAnswer_correct(),
                logItem.getPhase_change(),
                logItem.getParent_uuid(),
                logItem.getUuid()
        };

        if (insert)
        {
            insert("practice_log_" + userId,
                    "card_uuid, question, answer, phase, query_time, show_time, user_answer, answer_time, error, answer_correct, phase_change, parent_uuid, uuid", params);
        }
        else
        {
            StringBuilder query = new StringBuilder()
                .append("UPDATE practice_log_").append(userId)
                .append(" SET ")
                .append("card_uuid = ?, question = ?, answer = ?, phase = ?, query_time = ?, ")
                .append("show_time = ?, user_answer = ?, answer_time = ?, error = ?, ")
                .append("answer_correct = ?, phase_change = ?, parent_uuid = ? ")
                .append(" WHERE uuid = ?");
            update(query.toString(), params);
        }
    }

    /**
     * Phase duration minus the whole days since the last query. Example: duration 7 and a last
     * query 3 days ago give 4; 10 days ago gives -3. Without a phase number or a known phase it
     * returns defaultDays. When CardDateHelper.fixLastQueryDate changes the date of a Card, that
     * state is saved first.
     */
    public int getDaysUntilDue(ImportableCard card, Date currentTime)
    {
        if (card.getPhaseNo() == null)
        {
            return defaultDays;
        }

        Phase p = null;
        try
        {
            p = user.getPhases().get(card.getPhaseNo());
        }
        catch (Exception e)
        {
            logger.error("Cannot get phase.", e);
            return defaultDays;
        }

        if (p == null) return defaultDays;

        int due = p.getDuration();

        if (CardDateHelper.fixLastQueryDate(card) && card instanceof Card)
        {
            try
            {
                saveCardState((Card) card, false);
            }
            catch (Exception e)
            {
                logger.error("Error saving lastQueryDate", e);
            }
        }

        // LocalDate drops the time of day, so a query late yesterday counts as one day ago even
        // early today.
        LocalDate lastQueryDateJoda = new LocalDate(card.getLastQueryDate());
        LocalDate currentDateJoda = new LocalDate(currentTime);
        int overdueDays = Days.daysBetween(lastQueryDateJoda, currentDateJoda).getDays();

        return due - overdueDays;
    }

    public Date getDueDate(ImportableCard card, Date baseDate)
    {
        // baseDate plus the days until due; null when getDaysUntilDue returned defaultDays.
        int daysUntilDue = getDaysUntilDue(card, baseDate);
        if (daysUntilDue != defaultDays)
        {
            return new DateTime(baseDate).plusDays(daysUntilDue).toDate();
        }
        return null;
    }

    public Subject getSubject(ImportableCard card)
    {
        // null when the card has no subject id.
        return card.getSubjectId() == null ? null : getSubject(card.getSubjectId());
    }

    public String getSubjectName(ImportableCard card)
    {
        Subject subject = getSubject(card);
        // Empty string when the card has no subject.
        return subject != null ? subject.getName() : "";
    }

    public String getEscapedSubjectName(ImportableCard card)
    {
        String subjectName = getSubjectName(card);
        // The subject name escaped for HTML.
        return subjectName != null ? StringEscapeUtils.escapeHtml(subjectName) : "";
    }

    /**
     * Replaces all phases of the user: the rows are deleted, and with protect the sync service is
     * told about the old phases; then each phase is inserted, given a uuid when sync is on and it
     * has none, and stamped now when modifyModifiedOn is set. The map is locked while written and
     * becomes the user's phases.
     */
    protected void saveUserPhases(Map<Integer, Phase> phases, boolean protect, boolean modifyModifiedOn)
    {
        delete("DELETE FROM userphases WHERE userid = ?", new Object[] {
                userId
        });

        // Guard against null
        if (protect && syncService != null)
        {
            syncService.onPhasesDeleted(user.getPhases());
        }

        // populate new user phases
        synchronized (phases)
        {
            for (Map.Entry<Integer, Phase> phaseElement : phases.entrySet())
            {
                Integer phaseNum = phaseElement.getKey();
                Phase phase = phaseElement.getValue();
                String uuid = phase.getUuid();
                if (syncService != null && syncService.isSyncEnabled() && uuid == null)
                {
                    uuid = SyncService.generateClientId();
                    phase.setUuid(uuid);
                }
                if (modifyModifiedOn)
                {
                    phase.setModifiedOn(new Timestamp(new Date().getTime()));
                }

                Object[] params = new Object[] {
                        phaseElement.getKey(),
                        userId,
                        phase.getDuration(),
                        uuid,
                        phase.getModifiedOn()
                };
                insert("userphases", "phaseid, userid, duration, uuid, modified_on", params);

                if (protect && syncService != null)
                {
                    syncService.onPhaseChanged(phaseNum, phase, true);
                }
            }
            user.setPhases(phases);
        }
    }

    public void setUserPhases(Map<Integer, Phase> phases, boolean protect, boolean modifyModifiedOn)
    {
        // Waits for initialization and wraps data errors in ApplicationException.
        try
        {
            waitForInitialization();
            saveUserPhases(phases, protect, modifyModifiedOn);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot write default phases", e);
        }
    }

    public Integer getNextMediaId(String mediaTable)
    {
        // Next id from the sequence named by the table.
        try
        {
            waitForInitialization();
            return nextId(mediaTable);
        }
        catch (DataAccessException e)
        {
            throw new ApplicationException("Cannot get next id for media", e);
        }
    }

    /**
     * Cache first; otherwise loaded from the table and cached. A missing card raises from
     * loadCard.
     */
    public Card getCard(Integer cardId)
    {
        Card card = cardCache.get(cardId);
        if (card == null)
        {
            card = loadCard(cardId);
            cardCache.put(cardId, card);
        }
        return card;
    }

    public void cacheCard(Card card)
    {
        cardCache.put(card.getId(), card);
    }

    public void cacheCardById(Integer cardId, Card card)
    {
        cardCache.put(cardId, card);
    }

    /**
     * Drops the card, its texts and every image, audio and video id it lists from the caches.
     */
    public void evictCard(Card card)
    {
        Integer cardId = card.getId();
        cardCache.remove(cardId);
        evictQuestion(cardId);
        evictAnswer(cardId);
        for (Integer imageId : card.getImageIds())
        {
            evictImage(imageId);
        }
        for (Integer audioId : card.getAudioIds())
        {
            evictAudio(audioId);
        }
        for (Integer videoId : card.getVideoIds())
        {
            evictVideo(videoId);
        }
    }

    public void evictCardById(Integer cardId)
    {
        // Goes through getCard, so a card that is not cached is loaded just to be evicted.
        evictCard(getCard(cardId));
    }

    public void evictCards(List<Integer> cardIds)
    {
        for (Integer cardId : cardIds)
        {
            evictCardById(cardId);
        }
    }

    /**
     * A null cached value counts as a miss and triggers a load.
     */
    private CardText getCardText(Map<Integer, CardText> textMap, Integer id, String column)
    {
        CardText text = textMap.get(id);
        if (text == null)
        {
            text = loadCardText(id, column);
            textMap.put(id, text);
        }
        return text;
    }

    public CardText getQuestion(Integer cardId)
    {
        return getCardText(questionCache, cardId, "question");
    }

    public void cacheQuestion(Integer cardId, CardText question)
    {
        questionCache.put(cardId, question);
    }

    public void evictQuestion(Integer cardId)
    {
        questionCache.remove(cardId);
    }

    public CardText getAnswer(Integer cardId)
    {
        return getCardText(answerCache, cardId, "answer");
    }

    public void cacheAnswer(Integer cardId, CardText answer)
    {
        answerCache.put(cardId, answer);
    }

    public void evictAnswer(Integer cardId)
    {
        answerCache.remove(cardId);
    }

    /**
     * Cached image first; otherwise read from the files, and the loaded image is returned without
     * being cached.
     */
    public ImageContainer getImage(Integer imageId)
    {
        ImageContainer image = imageCache.get(imageId);
        if (image == null)
        {
            image = loadImage(imageId);
        }
        return image;
    }

    public Integer addImage(ImageContainer image)
    {
        return addImage(image, 0);
    }

    /**
     * Reserves reserveIdCount extra ids when positive, takes the next picture id and keeps the
     * image in the cache until saveImages writes it; nothing is written to the table here.
     */
    public Integer addImage(ImageContainer image, int reserveIdCount)
    {
        String userTable = "picture_" + user.getId();
        if (reserveIdCount > 0)
            reserveIds(userTable, reserveIdCount);
        Integer imageId = getNextMediaId(userTable);
        cacheImage(imageId, image);
        return imageId;
    }

    public void cacheImage(Integer imageId, ImageContainer image)
    {
        imageCache.put(imageId, image);
    }

    public void evictImage(Integer imageId)
    {
        imageCache.remove(imageId);
    }

    public Integer addAudio(AudioContainer audio)
    {
        // Audio ids come from the picture table's sequence, the one images use.
        String userTable = "picture_" + user.getId();
        Integer audioId = getNextMediaId(userTable);
        cacheAudio(audioId, audio);
        return audioId;
    }

    /**
     * Cached audio first; otherwise the audio DAO reads it, and the result is not cached.
     */
    public AudioContainer getAudio(Integer cardId, Integer audioId)
    {
        AudioContainer audio = audioCache.get(audioId);
        if (audio == null)
        {
            audio = (AudioContainer) audioDao.getContainer(cardId, audioId);
        }
        return audio;
    }

    public void cacheAudio(Integer audioId, AudioContainer audio)
    {
        audioCache.put(audioId, audio);
    }

    public void evictAudio(Integer audioId)
    {
        audioCache.remove(audioId);
    }

    public Integer addVideo(VideoContainer video)
    {
        // Video ids come from the picture sequence as well.
        String userTable = "picture_" + user.getId();
        Integer videoId = getNextMediaId(userTable);
        cacheVideo(videoId, video);
        return videoId;
    }

    public VideoContainer getVideo(Integer cardId, Integer videoId)
    {
        // Cached video first; otherwise the video DAO reads it, and the result is not cached.
        VideoContainer video = videoCache.get(videoId);
        if (video == null)
        {
            video = (VideoContainer) videoDao.getContainer(cardId, videoId);
        }
        return video;
    }

    public void cacheVideo(Integer videoId, VideoContainer video)
    {
        videoCache.put(videoId, video);
    }

    public void evictVideo(Integer videoId)
    {
        videoCache.remove(videoId);
    }

    public SyncService getSyncService()
    {
        return syncService;
    }

    /**
     * Empties all six caches; the subject map is kept.
     */
    public void clearCaches()
    {
        cardCache.clear();
        questionCache.clear();
        answerCache.clear();
        imageCache.clear();
        audioCache.clear();
        videoCache.clear();
    }

    /**
     * The sync service is closed before the caches are cleared and the base store shuts down.
     */
    @Override
    public void shutdown()
    {
        syncService.onSyncClosed();
        clearCaches();
        super.shutdown();
    }

    /**
     * toString gives the short codes 'swap', 'exists' and 'notallowed'.
     */
    public enum SwapResult
    {
        SWAP_OK
        {
            @Override
            public String toString()
            {
                return "swap";
            }
        },
        SWAP_EXISTS
        {
            @Override
            public String toString()
            {
                return "exists";
            }

        },
        SWAP_NOT_ALLOWED
        {
            @Override
            public String toString()
            {
                return "notallowed";
            }

        };
    }

}
