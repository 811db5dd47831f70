/*
 * Opens a modal SWT window, owned by the given parent shell, that loads the update URL from
 * ApplicationProperties into an embedded Browser with a Close button below it. The page does the
 * checking; this class only displays it. open runs its own event loop and does not return until
 * the window is disposed, so the caller stays blocked on the UI thread meanwhile.
 */
package de.obviza.application.gui.swt;

import de.obviza.v2.common.Messages;
import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.service.ApplicationUpdateReminderService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the update server's page for this version, edition and system: the server tells whether a
 * newer version is there and links its download.
 */
public class ApplicationUpdateCheckerDialog {

	private static final Logger LOG = LoggerFactory.getLogger(ApplicationUpdateCheckerDialog.class);

	private final Shell parent;

	public ApplicationUpdateCheckerDialog(Shell parent, ApplicationUpdateReminderService updateService) {
		this.parent = parent;
	}

	/**
	 * Blocks until the dialog is closed.
	 */
	public void open(boolean automatic) {
		String updateUrl = ApplicationProperties.getInstance().getUpdateUrl();
		LOG.info("Checking for updates: {}", updateUrl);

		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open.
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("checkForUpdates.title.checkForUpdates"));
		shell.setLayout(new GridLayout());
		Browser browser = new Browser(shell, SWT.NONE);
		// The browser fills and grows in both directions, so it takes all extra space when the
		// window is resized.
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		browser.setUrl(updateUrl);

		Button close = new Button(shell, SWT.PUSH);
		close.setText(Messages.getString("common.command.close"));
		// The button keeps its preferred size and sits at the trailing edge of its row.
		close.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		close.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		// As the default button, Close is the button that Enter selects.
		shell.setDefaultButton(close);

		shell.setSize(640, 480);
		shell.open();
		Display display = shell.getDisplay();
		// Nested loop: it ends once the shell is disposed, by the Close button or the title bar,
		// and sleep keeps it from spinning while no events wait.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
