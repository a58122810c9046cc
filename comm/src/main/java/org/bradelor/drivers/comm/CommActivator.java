/*
 * Stores the bundle context when the bundle starts, then runs serial port discovery. It also finds
 * the OSGi log service on first use and caches it for the package's other classes.
 */
package org.bradelor.drivers.comm;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class CommActivator implements BundleActivator
{
	public static final String COMM_PID = "org.bradelor.drivers.comm";
	
	private static LogService m_logservice = null;
	private static BundleContext m_context = null;
    
    public void start(BundleContext context) throws Exception
    {		
    	// The context must be set before initialise runs, because discovery logs through
    	// getLogService, which reads m_context.
    	m_context = context;

    	CommPortDriver.initialise();
    }

    public void stop(BundleContext context) throws Exception
    {
		m_logservice = null;
		m_context = null;
    }
    
	public static LogService getLogService()
	{
		// The result is cached only once a log service is found; until then each call queries
		// again and may return null, so callers check for null.
		if (m_logservice == null)
		{
			ServiceReference lsr = m_context.getServiceReference("org.osgi.service.log.LogService");
			if (lsr != null)
				m_logservice = (LogService)m_context.getService(lsr);
		}
		return m_logservice;
	}

}
