package de.obviza.v2.web.context.support;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks the web application's state for the servlets.
 */
public final class WebApplicationContextUtils {

    private WebApplicationContextUtils() {
    }

    /**
     * Answers status 503 and returns true when the servlet context holds no database context, i.e. the
     * program has not opened its database.
     */
    public static boolean respondIfUnavailable(ServletContext servletContext, HttpServletResponse response) {
        if (servletContext.getAttribute("databaseContext") != null) {
            return false;
        }
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return true;
    }
}
