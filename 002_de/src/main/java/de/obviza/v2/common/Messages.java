package de.obviza.v2.common;

import de.obviza.v2.config.LocalConfig;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the desktop dialogs from the message bundle, in the locale of this installation.
 */
public final class Messages {

	private static final String BUNDLE_NAME = "de.obviza.v2.text.messages";

	private Messages() {
	}

	/** The text for the key; a missing key gives "!key!". */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, LocalConfig.getInstance().getLocale()).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/** The text for the key, to be used as a MessageFormat pattern. */
	public static String getPattern(String key) {
		return getString(key);
	}
}
