/*
 * Writes a "devices" skin set beside the shipped skins, with a skinfo.xml that gives four skins by
 * type, path and optional header or parameter rules. It makes that set the configured skin through
 * ConfUtil and reloads the skins, so each check can see which skin type HTMLUtil picks for a fake
 * request. After the class the property is removed and the skins are reloaded, so other classes
 * see the default skin again.
 */
package org.bradelor.bundle.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.bradelor.bundle.cm.ConfUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A skin set with a skin for each kind of client, chosen as the configured skin: each request
 * gets the skin its headers, parameters or session select.
 */
public class SkinSelectionTest {

	/**
	 * Type 1 has no rules. Type 2 matches a User-Agent holding PalmOS or a UA-OS header with any
	 * value ("*"). Type 3 matches the parameter tv=yes, and type 4 matches a User-Agent holding
	 * Mobile.
	 */
	private static final String SKINFO =
		"<skinfo><skins>\n"
		+ "<skin><type>1</type><path>/normal</path></skin>\n"
		+ "<skin><type>2</type><path>/pda</path><headers>"
		+ "<header><name>User-Agent</name><value>PalmOS</value></header>"
		+ "<header><name>UA-OS</name><value>*</value></header></headers></skin>\n"
		+ "<skin><type>3</type><path>/tv</path><parameters>"
		+ "<parameter><name>tv</name><value>yes</value></parameter></parameters></skin>\n"
		+ "<skin><type>4</type><path>/mobile</path><headers>"
		+ "<header><name>User-Agent</name><value>Mobile</value></header></headers></skin>\n"
		+ "</skins></skinfo>\n";

	@BeforeClass
	public static void chooseDeviceSkins() throws Exception {
		HtmlTestSupport.start();
		File dir = new File(HTMLService.SKINS_DIR, "devices");
		dir.mkdirs();
		// Written as ISO-8859-1 bytes; the text is plain ASCII.
		Files.write(new File(dir, "skinfo.xml").toPath(), SKINFO.getBytes("ISO-8859-1"));
		// the default skin's images are in use until the choice
		HTMLActivator.getHTMLService().getImagePath();
		// The property must be set before setupSkins(true) reloads, or the reload would pick up
		// the old skin set.
		ConfUtil.setProperty(HTMLActivator.HTML_PID, HTMLServiceImpl.PROP_SKIN_NAME, "devices");
		HTMLActivator.getHTMLService().setupSkins(true);
	}

	@AfterClass
	public static void backToTheDefaultSkin() {
		// Removing the property and reloading brings back the default skin for later classes.
		ConfUtil.removeProperty(HTMLActivator.HTML_PID, HTMLServiceImpl.PROP_SKIN_NAME);
		HTMLActivator.getHTMLService().setupSkins(true);
	}

	/**
	 * The type of the skin HTMLUtil chooses for this request.
	 */
	private static int type(HttpServletRequest req) {
		return HTMLUtil.getSkin(req).getType();
	}

	@Test
	public void configuredSkinIsRead() throws Exception {
		assertEquals(new File(HTMLService.SKINS_DIR, "devices").getCanonicalPath(),
				HTMLActivator.getHTMLService().getCurrentSkinPath());
		assertEquals("/normal", HTMLUtil.getSkin(HTMLService.HTML_NORMAL).getPath());
		assertEquals("/tv", HTMLUtil.getSkin(HTMLService.HTML_TV).getPath());
		// The image path is "/skin", then the chosen skin's path, then "/images/".
		assertEquals("/skin/normal/images/", HTMLActivator.getHTMLService().getImagePath());
	}

	@Test
	public void desktopBrowserGetsTheNormalSkin() {
		HttpServletRequest req = HtmlTestSupport.request("Mozilla/5.0 (X11; Linux x86_64) Firefox/128.0");
		assertEquals(HTMLService.HTML_NORMAL, type(req));
		assertEquals("/skin/normal/images/", HTMLUtil.getImagePath(req));
		// A desktop agent matches none of the mobile, PDA or TV rules.
		assertFalse(HTMLUtil.isMobile(req) || HTMLUtil.isPDA(req) || HTMLUtil.isTV(req));
	}

	@Test
	public void mobileUserAgentGetsTheMobileSkin() {
		HttpServletRequest req = HtmlTestSupport.request("Mozilla/5.0 (Linux; Android 14) Mobile Safari/537.36");
		assertEquals(HTMLService.HTML_MOBILE, type(req));
		assertEquals("/skin/mobile/images/", HTMLUtil.getImagePath(req));
	}

	@Test
	public void pdaByUserAgentOrByAnyValueOfItsHeader() {
		// Matched because the User-Agent contains "PalmOS".
		assertEquals(HTMLService.HTML_PDA, type(HtmlTestSupport.request("Mozilla/4.0 (PalmOS; Blazer 4.5)")));
		Map headers = new HashMap();
		headers.put("UA-OS", "anything");
		// No User-Agent at all; the UA-OS header with any value is enough.
		assertEquals(HTMLService.HTML_PDA, type(HtmlTestSupport.request(headers, new HashMap(), new HashMap())));
	}

	@Test
	public void mobileWinsOverPda() {
		// An agent that matches both rules gets the mobile skin.
		assertEquals(HTMLService.HTML_MOBILE, type(HtmlTestSupport.request("PalmOS Mobile")));
	}

	@Test
	public void tvByParameterOrBySessionFlag() {
		Map params = new HashMap();
		// "YES" still matches the rule's "yes", so the value comparison ignores case.
		params.put("tv", "YES");
		assertEquals(HTMLService.HTML_TV, type(HtmlTestSupport.request(new HashMap(), params, new HashMap())));
		Map session = new HashMap();
		// any Boolean in the session counts, even FALSE
		session.put(HTMLService.TAG_IS_TV, Boolean.FALSE);
		assertEquals(HTMLService.HTML_TV, type(HtmlTestSupport.request(new HashMap(), new HashMap(), session)));
	}

	@Test
	public void mobileContentTypeFollowsTheAcceptHeader() {
		Map headers = new HashMap();
		headers.put("User-Agent", "Mobile");
		// The mobile agent gets the WAP XHTML type from this Accept list; after the agent changes
		// to Firefox the same response's Content-Type is overwritten with text/html.
		headers.put("Accept", "application/xhtml+xml,application/vnd.wap.xhtml+xml;q=0.5");
		HtmlTestSupport.Response resp = new HtmlTestSupport.Response();
		HTMLUtil.setContentType(HtmlTestSupport.request(headers, new HashMap(), new HashMap()), resp.response);
		assertEquals("application/vnd.wap.xhtml+xml", resp.headers.get("Content-Type"));

		headers.put("User-Agent", "Firefox");
		HTMLUtil.setContentType(HtmlTestSupport.request(headers, new HashMap(), new HashMap()), resp.response);
		assertEquals("text/html", resp.headers.get("Content-Type"));
	}

	@Test
	public void remoteAccessByHeaderPresence() {
		Map headers = new HashMap();
		assertFalse(HTMLUtil.isRemoteAccess(HtmlTestSupport.request(headers, new HashMap(), new HashMap())));
		// Only the header's presence counts; an empty value is enough.
		headers.put(HTMLServiceImpl.PARAM_REMOTE_ACCESS, "");
		assertTrue(HTMLUtil.isRemoteAccess(HtmlTestSupport.request(headers, new HashMap(), new HashMap())));
	}
}
