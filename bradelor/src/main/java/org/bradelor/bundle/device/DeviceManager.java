package org.bradelor.bundle.device;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.device.model.DeviceDAO;
import org.bradelor.device.model.DeviceInfo;
import org.bradelor.device.model.DeviceNode;
import org.bradelor.device.model.DeviceType;
import org.bradelor.device.model.DriverDescriptor;
import org.bradelor.device.model.Room;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Singleton front for DeviceDAO. It also listens to OSGi service events to record driver device
 * types and infos and to start scanners.
 */
public class DeviceManager implements ServiceListener
{

	protected static Log m_logger = LogFactory.getLog(DeviceManager.class);
	private static final String NOTHING_XML = "<empty></empty>";

	private static DeviceManager m_instance;
    
    private DeviceDAO m_devDAO = null;
    private BundleContext m_context = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DeviceManager getInstance()
    {
        if(m_instance == null) {
            m_instance = new DeviceManager();
        }
    	return m_instance;
    }
    
    private DeviceManager()
    {
        super();        
        m_devDAO = new DeviceDAO();
    }

	/**
	 * Must be called before serviceChanged, deviceScan or any driver or helper lookup, since those
	 * use m_context. The listener has no filter, so it receives every service event.
	 */
	public void setContext(BundleContext context)
	{
		m_context = context;
		m_context.addServiceListener(this);
	}

	public void checkForDeviceUpdates() 
	{
	    
	}
	
	public List getDevicesInfo()
	{
	    return m_devDAO.getDeviceInfos();
	}
	
	
	public List getDeviceTypes()
	{
		return m_devDAO.getDeviceTypes(false);
	}

	public List getDeviceTypes(boolean musthavedevs)
	{
		return m_devDAO.getDeviceTypes(musthavedevs);
	}

	public void saveDeviceType(DeviceType type)
	{
		m_devDAO.saveDeviceType(type);
	}
	public void removeDeviceType(DeviceType type)
	{
		m_devDAO.removeDeviceType(type);
	}

	public List getDeviceInfos()
	{
		return m_devDAO.getDeviceInfos();
	}

	public DeviceInfo getDeviceInfo(String id)
	{
		return m_devDAO.getDeviceInfo(id);
	}

	public DeviceInfo getDeviceInfoWithType(String id)
	{
		return m_devDAO.getDeviceInfoWithType(id);
	}

	public List getDeviceInfoByType(String type)
	{
		return m_devDAO.getDeviceInfoByType(type);
	}

	public List getDeviceInfoByType(String type, boolean manual)
	{
		return m_devDAO.getDeviceInfoByType(type, manual);
	}

	public List getDeviceInstances()
	{
		return m_devDAO.getDeviceInstances();
	}

    /**
     * @return number of devices in the home
     */
    public int getDeviceInstanceCount() {
        return m_devDAO.getDeviceInstanceCount();
    }
    
	
	public DeviceInstance getDeviceInstance(String instId)
	{
        DeviceInstance inst = null;
        // A null id returns null without asking the DAO.
        if (instId != null) {
            inst = m_devDAO.getDeviceInstance(instId);
		}
        return inst;
	}

	public List getDeviceInstancesByType(String deviceTypeId)
	{
		return m_devDAO.getDeviceInstancesByType(deviceTypeId);
	}

    
    public List getDeviceInstancesByTypeAndRoom(String type, int roomId)
    {
        return m_devDAO.getDeviceInstancesByTypeAndRoom(type, roomId);
    }
    
    public List getDeviceInstancesByTypeAndRoom(String[] type, int roomId)
    {
        return m_devDAO.getDeviceInstancesByTypeAndRoom(type, roomId);
    }

    public int getDeviceInstancesCountByTypeAndRoom(String[] type, int roomId)
    {
        return m_devDAO.getDeviceCountByTypeAndRoom(type, roomId);
    }

    
    public int getDeviceInstancesCountByType(String[] type)
    {
        return m_devDAO.getDeviceCountByType(type);
    }

    public List getDeviceInstancesByTypeAndRoom(String[] type, int roomId, int numDev, int devPage)
    {
        return m_devDAO.getDeviceInstancesByTypeAndRoom(type, roomId, numDev, devPage);
    }
    
    public List getDeviceInstancesByType(String[] deviceTypeIds)
    {
        return m_devDAO.getDeviceInstancesByType(deviceTypeIds);
    }
    
