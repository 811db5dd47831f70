package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.web.servlet.Phase6Servlet;
import de.obviza.v2.web.servlet.importexport.importer.MdbImporter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes over the users, subjects and cards of a legacy Access database ("file": its path). Answers
 * "ok", or "unsupported-format" for a file that cannot be read.
 */
public class MdbImportServlet extends Phase6Servlet {

    private static final long serialVersionUID = 6013373620943527191L;

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        prepareResponse(response);
        try {
            MdbImporter.importUsers(getDatabaseContext(), request.getParameter("file"));
        } catch (ApplicationException e) {
            logger.warn(e.getMessage(), e);
            writeError("unsupported-format");
            return;
        }
        writeResponse(response, "ok");
    }
}
