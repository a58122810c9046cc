package org.bradelor.utils.html;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base element class.
 * Handles children and attributes
 * and prints to string.
 */
public class Element implements Component
{
	public static final String TAG_OPEN = "<";
	public static final String TAG_END = ">";
	public static final String TAG_EMPTY_END = "/>";
	public static final String TAG_CLOSE = "</";
	public static final String CLASS = "class";
	public static final String QUOTE = "\"";
	public static final String EQUALS = "=";
	public static final String SPACE = " ";

	public static final String CR = "\r\n";
	public static final String TAB = "\t";
	
	protected String m_name = null;
	protected String m_styleClass = null;
	protected List m_children = null;
	protected Map m_attributes = null;

	/**
	 * Constructor. 
	 * @param name The tag name of the element
	 */
	protected Element(String name)
	{
		m_name = name;
		m_children = new ArrayList();
		m_attributes = new HashMap();
	}

	/**
	 * Gets the element/class associated with this element
	 * @return The style class name
	 */
	public String getStyleClass()
	{
		return getAttibuteValue(CLASS);
	}

	/**
	 * Associates a class with the element
	 * @param classVal The style class name
	 */
	public void setStyleClass(String classVal)
	{
		addAttribute(CLASS, classVal);
	}

	/**
	 * Add any object as a child. The object will be "toString"ed
	 * 
	 * @param elem The child object
	 */
	public void addChild(Object elem)
	{
		// any object will be added as a child. The toString method
		// will be used
		m_children.add(elem);
	}
	
	/**
	 * Gets the first child found by the given name.
	 * Returns null if no child of the given name is found
	 * 
	 * @param name The name of the child
	 * @return The Element
	 */
	public Element getChild(String name)
	{
		for (Iterator iter = m_children.iterator(); iter.hasNext();)
		{
			Object element = iter.next();
			if( Element.class.isAssignableFrom(element.getClass()))
			{			
				Element el = (Element)element;
				if( el.m_name.equalsIgnoreCase(name) )
					return el;
			}
		}

		return null;
	}

	/**
	 * Adds an attribute to the element.
	 * 
	 * @param name The name of the attribute
	 * @param value The value of the attribute
	 */
	public void addAttribute(String name, String value)
	{
		m_attributes.put(name, new Attribute(name, value));
	}

	/**
	 * Gets the attributes associated with this element
	 * @return The attributes
	 */
	public Set getAttributes()
	{
		return m_attributes.keySet();
	}
	
	/**
	 * Get the value for the given attribute
	 * @param attrib The attribute name
	 * @return The value of the attribute or null
	 */
	public String getAttibuteValue(String attrib)
	{
		Attribute att = (Attribute)m_attributes.get(attrib);
		if( att != null )
			return att.getValue();
		else
			return null;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return toString(0);
	}
	
	public String toString(int tabdepth)
	{
		StringBuffer buff = new StringBuffer();

		// set the tabs
		for (int i = 0; i < tabdepth; i++)
		{
			buff.append(TAB);
		}
		
		// set the name
		buff.append(TAG_OPEN).append(m_name);

		// add spaces if we have any attributes
		if( m_attributes.size() > 0 )
			buff.append(SPACE);

		// add the attributes
		Collection atts = m_attributes.values();
		for (Iterator iter = atts.iterator(); iter.hasNext();)
		{
			Attribute att = (Attribute) iter.next();
			buff.append(att.toString());
			if( iter.hasNext() )
				buff.append(SPACE);
		}

		// add the children
		if( m_children.size() != 0 )
		{
			buff.append(TAG_END);
		
			for (Iterator iter = m_children.iterator(); iter.hasNext();)
			{
				Object element = iter.next();
				if( element != null )
				{
					if( Element.class.isAssignableFrom(element.getClass()))
					{
						buff.append(CR).append(((Element)element).toString(
							tabdepth + 1));

						for (int i = 0; i < tabdepth; i++)
						{
							buff.append(TAB);
						}
					}
					else
						buff.append(element.toString());
				}
			}

			buff.append(TAG_CLOSE).append(m_name).append(TAG_END);
		}
		else
			buff.append(TAG_EMPTY_END);

		buff.append(CR);

		return buff.toString();
	}

	private static String encodeAttributeValue(String value)
	{
		StringBuffer buff = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '"':
					buff.append("&quot;");
					break;
				case '<':
					buff.append("&lt;");
					break;
				case '>':
					buff.append("&gt;");
					break;
				default:
					buff.append(c);
			}
		}
		return buff.toString();
	}

	private class Attribute
	{
		private String m_name = null;
		private String m_value = null;

		/**
		 * Constructor. Creates a new instance of Attribute
		 * @param name
		 * @param value
		 */
		public Attribute(String name, String value)
		{
			m_name = name;
			m_value = value;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			StringBuffer buff = new StringBuffer(m_name);
			buff.append(EQUALS).append(QUOTE);
			if( m_value != null )
				buff.append(encodeAttributeValue(m_value));
			
			buff.append(QUOTE);

			return buff.toString();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj)
		{
			if( Attribute.class.isAssignableFrom(obj.getClass()) )
			{
				Attribute compObj = (Attribute)obj;
				if( compObj != null )
				{
					if( compObj.getName().equalsIgnoreCase(m_name) )
						return true;
				}
			}
			return super.equals(obj);
		}

		/**
		 * @return Returns the name.
		 */
		public String getName()
		{
			return m_name;
		}

		/**
		 * @return Returns the value.
		 */
		public String getValue()
		{
			return m_value;
		}

		/**
		 * @param string The name to set.
		 */
		public void setName(String string)
		{
			m_name = string;
		}

		/**
		 * @param string The value to set.
		 */
		public void setValue(String string)
		{
			m_value = string;
		}

	}
}
