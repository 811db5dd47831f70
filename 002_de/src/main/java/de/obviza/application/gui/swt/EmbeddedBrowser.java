/*
 * Wraps an SWT Browser widget that shows local HTML pages under a base URL and sends navigation
 * outside that base elsewhere. The constructor clears a Mac cache, creates the widget (with
 * XULRunner when configured) and checks its scripting and cookies. It then mirrors page titles
 * into the shell title and installs key, shell, location, status-text and open-window listeners.
 * load must set baseUrl before pages are shown, because setUri and the location listener both
 * build on it. Navigation outside baseUrl and required new windows go to handleNewWindow, which
 * throttles them and hands them to the system browser. Status texts may also trigger
 * BrowserCommands, and statusText is shared between the status and open-window listeners.
 */
package de.obviza.application.gui.swt;

import de.obviza.application.gui.swing.UpdaterFrame;
import de.obviza.application.gui.swt.command.BrowserCommand;
import de.obviza.application.gui.swt.command.BrowserCommandFactory;
import de.obviza.application.gui.swt.util.ExitListener;
import de.obviza.application.gui.util.BrowserLauncherUtils;
import de.obviza.v2.common.Configuration;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class around SWT Browser
 */
public class EmbeddedBrowser {

	private static final Logger LOG = LoggerFactory.getLogger(EmbeddedBrowser.class);

	private static final String BLANK_URL = "about:blank";

	private static final String RESTART_URL = "#restart";

	/**
	 * EXIT_URL and RESTART_URL are compared with the location after baseUrl and one more character
	 * have been stripped; a match closes the shell.
	 */
	private static final String EXIT_URL = "login.html#exit";

	private Browser browser;

	private String baseUrl;

	private String statusText;

	/**
	 * Starts at construction time, so a new-window request within 100 ms of creating the browser
	 * is dropped as well.
	 */
	private long lastWindowOpenTime = System.currentTimeMillis();

	public EmbeddedBrowser(Composite parent) {
		int style = getStyle();

		// Runs before the Browser is created, so the cache files are removed before the widget
		// starts.
		clearMacCache();

		try {
			// If the requested style throws SWTError, the widget is created again with only
			// SWT.BORDER, which leaves the engine choice to SWT.
			browser = new Browser(parent, style);
		} catch (SWTError e) {
			LOG.warn("Could not instantiate Browser: " + e.getMessage());
			browser = new Browser(parent, SWT.BORDER);
		}

		// Needs the widget to exist, because it evaluates JavaScript inside it.
		checkBrowserCapabilities();

		final Shell shell = browser.getShell();
		browser.addTitleListener(new TitleListener() {
			@Override
			public void changed(TitleEvent event) {
				shell.setText(event.title);
			}
		});

		addKeyListeners();

		shell.addShellListener(new ShellAdapter() {

			@Override
			public void shellActivated(ShellEvent e) {
				// Checked on every shell activation. openImportedFile deletes the file, so each
				// import is handled once.
				if (Configuration.IMPORT_FILE.exists()) {
					// new data imported externally -> refresh browser
					LOG.info("Refreshing after importing items from externally.");
					openImportedFile();
				}
			}
		});

		addLocationListeners();
		addStatusTextListener();
		addOpenWindowListener();
	}

	private int getStyle() {
		int style = SWT.NONE;

		// With a xulrunner path configured, SWT is pointed at it through the system property and
		// the Mozilla engine is requested. Without one the style stays SWT.NONE, the platform
		// default.
		String xulRunnerPath = Configuration.getProperty("xulrunner");
		if (xulRunnerPath != null) {
			System.setProperty("org.eclipse.swt.browser.XULRunnerPath", xulRunnerPath);
			style |= SWT.MOZILLA;
		}
		return style;
	}

