package org.bradelor.device.event;

import org.bradelor.bundle.device.DeviceEventProducer;

/**
 * Event producer for motion events.
 * 
 *  
 */
public class MotionEventProducer extends DeviceEventProducer
{

    private static MotionEventProducer m_instance = null;

    private MotionEventProducer()
    {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one producer.
     */
    public static synchronized MotionEventProducer getInstance()
    {
        if ( m_instance == null )
        {
            m_instance = new MotionEventProducer();
        }
        return m_instance;
    }

    /**
     * Alerts all listeners that motion was detected by a particular device.
     * 
     * @param instId
     *            The id of the device instance.
     */
    public void motionDetected( String instId )
    {
        MotionEvent me = new MotionEvent( instId );
        // Listeners receive a DeviceEvent whose getSource returns this MotionEvent, not the id
        // string.
        DeviceEvent de = new DeviceEvent( me );
        fireEvent( de );
    }
}
