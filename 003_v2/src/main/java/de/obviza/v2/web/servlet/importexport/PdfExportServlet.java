package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.model.QuerySet;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.common.MessageContext;
import de.obviza.v2.web.servlet.importexport.exporter.PdfExporter;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Exports cards as PDF: "sequence" (space-separated card ids; all cards without it), "scope" (all,
 * question or answer; all without it). Fonts and logos come from the web app folder.
 */
public class PdfExportServlet extends AbstractExportServlet {

  private static final long serialVersionUID = 4829817369113276395L;

  @Override
  protected ExportResult exportItems(SessionBean sessionBean, OutputStream outputStream) {
    HttpServletRequest request = MessageContext.get().getRequest();
    List<Integer> cardIds = new ArrayList<Integer>();
    String sequence = request.getParameter("sequence");
    if (StringUtils.isBlank(sequence)) {
      cardIds = getCardDao().getCardIdsBySubject(QuerySet.ALL_SUBJECTS);
    } else {
      for (String id : sequence.trim().split(" +")) {
        cardIds.add(Integer.valueOf(id));
      }
    }
    String scope = StringUtils.defaultIfEmpty(request.getParameter("scope"), PdfExporter.SCOPE_ALL);
    PdfExporter exporter = new PdfExporter(new File(getServletContext().getRealPath("/")));
    return exporter.exportCards(sessionBean, cardIds, scope, outputStream);
  }
}
