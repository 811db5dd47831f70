package de.obviza.application.gui.util;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens pages in the system's web browser.
 */
public final class BrowserLauncherUtils {

	private static final Logger LOG = LoggerFactory.getLogger(BrowserLauncherUtils.class);

	private BrowserLauncherUtils() {
	}

	/**
	 * Failures are only logged, since the caller has nothing else to offer.
	 */
	public static void openUrl(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				Runtime.getRuntime().exec(new String[] { "xdg-open", url });
			}
		} catch (Exception e) {
			LOG.error("Could not open URL in the web browser: " + url, e);
		}
	}
}
