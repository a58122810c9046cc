/*
 * Builds an img element with src, alt and optional height and width attributes, where the numbers
 * are written as decimal strings. Calling a setter again replaces its earlier value, since
 * attributes are keyed by name.
 */
package org.bradelor.utils.html;

public class Img
	extends Element
{
	public static final String IMG = "img";
	public static final String SRC_ATT = "src";
	public static final String ALT_ATT = "alt";
	public static final String HEIGHT_ATT = "height";
	public static final String WIDTH_ATT = "width";
	
	public Img()
	{
		super(IMG);
	}
	
	public Img(String src, String alt)
	{
		this();
		setSrc(src);
		setAlt(alt);
	}
	
	public Img(String src, String alt, int height, int width)
	{
		this(src, alt);
		setHeight(height);
		setWidth(width);
	}
	
	public void setAlt(String alt)
	{
		addAttribute(ALT_ATT, alt);
	}
	
	public void setSrc(String src)
	{
		addAttribute(SRC_ATT, src);
	}

	public void setWidth(int width)
	{
		addAttribute(WIDTH_ATT, String.valueOf(width));
	}

	public void setHeight(int height)
	{
		addAttribute(HEIGHT_ATT, String.valueOf(height));
	}
}
