package com.eg;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The agent's two-way ciphers: the other side of the product decrypts what they give with the same keys.
 */
public class EgCrypt {

	/**
	 * Both ciphers are reversible by design: whoever holds these keys can decrypt what they
	 * produce.
	 */
	private static final byte[] KEY = "eGInnovations716".getBytes();
	private static final String OLD_KEY = "eGVmAgent";

	/** AES with the agent's key, given as Base64: the proxy password in eg_managersetup.ini. */
	public static String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// Any failure, a null text included, is printed and gives null, so callers must check
			// the result.
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The older scheme: each character XORed with the agent's key, given as hexadecimal. */
	public static String oldencrypt(String text) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			// The key repeats every OLD_KEY.length() characters. A char XOR a char fits in 16
			// bits, so %04x always gives four hex digits: a 5-character text gives 20.
			int c = text.charAt(i) ^ OLD_KEY.charAt(i % OLD_KEY.length());
			result.append(String.format("%04x", c));
		}
		return result.toString();
	}
}
