package org.bradelor.statemanager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bradelor.bundle.database.DAO;
import org.bradelor.bundle.database.DAOException;
import org.bradelor.bundle.database.DAOTransactionHolder;

/**
 * This class is used for database acceess for device states
 */
public class StateDAO extends DAO {
    // state sql
    private static final String CREATE_STATE_TABLE = "CREATE TEXT TABLE DEVICESTATE ( DEVINSTID VARCHAR(32), DEVSTATE INTEGER, DEVVALUE INTEGER, NODEID INTEGER, PRIMARY KEY (DEVINSTID, NODEID))";
    // The state table name
    private static final String STATE_TABLE_NAME = "DEVICESTATE";
    // The state table data
    private static final String STATE_TABLE_FILE = "devstate.csv";

    /**
     * This class manages the the devicestate table 
     */
    private static class DeviceStateDAO extends DAOTransactionHolder {
        
        /**
         * Only the two-argument constructor filters by node, so node -1 (the whole device) finds
         * only the node -1 row.
         */
        private int m_nodeId = -1;
        private boolean m_byNode = false;
        
        public DeviceStateDAO(String devinst) {
            super(devinst,SELECT);
        }

        public DeviceStateDAO(String devinst, int nodeid) {
            super(devinst,SELECT);
            m_nodeId = nodeid;
            m_byNode = true;
        }
        
        public DeviceStateDAO() {
            super(null,SELECT);
        }
        
        public DeviceStateDAO(State s, int type) {
            super(s,type);
        }

        // ---- transaction
        public String getSQL() {
            // An unknown action code returns null SQL.
            switch (m_action) {
            case INSERT:
                // Columns are ordered so that insert and update bind the same four parameters in
                // the same positions, which lets doParameterBinding share the INSERT and UPDATE cases.
                return "INSERT INTO DEVICESTATE (DEVSTATE, DEVVALUE, NODEID, DEVINSTID) VALUES (?, ?, ?, ?)";
            case UPDATE:
                return "UPDATE DEVICESTATE SET DEVSTATE=?, DEVVALUE=? WHERE NODEID=? AND DEVINSTID=?";
            case SELECT:
                // These branch conditions must stay the same as those in doParameterBinding, or
                // the placeholder count will not match the bound parameters.
                if (m_obj != null && m_byNode)
                    return "SELECT DEVINSTID, DEVSTATE, DEVVALUE, NODEID FROM DEVICESTATE WHERE DEVINSTID=? AND NODEID=?";
                else if (m_obj != null)
                    return "SELECT DEVINSTID, DEVSTATE, DEVVALUE, NODEID FROM DEVICESTATE WHERE DEVINSTID=?";
                else
                    return "SELECT DEVINSTID, DEVSTATE, DEVVALUE, NODEID FROM DEVICESTATE";
            case DELETE:
                return "DELETE FROM DEVICESTATE WHERE DEVINSTID=?";
            default: 
                return null;
            }
        }
        
        public void doParameterBinding(PreparedStatement stmt) throws SQLException {
            switch (m_action) {
            case INSERT:
            case UPDATE:
                State s = (State)m_obj;
                stmt.setInt(1, s.getState());
                stmt.setInt(2, s.getValue());
                stmt.setInt(3, s.getNodeId());
                stmt.setString(4, s.getDevInstId());
                break;
            case SELECT:
                if (m_obj != null && m_byNode) {
                    stmt.setString(1, (String)m_obj);
                    stmt.setInt(2, m_nodeId);
                }
                else if (m_obj != null)
                    stmt.setString(1, (String)m_obj);
                break;
            case DELETE:
                stmt.setString(1, (String)m_obj);
                break;
            }
        }

        public Object readResults(ResultSet rs) throws SQLException {
            if (m_action == SELECT) {
                // An unfiltered select returns a List of State, which is empty when there are no
                // rows. A filtered select returns only the first row as a State, or null if there
                // is none.
                if (m_obj == null) {
                    List states = new ArrayList();
                    while(rs.next()) {
                        states.add(extractState(rs));
                    }
                    return states;
                }
                else if (rs.next()) {
                    return extractState(rs);
                }
            }
            return null;
        }

        /**
         * Column positions follow the SELECT column list used in getSQL.
         */
        private Object extractState(ResultSet rs) throws SQLException {
            String instid = rs.getString(1);
            int state = rs.getInt(2);
            int value = rs.getInt(3);
            int nodeid = rs.getInt(4);

            State s = new State();
            s.setDevInstId(instid);
            s.setState(state);
            s.setValue(value);
            s.setNodeId(nodeid);

            return s;
        }
    }
    
    /**
     * Get the state from a state on a device instance
     * @param instId The device instance id
     * @return The state of that device, this can be null if no state found
     */
    public State getState(String instId) {
        DeviceStateDAO get = new DeviceStateDAO(instId);
        State s = (State)this.silentSelect(get);
        return s;
    }
    
    /**
     * Get the state from a state on a device instance and node
     * @param instId The device instance id
     * @param nodeId The node id
     * @return The state of that device, this can be null if no state found
     */
    public State getState(String instId, int nodeId) {
        DeviceStateDAO get = new DeviceStateDAO(instId,nodeId);
        State s = (State)this.silentSelect(get);
        return s;
    }
    
    /**
     * Insert a new state into the database.
     * @param state The state to insert
     */
    public void setState(State state) {
        // Select-then-write is not atomic. StateManager calls this while holding its own lock.
        // With a primary key on (DEVINSTID, NODEID), an insert for an existing pair would fail,
        // which is why the lookup comes first.
        DeviceStateDAO get = new DeviceStateDAO(state.getDevInstId(),state.getNodeId());
        State s = (State)this.silentSelect(get);
        if (s == null) {
            // create
            DeviceStateDAO ins = new DeviceStateDAO(state,INSERT);
            this.silentInsert(ins);
        }
        else {
            // update
            DeviceStateDAO upd = new DeviceStateDAO(state,UPDATE);
            this.silentUpdate(upd);
        }
    }

    // ---- DAO
    protected void initCheckDBTable() throws DAOException {
        // Any DAOException from the probe select is treated as a missing table. The drop clears
        // whatever may remain, and the table is then recreated as a text table backed by
        // devstate.csv.
        DeviceStateDAO get = new DeviceStateDAO();
        
        try {
            this.select(get);
        }
        catch (DAOException ex) {
            // no tables
            // can try and drop the table first, just to see
            this.dropTable(STATE_TABLE_NAME);
            
            this.execute(CREATE_STATE_TABLE);
            this.setTable(STATE_TABLE_NAME,STATE_TABLE_FILE);
        }
    }
}
