/*
 * On bundle start, registers a status servlet at the alias with the HTTP service when one is
 * available, then builds a Quartz scheduler from a properties resource inside the bundle, starts
 * it and publishes it as an OSGi service. A static field holds that scheduler so the servlet can
 * read it through getScheduler. Stop unregisters the servlet and shuts the scheduler down. Startup
 * failures from Quartz or from reading the properties are logged, not rethrown, so the bundle
 * still starts with no scheduler.
 */
package org.bradelor.bundle.scheduler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerActivator implements BundleActivator {
	private static final Log m_logger = LogFactory.getLog(SchedulerActivator.class);
	
	public static final String ALIAS = "/scheduler";
	/**
	 * Trigger group names; the servlet lists only triggers in these two groups.
	 */
	public final static String SCHED_GROUP_TIMER = "org.bradelor.bundle.scheduler.timer";
	public final static String SCHED_GROUP_STOPWATCH = "org.bradelor.bundle.scheduler.stopwatch";
	/**
	 * Static so the servlet reads the same instance; stays null if startScheduler fails.
	 */
	private static Scheduler m_sched = null;

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		ServiceReference httpref = context.getServiceReference(HttpService.class.getName());
		HttpService httpservice = (httpref != null) ? (HttpService)context.getService(httpref) : null;
		if(httpservice != null) {
			httpservice.registerServlet(ALIAS, new SchedulerServlet(), null, null);
		}
		
		// The servlet fetches the scheduler per request, so registering it first is harmless.
		startScheduler(context);
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		ServiceReference httpref = context.getServiceReference(HttpService.class.getName());
		HttpService httpservice = (httpref != null) ? (HttpService)context.getService(httpref) : null;
		if(httpservice != null) {
			httpservice.unregister(ALIAS);
		}
		// Null when startup failed, so there is nothing to shut down.
		if(m_sched != null) {
			m_sched.shutdown();
		}
	}
	
	private void startScheduler(BundleContext context) {
		try {
			URL props = context.getBundle().getResource("org/bradelor/bundle/scheduler/quartz.properties");
			StdSchedulerFactory schedFact = new StdSchedulerFactory();
			// The stream is closed as soon as initialize has read the properties.
			try (InputStream in = props.openStream()) {
				schedFact.initialize(in);
			}
			m_sched = schedFact.getScheduler();
			m_sched.start();
			
			// Published only after start, so service consumers receive a running scheduler.
			context.registerService(Scheduler.class.getName(), m_sched, null);
		}
		catch(SchedulerException ex) {
			m_logger.fatal("Failed to start Scheduler", ex);
		}
		catch(IOException ex) {
			m_logger.fatal("Failed to open scheduler properties", ex);
		}
	}
	
	public static Scheduler getScheduler() {
		return m_sched;
	}
}
