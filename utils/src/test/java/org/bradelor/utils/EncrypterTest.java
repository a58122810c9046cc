/*
 * Round-trip tests for Encrypter, built from either a pass phrase or a DES SecretKey: text
 * encrypted by one instance must decrypt to the same text, non-ASCII character included, in a
 * fresh instance with the same phrase.
 */
package org.bradelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.crypto.KeyGenerator;

import org.junit.Test;

public class EncrypterTest {

	@Test
	public void passPhraseRoundTrip() {
		Encrypter enc = new Encrypter("a pass phrase");
		String secret = enc.encrypt("gateway password \u00e9");
		assertNotEquals("gateway password \u00e9", secret);
		assertEquals("gateway password \u00e9", new Encrypter("a pass phrase").decrypt(secret));
	}

	@Test
	public void secretKeyRoundTrip() throws Exception {
		Encrypter enc = new Encrypter(KeyGenerator.getInstance("DES").generateKey());
		assertEquals("some text", enc.decrypt(enc.encrypt("some text")));
	}

	@Test
	public void decryptAcceptsBase64BrokenIntoLines() {
		Encrypter enc = new Encrypter("phrase");
		String secret = enc.encrypt("a longer text that spans more than one block of the cipher");
		// Inserts a CRLF after character 20 of the encrypted string, as line-wrapped Base64 would;
		// the long text makes the output run well past 20 characters.
		String wrapped = secret.substring(0, 20) + "\r\n" + secret.substring(20);
		assertEquals("a longer text that spans more than one block of the cipher", enc.decrypt(wrapped));
	}

	@Test
	public void anotherPassPhraseDoesNotGiveTheText() {
		String secret = new Encrypter("right").encrypt("hidden value");
		// Only a difference is asserted, so the test holds whatever form the wrong result takes.
		assertFalse("hidden value".equals(new Encrypter("wrong").decrypt(secret)));
	}
}
