package org.bradelor.bundle.html;

import java.util.ArrayList;
import java.util.List;

import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.MenuItem;

/** Hold menu items that a particular module would like to register so that they
 * are added to the site-wide links on any web-page.
 * Only one menu service should ever be instantiated - and that is held by the MenuService
 * class itself.
 */
public class MenuService {

	/**
	 * Items stay in insertion order. The order value is stored in each MenuItem and not used to
	 * sort here.
	 */
	private List m_sitemenus = null;
	
	private static MenuService m_instance = null;
	
	private MenuService() {
		m_sitemenus = new ArrayList();
	}

	/** Get the instance of the MenuService.
	 * @return the instance of the MenuService.
	 */
	public static synchronized MenuService getInstance() {
		if (m_instance == null) {
			m_instance = new MenuService();
		}

		return m_instance;
	}

	/** Add a menu item to the site-wide menus.
	 * These will be output on any web-page with a menuing system.
	 * @param order the order of the menu item.
	 * @param a the anchor item that forms a link for the menu.
	 */
	public void addSiteWideMenuItem(int order, Anchor a) {
		m_sitemenus.add(new MenuItem(order, a));
	}
	
	/** Return a list of site wide menu items ready to output.
	 * @return the list of the site-wide menu items.
	 */
	public List getSiteWideMenuItems() {
		// This is the live list, not a copy, so additions and clearSiteWideMenus are visible to
		// every holder.
		return m_sitemenus;
	}
	
	/** Clear the entire list of site-wide menus.
	 */
	public void clearSiteWideMenus() {
		m_sitemenus.clear();
	}
}
