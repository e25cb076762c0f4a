/*
 * Encrypts and decrypts text with DES, using two ciphers that the constructor sets up once from
 * the fixed key, one per direction. encrypt and decrypt form one pair, using standard Base64 with
 * '+' swapped for '_'. encryptURL and decryptURL form another, using the URL-safe alphabet. Text
 * must be decrypted by the partner of the method that made it. Every method catches its
 * exceptions, prints them and returns null.
 */
package com.fendaza.ezmaxmobile.common.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class EncryptUtil {

		    private static final String KEY = "";

		    private Cipher ecipher = null;
		    private Cipher dcipher = null;

		    /**
		     * If any setup step fails, the exception is only printed and the ciphers stay null;
		     * every later call then fails inside its try and returns null.
		     */
		    public EncryptUtil() {

			        try {
			            KeySpec keySpec = new DESKeySpec(KEY.getBytes());
			            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);

			            // Both ciphers are reused by every call on this instance, so calls on one
			            // instance must not run at the same time.
			            ecipher = Cipher.getInstance("DES");
			            dcipher = Cipher.getInstance("DES");

			            ecipher.init(Cipher.ENCRYPT_MODE, key);
			            dcipher.init(Cipher.DECRYPT_MODE, key);
			        } catch (NoSuchPaddingException e) {
			            e.printStackTrace();
			        } catch (NoSuchAlgorithmException e) {
			            e.printStackTrace();
			        } catch (InvalidKeyException e) {
			            e.printStackTrace();
			        } catch (InvalidKeySpecException e) {
						e.printStackTrace();
					}

			    }

			    public String encrypt(String str) {
			        try {
			            byte[] utf8 = str.getBytes("UTF8");
			            byte[] enc = ecipher.doFinal(utf8);
			            // Encode bytes to base64 to get a string
			            return (java.util.Base64.getMimeEncoder().encodeToString(enc)).replace("+","_").replaceAll("\r\n","");
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			        return null;
			    }

			    public String decrypt(String str) {
			        try {
				        	// Undoes the '+' swap before decoding; the MIME decoder ignores any
				        	// character outside the Base64 alphabet.
				        	str= str.replace("_","+");
				            // Decode base64 to get bytes
				        	byte[] dec = java.util.Base64.getMimeDecoder().decode(str);
				            // Decrypt
				            byte[] utf8 = dcipher.doFinal(dec);

				            // Decode using utf-8
				            return new String(utf8, "UTF8");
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
			            byte[] utf8 = str.getBytes("UTF8");
			            byte[] enc = ecipher.doFinal(utf8);
			            // Encode bytes to base64 to get a string
			            return Base64.encodeBase64URLSafeString(enc);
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
		        	
			            // decodeBase64 reads both the URL-safe and the standard alphabets, so '_'
			            // here means '/', not the '+' that encrypt writes; output of encrypt does
			            // not belong here.
			            byte[] dec = Base64.decodeBase64(str);

			            // Decrypt
			            byte[] utf8 = dcipher.doFinal(dec);

			            // Decode using utf-8
			            return new String(utf8, "UTF8");
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			        return null;
			    }

}
