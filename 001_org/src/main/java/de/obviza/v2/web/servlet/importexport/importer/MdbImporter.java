/*
 * Imports users, their subjects, phase durations and flashcards from an Access database file into
 * the application. importUsers first reads every user name and password from the "Benutzer" table,
 * then finds or creates a matching application user for each. For each such user it reopens the
 * file and reads the tables named with that user's name as a suffix: "Optionen_" (only for users
 * it has just created), then "Thema_", then "Karten_". Cards are read through Jackcess first; if
 * the file can't be opened that way, MDB Tools is used, and if that also fails, an empty cached
 * set is used. The card set goes to CardImportHelper and the user is saved; all methods are static
 * and share only the LoadingProgress singleton.
 */
package de.obviza.v2.web.servlet.importexport.importer;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.Database;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.EncodingUtils;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.CardMediaContainer;
import de.obviza.v2.model.CardText;
import de.obviza.v2.model.ImportSet;
import de.obviza.v2.model.Phase;
import de.obviza.v2.model.Subject;
import de.obviza.v2.model.User;
import de.obviza.v2.model.UserData;
import de.obviza.v2.persistence.dao.DataAccessException;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.persistence.dao.UserDaoImpl;
import de.obviza.v2.util.CardDateHelper;
import de.obviza.v2.util.CardTextUtils;
import de.obviza.v2.util.TagUtils;
import de.obviza.v2.util.TextConverter;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.importexport.CachedImportSet;
import de.obviza.v2.web.servlet.importexport.CardData;
import de.obviza.v2.web.servlet.importexport.CardImportHelper;
import de.obviza.v2.web.servlet.importexport.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import mdbtools.libmdb.Catalog;
import mdbtools.libmdb.Data;
import mdbtools.libmdb.Holder;
import mdbtools.libmdb.MdbCatalogEntry;
import mdbtools.libmdb.MdbColumn;
import mdbtools.libmdb.MdbHandle;
import mdbtools.libmdb.MdbTableDef;
import mdbtools.libmdb.Table;
import mdbtools.libmdb.file;
import mdbtools.libmdb.mem;
import mdbtools.publicapi.RandomAccess;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no fields, so each import call depends only on its arguments and on the file it opens.
 */
public class MdbImporter implements Importer {

    private static final Logger logger = LoggerFactory.getLogger(MdbImporter.class);

    /**
     * Does nothing; the static import methods get the database context and file path as arguments
     * instead of from a session.
     */
    public void initialize(SessionBean session) {
    }

    /**
     * Reads the "Benutzer" table through MDB Tools and returns one entry per row. Keys are row
     * positions counted from 0, not ids stored in the file. Each value holds the user name and the
     * password, decoded and then passed through EncodingUtils.encode. If the file can't be opened,
     * the table is missing or a row can't be read, an ApplicationException is thrown; the file is
     * closed in every case once it has been opened.
     */
    public static Map<Integer, UserCredentials> readUserCredentials(String mdbFile) {

        Map<Integer, UserCredentials> userCredentials = new HashMap<Integer, UserCredentials>();

        // Called before each MDB Tools open in this class (here, in importUsers and in
        // importFromAccess97).
        mem.mdb_init();

        RandomAccess accessFile = null;

        try {
            // Opened before the outer try, so the finally that closes it runs only once the file
            // exists; a failed open throws straight out with nothing to close.
            accessFile = new MdbAccessFile(mdbFile);
        } 
        catch (IOException ex) {
            throw new ApplicationException("Couldn't open mdb database " + mdbFile, ex);
        }
        try {
            MdbHandle mdbHandle = null;
            try {
                mdbHandle = file.mdb_open(accessFile);
            } 
            catch (IOException ex) {
                throw new ApplicationException("Couldn't open mdb database " + mdbFile, ex);
            }
            catch(RuntimeException ex) {
                throw new ApplicationException("mdb database is corrupted or not supported format " + mdbFile, ex);
            }
    
            MdbTableDef mdbTableDef = null;
            
            try {
                Catalog.mdb_read_catalog(mdbHandle, 1);
                // Only the first table entry named "Benutzer" is read; the loop stops there.
                for (int i = 0; i < mdbHandle.num_catalog; i++) { 
                    MdbCatalogEntry entry = (MdbCatalogEntry)mdbHandle.catalog.get(i);
                    // object type 1 is a table
                    if ((entry.object_type == 1) && (entry.object_name.equals("Benutzer"))) { 
                        mdbTableDef = Table.mdb_read_table(entry);
                        break;
                    }
                }
                
                if (mdbTableDef == null) {
                    throw new ApplicationException("User table not found.");
                }
                
                // Column definitions must be loaded and the table rewound before columns are bound
                // and rows fetched below.
                Table.mdb_read_columns(mdbTableDef);
                Data.mdb_rewind_table(mdbTableDef);
            }
            catch (IOException ex) {
                throw new ApplicationException("Couldn't read mdb tables ", ex);
            }
            
            int usernameIndex = -1;
            int passwordIndex = -1;
            
            // If the file has columns with the same name, the last one wins. The user name column
            // is required: without it usernameIndex stays -1 and the first fetched row fails on
            // the array access. The password column is optional.
            for (int j = 0; j < mdbTableDef.num_cols; j++) { 
                MdbColumn col = (MdbColumn)mdbTableDef.columns.get(j);
                if (col.name.equals("Benutzer")) {
                    usernameIndex = j;
                }
                else if (col.name.equals("Passwort")) {
                    passwordIndex = j;
                }
            }
            
            try { 
                // One Holder per column. The bind call takes column numbers one higher than the
                // list index, so index j binds to j + 1. Each fetch then refills the string field
                // of every Holder.
                Holder[] boundValues = new Holder[mdbTableDef.num_cols]; 
                
                for (int j = 0; j < mdbTableDef.num_cols; j++) {
                    boundValues[j] = new Holder(); 
        
                    Data.mdb_bind_column(mdbTableDef, j + 1, boundValues[j]); 
                } 

                // Counts rows so that keys run 0, 1, 2, … in fetch order, for example three rows
                // give keys 0, 1 and 2.
                int userId = 0;
                while (Data.mdb_fetch_row(mdbTableDef)) {
                    
                    String userName = boundValues[usernameIndex].s;
                    String pwd = "";
                    
                    // A missing password column or a null cell both give an empty password.
                    if (passwordIndex >= 0) {
                        pwd = StringUtils.defaultString(boundValues[passwordIndex].s);
                    }

                    // decodePassword runs only on non-empty strings; an empty password reaches
                    // EncodingUtils.encode as "".
                    if (pwd.length() > 0) {
                        pwd = decodePassword(pwd);
                    }
                    
                    pwd = EncodingUtils.encode(pwd);
                    
                    userCredentials.put(userId, new UserCredentials(userName, pwd));
                    
                    userId++;
                } 
            }
            catch (IOException ex) {
                throw new ApplicationException("Couldn't read mdb row ", ex);
            }
        }
        finally {
            try {
                accessFile.close();
            } 
            catch (IOException ex) {
                logger.error("Couldn't close mdb database: " + mdbFile, ex);
            }
        }
        
        return userCredentials;
    }
    
