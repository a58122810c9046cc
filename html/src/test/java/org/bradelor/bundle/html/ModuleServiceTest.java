/*
 * Drives ModuleService against the database and framework that HtmlTestSupport starts once. Before
 * each check a ClockModule is registered as an HTMLModule service, and it is unregistered
 * afterwards. Entries are added, listed by group, updated, read back and removed in the MODULES
 * table. Their content comes from the registered module whose name matches the entry's module
 * name, called with the entry's parameters and the skin given.
 */
package org.bradelor.bundle.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bradelor.utils.html.Select;
import org.bradelor.utils.html.skin.Skin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Module entries kept in the MODULES table and shown through the HTMLModule registered under
 * their name.
 */
public class ModuleServiceTest {

	/** Shows the parameters it is given. */
	static class ClockModule implements HTMLModule {
		/**
		 * Keeps the arguments of the last getHTML call, so the checks can see the service passed
		 * the entry's parameters and the same skin object on.
		 */
		Map lastParams = null;
		Skin lastSkin = null;

		public String getHTML(Map parameters, Skin skin) {
			lastParams = parameters;
			lastSkin = skin;
			return "<div class=\"clock\">" + parameters.get("zone") + "</div>";
		}

		public String getName() {
			return "Clock";
		}
	}

	private final ClockModule clock = new ClockModule();
	private ServiceRegistration reg;
	// a group of its own each run: the table stays in the working folder between runs
	private final String group = "home-" + System.nanoTime();
	/**
	 * The same service instance serves every check.
	 */
	private final ModuleService svc = ModuleService.getInstance();

	@Before
	public void register() throws Exception {
		BundleContext context = HtmlTestSupport.start();
		reg = context.registerService(HTMLModule.class.getName(), clock, null);
	}

	@After
	public void unregister() {
		reg.unregister();
	}

	private static Map params(String zone) {
		Map p = new HashMap();
		p.put("zone", zone);
		// This value holds both '|' and '&', so reading entries back also checks the URL-encoded
		// parameter text that ModuleEntry stores.
		p.put("format", "HH:mm | 24h & more");
		return p;
	}

	@Test
	public void addListUpdateShowAndRemove() {
		// Added with orders 2 and then 1, so listing by order puts this entry second.
		svc.addModuleEntry(group, "Clock", params("Europe/London"), 2);
		svc.addModuleEntry(group, "Weather", new HashMap(), 1);

		List entries = svc.getModuleEntries(group);
		assertEquals(2, entries.size());
		// in their order, not the order they were added in
		assertEquals("Weather", ((ModuleEntry) entries.get(0)).getModuleName());
		ModuleEntry ent = (ModuleEntry) entries.get(1);
		assertEquals("Clock", ent.getModuleName());
		assertEquals(group, ent.getGroup());
		assertEquals(params("Europe/London"), ent.getParams());

		Skin skin = HTMLUtil.getSkin(HTMLService.HTML_NORMAL);
		assertEquals("<div class=\"clock\">Europe/London</div>", svc.getModuleContent(ent, skin));
		assertEquals(params("Europe/London"), clock.lastParams);
		assertSame(skin, clock.lastSkin);

		ent.setParams(params("Asia/Tokyo"));
		ent.setOrder(0);
		svc.updateModuleEntry(ent);
		// Read back by id to confirm the update reached the table; with order 0 it now lists
		// first.
		ModuleEntry again = svc.getModuleEntry(ent.getId());
		assertEquals(0, again.getOrder());
		assertEquals("<div class=\"clock\">Asia/Tokyo</div>", svc.getModuleContent(again, skin));
		assertEquals("Clock", ((ModuleEntry) svc.getModuleEntries(group).get(0)).getModuleName());

		svc.removeModuleEntry(ent.getId());
		assertNull(svc.getModuleEntry(ent.getId()));
		assertEquals(1, svc.getModuleEntries(group).size());
		// Also removes the other entry, which leaves the group empty.
		svc.removeModuleEntry(((ModuleEntry) svc.getModuleEntries(group).get(0)).getId());
		assertTrue(svc.getModuleEntries(group).isEmpty());
	}

	@Test
	public void entryWithoutARegisteredModuleShowsNothing() {
		ModuleEntry ent = new ModuleEntry();
		ent.setModuleName("Weather");
		// No module named Weather is registered, so there is no content, and no skin is needed.
		assertNull(svc.getModuleContent(ent, null));
	}

	@Test
	public void registeredModulesAreOfferedForChoice() {
		List mods = svc.getModules();
		// Exactly one, because @After unregisters the clock after each check.
		assertEquals(1, mods.size());
		assertSame(clock, mods.get(0));
		Select sel = svc.getModuleSelect("mod", "Clock");
		assertNotNull(sel);
		assertTrue(sel.toString(), sel.toString().contains("Clock"));
	}

	@Test
	public void noModulesWhileTheHtmlPartIsStopped() throws Exception {
		BundleContext context = HtmlTestSupport.start();
		// A second activator on the same context; while it is stopped getModules gives null, and
		// the finally block starts it again for the checks that follow.
		HTMLActivator html = new HTMLActivator();
		html.start(context);
		html.stop(context);
		try {
			assertNull(svc.getModules());
		} finally {
			html.start(context);
		}
	}
}
