/*
 * Checks generatorPassword's length, alphabet and randomness: the pattern allows underscore,
 * digits 1 to 9 but not 0, and letters of both cases; two calls must differ, and length 0 gives
 * "".
 */
package org.bradelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordGeneratorTest {

	@Test
	public void givesTheRequestedLengthFromItsAlphabet() {
		String pw = PasswordGenerator.generatorPassword(40);
		assertEquals(40, pw.length());
		assertTrue(pw, pw.matches("[_1-9A-Za-z]+"));
		assertNotEquals(pw, PasswordGenerator.generatorPassword(40));
		assertEquals("", PasswordGenerator.generatorPassword(0));
	}
}
