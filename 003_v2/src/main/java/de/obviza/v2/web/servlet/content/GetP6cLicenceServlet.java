/*
 * Fetches the shop's licence text as HTML in the user's display language, or in the local config's
 * locale language when none is set. If that fetch fails, it retries with "de". Only a second
 * failure is logged and answered with "no-internet".
 */
package de.obviza.v2.web.servlet.content;

import de.obviza.util.io.FileUtils;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetP6cLicenceServlet extends BaseUserSettingServlet {

    /**
     * serialVersionUID field.
     */
    private static final long serialVersionUID = -1887756183706015415L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) {

        String language = getUserSetting().getDisplayLanguage();
        if (language == null) {
            language = getDatabaseContext().getLocalConfig().getLocale().getLanguage();
        }

        try {
            writeLicence(response, language);
        }
        catch (Throwable th) {
            try {
                writeLicence(response, "de");
            }
            catch (Throwable th2) {
                // The throwable logged is the first failure; th2 from the "de" retry is not
                // logged.
                log.error("Error get licence.", th);
                writeText(response, "no-internet");
            }
        }

    }

    private void writeLicence(HttpServletResponse response, String language) throws IOException {
        // For example, language "en" requests the page agb-text-en.html under the shop address
        // from CheckP6cCodeServlet.
        String url = CheckP6cCodeServlet.shopUrl() + "/opencms/shop/agb-text-" + language + ".html";
        String licence = FileUtils.readUrl(url);

        String result = new String(licence.getBytes(), "utf-8");

        initResponse(response);
        writeText(response, result);
    }

}
