/*
 * Stand-in for WebMacro (org.webmacro), which no package registry serves: only the members that the
 * gateway calls. Templates are plain files evaluated by Apache Velocity.
 */
package org.webmacro.servlet;

public class HandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public HandlerException(String message) {
		super(message);
	}
}
