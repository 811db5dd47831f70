/*
 * Checks the HTML pages the running application serves by requesting them through a Browser and
 * searching the returned text for forms, element ids and script lines. Users come from
 * /user/register with a unique name, and loggedIn then posts the plain password to /user/login and
 * expects a 302. render swaps System.err for a buffer during each GET, so any "Exception" the
 * server writes there fails the test; it then restores the stream and replays the buffer. Tests
 * vary the edition query, the library option and the hl language parameter.
 */
package de.obviza.v2.web.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.obviza.application.WebAppTestBase;
import de.obviza.util.EncodingUtils;
import de.obviza.v2.model.application.ApplicationOption;
import de.obviza.v2.persistence.dao.DatabaseContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** login.html, index.html and error.html rendered by the started program, as a browser gets them. */
public class PagesTest extends WebAppTestBase {

    /**
     * Appended after the nanoTime so two registrations in the same nanosecond still get different
     * names; it is static and shared by every test in this class.
     */
    private static int counter;

    /** Registers a user (password hashed as the page's script does) and returns the name. */
    private static String register(Browser browser, String password) throws Exception {
        String name = "page" + System.nanoTime() + (counter++);
        // The password is posted already hashed here but plain at login; the reply must be digits
        // only, the new user's id.
        assertTrue(browser.post("/user/register", "userName", name, "password", EncodingUtils.hashPassword(password))
                .matches("\\d+"));
        return name;
    }

    /** A browser logged in as a new user. */
    private static Browser loggedIn() throws Exception {
        Browser browser = new Browser() { };
        String name = register(browser, "pw");
        browser.post("/user/login", "userName", name, "password", "pw");
        // A successful login answers a 302 redirect, while a failed one answers 200 with the login
        // page again, as loginFailed shows.
        assertEquals(302, browser.status);
        return browser;
    }

    /** GETs the page; it must answer 200 and the server must log no exception while rendering it. */
    private static String render(Browser browser, String path) throws Exception {
        // The original stream is kept so the finally block can put it back.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on so each line the server prints reaches the buffer before it is read.
        System.setErr(new PrintStream(log, true));
        try {
            String page = browser.get(path);
            assertEquals(path, 200, browser.status);
            // The captured log is the failure message, so a failing run shows what the server
            // printed.
            assertFalse(log.toString(), log.toString().contains("Exception"));
            return page;
        } finally {
            // Restoring in finally keeps later tests from writing into this buffer even when an
            // assertion above throws.
            System.setErr(err);
            // The captured text is replayed to the real stream, so server output still appears in
            // the test log.
            err.print(log);
        }
    }

    /**
     * Matches only the exact attribute form id="..." with double quotes; each missing id fails
     * with that id as the message.
     */
    private static void assertIds(String page, String... ids) {
        for (String id : ids) {
            assertTrue(id, page.contains("id=\"" + id + "\""));
        }
    }

    @Test
    public void login() throws Exception {
        Browser browser = new Browser() { };
        String name = register(browser, "secret");
        String page = render(browser, "/login.html");
        assertTrue(page.contains("<form action=\"/user/login\" method=\"post\" id=\"login-form\">"));
        assertTrue(page.contains("<select name=\"userName\" id=\"login-user-select\">"));
        // The new user appears as an option whose value and visible text are both the name.
        assertTrue(page.contains("value=\"" + name + "\">" + name + "</option>"));
        assertIds(page, "user-password", "control-login", "header", "screen-login", "template", "setting-panel");
        assertIds(page, "forgot-password-panel", "loading-panel", "about-panel", "error-panel", "alert-panel", "confirm-panel",
                "info-panel");
        assertFalse(page.contains("Login failed"));
    }

    @Test
    public void loginFailed() throws Exception {
        Browser browser = new Browser() { };
        String name = register(browser, "secret");
        // The login is posted directly with a wrong password; the reply is the rendered login
        // page, not a redirect.
        String page = browser.post("/user/login", "userName", name, "password", "wrong");
        assertEquals(200, browser.status);
        assertTrue(page.contains("<div style=\"color: #ff6633\">Login failed."));
        assertIds(page, "login-form", "login-user-select");
    }

