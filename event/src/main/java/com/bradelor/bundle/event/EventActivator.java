package com.bradelor.bundle.event;

import org.bradelor.bundle.cm.ConfUtil;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.quartz.Scheduler;

/**
 * Bundle activator for events. This basically starts up the EventService.
 */
public class EventActivator implements BundleActivator {

	/**
	 * Configuration pid under which the manage property is read in start.
	 */
	public static final String EVENT_PID = "com.bradelor.event"; // config mng pid
	public static final String ALIAS = "/event";
	public static final String ALIAS_ADD_EVENT = "/eventadd";
	public static final String ALIAS_EVENT_TYPES = "/eventtypes";
	private static final String PROP_MANAGE = "manage"; // allow management 
	/**
	 * Static so getContext and getScheduler work anywhere; set in start and cleared in stop.
	 */
	private static BundleContext m_context = null;
	/**
	 * Set once start has registered the servlets, so stop unregisters only those.
	 */
	private boolean m_servlets = false;
	public static final String ALIAS_EVENT_MACS = "/eventmacros";

	// Default time period to execute time based events if not specified
	public static final int DEFAULT_SCHEDULED_EVENT_PERIOD_MINS = 5;

	// Lazily loaded classes whose names are used for service registration
	static Class httpServiceClass;
	static Class eventServiceClass;
	static Class timeIsMatcherClass;
	static Class stopwatchDriverClass;
	static Class driverClass;
	static Class stopwatchDriverHTMLClass;
	static Class stopwatchActionServiceClass;
	static Class stopwatchTriggerServiceClass;
	static Class soundActionServiceClass;
	static Class eventEnableActionServiceClass;
	static Class schedulerClass;
	
