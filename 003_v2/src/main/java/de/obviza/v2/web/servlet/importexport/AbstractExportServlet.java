package de.obviza.v2.web.servlet.importexport;

import de.obviza.util.io.FileUtils;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;
import de.schlichtherle.io.FileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract class for all the kinds of "export" (= "export to file", "backup", "restore") which requires export of
 * some set of items (= cards, subjects, users, ...).
 * NOTE: should be inherited only when actual items export is required! DO NOT INHERIT when only some suport action is needed!
 */
public abstract class AbstractExportServlet extends Phase6Servlet {

  private static final long serialVersionUID = -2004712293771773327L;

  private static final Logger logger = LoggerFactory.getLogger(AbstractExportServlet.class);

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // prepare response headers for file download
    setDownloadHeaders(response, "application/force-download", FilenameUtils.getName(request.getRequestURI()));
    export(getSessionBean(), response.getOutputStream());
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    logger.info("Processing desktop file save request...");

    prepareResponse(response);
    String targetPath = resolveTargetPath(request);
    File targetFile = FileUtils.prepareTargetFile(targetPath);
    OutputStream fileOutputStream = new FileOutputStream(targetFile);

    ExportResult exportResult;
    try {
      exportResult = export(getSessionBean(), fileOutputStream);
    } finally {
      fileOutputStream.close();
    }

    String absPath = targetFile.getPath();
    if (exportResult == null) {
      // the export failed and was logged: delete the partial zip-file
      new File(absPath).delete();
      writeError("error");
      return;
    }
    StringBuilder responseBuilder = new StringBuilder();
    // if at least one item exported - add export data to the response, otherwise delete the empty zip-file
    if (exportResult.getExportedItemsNumber() != 0) {
      responseBuilder.append(absPath).append('\n');
      responseBuilder.append(exportResult.getExportedItemsNumber()).append('\n');
      responseBuilder.append(exportResult.getIgnoredItemsNumber());
      writeResponse(response, responseBuilder);

      logger.info("Exported {} item(s).", exportResult.getExportedItemsNumber());
      if (exportResult.getIgnoredItemsNumber() != 0) {
        logger.info("{} item(s) could not be exported, due to copyright restrictions.", exportResult.getIgnoredItemsNumber());
      }

    } else {
      // delete the empty zip-file
      new File(absPath).delete();
      writeError("no-items-to-export");
    }

  }

  protected String resolveTargetPath(HttpServletRequest request) {
    String name = FilenameUtils.getName(request.getRequestURI());
    return FileUtils.resolvePath(name);
  }

  @SneakyThrows
  protected ExportResult export(SessionBean sessionBean, OutputStream outputStream) {
    ExportResult exportResult = exportItems(sessionBean, outputStream);
    OutputStream currOutputStream = exportResult == null ? null : exportResult.getOutputStream();
    if (currOutputStream != null) {
      currOutputStream.flush();
      currOutputStream.close();
    }
    return exportResult;
  }

  protected abstract ExportResult exportItems(SessionBean sessionBean, OutputStream outputStream);

}
