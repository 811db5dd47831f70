package de.obviza.v2.service;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The on/off switch of the reminder to look for program updates, kept as "1" or "0" in the update file
 * of the all-users data folder; without the file the reminder is on.
 */
public class ApplicationUpdateReminderService {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationUpdateReminderService.class);

    private final File updateFile;

    public ApplicationUpdateReminderService(File updateFile) {
        this.updateFile = updateFile;
    }

    public boolean isEnabled() {
        try {
            return !updateFile.exists() || !FileUtils.readFileToString(updateFile, "UTF-8").trim().equals("0");
        } catch (IOException e) {
            return true;
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            FileUtils.writeStringToFile(updateFile, enabled ? "1" : "0", "UTF-8");
        } catch (IOException e) {
            logger.warn("Cannot write " + updateFile, e);
        }
    }

    /** Back to the default: the reminder is on. */
    public void resetReminder() {
        FileUtils.deleteQuietly(updateFile);
    }
}
