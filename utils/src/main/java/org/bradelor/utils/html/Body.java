/*
 * Empty "body" element; Frameset wraps its no-frames text in one.
 */
package org.bradelor.utils.html;

public class Body
	extends Element
{
	public static final String BODY = "body";

	public Body()
	{
		super(BODY);
	}
}
