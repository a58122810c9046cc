package com.bradelor.bundle.event;

import java.util.ArrayList;
import java.util.List;

import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.HRef;
import org.bradelor.utils.html.MenuGroup;
import org.bradelor.utils.html.MenuItem;
import org.bradelor.utils.html.SimplePageBuilder;
import org.bradelor.utils.html.TemplateConstants;

/**
 * Class with common utility methods
 *
 */
public class EventUtil implements TemplateConstants
{
	/**
	 * Utility method for adding menu items
	 * @param builder the page builder the event menu is added to
	 */
	public static void addMenuItems(SimplePageBuilder builder)
	{
		List items = new ArrayList();
		items.add(new MenuItem(0, new Anchor("/event", "View Events")));
		
		HRef ref = new HRef("/eventadd");
		ref.setQueryParam("evtid", String.valueOf(-1));
		items.add(new MenuItem(1, new Anchor(ref, "Add Event")));
		
		items.add(new MenuItem(2, new Anchor("/eventtypes", "View Types")));
		
		MenuGroup mg = new MenuGroup();
		mg.setTitle("Events");
		mg.setGroupname("main");
		mg.setItems(items);
		builder.addMenuGroup(mg);
	}
}
