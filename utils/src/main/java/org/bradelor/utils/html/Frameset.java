/*
 * Builds a frameset element with optional cols and rows attributes and frame children, each
 * carrying a name and src. Children render in call order, so a noframes block appears wherever
 * setNoFramesText was called among the frames.
 */
package org.bradelor.utils.html;

public class Frameset
	extends Element
{
	public static final String FRAMESET = "frameset";
	public static final String FRAME = "frame";
	public static final String COLS_ATT = "cols";
	public static final String ROWS_ATT = "rows";
	public static final String SRC_ATT = "src";
	public static final String NAME_ATT = "name";
	public static final String NOFRAMES = "noframes";
	
	public Frameset()
	{
		super(FRAMESET);
	}
	
	public void setCols(String cols)
	{
		addAttribute(COLS_ATT, cols);
	}

	public void setRows(String rows)
	{
		addAttribute(ROWS_ATT, rows);
	}
	
	public void setNoFramesText(String text)
	{
		// Each call adds another noframes block rather than replacing the previous one.
		Element no = new Element(NOFRAMES);
		Body b = new Body();
		b.addChild(text);
		
		no.addChild(b);
		addChild(no);
	}
	
	public void addFrame(String name, String src)
	{
		addChild(new Frame(name, src));
	}
	
	public void addFrame(String name, HRef src)
	{
		addChild(new Frame(name, src));
	}
	
	
	private class Frame
		extends Element
	{
		public Frame(String name, String src)
		{
			super(FRAME);
			
			addAttribute(NAME_ATT, name);
			addAttribute(SRC_ATT, src);
		}
		public Frame(String name, HRef src)
		{
			super(FRAME);
			
			addAttribute(NAME_ATT, name);
			// The HRef is turned into its string form here, so later changes to it do not affect
			// this frame.
			addAttribute(SRC_ATT, src.toString());
		}
	}

}
