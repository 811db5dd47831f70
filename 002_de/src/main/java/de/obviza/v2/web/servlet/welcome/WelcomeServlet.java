package de.obviza.v2.web.servlet.welcome;

import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WelcomeServlet. Answers the logged-in user's flags: show the welcome (a new store), then show the update
 * (a store brought up from an older version), one a line.
 */
public class WelcomeServlet extends BaseUserSettingServlet {
    private static final long serialVersionUID = -2753103872512714846L;

    /**
     * The flags are the ones the user's store set when it was opened at login.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        // Must come before writeResponse, since response settings made after the body is committed
        // take no effect.
        prepareResponse(response);
        CardDaoImpl cardDao = getCardDao();
        this.writeResponse(response, cardDao.isShowWelcome() + "\n" + cardDao.isShowUpdate());
    }

}
