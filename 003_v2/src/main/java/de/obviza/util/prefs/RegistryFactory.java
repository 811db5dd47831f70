package de.obviza.util.prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the Windows registry. Values are read with the "reg query" command; on other systems
 * every value is missing.
 */
public final class RegistryFactory {

	private static final Logger logger = LoggerFactory.getLogger(RegistryFactory.class);
	private static final WindowsRegistry windowsRegistry = new WindowsRegistry();

	private RegistryFactory() {
	}

	public static WindowsRegistry getWindowsRegistry() {
		return windowsRegistry;
	}

	/** Reads string values of the registry; a missing value gives null. */
	public static final class WindowsRegistry {

		private WindowsRegistry() {
		}

		public String readLocalMachineString(String key, String name) {
			return readString("HKEY_LOCAL_MACHINE\\" + key, name);
		}

		public String readCurrentUserString(String key, String name) {
			return readString("HKEY_CURRENT_USER\\" + key, name);
		}

		/** Reads the value from the key, given with its root (e.g. HKEY_LOCAL_MACHINE\...). */
		public String readString(String key, String name) {
			if (!SystemUtils.IS_OS_WINDOWS) {
				return null;
			}
			try {
				Process process = new ProcessBuilder("reg", "query", key, "/v", name).redirectErrorStream(true).start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				try {
					// A value line reads "    <name>    REG_SZ    <value>".
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						String[] parts = line.trim().split("\\s{2,}|\\t", 3);
						if (parts.length == 3 && parts[0].equalsIgnoreCase(name) && parts[1].startsWith("REG_")) {
							return parts[2];
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				logger.warn("Cannot read registry value {} {}", key, name, e);
			}
			return null;
		}
	}
}
