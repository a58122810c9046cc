package org.bradelor.device.event;

import org.bradelor.statemanager.State;

/**
 * Event to indicate the state of an object has changed.
 * 
 *  
 */
public class StateEvent
{
    private State m_newstate = null;
    private State m_prevstate = null;

    public StateEvent( State newstate, State prevstate )
    {
        // Neither state is checked. Both getters return exactly what was passed, including null.
        m_newstate = newstate;
        m_prevstate = prevstate;
    }

    /**
     * Returns the new state.
     * 
     * @return The new state.
     */
    public State getState()
    {
        return m_newstate;
    }

    /**
     * Returns the previous state.
     * 
     * @return The previous state.
     */
    public State getPreviousState()
    {
        return m_prevstate;
    }

}
