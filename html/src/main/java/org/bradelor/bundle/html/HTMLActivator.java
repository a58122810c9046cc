package org.bradelor.bundle.html;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;

/**
 * Activator for the HTML Web bundle, sets up the defaults and the
 * HTMLService implementation for the bundle.
 */
public class HTMLActivator implements BundleActivator {
	
	/**
	 * Configuration PID under which getCurrentSkinPath reads the skin name property through
	 * ConfUtil.
	 */
	public static final String HTML_PID = "org.bradelor.bundle.html";
		
	private ServiceReference m_ref = null;
	private HttpService m_httpService = null;
	/**
	 * These are static so HTMLUtil and HTMLServiceImpl can reach the context and services without
	 * holding the activator instance.
	 */
	private static BundleContext m_context = null;
	private static LogService m_logservice = null;
	private static HTMLService m_htmlservice = null;
	
	/** (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {		
		m_context = context;
		
		// MUST set the CCL to be ourselves! The thread gets its previous one back at the end.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		ClassLoader c = this.getClass().getClassLoader();
		Thread.currentThread().setContextClassLoader(c);
		
		m_htmlservice = new HTMLServiceImpl();
		// The same instance is kept in m_htmlservice, so getHTMLService returns it directly
		// without a registry lookup.
		context.registerService(HTMLService.class.getName(), m_htmlservice, null);
		context.registerService(MenuService.class.getName(), MenuService.getInstance(), null);
		// The skins are served under /skin from the start; stop unregisters them.
		m_ref = context.getServiceReference(HttpService.class.getName());
		m_httpService = (HttpService) context.getService(m_ref);
		m_htmlservice.initialise();
		Thread.currentThread().setContextClassLoader(previous);
	}

	/** (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		m_httpService.unregister(HTMLService.SKIN_ALIAS);
		context.ungetService(m_ref);
		
		m_logservice = null;
		m_context = null;
	}

	/**
	 * Return the LogService if there is one.
	 * @return the LogService or null if there isn't one.
	 */
	public static LogService getLogService() {
		// Null before start and after stop. Once found, the LogService is cached until stop clears
		// it.
		if (m_logservice == null && m_context != null) {
			ServiceReference ref = m_context.getServiceReference("org.osgi.service.log.LogService");
			if (ref != null) {
				m_logservice = (LogService) m_context.getService(ref);
			}
		}
		return m_logservice;
	}
	
	/**
	 * Return the HTMLService if there is one.
	 * @return the HTMLService or null if there isn't one. 
	 */
	public static HTMLService getHTMLService() {
		// This is normally already set by start, so the registry lookup only runs when it is null.
		if (m_htmlservice == null) {
			ServiceReference ref = m_context.getServiceReference(HTMLService.class.getName());
			if (ref != null) {
				m_htmlservice = (HTMLService) m_context.getService(ref);
			}
		}

		return m_htmlservice;
	}
	
	/**
	 * This is null before start and after stop.
	 */
	public static BundleContext getContext() {
		return m_context;
	}
}
