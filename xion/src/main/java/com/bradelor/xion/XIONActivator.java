/*
 * Decides, at bundle start and again every hour, which web pages the bundle serves over the OSGi
 * HTTP service, based on the licensing service's answer. start initialises the optional HTML
 * service and then runs checkLicense, which makes sure an installation id is stored in
 * configuration. checkLicense then picks one of three setups: the full site with its menus, a
 * registration-only page, or an evaluation-request page. Each setup first unregisters every alias
 * the bundle may own, so switching modes always starts from an empty namespace. The bundle context
 * and timer are shared static state, set in start and cleared in stop.
 */
package com.bradelor.xion;

import com.bradelor.bundle.event.EventServlet;
import com.bradelor.bundle.event.EventTypesServlet;
import com.bradelor.bundle.event.ViewEventServlet;
import com.bradelor.bundle.licensing.LicenseService;

import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;

import org.bradelor.bundle.cm.ConfUtil;
import org.bradelor.bundle.device.AddDeviceServlet;
import org.bradelor.bundle.device.DeviceServlet;
import org.bradelor.bundle.device.EditDeviceServlet;
import org.bradelor.bundle.device.RoomServlet;
import org.bradelor.bundle.device.ViewDeviceServlet;
import org.bradelor.bundle.html.HTMLService;
import org.bradelor.bundle.html.MenuService;
import org.bradelor.utils.UUIDGenerator;
import org.bradelor.utils.html.Anchor;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class XIONActivator implements BundleActivator
{
	/**
	 * Configuration PID under which the installation id is stored, keyed by PROP_ID.
	 */
	public static final String	APPLICATION_PID	= "com.bradelor.xion";
	public static final String	ALIAS_EVENT		= "/event";
	public static final String	ALIAS_ADD_EVENT		= "/eventadd";
	public static final String	ALIAS_EVENT_TYPES	= "/eventtypes";
	/**
	 * Bundle-internal resource path served under ALIAS_SCRIPTS; for example, /scripts/typesel.js
	 * resolves to com/bradelor/xion/scripts/typesel.js.
	 */
	public static final String  SCRIPTS_BASE = "com/bradelor/xion/scripts";
	public static final String  TYPE_SCRIPT = "/typesel.js";
	public static final String  ALIAS_SCRIPTS  = "/scripts";
	
	/**
	 * Static so the timer task and other classes can reach it through getContext; it is null
	 * before start and after stop.
	 */
	private static BundleContext m_context=null;
	private static Timer m_chkt=null;
	
	
   	public static final String PROP_ID = "id";
    
    
    
    public void start (BundleContext context) throws Exception
    {
        ServiceReference         ref  = null;
    	
    	// Stored before checkLicense runs, because the setup methods are handed m_context rather
    	// than the parameter.
    	m_context=context;    
    	
        // Set up HTML Header...
        ref = context.getServiceReference ("org.bradelor.bundle.html.HTMLService");
        // The HTML service is optional; if it is absent, header setup is skipped without error.
        if (ref!=null) {
            HTMLService html = (HTMLService)context.getService (ref);
            if (html!=null) 
                html.initialise ();
        }
        // The first check runs synchronously, so pages exist before start returns, and any
        // exception it throws fails the bundle start.
        checkLicense (context);
        
        //Check licence every hour
        m_chkt = new Timer();
        // Delay and period are both 3,600,000 ms, so the first repeat check happens one hour after
        // start.
        m_chkt.schedule (new CheckLicense (this), 60*60*1000L,60*60*1000L);
    }
    
    /**
     * Maps both the root and /license to the license servlet, so every request path lands on the
     * license page.
     */
    private static void setUpRegistrationOnly (BundleContext context) throws ServletException,NamespaceException
    {
        ServiceReference         ref  = null;
        ref = context.getServiceReference ("org.osgi.service.http.HttpService");
        HttpService http = (HttpService)context.getService (ref);
        if (http!=null) {
        	unregisterServlets (http);
        	http.registerServlet("/",new LicenseServlet(),null,null);
        	http.registerServlet ("/license",new LicenseServlet(),null,null);
        }
    }    
    
    /**
     * Like the registration-only setup, except that the root serves the evaluation servlet while
     * /license still reaches the license servlet.
     */
    private static void setUpGetEvalOnly (BundleContext context) throws ServletException,NamespaceException
    {
        ServiceReference         ref  = null;
        ref = context.getServiceReference ("org.osgi.service.http.HttpService");
        HttpService http = (HttpService)context.getService (ref);
        if (http!=null) {
        	unregisterServlets (http);
        	http.registerServlet("/",new EvalServlet(),null,null);
        	http.registerServlet ("/license",new LicenseServlet(),null,null);
        }
    }    
    
    private static void setUpPages (BundleContext context, boolean isEval) throws ServletException,NamespaceException // Set up site wide menus...
    {
        ServiceReference         ref  = null;
        ref = context.getServiceReference ("org.osgi.service.http.HttpService");
        HttpService http = (HttpService)context.getService (ref);
        if (http!=null) {
        	
        	// The HTTP service rejects an alias that is already registered with a
        	// NamespaceException, so everything is cleared before re-registering on each hourly
        	// check.
        	unregisterServlets (http);
        	http.registerServlet(ALIAS_EVENT,new EventServlet(),null,null);
        	http.registerServlet(ALIAS_ADD_EVENT,new ViewEventServlet(),null,null);
        	http.registerServlet(ALIAS_EVENT_TYPES,new EventTypesServlet(),null,null);
        	
        	http.registerServlet("/devices",new DeviceServlet(),null,null);
        	http.registerServlet("/devicemanager",new ViewDeviceServlet(),null,null);
        	http.registerServlet("/adddevice",new AddDeviceServlet(),null,null);
        	http.registerServlet("/editdevice",new EditDeviceServlet(),null,null);
        	http.registerServlet("/editroom",new RoomServlet(),null,null);
        	
        	http.registerServlet("/timers",new ShowTimersServlet(),null,null);
        	http.registerServlet("/timeredit",new EditTimerServlet(),null,null);
        	
        	http.registerServlet ("/prefs",new PrefsServlet(),null,null);
        	http.registerServlet ("/license",new LicenseServlet(),null,null);
        	// Requests are matched by the longest registered alias prefix, so the root only
        	// catches paths that no other alias matches.
        	http.registerServlet ("/",new HomePageServlet(),null,null);
        	
        	http.registerResources(ALIAS_SCRIPTS,SCRIPTS_BASE,null);
        	
        }
        
        ref = context.getServiceReference ("org.bradelor.bundle.html.MenuService");
        MenuService menusvc = (MenuService)context.getService (ref);
        if (menusvc!=null) {
        	// Cleared before rebuilding so that repeated checks do not pile up duplicate menu
        	// items; positions 0 to 4 are fixed, and 5 appears only for an evaluation licence.
        	menusvc.clearSiteWideMenus();
        	menusvc.addSiteWideMenuItem (0, new Anchor ("/","Home"));
        	menusvc.addSiteWideMenuItem (1, new Anchor ("/timers","Timers"));
        	menusvc.addSiteWideMenuItem (2, new Anchor ("/devicemanager","Devices"));        	
        	menusvc.addSiteWideMenuItem (3, new Anchor (ALIAS_EVENT,"Events"));
        	menusvc.addSiteWideMenuItem (4, new Anchor ("/prefs","Preferences"));
        	if (isEval) {
        		menusvc.addSiteWideMenuItem (5, new Anchor ("/license","License"));
        	}
        }
        
    }    
    
    
    public void stop (BundleContext context) throws Exception
    {
    	// Cancelled first so that no further scheduled check can register pages again after the
    	// bundle stops.
    	if (m_chkt!=null) {
    		m_chkt.cancel();
    	}
    	m_chkt=null;
        ServiceReference         ref  = null;
        ref = context.getServiceReference ("org.osgi.service.http.HttpService");
        HttpService http = (HttpService)context.getService (ref);
        if (http!=null) {
        	unregisterServlets (http);
        }
        // Cleared last; getContext returns null from here on.
        m_context=null;
    }
    
    /**
     * Covers every alias used by any of the three setups, including the scripts resource, so no
     * registration from the previous mode survives.
     */
    private static void unregisterServlets (HttpService http)
    {
	    http.unregister(ALIAS_EVENT);
	    http.unregister(ALIAS_ADD_EVENT);
	    http.unregister(ALIAS_EVENT_TYPES);
	    http.unregister("/devices");
	    http.unregister("/devicemanager");
	    http.unregister("/adddevice");
	    http.unregister("/editdevice");
	    http.unregister("/editroom");
	    http.unregister(ALIAS_SCRIPTS);
	    http.unregister ("/license");
	    http.unregister ("/timeredit");
	    http.unregister ("/timers");
	    http.unregister ("/prefs");
	    http.unregister("/");
    }
    
    public static BundleContext getContext()
    {
    	return m_context;
    }
    
    
    public static void checkLicense (BundleContext context) throws ServletException,NamespaceException
    {
    	ServiceReference         ref  = null;
    	// Read once at entry; when it is absent, a new UUID is generated and persisted under the
    	// same PID and key.
    	String  storedId = ConfUtil.getProperty (APPLICATION_PID, PROP_ID);
    	if (storedId==null) {
    		 UUIDGenerator gen = new UUIDGenerator();
    	     String id = gen.generate();
    	     ConfUtil.setProperty (APPLICATION_PID,PROP_ID,id);
    	}
    	
        // With no licensing service, nothing is registered or changed; with no licence, the
        // evaluation-request setup is used; with a licence that fails verification,
        // registration-only.
        ref = context.getServiceReference ("com.bradelor.bundle.licensing.LicenseService");
        if (ref!=null) {
        	LicenseService li = (LicenseService)context.getService(ref);
        	if (li!=null) {
        		if (li.hasLicence()) {
        			if (li.verifyLicense()) {
        				String locInf = li.getID();
        				// A verified licence unlocks the full site only if its id equals the
        				// stored one; a null stored id counts as a mismatch and gives
        				// registration-only.
        				if (storedId!=null && storedId.equals (locInf)) {
        					setUpPages (m_context, li.isEvaluation());
        				}
        				else {
        					setUpRegistrationOnly (m_context);
        				}
        			}
        			else {
        				setUpRegistrationOnly (m_context);
        			}
        		}
        		else {
        			setUpGetEvalOnly(m_context);
        		}
        	}
        }
    }
    
    private static class CheckLicense extends TimerTask
    {
    	final XIONActivator activator;
    	CheckLicense (XIONActivator activator)
    	{
    		this.activator=activator;
    	}
		/**
		 * Uses the static context rather than the held activator; any exception ends the whole JVM
		 * with status -1, not just this bundle.
		 */
		public void run() {
			try {
				checkLicense (getContext());
			}
			catch (Exception e) {
				System.out.println("Failed to check license sucesfully. Shutting down...");
				e.printStackTrace();
				System.exit(-1);
			}
		}
    }
    
    
    /**
     * Returns null when no licensing service is registered; it dereferences m_context, so it is
     * only usable between start and stop.
     */
    public static LicenseService getLicenseService ()
    {
    	 LicenseService li = null;
    		 ServiceReference   ref  = null;
    	     ref = m_context.getServiceReference ("com.bradelor.bundle.licensing.LicenseService");
    	     if (ref!=null) {
    	    	 li = (LicenseService)m_context.getService(ref);
    	     }
    		   return li;
    	}

}
