/*
 * Computes the MD5 of a string's UTF-8 bytes as 32 lowercase hex digits, or returns an empty
 * string if MD5 is unavailable.
 */
package org.cocos2dx.cpp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QLUtil {

	//字符串的 MD5，小写十六进制
	public static String getMD5(String strSource) {
		try {
			byte[] arrDigest = MessageDigest.getInstance("MD5").digest(strSource.getBytes(StandardCharsets.UTF_8));
			StringBuilder sbHex = new StringBuilder();
			for (byte b : arrDigest) {
				// The & 0xff keeps each byte in 0–255, so -1, for example, prints as ff.
				sbHex.append(String.format("%02x", b & 0xff));
			}
			return sbHex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
