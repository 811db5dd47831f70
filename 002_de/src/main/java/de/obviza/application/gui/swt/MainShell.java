package de.obviza.application.gui.swt;

import de.obviza.application.gui.swing.RegistrationDialog;
import de.obviza.application.service.RegistrationService;
import de.obviza.application.service.impl.RegistrationServiceImpl;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The main window of the desktop program, showing the web app in an EmbeddedBrowser.
 */
public class MainShell {

	private static final String START_PAGE = "/login.html";

	private final Shell shell;

	public MainShell() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
	}

	/**
	 * The desktop start: the expiry check, the registration check, then the main window on the
	 * running web app. Returns false when a check ends the start, else when the window is closed.
	 * 
	 * @param baseUrl address of the web app without a trailing slash, e.g. "http://127.0.0.1:8080"
	 */
	public static boolean start(String baseUrl) {
		ExpirationDialog expiration = new ExpirationDialog();
		if (expiration.isUpgradeRequired()) {
			expiration.showExpiredDialog();
			return false;
		}
		if (expiration.isExpiredSoon()) {
			expiration.showExpiringSoonDialog();
		} else {
			expiration.closeShell();
		}

		RegistrationService registrationService = new RegistrationServiceImpl();
		if (!registrationService.isRegistered()) {
			RegistrationDialog registrationDialog = new RegistrationDialog(registrationService);
			// modal: returns once the dialog is disposed
			registrationDialog.setVisible(true);
			if (!registrationDialog.isRegistered()) {
				return false;
			}
		}

		open(baseUrl);
		return true;
	}

	/**
	 * Opens the main window on the login page of the web app at baseUrl and returns when it is
	 * closed.
	 */
	public static void open(String baseUrl) {
		MainShell mainShell = new MainShell();
		Shell shell = mainShell.getShell();
		EmbeddedBrowser browser = new EmbeddedBrowser(shell);
		browser.load(baseUrl, START_PAGE);
		shell.setSize(1024, 768);
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	public Shell getShell() {
		return shell;
	}

	public void closeShell() {
		if (!shell.isDisposed()) {
			shell.close();
		}
	}
}
