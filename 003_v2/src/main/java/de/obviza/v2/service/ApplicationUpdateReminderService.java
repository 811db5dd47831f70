package de.obviza.v2.service;

import de.obviza.util.DateTimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the update reminder in update.txt in the all-users data folder: the first line holds the
 * on/off flag (1/0), the second the time in millis the reminder was last reset.
 */
public class ApplicationUpdateReminderService {

  private static final Logger logger = LoggerFactory.getLogger(ApplicationUpdateReminderService.class);

  private final File updateFile;

  ApplicationUpdateReminderService(File updateFile) {
    this.updateFile = updateFile;
  }

  /**
   * The reminder is on unless the file says "0"; a missing or unreadable file counts as on.
   */
  public boolean isEnabled() {
    List<String> lines = readLines();
    return lines.isEmpty() || !"0".equals(lines.get(0).trim());
  }

  public void setEnabled(boolean enabled) {
    List<String> lines = readLines();
    write(enabled, lines.size() > 1 ? lines.get(1).trim() : "");
  }

  /**
   * Starts the reminder period again from now.
   */
  public void resetReminder() {
    write(isEnabled(), String.valueOf(DateTimeUtils.now().getTimeInMillis()));
  }

  private List<String> readLines() {
    try {
      return FileUtils.readLines(updateFile, "UTF-8");
    } catch (IOException e) {
      return new ArrayList<String>();
    }
  }

  private void write(boolean enabled, String resetTime) {
    try {
      FileUtils.writeStringToFile(updateFile, (enabled ? "1" : "0") + "\r\n" + resetTime + "\r\n", "UTF-8");
    } catch (IOException e) {
      logger.error("Could not write {}", updateFile, e);
    }
  }
}
