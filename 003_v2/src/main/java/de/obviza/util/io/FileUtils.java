package de.obviza.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Files named in requests, export targets and texts read from URLs.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/** The file for a path or a file: URL; null for null. */
	public static File toFile(String path) {
		if (path == null) {
			return null;
		}
		if (path.startsWith("file:")) {
			return org.apache.commons.io.FileUtils.toFile(toUrl(path));
		}
		return new File(path);
	}

	private static URL toUrl(String url) {
		try {
			return new URL(url);
		} catch (IOException e) {
			throw new IllegalArgumentException(url, e);
		}
	}

	/** Reads the content of the URL as UTF-8 text. */
	public static String readUrl(String url) throws IOException {
		InputStream in = toUrl(url).openStream();
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * The path for a file the user saves: in the desktop folder of the user if there is one, else
	 * in the home directory.
	 */
	public static String resolvePath(String name) {
		File desktop = new File(SystemUtils.USER_HOME, "Desktop");
		return new File(desktop.isDirectory() ? desktop : SystemUtils.getUserHome(), name).getPath();
	}

	/**
	 * Returns the file to write to: its directory is created, and if the file exists, a free
	 * name "name (n).ext" is used instead.
	 */
	public static File prepareTargetFile(String path) {
		File file = new File(path);
		File dir = file.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		String base = org.apache.commons.io.FilenameUtils.getBaseName(path);
		String extension = org.apache.commons.io.FilenameUtils.getExtension(path);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + " (" + i + ")" + (extension.length() > 0 ? "." + extension : ""));
		}
		return file;
	}
}