    public List getDeviceInstancesByType(String[] deviceTypeIds, int numDev, int devPage)
    {
        return m_devDAO.getDeviceInstancesByType(deviceTypeIds, numDev, devPage);
    }
	
	public List getDeviceInstancesByProperties(Map props)
	{
		return m_devDAO.getDeviceInstancesByProperties(props);
	}

	public List getDeviceInstanceByProperty(String propKey, String propValue)
	{
		return m_devDAO.getDeviceInstancesByProperty(propKey, propValue);
	}

	/**
	 * Updates when an instance with the same id is already stored, otherwise adds it. A null id
	 * always adds.
	 */
	public void saveDeviceInstance(DeviceInstance di)
	{
        boolean exists = false;
        
        // See if the instance exists already. If it does use .update()
        // if not then .insert() for creation.
        String instid = di.getId();
        if(instid != null) {
            DeviceInstance inst = m_devDAO.getDeviceInstance(instid);
            if(inst != null)
                exists = true;
        }
        
        if(exists)
    		m_devDAO.updateDeviceInstance(di);
        else
            m_devDAO.addDeviceInstance(di);
	}

	/**
	 * The driver is told before the stored instance is deleted, so it still receives the full
	 * record. The DAO delete runs even when no instance or driver is found.
	 */
	public void removeDeviceInstance(String instId)
	{
		
		// lets see if we can find the driver...
		// get the device instance, and if found get the device id
		// and find the driver service for the device
		
		DeviceManager mgr = DeviceManager.getInstance();
		
		DeviceInstance inst = mgr.getDeviceInstance(instId);

		if (inst != null) {
			ServiceReference driverRef = getDeviceDriverServiceRef(inst.getDeviceId());

			if (driverRef != null) {
				// get the service
				Object driverObj = m_context.getService(driverRef);
				// The service found through the driver name is notified if it is a BradeLorDriver.
				if (driverObj != null &&
                        BradeLorDriver.class.isAssignableFrom(driverObj.getClass())) {

					// found the service, cast it to BradeLorDriver
					BradeLorDriver driver = (BradeLorDriver) driverObj;

					// let the driver know to remove the device
					driver.removeDevice(inst);

				}
			} else {
				m_logger.fatal("Failed to find driver service for device: " + inst.getName());
			}
		}
		m_devDAO.removeDeviceInstance(instId);
	}

    /**
     * Returns null when the device info, its helper name or the registered service is missing, or
     * when the service is not an AbstractHelper.
     */
    public AbstractHelper getDeviceHelper(String devId)
    {
    	AbstractHelper helper = null;
        
        ServiceReference helperRef = getDeviceHelperServiceRef(devId);
        
        if(helperRef != null) {
            // get the service
            Object helperObj = m_context.getService(helperRef);
            if(helperObj != null &&
                    AbstractHelper.class.isAssignableFrom(helperObj.getClass())) {

                // found the service, cast it to AbstractHelper
                helper = (AbstractHelper) helperObj;
            }
        }

    	return helper;
    }

    
    /**
     * Same rule as getDeviceHelper, but uses the driver name and BradeLorDriver.
     */
    public BradeLorDriver getDeviceDriver(String devId)
    {
        BradeLorDriver driver = null;
        
        ServiceReference driverRef = getDeviceDriverServiceRef(devId);
        
        if(driverRef != null) {
            // get the service
        	Object driverObj = m_context.getService(driverRef);
            if(driverObj != null &&
                    BradeLorDriver.class.isAssignableFrom(driverObj.getClass())) {

                // found the service, cast it to BradeLorDriver
                driver = (BradeLorDriver) driverObj;
            }
        }

        return driver;
    }

    /**
     * Looks up the service named as helper in the stored DeviceInfo, and returns null when either
     * one is unknown.
     */
    private ServiceReference getDeviceHelperServiceRef(String devId)
    {
	    ServiceReference ref = null;

        DeviceInfo info = m_devDAO.getDeviceInfo(devId);
        if(info != null) {
		String serviceName = info.getHelperName();
		if (serviceName != null) {
				ref = m_context.getServiceReference(serviceName);
		}
        }
        return ref;
    }

