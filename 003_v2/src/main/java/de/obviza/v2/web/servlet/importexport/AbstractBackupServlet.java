package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.web.bean.SessionBean;

import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * An abstract class for all the kinds of "backup" / "restore" exports.
 * NOTE: should be inherited only when "backup"/"restore" functionality is required
 * !!! DO NOT INHERIT when only "export to file" functionality is needed!
 */
public abstract class AbstractBackupServlet extends AbstractExportServlet {

    private static final long serialVersionUID = -6567361978563493818L;

    @Override
    @SneakyThrows
    protected ExportResult export(SessionBean sessionBean, OutputStream outputStream) {
        // Write a mark at the beginning of a "backup" file.
        outputStream.write('S');

        // refresh database contents
        getCardDao().clearCaches();

        // call the general implementation of exporting
        return super.export(sessionBean, outputStream);
    }

}
