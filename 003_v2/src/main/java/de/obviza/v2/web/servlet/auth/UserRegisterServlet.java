/*
 * Registers a user from the posted name and password once the edition's user limit allows it. It
 * then records the login and answers with the new user's id. Errors go out as the codes
 * "limit-reached", "empty" or "exists".
 */
package de.obviza.v2.web.servlet.auth;

import de.obviza.v2.config.Edition;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.UserDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;
import de.obviza.v2.web.servlet.common.MessageContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class UserRegisterServlet extends Phase6Servlet {
    
    private static final long serialVersionUID = -6505500588153941928L;

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		MessageContext.bindRequest(req, resp);

        prepareResponse(resp);
        Edition edition = getDatabaseContext().getApplicationConfig().getEdition();
    
	boolean allowed;
	if (edition.isUsersCountLimited()) {
	    // Registration is allowed while the count is below the maximum; with a maximum of 5 and 5
	    // existing users the request is refused.
	    allowed = getUserDao().getUserDetails().size() < edition.getMaxUsersCount();
	} else {
	    allowed = true;
	}
	if (!allowed) {
	    writeError("limit-reached"); //$NON-NLS-1$
	    return;
	}
	String userName = req.getParameter("userName"); //$NON-NLS-1$
        // The password parameter goes to createUser as received. An empty string passes the check
        // below; only a missing parameter fails it.
        String hashedPassword = req.getParameter("password"); //$NON-NLS-1$
        if (StringUtils.isBlank(userName) || hashedPassword == null) {
        	writeError("empty"); //$NON-NLS-1$
        	return;
        }
        
        User user = null;
        UserDaoImpl userDao = getDatabaseContext().getUserDao();
        try {
			// The third argument is true while no admin exists yet; a null result is reported as
			// "exists".
			user = userDao.createUser(userName, hashedPassword, userDao.hasNoAdmin(), true);
		
			if (user != null){
				userDao.onUserLogin(user, req.getLocale());
				writeText(resp, String.valueOf(user.getId()));
			} else {
				writeError("exists"); //$NON-NLS-1$
			}
		} catch (ApplicationException e) {
			String msg = e.getMessage();
			handleError(msg, e);
		}	
    }
}
