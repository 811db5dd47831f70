package de.obviza.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import de.obviza.application.gui.swt.MainShell;
import de.obviza.application.service.RegistrationService;
import de.obviza.application.service.impl.RegistrationServiceImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The desktop program's checks and main window. The window tests need a display (DISPLAY; .ci/run starts Xvfb)
 * and are skipped without one. The main window is opened behind the expiry check, on the test program.
 */
public class DesktopTest extends WebAppTestBase {

    private static void assumeDisplay() {
        assumeTrue("no display (DISPLAY unset)", System.getenv("DISPLAY") != null);
    }

    @Test
    public void desktopStartEndsAtTheExpiredMessage() {
        assumeDisplay();
        final Display display = Display.getDefault();
        final boolean[] ended = new boolean[1];
        // Esc answers the message (not Yes: no update check); past the check a modal registration dialog would block
        display.timerExec(1000, new Runnable() {
            public void run() {
                if (!ended[0]) {
                    Event key = new Event();
                    key.type = SWT.KeyDown;
                    key.keyCode = SWT.ESC;
                    key.character = SWT.ESC;
                    display.post(key);
                    key.type = SWT.KeyUp;
                    display.post(key);
                    display.timerExec(1000, this);
                }
            }
        });
        try {
            assertFalse(MainShell.start(base));
        } finally {
            ended[0] = true;
        }
    }

    @Test
    public void activationRefusesCodesAndFreshInstallHasFullEvaluation() {
        RegistrationService registration = new RegistrationServiceImpl();
        // a code of the shape the rules read (product prefix, 20 characters): the code database is absent
        assertFalse(registration.activate("CD23-4567-8901-2345-6789"));
        assertFalse(registration.activate(""));
        // the first call writes the registration file (fresh data directory), a new service reads it back
        assertFalse(registration.isRegistered());
        RegistrationService again = new RegistrationServiceImpl();
        assertFalse(again.isRegistered());
        assertEquals(14, again.getEvaluationDaysLeft());
    }

    @Test
    public void mainWindowShowsLoginPage() throws Exception {
        assumeDisplay();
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
                            if (seen[1].contains("id=\"login-form\"") || System.currentTimeMillis() > deadline) {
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
        assertTrue("login page shown: " + seen[1], seen[1].contains("id=\"login-form\""));
    }
}
