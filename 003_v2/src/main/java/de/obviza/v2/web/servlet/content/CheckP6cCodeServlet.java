/*
 * Asks the shop server whether a code is valid and passes its plain-text answer back to the
 * client. A null or blank code gets "wrong-code" without any network call. Any failure while
 * reading the shop's reply is logged and answered with "no-internet".
 */
package de.obviza.v2.web.servlet.content;

import de.obviza.util.io.FileUtils;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckP6cCodeServlet extends Phase6Servlet {

    /**
     * serialVersionUID field.
     */
    private static final long serialVersionUID = -1553172528544905015L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) {

        String code = request.getParameter("code");
        if (code == null || code.trim().equals("")) {

            writeText(response, "wrong-code");
        }
        else {
            try {
                // The code is URL-encoded as UTF-8, so characters such as & or spaces in it cannot
                // break the query string.
                String url = shopUrl() + "/opencms/p6o/check-code.jsp?key=YOUR_API_KEY&Code="
                        + URLEncoder.encode(code, "UTF-8");
                String contentPackID = FileUtils.readUrl(url);
                
                String result = new String(contentPackID.getBytes(), "utf-8");

                initResponse(response);
                writeText(response, result);
            }
            catch (Throwable th) {
                log.error("Error check code.", th);
                writeText(response, "no-internet");
            }
        }

    }

    /** The shop's address; the setting (system property) shop.url points it elsewhere. */
    static String shopUrl() {
        // GetP6cLicenceServlet builds its licence address from this method too, so changing the
        // default affects both servlets.
        return System.getProperty("shop.url", "http://www.learning-app.example");
    }

}
