/*
 * Renders pages in the shipped default skin through the HTML service started by HtmlTestSupport.
 * DevicesPage is an AbstractPageServlet with its own menu, scripts, content and action, served by
 * calling service with a fake request and a response that records the body and Content-Type. A
 * SimplePageBuilder page is built the same way. Each page is expected to hold the site-wide Home
 * link added before the class runs. A last check looks up the skin alias in the fake HttpService's
 * record of registrations and resolves each image the service's icons and bars point to.
 */
package org.bradelor.bundle.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.bradelor.utils.html.AbstractPageServlet;
import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.MenuGroup;
import org.bradelor.utils.html.MenuItem;
import org.bradelor.utils.html.SimplePageBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.http.HttpContext;

/**
 * Pages rendered in the shipped default skin through the HTML service: by an AbstractPageServlet
 * and by a SimplePageBuilder.
 */
public class PageRenderingTest {

	/** A page of a part, with its own "main" menu. */
	static class DevicesPage extends AbstractPageServlet {
		/**
		 * When set, getContent throws an IOException with this message, so the error page can be
		 * checked.
		 */
		String failWith = null;

		DevicesPage() {
			MenuGroup mg = new MenuGroup();
			mg.setTitle("Device Manager");
			mg.setGroupname(VARIABLE_MENU_MAIN);
			// Added with order 2 before order 1; the rendered menu must list order 1 first.
			mg.addItem(new MenuItem(2, new Anchor("/adddevice", "Add Device")));
			mg.addItem(new MenuItem(1, new Anchor("/viewdevices", "View Devices")));
			addMenuGroup(mg);
		}

		protected String getTitle() {
			return "Devices";
		}

		protected String getContent(HTTPContext context, Object actionResult) throws IOException {
			if (failWith != null) {
				throw new IOException(failWith);
			}
			// The raw '&' checks that content is written as given, and the action result is shown
			// only when an action ran.
			return "<table class=\"box\"><tr><td>Lamp & Hall</td></tr></table>"
				+ (actionResult == null ? "" : "<p>done: " + actionResult + "</p>");
		}

		/**
		 * With the action "2" and the name parameter "lamp", this gives "2 lamp", which the
		 * content shows as "<p>done: 2 lamp</p>".
		 */
		protected Object doAction(HTTPContext context, String action) {
			return action + " " + context.getRequest().getParameter("name");
		}

		public String[] getScripts() {
			return new String[] {"/devscripts/floorplan.js"};
		}

		public String getAlias() {
			return "/viewdevices";
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		HtmlTestSupport.start();
		// Kept in the MenuService singleton, so clearMenus removes it after the class and other
		// test classes don't inherit it.
		MenuService.getInstance().addSiteWideMenuItem(1, new Anchor("/", "Home"));
	}

	@AfterClass
	public static void clearMenus() {
		MenuService.getInstance().clearSiteWideMenus();
	}

	/**
	 * Serves the page into a recording response and requires text/html before returning the
	 * written body.
	 */
	private static String get(AbstractPageServlet page, HttpServletRequest req) throws Exception {
		HtmlTestSupport.Response resp = new HtmlTestSupport.Response();
		page.service(req, resp.response);
		assertEquals("text/html", resp.headers.get("Content-Type"));
		return resp.text();
	}

	@Test
	public void servletPageHasTitleMenusAndContent() throws Exception {
		String html = get(new DevicesPage(), HtmlTestSupport.request("Firefox"));
		assertTrue(html, html.contains("<title>Devices</title>"));
		assertTrue(html, html.contains("href=\"/skin/default/style.css\""));
		assertTrue(html, html.contains("<script type=\"text/javascript\" src=\"/devscripts/floorplan.js\"></script>"));
		assertTrue(html, html.contains("<a href=\"/\">Home</a>"));
		assertTrue(html, html.contains("<h2>Device Manager</h2>"));
		// the part's menu is in its order, not the order it was added in
		int view = html.indexOf("<a href=\"/viewdevices\">View Devices</a>");
		int add = html.indexOf("<a href=\"/adddevice\">Add Device</a>");
		assertTrue(html, view > 0 && add > view);
		// the content is not escaped
		assertTrue(html, html.contains("<table class=\"box\"><tr><td>Lamp & Hall</td></tr></table>"));
		assertFalse(html, html.contains("done:"));
	}

