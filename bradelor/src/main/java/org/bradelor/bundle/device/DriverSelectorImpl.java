/*
 * Implements the OSGi DriverSelector; select ignores the device reference and the matches and
 * always returns 0, the index of the first Match.
 */
package org.bradelor.bundle.device;

import org.osgi.framework.ServiceReference;
import org.osgi.service.device.DriverSelector;
import org.osgi.service.device.Match;

public class DriverSelectorImpl
    implements DriverSelector
{
    public DriverSelectorImpl()
    {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.device.DriverSelector#select(org.osgi.framework.ServiceReference,
     *      org.osgi.service.device.Match[])
     */
    public int select(ServiceReference reference, Match[] matches)
    {

        return 0;
    }

}
