/*
 * Exercises the user servlets over HTTP: registering, listing, logging in and out, deleting and
 * password reset. Users get unique names from nanoTime plus a counter, and /user/list is read as
 * rows of "|id|name|...|" fields. withCompendioEdition swaps the edition in the shared
 * ApplicationConfig for the length of a check and restores the previous one in finally, so
 * assertions about limits and delete rights run under that edition only.
 */
package de.obviza.v2.web.servlet.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.obviza.application.WebAppTestBase;
import de.obviza.util.EncodingUtils;
import de.obviza.v2.config.ApplicationConfig;
import de.obviza.v2.config.Edition;
import de.obviza.v2.persistence.dao.DatabaseContext;

import org.junit.Test;

/** Register, list, log in and out, delete, reset a password: over HTTP against the started program. */
public class UserServletsTest extends WebAppTestBase {

    private static int counter;

    private static Browser newBrowser() {
        return new Browser() { };
    }

    /** Registers a new user with the given password (hashed as the page's script does); returns name and id. */
    private static String[] register(Browser browser, String password) throws Exception {
        String name = "user" + System.nanoTime() + (counter++);
        // The reply to a registration is the new user's id; anything else fails with the reply as
        // the message.
        String id = browser.post("/user/register", "userName", name, "password", EncodingUtils.hashPassword(password));
        assertTrue(id, id.matches("\\d+"));
        return new String[] {name, id};
    }

    @Test
    public void registerAndList() throws Exception {
        Browser browser = newBrowser();
        String[] user = register(browser, "secret");
        String[] second = register(browser, "pw");
        String list = browser.get("/user/list");
        assertEquals(200, browser.status);
        // Only the field after the name is checked for the first user, because earlier tests may
        // already have registered the program's first user.
        assertTrue(list, list.contains("|" + user[1] + "|" + user[0] + "|true|"));
        // only the first user of the program is admin
        assertTrue(list, list.contains("|" + second[1] + "|" + second[0] + "|true|false"));
    }

    @Test
    public void registerEmptyNameDuplicateOrOverLimit() throws Exception {
        Browser browser = newBrowser();
        // A name of only a space is answered "empty".
        assertEquals("empty", browser.post("/user/register", "userName", " ", "password", "x"));
        // An empty password is accepted at registration.
        String[] user = register(browser, "");
        // The upper-cased name is answered "exists", so names are compared without regard to case.
        assertEquals("exists", browser.post("/user/register", "userName", user[0].toUpperCase(), "password", "x"));
        withCompendioEdition(() -> {
            // Under this edition, one more new name is refused because users already exist.
            assertEquals("limit-reached", browser.post("/user/register", "userName", "one" + user[0], "password", "x"));
        });
    }

    @Test
    public void loginAndLogout() throws Exception {
        Browser browser = newBrowser();
        String[] user = register(browser, "secret");
        // the edition has passwords: a missing password field is an empty password
        assertTrue(browser.post("/user/login", "userName", user[0]).contains("Login failed"));
        assertEquals(200, browser.status);
        browser.post("/user/login", "userName", user[0], "password", "secret", "autologin", "on");
        assertEquals(302, browser.status);
        // After a login with autologin on, the login page shows the checkbox checked.
        assertTrue(browser.get("/login.html").contains("<input checked=\"checked\" class=\"checkbox\" name=\"autologin\""));
        Browser other = newBrowser();
        String[] second = register(other, "pw");
        withCompendioEdition(() -> {
            // logged in: the own account may be deleted; after logging out it may not
            other.post("/user/login", "userName", second[0], "password", "pw");
            other.get("/user/logout?refresh=true");
            assertEquals(302, other.status);
            // After logging out, deleting the own account answers "not-supported".
            assertEquals("not-supported", other.post("/user/delete", "id", second[1]));
            // The first browser is still logged in as its user; an empty reply means the forced
            // delete went through.
            assertEquals("", browser.post("/user/delete", "id", user[1], "force", "true"));
            assertFalse(browser.get("/user/list").contains("|" + user[1] + "|"));
        });
    }

    @Test
    public void deleteOtherUserWithoutRights() throws Exception {
        Browser browser = newBrowser();
        String[] own = register(browser, "a");
        String[] other = register(browser, "b");
        browser.post("/user/login", "userName", own[0], "password", "a");
        withCompendioEdition(() -> {
            assertEquals("not-supported", browser.post("/user/delete", "id", other[1]));
        });
        // Checked after the edition is restored: the row is still listed.
        assertTrue(browser.get("/user/list").contains("|" + other[1] + "|" + other[0] + "|"));
    }

    @Test
    public void passwordResetWithWrongCode() throws Exception {
        Browser browser = newBrowser();
        String[] user = register(browser, "secret");
        // An existing user with a wrong token answers "admin_wrong"; an unknown user answers
        // "cannotRetrieveUser".
        assertEquals("admin_wrong", browser.post("/user/passwordReset", "userName", user[0], "token", "WRONGCOD"));
        assertEquals("cannotRetrieveUser", browser.post("/user/passwordReset", "userName", "nobody", "token", "X"));
    }

    @Test
    public void welcome() throws Exception {
        Browser browser = newBrowser();
        String[] user = register(browser, "secret");
        browser.post("/user/login", "userName", user[0], "password", "secret");
        assertEquals("true\nfalse", browser.get("/welcome/welcome"));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the lambdas can call Browser
     * methods.
     */
    interface Check {
        void run() throws Exception;
    }

    /** Runs the check with the edition of one user, who may delete only the own account. */
    private static void withCompendioEdition(Check check) throws Exception {
        // The configuration is shared by the whole program, so the edition change is visible to
        // every request until it is restored.
        ApplicationConfig config = DatabaseContext.getInstance().getApplicationConfig();
        Edition edition = config.getEdition();
        config.setEdition(new Edition(Edition.compendioName));
        try {
            check.run();
        } finally {
            config.setEdition(edition);
        }
    }
}
