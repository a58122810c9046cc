/*
 * Holds one named block of an xAP message: the keyword from setKeyword and the name/value pairs in
 * this HashMap, where a repeated name replaces the earlier value. toString writes the keyword
 * line, an opening brace, one name=value line per entry in HashMap order, and a closing brace.
 */
package org.bradelor.utils.xap.parser;

import java.util.Iterator;
import java.util.Map;

public class XAPMessageBlock extends java.util.HashMap
{
	private static final String KEYVAL_SEP = "=";
	private static final String NEWLINE = "\n";
	private static final String BLOCK_START = "{" + NEWLINE;
	private static final String BLOCK_END = "}" + NEWLINE;

	private String m_keyword = null;

	public XAPMessageBlock()
	{
	}
	
	public void addValue(String key, String value)
	{
		put(key, value);
	}
	
	public String getValue(String key)
	{
		return (String)get(key);
	}
	
	public String getKeyword()
	{
		return m_keyword;
	}
	
	public void setKeyword(String keyword)
	{
		m_keyword = keyword;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(m_keyword).append(NEWLINE);
		buff.append(BLOCK_START);
		for (Iterator iter = entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String name = (String)entry.getKey();
			String val = (String)entry.getValue();
			buff.append(name).append(KEYVAL_SEP).append(val).append(XAPMessageBlock.NEWLINE);
		}
		buff.append(BLOCK_END);
		return buff.toString();
	}
}
