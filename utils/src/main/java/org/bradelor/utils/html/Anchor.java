/*
 * Builds an "a" element whose only child is either link text or an Img. The href is given as a
 * String or as an HRef, which is rendered through its toString. The constructors that take alt
 * chain to the two-argument ones and then add the alt attribute.
 */
package org.bradelor.utils.html;

/**
 * A link.
 */
public class Anchor
	extends Element
{
	public static final String A = "a";
	public static final String HREF_ATT = "href";
	public static final String ALT_ATT = "alt";
	public static final String TARGET_ATT = "target";

	public Anchor()
	{
		super(A);
	}

	public Anchor(String href, String text)
	{
		this();
		addChild(text);
		setHREF(href);
	}

	public Anchor(String href, Img img)
	{
		this();
		addChild(img);
		setHREF(href);
	}

	public Anchor(HRef href, String text)
	{
		this();
		addChild(text);
		setHREF(href.toString());
	}

	public Anchor(HRef href, Img img)
	{
		this();
		addChild(img);
		setHREF(href.toString());
	}

	public Anchor(HRef href, String text, String alt)
	{
		this(href, text);
		setAlt(alt);
	}

	public Anchor(HRef href, Img img, String alt)
	{
		this(href, img);
		setAlt(alt);
	}

	public Anchor(String href, String text, String alt)
	{
		this(href, text);
		setAlt(alt);
	}

	public Anchor(String href, Img img, String alt)
	{
		this(href, img);
		setAlt(alt);
	}

	public void setHREF(String href)
	{
		// Attributes are keyed by name, so calling this again replaces the earlier href.
		addAttribute(HREF_ATT, href);
	}

	public void setAlt(String alt)
	{
		addAttribute(ALT_ATT, alt);
	}

	public void setTarget(String target)
	{
		addAttribute(TARGET_ATT, target);
	}
}
