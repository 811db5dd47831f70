package de.obviza.v2.web.servlet;

import de.obviza.v2.model.user.User;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.persistence.dao.UserDaoImpl;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.listener.SessionListener;
import de.obviza.v2.web.servlet.common.MessageContext;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Base of the servlets: binds the current request and response to the thread (MessageContext), writes the
 * plain-text answers and gives access to the session, the user and the DAOs.
 * <p>
 * An answer is text/plain UTF-8 with status 200. An error answer is the same: its body is the error code line
 * (e.g. "exists"); an unexpected failure is logged and answered with the code "error".
 */
public abstract class Phase6Servlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected static final Logger log = LoggerFactory.getLogger(Phase6Servlet.class);
    protected static final Logger logger = log;

    private static final String MESSAGES = "de.obviza.v2.text.messages";

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        MessageContext.bindRequest(req, resp);
        SessionBean sessionBean = getSessionBean();
        LocaleContextHolder.setLocale(sessionBean != null && sessionBean.getLocale() != null
                ? sessionBean.getLocale() : req.getLocale());
        try {
            super.service(req, resp);
        } finally {
            LocaleContextHolder.resetLocaleContext();
            MessageContext.unbind();
        }
    }

    protected void prepareResponse(HttpServletResponse response) {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
    }

    protected void initResponse(HttpServletResponse response) {
        prepareResponse(response);
    }

    protected void writeResponse(HttpServletResponse response, CharSequence text) {
        try {
            response.getWriter().write(text.toString());
        } catch (IOException e) {
            log.warn("Cannot write the answer", e);
        }
    }

    protected void writeContent(HttpServletResponse response, CharSequence text) {
        writeResponse(response, text);
    }

    protected void writeText(HttpServletResponse response, CharSequence text) {
        writeResponse(response, text);
    }

    /** Answers the current request with the error code line. */
    protected void writeError(String code) {
        writeResponse(MessageContext.get().getResponse(), code);
    }

    /** Logs an unexpected failure and answers the current request with the code "error". */
    protected void handleError(String message, Throwable cause) {
        log.error(message, cause);
        writeError("error");
    }

    protected void setDownloadHeaders(HttpServletResponse response, String contentType, String fileName) {
        response.setContentType(contentType);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }

    /** The session's bean; without a logged-in session, the one of the "sessionId" parameter. */
    protected SessionBean getSessionBean() {
        HttpServletRequest request = MessageContext.get().getRequest();
        SessionBean sessionBean = (SessionBean) request.getSession().getAttribute(SessionBean.SESSION_BEAN_KEY);
        String sessionId = request.getParameter(SessionBean.SESSION_ID_KEY);
        if ((sessionBean == null || !sessionBean.isAuthenticated()) && sessionId != null) {
            SessionBean found = SessionListener.findSessionBean(sessionId);
            if (found != null) {
                sessionBean = found;
            }
        }
        return sessionBean;
    }

    protected User getUser() {
        SessionBean sessionBean = getSessionBean();
        return sessionBean != null ? sessionBean.getAuthUser() : null;
    }

    protected User loadUser(Integer id) {
        return getUserDao().getUser(id);
    }

    protected UserSetting getUserSettings() {
        return getUser().getSetting();
    }

    /** Marks the user as logged in in the session. */
    protected void logIn(User user, SessionBean sessionBean) {
        sessionBean.setAuthUser(user);
        getUserDao().onUserLogin(user, sessionBean.getLocale());
    }

    protected DatabaseContext getDatabaseContext() {
        return DatabaseContext.getInstance();
    }

    protected UserDaoImpl getUserDao() {
        return getDatabaseContext().getUserDao();
    }

    protected CardDaoImpl getCardDao() {
        return CardDaoImpl.forUser(getUser());
    }

    protected String getMessage(String key, Locale locale) {
        return ResourceBundle.getBundle(MESSAGES, locale).getString(key);
    }
}
