package com.bradelor.bundle.drivers.x10;

import com.bradelor.bundle.event.EventService;

import org.bradelor.drivers.x10.X10EventProducer;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for X10 driver bundle
 *
 */
public class Activator implements BundleActivator {

	/** The event producer start attaches to the X10 producer and the event service */
	private X10HomeEventProducer m_evtprod = null;

	/**
	 * @see org.osgi.framework.BundleActivator#start(BundleContext)
	 */
	public void start(BundleContext context) throws Exception {

		/* register the matcher instance as a service */
		EventService evt = EventService.getInstance();
		X10EventMatcher xem = new X10EventMatcher();
		// Registered with the framework and also as a trigger service of the event service.
		context.registerService(X10EventMatcher.class.getName(), xem, null);
		evt.registerTriggerService(xem);

		/* register an instance of the event runner
		* as an X10 event listener */
		X10EventProducer producer = X10EventProducer.getInstance();
		X10HomeEventProducer evtprod = new X10HomeEventProducer();
		// Known to the event service before it is attached as a listener on the X10 producer.
		evt.addEventProducer(evtprod);
		producer.addListener(evtprod);
		m_evtprod = evtprod;

		return;
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The event producer is detached, so a start again attaches only its new one. The
		// registered services go with the bundle.
		X10EventProducer.getInstance().removeListener(m_evtprod);
		EventService.getInstance().removeEventProducer(m_evtprod);
		return;
	}

}
