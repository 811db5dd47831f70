package de.obviza.v2.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The version 1 scrambling of codes. Only the one-way direction is available here.
 */
public final class V1CryptUtils {

	private V1CryptUtils() {
	}

	/**
	 * Returns the one-way digest (SHA-256, upper-case hex) of the text, so a code can be checked
	 * without being stored in readable form.
	 */
	public static String crypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decoding of hidden texts is not available: the text is returned as it is, not decoded. */
	public static String decrypt(String text) {
		return text;
	}
}
