package de.obviza.util;

/**
 * Parsing of numbers from request parameters and texts.
 */
public final class NumericUtils {

	private NumericUtils() {
	}

	/** Parses the trimmed text as an integer; null or not a number gives the default. */
	public static Integer toInteger(String text, Integer defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Integer parseInteger(String text, Integer defaultValue) {
		return toInteger(text, defaultValue);
	}
}
