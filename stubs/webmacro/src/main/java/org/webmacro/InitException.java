/*
 * Stand-in for WebMacro (org.webmacro), which no package registry serves: only the members that the
 * gateway calls. Templates are plain files evaluated by Apache Velocity.
 */
package org.webmacro;

public class InitException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitException(String message, Throwable cause) {
		super(message, cause);
	}
}
