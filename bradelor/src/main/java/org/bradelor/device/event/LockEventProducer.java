package org.bradelor.device.event;

import org.bradelor.bundle.device.DeviceEventProducer;

/**
 * Event producer for lock events.
 * 
 *  
 */
public class LockEventProducer extends DeviceEventProducer
{
    private static LockEventProducer m_instance;

    /**
     * Creates a new instance of the producer.
     */
    private LockEventProducer()
    {
    }

    /**
     * Returns an instance of the lock event producer.
     * 
     * @return An instance of the lock event producer.
     */
    public static synchronized LockEventProducer getInstance()
    {
        // Synchronized, so concurrent first calls still create exactly one producer.
        if ( m_instance == null )
        {
            m_instance = new LockEventProducer();
        }
        return m_instance;
    }

    /**
     * Fires a lock event.
     * 
     * @param event
     *            The event to send to all listeners.
     */
    public void fireEvent( LockEvent event )
    {
        // The base producer only fires DeviceEvent, so the lock event is wrapped. Listeners get it
        // back through getSource.
        DeviceEvent deviceEvent = new DeviceEvent( event );
        super.fireEvent( deviceEvent );
    }
}
