/*
 * Renders an event macro page in the same menu-wrapped layout as the other event servlets. doPost
 * runs doAction first. A page is written only when doAction returns true and getContent then
 * yields non-null content; otherwise the response body is left untouched.
 */
package com.bradelor.bundle.event;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bradelor.utils.html.SimplePageBuilder;

public class MacroServlet extends HttpServlet 
{
	public static final String	ACTION_PARAM = "action";
	
	/**
	 * GET is handled like POST so links and form posts share one path.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// The session is obtained up front and passed to both helpers.
		HttpSession session = request.getSession();
		
		if (doAction(session, request))
		{
			response.setContentType("text/html");
			
			String content = getContent(session, request);
			if (content != null)
			{
				SimplePageBuilder builder = new SimplePageBuilder(request);
				builder.setTitle("Event Macros");
				EventUtil.addMenuItems(builder);
				builder.setContent(content);
				builder.build(request, response);
			}
		}
	}

	private String getContent(HttpSession session, HttpServletRequest request) 
	{
		return null;
	}

	private boolean doAction(HttpSession session, HttpServletRequest request) 
	{
		return false;
	}
}
