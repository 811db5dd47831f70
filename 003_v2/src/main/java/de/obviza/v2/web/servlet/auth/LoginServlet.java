package de.obviza.v2.web.servlet.auth;

import de.obviza.util.EncodingUtils;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.user.User;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs in the user of the login form (userName, password, autologin): the session then holds the SessionBean
 * with the user, the automatic-login user is kept (box checked) or cleared, and the browser goes on to
 * index.html; else login.html is shown again with the request attribute errorCode.
 */
public class LoginServlet extends Phase6Servlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String userName = req.getParameter("userName");
        String password = req.getParameter("password");
        if (password == null && getDatabaseContext().getApplicationConfig().getEdition().isPasswordEnabled()) {
            password = "";
        }
        User user = null;
        try {
            // without the password field, where the edition has no passwords, the name alone logs in
            user = getUserDao().authenticateByNameHash(userName,
                    password == null ? "" : EncodingUtils.hashPassword(password), true);
        } catch (ApplicationException e) {
            log.error("Cannot log in user " + userName, e);
        }
        if (user == null) {
            req.setAttribute("errorCode", "loginFailed");
            req.getRequestDispatcher("/login.html").forward(req, resp);
            return;
        }
        SessionBean sessionBean = (SessionBean) req.getSession().getAttribute(SessionBean.SESSION_BEAN_KEY);
        if (sessionBean == null) {
            sessionBean = new SessionBean();
            req.getSession().setAttribute(SessionBean.SESSION_BEAN_KEY, sessionBean);
        }
        sessionBean.setLocale(req.getLocale());
        logIn(user, sessionBean);
        LocalConfig localConfig = getDatabaseContext().getLocalConfig();
        localConfig.setAutologinUserId(req.getParameter("autologin") != null ? user.getId() : null);
        localConfig.save();
        resp.sendRedirect(req.getContextPath() + "/index.html");
    }
}
