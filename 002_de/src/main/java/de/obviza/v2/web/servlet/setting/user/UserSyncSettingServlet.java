/*
 * Reports the user's sync settings as six newline-separated lines. They are: whether auth is
 * confirmed and a DNS id is set, the SSO user name or an empty string, an empty line, sync
 * enabled, import-only, and the P6o2 flag from the sync service. When both auth conditions hold,
 * it first logs the sync service in with the saved credentials.
 */
package de.obviza.v2.web.servlet.setting.user;

import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.service.SyncService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserSyncSettingServlet extends BaseUserSettingServlet {
    private static final long serialVersionUID = -555056261505630355L;

    public UserSyncSettingServlet() {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        UserSetting userSetting = getUserSetting();
        SyncService syncService = getCardDao().getSyncService();

        if (userSetting.isSsoAuthOk() && userSetting.getUserDnsId() != null) {
            syncService.loginWithSavedCredentials(userSetting);
        }

        // The third line is always empty, which keeps the later values at fixed line positions.
        writeResponse(response, "" + (userSetting.isSsoAuthOk() && userSetting.getUserDnsId() != null) + "\n" +
        	(userSetting.getSsoUsername() != null ? userSetting.getSsoUsername() : "") + "\n" +
        	""+ "\n" +
        	userSetting.isSyncEnabled() + "\n" +
        	userSetting.isSyncImportOnly() + "\n" +
        	syncService.isP6o2Enabled());
    }
}
