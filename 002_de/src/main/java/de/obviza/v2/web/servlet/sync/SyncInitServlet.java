/*
 * Runs the initial cloud sync setup for the user. doPost passes the init parameter to runSyncInit,
 * which subclasses also call directly. runSyncInit logs in with the stored SSO credentials. On
 * success with a mode given, it records the cloud DNS id, clears sync progress and local data,
 * resets sync state when the account changed, assigns a new client id and empties the queue. It
 * then applies the mode: merge resubmits local data, download clears all local data, and upload
 * deletes remote data and then resubmits. Only a completed mode marks auth as confirmed.
 */
package de.obviza.v2.web.servlet.sync;

import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.SyncService;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Versucht bei Bedarf den initialen Sync mit der Cloud durchzuführen und fordert alle Objekte zum Upload auf.
 */
public class SyncInitServlet extends BaseUserSettingServlet {
    private static final long serialVersionUID = -658954290549119638L;

    public SyncInitServlet() {
        super();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        // Without an init parameter, runSyncInit only logs in and skips every reset step.
        String start = request.getParameter("init");

        CardDaoImpl cardDao = getCardDao();
        SyncService syncService = cardDao.getSyncService();
        UserSetting userSetting = getUserSetting();

        String resultString = runSyncInit(start, cardDao, syncService, userSetting);
        writeResponse(response, resultString);
    }

    protected String runSyncInit(String start, CardDaoImpl cardDao, SyncService syncService, UserSetting userSetting) {
        boolean mergingCloudData = false;
        // "cancel" is returned for a login result other than OK or NO_INTERNET, for a missing or
        // unknown mode, and for a failed upload without code 1000.
        String resultString = "cancel";

        // Captured before the DNS id is overwritten, so an account change can be detected below.
        String oldDnsId = userSetting.getUserDnsId();

        // log in with the stored credentials
        SyncService.LoginResult res = syncService.loginWithSso(userSetting.getSsoUsername(), userSetting.getSsoPassword(), userSetting);
        if (res.equals(SyncService.LoginResult.OK)) {
            if (start != null) {

                // delete password hash of previous user, if any
                getUserSettingsDao().resetSsoAuthByDnsId(syncService.getUserDnsId());

                // store DNS id of cloud account, login is not confirmed yet
                userSetting.setSsoAuthOk(false);
                userSetting.setUserDnsId(syncService.getUserDnsId());
                userSetting.setLastSyncDate(null);
                userSetting.setLastSyncChunk(null);
                userSetting.setInitialSyncDone(false);
                // Saved with auth unconfirmed before local data is touched; if a later step
                // throws, the setting is not left marked as logged in.
                saveUserSetting(userSetting);

                // clean up local data
                cardDao.cleanUpData();

                // A missing or empty previous id counts as first setup and keeps the sync state;
                // e.g. old "" and new id X skips resetSyncState.
                if (oldDnsId != null && !oldDnsId.equals("") && !userSetting.getUserDnsId().equals(oldDnsId)) {
                    // different DNS id, reset SyncHistory
                    cardDao.resetSyncState();
                }

                // assign new client id
                syncService.assignSyncClientId(userSetting);

                // delete all sync objects
                syncService.truncateQueue();

                // Mode names are case-sensitive. Any other value leaves "cancel" with auth
                // unconfirmed, after the local cleanup above has already run.
                if (start.equals("merge")) {
                    // trigger full sync
                    try {
                        // A failure here is only logged; merge still counts as completed.
                        syncService.resubmitLocalData();
                    } catch (Exception e) {
                        log.error("ERROR SYNC1.", e);
                    }

                    // Success text is "ok" followed by the sync-enabled and P6o2 flags, one per
                    // line.
                    resultString = "ok\n" + userSetting.isSyncEnabled()+ "\n" + syncService.isP6o2Enabled();
                    mergingCloudData = true;
                } else if (start.equals("download")) {
                    // delete local data
                    cardDao.clearAllData(true);
                    resultString = "ok\n" + userSetting.isSyncEnabled()+ "\n" + syncService.isP6o2Enabled();
                    mergingCloudData = true;
                } else if (start.equals("upload")) {
                    // Local data is resubmitted only after the remote data is deleted; if the
                    // delete fails, nothing is uploaded and auth stays unconfirmed.
                    boolean deleted = syncService.deleteRemoteData();
                    if (deleted) {
                        // trigger full sync of local data
                        try {
                        	syncService.resubmitLocalData();
                        } catch (Exception e) {
                            log.error("ERROR SYNC2.", e);
                        }
                        resultString = "ok\n" + userSetting.isSyncEnabled()+ "\n" + syncService.isP6o2Enabled();
                        mergingCloudData = true;
                    } else {
                        resultString = "cancel";
                        int code = syncService.getLastErrorResponseCode();
                        // Code 1000 maps to the try-again connection message; any other code keeps
                        // "cancel".
                        if (code == 1000) {
                            // connection error
                            resultString = getMessage("sync.status.noConnectionTryAgain", LocaleContextHolder.getLocale());
                        }
                    }
                }
            }
        } else if (res.equals(SyncService.LoginResult.NO_INTERNET)) {
            // Other failing login results keep "cancel".
            resultString = getMessage("sync.status.noConnection", LocaleContextHolder.getLocale());
        }

        boolean ok = (mergingCloudData);
        if (ok) {
            // mark login as successful
            userSetting.setSsoAuthOk(true);
            saveUserSetting(userSetting);
        }

        return resultString;
    }
}
