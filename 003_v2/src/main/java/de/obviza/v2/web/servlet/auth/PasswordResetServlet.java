/*
 * Handles a password reset request for a named user. The posted user name and reset token are
 * checked. When the user is an admin whose token the reset service accepts, the stored password
 * becomes the hash of an empty string and the session is logged in as that user. doPost makes sure
 * a session bean exists, then calls resetPassword, which uses isResetTokenValid for the token
 * check, and writes any returned error code as the error response.
 */
package de.obviza.v2.web.servlet.auth;

import de.obviza.util.EncodingUtils;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.persistence.dao.PasswordResetService;
import de.obviza.v2.persistence.dao.UserDaoImpl;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;
import de.obviza.v2.web.servlet.common.MessageContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordResetServlet extends Phase6Servlet {

	static final String userNameParameter = "userName";
	static final String tokenParameter = "token";
	
	private static final long serialVersionUID = 1659902366649491986L;
	private static final Logger logger = LoggerFactory.getLogger(PasswordResetServlet.class);

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {


		MessageContext.bindRequest(req, resp);

		prepareResponse(resp);
		// The bean is created and stored when absent, so resetPassword always logs the user into a
		// non-null bean.
		SessionBean sessionBean = (SessionBean) req.getSession().getAttribute("sessionBean");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
			req.getSession().setAttribute("sessionBean", sessionBean);
		}		
		
		
		String userName = req.getParameter(userNameParameter);
		String resetToken = req.getParameter(tokenParameter);
		String errorMessage = null;
		try {
			errorMessage = resetPassword(userName, resetToken, sessionBean);
		} catch (ApplicationException e) {
			// errorMessage stays null on this path, so handleError alone reports the failure and
			// no second error is written below.
			handleError("Could not check admin password.", e); //$NON-NLS-1$
		}
	
		if(errorMessage != null) {
			writeError(errorMessage);
		}
	}

	
	
	
	
	private String resetPassword(String userName, String resetToken, SessionBean sessionBean) {

		String errorMessage = null;
		UserDaoImpl userDao = getUserDao();
		User user = getUserDao().getUserByName(userName);
		
		// A null user means the name matched no stored user and yields "cannotRetrieveUser".
		if (user != null) {
			
			// Non-admin users never pass this check, so they get "admin_wrong" just like a wrong
			// token.
			if(isResetTokenValid(user, resetToken)) {

				// the admin password is reset to an empty one
				String hashedPassword = EncodingUtils.hashPassword(""); //$NON-NLS-1$
				userDao.changePassword(user, hashedPassword);
				// mark that the user has successfully logged in
				logIn(user, sessionBean);
				
			} else {
				errorMessage = "admin_wrong"; //$NON-NLS-1$
			}
			
		} else {
			logger.warn("Trying to log user in (" + userName + "): returned user is null."); //$NON-NLS-1$ //$NON-NLS-2$
			errorMessage = "cannotRetrieveUser"; //$NON-NLS-1$
		}
		
		return errorMessage;
	}




	private boolean isResetTokenValid(User user, String resetToken) {
		boolean isValid = false;
		
		// Get the passwordReset service
		DatabaseContext context = getDatabaseContext();
		// Only admin accounts consult the reset service; for anyone else the result stays false.
		if(user.isAdmin()) {
			PasswordResetService passwordResetService = context.getPasswordResetService();
			try {
				isValid = passwordResetService.isResetCodeValid(resetToken);
			} catch (ApplicationException e) {
				// A service failure is only logged and counts as an invalid token.
				logger.warn(e.getMessage());
			}
		}
		
		return isValid;
	}


}
