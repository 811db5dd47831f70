/*
 * Deletes a user by the posted id, with an optional force flag. When the edition has
 * administration enabled, any id may be deleted. Otherwise the id must match the authenticated
 * user in the session bean, and every other case gets the "not-supported" error.
 */
package de.obviza.v2.web.servlet.auth;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.UserDaoImpl;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserDeleteServlet extends Phase6Servlet {

	private static final long serialVersionUID = 6066712115278173555L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		prepareResponse(resp);
		UserDaoImpl userDao = getUserDao();
		Integer id = null;
		if (req.getParameter("id") != null) {
			id = Integer.valueOf(req.getParameter("id"));
		}
		
		// allow to remove only logged-in user if administration is disabled.
		boolean allowed;
		if (getDatabaseContext().getApplicationConfig().getEdition().isAdministrationEnabled()) {
			allowed = true;
		} else {
			// check if user id is the same as logged-in user
			SessionBean sb = (SessionBean) req.getSession().getAttribute("sessionBean");
			if (sb == null) {
				allowed = false;
			} else {
				User user = sb.getAuthUser();
				// equals(null) is false, so a request without an id is refused in this mode.
				allowed = user != null && user.getId().equals(id);
			}
		}
		if (!allowed) {
			writeError("not-supported"); //$NON-NLS-1$
			return;
		}
		
		// parseBoolean yields true only for "true" in any letter case; a missing parameter means
		// false.
		boolean force = Boolean.parseBoolean(req.getParameter("force"));
		// With administration enabled and no id, the request passes the check but nothing is
		// deleted.
		if (id != null) {
			try {
				userDao.deleteUser(id, force);
			} catch (ApplicationException e) {
				handleError("Couldn't authenticate user" + id, e); //$NON-NLS-1$
			}
		}
	}
}
