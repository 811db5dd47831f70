/*
 * Answers client status polls with a status token (init, remove, error, errorVersion, sync, set or
 * disabled) and a localized message on the next line. When auth is confirmed, it logs in with the
 * saved credentials if needed. It then checks role changes, the last error codes, sync progress
 * and import-only state in that order. After that it appends the names of changed DAOs one per
 * line and may start a new sync. Without confirmed auth it reports only whether data is being
 * received.
 */
package de.obviza.v2.web.servlet.sync;

import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.service.SyncService;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Liefert Informationen zum aktuellen Sync Status. Stößt bei Bedarf einen Sync an.
 */
public class SyncServlet extends BaseUserSettingServlet {
    private static final long serialVersionUID = 8037380630750547753L;

    public SyncServlet() {

    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        UserSetting userSetting = getUserSetting();
        StringBuffer buf = new StringBuffer();
        Locale locale = LocaleContextHolder.getLocale();

        SyncService syncService = getCardDao().getSyncService();

        if (userSetting.isSsoAuthOk()) {
            if (!syncService.isSsoLoggedIn()) {
                // log in with saved credentials
                syncService.loginWithSavedCredentials(userSetting);
            }

            int code = syncService.getLastErrorResponseCode();

            // Each role flag is reported once and then reset. A role added also drops auth
            // confirmation, so later polls take the unauthenticated branch until runSyncInit
            // confirms it again.
            if (syncService.isSyncRoleAdded()) {
                buf.append("init\n").append(getMessage("sync.status.disabled", locale));

                // reset
                userSetting.setSsoAuthOk(false);
                saveUserSetting(userSetting);
                syncService.setSyncRoleAdded(false);

                writeResponse(response, buf.toString());
                // Returning early skips the changed-DAO list and the sync start below.
                return;
            } else if (syncService.isSyncRoleRemoved()) {
                buf.append("remove\n").append(getMessage("sync.status.inProgress", locale));
                syncService.setSyncRoleRemoved(false);

                writeResponse(response, buf.toString());
                return;
            } else if (code == 401) {
                buf.append("error\n").append(getMessage("sync.status.badLogin", locale));
            } else if (code == 1000) {
                buf.append("error\n").append(getMessage("sync.status.noConnection", locale));
            } else if (code >= 400 && syncService.getLastErrorCode() == 1006) {
                buf.append("errorVersion\n").append(getMessage("sync.status.errorVersion", locale));
                ApplicationProperties props = ApplicationProperties.getInstance();
                // The update-check text gets the current version as its first argument, and the
                // update URL follows on its own line.
                buf.append("\n").append(MessageFormat.format(getMessage("checkForUpdates.messages.checkForUpdates", locale), props.getVersion()));
                buf.append("\n").append(props.getUpdateUrl());
            } else if (code >= 400) {
                buf.append("error\n").append(getMessage("sync.status.error", locale));
            } else if (syncService.isSyncInProgress(userSetting)) {
                buf.append("sync\n").append(getMessage("sync.status.inProgress", locale));

                int remaining = syncService.getSyncQueueItemsCount();
                if (remaining > 0) {
                    // The count follows the in-progress message directly, with no line break.
                    buf.append(MessageFormat.format(getMessage("sync.status.inProgressCount", locale), remaining));
                }
            } else if (userSetting.isSyncImportOnly() && userSetting.getLastSyncDate() != null && userSetting.isInitialSyncDone() && userSetting.getLastSyncChunk() == null) {
                // This branch and the next are exact complements for import-only users, so
                // disabled is reached only when import-only is off.
                buf.append("set\n").append(getMessage("sync.status.ok", locale));
            } else if (userSetting.isSyncImportOnly() && (userSetting.getLastSyncDate() == null || !userSetting.isInitialSyncDone() || userSetting.getLastSyncChunk() != null)) {
                buf.append("sync\n").append(getMessage("sync.status.inProgress", locale));
            } else {
                buf.append("disabled\n").append(getMessage("sync.status.disabled", locale));
            }

            // append list of changed DAOs
            if (syncService.getChangedDaos() != null) {
                // Names are appended only when auth is confirmed and no early return happened.
                Object[] array = syncService.getChangedDaos().toArray();
                for (Object c : array) {
                    buf.append("\n").append(c);
                }

                // reset
                if (array.length > 0) {
                    // Marked only when at least one name was sent, so an empty set causes no call.
                    syncService.markChangedDaosDirty();
                }
            }

            // A new sync thread starts only for import-only users, only when the service is not
            // working and only when shouldRunSync agrees.
            if (!syncService.isWorking() && userSetting.isSyncImportOnly() && syncService.shouldRunSync(userSetting)) {
                // start a new sync
                syncService.startSyncThread();
            }
        } else if (syncService.isReceivingData()) {
            // Without confirmed auth, the status is sync while data is being received and disabled
            // otherwise.
            buf.append("sync\n").append(getMessage("sync.status.inProgress", locale));
        } else {
            buf.append("disabled\n").append(getMessage("sync.status.disabled", locale));
        }

        writeResponse(response, buf.toString());
    }
}
