/*
 * Turns a string into its 32-character lowercase hex MD5 digest.
 */
package com.lanvotec.util;

import java.security.MessageDigest;

public class Md5Util {

	/**
	 * Lowercase hex MD5 of the string's UTF-8 bytes; null for a null string.
	 */
	public static String md5(String s) {
		if (s == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// OR-ing 0x100 forces three hex digits, so substring(1) keeps two with a leading
				// zero: byte 0x0a gives "10a", then "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
