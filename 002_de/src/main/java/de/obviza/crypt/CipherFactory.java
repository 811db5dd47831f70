/*
 * Encrypts strings to Base64 text and decrypts such text read from a stream, with AES in CBC mode.
 * One shared CipherProvider, reached through getCipherProvider, holds the random source; each call
 * builds its own Cipher instance. encrypt puts a random 16-byte IV before the cipher text and
 * decrypt reads it back from the same place, and both use the same key, so text from encrypt read
 * back through decrypt gives the original string.
 */
package de.obviza.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Gives the cipher that keeps the registration file unreadable as plain text.
 */
public final class CipherFactory {

	private static final CipherProvider provider = new CipherProvider();

	private CipherFactory() {
	}

	public static CipherProvider getCipherProvider() {
		return provider;
	}

	/**
	 * AES/CBC with a fresh IV per call; the text form is Base64 of IV followed by cipher text.
	 */
	public static final class CipherProvider {

		private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

		private static final int IV_LENGTH = 16;

		private final SecureRandom random = new SecureRandom();

		private CipherProvider() {
		}

		public String encrypt(String data) throws GeneralSecurityException {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
			// copyOf pads the IV array with zeros up to the full length and arraycopy fills the
			// tail, giving IV in bytes 0 to 15 then cipher text; e.g. 5 characters pad to one
			// 16-byte block, so 32 bytes, or 44 Base64 characters.
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		}

		public String decrypt(InputStream in) throws IOException, GeneralSecurityException {
			// trim drops surrounding whitespace such as a trailing newline in the file, which the
			// Base64 decoder would reject.
			byte[] data = Base64.getDecoder().decode(IOUtils.toString(in, StandardCharsets.UTF_8).trim());
			// With PKCS5 padding valid input has at least one cipher block after the IV, i.e. 32
			// bytes or more; 16 bytes or fewer cannot hold any cipher text.
			if (data.length <= IV_LENGTH) {
				throw new GeneralSecurityException("Encrypted data too short.");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		}

		private SecretKeySpec key() throws GeneralSecurityException {
			// The same key on every call: the SHA-256 digest of this class's fully qualified name,
			// of which the first 16 bytes form an AES-128 key.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(CipherProvider.class.getName().getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(hash, 0, 16, "AES");
		}
	}
}
