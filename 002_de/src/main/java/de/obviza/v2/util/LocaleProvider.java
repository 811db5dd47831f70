package de.obviza.v2.util;

import java.util.Locale;

/**
 * Gives the locale the user works in.
 */
public interface LocaleProvider {
	Locale getLocale();
}
