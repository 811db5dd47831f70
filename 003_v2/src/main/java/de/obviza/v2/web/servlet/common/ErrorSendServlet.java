package de.obviza.v2.web.servlet.common;

import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.persistence.dao.UserDaoImpl;
import de.obviza.v2.util.ErrorReportingUtils;
import de.obviza.v2.util.ProxyConfigurator;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet provides functionality to send error report from client application.
 * 
 * <pre>
 * Request parameters:
 * - <em>comment</em> contains the error report; a client error starts with CLIENT ERROR, a client log
 *   message with CLIENT LOG, a cause can be separated by CAUSED BY
 * - <em>email</em> optional email of the user
 * </pre>
 */
public class ErrorSendServlet extends Phase6Servlet {

    private static final long serialVersionUID = -781098001180654887L;

    private static final Logger logger = LoggerFactory.getLogger(ErrorSendServlet.class);

    /**
     * URL to report errors to; the setting (system property) error.report.url points it elsewhere.
     */
    private final static String submitErrorUrl = "http://www.learning-app.example/opencms/v2/submit_error.jsp";

    /**
     * Flag which show that client sent error report.
     */
    private final static String clientErrorMarker = "CLIENT ERROR";

    /**
     * Flag which show that client sent client log message.
     */
    private final static String clientLogMarker = "CLIENT LOG";

    private static final String localhostPrefix = "at http://localhost";

    /**
     * Mark for the cause position in case that client sent exception message. The cause starts after this tag.
     */
    private static final String causedByMarker = "CAUSED BY";

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        MessageContext.bindRequest(request, response);
        initResponse(response);

        String errorReport = StringUtils.defaultString(request.getParameter("comment"));
        String email = request.getParameter("email");

        // if errorReport has flag CLIENT ERROR log error to server log - Exception is logged from client
        boolean isClientError = errorReport.indexOf(clientErrorMarker) != -1;
        boolean isClientLog = errorReport.indexOf(clientLogMarker) != -1;

        if (isClientError || isClientLog) {
            if (isClientError) {
                logger.error(errorReport);
            }
            else if (isClientLog) {
                if (logger.isDebugEnabled()) {
                    logger.debug(errorReport);
                }
                else if (logger.isInfoEnabled()) {
                    logger.info(errorReport);
                }
            }

            // cut off the stacktrace after CAUSED BY
            int p = errorReport.indexOf(causedByMarker);
            int l;
            if (p != -1) {
                l = p;
            }
            else {
                // send only the first 256 chars
                l = errorReport.length() < 256 ? errorReport.length() : 256;
            }

            errorReport = errorReport.substring(0, l);
        }

        // if client sent log message only, do not send it to server
        if (!isClientLog) {
            // send error report
            boolean reported = sendErrorReport(email, errorReport);

            // if error report has not been sent, inform client
            if (!reported) {
                writeError("error");
            }
        }
    }

    /**
     * Gathers all necessary attributes and sends the error report
     * 
     * @param userEmail Email of user sending the error report.
     * @param comment Comment of user.
     * 
     * @return true if error has been sent.
     */
    private boolean sendErrorReport(String userEmail, String comment) {
        boolean reported = true;

        UserDaoImpl userDao = getUserDao();
        LocalConfig localConfig = LocalConfig.getInstance();

        String logFileContent = ErrorReportingUtils.getLogFileContent();

        HttpClient client = new HttpClient();
        ProxyConfigurator.setProxyForApacheCommonsLib(client);

        PostMethod method = new PostMethod(System.getProperty("error.report.url", submitErrorUrl));

        method.addParameter("DatabaseP6Version", String.valueOf(userDao.getVersion()));
        method.addParameter("P6Version", ApplicationProperties.version);
        method.addParameter("v", ApplicationProperties.version);
        method.addParameter("e", ApplicationProperties.edition.getName());
        method.addParameter("b", ApplicationProperties.buildNumber);
        method.addParameter("Mac", String.valueOf(SystemUtils.IS_OS_MAC));
        method.addParameter("hl", localConfig.getLocale().toString());
        method.addParameter("Comment", comment);
        method.addParameter("ErrorLog", logFileContent);

        if (userEmail != null) {
            method.addParameter("email", userEmail);
        }

        try {
            client.executeMethod(method);

            int result = method.getStatusCode();
            if (result != 200) { // '200' means the status code is 'SC_OK' that is the errorReport send was OK!
                reported = false;
            }
        }
        catch (HttpException e) {
            logger.error("Could not process error.", e);
            reported = false;
        }
        catch (IOException e) {
            logger.error("Could not send error.", e);
            reported = false;
        }
        finally {
            method.releaseConnection();
        }
        return reported;
    }

}
