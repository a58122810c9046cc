/*
 * Implements the OSGi DriverLocator with no lookups: findDrivers returns null for any properties
 * and loadDriver returns null for any id, so it never names or supplies a driver.
 */
package org.bradelor.bundle.device;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.service.device.DriverLocator;

public class DriverLocatorImpl
    implements DriverLocator
{

    public DriverLocatorImpl()
    {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.device.DriverLocator#loadDriver(java.lang.String)
     */
    public InputStream loadDriver(String id)
        throws IOException
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.device.DriverLocator#findDrivers(java.util.Dictionary)
     */
    public String[] findDrivers(Dictionary props)
    {
        return null;
    }

}
