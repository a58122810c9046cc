package org.bradelor.utils.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuGroup
{
	private String m_title = null;
	private String m_groupname = null;
	private List m_items = null;
	
	/**
	 * @return Returns the groupname.
	 */
	public String getGroupname()
	{
		return m_groupname;
	}
	/**
	 * @param groupname The groupname to set.
	 */
	public void setGroupname(String groupname)
	{
		this.m_groupname = groupname;
	}
	/**
	 * @return Returns the items.
	 */
	public List getItems()
	{
		if( m_items != null )
			Collections.sort(m_items, MenuItem.MENU_ORDER_SORT);

		return m_items;
	}
	/**
	 * @param items The items to set.
	 */
	public void setItems(List items)
	{
		m_items = items;
	}
	
	public void addItem(MenuItem item)
	{
		if( m_items == null )
			m_items = new ArrayList();
		
		m_items.add(item);
	}
	/**
	 * @return Returns the title.
	 */
	public String getTitle()
	{
		return m_title;
	}
	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title)
	{
		this.m_title = title;
	}
	

}
