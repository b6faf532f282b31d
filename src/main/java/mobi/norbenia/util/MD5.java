/*
 * Hashes the UTF-8 bytes of a string with MD5 into 32 lowercase hex digits.
 */
package mobi.norbenia.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 雜湊
 */
public class MD5 {
	/** 取得字串(UTF-8)的 MD5，32 碼小寫十六進位 */
	public static String encode32(String sStr){
		try {
			byte[] bDigest = MessageDigest.getInstance("MD5").digest(sStr.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for(byte b : bDigest){
				// Masking to 0–255 gives exactly two digits per byte; for example, byte -1 becomes
				// 255 and prints ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
