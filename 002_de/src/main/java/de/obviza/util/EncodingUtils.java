package de.obviza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passwords are stored as the lowercase hex MD5 of their UTF-8 bytes, the form the page script sends on registration.
 */
public class EncodingUtils {

	public static String hashPassword(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Converts a plain password read from an old data file into the stored form.
	 */
	public static String convertEncoding(String password) {
		return hashPassword(password);
	}
}
