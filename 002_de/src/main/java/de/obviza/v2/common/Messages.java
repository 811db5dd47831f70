package de.obviza.v2.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the desktop windows and dialogs.
 */
public class Messages {

	private static final String BUNDLE_NAME = "de.obviza.v2.common.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A missing key gives "!key!", so the gap shows in the window instead of failing it.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * The text as a MessageFormat pattern: apostrophes are doubled so they are shown, not taken as
	 * quotes.
	 */
	public static String getPattern(String key) {
		return getString(key).replace("'", "''");
	}
}
