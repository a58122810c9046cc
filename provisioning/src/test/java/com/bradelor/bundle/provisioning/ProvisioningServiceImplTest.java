/*
 * Checks that ProvisioningServiceImpl writes its default provisioning properties to
 * .bradelor/provision.properties when the file is missing. It also checks that a later instance
 * reads its values back from that file rather than from the defaults. The steps depend on order:
 * the file is deleted, the first instance is built, the file is edited, then a second instance is
 * built.
 */
package com.bradelor.bundle.provisioning;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.osgi.service.provisioning.ProvisioningService;

/**
 * The provisioning information in ./.bradelor/provision.properties (the working folder is
 * target/work).
 */
public class ProvisioningServiceImplTest {

	@Test
	public void defaultsAreWrittenThenTheFileIsReadBack() throws Exception {
		File file = new File(System.getProperty("user.dir"), ".bradelor/provision.properties");
		// Deleting first makes the constructor find no file, which is the case the test expects to
		// produce the defaults.
		file.delete();
		new ProvisioningServiceImpl();
		Properties saved = load(file);
		assertEquals(ProvisioningServiceImpl.DEFAULT_SPID, saved.getProperty(ProvisioningService.PROVISIONING_SPID));
		assertEquals(ProvisioningServiceImpl.DEFAULT_LICENSE_KEY, saved.getProperty(ProvisioningService.PROVISIONING_AGENT_CONFIG));
		assertEquals("https://provisioning.example", saved.getProperty(ProvisioningServiceImpl.PROVISIONING_HOST_URL));
		assertEquals("/managementinfo", saved.getProperty(ProvisioningServiceImpl.PROVISIONING_MGT_ALIAS));
		assertEquals("0.0.0", saved.getProperty(ProvisioningServiceImpl.PROVISIONING_VERSION));

		// Only the host URL is changed; the other keys keep their saved defaults, and the second
		// instance is expected to report them unchanged.
		saved.setProperty(ProvisioningServiceImpl.PROVISIONING_HOST_URL, "http://127.0.0.1:8090");
		try (FileOutputStream out = new FileOutputStream(file)) {
			saved.store(out, null);
		}
		ProvisioningServiceImpl read = new ProvisioningServiceImpl();
		assertEquals("http://127.0.0.1:8090", read.getInformation().get(ProvisioningServiceImpl.PROVISIONING_HOST_URL));
		assertEquals(ProvisioningServiceImpl.DEFAULT_SPID, read.getInformation().get(ProvisioningService.PROVISIONING_SPID));
		// The file is expected to still hold the edited URL after the second construction, so
		// reading it must not rewrite it with defaults.
		assertEquals("http://127.0.0.1:8090", load(file).getProperty(ProvisioningServiceImpl.PROVISIONING_HOST_URL));
	}

	private static Properties load(File file) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}
}
