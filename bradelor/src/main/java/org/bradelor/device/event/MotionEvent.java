package org.bradelor.device.event;

/**
 * Event representing motion detection by a device.
 * 
 *  
 */
public class MotionEvent
{

    private String m_instId = null;

    /**
     * Creates a new instance of the event.
     * 
     * @param instId
     *            The instance of the device.
     */
    public MotionEvent( String instId )
    {
        // Not checked, so a null id is kept and returned by getInstanceId.
        m_instId = instId;
    }

    /**
     * Returns the instance id associated with the event.
     * 
     * @return The instance id associated with the event.
     */
    public String getInstanceId()
    {
        return m_instId;
    }

}
