/*
 * Hashes a string with MD5 and returns the digest as hex through StringUtils.convertToHex; a
 * missing MD5 provider becomes a RuntimeException.
 */
package com.draveno.security;

import com.draveno.util.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {
	private static final String TAG = "com.foobar.security.SecurityUtils";

	public static String getMD5(String text) {
		byte[] b;

		try {
			MessageDigest math = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII text may hash differently
			// across platforms.
			byte[] textBytes = text.getBytes();
			math.update(textBytes, 0, textBytes.length);
			b = math.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No MD5 algorithm.");
		}

		return StringUtils.convertToHex(b);

	}

}
