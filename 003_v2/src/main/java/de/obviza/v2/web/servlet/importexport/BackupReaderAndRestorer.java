/*
 * Restores a backup zip in the form written by BackpackExportAllServlet. It parses the 'data.xml'
 * entry and applies the stored application options when the backup version is at least 2. It then
 * recreates each listed user and imports that user's '<id>.p6b' entry. restore stores the ZipFile
 * in a field that the helpers read, so they work only after restore has set it, and an instance
 * handles one archive at a time. Imports run through the session's ImportBean after its auth user
 * is switched to each newly created user.
 */
package de.obviza.v2.web.servlet.importexport;

import de.obviza.util.NumericUtils;
import de.obviza.util.io.IoUtils;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.service.ApplicationUpdateReminderService;
import de.obviza.v2.service.ApplicationUpdateReminderServiceFactory;
import de.obviza.v2.service.PracticeReminderService;
import de.obviza.v2.web.bean.SessionBean;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.time.StopWatch;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupReaderAndRestorer {
  private static final Logger logger = LoggerFactory.getLogger(BackupReaderAndRestorer.class);

  @Deprecated // Replace by proper check
  private static final Integer ADMIN_USER_ID = 1;

  private DatabaseContext databaseContext;
  private SessionBean sessionBean;
  private ZipFile zipFile;

  public BackupReaderAndRestorer(DatabaseContext databaseContext, SessionBean sessionBean) {
    this.databaseContext = databaseContext;
    this.sessionBean = sessionBean;
  }

  public void restore(ZipFile zipFile) {
    this.zipFile = zipFile;
    // A zip without data.xml is ignored without error.
    ZipEntry backupXml = zipFile.getEntry("data.xml");
    if (backupXml != null) {
      InputStream backupXmlStream = null;
      try {
        backupXmlStream = parseBackupXml(backupXml);
      } catch (IOException e) {
        throw new ApplicationException("Cannot import data.xml from " + zipFile.getName(), e);
      } finally {
        // parseBackupXml returns its stream so that it can be closed here, even though the parsing
        // happened inside that method.
        IoUtils.closeQuietly(new Closeable[] {backupXmlStream});
      }
    }
  }

  private InputStream parseBackupXml(ZipEntry backupXml) throws IOException {
    InputStream backupXmlStream;
    backupXmlStream = zipFile.getInputStream(backupXml);

    SAXBuilder builder = new SAXBuilder();
    // do not resolve external entities of the backup document
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document document;
    try {
      document = builder.build(backupXmlStream);
    } catch (Exception e) {
      throw new ApplicationException("Couldn't read data.xml from " + zipFile.getName(), e);
    }

    Element backupElement = document.getRootElement();
    // Defaults to 1; any exception while reading the attribute leaves it at 1, so only a readable
    // version of 2 or more restores the options.
    int version = 1;
    try {
      version = NumericUtils.toInteger(backupElement.getAttributeValue("version"), null);
    } catch (Exception ignore) {
    }

    if (version >= 2) {
      Element optionsElement = backupElement.getChild("options");

      PracticeReminderService practiceReminderService = databaseContext.getPracticeReminderService();
      ApplicationUpdateReminderService appUpdateReminderService = ApplicationUpdateReminderServiceFactory.getUpdateReminderService();

      practiceReminderService.setReminderEnabled(BooleanUtils.toBoolean(optionsElement.getAttributeValue("practiceReminderEnabled")));
      appUpdateReminderService.setEnabled(BooleanUtils.toBoolean(optionsElement.getAttributeValue("updateReminderEnabled")));

      databaseContext.getUserDao().setInstallDate(optionsElement.getAttributeValue("installDate"));
    }

    // Users are restored in document order; an exception for one user stops the rest.
    List<Element> userElements = backupElement.getChildren("user");
    for (Element userElement : userElements) {
      restoreUser(userElement);
    }
    return backupXmlStream;
  }

  private void restoreUser(Element userElement) {
    // A missing or non-numeric id throws NumberFormatException.
    Integer userId = Integer.parseInt(userElement.getAttributeValue("id"));
    if (!ADMIN_USER_ID.equals(userId)) {
      logger.info("Started restoring user '{}' data.", userId);
      StopWatch timer = new StopWatch();
      timer.start();
      // The backpack is looked up by the id from the XML, not by the id of the account created
      // here.
      User user = databaseContext.getUserDao().createUser(userElement.getAttributeValue("username"), userElement.getAttributeValue("pw"),
          Boolean.parseBoolean(userElement.getAttributeValue("isadmin")),
          Boolean.parseBoolean(userElement.getAttributeValue("changedpw")));
      restoreUserBackpack(user, userId);
      timer.stop();
      logger.info("User backup restored in {} ms", timer);
    }
  }

  private void restoreUserBackpack(User user, Integer userId) {
    String userBackpackEntryName = userId + ".p6b";
    ZipEntry entry = zipFile.getEntry(userBackpackEntryName);
    // A missing entry only logs a warning, so the created user keeps no cards.
    if (entry != null) {
      // The entry is extracted into the database directory under its own name, e.g. '7.p6b',
      // because the import reads from a file path.
      File userBackpackFile = new File(LocalConfig.getInstance().getActualDatabaseDirectory(), userBackpackEntryName);
      if (copyEntryToFile(entry, userBackpackFile)) {
        importBackpack(user, userBackpackFile);
      }
    } else {
      logger.warn("Coulod not restore user {} data as backpack file is not found in the p6a backup for him.", userId);
    }
  }

  /**
   * Lets the IOException that getCanonicalPath may throw inside the catch block propagate
   * unchecked.
   */
  @SneakyThrows
  private boolean copyEntryToFile(ZipEntry entry, File userBackpackFile) {
    InputStream userBackpackInputStream = null;
    FileOutputStream userBackpackOutputStream = null;
    // Stays false when opening or copying fails, so restoreUserBackpack skips the import.
    boolean entryCopied = false;
    try {
      userBackpackInputStream = zipFile.getInputStream(entry);
      userBackpackOutputStream = new FileOutputStream(userBackpackFile);
      IOUtils.copy(userBackpackInputStream, userBackpackOutputStream);
      entryCopied = true;
    } catch (IOException e) {
      logger.warn("Could not copy stream from backup " + entry.getName() + " to " + userBackpackFile.getCanonicalPath());
    } finally {
      IoUtils.closeQuietly(new Closeable[] {userBackpackInputStream});
      IoUtils.closeQuietly(userBackpackOutputStream);
    }
    return entryCopied;
  }

  private void importBackpack(User user, File userBackpackFile) {
    // Switching the session's auth user makes the import bean add the cards to this user; the
    // session stays on the last restored user afterwards.
    sessionBean.setAuthUser(user);
    ImportBean importBean = sessionBean.getImportBean();
    importBean.prepareImport(userBackpackFile.getPath(), false);
    importBean.importAll();

    // The extracted file is deleted after importAll returns.
    userBackpackFile.delete();
    logger.info("Finsihed restoring user '{}' data.", user.getName());
  }
}
