package de.obviza.v2.web.servlet.welcome;

import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WelcomeServlet. Answers every GET with a fixed "false\nfalse" body.
 */
public class WelcomeServlet extends BaseUserSettingServlet {
    private static final long serialVersionUID = -2753103872512714846L;

    /**
     * The request is never read, so every caller gets the same answer regardless of user or
     * parameters.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        // Must come before writeResponse, since response settings made after the body is committed
        // take no effect.
        prepareResponse(response);
        this.writeResponse(response, "false\nfalse");
    }

}
