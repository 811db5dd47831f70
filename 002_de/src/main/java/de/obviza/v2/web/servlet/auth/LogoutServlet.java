/*
 * Ends the current user's login on GET, then optionally reconnects the database and redirects to
 * the start page. With a user present it drops their id from the session listener, shuts down
 * their card DAO, clears all cached DAO instances and nulls the session bean's user. The "retry"
 * and "refresh" parameters then choose the follow-up.
 */
package de.obviza.v2.web.servlet.auth;

import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.context.support.WebApplicationContextUtils;
import de.obviza.v2.web.listener.SessionListener;
import de.obviza.v2.web.servlet.Phase6Servlet;
import de.obviza.v2.web.servlet.common.MessageContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet handling user logout.
 */
public class LogoutServlet extends Phase6Servlet {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -7261484916923589633L;
    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LogoutServlet.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        MessageContext.bindRequest(req, resp);
        // Nothing else runs when the context reports itself unavailable, because that call has
        // already answered the request.
        if (WebApplicationContextUtils.respondIfUnavailable(getServletContext(), resp)) {
            return;
        }
        User user = getUser();
        if (user != null) {
            LOG.info("Logging out user: {}", user.getName());
            // remove ID from session listener
            SessionListener.removeUser(user.getId());
            CardDaoImpl.forUser(user).shutdown();
            CardDaoImpl.clearInstances();
            ((SessionBean) req.getSession().getAttribute(SessionBean.SESSION_BEAN_KEY)).setAuthUser(null);
        }
        boolean retry = req.getParameter("retry") != null;
        if (retry) {
            getDatabaseContext().reconnect();
        }
        // A retry implies a refresh, so "?retry" both reconnects and redirects; without either
        // parameter the response body stays empty.
        boolean refresh = req.getParameter("refresh") != null || retry;
        if (refresh) {
            resp.sendRedirect("/index.html");
        }
    }
}
