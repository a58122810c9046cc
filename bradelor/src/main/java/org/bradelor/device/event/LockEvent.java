package org.bradelor.device.event;

/**
 * Event to define changes in the state of a lock.
 * 
 *  
 */
public class LockEvent
{
    public static int UNLOCKED = 0;
    public static int LOCKED = 1;
    public static int OPEN = 2;
    public static int CLOSED = 3;
    public static int TAMPER = 4;
    public static int ALARM = 5;

    /**
     * Always replaced by the constructor argument. Any int is accepted, not only the six codes
     * above.
     */
    private int m_type = UNLOCKED;

    /**
     * Creates a new instance of the event.
     * 
     * @param type
     *            The type of the event.
     */
    public LockEvent( int type )
    {
        m_type = type;
    }

    /**
     * Returns the type of event.
     * 
     * @return The type of event.
     */
    public int getType()
    {
        return m_type;
    }

}