	public void start(BundleContext context) throws Exception {

		m_context = context;
		
		EventService service = EventService.getInstance();
		service.setContext(context);
		
		// Any non-null value enables the servlets, including "false". Without the property no
		// servlet is registered.
		String mng = ConfUtil.getProperty(EVENT_PID, PROP_MANAGE);
		
		if (mng != null) {
			Class httpCls = httpServiceClass;
			if (httpCls == null) {
				try {
					httpCls = Class.forName("org.osgi.service.http.HttpService");
				}
				catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				httpServiceClass = httpCls;
			}
			
		
			ServiceReference httpref = context.getServiceReference(httpCls.getName());
			HttpService httpservice = httpref != null ? (HttpService) context.getService(httpref) : null;					
			// The servlets are registered only when an HttpService is obtained here; otherwise
			// start goes on without them.
			if (httpservice != null) {
				
				// stop unregisters these four aliases in the reverse of this order.
				httpservice.registerServlet(ALIAS, new EventServlet(), null, null);				
				httpservice.registerServlet(ALIAS_ADD_EVENT, new ViewEventServlet(), null, null);				
				httpservice.registerServlet(ALIAS_EVENT_TYPES, new EventTypesServlet(), null, null);				
				httpservice.registerServlet(ALIAS_EVENT_MACS, new MacroServlet(), null, null);				
				m_servlets = true;
			}
		}

		Class eventCls = eventServiceClass;
		if (eventCls == null) {
			try {
				eventCls = Class.forName("com.bradelor.bundle.event.EventService");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			eventServiceClass = eventCls;
		}
		// EventService is published under its own class name so other bundles can look it up by
		// that name.
		context.registerService(eventCls.getName(), service, null);
		
		
		// Add the time is service for local registration
		TimeIsMatcher matcher = new TimeIsMatcher();
		// One TimeIsMatcher instance serves as both the local condition and trigger service and is
		// also published in the registry below.
		service.registerConditionService(matcher);
		service.registerTriggerService(matcher);

		Class matcherCls = timeIsMatcherClass;
		if (matcherCls == null) {
			try {
				matcherCls = Class.forName("com.bradelor.bundle.event.TimeIsMatcher");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			timeIsMatcherClass = matcherCls;
		}
		context.registerService(matcherCls.getName(), matcher , null);

		
		// Register stop watch driver
		StopwatchDriver sd = new StopwatchDriver();
		Class sdCls = stopwatchDriverClass;
		if (sdCls == null) {
			try {
				sdCls = Class.forName("com.bradelor.bundle.event.StopwatchDriver");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stopwatchDriverClass = sdCls;
		}
		Class drvCls = driverClass;
		if (drvCls == null) {
			try {
				drvCls = Class.forName("org.osgi.service.device.Driver");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			driverClass = drvCls;
		}
		// Published under both its own class name and the OSGi device Driver interface, so it can
		// be found as either.
		String[] sdifs = new String[] {sdCls.getName(), drvCls.getName()};
		context.registerService(sdifs, sd, null);
		
		Class sdHtmlCls = stopwatchDriverHTMLClass;
		if (sdHtmlCls == null) {
			try {
				sdHtmlCls = Class.forName("com.bradelor.bundle.event.StopwatchDriverHTML");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stopwatchDriverHTMLClass = sdHtmlCls;
		}
		context.registerService(sdHtmlCls.getName(), new StopwatchDriverHTML(), null);
		
		// Stop watch action handler
		StopwatchActionService sas = new StopwatchActionService();
		Class sasCls = stopwatchActionServiceClass;
		if (sasCls == null) {
			try {
				sasCls = Class.forName("com.bradelor.bundle.event.StopwatchActionService");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stopwatchActionServiceClass = sasCls;
		}
		context.registerService(sasCls.getName(), sas, null);

		// Trigger service
		StopwatchTriggerService sts = new StopwatchTriggerService();
		Class stsCls = stopwatchTriggerServiceClass;
		if (stsCls == null) {
			try {
				stsCls = Class.forName("com.bradelor.bundle.event.StopwatchTriggerService");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stopwatchTriggerServiceClass = stsCls;
		}
		context.registerService(stsCls.getName(), sts, null);

		// Sound action service
		SoundActionService sou = new SoundActionService();
		Class souCls = soundActionServiceClass;
		if (souCls == null) {
			try {
				souCls = Class.forName("com.bradelor.bundle.event.SoundActionService");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			soundActionServiceClass = souCls;
		}
		context.registerService(souCls.getName(), sou, null);

				
		// Stopwatch producer for when stopwatch is first added
		service.addEventProducer(new StopwatchProducer());
		
		// Register our local event services
		
		// stopwatch trigger and condition services
		
		service.registerTriggerService(new StopwatchTriggerService());			
		service.registerConditionService(new StopwatchTriggerService());			

		// Stopwatch and sound action services
		service.registerActionService(new StopwatchActionService());
		service.registerActionService(new SoundActionService());
		
		// Enable/Disable actions for enabling/disabling events
		EventEnableActionService ees = new EventEnableActionService();
		// Unlike the stopwatch and sound services, the same instance is used locally and in the
		// registry.
		service.registerActionService(ees);
		Class eesCls = eventEnableActionServiceClass;
		if (eesCls == null) {
			try {
				eesCls = Class.forName("com.bradelor.bundle.event.EventEnableActionService");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			eventEnableActionServiceClass = eesCls;
		}
		context.registerService(eesCls.getName(), ees, null);

		// Turn On and Turn Off actions for on/off devices
		DeviceActionService das = new DeviceActionService();
		service.registerActionService(das);
		context.registerService(DeviceActionService.class.getName(), das, null);

		// The scheduler keeps its jobs in memory only, so the stored events are scheduled again
		// now, or when the scheduler is registered if it is not there yet.
		final EventService evtService = service;
		context.addServiceListener(new ServiceListener() {
			public void serviceChanged(ServiceEvent event) {
				if (event.getType() == ServiceEvent.REGISTERED) {
					evtService.restoreEventStatus();
				}
			}
		}, "(objectClass=" + Scheduler.class.getName() + ")");
		if (getScheduler() != null) {
			service.restoreEventStatus();
		}
	}

	public void stop(BundleContext context) throws Exception {

		// Registry services from start are unregistered by the framework when the bundle stops;
		// only the servlet aliases are removed here.
		Class httpCls = httpServiceClass;
		if (httpCls == null) {
			try {
				httpCls = Class.forName("org.osgi.service.http.HttpService");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			httpServiceClass = httpCls;
		}
		
		ServiceReference httpref = context.getServiceReference(httpCls.getName());
		HttpService httpservice = httpref != null ? (HttpService) context.getService(httpref) : null;					
		// Only the aliases that start registered are removed.
		if (httpservice != null && m_servlets) {
			httpservice.unregister(ALIAS_EVENT_MACS);
			httpservice.unregister(ALIAS_EVENT_TYPES);
			httpservice.unregister(ALIAS_ADD_EVENT);
			httpservice.unregister(ALIAS);
		}
		// After this getScheduler fails with NullPointerException, because it reads the static
		// context.
		m_context = null;
	}
	
	public static BundleContext getContext() {
		
		return m_context;
		
	}
	
	/**
	 * Get the scheduler service to trigger events.
	 * @return Scheduler service. 
	 */
	public static Scheduler getScheduler() {
		
		// Valid only between start and stop. Returns null when no Scheduler is registered, so
		// callers must check.
		Class schedCls = schedulerClass;
		if (schedCls == null) {
			try {
				schedCls = Class.forName("org.quartz.Scheduler");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			schedulerClass = schedCls;
		}
		ServiceReference ref = m_context.getServiceReference(schedCls.getName());
		
		if (ref != null) {

			Scheduler sched = (Scheduler)m_context.getService(ref);
			// The scheduler is a plain registered object, so it stays usable after its use count
			// is given back here.
			m_context.ungetService(ref);

			return sched;
		}
		return null;
	}
}
