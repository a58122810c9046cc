/*
 * Stand-in for the X10 power-line interface and its driver bundle, which this machine lacks.
 * Started with the library bundles; once the X10 part (org.bradelor.x10) has registered its
 * X10EventMatcher, it starts the X10Interface stand-in: X10 messages sent as text lines to
 * 127.0.0.1:<org.bradelor.x10.port> (default 8091) are fired through X10EventProducer, and the
 * X10 dusk/dawn sensor device is offered.
 */
package org.bradelor.stubs.x10;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Waits for the X10 part, then starts the X10 interface stand-in. The project's classes are only
 * touched from X10Interface on, so this bundle resolves before the project's bundles exist.
 */
public class X10StandInActivator implements BundleActivator, ServiceListener {

	/** Framework or system property with the local port X10 messages are read from. */
	public static final String PROP_PORT = "org.bradelor.x10.port";
	public static final int DEFAULT_PORT = 8091;

	private static final String X10_PART = "com.bradelor.bundle.drivers.x10.X10EventMatcher";

	private BundleContext m_context;
	private X10Interface m_interface;

	public void start(BundleContext context) throws Exception {
		m_context = context;
		context.addServiceListener(this, "(objectClass=" + X10_PART + ")");
		if (context.getServiceReference(X10_PART) != null) {
			startInterface();
		}
	}

	public void stop(BundleContext context) throws Exception {
		context.removeServiceListener(this);
		if (m_interface != null) {
			m_interface.close();
			m_interface = null;
		}
	}

	public void serviceChanged(ServiceEvent event) {
		if (event.getType() == ServiceEvent.REGISTERED) {
			startInterface();
		}
	}

	private synchronized void startInterface() {
		if (m_interface == null) {
			String port = m_context.getProperty(PROP_PORT);
			m_interface = new X10Interface(m_context,
				port != null ? Integer.parseInt(port.trim()) : DEFAULT_PORT);
		}
	}

}
