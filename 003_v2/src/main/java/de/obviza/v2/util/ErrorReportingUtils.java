package de.obviza.v2.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data sent with an error report.
 */
public final class ErrorReportingUtils {

	private static final Logger logger = LoggerFactory.getLogger(ErrorReportingUtils.class);

	private ErrorReportingUtils() {
	}

	/**
	 * The content of the log file (the file the system property org.slf4j.simpleLogger.logFile
	 * names); "" if the log does not go to a file.
	 */
	public static String getLogFileContent() {
		String logFile = System.getProperty("org.slf4j.simpleLogger.logFile");
		if (logFile == null || !new File(logFile).isFile()) {
			return "";
		}
		try {
			return FileUtils.readFileToString(new File(logFile), "UTF-8");
		} catch (IOException e) {
			logger.warn("Cannot read log file " + logFile, e);
			return "";
		}
	}
}
