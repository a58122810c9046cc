package org.bradelor.statemanager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.device.DeviceEventProducer;
import org.bradelor.device.event.DeviceEvent;
import org.bradelor.device.event.StateEvent;

/**
 * This class manages all the setting/getting and events of
 * device states.
 */
public class StateManager extends DeviceEventProducer {
    
    private static final Log m_logger = LogFactory.getLog(StateManager.class);

    /** The logical name used to identify this class */
    public final static String NAME = "DeviceEventProducer";
    
    // The data access obj for the state data.
    private StateDAO m_dao = null;
    
    // ---- static
    private static StateManager m_instance = null;
    /**
     * Construction goes through getInstance. Each manager owns one StateDAO.
     */
    protected StateManager() {
        super();
        m_dao = new StateDAO();
    }
    
     /**
     * Singleton access to this StateManager
     * @return The instance of the State Manager
     */
    public static synchronized StateManager getInstance() {
        // getInstance is synchronized on the class, so concurrent first calls still create only
        // one instance.
        if (m_instance == null) {
            m_instance = new StateManager();
        }
        return m_instance;
    }
    
    /**
     * Set the state of a node of a device instance id.
     * @param devinst The device instance id
     * @param nodeid  The state node
     * @param state The state to set
     * @param fireevent Fire an event with this state change?
     */
    public synchronized void setNodeState(String devinst, int nodeid, int state, boolean fireevent) {
        // All setters are synchronized so that the read, the compare and the DAO's
        // select-then-write run as one step per manager.
        State s = m_dao.getState(devinst,nodeid);
        // When no row exists, the State is stored with value NO_VALUE, and the event gets a null
        // previous state.
        if (s == null) {
            // create
            s = new State();
            s.setDevInstId(devinst);
            s.setState(state);
            s.setNodeId(nodeid);
            doStateChange(s,null,fireevent);
        }
        else if (state != s.getState()) {
            // update
            State prev = (State)s.clone();
            s.setState(state);
            m_logger.debug(new StringBuffer("Setting state to ").append(state)
                    .append(" on device ").append(devinst).append(" node ")
                    .append(nodeid).toString());
            doStateChange(s,prev,fireevent);
        }
    }
    
    /**
     * Set the state of a device instance id.
     * @param devinst The device instance id
     * @param state The state to set
     * @param fireevent Fire an event with this state change?
     */
    public synchronized void setState(String devinst, int state, boolean fireevent) {
        // The lookup without a node can return a row for any node of the instance. An update then
        // writes back under that row's own node id.
        State s = m_dao.getState(devinst);
        if (s == null) {
            // create
            s = new State();
            s.setDevInstId(devinst);
            s.setState(state);
            doStateChange(s,null,fireevent);
        }
        else if (state != s.getState()) {
            // update
            State prev = (State)s.clone();
            s.setState(state);
            m_logger.debug(new StringBuffer("Setting state to ").append(state)
                    .append(" on device ").append(devinst).toString());
            doStateChange(s,prev,fireevent);
        }
    }
    
    /**
     * Set the value of a node of a device instance id.
     * @param devinst The device instance id
     * @param nodeid  The state node
     * @param value The value to set
     * @param fireevent Fire an event with this state change?
     */
    public synchronized void setNodeValue(String devinst, int nodeid, int value, boolean fireevent) {
        State s = m_dao.getState(devinst,nodeid);
        // A new State created here keeps state NO_STATE. Only the value is set.
        if (s == null) {
            // create
            s = new State();
            s.setDevInstId(devinst);
            s.setValue(value);
            s.setNodeId(nodeid);
            doStateChange(s,null,fireevent);
        }
        else if (value != s.getValue()) {
            // update
            State prev = (State)s.clone();
            s.setValue(value);
            m_logger.debug(new StringBuffer("Setting value to ").append(value)
                    .append(" on device ").append(devinst).append(" node ")
                    .append(nodeid).toString());
            doStateChange(s,prev,fireevent);
        }
    }
    