    /**
     * Decodes a password stored as groups of three decimal digits.
     * Each group holds 255 minus the byte value; the groups are in reverse order.
     * @param sPwEnc the encoded password
     * @return decoded password
     */
    private static String decodePassword(String sPwEnc) {

        // Each three-digit group becomes one byte, so a six-character input gives a two-byte
        // buffer. The input length must be a multiple of three, or the substring call for the last
        // group goes past the end.
        ByteBuffer pbuf = ByteBuffer.allocate(sPwEnc.length() / 3);

        // Example: "190189" gives groups 190 and 189, which become 255 − 190 = 65 and 255 − 189 =
        // 66. These are written to indexes 1 and 0, giving the bytes 66, 65 and the string "BA".
        for (int i = 0; i < sPwEnc.length(); i += 3) {
            int v = Integer.parseInt(sPwEnc.substring(i, i + 3));
            v = 0xFF - v;
            // The index form of put leaves the buffer position at 0 and the limit at the capacity,
            // so the decode below reads the whole buffer. The index counts down from the end,
            // which reverses the group order.
            pbuf.put(((sPwEnc.length() - i) / 3) - 1, (byte) v);
        }

        // ISO-8859-1 maps each byte value 0–255 to the character with the same code, so every
        // decoded byte becomes exactly one character.
        String pw = Charset.forName("ISO-8859-1").decode(pbuf).toString();
        return pw;
    }
    
    
    /**
     * Runs the whole import for every credential found in the file. For each, it creates or finds
     * the user, reopens the file, and imports durations, subjects and cards before saving that
     * user. Exceptions from the per-user steps are not caught here, so one failing user ends the
     * loop for the rest after the progress is finished.
     */
    public static void importUsers(DatabaseContext databaseContext, String mdbFile) {
        
        // All credentials are read and the file closed before any user is touched, so the per-user
        // steps below open the file afresh.
        Map<Integer, UserCredentials> userCredentials = readUserCredentials(mdbFile);
        
        LoadingProgress progress = LoadingProgress.getInstance();
        // The message bundle is set once for the whole run; titles and status keys below are
        // resolved through it.
        progress.setResourceBundle(ResourceBundle.getBundle("de.obviza.v2.text.messages", 
                LocalConfig.getInstance().getLocale(), 
                Thread.currentThread().getContextClassLoader()));
        
        for(UserCredentials credential: userCredentials.values()) {
        
            try {
                
                String username = credential.getUserName();
                String password = credential.getPassword();
                
                User user = null;
                boolean created = false;
                UserDaoImpl userDao = databaseContext.getUserDao();
                // The user list is read again for every credential, so users created earlier in
                // this loop are found too. Names are compared without case, so "Anna" and "ANNA"
                // map to one user, and only the first of them counts as created.
                for(UserData userData: userDao.getUserDetails()) {
                    Integer userId = userData.getId();
                    if (username.equalsIgnoreCase(userData.getName())) {
                        // user found
                        user = userDao.getUser(userId);
                        break;
                    }
                }
                
                // An empty user name never creates a user. user stays null, so nothing is imported
                // for that row, but the progress title is still set and finished.
                if ((user == null) && (username.length() > 0)) {
                    // create the user if not found
                    user = userDao.createUser(StringUtils.capitalize(username.toLowerCase()), 
                            password, false, 4, false);
                    created = true;
                }
                
                progress.setTitle("progress.import.titleUser", new Object[] {username});
                progress.setStatus("progress.export.prepare", true);
                
                if (user != null) {
                    
                    // init database
                    mem.mdb_init();
                    
                    // open database
                    RandomAccess accessFile = null;
                    MdbHandle mdbHandle = null;
        
                    try {
                        accessFile = new MdbAccessFile(mdbFile);
                    }
                    catch (IOException ex) {
                        throw new ApplicationException("Couldn't open mdb database " + mdbFile, ex);
                    }
                    try {
                        try {
                            mdbHandle = file.mdb_open(accessFile);
            
                            // The catalog is read once here. importPhaseDurations and
                            // importSubjects only scan mdbHandle.catalog and don't read it
                            // themselves, so this call must come first.
                            Catalog.mdb_read_catalog(mdbHandle, 1);
                        }
                        catch (IOException ex) {
                            throw new ApplicationException("Couldn't open mdb database " + mdbFile, ex);
                        }
        
                        // retrieve settings and phase durations
                        if (created) {
                            importPhaseDurations(mdbHandle, user, username);
                        }
                        // retrieve subjects and cards
                        importSubjects(mdbHandle, user, username);
                        // Opens the file again by its path, through Jackcess or MDB Tools, rather
                        // than reusing mdbHandle.
                        ImportSet k1xImportSet = importCardSet(user, mdbFile, username);
                        // null means reading the card table failed partway; an empty set (table
                        // missing) still goes through CardImportHelper.
                        if (k1xImportSet != null) {
                            CardImportHelper cardImportHelper = new CardImportHelper();
                            cardImportHelper.importCards(user, k1xImportSet);
                        
                        }
                        
                        // Saved after subjects and cards are added, whether or not any cards were
                        // found.
                        user.save();
                        
                    }
                    finally {
                        try {
                            accessFile.close();
                        }
                        catch (IOException ex) {
                            logger.error("Couldn't close mdb database " + mdbFile, ex);
                        }
                    }
                       
                }
            }
            finally {
                // Finished once per credential, also when an exception leaves the loop.
                progress.finish();
            }
        }
    }
    
