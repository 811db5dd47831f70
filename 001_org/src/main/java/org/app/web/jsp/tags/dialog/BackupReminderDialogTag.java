/*
 * Renders the hidden backup-reminder dialog with a message and a don't-remind checkbox; panelEnd
 * adds the buttons backup-reminder-ok and backup-reminder-cancel.
 */
package org.app.web.jsp.tags.dialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.webapp.jsp.tag.web.dialog.PlainTag;

/**
 * Tag file dialog/backup-reminder: reminds the user to make a backup.
 */
public final class BackupReminderDialogTag extends PlainTag {

    public void doTag() throws JspException, IOException {
        panel("backup-reminder", "backupReminder.title.backupReminder", "<p>{backupReminder.message.backupReminder}</p>"
                + "<label><input type=\"checkbox\" class=\"checkbox\" id=\"backup-reminder-off\" />{backupReminder.label.dontRemind}</label>", "ok", "cancel");
    }
}
