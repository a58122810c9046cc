package org.bradelor.utils.xap;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * xAP identity and broadcast settings, loaded from xap.properties on the classpath with
 * built-in defaults
 */
public class XAPProperties
{

    /**
     * This logger is registered under XAPBSC's name, so its output appears in that category.
     */
    private static final Log 	m_logger 	= LogFactory.getLog(XAPBSC.class);
    
    private static Properties  m_props     = null;
    
    private static String PROP_VENDOR 		= "org.bradelor.utils.xap.vendor";
    private static String PROP_DEVICE = "org.bradelor.utils.xap.device";
    private static String PROP_INSTANCE = "org.bradelor.utils.xap.instance";
    private static String PROP_UID 			= "org.bradelor.utils.xap.uid";
    private static String PROP_BCAST_ADDR = "org.bradelor.utils.xap.bcast.addr";
    
    /**
     * The defaults below stay in effect when the properties file is missing, fails to load or
     * lacks a key.
     */
    private static String m_vendor = "Acme";

    private static String m_device = "Widget";

    private static String m_instance = "Number1";

    private static String m_uid = "FF123400";

    private static String m_broadcastAddress = null;
    
    static {
    	m_props = new Properties();
    	// The resource is looked up beside this class, at exactly this classpath path. A null
    	// stream leaves every default in place.
    	InputStream in = XAPProperties.class.getClassLoader().getResourceAsStream("org/bradelor/utils/xap/xap.properties");
    	
    	if (in != null)
    	{
    		try
    		{
    			m_props.load(in);
    			// Each key overrides only its own default. A key that is present with an empty
    			// value yields an empty string.
    			if (m_props.containsKey(PROP_VENDOR))
    			{
    				m_vendor = m_props.getProperty(PROP_VENDOR);
    			}
        		if (m_props.containsKey(PROP_DEVICE))
        		{
        			m_device = m_props.getProperty(PROP_DEVICE);
        		}
        		if (m_props.containsKey(PROP_INSTANCE))
        		{
        			m_instance = m_props.getProperty(PROP_INSTANCE);
        		}
        		if (m_props.containsKey(PROP_UID))
        		{
        			m_uid = m_props.getProperty(PROP_UID);
        		}
        		if (m_props.containsKey(PROP_BCAST_ADDR))
        		{
        			m_broadcastAddress = m_props.getProperty(PROP_BCAST_ADDR);
        		}
    			
    		} catch (IOException ioe)
    		{
    			// load throws before any key is copied, so every default remains.
    			m_logger.fatal("Failed to find xAP properties. Will use defaults.");
    		}
    	}
    	
    	
    	// use the broadcast address of a site local IPv4 address when none is configured
    	if (m_broadcastAddress == null)
    	{
	    	try
	    	{
	    	Enumeration ifs = NetworkInterface.getNetworkInterfaces();
	    	boolean found = false;
	    	while(ifs.hasMoreElements() && !found)
	    	{
	    		NetworkInterface ni = (NetworkInterface) ifs.nextElement();
	    		
	    		Iterator inetAddresses = ni.getInterfaceAddresses().iterator();
	    		while(inetAddresses.hasNext() && !found)
	    		{
	    			InterfaceAddress ia = (InterfaceAddress) inetAddresses.next();
	    			InetAddress addr = ia.getAddress();
	    			// Site-local covers the private IPv4 ranges 10/8, 172.16/12 and 192.168/16.
	    			if( Inet4Address.class.isAssignableFrom(addr.getClass()) 
	    				&& addr.isSiteLocalAddress()
	    				&& ia.getBroadcast() != null)
	    			{
	    				m_broadcastAddress = ia.getBroadcast().getHostAddress();
	    				found = true;
	    			}
	    		}
	    	}
	    	m_logger.info("Using broadcast address " + m_broadcastAddress);
	    	} catch (Exception e)
	    	{
	    		// Any exception during the interface scan is logged and the class still loads.
	    		m_logger.fatal("Failed to obtain broadcast address for xAP messages. Message sending will be disabled.", e);
	    	}
    	}
    	
    }


    /**
     * @return Returns the vendor.
     */
    public static String getVendor()
    {
        return m_vendor;
    }

    /**
     * @return Returns the device.
     */
    public static String getDevice()
    {
        return m_device;
    }

    /**
     * @return Returns the instance.
     */
    public static String getInstance()
    {
        return m_instance;
    }

    /**
     * @return Returns the uid.
     */
    public static String getUID()
    {
        return m_uid;
    }

    /**
     * @return Returns the broadcastAddress.
     */
    public static String getBroadcastAddress()
    {
        // Null unless xap.properties sets the broadcast address key or a site local interface has one.
        return m_broadcastAddress;
    }

}
