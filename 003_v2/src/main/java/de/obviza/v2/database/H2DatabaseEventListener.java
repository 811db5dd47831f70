package de.obviza.v2.database;

import java.sql.SQLException;

import org.h2.api.DatabaseEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what the embedded H2 database reports: errors, recovery and the opening and closing of the
 * database.
 */
public class H2DatabaseEventListener implements DatabaseEventListener {

  private static final Logger logger = LoggerFactory
      .getLogger(H2DatabaseEventListener.class);

  private String url;

  public void init(String url) {
    this.url = url;
  }

  public void opened() {
    logger.info("Database opened: {}", url);
  }

  /** Also called for errors the caller expects and handles, so only at debug level. */
  public void exceptionThrown(SQLException e, String sql) {
    logger.debug("Database error in: " + sql, e);
  }

  public void setProgress(int state, String name, int x, int max) {
    if (state == STATE_RECOVER || state == STATE_BACKUP_FILE) {
      logger.info("Database {} {}: {}/{}", new Object[] {
          state == STATE_RECOVER ? "recovery" : "backup", name, x, max });
    }
  }

  public void closingDatabase() {
    logger.info("Closing database: {}", url);
  }
}
