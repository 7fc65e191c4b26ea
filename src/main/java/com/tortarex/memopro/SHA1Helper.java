/*
 * Static helpers that turn a string into a lowercase hexadecimal SHA-1 digest, plus encrypt, which
 * only places the record between fixed literal markers and does no hashing.
 */
package com.tortarex.memopro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Helper {
	/**
	 * SHA-1 gives 20 bytes and toHex writes two digits per byte, so the result is 40 lowercase hex
	 * digits.
	 */
	public static String getHash(String record){
		String hash = toHex(toHash(record));
		return hash.toLowerCase();
	}
	
	public static String encrypt(String record){
		return "WWWUUU" + record + "WUXIA" + record + "WUXIA";
	}

	/**
	 * getBytes uses the platform default charset; if SHA-1 is unavailable, the raw bytes are
	 * returned unhashed.
	 */
	public static byte[] toHash(String passwd) {
		byte[] res = passwd.getBytes();
		try {
			MessageDigest md = MessageDigest
					.getInstance("SHA-1");
			res = md.digest(res);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static String toHex(byte[] ary) {
		String ret = "";
		for (int i = 0; i < ary.length; i++) {
			// Writes the high nibble, then the low nibble; the & 0xF removes sign extension, so
			// the byte -1 (0xFF) gives FF.
			ret += "0123456789ABCDEF".charAt((ary[i] >> 4) & 0xF);
			ret += "0123456789ABCDEF".charAt(ary[i] & 0xF);
		}
		return ret;
	}
}
