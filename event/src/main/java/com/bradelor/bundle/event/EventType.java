package com.bradelor.bundle.event;

/**
 * This class represents a particular event type
 */
public class EventType
{
	// Members
	private int m_id = -1;
	private String m_typeName = null;

	public EventType(){}

	/**
	 * Constructs an event type with the identifier and type name
	 * @param id Identifier of the event type
	 * @param name The name of the event type
	 */
	public EventType( int id, String name )
	{
		m_id = id;
		m_typeName = name;
	}

	/**
	 * Returns the id of the event type
	 * @return the m_id
	 */
	public int getId()
	{
		return m_id;
	}

	/**
	 * Sets the id of the event type
	 * @param id the m_id to set
	 */
	public void setId( int id )
	{
		this.m_id = id;
	}

	/**
	 * Returns the type name of the event
	 * @return the m_typeName
	 */
	public String getTypeName()
	{
		return m_typeName;
	}

	/**
	 * Sets the type name of the event type
	 * @param typeName the m_typeName to set
	 */
	public void setTypeName(String typeName)
	{
		this.m_typeName = typeName;
	}
}
