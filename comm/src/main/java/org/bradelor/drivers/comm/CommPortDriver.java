/*
 * Finds serial port names when the bundle starts and keeps them in one shared static list, which
 * the HTML helper reads to build its port selector. On Windows it sets up the Win32 javax.comm
 * driver; on other systems it sets up the RXTX driver under gnu.io. It then lists the port
 * identifiers that the chosen driver reports. The Driver methods match and attach return fixed
 * values.
 */
package org.bradelor.drivers.comm;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.comm.CommDriver;
import javax.comm.CommPortIdentifier;

import org.bradelor.bundle.device.BradeLorDriver;
import org.bradelor.utils.OSUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Driver;
import org.osgi.service.log.LogService;

public abstract class CommPortDriver implements Driver, BradeLorDriver
{
	public static final String PARAM_COM_PORT = "comport";
	/**
	 * getComPorts returns this same list object, so anyone holding it sees the contents change
	 * when initialise runs again.
	 */
	protected static List m_portNames = new ArrayList();

	/* (non-Javadoc)
	 * @see org.osgi.service.device.Driver#match(org.osgi.framework.ServiceReference)
	 */
	public int match(ServiceReference ref) throws Exception
	{
		// Returns 0 for every reference, whatever device it names.
		return 0;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.device.Driver#attach(org.osgi.framework.ServiceReference)
	 */
	public String attach(ServiceReference ref) throws Exception
	{
		return null;
	}
	
	/**
	 * Gets the list of Com ports on this machine
	 * @return a List of Strings representing the Comm port names
	 */
	public static List getComPorts()
	{
		return m_portNames;
	}


	public static void initialise()
	{
		try
		{
			// Clearing first means that calling initialise again replaces the names instead of
			// adding duplicates.
			m_portNames.clear();
			if (OSUtil.checkOS("windows"))
			{
				Properties	props = System.getProperties();
				// The javax.comm.Driver system property is set to the same class that is then
				// created and initialised by hand.
				props.put("javax.comm.Driver","com.sun.comm.Win32Driver");
				System.setProperties(props);
				// The driver is loaded by class name, so a missing driver class throws an
				// exception. That exception lands in the catch below and leaves the list empty.
				CommDriver commDriver = (CommDriver)Class.forName("com.sun.comm.Win32Driver").newInstance();
				commDriver.initialize();
				Enumeration portList = CommPortIdentifier.getPortIdentifiers();
				CommPortIdentifier port;
				while (portList.hasMoreElements())
				{
					port = (CommPortIdentifier)portList.nextElement();
					m_portNames.add(port.getName());
					LogService log = CommActivator.getLogService();
					if (log != null)
						log.log(LogService.LOG_DEBUG, "[COMM]Found port: "+port.getName());
				}
			}
			else
			{
				Properties	props = System.getProperties();
				props.put("javax.comm.Driver","gnu.io.RXTXCommDriver");
				System.setProperties(props);
				gnu.io.CommDriver commDriver = (gnu.io.CommDriver)Class.forName("gnu.io.RXTXCommDriver").newInstance();
				commDriver.initialize();
				Enumeration portList = gnu.io.CommPortIdentifier.getPortIdentifiers();
				gnu.io.CommPortIdentifier port;
				while (portList.hasMoreElements())
				{
					port = (gnu.io.CommPortIdentifier)portList.nextElement();
					// Unlike the Windows branch, ports already owned elsewhere are left out of the
					// list, though they are still logged.
					if (!port.isCurrentlyOwned())
						m_portNames.add(port.getName());
					LogService log = CommActivator.getLogService();
					if (log != null)
						log.log(LogService.LOG_DEBUG, "[RXTX]Found port: "+port.getName());
				}				
			}
		}
		catch(Exception e)
		{
			// Any failure stops the port loop. Names added before the failure stay in the list.
			LogService log = CommActivator.getLogService();
			if (log != null)
				log.log(LogService.LOG_WARNING, "Failed to find Comm port driver",e);			
		}
	}
}
