package de.obviza.tools.feeding.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Tells the content files this program reads (see {@link SignedFormatReader}) from other files.
 */
public final class ContentParserFactory {

	private ContentParserFactory() {
	}

	/** True for a readable file that starts with the content file mark. */
	public static boolean isSupported(File file) throws IOException {
		if (!file.isFile()) {
			return false;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			return SignedFormatReader.MAGIC.equals(reader.readLine());
		} finally {
			reader.close();
		}
	}
}
