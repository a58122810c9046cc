/*
 * Checked exception for failed license checks, optionally wrapping the underlying cause.
 */
package com.bradelor.bundle.licensing;

public class LicenseException extends Exception {

	public LicenseException(String message) {
		super(message);
	}
	
	public LicenseException(String message, Throwable t) {
		super(message, t);
	}
}
