/*
 * Stand-in for WebMacro (org.webmacro), which no package registry serves: only the members that the
 * gateway calls. Templates are plain files evaluated by Apache Velocity.
 */
package org.webmacro;

/** The template engine: template names are file paths. */
public class WM implements WebMacro {

	public WM() throws InitException {
		Template.engine();
	}

	public Template getTemplate(String name) throws ResourceException {
		return Template.load(name);
	}

	public Context getContext() {
		return new Context();
	}
}
