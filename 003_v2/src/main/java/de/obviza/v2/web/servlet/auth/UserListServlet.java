/*
 * Answers a GET with all users as text, one line per user in UserComparator order. Each line is
 * "|id|name|withPassword|admin", and the last logged-in user taken from the local config gets an
 * "auto" prefix, for example "auto|3|name|true|false".
 */
package de.obviza.v2.web.servlet.auth;

import de.obviza.v2.comparator.UserComparator;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.user.User;
import de.obviza.v2.web.context.support.WebApplicationContextUtils;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserListServlet extends Phase6Servlet {

	private static final long serialVersionUID = 5970760552353659216L;

	private static final Logger logger = LoggerFactory.getLogger(UserListServlet.class);
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		prepareResponse(resp);
		StringBuilder contentBuilder = new StringBuilder();
		
		Collection<User> users = null;
		// When this reports that it has already answered, the handler returns before reading the
		// user store.
		if (WebApplicationContextUtils.respondIfUnavailable(getServletContext(), resp)) {
			return;
		}
		try {
			Collection<User> userDets = getUserDao().getUserDetails();
			
			// The details are copied into a new ArrayList, so the list can be sorted in place and
			// cast to List below.
			users = new ArrayList<User>(userDets);
			
			Collections.sort(
				(List<User>) users,
				new UserComparator()
			);
		} catch (ApplicationException e) {
			logger.error("Cannot get usernames", e); //$NON-NLS-1$
			// A load failure still writes the empty builder, so the client receives status 500
			// with an empty body.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			writeContent(resp, contentBuilder);
			return;
		}
		if (users != null) {
			for (User user : users) {
				// The last logged-in id is read again for each user; a null id prefixes no line.
				Integer lastUser = LocalConfig.getInstance().getLastLoggedInUserId();
				if (lastUser != null && lastUser.equals(user.getId())) {
					contentBuilder.append("auto"); //$NON-NLS-1$
				}
				contentBuilder.append('|').append(user.getId()).append('|')
				.append(user.getName()).append('|')
				.append(user.isWithPassword()).append('|')
				.append(user.isAdmin()).append('\n');
			}
		}
		
		writeContent(resp, contentBuilder);
	}
}
