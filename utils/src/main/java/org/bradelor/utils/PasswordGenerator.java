/*
 * Builds a string of the requested length from characters of STR_CHARS picked with SecureRandom. A
 * length of zero or less gives an empty string.
 */
package org.bradelor.utils;

import java.security.SecureRandom;

/**
 *
 *
 *         Utility to generate a random alphanumeric string of the specified
 *         characters.
 *
 */

public class PasswordGenerator {

   private static final String STR_CHARS = "_123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_123456789" +
                                                "abcdefghijklmnopqrstuvwxyz_123456789";

   private static final SecureRandom RANDOM = new SecureRandom();

  public static String generatorPassword(int chars)  {
      String password = "";
      for (int i=0; i<chars; i++) {
          // Rounding nextDouble times the last index gives an index from 0 to length-1.
          password += STR_CHARS.charAt( (int) (Math.round(RANDOM.nextDouble() * (STR_CHARS.length()-1))) );
      }
      return password;
  }

}
