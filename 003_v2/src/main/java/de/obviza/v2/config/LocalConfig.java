package de.obviza.v2.config;

import de.obviza.v2.exception.ApplicationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The settings of this installation kept in config.xml in the data directory: the database
 * directory and its change log id, the edition, the locale, the last logged-in user, the user to
 * log in automatically and the theme of the pages. A missing
 * file gives the defaults; save writes the file. The most recently constructed instance is the one
 * getInstance returns.
 */
public class LocalConfig {

	private static LocalConfig instance;

	private final String filename;
	private String databaseDirectory;
	private int databaseChangeLogID;
	private String edition;
	private String locale;
	private Integer lastLoggedInUserId;
	private Integer autologinUserId;
	private String theme;

	public LocalConfig(String filename) {
		instance = this;
		this.filename = filename;
		File file = new File(filename);
		if (file.exists()) {
			read(file);
		}
	}

	public static synchronized LocalConfig getInstance() {
		if (instance == null) {
			new LocalConfig(new File(ApplicationProperties.getAllUsersApplicationData(), "config.xml").getPath());
		}
		return instance;
	}

	private void read(File file) {
		SAXBuilder builder = new SAXBuilder();
		Element root;
		try {
			root = builder.build(file).getRootElement();
		} catch (JDOMException e) {
			throw new ApplicationException("Couldn't read config file " + filename, e);
		} catch (IOException e) {
			throw new ApplicationException("Couldn't read config file " + filename, e);
		}
		databaseDirectory = StringUtils.trimToNull(root.getChildText("databaseDirectory"));
		databaseChangeLogID = Integer.parseInt(StringUtils.defaultIfEmpty(root.getChildTextTrim("databaseChangeLogID"), "0"));
		edition = StringUtils.trimToNull(root.getChildText("edition"));
		locale = StringUtils.trimToNull(root.getChildText("locale"));
		String userId = StringUtils.trimToNull(root.getChildText("lastLoggedInUserId"));
		lastLoggedInUserId = userId != null ? Integer.valueOf(userId) : null;
		String autologinId = StringUtils.trimToNull(root.getChildText("autologinUserId"));
		autologinUserId = autologinId != null ? Integer.valueOf(autologinId) : null;
		theme = StringUtils.trimToNull(root.getChildText("theme"));
	}

	/** Writes the settings to the file. */
	public synchronized void save() {
		Element root = new Element("config");
		addChild(root, "databaseDirectory", databaseDirectory);
		addChild(root, "databaseChangeLogID", String.valueOf(databaseChangeLogID));
		addChild(root, "edition", edition);
		addChild(root, "locale", locale);
		addChild(root, "lastLoggedInUserId", lastLoggedInUserId != null ? lastLoggedInUserId.toString() : null);
		addChild(root, "autologinUserId", autologinUserId != null ? autologinUserId.toString() : null);
		addChild(root, "theme", theme);
		File file = new File(filename);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
		} catch (IOException e) {
			throw new ApplicationException("Couldn't write config file " + filename, e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	private static void addChild(Element root, String name, String value) {
		if (value != null) {
			root.addContent(new Element(name).setText(value));
		}
	}

	public String getFilename() {
		return filename;
	}

	/** The database directory set in the file, else "database" in the data directory. */
	public String getActualDatabaseDirectory() {
		return databaseDirectory != null ? databaseDirectory
				: new File(ApplicationProperties.getAllUsersApplicationData(), "database").getPath();
	}

	/** The schema version of the common database; 0 before the first start. */
	public int getDatabaseChangeLogID() {
		return databaseChangeLogID;
	}

	public void setDatabaseChangeLogID(int databaseChangeLogID) {
		this.databaseChangeLogID = databaseChangeLogID;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	/** The locale set in the file, else the default locale. */
	public Locale getLocale() {
		return locale != null ? LocaleUtils.toLocale(locale) : Locale.getDefault();
	}

	public Integer getLastLoggedInUserId() {
		return lastLoggedInUserId;
	}

	public void setLastLoggedInUserId(Integer lastLoggedInUserId) {
		this.lastLoggedInUserId = lastLoggedInUserId;
	}

	/** The user logged in without the login form, or null. */
	public Integer getAutologinUserId() {
		return autologinUserId;
	}

	public void setAutologinUserId(Integer autologinUserId) {
		this.autologinUserId = autologinUserId;
	}

	/** The name of the theme the pages use, or null for the edition's look. */
	public String getTheme() {
		return theme;
	}
}
