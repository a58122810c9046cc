/*
 * Starts the device bundle: it binds the DeviceManager singleton to the bundle context, runs its
 * update check and basic type setup, then registers the device-manager servlets when configured,
 * two virtual drivers with their HTML helpers, the script resources and the floorplan HTML module.
 * Servlets need both the manage property and an available HttpService, while everything else is
 * registered regardless of configuration. stop works only on HttpService aliases.
 */
package org.bradelor.bundle.device;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.cm.ConfUtil;
import org.bradelor.bundle.html.HTMLModule;
import org.bradelor.device.model.BasicDeviceTypes;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Driver;
import org.osgi.service.http.HttpService;

public class DevicesActivator
    implements BundleActivator
{

    /**
     * Shared static logger; in this class it reports only servlet registration failures.
     */
    protected static Log m_logger = LogFactory.getLog(DevicesActivator.class);

    /**
     * URL alias under which the script resources are served; the floorplan module builds its
     * tooltip script URL from this alias plus TT_LIB.
     */
    public static final String ALIAS_SCRIPTS = "/devscripts";

    /**
     * Resource path prefix that the HttpService maps onto ALIAS_SCRIPTS, so a request for
     * /devscripts/wz_tooltip.js is served from this path plus /wz_tooltip.js.
     */
    public static final String SCRIPTS_BASE = "org/bradelor/bundle/device/script";
    public static final String DD_LIB = "wz_dragdrop.js";
    public static final String TT_LIB = "wz_tooltip.js";

    public static final String FP_LIB = "floorplan.js";

    public static final String DEVICE_PID = "org.bradelor.bundle.device";
    /**
     * Only presence counts: start tests the value against null alone, so any value, even an empty
     * one, turns the servlets on.
     */
    private static final String PROP_MANAGE = "manage";

    /*
     * (non-Javadoc)
     *
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context)
        throws Exception
    {
        DeviceManager mgr = DeviceManager.getInstance();
        mgr.setContext(context);

        // check for updates
        mgr.checkForDeviceUpdates();

        BasicDeviceTypes.setupTypes();

        // check setup
        String mng = ConfUtil.getProperty(DEVICE_PID, PROP_MANAGE);
        // Servlets are registered only when the manage property is set. The drivers and the HTML
        // module below are registered either way.
        if (mng != null)
        {

            // get the http service
            ServiceReference httpref = context.getServiceReference(HttpService.class.getName());
            // Without a service reference getService is skipped, and the servlets are simply not
            // registered.
            HttpService service = httpref == null ? null : (HttpService) context.getService(httpref);
            if (service != null)
            {

                // register servlets
                try
                {
                    // devices
                    service.registerServlet(DeviceServlet.ALIAS, new DeviceServlet(), null, null);

                    // device manager pages
                    service.registerServlet("/devicemanager", new ViewDeviceServlet(), null, null);

                    service.registerServlet("/adddevice", new AddDeviceServlet(), null, null);

                    service.registerServlet(EditDeviceServlet.ALIAS, new EditDeviceServlet(), null, null);

                    service.registerServlet("/editroom", new RoomServlet(), null, null);

                    service.registerServlet("/devicefloorplan", new FloorplanServlet(), null, null);
                }
                catch (Exception e)
                {
                    // All six registrations share one try block, so a failure skips the ones after
                    // it; the error is logged and start carries on with the drivers.
                    m_logger.fatal("Failed to register HTTP servlet for device viewing.", e);
                }

            }

        }

        // Register virtual devices

        String[] vbdIfaces =
            { VirtualBinaryDriver.class.getName(), Driver.class.getName() };

        VirtualBinaryDriver vbd = new VirtualBinaryDriver();
        // Published under both its own class name and the Driver interface, so the device-access
        // layer sees it as a driver and bundle code can look it up by class.
        context.registerService(vbdIfaces, vbd, null);

        String[] vldIfaces =
            { VirtualLevelDriver.class.getName(), Driver.class.getName() };

        VirtualLevelDriver vld = new VirtualLevelDriver();
        context.registerService(vldIfaces, vld, null);

        // their helpers, named in their DeviceInfos
        context.registerService(VirtualBinaryDriverHTML.class.getName(), new VirtualBinaryDriverHTML(), null);
        context.registerService(VirtualLevelDriverHTML.class.getName(), new VirtualLevelDriverHTML(), null);

        // scripts of the floorplan pages and module
        ServiceReference scriptsref = context.getServiceReference(HttpService.class.getName());
        // The HttpService is looked up again here, outside the manage check, so the scripts are
        // served whenever the service exists.
        if (scriptsref != null)
            ((HttpService) context.getService(scriptsref)).registerResources(ALIAS_SCRIPTS, SCRIPTS_BASE, null);

        // HTML module
        FloorplanHTMLModule floorplan = new FloorplanHTMLModule();
        // Published as an HTMLModule; the module reports its name as floorplan.
        context.registerService(HTMLModule.class.getName(), floorplan, null);

    }

    /*
     * (non-Javadoc)
     *
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context)
        throws Exception
    {

        // Only HTTP aliases are removed here; the OSGi services registered in start are left to
        // the framework, which drops a bundle's services when it stops.
        ServiceReference httpref = context.getServiceReference(HttpService.class.getName());
        HttpService service = httpref == null ? null : (HttpService) context.getService(httpref);
        if (service != null)
        {

            // Unregisters in reverse order of registration in start.
            service.unregister(ALIAS_SCRIPTS);
            service.unregister("/devicefloorplan");

            // unregister servlets
            service.unregister("/editroom");
            service.unregister(EditDeviceServlet.ALIAS);
            service.unregister("/adddevice");

            service.unregister("/devicemanager");
            service.unregister(DeviceServlet.ALIAS);

        }

    }

}
