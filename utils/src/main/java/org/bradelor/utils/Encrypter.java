/*
 * Encrypts strings to Base64 text and decrypts them back, using an encrypt cipher and a decrypt
 * cipher built once in the constructor. One constructor takes a ready DES key and uses CBC with
 * PKCS5 padding. The other derives a key from a passphrase with PBEWithMD5AndDES. Setup failures
 * are only logged and leave the ciphers null. encrypt and decrypt log any failure and return null
 * instead of throwing.
 */
package org.bradelor.utils;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * 
 * 
 *         Class to encrypt and decrypt strings
 * 
 */
public class Encrypter {

	private static final Log m_logger = LogFactory.getLog(Encrypter.class);

	/**
	 * Both ciphers are shared by every call on this instance, and Cipher objects hold state, so
	 * concurrent calls need outside locking.
	 */
	private Cipher m_ecipher;

	private Cipher m_dcipher;

	// 8-byte Salt
	private byte[] m_salt = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	// Iteration count
	private int m_iterationCount = 19;

	public Encrypter(SecretKey key) {
		m_ecipher = null;
		m_dcipher = null;
		// 8-byte initialisation vector
		byte[] iv = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		try {

			m_ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			m_dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			// Prepare the parameter to the ciphers
			// encrypt mode
			m_ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			// decrypt mode
			m_dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

		} catch (Exception e) {
			m_logger.fatal("Failed to set up Encrypter with secret key", e);
		}
	}

	public Encrypter(String passPhrase) {

		if (passPhrase != null) {

			m_ecipher = null;
			m_dcipher = null;

			try {
				// Create the key
				KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(),
						m_salt, m_iterationCount);
				// The salt and iteration count given to the key spec are passed again in
				// PBEParameterSpec; decrypt undoes encrypt only when both use the same pair.
				SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(
						keySpec);
				m_ecipher = Cipher.getInstance(key.getAlgorithm());
				m_dcipher = Cipher.getInstance(key.getAlgorithm());

				// Prepare the parameter to the ciphers
				AlgorithmParameterSpec paramSpec = new PBEParameterSpec(m_salt,
						m_iterationCount);

				// Create the ciphers
				m_ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
				m_dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			} catch (Exception e) {
				m_logger.fatal("Failed to set up Encrypter with secret key", e);

			}
		} else {
			// With a null passphrase both ciphers stay null, so later encrypt and decrypt calls
			// log the error and return null.
			m_logger.fatal("No passphrase given to encrypter. Passphrase cannot be null");
		}
	}

	public String encrypt(String str) {
		try {
			// Encode the string into bytes using utf-8
			byte[] utf8 = str.getBytes("UTF8");

			// Encrypt
			byte[] enc = m_ecipher.doFinal(utf8);

			// Encode bytes to base64 to get a string
			return Base64.getEncoder().encodeToString(enc);

		} catch (Exception e) {

			m_logger.fatal("Failed to encrypt the string", e);
		}

		return null;
	}

	public String decrypt(String str) {
		try {
			// Decode base64 to get bytes
			byte[] dec = Base64.getMimeDecoder().decode(str);

			// Decrypt
			byte[] utf8 = m_dcipher.doFinal(dec);

			// Decode using utf-8
			return new String(utf8, "UTF8");

		} catch (Exception e) {

			m_logger.fatal("Failed to decrypt the string", e);
		}

		return null;
	}

	public static void main(String[] args) {
		// Expects exactly two arguments, the text and then the passphrase. Any other count prints
		// nothing.
		if (args.length == 2) {
			Encrypter enc = new Encrypter(args[1]);
			System.out
					.println("Encrypted value: " + enc.encrypt(args[0]));
		}
	}
}