    /**
     * Picks a reader for the card table. The Jackcess reader throws DataAccessException only when
     * it can't open the file, which leads to a second attempt through MDB Tools. An
     * ApplicationException from that attempt is logged and replaced by an empty cached set built
     * from the object cache. May return null when either reader fails while reading rows.
     */
    public static ImportSet importCardSet(User user, String mdbFile, String username) {

        ImportSet k1xImportSet = null;
        CachedImportSet k1xCachedImportSet = null;
        DatabaseContext databaseContext = user.getDatabaseContext();
        
        try {
            // try to import access 2000 database
            k1xImportSet = importFromAccess2000(user, mdbFile, username);
        }
        catch (DataAccessException y) {
            logger.info("Error reading as from Access 2000, trying Access 97. " + y.getMessage());
            try {
            // try to import access 97 database
                k1xImportSet = importFromAccess97(user, mdbFile, username);
            }
            catch (ApplicationException z) {
                logger.warn("Couldn't import mdb file " + mdbFile 
                        + ". Defaulting to what we have in cache.", z);

                // if everything fails, then try to return what we have in our cached import set
                k1xCachedImportSet = new CachedImportSet(databaseContext.getObjectCache());
                k1xImportSet = (ImportSet)k1xCachedImportSet;
            }
        }
        
        return k1xImportSet;
    }
    
