package de.obviza.v2.web.listener;

import de.obviza.v2.web.bean.SessionBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the live HTTP sessions by id.
 */
public class SessionListener implements HttpSessionListener {

    private static final Logger LOG = LoggerFactory.getLogger(SessionListener.class);

    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

    public void sessionCreated(HttpSessionEvent event) {
        sessions.put(event.getSession().getId(), event.getSession());
    }

    /**
     * Logs out the user of the ended session.
     */
    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession session = sessions.remove(event.getSession().getId());
        SessionBean sessionBean = session == null ? null : (SessionBean) session.getAttribute(SessionBean.SESSION_BEAN_KEY);
        if (sessionBean != null && sessionBean.isAuthenticated()) {
            LOG.info("Session of user {} ended", sessionBean.getAuthUser().getId());
            sessionBean.logout();
        }
    }

    /**
     * @return the session bean of the live session with this id, or null
     */
    public static SessionBean findSessionBean(String sessionId) {
        HttpSession session = sessions.get(sessionId);
        try {
            return session == null ? null : (SessionBean) session.getAttribute(SessionBean.SESSION_BEAN_KEY);
        } catch (IllegalStateException e) {
            // invalidated meanwhile
            return null;
        }
    }

    /**
     * Called when the user has logged in; nothing is kept per user.
     */
    public static void startSession(Integer userId) {
    }

    /**
     * Called when the user has logged out.
     */
    public static void removeUser(Integer userId) {
    }
}
