/*
 * Encrypts and decrypts UTF-8 text with single DES in ECB mode and PKCS5 padding, using a key
 * built once in the constructor. Each call builds its own Cipher, so calls share no cipher state.
 */
package com.normerex.slq.sdk.utils;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with the first 8 bytes of the given secret (zero-padded) as key; the cipher text is Base64.
 */
public class DES {
	private final SecretKey key;

	public DES(String secret) throws Exception {
		// Arrays.copyOf cuts a secret longer than 8 bytes down to its first 8 and pads a shorter
		// one with zero bytes, so only those 8 bytes matter.
		key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(Arrays.copyOf(secret.getBytes("UTF-8"), 8)));
	}

	public String encrypt(String text) throws Exception {
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, key);
		return c;
	}
}
