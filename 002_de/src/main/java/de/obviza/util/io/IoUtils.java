package de.obviza.util.io;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null-safe closing of streams and channels.
 */
public final class IoUtils {

	private static final Logger logger = LoggerFactory.getLogger(IoUtils.class);

	private IoUtils() {
	}

	/** Closes the resource; a failure is logged as a warning. */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				logger.warn("Cannot close " + closeable, e);
			}
		}
	}

	/** Closes the resources, ignoring failures. */
	public static void closeQuietly(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}
}
