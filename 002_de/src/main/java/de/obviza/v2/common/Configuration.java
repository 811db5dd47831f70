package de.obviza.v2.common;

import de.obviza.v2.config.ApplicationProperties;

import java.io.File;

/**
 * Where the program finds its files: configuration files in the directory given by the system
 * property app.dir (else the working directory), its own folders (e.g. lib) in the working
 * directory, and settings in system properties.
 */
public final class Configuration {

	/** A file into which another process writes the path of a file to import. */
	public static final File IMPORT_FILE = new File(ApplicationProperties.getAllUsersApplicationData(), "import.txt");

	private Configuration() {
	}

	/** Returns the path of the named file in the configuration directory. */
	public static String getConfigFilePath(String fileName) {
		return new File(System.getProperty("app.dir", System.getProperty("user.dir")), fileName).getPath();
	}

	/** Returns the path of the named folder of the installation. */
	public static String getDirectory(String name) {
		return new File(System.getProperty("user.dir"), name).getPath();
	}

	/** Returns the setting, or null if it is not set. */
	public static String getProperty(String key) {
		return System.getProperty(key);
	}
}
