package de.obviza.v2.web.servlet.importexport;

import java.io.OutputStream;

/**
 * Outcome of an export: how many items were written, how many were left out (protected content),
 * and the stream the caller still has to close.
 */
public class ExportResult {

  private int exportedItemsNumber;
  private int ignoredItemsNumber;
  private OutputStream outputStream;

  public int getExportedItemsNumber() {
    return exportedItemsNumber;
  }

  public void setExportedItemsNumber(int exportedItemsNumber) {
    this.exportedItemsNumber = exportedItemsNumber;
  }

  public int getIgnoredItemsNumber() {
    return ignoredItemsNumber;
  }

  public void setIgnoredItemsNumber(int ignoredItemsNumber) {
    this.ignoredItemsNumber = ignoredItemsNumber;
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  public void setOutputStream(OutputStream outputStream) {
    this.outputStream = outputStream;
  }
}
