/*
 * Prints messages to standard output, each prefixed with the name of the class given at
 * construction.
 */
package com.bradelor.bundle.licensing;

public final class LicenseLogger  {

	private Class clazz = null;
	
	public LicenseLogger(Class clazz) {
		this.clazz = clazz;
	}
	
	public final void log(String message) {
		System.out.println(new StringBuffer().append(clazz.getName()).append(": ").append(message).toString());
	}
	
	public final void logError(String message, Throwable error) {
		System.out.println(new StringBuffer().append(clazz.getName()).append(": ").append(message).toString());
		error.printStackTrace();
	}
	
	/**
	 * Identical to logError, so warnings look the same as errors; the stack trace goes to standard
	 * error.
	 */
	public final void logWarning(String message, Throwable error) {
		System.out.println(new StringBuffer().append(clazz.getName()).append(": ").append(message).toString());
		error.printStackTrace();
	}
}
