package de.obviza.v2.persistence.dao;

import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.service.PracticeReminderService;
import de.obviza.v2.service.PracticeService;

public final class DatabaseContextFactory {

  private DatabaseContextFactory() {
  }

  public static DatabaseContext create(String applicationDirectory) {
    return init(new DatabaseContext(applicationDirectory));
  }

  /** Opens the common database of the context and sets its services. */
  static DatabaseContext init(DatabaseContext result) {
    UserDaoImpl userDao;
    if (result.getApplicationConfig().isHsql()) {
      String dataDirectory = LocalConfig.getInstance().getActualDatabaseDirectory();
      userDao = new UserDaoImpl(result, dataDirectory);
    } else {
      userDao = new UserDaoImpl(result);
    }
    result.setUserDao(userDao);
    result.setPracticeService(new PracticeService());
    result.setReminderService(new PracticeReminderService(userDao));
    return result;
  }

  /**
   * Creates a new context for the configuration directory of the given one and
   * copies its edition.
   */
  public static DatabaseContext createFromExisting(DatabaseContext other) {
    DatabaseContext result = create(other.getApplicationConfigDirectory());
    result.getApplicationConfig().setEdition(
        other.getApplicationConfig().getEdition());
    return result;
  }

}
