package com.talnora.android.followme;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and decryption for the registrant records that lead capture reads. A record's key is the
 * show's abbreviation followed by the badge id: the registrant's serverId is md5(key), and its
 * data is the registrant's JSON encrypted with AES-256 in CBC mode with PKCS#5 padding, the key
 * being SHAHash(key) (SHA-256) and the 16-byte IV written before the ciphertext, all in Base64.
 */
public class SecurityUtils {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		byte[] digest = digest("MD5", text);
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Each byte gives two hex digits, high nibble first. The mask drops sign bits, so the
			// byte -85 (0xab) gives "ab".
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}

	/**
	 * The SHA-256 of the text's UTF-8 bytes: the 32-byte AES key of a record.
	 */
	public static byte[] SHAHash(String text) {
		return digest("SHA-256", text);
	}

	/**
	 * Decrypts data made of a 16-byte IV followed by the AES/CBC/PKCS5Padding ciphertext.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The IV is the first 16 bytes of data and the ciphertext is the rest. Data shorter than
		// 16 bytes throws before anything is decrypted.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static byte[] digest(String algorithm, String text) {
		try {
			// MD5, SHA-256 and UTF-8 must exist on every Java platform, so these catches only turn
			// checked exceptions into unchecked ones.
			return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