    private ServiceReference getDeviceDriverServiceRef(String devId)
    {
    	ServiceReference ref = null;
        if(devId != null ) {
            DeviceInfo info = m_devDAO.getDeviceInfo(devId);
            if(info != null) {
                String serviceName = info.getDriverName();
                if(serviceName != null)
                	ref = m_context.getServiceReference(serviceName);
            }
        }
        return ref;
    }
   
	// implement the service interface

	public void serviceChanged(ServiceEvent event)
	{
		if(m_context == null) {
			// We cannot continue as we have not had the context set...
			// oh my. At this point bad things are happening
			return;
		}
        
		int evType = event.getType();
		ServiceReference ref = event.getServiceReference();
		// The service is fetched for every event, whatever its type.
		Object service = m_context.getService(ref);
        
		switch(evType) {
			// A service can be both a scanner and a driver, and then both branches run. The scan
			// runs on its own daemon thread so that event delivery is not held up and the thread
			// does not keep the JVM alive.
			case ServiceEvent.REGISTERED:
				// When a new service is registered we need to see what it is 
				// and start processing appropriately

				if(service != null &&
                        DeviceScanner.class.isAssignableFrom(service.getClass())) {
				
					// all device scanners implement this interface
					// so when one is found we need to run it in its own thread
					// so that it can do all of its findings...
					DeviceScannerWorker worker = new DeviceScannerWorker((DeviceScanner)service);
					Thread t = new Thread(worker, "Device Scanner");
					t.setDaemon(true);
					t.start();
				}
                
                if(service != null &&
                        BradeLorDriver.class.isAssignableFrom(service.getClass())) {
				
					// this is a device driver.
					// we need to get the device types it likes and then the device infos

					BradeLorDriver driver = (BradeLorDriver)service;

					// Device types are saved before device infos.
					DeviceType types[] = driver.getDeviceType();
					if(types != null) {
						for(int i = 0; i < types.length; i++) {
							m_devDAO.saveDeviceType(types[i]);
						}
					}

					DeviceInfo infos[] = driver.getDeviceInfo();
					if(infos != null) {
						for(int i = 0; i < infos.length; i++) {
							m_devDAO.saveDeviceInfo(infos[i]);
						}
					}
				}
			break;
			// On modification, the driver's types and infos are saved again.
			case ServiceEvent.MODIFIED:
				
                if(service != null &&
                        BradeLorDriver.class.isAssignableFrom(service.getClass())) {
                    
                    // this is a device driver.
                    // we need to get the device types it likes and then the device infos
                
                    BradeLorDriver driver = (BradeLorDriver)service;
                    
                    DeviceType types[] = driver.getDeviceType();
                    if(types != null) {
	                    for(int i = 0; i < types.length; i++) {
	                        m_devDAO.saveDeviceType(types[i]);
	                    }
                    }
                
	            	DeviceInfo infos[] = driver.getDeviceInfo();
	                if(infos != null) {
	                    for(int i = 0; i < infos.length; i++) {
	                        m_devDAO.saveDeviceInfo(infos[i]);
	                    }
	                }
	            }
			break;
			// The service can still be fetched while it is unregistering, so its types and infos
			// can be read and removed.
			case ServiceEvent.UNREGISTERING:
				
                if(service != null &&
                        BradeLorDriver.class.isAssignableFrom(service.getClass())) {
                    
                    // this is a device driver.
                    // we need to get the device types it likes and then the device infos
                
                    BradeLorDriver driver = (BradeLorDriver)service;
                    
                    DeviceType types[] = driver.getDeviceType();
                    if(types != null) {
	                    for(int i = 0; i < types.length; i++) {
	                        m_devDAO.removeDeviceType(types[i]);
	                    }
                    }
                
	            	DeviceInfo infos[] = driver.getDeviceInfo();
	                if(infos != null) {
	                    for(int i = 0; i < infos.length; i++) {
	                        m_devDAO.removeDeviceInfo(infos[i]);
	                    }
	                }
	            }

			break;
			default:
				// shouldn't really happen as we know about all the event types...
				m_logger.warn("Unknown service change event received by DeviceManager");				
			break;
		}
	}

    public List getRooms()
    {
        return m_devDAO.getRooms();
    }
    
    public Room getRoom(int roomId)
    {
    	return m_devDAO.getRoom(roomId);
    }
    
    public void addRoom(Room r)
    {
        m_devDAO.addRoom(r);
    }
    
    public void removeRoom(int id)
    {
        m_devDAO.removeRoom(id);
    }