    /**
     * Importing from Access 2000 database using Jackcess (not MDB Tools).
     * @param user
     * @param mdbFile
     * @param username
     * @return the imported cards, or null if the card table couldn't be read
     */
    private static ImportSet importFromAccess2000(User user, String mdbFile, String username) {
        
        // Reads the "Karten_" table for the user through Jackcess and turns each row that has both
        // card sides into a card in a CachedImportSet. Subjects are created on first sight of each
        // name.
        Database db = null;
        DatabaseContext databaseContext = user.getDatabaseContext();
        CachedImportSet k1xImportSet = null;
        // Because this constant is true, the row test below always passes.
        final boolean SHOW_SUBJECT_PHASE_STATISTICS = true;
        
        try {
            // The second argument opens the file read-only, so the import never writes to it.
            db = Database.open(new File(mdbFile), true);
        }
        catch (IOException y) {
            // This exception type is what importCardSet catches to try the MDB Tools reader
            // instead.
            throw new DataAccessException("Couldn't open mdb database " 
                    + mdbFile + ". Probably Access 97 database.", y);
        }

        try {
            
            com.healthmarketscience.jackcess.Table mdbCardTable = null;
            
            try {
                // getTable returns null for a missing table, which is handled just below.
                mdbCardTable = db.getTable("Karten_" + username);

                if (mdbCardTable == null) {
                    logger.error("Table not found");
                    // A missing card table gives an empty set rather than null, so the caller
                    // neither falls back nor skips CardImportHelper.
                    k1xImportSet = new CachedImportSet(databaseContext.getObjectCache());
                    return k1xImportSet;
                }
            }
            catch (IOException e1) {
                logger.error("Couldn't read mdb row.", e1);
                return null;
            }
            
            String subjectColumn = null;
            String questionColumn = null;
            String answerColumn = null;
            String categoryColumn = null;
            String dateOfInputColumn = null;
            String phaseColumn = null;
            String letzteAbfrageColumn = null;
            String naechsteAbfrageColumn = null;
            String amTagDerEntstehungSchonAbgefragtColumn = null;
            
            // Maps German, Spanish or English column names to card fields; other columns are
            // ignored. If a file has two names for the same field, the later column wins, and a
            // field with no column keeps a null name.
            List<Column> mdbColumns = mdbCardTable.getColumns();
            for (Column column : mdbColumns) {
                if (column.getName().equals("Thema") || column.getName().equals("Asignatura") 
                        || column.getName().equals("Subject")) {
                    subjectColumn = column.getName();
                }
                else if (column.getName().equals("Frage") || column.getName().equals("Pregunta") 
                        || column.getName().equals("Question")) {
                    questionColumn = column.getName();
                }
                else if (column.getName().equals("Antwort") || column.getName().equals("Respuesta") 
                        || column.getName().equals("Answer")) {
                    answerColumn = column.getName();
                }
                else if (column.getName().equals("ZusatzAngabe") || column.getName().equals("DatosAdicionales") 
                        || column.getName().equals("Category")) {
                    categoryColumn = column.getName();
                }
                else if (column.getName().equals("Entstehung") || column.getName().equals("Creado") 
                        || column.getName().equals("DateOfInput")) {
                    dateOfInputColumn = column.getName();
                }
                else if (column.getName().equals("Phase") || column.getName().equals("Fase") 
                        || column.getName().equals("Phase")) {
                    phaseColumn = column.getName();
                }
                else if (column.getName().equals("LetzteAbfrage")) {
                    letzteAbfrageColumn = column.getName();
                }
                else if (column.getName().equals("NaechsteAbfrage")) {
                    naechsteAbfrageColumn = column.getName();
                }
                else if (column.getName().equals("AmTagDerEntstehungSchonAbgefragt")) { 
                    amTagDerEntstehungSchonAbgefragtColumn = column.getName();
                }
            }
            
            // Built fresh here, so an early return above never hands back a partly filled set.
            k1xImportSet = new CachedImportSet(databaseContext.getObjectCache());
            // Subject ids are assigned from this number upward in order of first appearance. For
            // example, rows with subjects "Math", "Bio", "Math" get ids 10000000, 10000001 and
            // 10000000 again.
            int subjectId = 10000000;
            
            Map<String, Integer> subjectsMap = new HashMap<String, Integer>();
            
            Map<String, Object> rowData = null;
            try {
                int phase = 0;
                int cardNumber = 0;

                CardDateHelper cardDateHelper = new CardDateHelper();

                while ((rowData = mdbCardTable.getNextRow()) != null) {
                    
                    // Boolean.TRUE.equals treats a null cell as false.
                    boolean amTagDerEntstehungSchonAbgefragt = Boolean.TRUE.equals(rowData.get(amTagDerEntstehungSchonAbgefragtColumn));
                    
                    // Because the flag is true, every row is processed regardless of the
                    // AmTagDerEntstehungSchonAbgefragt value. That value is still read
                    // for each row.
                    if (SHOW_SUBJECT_PHASE_STATISTICS || !amTagDerEntstehungSchonAbgefragt) {
                        
                        // A null subject becomes "", which still forms a subject of its own.
                        String subject = StringUtils.defaultString((String) rowData.get(subjectColumn));
                        
                        String category = "";
                        if (categoryColumn != null) {
                            category = StringUtils.defaultString((String) rowData.get(categoryColumn));
                        }
                        
                        // A leading marker sets the swap flag and is cut off, together with a
                        // following ";" and spaces. For example, "vertauscht; Verbs" becomes swap
                        // = true with category "Verbs", and "swappedNouns" becomes swap = true
                        // with category "Nouns".
                        boolean swapSideA_SideB = false;
                        if (category.startsWith("vertauscht")) {
                            swapSideA_SideB = true;
                            category = category.substring("vertauscht".length());
                        }
                        else if (category.startsWith("swapped")) {
                            swapSideA_SideB = true;
                            category = category.substring("swapped".length());
                        }
                        if (category.startsWith(";")) {
                            category = category.substring(1).trim();
                        }
                        category = category.trim();
                        
                        // A row is skipped when normalizeText leaves either side null; skipped
                        // rows use no card number and create no subject.
                        CardText cardTextA = new CardText(CardTextUtils.normalizeText((String) rowData.get(questionColumn)));
                        CardText cardTextB = new CardText(CardTextUtils.normalizeText((String) rowData.get(answerColumn)));
                        
                        if ((cardTextA.getText() != null) && (cardTextB.getText() != null)) {
                            
                            Object phaseObj = rowData.get(phaseColumn);
                            if (phaseObj != null) {
                                // Jackcess gives this column as a Short, for example 3 gives phase
                                // 3; an empty cell counts as phase 1.
                                phase = (new Integer((Short) phaseObj)).intValue();
                            } 
                            else {
                                phase = 1;
                            }
                            
                            // A phase number with no entry in the user's settings gives a duration
                            // of 0 days.
                            Phase p = ((Phase) user.getSettings().getPhases().get(phase));
                            int nextQueryForDaysOld = 0;
                            if (p != null) {
                                nextQueryForDaysOld = p.getDuration();
                            }
                            
                            Date letzteAbfrageDate = (Date) rowData.get(letzteAbfrageColumn);
                            Date naechsteAbfrageDate = (Date) rowData.get(naechsteAbfrageColumn);
                            
                            // The last-query time is the default. If the helper can compute a
                            // next-query time from the stored date and the phase duration, that
                            // replaces it.
                            Timestamp nextQuery = cardDateHelper.lastQueryTimestamp(letzteAbfrageDate);
                            
                            Timestamp tmp = cardDateHelper.nextQueryTimestamp(naechsteAbfrageDate,
                                    nextQueryForDaysOld);
                            if (tmp != null) {
                                nextQuery = tmp;
                            }
                            
                            Timestamp dateOfCreation = cardDateHelper.creationTimestamp((Date) rowData.get(dateOfInputColumn));
                            
                            Subject k1xsubject = null;
                            // Subjects are matched by exact string, so "Math" and "math" become
                            // two subjects.
                            Integer intSubjectId = subjectsMap.get(subject);
                            if (intSubjectId == null) {
                                intSubjectId = subjectId;
                                subjectsMap.put(subject, intSubjectId);
                                
                                k1xsubject = new Subject(intSubjectId, subject);
                                k1xImportSet.addSubject(k1xsubject);
                                
                                subjectId++;
                            }
                            else {
                                k1xsubject = k1xImportSet.getSubject(intSubjectId);
                            }
                            
                            Collection tags = TagUtils.createTags(category, k1xsubject);
                            
                            List comments = Collections.synchronizedList(new ArrayList());
                            CardMediaContainer mediaContainer = new CardMediaContainer();

                            // Pre-increment numbers the first card 1, and only rows that become
                            // cards are counted.
                            CardData cardData = new CardData(++cardNumber, k1xsubject, swapSideA_SideB, 
                                    null, tags,
                                    phase, nextQuery, dateOfCreation, 
                                    comments, mediaContainer, null);
                            
                            k1xImportSet.addCard(cardData, cardTextA, cardTextB);
                        }
                        
                    } 
                    else {
                        rowData = null;
                    }
                }
                
                // Reached only when every row was read; an IOException skips it and returns null.
                k1xImportSet.complete();
                
            } 
            catch (IOException e1) {
                logger.error("Couldn't read mdb row.", e1);
                // Any partly filled set is dropped; the finally still closes the database.
                return null;
            }
            
        }
        finally {
            try {
                // Throwable is caught so that a failing close neither replaces the value being
                // returned nor hides an exception already in flight.
                db.close();
            }
            catch (Throwable y) {
                logger.error("Couldn't close mdb database: " + mdbFile, y);
            }
        }
        
        return k1xImportSet;
    }

