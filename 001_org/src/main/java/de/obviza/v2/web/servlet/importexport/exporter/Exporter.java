/*
 * Contract for writing cards, chosen by id and a scope string, into an output stream in one file
 * format, returning an ExportResult.
 */
package de.obviza.v2.web.servlet.importexport.exporter;

import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.importexport.ExportResult;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes cards into a file format.
 */
public interface Exporter {

    ExportResult exportCards(SessionBean sessionBean, List<Integer> cardIds, String scope, OutputStream outputStream);
}
