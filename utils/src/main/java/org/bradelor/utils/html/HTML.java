/*
 * Builds an html document with head and body elements created lazily on first access. addChild is
 * overridden to send content into the body, while head, body and a frameset are attached to the
 * root through super.addChild.
 */
package org.bradelor.utils.html;

public class HTML
	extends Element
{
	public static final String HTML = "html";
	public static final String HEAD = "head";
	public static final String BODY = "body";
	
	public static final String TITLE = "title";
	public static final String LINK = "link";
	public static final String REL = "rel";
	public static final String REL_VAL = "stylesheet";
	public static final String TYPE = "type";
	public static final String TYPE_VAL = "text/css";
	public static final String LINK_HREF = "href";

	private Element m_head = null;
	private Element m_body = null;
	
	public HTML()
	{
		super(HTML);
		getHead();
		getBody();
	}
	
	/**
	 * No body is created here; a later addChild would create one after the frameset.
	 */
	public HTML(Frameset frmset)
	{
		super(HTML);
		getHead();
		super.addChild(frmset);
	}
	
	public Element getHead()
	{
		if( m_head == null )
		{
			m_head = new Element(HEAD);
			super.addChild(m_head);
		}
		return m_head;
	}
	
	public Element getBody()
	{
		if( m_body == null )
		{
			m_body = new Element(BODY);
			super.addChild(m_body);
		}
		return m_body;
	}
	
	public void setTitle(String title)
	{
		Element head = getHead();
		// A title already in the head is reused; otherwise a new one is created.
		Element titleElem = head.getChild(TITLE);
		if( titleElem == null )
			titleElem = new Element(TITLE);
		
		titleElem.addChild(title);
		
		head.addChild(titleElem);
	}
	
	public void addStyleSheet(String stylePath)
	{
		Element head = getHead();
		Element link = new Element(LINK);
		link.addAttribute(REL, REL_VAL);
		link.addAttribute(TYPE, TYPE_VAL);
		link.addAttribute(LINK_HREF, stylePath);
		
		head.addChild(link);
	}
	
	/**
	 * Content goes into the body, which is created on demand if missing.
	 */
	public void addChild(Object elem)
	{
		getBody().addChild(elem);
	}	
}
