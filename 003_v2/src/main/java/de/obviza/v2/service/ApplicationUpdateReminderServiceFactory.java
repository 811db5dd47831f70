package de.obviza.v2.service;

import de.obviza.v2.config.ApplicationProperties;

/**
 * Gives the update reminder of this installation.
 */
public final class ApplicationUpdateReminderServiceFactory {

    private ApplicationUpdateReminderServiceFactory() {
    }

    public static ApplicationUpdateReminderService getUpdateReminderService() {
        return new ApplicationUpdateReminderService(ApplicationProperties.getUpdateConfigFile());
    }
}
