/*
 * Creates the one shared reminder service lazily on first call, reading the file path once. The
 * method is synchronized so concurrent first calls can't create two instances.
 */
package de.obviza.v2.service;

import de.obviza.v2.config.ApplicationProperties;

/**
 * Gives the one update reminder of this installation.
 */
public final class ApplicationUpdateReminderServiceFactory {

  private static ApplicationUpdateReminderService service;

  private ApplicationUpdateReminderServiceFactory() {}

  public static synchronized ApplicationUpdateReminderService getUpdateReminderService() {
    if (service == null) {
      service = new ApplicationUpdateReminderService(ApplicationProperties.getUpdateConfigFile());
    }
    return service;
  }
}
