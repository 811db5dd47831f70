package de.obviza.v2.web.servlet.setting.user;

import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.UserSettingDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

/**
 * Base of the servlets that read and store the settings of the logged-in user.
 */
public abstract class BaseUserSettingServlet extends Phase6Servlet {

    private static final long serialVersionUID = 1L;

    protected UserSetting getUserSetting() {
        return getUserSettings();
    }

    protected void saveUserSetting(UserSetting setting) {
        getUserSettingsDao().update(setting);
    }

    protected UserSettingDaoImpl getUserSettingsDao() {
        return getDatabaseContext().getUserSettingDao();
    }
}
