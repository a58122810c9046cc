/*
 * Checks over HTTP that the skin files are served, and still are after the html bundle restarts,
 * and that a job scheduled on the Quartz Scheduler service appears under Timer Events on
 * /scheduler. Each test uses the one shared gateway from Gateway.get().
 */
package org.bradelor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Date;

import org.junit.Test;

/**
 * The shipped skin served under /skin by the HTML bundle, and the scheduler bundle's Quartz
 * service with its /scheduler page rendered in that skin.
 */
public class SchedulerAndSkinTest {

	private static final String SCHEDULER = "org.bradelor.scheduler";
	private static final String TIMERS = "org.bradelor.bundle.scheduler.timer";

	@Test
	public void skinFilesAreServed() throws Exception {
		Gateway g = Gateway.get();
		HttpResponse<String> css = g.get("/skin/default/style.css");
		assertEquals(200, css.statusCode());
		assertTrue(css.body().contains("#banner"));
		HttpResponse<String> img = g.get("/skin/default/images/save.gif");
		assertEquals(200, img.statusCode());
		// The body is decoded as ISO-8859-1, so the GIF header bytes arrive as these characters.
		assertTrue(img.body().startsWith("GIF89a"));
		assertEquals(404, g.get("/skin/default/images/none.gif").statusCode());
	}

	@Test
	public void skinFilesAreServedAgainAfterTheHtmlPartRestarts() throws Exception {
		Gateway g = Gateway.get();
		g.restart("org.bradelor.html");
		assertEquals(200, g.get("/skin/default/style.css").statusCode());
	}

	@Test
	public void schedulerPageListsAScheduledTrigger() throws Exception {
		Gateway g = Gateway.get();
		Object sched = g.service("org.quartz.Scheduler");
		assertNotNull(sched);
		// nanoTime gives a job name that no other run or test has used.
		String name = "it-" + System.nanoTime();
		// Both the JobDetail and the job class come from the scheduler bundle's class loader, so
		// their types match those the Scheduler service uses.
		Object job = g.create(SCHEDULER, "org.quartz.JobDetail", name, TIMERS, g.load(SCHEDULER, "org.quartz.jobs.NoOpJob"));
		// The trigger is due an hour from now, so it stays scheduled and listed for the whole
		// test.
		Object trigger = g.create(SCHEDULER, "org.quartz.SimpleTrigger", name, TIMERS,
				new Date(System.currentTimeMillis() + 3600000L));
		Gateway.call(sched, "scheduleJob", job, trigger);
		try {
			HttpResponse<String> page = g.get("/scheduler");
			assertEquals(200, page.statusCode());
			String html = page.body();
			assertTrue(html, html.contains("<title>Scheduler</title>"));
			assertTrue(html, html.contains("href=\"/skin/default/style.css\""));
			int timers = html.indexOf("<h1>Timer Events</h1>");
			int row = html.indexOf("<td>" + name + "</td>");
			// The row must lie between the Timer Events and Stopwatch Events headings; a missing
			// heading or row gives -1 and fails the check.
			assertTrue(html, timers > 0 && row > timers && row < html.indexOf("<h1>Stopwatch Events</h1>"));
		} finally {
			// Deleted in finally, so a failed assertion does not leave the job scheduled.
			Gateway.call(sched, "deleteJob", name, TIMERS);
		}
	}
}
