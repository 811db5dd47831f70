package de.obviza.util.prefs;

import org.apache.commons.lang.SystemUtils;

/**
 * Facts about the system the program runs on.
 */
public final class SystemProperties {

	/**
	 * Platform name, as the help pages name their sections: "windows", "mac" or "linux".
	 */
	public static final String PLATFORM = SystemUtils.IS_OS_WINDOWS ? "windows" : SystemUtils.IS_OS_MAC ? "mac" : "linux";

	private SystemProperties() {
	}
}