	private void addKeyListeners() {
		browser.addKeyListener(new ExitListener());

		browser.addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent ke) {
				// F11 toggles full screen. With Shift and Alt held, r reloads, g asks for a URI
				// and passes it through setUri (which prepends baseUrl), and u opens an
				// UpdaterFrame. Any other key does nothing here.
				if (ke.keyCode == SWT.F11) {
					boolean isFullScreen = browser.getShell().getFullScreen();
					browser.getShell().setFullScreen(!isFullScreen);
				} else if ((ke.stateMask & SWT.SHIFT) != 0 && (ke.stateMask & SWT.ALT) != 0) {
					if (ke.keyCode == 'r') {
						browser.refresh();
					} else if (ke.keyCode == 'g') {
						String uri = JOptionPane.showInputDialog(null, "Go to URI");
						if (uri != null) {
							setUri(uri);
						}
					} else if (ke.keyCode == 'u') {
						// run update frame
						new UpdaterFrame();
					}
				}
			}
		});
	}

	private void addLocationListeners() {
		browser.addLocationListener(new LocationListener() {

			public synchronized void changing(LocationEvent event) {
				String url = event.location;
				// about:blank navigations are cancelled before any other check.
				if (url.startsWith(BLANK_URL)) {
					event.doit = false;
					return;
				}

				LOG.info("@{}", url);

				// For example, with baseUrl file:/app the location file:/app/login.html#exit
				// becomes login.html#exit, because the +1 also drops the slash, and it matches
				// EXIT_URL. A location not under baseUrl is cancelled and sent to handleNewWindow,
				// and its full URL is still compared below.
				if (url.startsWith(baseUrl)) {
					url = url.substring(baseUrl.length() + 1);
				} else {
					handleNewWindow(url);
					event.doit = false;
				}

				// Exit and restart are handled the same way: both cancel the navigation and close
				// the shell.
				if (url.equals(EXIT_URL) || url.equals(RESTART_URL)) {
					event.doit = false;
					browser.getShell().close();
				}
			}

			public void changed(LocationEvent event) {
			}
		});
	}

	private void addStatusTextListener() {
		browser.addStatusTextListener(new StatusTextListener() {

			public void changed(StatusTextEvent event) {
				String text = event.text;
				// Stored even when blank, so the open-window listener sees the latest status.
				statusText = text;
				if (StringUtils.isBlank(text)) {
					return;
				}
				// A new factory is built for each event; a null result means the text is not a
				// command.
				BrowserCommand command = new BrowserCommandFactory(browser).createCommand(text);
				if (command != null) {
					command.execute();
				}
				LOG.debug("Status: {}", statusText);
			}
		});
	}

	private void addOpenWindowListener() {
		browser.addOpenWindowListener(new OpenWindowListener() {

			public void open(WindowEvent event) {
				// Only windows that are required are handled here
				if (!event.required) {
					LOG.info("Open window event recieved and will be handled by browser.");
					return;
				}

				// set status to link url, if status is not a link url
				String url = statusText;
				// When the status is only a # link or a javascript: URL, the page is asked to set
				// window.status to lastHoveredLinkUrl. url is then read again from statusText, the
				// field that the status-text listener writes.
				if (statusText != null && (statusText.endsWith("#") || statusText.startsWith("javascript:"))) {
					if (browser.execute("window.status = lastHoveredLinkUrl;")) {
						url = statusText;
					}
				}

				handleNewWindow(url);
			}
		});
	}

	private void handleNewWindow(String url) {
		// Gives the milliseconds since the last accepted request. If one was accepted at t, a
		// request at t+50 gives 50 and is dropped without resetting the time. A request at t+150
		// gives 150 and is opened.
		long windowOpenTime = System.currentTimeMillis() - lastWindowOpenTime;
		// requests within 100 ms of the previous one are ignored
		if (windowOpenTime > 100) {
			LOG.info("Open window event recieved: {}", url);
			lastWindowOpenTime = System.currentTimeMillis();
			//everything else shall be opened in a new window / ordinary browser
			openExternally(url);
		} else {
			LOG.warn("New window can not be opened instantly in {} ms. Probably embedded FF browser bug. URL: {}",
					windowOpenTime, url);
		}
	}

	/**
	 * Checks the browser features and logs an error if cookies are disabled or the
	 * browser is not supported.
	 */
	private void checkBrowserCapabilities() {
		// A null result for cookieEnabled is treated as an engine that could not run the script,
		// and the error text replaces the page content.
		String userAgent = (String) browser.evaluate("return navigator.userAgent;");
		LOG.info("Browser: {}", userAgent);

		Boolean cookieEnabled = (Boolean) browser
				.evaluate("return navigator.cookieEnabled ? true : false;");
		if (cookieEnabled == null) {
			String webErrorMessage = "Unsupported browser or xulrunner directory is missing.";
			LOG.error(webErrorMessage);
			browser.setText(webErrorMessage);
		} else if (!cookieEnabled) {
			LOG.error("Browser cookies are disabled.");
		}
	}

	/**
	 * Deletes the browser cache files on Mac OS X and logs a warning when a file
	 * could not be removed.
	 */
	private void clearMacCache() {
		// Two cache locations are tried: one under the parent of TMPDIR and one under the user's
		// home. A failed deletion is only logged.
		if (SystemUtils.IS_OS_MAC_OSX) {
			String tmpdir = System.getenv("TMPDIR");
			if (tmpdir != null) {
				File tmpdirFile = new File(tmpdir);
				// from TMPDIR
				File cacheFile = new File(tmpdirFile.getParent(),
						"-Caches-/de.obviza.phase6/Cache.db");
				if (cacheFile.exists()) {
					if (FileUtils.deleteQuietly(cacheFile) == false) {
						LOG.warn("Cache file could not be deleted: {}", cacheFile);
					}
				}
			}
			// from home
			File cacheFile = new File(SystemUtils.USER_HOME,
					"Library/Caches/de.obviza.phase6/Cache.db");
			if (cacheFile.exists()) {
				if (FileUtils.deleteQuietly(cacheFile) == false) {
					LOG.warn("Cache file could not be deleted: {}", cacheFile);
				}
			}
		}
	}

	/**
	 * Open URL in native browser.
	 * 
	 * @param url
	 */
	protected void openExternally(String url) {
		// A null or blank URL, such as an unset statusText reaching handleNewWindow, is logged and
		// skipped.
		if (StringUtils.isBlank(url)) {
			LOG.warn("Empty URL was passed to be opened externally.");
			return;
		}
		BrowserLauncherUtils.openUrl(url);
	}

	public void setUrl(String url) {
		browser.setUrl(url);
	}

	public void load(String htmlModulePath, String url) {
		// baseUrl is set before setUri, which prepends it to uri with no separator.
		this.baseUrl = htmlModulePath;
		setUri(url);
	}

	/**
	 * Sets the start URI of what HTML file is shown.
	 * 
	 * @param uri
	 */
	public void setUri(String uri) {
		// The width of the whole display decides, not the width of the window.
		Rectangle bounds = browser.getDisplay().getBounds();
		// Examples: "index.html" becomes "index.html?center=false", and "a.html?x=1" becomes
		// "a.html?x=1&center=false".
		if (bounds.width <= 800) {
			// small displays: do not center the page
			uri += uri.indexOf('?') == -1 ? '?' : '&';
			uri += "center=false";
		}
		browser.setUrl(baseUrl + uri);
	}

	public Browser getBrowser() {
		return browser;
	}

	/**
	 * Triggers a relayout of the browser contents by briefly resizing its parent.
	 */
	public void forceRelayout() {
		// try to relayout browser content
		Composite parent = browser.getParent();
		Point oldSize = parent.getSize();
		parent.setSize(oldSize.x - 1, oldSize.y - 1);
		parent.setSize(oldSize.x + 1, oldSize.y + 1);
	}

	/**
	 * Checks temporary file to be imported and calls the respective
	 * JavaScript command to import items into Phase 6 V.2 application.
	 */
	private void openImportedFile() {
		String filePath = null;
		try {
			// The file holds a path, possibly in quotes, and the quotes are removed. If reading
			// fails, the path becomes empty but the steps below still run.
			filePath = FileUtils.readFileToString(Configuration.IMPORT_FILE, "UTF-8");
			filePath = filePath.replaceAll("\"", "");
			LOG.info("File path: " + filePath);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			filePath = "";
		}
		// Deleted before the script runs, so the next shell activation does not import the same
		// file again.
		Configuration.IMPORT_FILE.delete();
		// backslashes have to be escaped inside the JavaScript string literal
		filePath = filePath.replace("\\", "\\\\");
		// The two scripts are tried in order, and the loop stops at the first whose execute
		// returns true. A path a\b is written as a\\b into the script, which the JavaScript string
		// literal reads back as a\b.
		String[] jsCommandPatterns = new String[] { "ApiImpl.openFile(\"{0}\");",
				"window.openFile = [\"{0}\"];" };
		for (String jsPattern : jsCommandPatterns) {
			if (browser.execute(MessageFormat.format(jsPattern, filePath))) {
				break;
			}
		}
	}

}
