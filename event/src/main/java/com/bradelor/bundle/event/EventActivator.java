package com.bradelor.bundle.event;

import org.bradelor.bundle.cm.ConfUtil;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Driver;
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

	public void start(BundleContext context) throws Exception {

		m_context = context;
		
		EventService service = EventService.getInstance();
		service.setContext(context);
		
		// Any non-null value enables the servlets, including "false". Without the property no
		// servlet is registered.
		String mng = ConfUtil.getProperty(EVENT_PID, PROP_MANAGE);
		
		if (mng != null) {
			ServiceReference httpref = context.getServiceReference(HttpService.class.getName());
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

		// EventService is published under its own class name so other bundles can look it up by
		// that name.
		context.registerService(EventService.class.getName(), service, null);
		
		
		// Add the time is service for local registration
		TimeIsMatcher matcher = new TimeIsMatcher();
		// One TimeIsMatcher instance serves as both the local condition and trigger service and is
		// also published in the registry below.
		service.registerConditionService(matcher);
		service.registerTriggerService(matcher);

		context.registerService(TimeIsMatcher.class.getName(), matcher , null);

		
		// Register stop watch driver
		StopwatchDriver sd = new StopwatchDriver();
		// Published under both its own class name and the OSGi device Driver interface, so it can
		// be found as either.
		String[] sdifs = new String[] {StopwatchDriver.class.getName(), Driver.class.getName()};
		context.registerService(sdifs, sd, null);
		
		context.registerService(StopwatchDriverHTML.class.getName(), new StopwatchDriverHTML(), null);
		
		// Stop watch action handler
		StopwatchActionService sas = new StopwatchActionService();
		context.registerService(StopwatchActionService.class.getName(), sas, null);

		// Trigger service
		StopwatchTriggerService sts = new StopwatchTriggerService();
		context.registerService(StopwatchTriggerService.class.getName(), sts, null);

		// Sound action service
		SoundActionService sou = new SoundActionService();
		context.registerService(SoundActionService.class.getName(), sou, null);

				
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
		context.registerService(EventEnableActionService.class.getName(), ees, null);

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
		
		ServiceReference httpref = context.getServiceReference(HttpService.class.getName());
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
		ServiceReference ref = m_context.getServiceReference(Scheduler.class.getName());
		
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
