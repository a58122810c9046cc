package org.bradelor.statemanager;

/**
 * This class represents a state of a device or a state of a
 * sensor/controller on a device.
 */
public class State implements java.lang.Cloneable {
    
    /** State that reprepsents no state */
    public static final int NO_STATE = -1;
    
    /** Value that represents no value */
    public static final int NO_VALUE = -1;
    
    /** A value for any reading node on a device */
    public static final int NO_NODE = -1;
    
    // the device instance
    private String m_devInstId = null;
    // the device value
    private int m_value = NO_VALUE;
    // additional state egs OPEN, CLOSED
    private int m_state = NO_STATE;
    // The node id of the sensor, will be -1 if for the main device
    private int m_nodeId = NO_NODE;
    
    /**
     * Get the id of the device instance that this state if from
     * @return The devince instance identifier
     */
    public String getDevInstId() {
        return m_devInstId;
    }
    
    /**
     * Set the id of the device instance that this state if from
     * @param id The devince instance identifier
     */
    public void setDevInstId(String id) {
        m_devInstId = id;
    }
    
    /**
     * Get the state value which represents additional states specifi
     * to the type of driver interface specification
     * @return The state int
     */
    public int getState() {
        return m_state;
    }

    /**
     * Get the node id of the sensor on the device, this will be -1
     * if this state is for the actual device itself
     * @return The node id
     */
    public int getNodeId() {
        return m_nodeId;
    }
    
    /**
     * Set the node id of the sensor.  This will be -1 if the state
     * setting is for the device overall
     * @param nodeid The node id
     */
    public void setNodeId(int nodeid) {
        m_nodeId = nodeid;
    }
    
    /**
     * Set the state which represents additional states specifi
     * to the type of driver interface specification
     */
    public void setState(int value) {
        m_state = value;
    }

    /**
     * Get the device/nodes value, usually a sensor reading
     * @return The current value from the device
     */
    public int getValue() {
        // NO_VALUE is -1, so a real reading of -1 cannot be told apart from a value that was never
        // set.
        return m_value;
    }
    
    /**
     * Set the device/nodes value, usually a sensor reading
     * @param value The new value of the device
     */
    public void setValue(int value) {
        m_value = value;
    }
    
    /**
     * Test if this state matches all dev inst, state, node id
     * @param devinst The instance to match
     * @param nodeid The node id of the device
     * @param state The state associated with the node
     * @return True if all match
     */
    public boolean doesMatch(String devinst, int nodeid, int state) {
        // A null stored instance id never matches, even against a null devinst, because equals is
        // only called on a non-null stored id.
        if (m_devInstId != null && m_devInstId.equals(devinst) && m_nodeId == nodeid &&
                m_state == state)
            return true;
        return false;
    }
    
    /**
     * Test if this state matches dev inst and state
     * @param devinst The instance to match
     * @param state The state associated with the node
     * @return True if all match
     */
    public boolean doesMatch(String devinst, int state) {
        // The node id is ignored here, so a state on any node of the instance matches, including
        // the whole-device entry at node -1.
        if (m_devInstId != null && m_devInstId.equals(devinst) &&
                m_state == state)
            return true;
        return false;
    }
    
    /**
     * Gets a new instance that cloned of this state
     * @return A new cloned state
     */
    protected Object clone() {
        // Builds a new State instead of calling super.clone(), so there is no
        // CloneNotSupportedException to handle. The fields are ints and an immutable String, so
        // the copy shares nothing that can change. It stays protected, and StateManager can call
        // it only because it is in the same package.
        State s = new State();
        
        s.setDevInstId(this.m_devInstId);
        s.setNodeId(this.m_nodeId);
        s.setState(this.m_state);
        s.setValue(this.m_value);
        
        return s;
    }
}
