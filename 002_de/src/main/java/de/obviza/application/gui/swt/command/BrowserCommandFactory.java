package de.obviza.application.gui.swt.command;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the page's status texts into commands. A command reads "command:NAME:CALLBACK", where
 * CALLBACK is the script function that receives the result: "command:chooseFile:setBackupPath"
 * lets the user pick a file and calls setBackupPath("the path") in the page.
 */
public class BrowserCommandFactory {

	private static final Logger LOG = LoggerFactory.getLogger(BrowserCommandFactory.class);

	private static final String PREFIX = "command:";

	private static final Pattern CALLBACK = Pattern.compile("[\\w$.]+");

	private final Browser browser;

	public BrowserCommandFactory(Browser browser) {
		this.browser = browser;
	}

	/**
	 * Other status texts (link addresses, load messages) are no commands and give null.
	 */
	public BrowserCommand createCommand(String text) {
		if (!text.startsWith(PREFIX)) {
			return null;
		}
		String[] parts = text.substring(PREFIX.length()).split(":", 2);
		if (parts.length == 2 && CALLBACK.matcher(parts[1]).matches()) {
			if ("chooseFile".equals(parts[0])) {
				return new ChooseCommand(false, parts[1]);
			} else if ("chooseDirectory".equals(parts[0])) {
				return new ChooseCommand(true, parts[1]);
			}
		}
		LOG.warn("Unknown browser command: {}", text);
		return null;
	}

	/**
	 * Shows the file or folder dialog and hands the chosen path to the page; nothing is called
	 * when the user cancels.
	 */
	private class ChooseCommand implements BrowserCommand {

		private final boolean directory;

		private final String callback;

		ChooseCommand(boolean directory, String callback) {
			this.directory = directory;
			this.callback = callback;
		}

		public void execute() {
			String path = directory ? new DirectoryDialog(browser.getShell()).open()
					: new FileDialog(browser.getShell(), SWT.OPEN).open();
			if (path != null) {
				browser.execute(callback + "(\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\");");
			}
		}
	}
}
