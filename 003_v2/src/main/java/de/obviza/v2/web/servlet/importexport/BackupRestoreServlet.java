package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Restores a backup file ("file": its path): a backup of all users (with data.xml) recreates its users
 * with their cards; a backup of one user adds its cards to the logged-in user. Answers "ok", or
 * "unsupported-format" for a file that is no backup.
 */
public class BackupRestoreServlet extends Phase6Servlet {

  private static final long serialVersionUID = -1460349447325658121L;

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    prepareResponse(response);
    String path = request.getParameter("file");
    ZipFile zipFile;
    try {
      zipFile = new ZipFile(path);
    } catch (IOException e) {
      logger.warn("Cannot read backup " + path, e);
      writeError("unsupported-format");
      return;
    }
    try {
      if (zipFile.getEntry("data.xml") != null) {
        if (!getDatabaseContext().getApplicationConfig().getEdition().isBackupRestoreAllEnabled()) {
          writeError("not-supported");
          return;
        }
        new BackupReaderAndRestorer(getDatabaseContext(), new SessionBean()).restore(zipFile);
      } else {
        ImportBean importBean = getSessionBean().getImportBean();
        try {
          importBean.prepareImport(path, false);
        } catch (ApplicationException e) {
          logger.warn("Not a backup " + path, e);
          writeError("unsupported-format");
          return;
        }
        importBean.importAll();
      }
    } finally {
      zipFile.close();
    }
    writeResponse(response, "ok");
  }
}
