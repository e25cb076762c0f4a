package com.fendaza.ezmaxmobile.common.util;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

/**
 * DES encryption of tokens and URLs. The key is made once per process, so what is encrypted can
 * be decrypted only by the same running server.
 */
public final class DesEncrypter {

	private static final DesEncrypter instance = new DesEncrypter();

	private SecretKey key = null;

	private DesEncrypter() {
		try {
			key = KeyGenerator.getInstance("DES").generateKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static DesEncrypter getInstance() {
		return instance;
	}

	private byte[] crypt(int mode, byte[] in) throws Exception {
		// a Cipher is not thread safe, so each call gets its own
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(mode, key);
		return cipher.doFinal(in);
	}

	public String encrypt(String str) {
		try {
			// '+' becomes '_' so that the text passes in a URL
			return Base64.encodeBase64String(crypt(Cipher.ENCRYPT_MODE, str.getBytes("UTF8"))).replace("+", "_");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String decrypt(String str) {
		try {
			byte[] dec = java.util.Base64.getMimeDecoder().decode(str.replace("_", "+"));
			return new String(crypt(Cipher.DECRYPT_MODE, dec), "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * URL safe encryption
	 */
	public String encryptURL(String str) {
		try {
			return Base64.encodeBase64URLSafeString(crypt(Cipher.ENCRYPT_MODE, str.getBytes("UTF8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * URL safe decryption
	 */
	public String decryptURL(String str) {
		try {
			return new String(crypt(Cipher.DECRYPT_MODE, Base64.decodeBase64(str)), "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
