/*
 * Answers a status poll for synchronization with a first line holding a keyword (init, remove,
 * error, errorVersion, sync, set or disabled), then a localized message and sometimes more lines.
 * When the user's sync account is marked validated, it logs in again if needed and reports a
 * one-time role change if one is flagged, clearing that flag. Otherwise it picks a status from the
 * last error response code and the user's settings, appends and removes the names of changed DAOs,
 * and may start dequeuing. Without a validated account it only reports whether data is still being
 * received.
 */
package de.obviza.v2.web.servlet.sync;

import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.service.SyncService;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;

public class SyncServlet extends BaseUserSettingServlet {

	private static final long serialVersionUID = 8037380630750547753L;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		prepareResponse(resp);
		UserSetting userSetting = getUserSetting();

		StringBuffer output = new StringBuffer();
		Locale locale = LocaleContextHolder.getLocale();
		SyncService syncService = getCardDao().getSyncService();

		if (userSetting.isSsoAuthOk()) {
			if (!syncService.isSsoLoggedIn()) {
				syncService.relogin(userSetting);
			}
			int errorCode = syncService.getLastErrorResponseCode();
			// A newly added role marks the account as not validated, saves that and clears the
			// flag. The client gets "init" once, and later polls take the unvalidated branch until
			// the account is validated again.
			if (syncService.isSyncRoleAdded()) {
				output.append("init\n").append(
						getMessage("sync.status.disabled", locale));
				userSetting.setSsoAuthOk(false);
				saveUserSetting(userSetting);
				syncService.setSyncRoleAdded(false);
				writeResponse(resp, output.toString());
				return;
			}

			// A removed role is reported once because its flag is cleared, but unlike the added
			// case the account stays validated.
			if (syncService.isSyncRoleRemoved()) {
				output.append("remove\n").append(
						getMessage("sync.status.inProgress", locale));
				syncService.setSyncRoleRemoved(false);
				writeResponse(resp, output.toString());
				return;
			}

			// Order matters: 401 and 1000 come first. A code of 400 or more with a last error code
			// of 1006 gives the version reply, and any other code of 400 or more gives a generic
			// error. For example, 503 with 1006 gives "errorVersion". The user's settings are
			// checked only when none of these apply.
			if (errorCode == 401) {
				output.append("error\n").append(
						getMessage("sync.status.badLogin", locale));
			} else if (errorCode == 1000) {
				output.append("error\n").append(
						getMessage("sync.status.noConnection", locale));
			} else if (errorCode >= 400
					&& syncService.getLastErrorCode() == 1006) {
				output.append("errorVersion\n").append(
						getMessage("sync.status.errorVersion", locale));
				ApplicationProperties appProps = ApplicationProperties
						.getInstance();
				// The version reply adds two lines: the update prompt formatted with the running
				// version, then the update URL.
				output.append("\n")
						.append(MessageFormat.format(
								getMessage("checkForUpdates.messages.checkForUpdates",
										locale), appProps.getVersion()));
				output.append("\n").append(appProps.getUpdateUrl());
			} else if (errorCode >= 400) {
				output.append("error\n").append(getMessage("sync.status.error", locale));
			} else if (syncService.isSyncInProgress(userSetting)) {
				output.append("sync\n").append(
						getMessage("sync.status.inProgress", locale));
				// add count of remaining requests
				int remains = syncService.getSyncQueueItemsCount();
				// The count is appended only when it is positive, so an empty queue leaves just
				// the in-progress message.
				if (remains > 0) {
					output.append(MessageFormat.format(getMessage(
							"sync.status.inProgressCount", locale), remains));
				}
			} else if (userSetting.isSyncImportOnly()
					&& userSetting.getLastSyncDate() != null) {
				// An import-only user with a recorded last sync date counts as synced. Any
				// import-only user who reaches the next branch has no last sync date and is
				// reported as syncing.
				output.append("set\n").append(getMessage("sync.status.ok", locale));
			} else if (userSetting.isSyncImportOnly()
					&& (userSetting.getLastSyncDate() == null || !userSetting
							.isInitialSyncDone() || userSetting
							.getLastSyncChunk() != null)) {
				output.append("sync\n")
						.append(getMessage("sync.status.inProgress", locale));
			} else {
				// A user who is not import-only always gets "disabled" here.
				output.append("disabled\n").append(
						getMessage("sync.status.disabled", locale));
			}

			if (syncService.getChangedDaos() != null) {
				// add list of changed DAOs
				Object[] objectsArray = syncService.getChangedDaos().toArray();
				for (Object object : objectsArray) {
					output.append("\n").append(object);
				}
				if (objectsArray.length > 0) {
					syncService.getChangedDaos().removeAll(Arrays.asList(objectsArray));
				}
			}

			// start de-queuing if sync is enabled and no other queue requests
			// are being batched
			if (!syncService.isWorking() && userSetting.isSyncImportOnly()) {
				// Dequeuing starts only when the service is not working, the user is import-only
				// and a sync is due.
				if (syncService.isSyncDue(userSetting)) {
					syncService.startDequeuing();
				}
			}

		} else {
			// An unvalidated account gets "sync" while data is still arriving, and "disabled"
			// otherwise.
			if (syncService.isReceivingData()) {
				output.append("sync\n").append(
						getMessage("sync.status.inProgress", locale));
			} else {
				output.append("disabled\n").append(
						getMessage("sync.status.disabled", locale));
			}
		}

		writeResponse(resp, output.toString());
	}
}
