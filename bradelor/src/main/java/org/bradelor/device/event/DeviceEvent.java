package org.bradelor.device.event;

/**
 * Event related to a particular device and with potential data.
 * 
 *  
 */
public class DeviceEvent
{
    /**
     * Producers in this package store the typed LockEvent or MotionEvent here. Listeners recover
     * it with getSource and a cast.
     */
    private Object m_source = null;

    /**
     * Creates a new instance of the event, where the data associated with the
     * event is the same as the event source.
     * 
     * @param source
     *            The source of the event.
     */
    public DeviceEvent( Object source )
    {
        m_source = source;
    }

    /**
     * Returns the source of the event.
     * 
     * @return The source of the event.
     */
    public Object getSource()
    {
        return m_source;
    }
    
    
}
