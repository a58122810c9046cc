/*
 * Holds menu groups keyed by group name, where a later group with the same name replaces an
 * earlier one. getMenus accepts either a String name or an array whose first element is the name.
 */
package org.bradelor.utils.html;

import java.util.HashMap;
import java.util.Map;

public class Menu
{
	private Map m_menus = null;
	
	public Menu()
	{
		m_menus = new HashMap();	
	}
	
	public void addMenuGroup(MenuGroup mg)
	{
		m_menus.put(mg.getGroupname(), mg);
	}
	
	public MenuGroup getMenus(Object group)
	{
		// An empty array, or any other argument type, looks up the key "", which returns null
		// unless a group was stored under that name.
		String grp = "";
		if( String.class.isAssignableFrom(group.getClass()))
			grp = (String)group;
		else if( Object[].class.isAssignableFrom(group.getClass()))
		{
			Object[] objs = (Object[])group;
			if( objs.length >= 1)
				grp = (String)objs[0];
		}
		
		return (MenuGroup)m_menus.get(grp);
	}
}
