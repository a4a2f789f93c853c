package com.jalvedex.payment;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) with a Base64 result, the cipher the prepaid-card gateway expects for
 * its cardInfo field. The key's first 8 bytes are used.
 */
public class DES {
	/**
	 * Only the first 8 UTF-8 bytes of the key count, and DESKeySpec throws for a shorter key. The
	 * Base64 output is one line.
	 */
	public static String encode(String plain, String key) throws Exception {
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
