/*
 * Checks the start and the cm bundle's configuration store on the shared gateway. The first test
 * looks up three of the parts from Gateway.PARTS by jar location and checks their state and start
 * level, plus two files in the working folder. The other two set properties, change or remove one
 * of them, restart org.bradelor.cm, and read the values back through ConfUtil.
 */
package org.bradelor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * The start: the provisioning bundle's ManagementAgent installs the bundles the management server
 * lists, at their start levels, and starts them.
 */
public class StartTest {

	@Test
	public void managementAgentInstallsAndStartsTheListedBundles() throws Exception {
		Gateway g = Gateway.get();
		// A subset of Gateway.PARTS with the start levels given there.
		String[][] expected = {{"database", "2"}, {"cm", "3"}, {"licensing", "4"}};
		for (String[] e : expected) {
			// Locations are matched as the jar's file URI; a part that is not built makes jar()
			// return null, and this line throws.
			String location = g.jar(e[0]).toURI().toString();
			Bundle found = null;
			// No break, so if two bundles matched, the last one would be kept.
			for (Bundle b : g.framework().getBundleContext().getBundles()) {
				if (b.getLocation().equals(location)) {
					found = b;
				}
			}
			assertNotNull(e[0] + " installed", found);
			assertEquals(Bundle.ACTIVE, found.getState());
			assertEquals(Integer.parseInt(e[1]), found.adapt(BundleStartLevel.class).getStartLevel());
		}
		assertTrue(new File(g.work(), "local.properties").exists());
		assertTrue(new File(g.work(), "properties.csv").exists());
	}

	@Test
	public void configurationPropertyIsRemovedForGood() throws Exception {
		Gateway g = Gateway.get();
		// Two keys, so the removal of one can be checked against the other one surviving.
		g.setConfig("test.pid", "colour", "green");
		g.setConfig("test.pid", "size", "large");
		Object adminBefore = g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.CMActivator", "getConfigurationAdmin");
		g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "removeProperty", "test.pid", "colour");
		g.restart("org.bradelor.cm");
		Object adminAfter = g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.CMActivator", "getConfigurationAdmin");
		// A new admin object after the restart shows the reads below do not come from the object
		// held before it.
		assertTrue(adminBefore != adminAfter);
		assertEquals(null, g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "getProperty", "test.pid", "colour"));
		assertEquals("large", g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "getProperty", "test.pid", "size"));
	}

	@Test
	public void keyLeftOutOfAnUpdateIsGoneForGood() throws Exception {
		Gateway g = Gateway.get();
		g.setConfig("test.update", "colour", "green");
		g.setConfig("test.update", "size", "large");
		Object admin = g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.CMActivator", "getConfigurationAdmin");
		Hashtable props = new Hashtable();
		props.put("size", "small");
		// The update table holds only size, so colour is left out of the configuration's new
		// properties.
		Gateway.call(Gateway.call(admin, "getConfiguration", "test.update"), "update", props);
		g.restart("org.bradelor.cm");
		assertEquals(null, g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "getProperty", "test.update", "colour"));
		assertEquals("small", g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "getProperty", "test.update", "size"));
	}
}
