/*
 * Stand-in for WebMacro (org.webmacro), which no package registry serves: only the members that the
 * gateway calls. Templates are plain files evaluated by Apache Velocity.
 */
package org.webmacro;

import java.util.HashMap;
import java.util.Map;

/** The variables a template is evaluated against. */
public class Context {

	private final Map m_vars = new HashMap();

	public Object put(Object name, Object value) {
		return m_vars.put(String.valueOf(name), value);
	}

	public Object get(Object name) {
		return m_vars.get(String.valueOf(name));
	}

	Map getVariables() {
		return m_vars;
	}
}
