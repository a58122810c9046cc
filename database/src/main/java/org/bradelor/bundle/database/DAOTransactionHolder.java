package org.bradelor.bundle.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Description: Used to perform query / update actions on objects. All objects
 * that wish to go through the central DAO should use a subclass of this holder.
 */
public abstract class DAOTransactionHolder {
    ///////////////////////////////
    ///////  INSTANCE MEMBERS /////
    ///////////////////////////////
    protected Object m_obj = null;

    /**
     * 0 matches none of the DAO action codes (1 to 4). It stays 0 when the single-argument
     * constructor is used.
     */
    protected int m_action = 0;

    ///////////////////////////////
    ///////////// METHODS  ///////
    ///////////////////////////////
    /**
     * Constructor
     * 
     * @param obj
     */
    protected DAOTransactionHolder(Object obj) {
        // m_action keeps its default of 0.
        m_obj = obj;
    }

    /**
     * Constructor with an action
     * 
     * @param obj
     * @param action
     */
    protected DAOTransactionHolder(Object obj, int action) {
        // m_obj is the object the subclass reads from or fills in its SQL and binding methods.
        m_obj = obj;
        m_action = action;
    }

    /**
     * Returns the parameterized SQL statement used to perform the action. This
     * should be overwritten by implementing class
     * 
     * @return the parameterized SQL statement used to perform the action
     */
    public abstract String getSQL();

    /**
     * Called by the central DAO to bind all appropriate parameters to the sql
     * statement so it can be executed. Implementing subclasses should overwrite
     * this method.
     */
    public abstract void doParameterBinding(PreparedStatement stmt) throws SQLException;

    /**
     * Called by the central DAO to read all appropriate results from the
     * resultset. Implementing subclasses should overwrite this method. This is
     * only applicable for SELECT operation
     * 
     * @param results
     *            the results from the query
     * @return the resultant object(s)
     */
    public abstract Object readResults(ResultSet results) throws SQLException;
}
