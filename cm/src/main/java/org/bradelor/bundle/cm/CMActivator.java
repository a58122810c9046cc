/*
 * Holds one shared ConfigurationAdminImpl in a static field, created when the bundle starts and
 * cleared when it stops, so getConfigurationAdmin returns null outside that window.
 */
package org.bradelor.bundle.cm;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class CMActivator implements BundleActivator {
	public static final String CONFIGURATION_PID = "org.bradelor.cm";
	private static ConfigurationAdminImpl m_adm = null;

	public void start(BundleContext ctx) throws Exception {
		m_adm = new ConfigurationAdminImpl();
	}

	public void stop(BundleContext ctx) throws Exception {
		m_adm = null;
	}

	public static ConfigurationAdminImpl getConfigurationAdmin()
	{
		return m_adm;
	}

}
