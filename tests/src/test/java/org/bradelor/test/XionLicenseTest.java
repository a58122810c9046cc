/*
 * Checks the xion pages a fresh start serves with no licence: the evaluation page at /, the
 * licence pages with a refused upload, and the hourly licence check run once by hand. The
 * installation id read through ConfUtil is compared with the pages and must stay the same. Each
 * test uses the shared gateway and its one cookie session.
 */
package org.bradelor.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The XION site with no licence, as a fresh start serves it: the evaluation page at / and the
 * licence pages, and the hourly licence check.
 */
public class XionLicenseTest {

	static final String XION = "org.bradelor.xion";

	static String id(Gateway g) throws Exception {
		// The installation id stored under the com.bradelor.xion configuration.
		return (String) g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "getProperty", "com.bradelor.xion", "id");
	}

	@Test
	public void freshStartServesTheEvaluationPageWithTheStoredInstallationId() throws Exception {
		Gateway g = Gateway.get();
		String id = id(g);
		assertNotNull(id);
		String page = g.get("/").body();
		assertTrue(page, page.contains("<title>Evaluation Registration</title>"));
		assertTrue(page.contains("name=\"action\" value=\"geteval\""));
		assertTrue(page.contains("<td>" + id + "</td>"));
	}

	@Test
	public void evaluationRequestRefusedByTheLicenceServerShowsWhyAndStaysInEvaluation() throws Exception {
		Gateway g = Gateway.get();
		// After the refusal the evl key stays unset, no lif.properties is written, and / still
		// offers the evaluation request.
		String page = g.post("/", "action", "geteval").body();
		assertTrue(page, page.contains("Online licensing not available at this time. Please try again later."));
		assertNull(g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "getProperty", "com.bradelor.xion", "evl"));
		assertFalse(new File(g.work(), ".bradelor/lif.properties").exists());
		assertTrue(g.get("/").body().contains("value=\"geteval\""));
	}

	@Test
	public void licencePageShowsNoLicenceAndRefusesAnUploadedFileThatIsNotALicence() throws Exception {
		Gateway g = Gateway.get();
		String details = g.get("/license").body();
		assertTrue(details, details.contains("No licence is installed."));
		assertTrue(details.contains("href=\"/license?action=1\""));
		assertTrue(g.get("/license?action=1").body().contains("enctype=\"multipart/form-data\""));

		// Text in a licence-like form that the page must refuse as invalid.
		byte[] notALicence = "issuedto=Someone\nsignature=abcd\n".getBytes(StandardCharsets.ISO_8859_1);
		// The file name has a space; the check below expects it saved in .temp with an underscore
		// in its place.
		String refused = g.upload("/license", "licensefile", "my licence.lic", notALicence).body();
		assertTrue(refused, refused.contains("License file install failed. Invalid file."));
		assertTrue(new File(g.work(), ".temp/my_licence.lic").exists());
		assertFalse(new File(g.work(), ".bradelor/lif.properties").exists());
		assertTrue(g.get("/").body().contains("value=\"geteval\""));
	}

	@Test
	public void hourlyCheckServesTheEvaluationPagesAgainInPlaceOfAnyOther() throws Exception {
		Gateway g = Gateway.get();
		String id = id(g);
		// A licensed page is registered first, so the check can be seen to replace it with the
		// evaluation page.
		g.registerServlet("/timers", g.create(XION, "com.bradelor.xion.ShowTimersServlet"));
		// CheckLicense is built with a new XIONActivator as its one constructor argument, and
		// run() is called directly rather than after an hour.
		Object check = g.create(XION, "com.bradelor.xion.XIONActivator$CheckLicense", g.create(XION, "com.bradelor.xion.XIONActivator"));
		Gateway.call(check, "run");
		assertTrue(g.get("/").body().contains("value=\"geteval\""));
		assertTrue(g.get("/license").body().contains("No licence is installed."));
		String timers = g.get("/timers").body();
		assertTrue(timers.contains("value=\"geteval\""));
		assertFalse(timers.contains("Timers for"));
		// The check must leave the stored installation id unchanged.
		assertTrue(id.equals(id(g)));
	}
}
