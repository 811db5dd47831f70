package de.obviza.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Values the browser sends with its requests.
 */
public final class ServletUtils {

	private ServletUtils() {
	}

	/**
	 * The browser's time zone offset in minutes (parameter timeZone, as JavaScript's
	 * getTimezoneOffset gives it); 0 if missing.
	 */
	public static int getTimeZone(HttpServletRequest request) {
		return NumericUtils.toInteger(request.getParameter("timeZone"), 0);
	}
}
