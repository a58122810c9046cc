package org.bradelor.utils.html;

public class Header
	extends Element
{
	public static final String H = "h";
	
	/**
	 * Constructor. Creates a header of the given level
	 * @param level
	 */
	public Header(int level)
	{
		super(new StringBuffer(H).append(level).toString());
	}
	/**
	 * @param level
	 * @param text
	 */
	public Header(int level, String text)
	{
		this(level);
		addChild(text);
	}
	
	public Header(int level, String text, String styleClass)
	{
		this(level, text);
		setStyleClass(styleClass);
	}
}
