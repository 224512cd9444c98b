package com.zennobex.android.jgxcore;

import java.security.MessageDigest;

/**
 * Stable 64-bit codes for names, taken from the first eight bytes of the SHA-1 of the UTF-8 text.
 */
public class SHACode {

	public static long getCode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			long code = 0;
			for (int i = 0; i < 8; ++i) {
				code = (code << 8) | (digest[i] & 0xFF);
			}
			return code;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
