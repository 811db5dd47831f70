package de.obviza.v2.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The languages the user interface is offered in.
 */
public final class LocaleHelper {

	private static final List<String> supportedLanguages = Arrays.asList("en", "de");

	private LocaleHelper() {
	}

	/** Returns the locale's language if the interface supports it, else English. */
	public static Locale getSupportedLocale(Locale locale) {
		if (locale != null && supportedLanguages.contains(locale.getLanguage())) {
			return new Locale(locale.getLanguage());
		}
		return Locale.ENGLISH;
	}
}