    /**
     * Importing from Access 97 database using MDB Tools.
     * @param user
     * @param mdbFile
     * @param username
     * @return the imported cards, or null if the card table couldn't be read
     */
    private static ImportSet importFromAccess97(User user, String mdbFile, String username) {
        
        // The MDB Tools version of importFromAccess2000. Here every cell arrives as a string,
        // texts go through TextConverter, and dates are parsed with parseDate. Every row becomes a
        // card, with no check that a side is empty.
        DatabaseContext databaseContext = user.getDatabaseContext();
        CachedImportSet k1xImportSet = null;
        
        mem.mdb_init();

        RandomAccess accessFile = null;

        try {
            accessFile = new MdbAccessFile(mdbFile);
        } 
        catch (IOException ex) {
            // The exception type matches the Jackcess reader's open failure. Its catch in
            // importCardSet handles ApplicationException.
            throw new DataAccessException("Couldn't open mdb database " + mdbFile, ex);
        }
        try {
            MdbHandle mdbHandle = null;
            try {
                mdbHandle = file.mdb_open(accessFile);
            } 
            catch (IOException ex) {
                // An open failure here gives an empty set, not an exception. A RuntimeException
                // from mdb_open is not caught in this method.
                logger.error("Couldn't open mdb database: " + mdbFile, ex);
                k1xImportSet = new CachedImportSet(databaseContext.getObjectCache());
                return k1xImportSet;
            }
    
            MdbTableDef mdbTableDef = null;
            try {
                Catalog.mdb_read_catalog(mdbHandle, 1);
                for (int i = 0; i < mdbHandle.num_catalog; i++) { 
                    MdbCatalogEntry entry = (MdbCatalogEntry)mdbHandle.catalog.get(i);
                    // Only the first table named "Karten_" plus the user name is used.
                    if ((entry.object_type == 1) && (entry.object_name.equals("Karten_" + username))) { 
                        mdbTableDef = Table.mdb_read_table(entry);
                        break;
                    }
                }
                
                if (mdbTableDef == null) {
                    logger.error("Table not found");
                    k1xImportSet = new CachedImportSet(databaseContext.getObjectCache());
                    return k1xImportSet;
                }
                
                Table.mdb_read_columns(mdbTableDef);
                Data.mdb_rewind_table(mdbTableDef);
            }
            catch (IOException ex) {
                logger.error("Couldn't read mdb tables.", ex);
                // A catalog or column read failure gives null, which importUsers treats as no
                // cards.
                return null;
            }
            
            // All indexes except the category one are required. Subject, question, answer, phase,
            // date of input, LetzteAbfrage and NaechsteAbfrage are read without a check, so any of
            // them left at -1 fails on the first fetched row.
            int subjectColumn = -1;
            int questionColumn = -1;
            int answerColumn = -1;
            int categoryColumn = -1;
            int dateOfInputColumn = -1;
            int phaseColumn = -1;
            int letzteAbfrageColumn = -1;
            int naechsteAbfrageColumn = -1;
            
            for (int j = 0; j < mdbTableDef.num_cols; j++) { 
                MdbColumn col = (MdbColumn)mdbTableDef.columns.get(j);
                if (col.name.equals("Thema") || col.name.equals("Asignatura") 
                        || col.name.equals("Subject")) {
                    subjectColumn = j;
                }
                else if (col.name.equals("Frage") || col.name.equals("Pregunta") 
                        || col.name.equals("Question")) {
                    questionColumn = j;
                }
                else if (col.name.equals("Antwort") || col.name.equals("Respuesta") 
                        || col.name.equals("Answer")) {
                    answerColumn = j;
                }
                else if (col.name.equals("ZusatzAngabe") || col.name.equals("DatosAdicionales") 
                        || col.name.equals("Category")) {
                    categoryColumn = j;
                }
                else if (col.name.equals("Entstehung") || col.name.equals("Creado") 
                        || col.name.equals("DateOfInput")) {
                    dateOfInputColumn = j;
                }
                else if (col.name.equals("Phase") || col.name.equals("Fase") 
                        || col.name.equals("Phase")) {
                    phaseColumn = j;
                }
                else if (col.name.equals("LetzteAbfrage")) {
                    letzteAbfrageColumn = j;
                }
                else if (col.name.equals("NaechsteAbfrage")) {
                    naechsteAbfrageColumn = j;
                }
            }
            
            k1xImportSet = new CachedImportSet(databaseContext.getObjectCache());
            int subjectId = 10000000;
            
            Map<String, Integer> subjectsMap = new HashMap<String, Integer>();
            
            try {
                
                // The bind call again takes column numbers one higher than the list index; each
                // fetch refills these Holders.
                Holder[] boundValues = new Holder[mdbTableDef.num_cols];
                for (int j = 0; j < mdbTableDef.num_cols; j++) {
                    boundValues[j] = new Holder(); 
        
                    Data.mdb_bind_column(mdbTableDef, j + 1, boundValues[j]); 
                }
                
                int phase = 0;
                int cardNumber = 0;

                CardDateHelper cardDateHelper = new CardDateHelper();

                while (Data.mdb_fetch_row(mdbTableDef))  {
                    
                    // The raw cell goes to convertPlainText as it is, without the null default
                    // used in the Jackcess version.
                    String subject = TextConverter.convertPlainText(boundValues[subjectColumn].s);
                    String category = "";
                    if (categoryColumn >= 0) {
                        // Trimmed before conversion, so a null category cell becomes "".
                        category = TextConverter.convertPlainText(StringUtils.trimToEmpty(boundValues[categoryColumn].s));
                    }
                    
                    boolean swapSideA_SideB = false;
                    if (category.startsWith("vertauscht")) {
                        swapSideA_SideB = true;
                        category = category.substring("vertauscht".length());
                    }
                    else if (category.startsWith("swapped")) {
                        swapSideA_SideB = true;
                        category = category.substring("swapped".length());
                    }
                    if (category.startsWith(";")) {
                        category = category.substring(1).trim();
                    }
                    category = category.trim();
                    
                    // Unlike the Jackcess version, neither side is checked for null, so every
                    // fetched row becomes a card.
                    CardText cardTextA = new CardText(TextConverter.convertCardText(boundValues[questionColumn].s));
                    CardText cardTextB = new CardText(TextConverter.convertCardText(boundValues[answerColumn].s));
                    
                    if (null != boundValues[phaseColumn].s) {
                        // The cell must hold a whole number in short range, for example "3" gives
                        // phase 3; a null cell counts as phase 1.
                        phase = (new Integer(Short.parseShort(boundValues[phaseColumn].s))).intValue();
                    } 
                    else {
                        phase = 1;
                    }
                    
                    Phase p = ((Phase) user.getSettings().getPhases().get(phase));
                    int nextQueryForDaysOld = 0;
                    if (p != null) {
                        nextQueryForDaysOld = p.getDuration();
                    }
                    
                    // Here the last-query time comes straight from parseDate, not through
                    // CardDateHelper. It is replaced when the helper returns a next-query time
                    // from the parsed next date and the phase duration.
                    Timestamp nextQuery = parseDate(boundValues[letzteAbfrageColumn].s);
                    Timestamp tmp =  cardDateHelper.nextQueryTimestamp(parseDate(boundValues[naechsteAbfrageColumn].s),
                            nextQueryForDaysOld);
                    if (tmp != null) {
                        nextQuery = tmp;
                    }
                    
                    // An empty or unparseable creation cell leaves dateOfCreation null.
                    Timestamp dateOfCreation = parseDate(boundValues[dateOfInputColumn].s);
                    
                    // Same id numbering as in the Jackcess version: ids count up from 10000000 per
                    // new exact subject string.
                    Subject k1xsubject = null;
                    Integer intSubjectId = subjectsMap.get(subject);
                    if (intSubjectId == null) {
                        intSubjectId = subjectId;
                        subjectsMap.put(subject, intSubjectId);
                        
                        k1xsubject = new Subject(intSubjectId, subject);
                        k1xImportSet.addSubject(k1xsubject);
                        
                        subjectId++;
                    }
                    else {
                        k1xsubject = k1xImportSet.getSubject(intSubjectId);
                    }
                    
                    Collection tags = TagUtils.createTags(category, k1xsubject);
                    
                    List comments = Collections.synchronizedList(new ArrayList());
                    CardMediaContainer mediaContainer = new CardMediaContainer();

                    // Every row gets a number, starting at 1, since no row is skipped here.
                    CardData cardData = new CardData(++cardNumber, k1xsubject, swapSideA_SideB, 
                            null, tags,
                            phase, nextQuery, dateOfCreation, 
                            comments, mediaContainer, null);
                    
                    k1xImportSet.addCard(cardData, cardTextA, cardTextB);
                }

                // Runs only when all rows were fetched without an IOException.
                k1xImportSet.complete();
                
            } 
            catch (IOException ex) { 
                logger.error("Couldn't read mdb row.", ex);
                return null;
            }
            
        }
        finally {
            try {
                // Runs on every return path after the file has been opened, including the early
                // returns with an empty set or null.
                accessFile.close();
            } 
            catch (IOException ex) {
                logger.error("Couldn't close mdb database: " + mdbFile, ex);
            }
        }
        
        return k1xImportSet;
    }
    
