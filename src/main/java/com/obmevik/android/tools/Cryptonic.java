/*
 * Encrypts and decrypts bytes with AES in CBC mode with PKCS5 padding. The key is the MD5 digest
 * of a passphrase string, and every call uses the shared rawIV field as its IV. The Base64
 * variants wrap the raw methods: they encode output with CRLF line endings or decode input first.
 * Encrypt returns null on failure, while Decrypt throws.
 */
package com.obmevik.android.tools;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptonic {
	
	public static byte[] Base64Encrypt(String key, byte[] data) throws BadPaddingException {
		return Base64.encode(Encrypt(key, data), Base64.CRLF);
	}
	
	public static byte[] Base64Encrypt(String key, String data) throws BadPaddingException {
		return Base64.encode(Encrypt(key, data), Base64.CRLF);
	}
	
    /**
     * The text is converted to bytes with the platform default charset. PKCS5 padding rounds the
     * output up to the next multiple of 16, so 5 bytes of text give 16 bytes and exactly 16 bytes
     * give 32.
     */
    public static byte[] Encrypt(String key, String data) {
    	byte[] retval = null;
    	try {
    		byte[] pass = encodeDigest(key);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			SecretKeySpec skeySpec = new SecretKeySpec(pass, "AES");
			IvParameterSpec IV = new IvParameterSpec(rawIV);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);
			retval = cipher.doFinal(data.getBytes());
		} catch (Exception e) {
			// Any failure, including a null key or null data, is logged and becomes a null return
			// value instead of an exception.
			Logger.Log(e.getMessage());
			retval = null;
			e.printStackTrace();
		}
        return retval;
    }
    
    public static byte[] Encrypt(String key, byte[] data) {
    	byte[] retval = null;
    	try {
    		byte[] pass = encodeDigest(key);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			SecretKeySpec skeySpec = new SecretKeySpec(pass, "AES");
			IvParameterSpec IV = new IvParameterSpec(rawIV);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);
			retval = cipher.doFinal(data);
		} catch (Exception e) {
			Logger.Log(e.getMessage());
			retval = null;
			e.printStackTrace();
		}
        return retval;
    }
    
    /**
     * Unlike Encrypt, failures propagate to the caller, such as input whose length is not a
     * multiple of 16 or bad padding after decrypting with a different key.
     */
    public static byte[] Decrypt(String key, byte[] data) throws Exception {
    	byte[] retval = null;
    	try {
    		byte[] pass = encodeDigest(key);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING"); 
			SecretKeySpec skeySpec = new SecretKeySpec(pass, "AES");
			IvParameterSpec IV = new IvParameterSpec(rawIV);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, IV);
			retval = cipher.doFinal(data);
		} catch (Exception e) {
			throw e;
		}
        return retval;
    }
    
    public static byte[] Base64Decrypt(String key, String data) throws Exception {
    	byte[] in = Base64.decode(data, Base64.NO_WRAP);
    	try {
	    	byte[] retval = Decrypt(key, in);
	        return retval;
    	} catch (Exception e) {
    		throw e;
    	}
    }
    
	/**
	 * MD5 always yields 16 bytes, which SecretKeySpec accepts as an AES-128 key. If the digest
	 * cannot be computed, the method returns null.
	 */
	public static byte[] encodeDigest(String input) {
        byte[] digest = null;
        byte[] in = null;
        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");
        	in = input.getBytes();
        	digest = md.digest(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }
	
    // 16-byte IV used for every AES/CBC operation
    private static byte[] rawIV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
}
