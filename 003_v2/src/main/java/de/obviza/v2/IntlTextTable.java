package de.obviza.v2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texts in several languages, read from a CSV resource separated by semicolons: the first line
 * is "key;" followed by the language codes, each further line a key and its texts.
 */
public final class IntlTextTable {

	private static final Logger logger = LoggerFactory.getLogger(IntlTextTable.class);

	private final Map<String, Map<String, String>> texts = new HashMap<String, Map<String, String>>();

	private IntlTextTable() {
	}

	/** Loads the table from the class path; a missing resource gives an empty table. */
	public static IntlTextTable load(String resourceName) {
		IntlTextTable table = new IntlTextTable();
		InputStream in = IntlTextTable.class.getClassLoader().getResourceAsStream(resourceName);
		if (in == null) {
			logger.warn("Translation table {} not found.", resourceName);
			return table;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				String header = reader.readLine();
				String[] languages = header != null ? header.split(";", -1) : new String[0];
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					String[] columns = line.split(";", -1);
					Map<String, String> byLanguage = new HashMap<String, String>();
					for (int i = 1; i < columns.length && i < languages.length; i++) {
						byLanguage.put(languages[i].trim(), columns[i]);
					}
					table.texts.put(columns[0].trim(), byLanguage);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			logger.error("Cannot read translation table " + resourceName, e);
		}
		return table;
	}

	/** Returns the text for the locale's language, else the English one, else the key. */
	public String getText(String key, Locale locale) {
		Map<String, String> byLanguage = texts.get(key);
		if (byLanguage == null) {
			return key;
		}
		String text = byLanguage.get(locale.getLanguage());
		if (text == null || text.isEmpty()) {
			text = byLanguage.get("en");
		}
		return text == null || text.isEmpty() ? key : text;
	}
}
