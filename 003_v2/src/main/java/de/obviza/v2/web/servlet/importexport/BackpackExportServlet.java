package de.obviza.v2.web.servlet.importexport;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.web.bean.SessionBean;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackpackExportServlet extends AbstractBackupServlet {

  private static final long serialVersionUID = -9082949803945216532L;

  private static final Logger logger = LoggerFactory.getLogger(BackpackExportServlet.class);

  @Override
  protected ExportResult exportItems(SessionBean sessionBean, OutputStream outputStream) {
    ExportResult exportResult = null;

    ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);

    LoadingProgress progress = LoadingProgress.getInstance();

    try {
      progress.start("progress.export.title", "progress.export.prepare", true);

      ExportBean exportBean = sessionBean.prepareExport(getCardDao().getCardIdsBySubject(QuerySet.ALL_SUBJECTS));
      progress.setLoadingStage("progress.export.exportCards");
      exportResult = exportBean.export(zipOutputStream, true);
    } catch (ApplicationException e) {
      // No logging needed here.
      // We're gonna catch up this exception when client disconnects, for example if a user closed web browser.
      // That is an ordinary thing that we can't influence and also we still able to finish working with db for current user.
      if (e.getCause() == null || e.getCause().getCause() == null || !"An existing connection was forcibly closed by the remote host" .equals(e.getCause().getCause().getMessage())) {
        logger.error("zip file export failed", e);
      }
    } finally {
      progress.finish();
    }

    if (exportResult != null) {
      exportResult.setOutputStream(zipOutputStream);
    }

    return exportResult;
  }

}
