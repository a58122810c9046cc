/*
 * Starts one Felix framework for the whole class and registers a proxy HttpService that stores
 * each registered servlet by alias in a static map. It then starts the database, configuration and
 * HTML activators, and last the scheduler activator, which renders its page through them. getPage
 * calls the stored servlet directly with proxy request and response objects and returns the
 * written body. The framework, scheduler and servlet map are shared by every test, so a test that
 * schedules jobs deletes them in finally, leaving the empty-page test with no rows.
 */
package org.bradelor.bundle.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.felix.framework.Felix;
import org.bradelor.bundle.cm.CMActivator;
import org.bradelor.bundle.database.DatabaseActivator;
import org.bradelor.bundle.html.HTMLActivator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;

/**
 * The scheduler bundle started in an OSGi framework, with the database, configuration and HTML
 * bundles it renders its page through, the shipped skin, and an HttpService that keeps the
 * servlets registered with it.
 */
public class SchedulerPageTest {

	/** A job that does nothing. */
	public static class NothingJob implements Job {
		public void execute(JobExecutionContext context) {
		}
	}

	private static final Map servlets = new HashMap();
	private static BundleContext context;
	private static SchedulerActivator activator = new SchedulerActivator();

	/**
	 * Answers each call from the map by method name, ignoring the arguments. Unanswered boolean
	 * methods give false and long methods give -1, because returning null for a primitive return
	 * type makes the proxy call throw. An unanswered method with another primitive return type,
	 * such as int, still fails.
	 */
	private static Object fake(Class iface, final Map answers) {
		return Proxy.newProxyInstance(SchedulerPageTest.class.getClassLoader(), new Class[] {iface},
				(proxy, m, args) -> {
					Object val = answers.get(m.getName());
					if (val == null && m.getReturnType() == boolean.class) {
						return Boolean.FALSE;
					}
					if (val == null && m.getReturnType() == long.class) {
						return Long.valueOf(-1);
					}
					return val;
				});
	}

