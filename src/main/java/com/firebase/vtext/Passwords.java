/*
 * Derives and checks password hashes. hash draws a fresh 16-byte salt on every call. matches
 * re-derives the hash using the salt read back from the stored string and compares the two full
 * strings.
 */
package com.firebase.vtext;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The pwd field of a user node: "pbkdf2:<salt>:<hash>", a salted PBKDF2 hash of the password in
 * Base64, so the shared database holds no password in plain text.
 */
public class Passwords {
	private static final String PREFIX = "pbkdf2:";

	public static String hash(String pwd) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return hash(pwd, salt);
	}

	public static boolean matches(String stored, String pwd) {
		if (stored == null || !stored.startsWith(PREFIX)) {
			// A pwd that an earlier version stored in plain text
			return pwd.equals(stored);
		}
		// The prefix "pbkdf2:" supplies the first colon, so index 1 is the salt and index 2 the
		// key.
		byte[] salt = Base64.decode(stored.split(":")[1], Base64.NO_WRAP);
		// Prefix and salt match by construction, so only the derived key can make the byte arrays
		// differ.
		return MessageDigest.isEqual(stored.getBytes(), hash(pwd, salt).getBytes());
	}

	private static String hash(String pwd, byte[] salt) {
		try {
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(pwd.toCharArray(), salt, 10000, 256)).getEncoded();
			// NO_WRAP keeps each Base64 part on one line, so re-deriving rebuilds exactly the
			// stored string.
			return PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
