/*
 * Imports users, their subjects, phase durations and flashcards from an Access mdb file.
 * importUsers drives the process: readCredentials reads the "Benutzer" table through libmdb and
 * decodes each password. For each credential it finds an existing user by case-insensitive name or
 * creates one. It then reopens the file, imports the user's phase durations (only for new users)
 * and subjects, and hands the cards read by importFromMdb to CardImportHelper. importFromMdb reads
 * with Jackcess first and falls back to libmdb when Jackcess cannot open the file; each libmdb
 * open is preceded by mem.mdb_init.
 */
package de.obviza.v2.web.servlet.importexport.importer;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.Database;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.EncodingUtils;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.ImportSet;
import de.obviza.v2.model.Phase;
import de.obviza.v2.model.card.CardMediaContainer;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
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
 * Holds no instance state; apart from the empty prepare, every method is static and reads its
 * input only from the path or handle it is given.
 */
public class MdbImporter implements Importer
{

	private static final Logger logger = LoggerFactory
			.getLogger(MdbImporter.class);

	/**
	 * Has an empty body; the import work is done by the static methods below, not by anything set
	 * up here.
	 */
	public void prepare(SessionBean session)
	{
	}

	/**
	 * Map<br>
	 * Key - id (index) of the user.<br>
	 * Value - user credentials contains a name and a password.<br>
	 * 
	 * @param pathToMdb -
	 *            whole path to the mdb file.
	 * @return not null value, if there are no user credentials in the file -
	 *         empty map
	 */
	public static Map<Integer, UserCredentials> readCredentials(
			String pathToMdb)
	{
		// Keys are row ordinals counted from 0 in fetch order, not ids stored in the file.
		Map<Integer, UserCredentials> result = new HashMap<Integer, UserCredentials>();
		// libmdb is initialised before every open; importUsers and importAccess97 repeat this call
		// before their own opens.
		mem.mdb_init();
		RandomAccess in;
		MdbHandle mdb;

		try
		{
			in = new MdbAccessFile(pathToMdb);
		}
		catch (IOException e)
		{
			throw new ApplicationException("Couldn't open mdb database "
					+ pathToMdb, e);
		}
		// The outer try exists so that the finally block closes the file whether opening, catalog
		// reading or row fetching fails.
		try
		{
			try
			{
				// open mdb file
				mdb = file.mdb_open(in);
			}
			catch (IOException e)
			{
				throw new ApplicationException("Couldn't open mdb database "
						+ pathToMdb, e);
			}
			catch (RuntimeException e)
			{
				// A RuntimeException from mdb_open is reported as a corrupted or unsupported file
				// instead of escaping unwrapped.
				throw new ApplicationException(
						"mdb database is corrupted or not supported format "
								+ pathToMdb, e);
			}
			MdbTableDef table = null;
			try
			{
				// Scans the catalog for an entry with object_type 1 named "Benutzer"; the first
				// match is read and the scan stops.
				Catalog.mdb_read_catalog(mdb, 1);
				for (int i = 0; i < mdb.num_catalog; i++)
				{
					MdbCatalogEntry entry = (MdbCatalogEntry) mdb.catalog
							.get(i);
					if (entry.object_type == 1
							&& entry.object_name.equals("Benutzer"))
					{
						table = Table.mdb_read_table(entry);
						break;
					}
				}
				// Without a user table the ApplicationException leaves the method, but the finally
				// block still closes the file first.
				if (table == null)
				{
					throw new ApplicationException("User table not found.");
				}
				// Columns must be read and the table rewound before columns are bound and rows
				// fetched below.
				Table.mdb_read_columns(table);
				Data.mdb_rewind_table(table);

			}
			catch (IOException e)
			{
				throw new ApplicationException("Couldn't read mdb tables ", e);
			}
			// Both stay -1 when the column is missing; a missing password column leaves every
			// password empty.
			int nameColumn = -1;
			int passColumn = -1;
			for (int i = 0; i < table.num_cols; i++)
			{
				MdbColumn col = (MdbColumn) table.columns.get(i);
				if (col.name.equals("Benutzer"))
				{
					nameColumn = i;
				}
				else if (col.name.equals("Passwort"))
				{
					passColumn = i;
				}
			}
			try
			{
				// Binds one Holder per column; libmdb column numbers start at 1, hence c + 1, and
				// each mdb_fetch_row refills the holders' s fields.
				Holder[] field = new Holder[table.num_cols];
				for (int c = 0; c < table.num_cols; c++)
				{
					field[c] = new Holder();
					Data.mdb_bind_column(table, c + 1, field[c]);
				}
				int row = 0;
				while (Data.mdb_fetch_row(table))
				{
					String userName = field[nameColumn].s;
					String userPass = "";
					if (passColumn >= 0)
					{
						userPass = field[passColumn].s;
					}
					// An empty password is not decoded, because decodePassword expects groups of
					// three digits.
					if (userPass.length() > 0)
					{
						// decode pass
						userPass = decodePassword(userPass);
					}
					// Every password, decoded or empty, goes through convertEncoding before it is
					// stored.
					userPass = EncodingUtils.convertEncoding(userPass);

					// row++ stores the current ordinal as the key and then advances it, so three
					// rows give keys 0, 1 and 2.
					result.put(new Integer(row++), new UserCredentials(
							userName, userPass));
				}
			}
			catch (IOException e)
			{
				throw new ApplicationException("Couldn't read mdb row ", e);
			}
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				logger.error("Couldn't close mdb database: " + pathToMdb, e);
			}
		}
		// The map is empty when the user table has no rows.
		return result;
	}

	/**
	 * The password is stored as a sequence of three-digit numbers in reverse
	 * order, each one being 255 minus the character code.
	 * 
	 * @param pass -
	 *            encoded password
	 * @return decoded password.
	 */
	private static String decodePassword(String pass)
	{
		// One byte per three-digit group, so a 6-character input gives a 2-byte buffer.
		final ByteBuffer bb = ByteBuffer.allocate(pass.length() / 3);
		for (int cursor = 0; cursor < pass.length(); cursor += 3)
		{
			int p = 255 - Integer.parseInt(pass.substring(cursor,
					cursor + 3));
			// The absolute put writes the groups in reverse order. For "190191": cursor 0 gives
			// 255-190=65 at index (6-0)/3-1=1, and cursor 3 gives 255-191=64 at index 0, so the
			// buffer holds 64, 65.
			bb.put((pass.length() - cursor) / 3 - 1, (byte) p);
		}
		// Absolute puts leave the buffer position at 0, so decode reads the whole buffer.
		// ISO-8859-1 maps each byte to one character, turning 64, 65 into "@A".
		return Charset.forName("ISO-8859-1").decode(bb).toString();
	}

	/**
	 * Imports user from mdb file passed to the method.
	 * 
	 * @param context
	 * @param pathToMdb -
	 *            whole path to the mdb file
	 */
	public static void importUsers(DatabaseContext context, String pathToMdb)
	{
		// Credentials are read once up front; the mdb file is then reopened separately for each
		// user that gets imported.
		final Map<Integer, UserCredentials> credentials = MdbImporter
				.readCredentials(pathToMdb);

		// loading progress dialog
		final LoadingProgress progress = LoadingProgress.getInstance();
		// Progress messages use the locale from LocalConfig and are loaded through the thread's
		// context class loader.
		final ResourceBundle bundle = ResourceBundle.getBundle(
				"de.obviza.v2.text.messages",
				LocalConfig.getInstance().getLocale(), Thread
						.currentThread().getContextClassLoader());
		progress.setResourceBundle(bundle);

		// Users are processed in HashMap value order, which need not match the row order in the
		// file.
		for (UserCredentials credential : credentials.values())
		{
			// The finally block hides the progress dialog after every user, even when an exception
			// ends the loop and skips the remaining users.
			try
			{
				final String userName = credential.getUserName();
				final String userPass = credential.getPassword();

				// search if this user already exist
				boolean userNew = false;
				User user = null;
				UserDaoImpl userDao = context.getUserDao();

				// A linear scan over all existing users; the first case-insensitive name match is
				// loaded and reused.
				for (User userDetails : userDao.getUserDetails())
				{
					final Integer userKey = userDetails.getId();
					if (userName.equalsIgnoreCase(userDetails.getName()))
					{
						user = userDao.getUser(userKey);
						break;
					}
				}
				// New names are stored lower-cased with a capital first letter, so "aBC" becomes
				// "Abc". An empty name never creates a user.
				if (user == null && userName.length() > 0)
				{
					// capitalize user name
					user = userDao.createUser(StringUtils
						.capitalize(userName.toLowerCase()), userPass, false, false);
					userNew = true;
				}

				progress.setTitle("progress.import.titleUser",
						new Object[] { userName });
				progress.setStatus("progress.export.prepare", true);

				// user stays null only for an empty name that matched no existing user; nothing is
				// imported for it.
				if (user != null)
				{
					mem.mdb_init();
					RandomAccess in;
					MdbHandle mdb;

					try
					{
						in = new MdbAccessFile(pathToMdb);
					}
					catch (IOException e)
					{
						throw new ApplicationException(
								"Couldn't open mdb database " + pathToMdb, e);
					}
					try
					{
						try
						{
							// open mdb file
							mdb = file.mdb_open(in);
							// The catalog read here is what importPhaseDurations and
							// importSubjects scan; neither of them reads it itself.
							Catalog.mdb_read_catalog(mdb, 1);
						}
						catch (IOException e)
						{
							throw new ApplicationException(
									"Couldn't open mdb database " + pathToMdb, e);
						}

						// Phase durations are taken from the file only for users created in this
						// run, so settings of existing users are kept.
						if (userNew)
						{
							importPhaseDurations(mdb, user, userName);
						}

						// Subjects are added before the cards. A missing "Thema_" table for this
						// name throws ApplicationException out of the loop.
						importSubjects(mdb, user, userName);

						// importFromMdb opens the file again by path with its own reader; it does
						// not use the mdb handle opened above.
						final ImportSet importSet = importFromMdb(user, pathToMdb,
								userName);

						// A null set means the file opened but its card table or rows could not be
						// read; no cards are imported then.
						if (importSet != null)
						{
							new CardImportHelper().importCards(user, importSet);
						}

						// shut down user context
						CardDaoImpl.forUser(user).shutdown();
					}
					finally
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
							logger.error("Couldn't close mdb database "
									+ pathToMdb, e);
						}
					}
				}
			} finally {
				progress.hide();
			}
		}
	}

	/**
	 * Reads the mdb file and returns the cachedCardSet.<br>
	 * 
	 * @param user
	 * @param pathToMdb
	 * @param userName
	 * @return null if the mdb file couldn't be read
	 */
	public static ImportSet importFromMdb(final User user, String pathToMdb,
			String userName)
	{
		// Only a DataAccessException from the Jackcess reader triggers the Access 97 fallback;
		// other exceptions propagate unchanged.
		ImportSet importSet = null;
		try
		{
			importSet = importAccess2000(user, pathToMdb, userName);
		}
		catch (DataAccessException ex)
		{
			logger.info(
				"Error reading as from Access 2000, trying Access 97. " +
				ex.getMessage());

			try
			{
				// An ApplicationException from the fallback gives an empty CachedImportSet rather
				// than null.
				importSet = importAccess97(user, pathToMdb, userName);
			}
			catch (ApplicationException ex2)
			{
				logger.warn(
					"Couldn't import mdb file " + pathToMdb + 
					". Defaulting to what we have in cache.", ex2);
				importSet = new CachedImportSet();
			}
		}
		return importSet;
	}

	/**
	 * Importing Access 2000 files using Jackcess
	 */
	private static ImportSet importAccess2000(User user, String pathToMdb,
		String userName)
	{
		Database mdb;
		try
		{
			// Jackcess opens the file read-only; an IOException here is turned into the
			// DataAccessException that makes importFromMdb retry with libmdb.
			mdb = Database.open(new File(pathToMdb), true);
		}
		catch (IOException e)
		{
			throw new DataAccessException(
				"Couldn't open mdb database " + pathToMdb + ". Probably Access 97 database.",
				e);
		}

		try
		{

			com.healthmarketscience.jackcess.Table table;
			try
			{
				// The card table is named "Karten_" followed by the user name as it appears in the
				// file. A missing table gives an empty set, while a read error gives null.
				table = mdb.getTable("Karten_" + userName);
				/* no card set exists */
				if (table == null)
				{
					logger.error("Table not found");
					return new CachedImportSet();
				}
			}
			catch (IOException e)
			{
				logger.error("Couldn't read mdb row.", e);
				return null;
			}
			String subjectCol = null, 
				questionCol = null, 
				answerCol = null, 
				zusatzCol = null, 
				entstehungCol = null, 
				phaseCol = null, 
				lastAbfrageCol = null, 
				naechsteAbfrageCol = null, 
				amTagEntstehungCol = null;

			// German, Spanish and English column names are recognised; if several columns match
			// the same role, the last one wins.
			List<Column> columns = table.getColumns();
			for(Column col : columns)
			{
				String colName = col.getName();
				if(colName.equals("Thema") 
					|| colName.equals("Asignatura") 
					|| colName.equals("Subject"))
				{
					subjectCol = col.getName();
				}
				else if (colName.equals("Frage") 
					|| colName.equals("Pregunta") || colName.equals("Question"))
				{
					questionCol = col.getName();
				}
				else if (colName.equals("Antwort") 
					|| colName.equals("Respuesta") || colName.equals("Answer"))
				{
					answerCol = col.getName();
				}
				else if (colName.equals("ZusatzAngabe") 
					|| colName.equals("DatosAdicionales") || colName.equals("Category"))
				{
					zusatzCol = col.getName();
				}
				else if (colName.equals("Entstehung") 
					|| colName.equals("Creado") || colName.equals("DateOfInput"))
				{
					entstehungCol = col.getName();
				}
				else if (colName.equals("Phase") 
					|| colName.equals("Fase") || colName.equals("Phase"))
				{
					phaseCol = col.getName();
				}
				else if (colName.equals("LetzteAbfrage"))
				{
					lastAbfrageCol = col.getName();
				}
				else if (colName.equals("NaechsteAbfrage"))
				{
					naechsteAbfrageCol = col.getName();
				}
				else if (colName.equals("AmTagDerEntstehungSchonAbgefragt"))
				{
					amTagEntstehungCol = col.getName();
				}
			}
			
			final CachedImportSet cachedCardSet = new CachedImportSet();
			// Subjects found in the card rows get temporary ids counted up from 10000000.
			// importedSubjects maps each distinct name to its id, so the second new name gets
			// 10000001.
			int subjectIndex = 10000000;
			Map<String, Integer> importedSubjects = new HashMap<String, Integer>();
			try
			{
				int i = 0;
				while(true)
				{
					// getNextRow returns null after the last row, which ends the loop.
					Map<String, Object> row = table.getNextRow();
					if(row == null)
					{
						break;
					}
					// bypass "today entstehung"
					final Boolean amTagEntstehung = (Boolean)row.get(amTagEntstehungCol);
					if (!true && amTagEntstehung) {
						continue;
					}

					// A null subject becomes "", so cards without a subject share one subject with
					// an empty name.
					String subjectName = StringUtils.defaultString((String)row.get(subjectCol));

					String SpecialChars = "";
					if(zusatzCol != null)
					{
						SpecialChars = StringUtils.defaultString((String)row.get(zusatzCol));
					}
					
					// A leading "vertauscht" or "swapped" marks the card as swapped and is removed
					// with a following ";". For example, "vertauscht; Verb" gives swapped true and
					// "Verb", which then feeds the tags.
					boolean swapped = false;
					if (SpecialChars.startsWith("vertauscht"))
					{
						swapped = true;
						SpecialChars = SpecialChars.substring("vertauscht"
								.length());
					}
					else if (SpecialChars.startsWith("swapped"))
					{
						swapped = true;
						SpecialChars = SpecialChars.substring("swapped".length());
					}
					if (SpecialChars.startsWith(";"))
					{
						SpecialChars = SpecialChars.substring(1).trim();
					}
					SpecialChars = SpecialChars.trim();
					/* get card details */
					CardText question = new CardText(
							CardTextUtils.prepareText(
									(String)row.get(questionCol)));
					CardText answer = new CardText(
							CardTextUtils.prepareText(
									(String)row.get(answerCol)));
					/* do not import the card if not question or answer exists */
					if (question.getText() == null || answer.getText() == null)
					{
						continue;
					}
					// Phase is read as a Short and defaults to 1 when empty. A phase missing from
					// the user's phase map gives a duration of 0.
					final Object phaseValue = row.get(phaseCol);
					Integer phase = phaseValue != null ? new Integer(
						((Short)phaseValue).shortValue()) : 1;
					Phase p = ((Phase) user.getPhases().get(phase));
					int phaseDuration = p != null ? p.getDuration().intValue() : 0;

					// The last-used time comes from LetzteAbfrage. It is replaced when
					// CardDateHelper can derive a date from NaechsteAbfrage and the phase
					// duration.
					Timestamp lastUsed = null;
					lastUsed =
						CardDateHelper.lastUsedDate(
							lastUsed, (Date)row.get(lastAbfrageCol));

					Timestamp date = CardDateHelper.lastUsedFromNextDate(
						(Date)row.get(naechsteAbfrageCol), phaseDuration);
					if (date != null)
					{
						lastUsed = date;
					}
					
					Timestamp created = null;
					created =
						CardDateHelper.creationDate(
							created, (Date)row.get(entstehungCol));
					/* get or create a new subject */
					Integer id = (Integer) importedSubjects.get(subjectName);
					Subject subj = null;
					if (id == null)
					{
						id = new Integer(subjectIndex);
						importedSubjects.put(subjectName, id);
						subj = new Subject(id, subjectName);
						cachedCardSet.addSubject(subj);
						subjectIndex++;
					}
					else
					{
						subj = cachedCardSet.getSubject(id);
					}
					/* get tags from subject and SpecialChars */
					Collection tags = TagUtils.createTags(SpecialChars, subj);
					List mediaList = Collections
							.synchronizedList(new ArrayList());
					final CardMediaContainer container = new CardMediaContainer();
					// Card ids count from 1 and are advanced only for cards that are added, so
					// skipped rows leave no gaps. Each card gets its own empty media list and
					// container.
					cachedCardSet.addCardWithTexts(new CardData(/*id*/Integer.valueOf(++i),
							subj, swapped, null, tags, phase,
							lastUsed, created, mediaList, container, null, true, null,
							null, null), question, answer);
				}
				// Runs once, after every row has been added to the set.
				cachedCardSet.matchFlippedPairs();
			}
			catch (IOException e)
			{
				logger.error("Couldn't read mdb row.", e);
				return null;
			}
			return cachedCardSet;
		}
		finally
		{
			// A failure while closing is only logged, so the set computed above is still returned.
			try
			{
				mdb.close();
			}
			catch (Throwable e)
			{
				logger.error("Couldn't close mdb database: " + pathToMdb, e);
			}
		}
	}

	/** 
	 * Importing Access 97 files.
	 * Using legacy libmdb
	 */
	private static ImportSet importAccess97(User user, String pathToMdb,
		String userName)
	{
		// Reads the same card table as importAccess2000, but through libmdb; row values arrive as
		// strings in bound Holders instead of typed objects.
		mem.mdb_init();
		RandomAccess in;
		MdbHandle mdb;

		try
		{
			in = new MdbAccessFile(pathToMdb);
		}
		catch (IOException e)
		{
			// Unlike the later failures, a failure to open the file is thrown; importFromMdb
			// catches only ApplicationException here.
			throw new DataAccessException("Couldn't open mdb database " + pathToMdb, e);
		}
		try
		{

			try
			{
				// open mdb file
				mdb = file.mdb_open(in);
			}
			catch (IOException e)
			{
				// A failure inside mdb_open is logged and yields an empty set, not null.
				logger.error("Couldn't open mdb database: " + pathToMdb, e);
				return new CachedImportSet();
			}

			MdbTableDef table = null;
			try
			{
				Catalog.mdb_read_catalog(mdb, 1);
				for (int i = 0; i < mdb.num_catalog; i++)
				{
					MdbCatalogEntry entry = (MdbCatalogEntry) mdb.catalog.get(i);
					if (entry.object_type == 1
							&& entry.object_name.equals("Karten_" + userName))
					{
						table = Table.mdb_read_table(entry);
						break;
					}
				}
				/* no card set exists */
				if (table == null)
				{
					logger.error("Table not found");
					return new CachedImportSet();
				}
				Table.mdb_read_columns(table);
				Data.mdb_rewind_table(table);
			}
			catch (IOException e)
			{
				logger.error("Couldn't read mdb tables.", e);
				return null;
			}
			// Column indexes stay -1 when a role's column is absent; the same names as in
			// importAccess2000 are recognised.
			int subjectCol = -1, questionCol = -1, answerCol = -1, zusatzCol = -1, 
				entstehungCol = -1, phaseCol = -1, lastAbfrageCol = -1, naechsteAbfrageCol = -1;
			for (int i = 0; i < table.num_cols; i++)
			{
				MdbColumn col = (MdbColumn) table.columns.get(i);
				if (col.name.equals("Thema") || col.name.equals("Asignatura") 
					|| col.name.equals("Subject"))
				{
					subjectCol = i;
				}
				else if (col.name.equals("Frage") || col.name.equals("Pregunta")
					|| col.name.equals("Question"))
				{
					questionCol = i;
				}
				else if (col.name.equals("Antwort") || col.name.equals("Respuesta") 
					|| col.name.equals("Answer"))
				{
					answerCol = i;
				}
				else if (col.name.equals("ZusatzAngabe") || col.name.equals("DatosAdicionales")
					|| col.name.equals("Category"))
				{
					zusatzCol = i;
				}
				else if (col.name.equals("Entstehung") || col.name.equals("Creado")
					|| col.name.equals("DateOfInput"))
				{
					entstehungCol = i;
				}
				else if (col.name.equals("Phase") || col.name.equals("Fase")
					|| col.name.equals("Phase"))
				{
					phaseCol = i;
				}
				else if (col.name.equals("LetzteAbfrage"))
				{
					lastAbfrageCol = i;
				}
				else if (col.name.equals("NaechsteAbfrage"))
				{
					naechsteAbfrageCol = i;
				}
			}
			final CachedImportSet cachedCardSet = new CachedImportSet();
			int subjectIndex = 10000000;
			Map<String, Integer> importedSubjects = new HashMap<String, Integer>();
			try
			{
				// Binding is 1-based as in readCredentials; every fetch overwrites the holders' s
				// fields.
				Holder[] field = new Holder[table.num_cols];
				for (int c = 0; c < table.num_cols; c++)
				{
					field[c] = new Holder();
					Data.mdb_bind_column(table, c + 1, field[c]);
				}
				int i = 0;
				while (Data.mdb_fetch_row(table))
				{
					// Text goes through TextConverter here instead of the CardTextUtils
					// preparation used for Access 2000 files.
					String subjectName = TextConverter.convertText(field[subjectCol].s);

					String SpecialChars = "";
					if(zusatzCol >= 0)
					{
						// The extra-info text is trimmed before conversion, then split into swap
						// marker and tags as in importAccess2000.
						SpecialChars = TextConverter.convertText(field[zusatzCol].s.trim());
					}
					
					boolean swapped = false;
					if (SpecialChars.startsWith("vertauscht"))
					{
						swapped = true;
						SpecialChars = SpecialChars.substring("vertauscht"
								.length());
					}
					else if (SpecialChars.startsWith("swapped"))
					{
						swapped = true;
						SpecialChars = SpecialChars.substring("swapped".length());
					}
					if (SpecialChars.startsWith(";"))
					{
						SpecialChars = SpecialChars.substring(1).trim();
					}
					SpecialChars = SpecialChars.trim();
					/* get card details */
					CardText question = new CardText(
							TextConverter.convertCardText(field[questionCol].s));
					CardText answer = new CardText(
							TextConverter.convertCardText(field[answerCol].s));
					// The phase arrives as text and is parsed with Short.parseShort; a null value
					// defaults to phase 1.
					String phaseStr = field[phaseCol].s;
					Integer phase = phaseStr != null ? new Integer(
							Short.parseShort(phaseStr)) : 1;
					Phase p = ((Phase) user.getPhases().get(phase));
					int phaseDuration = p != null ? p.getDuration().intValue() : 0;

					// Dates arrive as text and are parsed by parseDate; unparsable or empty values
					// become null.
					Timestamp created = parseDate(field[entstehungCol].s);
					Timestamp lastUsed = parseDate(field[lastAbfrageCol].s);

					Timestamp date = CardDateHelper.lastUsedFromNextDate(
							parseDate(field[naechsteAbfrageCol].s), phaseDuration);
					if (date != null)
					{
						lastUsed = date;
					}
					/* get or create a new subject */
					Integer id = (Integer) importedSubjects.get(subjectName);
					Subject subj = null;
					if (id == null)
					{
						id = new Integer(subjectIndex);
						importedSubjects.put(subjectName, id);
						subj = new Subject(id, subjectName);
						cachedCardSet.addSubject(subj);
						subjectIndex++;
					}
					else
					{
						subj = cachedCardSet.getSubject(id);
					}
					/* get tags from subject and SpecialChars */
					Collection tags = TagUtils.createTags(SpecialChars, subj);
					List mediaList = Collections
							.synchronizedList(new ArrayList());
					final CardMediaContainer container = new CardMediaContainer();
					cachedCardSet.addCardWithTexts(new CardData(/*id*/Integer.valueOf(++i),
							subj, swapped, null, tags, phase, lastUsed,
							created, mediaList, container, null, true, null, null, null), 
							question, answer);
				}
				cachedCardSet.matchFlippedPairs();
			}
			catch (IOException e)
			{
				logger.error("Couldn't read mdb row.", e);
				return null;
			}
			return cachedCardSet;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				logger.error("Couldn't close mdb database: " + pathToMdb, e);
			}
		}
	}

	/**
	 * Parses US short dates such as "12/31/99". Parsing stops after the date, so a trailing time
	 * is ignored. Null or empty input, or a parse failure (which is logged), gives null.
	 */
	private static Timestamp parseDate(String s)
	{
		Timestamp timestamp = null;
		if (StringUtils.isNotEmpty(s))
		{
			try
			{
				timestamp = new Timestamp(DateFormat.getDateInstance(
						DateFormat.SHORT, Locale.US).parse(s).getTime());
			}
			catch (ParseException e)
			{
				logger.error(e.getMessage(), e);
			}
		}
		return timestamp;
	}

	/**
	 * Uses the catalog already read by the caller. It adds each listed subject name that the user
	 * does not have yet.
	 */
	private static void importSubjects(MdbHandle mdb, User user,
			String UserName)
	{
		MdbTableDef subjectTable = null;
		try
		{
			String sheetName = null;
			for (int i = 0; i < mdb.num_catalog; i++)
			{
				MdbCatalogEntry entry = (MdbCatalogEntry) mdb.catalog
						.get(i);
				// sheetName ends up as the last catalog name scanned and is used only in the error
				// message.
				sheetName = entry.object_name;
				if (entry.object_type == 1
						&& entry.object_name.equals("Thema_" + UserName))
				{
					subjectTable = Table.mdb_read_table(entry);
					break;
				}
			}
			// A missing subject table throws ApplicationException, while an IOException while
			// reading is only logged and ends the method.
			if (subjectTable == null)
			{
				throw new ApplicationException("Table not found: " + sheetName);
			}
			else
			{
				Table.mdb_read_columns(subjectTable);
				Data.mdb_rewind_table(subjectTable);
			}
		}
		catch (IOException e)
		{
			logger.error("Couldn't read tables: " + mdb.f.filename, e);
			return;
		}

		// The last column matching a subject name is used, the same naming rule as for card
		// tables.
		int subjectCol = -1;
		for (int i = 0; i < subjectTable.num_cols; i++)
		{
			MdbColumn col = (MdbColumn) subjectTable.columns.get(i);
			if (col.name.equals("Thema") || col.name.equals("Asignatura") 
				|| col.name.equals("Subject"))
			{
				subjectCol = i;
			}
		}

		try
		{
			Holder[] subjectField = new Holder[subjectTable.num_cols];
			for (int c = 0; c < subjectTable.num_cols; c++)
			{
				subjectField[c] = new Holder();
				Data.mdb_bind_column(subjectTable, c + 1, subjectField[c]);
			}
			while (Data.mdb_fetch_row(subjectTable))
			{
				String subjectName = subjectField[subjectCol].s;
				// Blank names and the listed placeholder texts are skipped instead of becoming
				// subjects.
				if (StringUtils.isBlank(subjectName)
						|| subjectName.startsWith("BELIEBIGE F")
						|| subjectName.endsWith("ADE LAS ASIGNATURAS QUE DESEES")
						|| subjectName.equals("ADD ANY SUBJECT YOURSELF"))
				{
					logger.warn("Invalid subject: {} (ignored).", subjectName);
					continue;
				}

				/* search if this user already contain imported subject */
				if (CardDaoImpl.forUser(user).getSubjectByName(subjectName) == null)
				{
					CardDaoImpl.forUser(user).addSubject(subjectName);
				}
			}
		}
		catch (IOException e)
		{
			logger.error("Couldn't read row: " + mdb.f.filename, e);
		}
	}

	/**
	 * Scans the already-read catalog for "Optionen_" plus the user name. A missing table leaves
	 * the user's phase durations unchanged without any error.
	 */
	private static void importPhaseDurations(MdbHandle mdb, User user,
			String UserName)
	{
		MdbTableDef table = null;
		try
		{
			for (int i = 0; i < mdb.num_catalog; i++)
			{
				MdbCatalogEntry entry = (MdbCatalogEntry) mdb.catalog
						.get(i);
				if (entry.object_type == 1
						&& entry.object_name.equals("Optionen_" + UserName))
				{
					table = Table.mdb_read_table(entry);
					break;
				}
			}
			if (table == null)
			{
				return;
			}
		}
		catch (IOException e)
		{
			logger.error("Couldn't read tables: " + mdb.f.filename, e);
			return;
		}

		// Each stays -1 when its "PhaseN" column is missing from the options table.
		int phase1Col = -1, phase2Col = -1, phase3Col = -1, phase4Col = -1, phase5Col = -1;
		try
		{
			// Any exception while reading columns or rewinding is logged and ends the method
			// without changing phases.
			Table.mdb_read_columns(table);
			Data.mdb_rewind_table(table);
		}
		catch (Exception e)
		{
			logger.error("Couldn't read table columns for table: "
					+ table.name, e);
			return;
		}
		for (int i = 0; i < table.num_cols; i++)
		{
			MdbColumn col = (MdbColumn) table.columns.get(i);
			if (col.name.equals("Phase1"))
			{
				phase1Col = i;
			}
			else if (col.name.equals("Phase2"))
			{
				phase2Col = i;
			}
			else if (col.name.equals("Phase3"))
			{
				phase3Col = i;
			}
			else if (col.name.equals("Phase4"))
			{
				phase4Col = i;
			}
			else if (col.name.equals("Phase5"))
			{
				phase5Col = i;
			}
		}

		try
		{
			// Binds every column, 1-based, so each fetch fills the five phase cells read below.
			Holder[] importOptionsField = new Holder[table.num_cols];
			for (int c = 0; c < table.num_cols; c++)
			{
				importOptionsField[c] = new Holder();
				Data.mdb_bind_column(table, c + 1, importOptionsField[c]);
			}
			while (Data.mdb_fetch_row(table))
			{
				// Each row overwrites the five durations and saves them, so with several rows the
				// last one wins. Non-empty values are parsed with Integer.valueOf and throw
				// NumberFormatException on non-numeric text; an empty cell keeps the duration.
				Map phases = user.getPhases();
				setPhaseDuration((Phase) phases.get(new Integer(1)), importOptionsField[phase1Col].s);
				setPhaseDuration((Phase) phases.get(new Integer(2)), importOptionsField[phase2Col].s);
				setPhaseDuration((Phase) phases.get(new Integer(3)), importOptionsField[phase3Col].s);
				setPhaseDuration((Phase) phases.get(new Integer(4)), importOptionsField[phase4Col].s);
				setPhaseDuration((Phase) phases.get(new Integer(5)), importOptionsField[phase5Col].s);
				CardDaoImpl.forUser(user).setUserPhases(phases, true, true);
			}
		}
		catch (IOException e)
		{
			logger.error("Couldn't read row " + mdb.f.filename, e);
		}
	}

	/**
	 * A null or empty duration leaves the phase untouched, and phase is not dereferenced in that
	 * case.
	 */
	private static void setPhaseDuration(Phase phase, String duration)
	{
		if (StringUtils.isNotEmpty(duration))
		{
			phase.setDuration(Integer.valueOf(duration));
		}
	}
}
