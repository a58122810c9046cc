/*
 * Runs ManagementAgent.checkForUpdates against a live Felix framework and checks the bundles,
 * start levels and system properties it leaves behind. Each test first writes
 * .bradelor/mgtinfo.xml through writeInfo. The file is built from entry strings that point at
 * manifest-only jars made by jar, and some tests first install an older jar directly. The test
 * then builds a fresh agent on the framework's context and the provisioning service. Felix is
 * started before and stopped after every test, and the info file is deleted afterwards, so each
 * test sees only its own entries. find looks bundles up by Bundle-Name, since the jars carry no
 * code.
 */
package com.bradelor.bundle.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * The ManagementAgent in a real Felix framework, reading ./.bradelor/mgtinfo.xml (the working
 * folder is target/work) that lists small bundles made here.
 */
public class ManagementAgentTest {

	private Framework m_felix;

	private ProvisioningServiceImpl m_provision;

	@Before
	public void startFelix() throws Exception {
		Map config = new HashMap();
		config.put("org.osgi.framework.storage", new File("felix-cache").getAbsolutePath());
		// onFirstInit wipes felix-cache when the framework is first initialised, so bundles
		// installed by an earlier test do not carry over into this one.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		m_felix = new FrameworkFactory().newFramework(config);
		m_felix.start();
		// A new provisioning service for each test, so the host URL changed by the last test does
		// not leak into the others.
		m_provision = new ProvisioningServiceImpl();
	}

	@After
	public void stopFelix() throws Exception {
		m_felix.stop();
		m_felix.waitForStop(10000);
		new File(".bradelor/mgtinfo.xml").delete();
	}

	@Test
	public void installsMissingUpdatesChangedAndStartsThem() throws Exception {
		Bundle beta = install(jar("beta", "1.0.0"));
		// Beta is installed at 1.0.0 and listed at 2.0.0, while alpha is not installed, so one
		// install and one update are expected. The file is local, with doupdates false.
		writeInfo(true, false, entry("alpha", "1.0.0", jar("alpha", "1.0.0"), 3) + entry("beta", "2.0.0", jar("beta", "2.0.0"), 4));
		// The latch is released on the first STARTLEVEL_CHANGED event, which the framework raises
		// asynchronously once a start level change completes. Awaiting it before reading the level
		// avoids reading an intermediate level.
		CountDownLatch raised = new CountDownLatch(1);
		m_felix.getBundleContext().addFrameworkListener(e -> {
			if (e.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
				raised.countDown();
			}
		});
		ManagementAgent agent = new ManagementAgent(m_felix.getBundleContext(), m_provision);
		assertTrue(agent.checkForUpdates());
		assertTrue(raised.await(10, TimeUnit.SECONDS));
		assertEquals(ManagementAgent.START_LEVEL_FINAL, m_felix.adapt(FrameworkStartLevel.class).getStartLevel());
		Bundle alpha = find("alpha");
		assertEquals(3, alpha.adapt(BundleStartLevel.class).getStartLevel());
		assertEquals(Bundle.ACTIVE, alpha.getState());
		assertEquals("2.0.0", beta.getHeaders().get("Bundle-Version"));
		assertEquals(Bundle.ACTIVE, beta.getState());
		assertFalse(agent.isAuthorized());
	}

	@Test
	public void sameVersionIsLeftLevelsAreCappedAndPropertiesSet() throws Exception {
		File gammaJar = jar("gamma", "1.2.0");
		Bundle gamma = install(gammaJar);
		String property = "<properties><property><key>test.delta.colour</key><value>green</value></property></properties>";
		// Gamma is listed as 1.2 but installed as 1.2.0, and the test expects it left alone, so
		// 1.2 and 1.2.0 count as the same version. Delta asks for level 9, and its property block
		// is spliced in before its closing bundle tag.
		writeInfo(true, false, entry("gamma", "1.2", jar("gamma", "1.2.7"), 1)
				+ entry("delta", "1.0.0", jar("delta", "1.0.0"), 9).replace("</bundle>", property + "</bundle>"));
		assertTrue(new ManagementAgent(m_felix.getBundleContext(), m_provision).checkForUpdates());
		assertEquals("1.2.0", gamma.getHeaders().get("Bundle-Version"));
		// Level 9 is expected to be lowered to START_LEVEL_FINAL.
		assertEquals(ManagementAgent.START_LEVEL_FINAL, find("delta").adapt(BundleStartLevel.class).getStartLevel());
		assertEquals("green", System.getProperty("test.delta.colour"));
	}

