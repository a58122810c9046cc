/*
 * Bundles the request, response and session of one servlet call so page methods take them as one
 * argument; AbstractPageServlet builds one per request. The fields are set only in the
 * constructor.
 */
package org.bradelor.utils.html;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HTTPContext
{
	private HttpServletRequest m_request = null;
	private HttpServletResponse m_response = null;
	private HttpSession m_session = null;
	
	public HTTPContext(HttpServletRequest request, 
					   HttpServletResponse response, 
					   HttpSession session)
	{
		m_request = request;
		m_response = response;
		m_session = session;
	}

	/**
	 * @return Returns the m_request.
	 */
	public HttpServletRequest getRequest()
	{
		return m_request;
	}
	/**
	 * @return Returns the m_response.
	 */
	public HttpServletResponse getResponse()
	{
		return m_response;
	}
	/**
	 * @return Returns the m_session.
	 */
	public HttpSession getSession()
	{
		return m_session;
	}
}
