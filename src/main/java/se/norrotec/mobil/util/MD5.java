/*
 * A utility class whose one static method hashes a string into a fixed-width hex name.
 */
package se.norrotec.mobil.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests used as file names for cached and bundled images.
 */
public final class MD5 {

	private MD5() {
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes of text as 32 lower-case hex digits, leading zeros kept.
	 * A null text is hashed as "", so callers always get a usable file name.
	 */
	public static String md5FromString(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(text != null ? text : "").getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) {
				// Masking after the shift removes sign extension. For example, byte 0xA5 is -91;
				// shifted it becomes -6, and & 0xf gives 10, written 'a'. Its low nibble gives
				// '5'.
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Both are required on every Java and Android platform.
			throw new RuntimeException(e);
		}
	}
}