	@Test
	public void sameLocationIsUpdatedOnlyWhenTheInfoSaysSo() throws Exception {
		File jar = jar("beta", "1.0.0");
		Bundle beta = install(jar);
		// The 2.0.0 jar replaces the 1.0.0 file at the same path, so the bundle's location stays
		// the same while the listed version changes.
		jar("beta", "2.0.0").renameTo(jar);
		writeInfo(true, false, entry("beta", "2.0.0", jar, 4));
		assertTrue(new ManagementAgent(m_felix.getBundleContext(), m_provision).checkForUpdates());
		// With doupdates false the bundle keeps 1.0.0 even though the listed version differs.
		assertEquals("1.0.0", beta.getHeaders().get("Bundle-Version"));
		writeInfo(true, true, entry("beta", "2.0.0", jar, 4));
		assertTrue(new ManagementAgent(m_felix.getBundleContext(), m_provision).checkForUpdates());
		assertEquals("2.0.0", beta.getHeaders().get("Bundle-Version"));
	}

	@Test
	public void failedInstallSkipsTheUpdatesButStillStarts() throws Exception {
		Bundle beta = install(jar("beta", "1.0.0"));
		// The first entry points at a jar that is never made, so its install fails. The test
		// expects checkForUpdates to return false and beta's update to be skipped, yet beta is
		// still expected to become active.
		writeInfo(true, true, entry("missing", "1.0.0", new File("bundles/missing.jar"), 4) + entry("beta", "2.0.0", jar("beta", "2.0.0"), 1));
		assertFalse(new ManagementAgent(m_felix.getBundleContext(), m_provision).checkForUpdates());
		assertNull(find("missing"));
		assertEquals("1.0.0", beta.getHeaders().get("Bundle-Version"));
		assertEquals(Bundle.ACTIVE, beta.getState());
	}

	@Test
	public void nonLocalInfoIsUsedWhenTheServerCannotBeReached() throws Exception {
		// Port 1 on the loopback address normally refuses connections, so fetching from the server
		// fails and, with local false, the file's entries are expected to be used instead.
		m_provision.getInformation().put(ProvisioningServiceImpl.PROVISIONING_HOST_URL, "http://127.0.0.1:1");
		writeInfo(false, false, entry("alpha", "1.0.0", jar("alpha", "1.0.0"), 1));
		ManagementAgent agent = new ManagementAgent(m_felix.getBundleContext(), m_provision);
		assertTrue(agent.checkForUpdates());
		assertNotNull(find("alpha"));
		assertFalse(agent.isAuthorized());
	}

	/** A bundle jar with only a manifest, in ./bundles. */
	private static File jar(String name, String version) throws Exception {
		Manifest mf = new Manifest();
		Attributes main = mf.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "test." + name);
		main.putValue("Bundle-Name", name);
		main.putValue("Bundle-Version", version);
		// Files are named name-version.jar under ./bundles, so making the same name and version
		// again overwrites the earlier file.
		File file = new File("bundles", name + "-" + version + ".jar");
		file.getParentFile().mkdirs();
		// Closing at once leaves a jar that holds only the manifest.
		new JarOutputStream(new FileOutputStream(file), mf).close();
		return file;
	}

	private Bundle install(File jar) throws Exception {
		// The location is the file URI, the same form that entry writes into the info.
		return m_felix.getBundleContext().installBundle(jar.toURI().toString());
	}

	private Bundle find(String name) {
		for (Bundle b : m_felix.getBundleContext().getBundles()) {
			// Bundle-Name holds the bare name passed to jar, while the symbolic name carries the
			// test. prefix.
			if (name.equals(b.getHeaders().get("Bundle-Name"))) {
				return b;
			}
		}
		// Null when no bundle has that name, which the failed-install test relies on.
		return null;
	}

	private static String entry(String name, String version, File jar, int level) {
		return "<bundle><name>" + name + "</name><version>" + version + "</version><location>"
				+ jar.toURI() + "</location><level>" + level + "</level></bundle>";
	}

	private static void writeInfo(boolean local, boolean doupdates, String bundles) throws Exception {
		// Each call replaces the whole document, with local and doupdates written as the text true
		// or false after the bundle list.
		Files.writeString(new File(".bradelor/mgtinfo.xml").toPath(), "<managementinfo><bundles>" + bundles
				+ "</bundles><local>" + local + "</local><doupdates>" + doupdates + "</doupdates></managementinfo>");
	}
}
