/*
 * Stand-in for WebMacro (org.webmacro), which no package registry serves: only the members that the
 * gateway calls. Templates are plain files evaluated by Apache Velocity.
 */
package org.webmacro;

/** Hands out templates and contexts. */
public interface WebMacro {

	Template getTemplate(String name) throws ResourceException;

	Context getContext();
}
