/*
 * Backs up every user into one zip. Each user's cards go into a nested zip entry named '<id>.p6b',
 * and a 'data.xml' entry records the application options and each user's account attributes.
 * exportItems drives the run, exportUser switches the session to a user and sums the counts, and
 * exportUserBackpack builds the nested zip through a temp file. The outer ZipOutputStream is
 * returned inside the ExportResult, so the inherited export method flushes and closes it, which
 * completes the archive; a null result marks failure.
 */
package de.obviza.v2.web.servlet.importexport;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.UserDaoImpl;
import de.obviza.v2.service.ApplicationUpdateReminderService;
import de.obviza.v2.service.ApplicationUpdateReminderServiceFactory;
import de.obviza.v2.service.PracticeReminderService;
import de.obviza.v2.web.bean.SessionBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.SystemUtils;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackpackExportAllServlet extends AbstractBackupServlet {

  private static final long serialVersionUID = 8129311372255797155L;

  private static final Logger logger = LoggerFactory.getLogger(BackpackExportAllServlet.class);

  @Override
  protected ExportResult exportItems(SessionBean sessionBean, OutputStream outputStream) {
    ExportResult exportResult = new ExportResult();

    // Editions without backup-all support get a 'not-supported' error and a null result, which
    // doPost treats as a failed export.
    if (!getDatabaseContext().getApplicationConfig().getEdition().isBackupRestoreAllEnabled()) {
      writeError("not-supported");
      return null;
    }

    User user = getUser();
    ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);

    LoadingProgress progress = LoadingProgress.getInstance();

    try {
      UserDaoImpl userDao = getUserDao();
      Collection<User> users = userDao.getUserDetails();

      // data.xml is built in memory while the users are exported and is written as the last entry;
      // BackupReaderAndRestorer uses its version attribute to decide whether to read the options
      // element.
      StringBuilder actionLog = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
      actionLog.append("<p6users ").append("version=\"2\">\n");
    
      {
        // export application-level options
        PracticeReminderService practiceReminderService = getDatabaseContext().getPracticeReminderService();
        ApplicationUpdateReminderService appUpdateReminderService = ApplicationUpdateReminderServiceFactory.getUpdateReminderService();
        actionLog.append("<options ")
          .append("practiceReminderEnabled=\"").append(practiceReminderService.isReminderEnabled()).append("\" ")
          .append("updateReminderEnabled=\"").append(appUpdateReminderService.isEnabled()).append("\" ")
          .append("installDate=\"").append(userDao.getInstallDate()).append("\"")
        .append("/>");
      }

      // firstly export all users except the one who make the backup
      for (User currUser : users) {
        progress.setTitle("progress.export.titleUser", new Object[] {currUser.getName()});
        progress.startStage("progress.export.prepare", true);
        Integer currUserId = currUser.getId();
        // The current user is skipped here and exported after the loop, so the last exportUser
        // call leaves the session's auth user set back to this user.
        if (!currUserId.equals(user.getId())) {
          User loadedUser = userDao.getUser(currUserId);
          progress.setTitle("progress.export.titleUser", new Object[] {currUser.getName()});
          progress.startStage("progress.export.prepare", true);
          exportUser(sessionBean, zipOutputStream, loadedUser, actionLog, exportResult);
        }
      }

      // then export the current user's data
      exportUser(sessionBean, zipOutputStream, user, actionLog, exportResult);

      actionLog.append("</p6users>\n");

      zipOutputStream.putNextEntry(new ZipEntry("data.xml"));

      // Write the xml document to the zip
      OutputStreamWriter outstream = new OutputStreamWriter(zipOutputStream, "UTF-8");
      BufferedWriter bufferedOutstream = new BufferedWriter(outstream);
      // The writer is flushed but not closed, because closing it would close the zip stream, which
      // the inherited export method still flushes and closes.
      PrintWriter writer = new PrintWriter(bufferedOutstream);
      String attributes = actionLog.toString();
      writer.write(attributes);
      writer.flush();
      zipOutputStream.closeEntry();
    } catch (Exception e) {
      logger.error("zip file export failed", e);
      return null;
    } finally {
      progress.finish();
    }

    exportResult.setOutputStream(zipOutputStream);

    return exportResult;
  }

  /**
   * Sets the session's auth user first so that sessionBean.prepareExport runs for this user.
   * Counts are added to the shared result; a null per-user result, as after a client disconnect,
   * adds nothing. The user's card caches are cleared once their export is done.
   */
  private void exportUser(SessionBean sessionBean, ZipOutputStream zipOutputStream, User user, StringBuilder actionLog, ExportResult exportResult) {
    sessionBean.setAuthUser(user);
    ExportResult currUserExportResult = exportUserBackpack(sessionBean, zipOutputStream, user, actionLog);
    // aggregate export result data
    if (currUserExportResult != null) {
      exportResult.setExportedItemsNumber(exportResult.getExportedItemsNumber() + currUserExportResult.getExportedItemsNumber());
      exportResult.setIgnoredItemsNumber(exportResult.getIgnoredItemsNumber() + currUserExportResult.getIgnoredItemsNumber());
    }
    CardDaoImpl.forUser(user).clearCaches();
  }

  private ExportResult exportUserBackpack(SessionBean sessionBean, ZipOutputStream zipOutputStream, User user, StringBuilder actionLog) {
    ExportResult exportResult = null;
    try {
      XMLOutputter xmlOutputter = new XMLOutputter();
      // Values from user data are entity-escaped so that quotes or ampersands in a name or
      // password cannot break the attribute syntax.
      actionLog.append("<user ").append(
          "id=\"" + user.getId() + "\" " +
          "username=\"" + xmlOutputter.escapeAttributeEntities(user.getName()) + "\" " +
          "pw=\"" + xmlOutputter.escapeAttributeEntities(user.getPassword()) + "\" " +
          "isadmin=\"" + user.isAdmin() + "\" " +
          "usergroupid=\"" + 4 + "\" " +
          "changedpw=\"" + user.isPasswordChanged() + "\""
      ).append("></user>\n");

      // The restorer finds each backpack by the id in data.xml plus this suffix; e.g. user 7 gets
      // the entry '7.p6b'.
      String outfileBaseName = user.getId() + ".p6b";
      File tempFile = new File(SystemUtils.JAVA_IO_TMPDIR, outfileBaseName);
      // The backpack is first written as a complete zip to a temp file in java.io.tmpdir, because
      // it becomes a single entry of the outer zip.
      ZipOutputStream bufferedZipOutputStream = new ZipOutputStream(new BufferedOutputStream(
          new FileOutputStream(tempFile)
      ));

      try {
        ExportBean exportBean = sessionBean.prepareExport(CardDaoImpl.forUser(user).getCardIdsBySubject(QuerySet.ALL_SUBJECTS));
        exportResult = exportBean.export(bufferedZipOutputStream, true);
        LoadingProgress.getInstance().setLoadingStage("progress.export.prepare");
        // Closed before reading so the nested zip, including its central directory, is complete on
        // disk before the copy.
        bufferedZipOutputStream.close();
        FileInputStream fileInputStream = new FileInputStream(tempFile);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
        try {
          zipOutputStream.putNextEntry(new ZipEntry(outfileBaseName));
          // Copies in 1 MiB blocks until read returns -1.
          byte[] block = new byte[1048576];
          int bytesRead;
          while ((bytesRead = bufferedInputStream.read(block)) != -1) {
            zipOutputStream.write(block, 0, bytesRead);
          }
          zipOutputStream.closeEntry();
        } finally {
          bufferedInputStream.close();
          fileInputStream.close();
        }
      } finally {
        // Runs on failure too, so deleting the temp file is attempted whether or not the copy
        // succeeded.
        bufferedZipOutputStream.close();
        tempFile.delete();
      }
    } catch (IOException e) {
      // No logging needed here.
      // We're gonna catch up this exception when client disconnects, for example if a user closed web browser.
      // That is an ordinary thing that we can't influence.
      if (e.getCause() != null && "An existing connection was forcibly closed by the remote host".equals(e.getCause().getMessage())) {
      } else {
        // An IOException whose cause carries the client-disconnect message is swallowed, and the
        // method returns whatever result it had, possibly null; any other I/O failure is wrapped
        // and aborts the whole backup.
        throw new ApplicationException(e.getMessage(), e);
      }
    } catch (Exception e) {
      throw new ApplicationException("Error put backpack into common container. UserID = " + user.getId(), e);
    }
    return exportResult;
  }
}
