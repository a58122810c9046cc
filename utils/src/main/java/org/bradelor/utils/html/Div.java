package org.bradelor.utils.html;

/**
 * Wraps a block of content to apply styling requirements
 */
public class Div
	extends Element
{
	public static final String DIV = "div";

	public static final int NO_HEIGHT = -1;
	public static final int NO_WIDTH = -1;

	public static final int CENTRE = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;
	public static final int TOP = 4;
	public static final int MIDDLE = 5;
	public static final int BOTTOM = 6;

	protected int m_height = NO_HEIGHT;
	protected int m_width = NO_WIDTH;

	public static final String STYLE = "style";
	public static final String ID_ATT = "id";

	/**
	 * Default constructor
	 */
	public Div()
	{
		super(DIV);
	}
	
	public Div(String styleClass)
	{
		super(DIV);
		setStyleClass(styleClass);
	}

	/**
	 * Adds a fixed height and width style
	 * 
	 * @param styleClass
	 * @param height
	 * @param width
	 */
	public Div(String styleClass, int height, int width)
	{
		super(DIV);
		setStyleClass(styleClass);
		m_height = height;
		m_width= width;
	}
	
	/**
	 * Define a div with a fixed height and width
	 * @param height
	 * @param width
	 */
	public Div(int height, int width)
	{
		super(DIV);
		m_height = height;
		m_width= width;
	}

	public void setId(String id)
	{
		addAttribute(ID_ATT, id);
	}
	/**
	 * Set the hight the div will be fixed (overrides any height style)
	 * @param height
	 */
	public void setHeight(int height)
	{
		m_height = height;
	}
	
	/**
	 * Set the width the div will be fixed (overrides any width style)
	 * @param width
	 */
	public void setWidth(int width)
	{
		m_width = width;
	}
	
	public void setHorizontalTextAlign(int align)
	{
		String style = getAttibuteValue(STYLE);
		if( style == null )
			style = new String();
		
		switch(align)
		{
			case CENTRE:
				style = new StringBuffer(style).append("; text-align: center").toString();
				break;
			case LEFT:
				style = new StringBuffer(style).append("; text-align: left").toString();
				break;
			case RIGHT:
				style = new StringBuffer(style).append("; text-align: right").toString();
				break;
		}
		
		addAttribute(STYLE, style);
	}
	
	/* (non-Javadoc)
	 * @see org.bradelor.utils.html.Element#toString(int)
	 */
	public String toString(int tabdepth)
	{
		String s = "";

		// only return div if there is content
		if( m_children.size() > 0 )
		{
			// the sizes are added to the style for this rendering only
			Object given = m_attributes.get(STYLE);
			if( m_height != NO_HEIGHT || m_width != NO_WIDTH )
			{
				String style = getAttibuteValue(STYLE);
				if( style == null )
					style = new String();
				
				StringBuffer heightStyle = new StringBuffer(style);
				if( m_height != NO_HEIGHT )
				{
					heightStyle.append("; overflow: auto; height:");
					heightStyle.append(m_height).append("px");
					
					addAttribute(STYLE, heightStyle.toString());
				}
				
				if( m_width != NO_WIDTH )
				{
					heightStyle.append("; width:");
					heightStyle.append(m_width).append("px");
					
					addAttribute(STYLE, heightStyle.toString());
				}
			}
			s = super.toString(tabdepth);
			if( given == null )
				m_attributes.remove(STYLE);
			else
				m_attributes.put(STYLE, given);
		}

		return s;
	}

	/* (non-Javadoc)
	 * @see org.bradelor.utils.html.Element#toString()
	 */
	public String toString()
	{
		return toString(0);
	}
}
