/*
 * Handles cloud login and logout for the user's settings. When login=true it stores the submitted
 * user name and password on the user setting and logs in through the sync service. If that login
 * succeeds while sync is still off, it runs the inherited runSyncInit in "merge" mode, or just
 * returns the login result when a test parameter is present. Otherwise it saves the setting with
 * auth unconfirmed and returns the login result, or OK_EMPTY_DB when no cards exist. Any other
 * login value clears sync progress, logs out and reports the sync-enabled flag.
 */
package de.obviza.v2.web.servlet.setting.user;

import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.service.SyncService;
import de.obviza.v2.web.servlet.sync.SyncInitServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserCloudSettingServlet extends SyncInitServlet {
    private static final long serialVersionUID = -4734238492979763459L;

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        UserSetting userSetting = getUserSetting();

        String login = request.getParameter("login");
        String test = request.getParameter("test");
        SyncService syncService = getCardDao().getSyncService();
        // A missing login parameter, or any value other than "true", takes the logout branch.
        if ("true".equals(login)) {
            String cookie;
            String userName = request.getParameter("username");
            String passwordEncrypted = request.getParameter("password");

            userSetting.setSsoUsername(userName);
            userSetting.setSsoPasswordEncrypted(passwordEncrypted);
            // The password is read back through getSsoPassword after being stored with
            // setSsoPasswordEncrypted, so the login uses whatever form the setting returns.
            SyncService.LoginResult res = syncService.loginWithSso(userName, userSetting.getSsoPassword(), userSetting);
            if (res.equals(SyncService.LoginResult.OK)) {
                if (!userSetting.isSyncEnabled()) {
                    // initial setup
                    if (test == null) {
                        cookie = runSyncInit("merge", getCardDao(), syncService, userSetting);
                    } else {
                        cookie = res.toString();
                    }
                    writeResponse(response, cookie);
                    return;
                }
                // A count of zero means no local cards, so the client gets OK_EMPTY_DB instead of
                // OK.
                int databaseIsEmpty = getCardDao().countCards();
                if (databaseIsEmpty == 0) {
                    res = SyncService.LoginResult.OK_EMPTY_DB;
                }
            } else {
                // reset credentials and do not sync
                userSetting.setSsoUsername(null);
                userSetting.setSsoPassword(null);
            }

            // Auth stays unconfirmed even after a successful login here; only runSyncInit sets it
            // to true.
            userSetting.setSsoAuthOk(false);
            saveUserSetting(userSetting);
            writeResponse(response, res.toString());
        } else {
            userSetting.setSsoAuthOk(false);
            userSetting.setLastSyncChunk(null);
            userSetting.setLastSyncDate(null);
            saveUserSetting(userSetting);
            syncService.logout();
            writeResponse(response, "logout\n" + userSetting.isSyncEnabled());
        }
    }
}
