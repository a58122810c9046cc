package org.bradelor.utils;

import java.util.UUID;

/**
 * Generates unique ids: 32 hex characters.
 */
public class UUIDGenerator {

	public String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
