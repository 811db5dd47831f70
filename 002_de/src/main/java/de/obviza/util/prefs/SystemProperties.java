package de.obviza.util.prefs;

import org.apache.commons.lang.SystemUtils;

/**
 * Facts about the system the program runs on.
 */
public final class SystemProperties {

	/** The platform: "win", "mac" or "linux". */
	public static final String PLATFORM = SystemUtils.IS_OS_WINDOWS ? "win" : SystemUtils.IS_OS_MAC_OSX ? "mac" : "linux";

	private SystemProperties() {
	}
}
