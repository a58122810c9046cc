/*
 * Stand-in for WebMacro (org.webmacro), which no package registry serves: only the members that the
 * gateway calls. Templates are plain files evaluated by Apache Velocity.
 */
package org.webmacro.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.webmacro.Context;

/** A context that also carries the request being served. */
public class WebContext extends Context {

	private final HttpServletRequest m_request;

	private final HttpServletResponse m_response;

	public WebContext(HttpServletRequest request, HttpServletResponse response) {
		m_request = request;
		m_response = response;
	}

	public HttpServletRequest getRequest() {
		return m_request;
	}

	public HttpServletResponse getResponse() {
		return m_response;
	}

	public HttpSession getSession() {
		return m_request.getSession(true);
	}
}
