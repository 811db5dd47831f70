package de.obviza.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import de.obviza.application.gui.swt.ExpirationDialog;
import de.obviza.application.gui.swt.MainShell;
import de.obviza.application.service.RegistrationService;
import de.obviza.application.service.impl.RegistrationServiceImpl;
import de.obviza.v2.config.ApplicationProperties;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import stubs.UpdateStub;

/**
 * The desktop program's checks and main window. The window tests need a display (DISPLAY; .ci/run starts Xvfb)
 * and are skipped without one. The main window is opened behind the expiry check, on the test program.
 */
public class DesktopTest extends WebAppTestBase {

    private static void assumeDisplay() {
        assumeTrue("no display (DISPLAY unset)", System.getenv("DISPLAY") != null);
    }

    @Test
    public void shippedVersionHasExpired() {
        assumeDisplay();
        ExpirationDialog expiration = new ExpirationDialog();
        try {
            assertTrue(expiration.isUpgradeRequired());
            // past the date the day count is zero or negative, so "soon" holds too
            assertTrue(expiration.isExpiredSoon());
        } finally {
            expiration.closeShell();
        }
    }

    @Test
    public void activationRefusesCodesAndFreshInstallHasFullEvaluation() {
        RegistrationService registration = new RegistrationServiceImpl();
        // a code of the shape the rules read (product prefix, 20 characters): the code database is absent
        assertFalse(registration.activate("CD23-4567-8901-2345-6789"));
        assertFalse(registration.activate(""));
        assertFalse(registration.activate(null));
        // the first call writes the registration file (fresh data directory), the second reads it back
        assertFalse(registration.isRegistered());
        assertFalse(registration.isRegistered());
        assertEquals(14, registration.getEvaluationDaysLeft());
    }

    @Test
    public void updatePageFromTheStandIn() throws Exception {
        UpdateStub updates = UpdateStub.start(0, "9.9");
        try {
            System.setProperty("update.url", "http://localhost:" + updates.getPort());
            String page = new String(new URL(ApplicationProperties.getInstance().getUpdateUrl()).openStream().readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Your version: " + ApplicationProperties.version));
            assertTrue(page, page.contains("Newest version: 9.9") && page.contains("A newer version is available."));
        } finally {
            System.clearProperty("update.url");
            updates.stop();
        }
    }

    @Test
    public void mainWindowShowsLoginPage() throws Exception {
        assumeDisplay();
        final String page = new Browser().get("/login.html");
        final Display display = Display.getDefault();
        final String[] seen = new String[2];
        final long deadline = System.currentTimeMillis() + 60000;
        display.timerExec(500, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    for (Control control : shell.getChildren()) {
                        if (control instanceof org.eclipse.swt.browser.Browser) {
                            org.eclipse.swt.browser.Browser browser = (org.eclipse.swt.browser.Browser) control;
                            seen[0] = browser.getUrl();
                            seen[1] = browser.getText();
                            if (seen[1].contains("password") || System.currentTimeMillis() > deadline) {
                                shell.close();
                                return;
                            }
                        }
                    }
                }
                display.timerExec(200, this);
            }
        });
        MainShell.open(base);
        assertEquals(base + "/login.html", seen[0]);
        assertTrue(page.contains("password"));
        assertTrue("login page shown: " + seen[1], seen[1].contains("password"));
    }
}