    /**
     * A null or empty duration leaves the phase unchanged. A non-empty one must be an integer
     * string, and phase must be non-null for it to be stored.
     */
    private static void setPhaseDuration(Phase phase, String duration) {
        if (StringUtils.isNotEmpty(duration)) {
            phase.setDuration(Integer.valueOf(duration));
        }
    }
    
    /**
     * Returns null for a null, empty or unparseable string; parse failures are only logged.
     */
    private static Timestamp parseDate(String fromDate) {
        
        Timestamp timeStamp = null;
        
        if (StringUtils.isNotEmpty(fromDate)) {
            try {
                // Uses the US short date style, which reads the month before the day. A new
                // formatter is made on each call, so no DateFormat instance, which is not
                // thread-safe, is shared.
                java.util.Date date = DateFormat.getDateInstance(
                        DateFormat.SHORT, Locale.US).parse(fromDate);
                timeStamp = new Timestamp(date.getTime());
            } 
            catch (ParseException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return timeStamp;
    }
    
    /**
     * Creates a subject for each valid row of the user's "Thema_" table that the user doesn't have
     * yet. It relies on the catalog already read in importUsers.
     */
    private static void importSubjects(MdbHandle mdbHandle, User user, String username) {

        MdbTableDef mdbTableDef = null;
        try {
            // Keeps the name of the last catalog entry visited, only for the error message when
            // the table isn't found.
            String last = null;
            for (int i = 0; i < mdbHandle.num_catalog; i++) { 
                MdbCatalogEntry entry = (MdbCatalogEntry)mdbHandle.catalog.get(i);
                last = entry.object_name;
                if ((entry.object_type == 1) && (entry.object_name.equals("Thema_" + username))) { 
                    mdbTableDef = Table.mdb_read_table(entry);
                    break;
                }
            }
            
            if (mdbTableDef == null) {
                // Not caught in this method; it leaves importSubjects and importUsers.
                throw new ApplicationException("Table not found: " + last);
            }
            
            Table.mdb_read_columns(mdbTableDef);
            Data.mdb_rewind_table(mdbTableDef);
        } 
        catch (IOException ex) {
            // A read failure here skips the subject import but lets importUsers go on to the
            // cards.
            logger.error("Couldn't read tables: " + mdbHandle.f.filename, ex);
            return;
        }

        // The subject column is required. If no column matches, the index stays -1 and the first
        // fetched row fails on the array access.
        int columnIndex = -1; // subject column
        for (int j = 0; j < mdbTableDef.num_cols; j++) { 
            MdbColumn col = (MdbColumn)mdbTableDef.columns.get(j);
            if (col.name.equals("Thema") || col.name.equals("Asignatura") || col.name.equals("Subject")) {
                columnIndex = j;
            }
        }

        try {
            Holder[] boundValues = new Holder[mdbTableDef.num_cols]; 
            
            for (int j = 0; j < mdbTableDef.num_cols; j++) {
                boundValues[j] = new Holder(); 
    
                Data.mdb_bind_column(mdbTableDef, j + 1, boundValues[j]); 
            } 

            while (Data.mdb_fetch_row(mdbTableDef))  {
                String subject = boundValues[columnIndex].s;
                
                // Skips blank names and the fixed strings tested here. They are only logged, not
                // created.
                if (!StringUtils.isNotBlank(subject) 
                        || subject.startsWith("BELIEBIGE F") 
                        || subject.endsWith("ADE LAS ASIGNATURAS QUE DESEES")
                        || subject.equals("ADD ANY SUBJECT YOURSELF")) {
                    logger.warn("Invalid subject: {} (ignored).", subject);
                }
                else {
                    
                    // don't insert a doubled subjects
                    if (user.getCardDao().findSubject(subject) == null) {
                        user.getCardDao().createSubject(subject);
                    }
                }
            } 
        } 
        catch (IOException ex) { 
            logger.error("Couldn't read row: " + mdbHandle.f.filename, ex);
        }
    }
    
    /**
     * Sets the durations of phases 1–5 from the user's "Optionen_" table and saves the settings.
     * It does nothing when the table is absent.
     */
    private static void importPhaseDurations(MdbHandle mdbHandle, User user, String username) {

        MdbTableDef mdbTableDef = null;
        try {
            for (int i = 0; i < mdbHandle.num_catalog; i++) { 
                MdbCatalogEntry entry = (MdbCatalogEntry)mdbHandle.catalog.get(i);
                if ((entry.object_type == 1) && (entry.object_name.equals("Optionen_" + username))) { 
                    mdbTableDef = Table.mdb_read_table(entry);
                    break;
                }
            }

            // A missing options table is normal here, so it returns without logging.
            if (mdbTableDef == null) {
                // don't import if table not found
                return;
            }
        } 
        catch (IOException ex) {
            logger.error("Couldn't read tables: " + mdbHandle.f.filename, ex);
            return;
        }
        
        // All five columns must exist. Any index left at -1 fails on the first fetched row.
        int phase1Column = -1;
        int phase2Column = -1;
        int phase3Column = -1;
        int phase4Column = -1;
        int phase5Column = -1;

        try {
            // Columns are loaded here rather than during the lookup, and any Exception, not just
            // IOException, ends the import quietly.
            Table.mdb_read_columns(mdbTableDef);
            Data.mdb_rewind_table(mdbTableDef);
            
        } 
        catch (Exception ioe) {
            logger.error("Couldn't read table columns for table: " + mdbTableDef.name, ioe);
            return;
        }

        for (int j = 0; j < mdbTableDef.num_cols; j++) { 
            MdbColumn col = (MdbColumn)mdbTableDef.columns.get(j);
            if (col.name.equals("Phase1")) {
                phase1Column = j;
            }
            else if (col.name.equals("Phase2")) {
                phase2Column = j;
            }
            else if (col.name.equals("Phase3")) {
                phase3Column = j;
            }
            else if (col.name.equals("Phase4")) {
                phase4Column = j;
            }
            else if (col.name.equals("Phase5")) {
                phase5Column = j;
            }
        }

        try {
            Holder[] boundValues = new Holder[mdbTableDef.num_cols]; 

            for (int j = 0; j < mdbTableDef.num_cols; j++) {
                boundValues[j] = new Holder(); 

                Data.mdb_bind_column(mdbTableDef, j + 1, boundValues[j]); 
            } 

            // Every row overwrites the five durations and saves the settings, so the last row's
            // values are the ones that remain. Each non-empty value must be an integer string,
            // e.g. "7" gives a duration of 7; an empty cell keeps the current duration.
            while (Data.mdb_fetch_row(mdbTableDef))  {
                
                // Each of phases 1–5 must exist in the user's settings for a non-empty cell to be
                // stored.
                Map<Integer, Phase> phases = user.getSettings().getPhases();
                setPhaseDuration(phases.get(1), boundValues[phase1Column].s);
                setPhaseDuration(phases.get(2), boundValues[phase2Column].s);
                setPhaseDuration(phases.get(3), boundValues[phase3Column].s);
                setPhaseDuration(phases.get(4), boundValues[phase4Column].s);
                setPhaseDuration(phases.get(5), boundValues[phase5Column].s);
                
                user.getSettings().save();
            }
        } 
        catch (IOException ioe) {
            logger.error("Couldn't read row " + mdbHandle.f.filename, ioe);
        }    
    }
}
