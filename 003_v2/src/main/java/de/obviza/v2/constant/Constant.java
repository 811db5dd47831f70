package de.obviza.v2.constant;

import de.obviza.v2.config.ApplicationProperties;

import java.io.File;

/**
 * Constants of the application.
 */
public final class Constant {

	/** While this file exists in the data directory, the database is deleted at the next start. */
	public static final File DATABASE_RESET_FLAG_FILE = new File(ApplicationProperties.getAllUsersApplicationData(), "database.reset");

	private Constant() {
	}
}