    /**
     * Set the value of a device instance id.
     * @param devinst The device instance id
     * @param value The value to set
     * @param fireevent Fire an event with this state change?
     */
    public synchronized void setValue(String devinst, int value, boolean fireevent) {
        // As with setState, this lookup can return a row for any node of the instance, and the
        // update goes to that row's node.
        State s = m_dao.getState(devinst);
        if (s == null) {
            // create
            s = new State();
            s.setDevInstId(devinst);
            s.setValue(value);
            doStateChange(s,null,fireevent);
        }
        else if (value != s.getValue()) {
            // update
            State prev = (State)s.clone();
            s.setValue(value);
            m_logger.debug(new StringBuffer("Setting value to ").append(value)
                    .append(" on device ").append(devinst).toString());
            doStateChange(s,prev,fireevent);
        }
    }
    
    /**
     * Set both the state and the value of a device.
     * @param devinst The device instance id to set state of
     * @param state The state to set
     * @param value The value to set
     * @param fireevent Fire a state change event?
     */
    public synchronized void setState(String devinst, int state, int value, boolean fireevent) {
        // An update happens if either the state or the value differs. For example, state 1 value 5
        // to state 1 value 6 still writes and fires.
        State s = m_dao.getState(devinst);
        if (s == null) {
            // create
            s = new State();
            s.setDevInstId(devinst);
            s.setState(state);
            s.setValue(value);
            doStateChange(s,null,fireevent);
        }
        else if (state != s.getState() || value != s.getValue()) {
            // update
            State prev = (State)s.clone();
            s.setState(state);
            s.setValue(value);
            m_logger.debug(new StringBuffer("Setting state and value on device ").append(devinst)
                    .append(" to ").append(state).append(":").append(value).toString());
            doStateChange(s,prev,fireevent);
        }
    }
    
    /**
     * Set both the state and the value of a node of a device instance id.
     * @param devinst The device instance id
     * @param nodeid  The state node
     * @param state The state to set
     * @param value The value to set
     * @param fireevent Fire an event with this state change?
     */
    public synchronized void setNodeState(String devinst, int nodeid, int state, int value, boolean fireevent) {
        State s = m_dao.getState(devinst,nodeid);
        if (s == null) {
            // create
            s = new State();
            s.setDevInstId(devinst);
            s.setState(state);
            s.setValue(value);
            s.setNodeId(nodeid);
            doStateChange(s,null,fireevent);
        }
        else if (state != s.getState() || value != s.getValue()) {
            // update
            State prev = (State)s.clone();
            s.setState(state);
            s.setValue(value);
            m_logger.debug(new StringBuffer("Setting state and value on device ").append(devinst)
                    .append(" node ").append(nodeid).append(" to ").append(state)
                    .append(":").append(value).toString());
            doStateChange(s,prev,fireevent);
        }
    }
    
    /**
     * Get the state of this device instance
     * @param devinst The device instance
     * @return The current state or null
     */
    public State getState(String devinst) {
        // Each call builds a fresh State from the database, so changing the returned object does
        // not change stored state.
        State s = m_dao.getState(devinst);
        return s;
    }
    
    /**
     * Get the state of a node of this device instance
     * @param devinst The device instance
     * @param nodeid  The node id
     * @return The current state or null
     */
    public State getNodeState(String devinst, int nodeid) {
        State s = m_dao.getState(devinst,nodeid);
        return s;
    }
    
    // ---- private
    
    private void doStateChange(State newstate, State prevstate, boolean fireevent) {
        // set the state
        m_dao.setState(newstate);
         
        // The state is stored before the event is fired, so listeners that read it back see the
        // new value. Each event runs on its own daemon thread. The caller's lock is not held while
        // listeners run, events from quick successive changes can arrive in any order, and the JVM
        // may exit before pending events fire.
        if (fireevent) {
            // create a thread to fire the event
            StateChanger chg = new StateChanger(newstate, prevstate);
            Thread t = new Thread(chg,"State Change");
            t.setDaemon(true);
            t.start();
        }
    }
    
    /**
     * This class fires the event in background thread
     */
    private class StateChanger implements Runnable {
        
        private State m_newstate = null;
        private State m_prevstate = null;
        
        public StateChanger (State newstate, State prevstate) {
            m_newstate = newstate;
            m_prevstate = prevstate;
        }
        
        public void run() {
            // do the state change event
            StateEvent se = new StateEvent(m_newstate,m_prevstate);
            m_logger.debug("Firing state change event");
            DeviceEvent de = new DeviceEvent(se);
            fireEvent(de);
        }
    }
}
