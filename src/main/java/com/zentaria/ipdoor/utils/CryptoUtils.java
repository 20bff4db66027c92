/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode, using a key derived from a password by
 * PBKDF2. Both directions get the key from getCachedKey, which derives it again only when the
 * password differs from the last one. Derivation uses a 16-byte salt that is created on first use
 * and then kept in a static field. encrypt returns the random IV followed by the ciphertext, and
 * decrypt expects that same layout.
 */
package com.zentaria.ipdoor.utils;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
	/**
	 * cachedKey was derived from cachedPassword and cachedSalt; getCachedKey replaces the key and
	 * password together.
	 */
	private static SecretKey cachedKey;
	private static String cachedPassword;
	private static byte[] cachedSalt;
	
    public static byte[] encrypt(String plaintextMessage, String password) {
    	byte [] result = null;
    	
    	try {
    		SecretKey key = getCachedKey(password);
        
    		// A new 16-byte IV (one AES block) per call, so the same plaintext gives a different
    		// result each time.
    		byte[] iv = generateRandomBytes(16);
        
        	// Encrypt.
        	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        	cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        	byte[] encryptedMessage = cipher.doFinal(plaintextMessage.getBytes("UTF-8"));
        
        	// Concatenate IV and encrypted message
        	result = new byte[iv.length + encryptedMessage.length];
        	System.arraycopy(iv, 0, result, 0, iv.length);
        	System.arraycopy(encryptedMessage, 0, result, iv.length, encryptedMessage.length);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    public static String decrypt(byte [] encryptedMessageAndIv, String password) {
    	String decrypted;
    	
    	try {
    		SecretKey key = getCachedKey(password);
        
            // Extract IV and encrypted message
        	byte[] iv = new byte[16];
        	// Input shorter than 16 bytes gives a negative array size, which the catch below turns
        	// into a null result.
        	byte[] encryptedMessage = new byte[encryptedMessageAndIv.length - iv.length];
        	System.arraycopy(encryptedMessageAndIv, 0, iv, 0, iv.length);
        	System.arraycopy(encryptedMessageAndIv, iv.length, encryptedMessage, 0, encryptedMessage.length);
        
        	// Decrypt.
        	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        	cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        	decrypted = new String(cipher.doFinal(encryptedMessage), "UTF-8");
    	} catch (Exception e) {
    		decrypted = null;
    		e.printStackTrace();
    	}
    	
    	return decrypted;
    }
    
    public static byte[] getCachedSalt() {
    	// Created once, so every key derived afterwards uses the same salt.
    	if (cachedSalt == null)
    		cachedSalt = generateRandomBytes(16);
    	
    	return cachedSalt;
    }
    
    private static SecretKey getCachedKey(String password) {
    	if (cachedPassword == null || !cachedPassword.equals(password)) { // Generate the AES key from the shared secret.
    		cachedKey = generateKey(password);
    		cachedPassword = password;
    	}
    	
    	return cachedKey;
    }
    
    private static SecretKey generateKey(String password) {
        SecretKeySpec secretKey = null;
        
        try {
        	SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        	// 1000 iterations of HMAC-SHA1, giving a 128-bit key, i.e. AES-128.
        	KeySpec keySpec = new PBEKeySpec(password.toCharArray(), getCachedSalt(), 1000, 128);
        	secretKey = new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return secretKey;
    }

    public static byte[] generateRandomBytes(int numOfBytes) {
    	byte[] randomBytes = new byte[numOfBytes];
    	new SecureRandom().nextBytes(randomBytes);
    	
    	return randomBytes;
    }
}
