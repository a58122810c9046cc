/*
 * Stand-in for WebMacro (org.webmacro), which no package registry serves: only the members that the
 * gateway calls. Templates are plain files evaluated by Apache Velocity.
 */
package org.webmacro.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.webmacro.Context;
import org.webmacro.PropertyException;
import org.webmacro.ResourceException;
import org.webmacro.Template;
import org.webmacro.WM;
import org.webmacro.WebMacro;

/**
 * A servlet that answers each request with the template its handle method returns, evaluated
 * against the request's WebContext.
 */
public abstract class WMServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String ERROR_TEXT =
		"<html><head><title>Error</title></head><body><h1>Error</h1><p>$!error</p></body></html>";

	private WebMacro m_wm = null;

	public abstract Template handle(WebContext context) throws HandlerException;

	protected WebMacro getWebMacro() throws ResourceException {
		if (m_wm == null) {
			try {
				m_wm = new WM();
			} catch (Exception e) {
				throw new ResourceException("Template engine failed to start", e);
			}
		}
		return m_wm;
	}

	public Template getTemplate(String name) throws ResourceException {
		return getWebMacro().getTemplate(name);
	}

	public Context getContext() {
		return new Context();
	}

	protected Template getErrorTemplate() {
		return new Template("error", ERROR_TEXT);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doRequest(req, resp);
	}

	/** GET and POST are answered alike; a subclass may route either one to the other. */
	private void doRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		WebContext context = new WebContext(req, resp);
		Template t;
		try {
			t = handle(context);
		} catch (HandlerException e) {
			context.put("error", e.getMessage());
			t = getErrorTemplate();
		}
		if (resp.isCommitted()) {
			return;
		}
		String page;
		try {
			page = (t == null) ? "" : t.evaluateAsString(context);
		} catch (PropertyException e) {
			context.put("error", e.getMessage());
			try {
				page = getErrorTemplate().evaluateAsString(context);
			} catch (PropertyException e2) {
				throw new ServletException(e2);
			}
		}
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		out.print(page);
		out.flush();
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doRequest(req, resp);
	}
}
