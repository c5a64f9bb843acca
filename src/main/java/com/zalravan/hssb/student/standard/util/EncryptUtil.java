package com.zalravan.hssb.student.standard.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a password before it is sent to the server or kept with a saved account.
 */
public class EncryptUtil {

	/** SHA-256 of the UTF-8 text, as 64 lower-case hex digits. */
	public static String getSHA256(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			// "%02x" keeps each byte's leading zero, so the 32 bytes always give 64 digits: the
			// byte 0x0a gives "0a", not "a".
			for (byte b : hash)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