	/**
	 * Runs every registered scanner in turn on the caller's thread. Only InvalidSyntaxException is
	 * caught, so a scanner that throws stops the rest.
	 */
	public void deviceScan()
	{
		if(m_context == null) {
			// We cannot continue as we have not had the context set...
			// oh my. At this point bad things are happening
			return;
		}

		try {
		    ServiceReference[] refs = m_context.getServiceReferences(
                    DeviceScanner.class.getName(), null);

			if(refs != null) {
				for(int i = 0; i < refs.length; ++i) {
					ServiceReference ref = refs[i];
					Object service = m_context.getService(ref);
					if(service != null &&
                            DeviceScanner.class.isAssignableFrom(service.getClass())) {
						DeviceScanner scanner = (DeviceScanner)service;
						m_logger.info("Starting scan for devices of type: " + scanner.getDeviceTypeName());
						scanner.doScan();
						m_logger.info("Finished scan for devices of type: " + scanner.getDeviceTypeName());
					}
				}
			}
		} catch (InvalidSyntaxException e) {
			m_logger.fatal("Failed to get device scanner services", e);
		}
	}

	/**
	 * A null object gives the empty marker. A fresh XStream with the aliases is built on each
	 * call, so elements are named devicetype, deviceinstance, device, node and driver.
	 */
	private String getXML(Object obj)
	{
		if (obj != null) {

			XStream xstream = new XStream();
			xstream.alias("devicetype", 
                    DeviceType.class);
			xstream.alias(DeviceInstance.XML_TAG, 
                    DeviceInstance.class);
			xstream.alias("device", 
                    DeviceInfo.class);
			xstream.alias("node", 
                    DeviceNode.class);
			xstream.alias("driver", 
                    DriverDescriptor.class);

			return xstream.toXML(obj);
		}
		return NOTHING_XML;
	}

	public String getDeviceInstanceXML(String instidStr)
	{
		DeviceInstance inst = getDeviceInstance(instidStr);
		return getXML(inst);
	}

	public String getDeviceInfoXML(String devidStr)
	{
		DeviceInfo info = getDeviceInfo(devidStr);
		return getXML(info);
	}

	public String getDeviceByTypeXML(String typeStr)
	{
		List infos = getDeviceInfoByType(typeStr);
		return getXML(infos);
	}

	public String getDeviceInstancesXML()
	{
		List insts = getDeviceInstances();
		return getXML(insts);
	}

	public String getDeviceTypesXML()
	{
		List types = getDeviceTypes();
		return getXML(types);
	}

	public String getDeviceListXML()
	{
		List infos = getDeviceInfos();
		return getXML(infos);
	}

	/**
	 * Each driver service is wrapped in a DriverDescriptor. Returns null when no services are
	 * registered or the lookup fails.
	 */
	public String getDeviceDriversXML()
	{
		ServiceReference[] refs = null;

		try {
			// Drivers are registered under their own class names, so every service is checked.
			refs = m_context.getServiceReferences(null, null);
		} catch (InvalidSyntaxException e) {
			// shouldn't really happen
		}

		if (refs != null) {
			List l = new ArrayList();
			for (int i = 0; i < refs.length; i++) {
				Object dr = m_context.getService(refs[i]);
				if (dr != null && BradeLorDriver.class.isAssignableFrom(dr.getClass()))
					l.add(new DriverDescriptor((BradeLorDriver) dr));
			}
			return getXML(l);
		}
		return null;
	}

	/**
	 * Lists the first objectClass name of each helper service. With no services registered, it
	 * returns the empty marker XML.
	 */
	public String getDeviceHelpersXML()
	{
		ServiceReference[] refs = null;

		try {
			// Helpers are registered under their own class names, so every service is checked.
			refs = m_context.getServiceReferences(null, null);
		} catch (InvalidSyntaxException e) {
			// shouldn't really happen
		}

		if (refs != null) {
			List l = new ArrayList();
			for (int i = 0; i < refs.length; i++) {
				Object helper = m_context.getService(refs[i]);
				if (helper == null || !AbstractHelper.class.isAssignableFrom(helper.getClass()))
					continue;
				// OSGi stores objectClass as a String array.
				String[] clazz = (String[]) refs[i].getProperty("objectClass");
				l.add(clazz[0]);
			}
			return getXML(l);
		}
		return getXML(refs);
	}
}
