package com.bradelor.bundle.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The licence check over ./.bradelor/lif.properties (the working folder is target/work). No key
 * and no valid licence is made here: the licence below carries a signature and a
 * public key that are not real, so it never verifies.
 */
public class LicenseServiceTest {

	private static final String UNVERIFIED = "Issued=lic-1|1700000000000|Test Owner|0\n"
			+ "Signature=bm90IGEgc2lnbmF0dXJl\nPublicKey=bm90IGEga2V5\nApplication=XION\n";

	private final File m_licence = new File(".bradelor", "lif.properties");

	@Before
	public void noLicence() {
		m_licence.getParentFile().mkdirs();
		m_licence.delete();
	}

	@Test
	public void withoutALicenceFileNothingVerifies() {
		LicenseService service = new LicenseService();
		assertFalse(service.hasLicence());
		assertFalse(service.verifyLicense());
		assertTrue(service.isEvaluation());
		assertNull(service.getID());
	}

	@Test
	public void aLicenceThatDoesNotVerifyIsRefused() throws Exception {
		Files.writeString(m_licence.toPath(), UNVERIFIED);
		LicenseService service = new LicenseService();
		assertTrue(service.hasLicence());
		assertFalse(service.verifyLicense());
		assertTrue(service.isEvaluation());
		assertNull(service.getID());
	}

	@Test
	public void aLicenceThatDoesNotVerifyIsNotStored() throws Exception {
		LicenseService service = new LicenseService();
		assertFalse(service.checkCreateLicenseFile("lic-1", UNVERIFIED));
		File upload = new File("upload.properties");
		Files.writeString(upload.toPath(), UNVERIFIED);
		assertFalse(service.uploadFullLicenseFile(upload.getPath()));
		assertFalse(service.hasLicence());
	}
}
