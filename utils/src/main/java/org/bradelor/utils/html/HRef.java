/*
 * Builds a URL string from a base url, query parameters and an optional fragment, rebuilding it on
 * every toString call.
 */
package org.bradelor.utils.html;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HRef
{
	public static final String QS = "?";
	public static final String AMP = "&amp;";
	public static final String EQ = "=";
	public static final String NAMELINK = "#";
	
	/**
	 * Because this is a HashMap, parameter order in the output is not fixed, and setting the same
	 * name twice keeps the last value.
	 */
	private Map m_queryParams = null;
	private String m_url = null;
	private String m_nameLink = null;
	
	public HRef(String url)
	{
		m_url = url;
		m_queryParams = new HashMap();
	}
	
	public void setQueryParam(String param, Object value)
	{
		m_queryParams.put(param, value);
	}
	
	public void setQueryParam(String param, int value)
	{
		m_queryParams.put(param, String.valueOf(value));
	}
	
	public void setNameLink(String link)
	{
		m_nameLink = link;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer(m_url);

		if(m_queryParams != null && m_queryParams.size() > 0)
			buff.append(QS);

		for (Iterator iter = m_queryParams.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry param = (Map.Entry)iter.next();
			// Keys and values are appended without URL encoding and joined with "&amp;" for use
			// inside HTML attributes. For example, a=1 and b=2 give "page?a=1&amp;b=2" or the
			// reverse order.
			buff.append(param.getKey()).append(EQ).append(param.getValue());

			if( iter.hasNext()) buff.append(AMP);
		}

		// The fragment always follows the query string, as in "page?a=1#top".
		if(m_nameLink != null)
		{
			buff.append(NAMELINK).append(m_nameLink);
		}		

		return buff.toString();
	}
}
