package de.obviza.v2.web.servlet.sync;

import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.SyncService;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Handles the sync setup request; the "init" parameter selects merge, download or upload.
 */
public class SyncInitServlet extends BaseUserSettingServlet {

	private static final long serialVersionUID = -658954290549119638L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		prepareResponse(resp);

		String action = req.getParameter("init");

		CardDaoImpl cardDao = getCardDao();
		SyncService syncService = cardDao.getSyncService();
		UserSetting userSetting = getUserSetting();

		// the output starts with a keyword (ok, cancel) or is a localized
		// status message
		String output = runSyncAction(action, cardDao, syncService, userSetting);

		writeResponse(resp, output);
	}

	/**
	 * Returns "cancel" unless login succeeds with a non-null action or reports no internet. Any
	 * other action still resets the settings and deletes all data, then returns "cancel".
	 */
	protected String runSyncAction(String action, CardDaoImpl cardDao, SyncService syncService,
			UserSetting userSetting) {
		String output = "cancel";
		boolean syncActionDone = false;

		// Read before line 49 overwrites it, so the comparison below can see whether the ID
		// changed.
		String oldUserDnsId = userSetting.getUserDnsId();

		SyncService.LoginResult loginResult = syncService.login(
				userSetting.getSsoUsername(), userSetting.getSsoPassword(),
				userSetting);

		if (loginResult.equals(SyncService.LoginResult.OK) && (action != null)) {
			// initialize new user DNS ID
			userSetting.setSsoAuthOk(false);
			userSetting.setUserDnsId(syncService.getUserDnsId());
			userSetting.setLastSyncDate(null);
			userSetting.setLastSyncChunk(null);
			userSetting.setInitialSyncDone(false);
			// Saved with the auth flag false; it turns true only when one of the three actions is
			// reached.
			saveUserSetting(userSetting);

			// delete all data
			cardDao.deleteAllData();

			// if we updated the USER DNS id ==> clear the local db as well
			if ((oldUserDnsId != null) && !oldUserDnsId.equals("") && !userSetting.getUserDnsId().equals(oldUserDnsId)) {
				// Only runs when a previous non-empty ID differs from the new one; a first-time
				// setup skips it.
				cardDao.clearLocalDatabase();
			}

			// set default card (delete old one and add new card)
			syncService.initDefaultCard(userSetting);

			// call the requested sync action
			if (action.equals("merge")) {
				// Set before startSync, so a failing sync is only logged and the account is still
				// marked validated.
				syncActionDone = true;
				try {
					syncService.startSync();
				} catch (Exception e) {
					logger.error("ERROR SYNC1.", e);
				}
				output = "ok\n" + userSetting.isSyncEnabled();
			} else if (action.equals("download")) {
				syncActionDone = true;
				cardDao.startDownload(true);
				output = "ok\n" + userSetting.isSyncEnabled();
			} else if (action.equals("upload")) {
				//confirm uploaded chunks before full upload and sync process start
				if (syncService.confirmUploadedChunks()) {
					try {
						// Set inside the try before startSync, so an exception still counts as
						// done.
						syncActionDone = true;
						syncService.startSync();
					} catch (Exception e) {
						logger.error("ERROR SYNC2.", e);
					}
					output = "ok\n" + userSetting.isSyncEnabled();
				} else {
					output = "cancel";
					// Error code 1000 replaces "cancel" with a localized retry message.
					if (syncService.getLastErrorResponseCode() == 1000) {
						output = getMessage("sync.status.noConnectionTryAgain",
								LocaleContextHolder.getLocale());
					}
				}
			}
			// if login was ok and we applied any sync action, set the
			// sync account as validated
			if (syncActionDone) {
				userSetting.setSsoAuthOk(true);
				saveUserSetting(userSetting);
			}
		} else if (loginResult.equals(SyncService.LoginResult.NO_INTERNET)) {
			// Any other login result keeps "cancel".
			output = getMessage("sync.status.noConnection",
					LocaleContextHolder.getLocale());
		}

		return output;
	}

}
