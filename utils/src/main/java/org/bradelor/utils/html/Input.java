/*
 * Builds a form input element, storing name, type, value and flags as attributes. The protected
 * constructor uses the given string as the tag name for subclasses that render another tag. The
 * boolean flags are stored with a null value, which renders as an empty attribute, for example
 * disabled="".
 */
package org.bradelor.utils.html;

/**
 * An input element of a form
 */
public class Input
	extends Element
{
	public static final String INPUT = "input";

	public static final String TYPE_ATT = "type";
	public static final String NAME_ATT = "name";
	public static final String VALUE_ATT = "value";
	public static final String TEXT = "text";
	public static final String CHECKBOX = "checkbox";
	public static final String HIDDEN = "hidden";
	public static final String PASSWORD = "password";
	public static final String RADIO = "radio";
	public static final String SUBMIT = "submit";
	public static final String RESET = "reset";
	public static final String FILE = "file";
	public static final String IMAGE = "image";
	public static final String BUTTON = "button";
	public static final String DISABLED_ATT = "disabled";
	public static final String CHECKED_ATT = "checked";
	public static final String READONLY_ATT = "readonly";
	public static final String SIZE_ATT = "size";
	public static final String MAXLENGTH_ATT = "maxlength";
	public static final String SRC_ATT = "src";

	public static final String CHECKBOX_TRUE = "true";
	public static final String CHECKBOX_ON = "on";
	public static final String CHECKBOX_OFF = "off";
	public static final String CHECKBOX_YES = "yes";

	/**
	 * Constructor. Creates a new instance of Input
	 * 
	 * @param subType
	 */
	protected Input(String subType)
	{
		// Only the tag name is set here; no name or type attribute is added.
		super(subType);
	}
	
	/**
	 * Constructor. Creates a new instance of Input
	 * 
	 * @param name
	 * @param type
	 * @param value
	 */
	public Input(String name, String type, String value)
	{
		// Both three-argument constructors chain to the two-argument one and then set the value.
		this(name, type);
		setValue(value);
	}

	/**
	 * Constructor. Creates a new instance of Input
	 * 
	 * @param name
	 * @param type
	 * @param value
	 */
	public Input(String name, String type, int value)
	{
		this(name, type);
		setValue(value);
	}

	/**
	 * Constructor. Creates a new instance of Input
	 * 
	 * @param name
	 * @param type
	 */
	public Input(String name, String type)
	{
		super(INPUT);
		setName(name);
		setType(type);
	}

	public void setDisabled(boolean isDisabled)
	{
		// Passing false does nothing, so it cannot remove a flag set earlier. The same holds for
		// setChecked and setReadonly.
		if (isDisabled)
			addAttribute(DISABLED_ATT, null);
	}

	public void setChecked(boolean isChecked)
	{
		if (isChecked)
			addAttribute(CHECKED_ATT, null);
	}

	public void setReadonly(boolean isReadonly)
	{
		if (isReadonly)
			addAttribute(READONLY_ATT, null);
	}

	public void setName(String name)
	{
		addAttribute(NAME_ATT, name);
	}

	public String getName()
	{
		return getAttibuteValue(NAME_ATT);
	}

	public void setValue(String value)
	{
		// A null value is skipped, so no value attribute is added and any earlier value stays.
		if( value != null )
			addAttribute(VALUE_ATT, value);
	}

	public void setValue(int value)
	{
		addAttribute(VALUE_ATT, String.valueOf(value));
	}

	public void setType(String type)
	{
		addAttribute(TYPE_ATT, type);
	}

	public void setSize(int size)
	{
		addAttribute(SIZE_ATT, String.valueOf(size));
	}

	public void setMaxlength(int max)
	{
		addAttribute(MAXLENGTH_ATT, String.valueOf(max));
	}
	
	public void setSource(String src)
	{
		addAttribute(SRC_ATT, src);
	}
	
	/**
	 * The match ignores case: "TRUE", "On" and "yes" give true, while "off" or anything else gives
	 * false. The value must not be null.
	 */
	public static boolean checkboxValue(String value)
	{
		if( value.equalsIgnoreCase(CHECKBOX_TRUE)
				|| 	value.equalsIgnoreCase(CHECKBOX_ON)
				|| 	value.equalsIgnoreCase(CHECKBOX_YES) )
			return true;
		return false;
	}
}
