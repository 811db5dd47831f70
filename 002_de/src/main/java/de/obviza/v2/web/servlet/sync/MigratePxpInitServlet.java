package de.obviza.v2.web.servlet.sync;

import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.SyncService;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Führt bei Bedarf den initialen Sync mit der Cloud durch und markiert die PXP-Migration.
 */
public class MigratePxpInitServlet extends BaseUserSettingServlet {
    private static final long serialVersionUID = -3600184861797910358L;

    public MigratePxpInitServlet() {
        super();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        CardDaoImpl cardDao = getCardDao();
        SyncService syncService = cardDao.getSyncService();
        UserSetting userSetting = getUserSetting();

        String resultString;

        // already logged in with sync enabled
        if (userSetting.isSsoAuthOk() && userSetting.isSyncEnabled()) {
            // This case skips the migration entirely and leaves all settings untouched.
            resultString = "ok-no-logout";
        } else {
            resultString = runPxpMigration(cardDao, syncService, userSetting);
        }

        writeResponse(response, resultString);
    }

    /**
     * Same steps as the merge mode of runSyncInit, plus setting the migrate flag. Returns ok on
     * success, otherwise the login result name.
     */
    protected String runPxpMigration(CardDaoImpl cardDao, SyncService syncService, UserSetting userSetting) {
        boolean mergingCloudData = false;
        String resultString = "cancel";

        // Kept before the setter below replaces it with the cloud account's id, so a change of
        // account can be detected.
        String oldDnsId = userSetting.getUserDnsId();

        // log in with the stored credentials
        SyncService.LoginResult res = syncService.loginWithSso(userSetting.getSsoUsername(), userSetting.getSsoPassword(), userSetting);
        if (res.equals(SyncService.LoginResult.OK)) {
            // delete password hash of previous user, if any
            getUserSettingsDao().resetSsoAuthByDnsId(syncService.getUserDnsId());

            mergingCloudData = true;

            // store DNS id of cloud account, login is not confirmed yet
            userSetting.setSsoAuthOk(false);
            userSetting.setUserDnsId(syncService.getUserDnsId());
            userSetting.setLastSyncDate(null);
            userSetting.setLastSyncChunk(null);
            userSetting.setInitialSyncDone(false);
            userSetting.setMigratePxp(true);
            // The reset is saved with auth false before local data is touched. If a later step
            // throws, the login stays unconfirmed.
            saveUserSetting(userSetting);

            // clean up local data
            cardDao.cleanUpData();

            // A null or empty old id counts as no previous account. Sync state is reset only when
            // switching between two known ids.
            if (oldDnsId != null && !oldDnsId.equals("") && !userSetting.getUserDnsId().equals(oldDnsId)) {
                // different DNS id, reset SyncHistory
                cardDao.resetSyncState();
            }

            // assign new client id
            syncService.assignSyncClientId(userSetting);

            // delete all sync objects
            syncService.truncateQueue();

            // trigger full sync
            try {
                syncService.resubmitLocalData();
            } catch (Exception e) {
                // Failures are only logged. The result is still ok and auth is still confirmed.
                log.error("ERROR SYNC1.", e);
            }


            resultString = "ok";
        } else {
            resultString = res.toString();
        }

        // True exactly when the login above succeeded.
        boolean ok = (mergingCloudData);
        if (ok) {
            // mark login as successful
            userSetting.setSsoAuthOk(true);
            saveUserSetting(userSetting);
        }

        return resultString;
    }
}
