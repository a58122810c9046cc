/*
 * Handles a WebMacro request by putting the menus, script list and title into the context, then
 * running an optional action chosen by the "action" request parameter. It then picks a skin
 * directory, loads the page template from it and stores the subclass's rendered content under the
 * content variable. Subclasses supply the title, scripts, alias, action handling and content, and
 * the action's result is handed to getContent. Any exception in the action, the template lookup or
 * the content rendering switches the view to the error template, with the message stored under
 * "error".
 */
package org.bradelor.utils.html;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.bundle.html.MenuService;
import org.bradelor.utils.html.skin.Skin;
import org.webmacro.Template;
import org.webmacro.servlet.HandlerException;
import org.webmacro.servlet.WMServlet;
import org.webmacro.servlet.WebContext;

public abstract class AbstractPageServlet
	extends WMServlet
	implements TemplateConstants
{
	public static final String ACTION_PARAM = "action";

	/**
	 * Kept per servlet instance and reused on every request. Groups are keyed by name in Menu, so
	 * re-adding the site group replaces it rather than duplicating it.
	 */
	protected Menu m_menu = new Menu();

	protected abstract String getTitle();


	protected abstract String getContent(HTTPContext httpcontext, Object actionResult)
		throws IOException;

	protected abstract Object doAction(HTTPContext context, String action)
		throws IOException;

	private Menu getMenuObjects()
	{
		MenuService service = MenuService.getInstance();
		List siteItems = service.getSiteWideMenuItems();
		// When the service returns null, no site group is added, and one added on an earlier
		// request stays in m_menu.
		if( siteItems != null )
		{
			MenuGroup mg = new MenuGroup();
			mg.setGroupname(VARIABLE_MENU_SITE);
			mg.setItems(siteItems);
			m_menu.addMenuGroup(mg);
		}

		return m_menu;
	}

	protected void addMenuGroup(MenuGroup mg)
	{
		m_menu.addMenuGroup(mg);
	}

	public abstract String[] getScripts();

	public abstract String getAlias();

	/* (non-Javadoc)
	 * @see org.webmacro.servlet.WebHandler#handle(org.webmacro.servlet.WebContext)
	 */
	public Template handle(WebContext context) throws HandlerException
	{
		context.put(VARIABLE_MENUS, getMenuObjects());
		context.put(VARIABLE_SCRIPTS, getScripts());
		context.put(VARIABLE_TITLE, getTitle());

		HttpServletRequest request = context.getRequest();
		HTTPContext httpcontext = 
			new HTTPContext(request, context.getResponse(), context.getSession());

		Template view = null;
		try
		{
			// This is null when the request has no action parameter, and getContent receives that
			// null.
			Object action = doAction(httpcontext);

			// With no skin, the template path becomes "/" plus TEMPLATE_PAGE and the base path is
			// just "/skin".
			String dirpath = "";
			String urlalias = "";

			Skin skin = HTMLUtil.getSkin(request);
			if( skin != null )
			{
				dirpath = skin.getPhysicalDir();
				urlalias = skin.getPath();
			}

			context.put(VARIABLE_BASPATH,
				new StringBuffer("/skin").append(urlalias).toString());
			// The template is resolved before the content is built, so a failing lookup skips
			// getContent and goes straight to the error template.
			view = getTemplate(dirpath + "/" + TEMPLATE_PAGE);
			context.put(VARIABLE_CONTENT, getContent(httpcontext, action));
		}
		catch(Exception e)
		{
			context.put("error", e.getMessage());
			view = getErrorTemplate();
		}

		return view;
	}

	private Object doAction(HTTPContext context)
		throws IOException
	{
		HttpServletRequest request = context.getRequest();
		String actionStr = request.getParameter(ACTION_PARAM);
		if( actionStr != null )
			return doAction(context, actionStr);
		else
			return null;
	}
}