	@Test
	public void actionParameterRunsTheAction() throws Exception {
		Map params = new HashMap();
		params.put(AbstractPageServlet.ACTION_PARAM, "2");
		params.put("name", "lamp");
		// No headers at all, only the action and name parameters.
		String html = get(new DevicesPage(), HtmlTestSupport.request(new HashMap(), params, new HashMap()));
		assertTrue(html, html.contains("<p>done: 2 lamp</p>"));
	}

	@Test
	public void failingContentGivesTheErrorPage() throws Exception {
		DevicesPage page = new DevicesPage();
		page.failWith = "No such device";
		String html = get(page, HtmlTestSupport.request("Firefox"));
		// The error page shows the exception's message but not the page's menu.
		assertTrue(html, html.contains("No such device"));
		assertFalse(html, html.contains("View Devices"));
	}

	@Test
	public void everyClientGetsTheOnlyShippedSkin() throws Exception {
		// A user agent holding Android, Mobile and PalmOS still gets the default skin's title and
		// stylesheet.
		String html = get(new DevicesPage(), HtmlTestSupport.request("Mozilla/5.0 (Android) Mobile PalmOS"));
		assertTrue(html, html.contains("<title>Devices</title>"));
		assertTrue(html, html.contains("href=\"/skin/default/style.css\""));
	}

	@Test
	public void builtPageHasTitleMenusAndContent() throws Exception {
		HttpServletRequest req = HtmlTestSupport.request("Firefox");
		SimplePageBuilder builder = new SimplePageBuilder(req);
		builder.setTitle("Events");
		builder.setContent("<div id=\"events\">No events yet</div>");
		MenuGroup mg = new MenuGroup();
		mg.setTitle("Events");
		mg.setGroupname("main");
		mg.addItem(new MenuItem(1, new Anchor("/events", "View Events")));
		builder.addMenuGroup(mg);
		HtmlTestSupport.Response resp = new HtmlTestSupport.Response();
		// no error markup once the page is written
		assertNull(builder.build(req, resp.response));
		String html = resp.text();
		assertTrue(html, html.contains("<title>Events</title>"));
		assertTrue(html, html.contains("<a href=\"/\">Home</a>"));
		assertTrue(html, html.contains("<a href=\"/events\">View Events</a>"));
		assertTrue(html, html.contains("<div id=\"events\">No events yet</div>"));
		// no scripts were set
		assertFalse(html, html.contains("<script"));
	}

	@Test
	public void imagesTheCodeAsksForAreServedUnderTheSkinAlias() throws Exception {
		// The fake HttpService records alias -> {resource name, HttpContext}; for the skin alias
		// the name is the canonical path of the default skin folder.
		Object[] reg = (Object[]) HtmlTestSupport.registered.get(HTMLService.SKIN_ALIAS);
		assertNotNull(reg);
		String base = (String) reg[0];
		assertEquals(new File(HTMLService.SKINS_DIR, "default").getCanonicalPath(), base);
		HttpContext ctx = (HttpContext) reg[1];

		HTMLService svc = HTMLActivator.getHTMLService();
		// The markup of both icons and both bars, joined so every image source can be collected in
		// one pass.
		String imgs = svc.getErrorIcon().toString() + svc.getRemoveIcon()
			+ svc.getTVBar("Red", "Green", "Yellow", "Blue") + svc.getTVLRBar("Back", "On");
		// Captures the path after "/skin" in each src, which is resolved against the folder
		// through the registered HttpContext.
		Matcher m = Pattern.compile("src=\"/skin([^\"]*)\"").matcher(imgs);
		int count = 0;
		while (m.find()) {
			assertNotNull(m.group(1), ctx.getResource(base + m.group(1)));
			count++;
		}
		// Eight image sources across the combined markup, each of which resolved.
		assertEquals(8, count);
		assertNotNull(ctx.getResource(base + "/default/style.css"));
		// A file that isn't there resolves to null, which shows the non-null results above are
		// real files.
		assertEquals(null, ctx.getResource(base + "/default/images/none.gif"));
	}
}