	private static void copy(File from, File to) throws Exception {
		// Copies a tree recursively, replacing files that already exist so a rerun over an earlier
		// working folder succeeds.
		if (from.isDirectory()) {
			to.mkdirs();
			File[] files = from.listFiles();
			for (int i = 0; i < files.length; i++) {
				copy(files[i], new File(to, files[i].getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// ../skins is resolved against the basedir system property, one folder above the project.
		copy(new File(System.getProperty("basedir"), "../skins"), new File("skins"));
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, new File("felix-cache").getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Felix felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		Object http = Proxy.newProxyInstance(SchedulerPageTest.class.getClassLoader(), new Class[] {HttpService.class},
				(proxy, m, args) -> {
					if (m.getName().equals("registerServlet")) {
						// args[0] is the alias and args[1] the servlet. Every call, including any
						// call other than these two, returns null.
						servlets.put(args[0], args[1]);
					} else if (m.getName().equals("unregister")) {
						servlets.remove(args[0]);
					}
					return null;
				});
		// Registered before the activators start, so the scheduler's page can be registered with
		// it.
		context.registerService(HttpService.class.getName(), http, null);
		new DatabaseActivator().start(context);
		new CMActivator().start(context);
		new HTMLActivator().start(context);
		activator.start(context);
	}

	@AfterClass
	public static void stop() throws Exception {
		activator.stop(context);
	}

	private static String getPage() throws Exception {
		Map sessionAnswers = new HashMap();
		Map reqAnswers = new HashMap();
		reqAnswers.put("getMethod", "GET");
		reqAnswers.put("getProtocol", "HTTP/1.1");
		// The session proxy has no answers, so any attribute it is asked for comes back null.
		reqAnswers.put("getSession", fake(HttpSession.class, sessionAnswers));
		StringWriter body = new StringWriter();
		Map respAnswers = new HashMap();
		respAnswers.put("getWriter", new PrintWriter(body));
		// The servlet is looked up by SchedulerActivator.ALIAS, which the first test expects to be
		// /scheduler.
		HttpServlet page = (HttpServlet) servlets.get(SchedulerActivator.ALIAS);
		page.service((HttpServletRequest) fake(HttpServletRequest.class, reqAnswers),
				(HttpServletResponse) fake(HttpServletResponse.class, respAnswers));
		return body.toString();
	}

	@Test
	public void runningSchedulerIsAServiceAndHasAPage() throws Exception {
		ServiceReference ref = context.getServiceReference(Scheduler.class.getName());
		assertNotNull(ref);
		Scheduler sched = (Scheduler) context.getService(ref);
		// The registered service is expected to be the same object that the activator exposes
		// statically.
		assertSame(SchedulerActivator.getScheduler(), sched);
		assertTrue(sched.isStarted());
		assertTrue(servlets.get("/scheduler") instanceof SchedulerServlet);
	}

	@Test
	public void startsWithoutAnHttpService() throws Exception {
		Map config = new HashMap();
		// A separate storage folder keeps this second framework from sharing the cache of the
		// class framework.
		config.put(Constants.FRAMEWORK_STORAGE, new File("felix-cache-nohttp").getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Felix bare = new Felix(config);
		bare.start();
		try {
			// This framework has no HttpService registered, yet the scheduler service is still
			// expected to appear.
			new SchedulerActivator().start(bare.getBundleContext());
			assertNotNull(bare.getBundleContext().getServiceReference(Scheduler.class.getName()));
		} finally {
			bare.stop();
		}
	}

	@Test
	public void pageListsTimerAndStopwatchTriggersBySoonestFirst() throws Exception {
		Scheduler sched = SchedulerActivator.getScheduler();
		long now = System.currentTimeMillis();
		// later is two hours ahead and sooner one hour ahead, so neither trigger fires during the
		// test. Job 12 is scheduled before 34 but fires later.
		Date later = new Date(now + 7200000L);
		Date sooner = new Date(now + 3600000L);
		sched.scheduleJob(new JobDetail("12", SchedulerActivator.SCHED_GROUP_TIMER, NothingJob.class),
				new SimpleTrigger("12", SchedulerActivator.SCHED_GROUP_TIMER, later));
		sched.scheduleJob(new JobDetail("34", SchedulerActivator.SCHED_GROUP_TIMER, NothingJob.class),
				new SimpleTrigger("34", SchedulerActivator.SCHED_GROUP_TIMER, sooner));
		sched.scheduleJob(new JobDetail("56", SchedulerActivator.SCHED_GROUP_STOPWATCH, NothingJob.class),
				new SimpleTrigger("56", SchedulerActivator.SCHED_GROUP_STOPWATCH, sooner));
		try {
			String html = getPage();
			assertTrue(html, html.contains("<title>Scheduler</title>"));
			assertTrue(html, html.contains("href=\"/skin/default/style.css\""));
			int timers = html.indexOf("<h1>Timer Events</h1>");
			int stopwatches = html.indexOf("<h1>Stopwatch Events</h1>");
			assertTrue(html, timers > 0 && stopwatches > timers);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
			int first = html.indexOf("<td>34</td>");
			int second = html.indexOf("<td>12</td>");
			// 34 is expected before 12 even though it was scheduled second, which shows the rows
			// are ordered by fire time. Both timer rows must also fall between the two headings.
			assertTrue(html, timers < first && first < second && second < stopwatches);
			// Each date is searched for from its own row onward, so it must appear after that
			// row's id cell.
			assertTrue(html, html.indexOf(sdf.format(sooner), first) > first);
			assertTrue(html, html.indexOf(sdf.format(later), second) > second);
			assertTrue(html, html.indexOf("<td>56</td>") > stopwatches);
		} finally {
			// The scheduler is shared across tests, so the jobs are removed even when an assertion
			// fails; otherwise the empty-groups test would see their rows.
			sched.deleteJob("12", SchedulerActivator.SCHED_GROUP_TIMER);
			sched.deleteJob("34", SchedulerActivator.SCHED_GROUP_TIMER);
			sched.deleteJob("56", SchedulerActivator.SCHED_GROUP_STOPWATCH);
		}
	}

	@Test
	public void emptyGroupsStillHaveTheirHeadings() throws Exception {
		String html = getPage();
		assertTrue(html, html.contains("<h1>Timer Events</h1>"));
		assertTrue(html, html.contains("<h1>Stopwatch Events</h1>"));
		// No table cell at all means no rows were rendered, which holds only when no other test
		// has left jobs scheduled.
		assertEquals(html, -1, html.indexOf("<td>"));
	}
}
