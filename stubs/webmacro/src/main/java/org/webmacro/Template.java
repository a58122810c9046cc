/*
 * Stand-in for WebMacro (org.webmacro), which no package registry serves: only the members that the
 * gateway calls. Templates are plain files evaluated by Apache Velocity.
 */
package org.webmacro;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** A template read from a file (or given as text) and evaluated by Velocity. */
public class Template {

	private static VelocityEngine s_engine = null;

	private final String m_name;

	private final String m_text;

	public Template(String name, String text) {
		m_name = name;
		m_text = text;
	}

	static synchronized VelocityEngine engine() throws InitException {
		if (s_engine == null) {
			ClassLoader old = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(Template.class.getClassLoader());
			try {
				VelocityEngine ve = new VelocityEngine();
				ve.init();
				s_engine = ve;
			} catch (RuntimeException e) {
				throw new InitException("Velocity failed to start", e);
			} finally {
				Thread.currentThread().setContextClassLoader(old);
			}
		}
		return s_engine;
	}

	/** Reads the template file: an absolute path or one relative to the working folder. */
	static Template load(String name) throws ResourceException {
		try {
			byte[] bytes = Files.readAllBytes(new File(name).toPath());
			return new Template(name, new String(bytes, StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			throw new ResourceException("Template not found: " + name, e);
		}
	}

	public String evaluateAsString(Context context) throws PropertyException {
		VelocityContext vc = new VelocityContext();
		Iterator iter = context.getVariables().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry e = (Map.Entry) iter.next();
			vc.put((String) e.getKey(), e.getValue());
		}
		StringWriter out = new StringWriter();
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(Template.class.getClassLoader());
		try {
			engine().evaluate(vc, out, m_name, m_text);
		} catch (Exception e) {
			throw new PropertyException("Failed to evaluate " + m_name + ": " + e.getMessage(), e);
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
		return out.toString();
	}
}
