/*
 * Finishes a PXP migration. It always clears the migratePxp flag on the user setting. Only when
 * done=true does it send a JSON message to the "PXP.MIGRATE.PROD" JMS queue, holding the submitted
 * e-mail, the user's DNS id and the sync service's first name. The response is "ok" when nothing
 * was sent or the send succeeded, otherwise "error" plus a localized no-connection message.
 */
package de.obviza.v2.web.servlet.sync;

import de.obviza.v2.jms.Jms;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.service.SyncService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;

public class MigratePxpFinishServlet extends SyncInitServlet {
    private static final long serialVersionUID = 3074514061217458777L;

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        boolean result = true;

        UserSetting userSetting = getUserSetting();
        userSetting.setMigratePxp(false);
        saveUserSetting(userSetting);

        String start = request.getParameter("done");

        if ("true".equals(start)) {
            SyncService syncService = getCardDao().getSyncService();
            String json = "{" +
                "\"email\":\"" + escapeJson(request.getParameter("email")) + "\", " +
                "\"userDnsId\":\"" + userSetting.getUserDnsId() + "\", " +
                "\"userName\":\"" + escapeJson(syncService.getUserFirstname()) + "\"" +
                "}";

            // The broker URL comes from the jms.broker.url system property; the default is a
            // failover list of two brokers tried in order (randomize=false) with a 5000 ms
            // timeout.
            Jms jms = new Jms(System.getProperty("jms.broker.url", "failover:(tcp://amq1.broker.example:61616,tcp://amq2.broker.example:61616)?randomize=false&timeout=5000"),
                    "PXP.MIGRATE.PROD");
            result = jms.sendMessage(json);
        }

        writeResponse(response, result ? "ok" : "error\n" + getMessage("sync.status.noConnectionTryAgain", LocaleContextHolder.getLocale()));
    }

    // escape characters that would end a JSON string value
    private static String escapeJson(String value) {
        // A null value passes through, so a missing e-mail or first name is written as the text
        // null inside quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again; e.g. a\"b becomes a\\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