    @Test
    public void index() throws Exception {
        String page = render(loggedIn(), "/index.html");
        // The trim allows trailing whitespace after the closing html tag.
        assertTrue(page.startsWith("<!DOCTYPE") && page.contains("<html>") && page.trim().endsWith("</html>"));
        // header, screens, footer
        assertIds(page, "header", "main-tab-home", "main-tab-report", "command-logout", "login-user-name",
                "screen-home", "screen-input", "screen-practice", "screen-library", "screen-report", "footer");
        // dialogs, settings, import, template
        assertIds(page, "overlay", "error-panel", "info-panel", "alert-panel", "prompt-panel", "confirm-panel",
                "loading-panel", "export-panel", "pdf-export-panel", "migrate-panel", "register-panel", "about-panel",
                "setting-panel", "setting-container-user", "setting-container-admin", "setting-ok",
                "import-panel", "import-charset-select", "template", "template-dialog");
        assertIds(page, "freeze-panel", "swap-panel", "record-panel", "additional-info-panel", "edit-multiple-panel",
                "expand-image-panel", "input-aid-panel", "practice-session-panel", "practice-session-manual-panel",
                "backup-reminder-panel", "loading-unobtrusive", "setting-container-general", "setting-container-library",
                "setting-container-practice", "setting-container-spellchecker", "setting-container-phase",
                "setting-container-database");
    }

    @Test
    public void indexBasicEditionHasNoReports() throws Exception {
        // The edition comes from the query parameter here, not from the configuration.
        String page = render(loggedIn(), "/index.html?edition=basic");
        assertIds(page, "screen-home", "screen-library");
        assertFalse(page.contains("id=\"screen-report\""));
        assertFalse(page.contains("id=\"main-tab-report\""));
        assertTrue(page.contains("var edition = \"basic\""));
    }

    @Test
    public void indexLibraryHiddenFromNonAdmins() throws Exception {
        Browser browser = new Browser() { };
        String name = "student" + System.nanoTime();
        // The user is created through the DAO rather than /user/register, with the password hashed
        // the same way so the plain login below matches.
        DatabaseContext.getInstance().getUserDao().createUser(name, EncodingUtils.hashPassword("pw"), false, false);
        browser.post("/user/login", "userName", name, "password", "pw");
        // No save follows the setter below; the test expects the next render to reflect the change
        // made to this object.
        ApplicationOption option = DatabaseContext.getInstance().getApplicationOptionDao().getApplicationOption();
        // Baseline: with the option still on, the library screen is present.
        assertTrue(render(browser, "/index.html").contains("id=\"screen-library\""));
        option.setAllowSeeLibrary(false);
        try {
            String page = render(browser, "/index.html");
            assertFalse(page.contains("id=\"screen-library\""));
            assertIds(page, "screen-home", "screen-practice");
        } finally {
            // Restored in finally so later tests still see the library.
            option.setAllowSeeLibrary(true);
        }
    }

    @Test
    public void error() throws Exception {
        // No login is needed for the error page.
        String page = render(new Browser() { }, "/error.html");
        assertTrue(page.contains("<body class=\"error-version\">"));
        assertIds(page, "screen-error", "error-panel-email", "error-panel-summary", "error-send-report", "error-send");
    }

    @Test
    public void localeFromHl() throws Exception {
        Browser browser = loggedIn();
        // Each page is rendered twice, once without hl and once with hl=de.
        for (String path : new String[] {"/login.html", "/index.html", "/error.html"}) {
            // the scripts' language: "en", reassigned for another language
            assertFalse(path, render(browser, path).contains("languageCode = \"de\";"));
            assertTrue(path, render(browser, path + "?hl=de").contains("languageCode = \"de\";"));
        }
        // With hl=de the error page also loads the German message script.
        assertTrue(render(browser, "/error.html?hl=de").contains("/i18n/messages_de.js"));
    }
}
