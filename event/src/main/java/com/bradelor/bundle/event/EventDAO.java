/*
 * Stores and loads event listeners, the catalogue of conditions, actions and triggers, the
 * per-listener property rows that link the two, and event types, in four database tables. Each
 * private nested class supplies the SQL for one table, binds its parameters and turns result rows
 * into objects, and the public methods below pass one such holder per statement to the inherited
 * silent select, insert, update and delete calls. A listener is read from its own row first and
 * then filled with three further selects, one per kind of linked entry. A listener is saved by
 * writing its row and then one property row per map entry. initCheckDBTable probes each table and
 * recreates any whose probe throws.
 */
package com.bradelor.bundle.event;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bradelor.bundle.database.DAO;
import org.bradelor.bundle.database.DAOException;
import org.bradelor.bundle.database.DAOTransactionHolder;

public class EventDAO extends DAO {

	/**
	 * Kind codes written to and matched against the CONDORACT column; the same codes pick which
	 * properties or catalogue subclass is built when rows are read back.
	 */
	public static final int ACTION_TYPE = 1;
	public static final int CONDITION_TYPE= 2;
	public static final int TRIGGER_TYPE = 3;

	/**
	 * Finds the ids of listeners that have a property row with a given name and value, filtered by
	 * enabled state, optionally by catalogue entry name and by listener type.
	 */
	private static class EventListenerSelectDAO extends DAOTransactionHolder{
		
		private boolean m_status = true;
		private int m_type = HomeEventListener.TYPE_USER;
		private String m_propName = null;
		private String m_propValue = null;
		private String m_actionName = null;
		
		/**
		 * With a non-null actionName the query also requires the linked catalogue entry to carry
		 * that name.
		 */
		protected EventListenerSelectDAO( boolean status, int type, String actionName, 
				String propName, String propValue ){
			super( null, SELECT );
			m_status = status;
			m_type = type;
			m_actionName = actionName;
			m_propName = propName;
			m_propValue = propValue;
		}
		
		/**
		 * Leaves m_actionName null, so the query matches any catalogue entry name.
		 */
		protected EventListenerSelectDAO( boolean status, int type, 
				String propName, String propValue ){
			super( null, SELECT );
			m_status = status;
			m_type = type;
			m_propName = propName;
			m_propValue = propValue;
		}
		
        /**
         * The three fixed placeholders come first and the two optional ones are appended in a
         * fixed order, which doParameterBinding must mirror position for position.
         */
        public String getSQL(){
	        StringBuffer buff = new StringBuffer( "SELECT HEVTLISTID FROM HEVTLIST L, HEVTCONDACT C, EVTCONDACT E WHERE " );
	        buff.append( "L.HEVTLISTID = C.HEVTLISTID AND C.EVTCONDACTID = E.EVTCONDACTID" );
	        buff.append( " AND C.HEVTCONDACTPROPNAME=?" );
	        buff.append( " AND C.HEVTCONDACTPROPVALUE=?" );
	        buff.append( " AND L.HEVTENABLED=?" );
	        if( m_actionName != null ){
	        	buff.append( " AND E.EVTCONDACTNAME=?" );
	        }
	        if( m_type != HomeEventListener.TYPE_ALL ){
	        	buff.append( " AND L.HEVTTYPE=?" );
	        }
	        return buff.toString();
        }

        /**
         * Positions shift with the optional filters: with an action name and a specific type, the
         * name is bound at 4 and the type at 5; with no action name and a specific type, the type
         * moves to 4; with TYPE_ALL nothing past 4 is bound.
         */
        public void doParameterBinding( PreparedStatement stmt ) throws SQLException{
        	stmt.setString( 1, m_propName );
        	stmt.setString( 2, m_propValue );
        	stmt.setBoolean( 3, m_status );
        	if( m_actionName != null ){
        		stmt.setString( 4, m_actionName );
        		if( m_type != HomeEventListener.TYPE_ALL ){
        			stmt.setInt( 5, m_type );
        		}
        	}else if( m_type != HomeEventListener.TYPE_ALL ){
        		stmt.setInt( 4, m_type );
        	}
        }

        /**
         * The query has no DISTINCT, so a listener id appears once per matching property row; an
         * empty result gives an empty list, not null.
         */
        public Object readResults( ResultSet rs ) throws SQLException{
        	List hevts = new ArrayList();
        	while( rs.next() ){
        		hevts.add( new Integer( rs.getInt( 1 ) ) );
        	}
        	return hevts;
        }
		
	}
	
	/**
	 * Listener table, kept as a text table read from a pipe-separated file, which the SET TABLE
	 * statement attaches after creation.
	 */
	private static final String CREATE_HEVTLIST_TABLE = "CREATE TEXT TABLE HEVTLIST ( HEVTLISTID IDENTITY, HEVTNAME VARCHAR(32), HEVTENABLED BIT, HEVTVALID BIT, HEVTTYPE INTEGER)";
	private static final String SET_HEVTLIST_TABLE = "SET TABLE HEVTLIST SOURCE \"hevtlist.csv;fs=|\"";
	private static final String DROP_HEVTLIST_TABLE = "DROP TABLE HEVTLIST IF EXISTS";
	/**
	 * One holder class covers every statement on the listener table; which constructor was used
	 * decides the SQL and the binding through m_action, m_obj and the flags below.
	 */
	private static class HomeEventListenerDAO extends DAOTransactionHolder{
		
		/**
		 * True when m_obj holds a listener name, so the select filters by name instead of by id.
		 */
		private boolean m_byName = false;
		private boolean m_status = true;
		/**
		 * True when the enabled flag must not be filtered on, so only the type can narrow the
		 * select.
		 */
		private boolean m_noStatus = false;
		private int m_type = HomeEventListener.TYPE_ALL;
		/**
		 * Set only by the status constructor, turning UPDATE into a change of the enabled column
		 * alone.
		 */
		private boolean m_changeStatus = false;

		/**
		 * Selects listeners of every type whose enabled column equals status.
		 */
		protected HomeEventListenerDAO( boolean status ){
			super( null, SELECT );
			m_status = status;
		}
		
		/**
		 * Selects by type only; with TYPE_ALL no WHERE clause is added and every listener is
		 * returned.
		 */
		protected HomeEventListenerDAO( int type ){
			super( null, SELECT );
			m_type = type;
			m_noStatus = true;
        }

		/**
		 * Selects by enabled state and, unless the type is TYPE_ALL, also by type.
		 */
		protected HomeEventListenerDAO( boolean status, int type ){
			super( null, SELECT );
			m_status = status;
			m_type = type;
		}

		/**
		 * Used for INSERT and full UPDATE, where the listener object supplies every column value.
		 */
		protected HomeEventListenerDAO( HomeEventListener list, int action ){
			super( list, action );
		}
		
		/**
		 * The type is stored but the by-name branch of getSQL and doParameterBinding never uses
		 * it.
		 */
		protected HomeEventListenerDAO( String name, int type ){
			super( name, SELECT );
			m_type = type;
			m_byName = true;
		}

		/**
		 * Wraps the id so that a SELECT or DELETE addresses one row by HEVTLISTID.
		 */
		protected HomeEventListenerDAO( int id, int action ){
			super( new Integer( id ), action );
		}
		
		/**
		 * Sets the enabled flag of one listener without touching its name, validity or type.
		 */
		protected HomeEventListenerDAO( int id, boolean status ){
			super( new Integer( id ), UPDATE );
			m_status = status;
			m_changeStatus = true;
		}

        /**
         * Returns null for an action the switch does not handle.
         */
        public String getSQL(){
	        switch( m_action ){
		        case INSERT:
			        return "INSERT INTO HEVTLIST " +
				        	"(HEVTNAME, HEVTENABLED, HEVTVALID, HEVTTYPE) VALUES " +
				        	"(?,?,?,?)";
		        case UPDATE:
			        if( m_changeStatus ){
				        return "UPDATE HEVTLIST SET HEVTENABLED=? WHERE HEVTLISTID = ?";
			        }
			        else{
				        return "UPDATE HEVTLIST SET HEVTNAME=?, HEVTENABLED=?, " +
				        		"HEVTVALID=?, HEVTTYPE=? WHERE HEVTLISTID = ?";
			        }
		        case SELECT:
			        StringBuffer sql = new StringBuffer( "SELECT HEVTLISTID, HEVTNAME, HEVTENABLED, HEVTVALID, HEVTTYPE FROM HEVTLIST" );
			        // A set m_obj takes priority over the status and type filters, so an id or
			        // name select ignores them.
			        if( m_obj != null && !m_byName )
				        sql.append( " WHERE HEVTLISTID=?" );
			        else if( m_obj != null && m_byName )
				        sql.append( " WHERE HEVTNAME=?" );
			        else{
                        // Example: status false with a specific type gives WHERE HEVTENABLED=? AND
                        // HEVTTYPE=?, and TYPE_ALL with m_noStatus gives no WHERE at all.
                        if( m_type == HomeEventListener.TYPE_ALL ){
					        if( !m_noStatus )
					        	sql.append( " WHERE HEVTENABLED=?" );
                        }
                        else{
					        if( m_noStatus )
					        	sql.append( " WHERE HEVTTYPE=?" );
					        else
						        sql.append( " WHERE HEVTENABLED=? AND HEVTTYPE=?" );
                        }
			        }
			        // Appended to every select, so lists always come back sorted by name.
			        sql.append( " ORDER BY HEVTNAME ASC" );
			        return sql.toString();
		        case DELETE:
			        return "DELETE FROM HEVTLIST WHERE HEVTLISTID=?";
	        }
	        return null;
        }

        /**
         * The full UPDATE binds the id last to match the WHERE placeholder at position 5.
         */
        public void doParameterBinding( PreparedStatement stmt ) throws SQLException{
	        switch( m_action ){
		        case INSERT:
			        HomeEventListener list = ( HomeEventListener ) m_obj;
			        stmt.setString( 1, list.getName() );
			        stmt.setBoolean( 2, list.isEnabled() );
			        stmt.setBoolean( 3, list.isOk() );
			        stmt.setInt( 4, list.getType() );
			        break;
		        case UPDATE:
                    if( m_changeStatus ){
				        stmt.setBoolean( 1, m_status );
				        stmt.setInt( 2, ( ( Integer ) m_obj ).intValue() );
                    }
                    else{
				        list = ( HomeEventListener ) m_obj;
				        stmt.setString( 1, list.getName() );
				        stmt.setBoolean( 2, list.isEnabled() );
				        stmt.setBoolean( 3, list.isOk() );
				        stmt.setInt( 4, list.getType() );
				        stmt.setInt( 5, list.getId() );
                    }
			        break;
		        case SELECT:
		        case DELETE:
			        // SELECT and DELETE share this branch because both address a row by the
			        // Integer id in m_obj; DELETE is only ever built with an id.
			        if( m_obj != null && !m_byName ){
				        int id = ( ( Integer ) m_obj ).intValue();
				        stmt.setInt( 1, id );
			        }
			        else if( m_obj != null && m_byName ){
				        stmt.setString( 1, ( String ) m_obj );
			        }
			        else{
				        // Mirrors the WHERE clause built in getSQL: status first when filtered,
				        // then type; with m_noStatus the type alone takes position 1.
				        if( !m_noStatus ){
					        stmt.setBoolean( 1, m_status );
					        if( m_type != HomeEventListener.TYPE_ALL )
					        	stmt.setInt( 2, m_type );
				        }
				        else if( m_type != HomeEventListener.TYPE_ALL ){
					        stmt.setInt( 1, m_type );
				        }
			        }
			        break;
	        }
        }

        /**
         * A select for one id or name returns a single listener or null when no row matches; a
         * filtered select returns a list that may be empty. Other actions return null.
         */
        public Object readResults( ResultSet rs ) throws SQLException{
	        if( m_action == SELECT ){
		        if( m_obj != null ){
			        HomeEventListener list = null;
			        if( rs.next() ){
				        list = extractHomeEventListener( rs );
			        }
			        return list;
		        }
		        else{
			        HomeEventListener list;
			        List lists = new ArrayList();
			        while( rs.next() ){
				        list = extractHomeEventListener( rs );
				        lists.add( list );
			        }
			        return lists;
		        }
	        }
	        return null;
        }

        /**
         * Column order here must match the SELECT column list in getSQL.
         */
        private HomeEventListener extractHomeEventListener( ResultSet rs ) throws SQLException{
	        int id = rs.getInt( 1 );
	        String name = rs.getString( 2 );
	        boolean enabled = rs.getBoolean( 3 );
	        boolean valid = rs.getBoolean( 4 );
	        int type = rs.getInt( 5 );
	        HomeEventListener list = new HomeEventListener();
	        list.setId( id );
	        list.setName( name );
	        list.setEnabled( enabled );
	        list.setOk( valid );
	        list.setType( type );
	        return list;
        }

	}
	
	/**
	 * Catalogue of conditions, actions and triggers; CONDORACT holds one of the kind codes and
	 * ECAVISIBILITY a visibility value.
	 */
	private static final String CREATE_EVTCONDACT_TABLE = "CREATE TEXT TABLE EVTCONDACT ( EVTCONDACTID IDENTITY, EVTCONDACTNAME VARCHAR(32), EVTCONDACTSERVICE VARCHAR(128), EVTCONDACTSERVICEID INTEGER, CONDORACT INTEGER, ECAVISIBILITY INTEGER)";
	private static final String SET_EVTCONDACT_TABLE = "SET TABLE EVTCONDACT SOURCE \"evtcondact.csv;fs=|\"";
	private static final String DROP_EVTCONDACT_TABLE = "DROP TABLE EVTCONDACT IF EXISTS";
	/**
	 * Reads and writes catalogue entries of one kind; every select filters on CONDORACT equal to
	 * m_type.
	 */
	private static class EventConditionActionDAO extends DAOTransactionHolder{
		
		int m_type = ACTION_TYPE;
		boolean m_byName = false;
		/**
		 * -1 means no visibility filter; any other value adds ECAVISIBILITY=? to the select.
		 */
		int m_vis = -1;
		
		protected EventConditionActionDAO( int type ){
			super( null, SELECT );
			m_type = type;
		}

		/**
		 * Looks up one entry of the given kind by its name.
		 */
		public EventConditionActionDAO( int type, String conditionName ){
			super( conditionName, SELECT );
			m_type = type;
			m_byName = true;
		}

		public EventConditionActionDAO( int type, int id ){
			super( new Integer( id ), SELECT );
			m_type = type;
		}
		
		/**
		 * Used for INSERT and UPDATE; the kind code is written to CONDORACT separately from the
		 * object's own fields.
		 */
		public EventConditionActionDAO( int type, EventCondition cond, int action ){
			super( cond, action );
			m_type = type;
		}
		
		/**
		 * Only affects SELECT; must be called before the holder is run.
		 */
		public void setVisibility( int vis ){
			m_vis = vis;
		}

        /**
         * Example: a name lookup with visibility 2 gives WHERE CONDORACT=? AND EVTCONDACTNAME=?
         * AND ECAVISIBILITY=?.
         */
        public String getSQL(){
	        switch( m_action ){
		        case INSERT:
			        return "INSERT INTO EVTCONDACT (CONDORACT, EVTCONDACTNAME, EVTCONDACTSERVICE, EVTCONDACTSERVICEID, ECAVISIBILITY) VALUES (?,?,?,?,?)";
		        case UPDATE:
			        return "UPDATE EVTCONDACT SET CONDORACT=?, EVTCONDACTNAME=?, EVTCONDACTSERVICE=?, EVTCONDACTSERVICEID=?, ECAVISIBILITY=? WHERE EVTCONDACTID = ?";
		        case SELECT:
			        String sql=null;
			        if( m_obj != null ){
			        	if( m_byName ){
			        		sql = "SELECT EVTCONDACTID, EVTCONDACTNAME, EVTCONDACTSERVICE, EVTCONDACTSERVICEID, CONDORACT, ECAVISIBILITY FROM EVTCONDACT WHERE CONDORACT=? AND EVTCONDACTNAME=?";
			        	}
			        	else
			        		sql="SELECT EVTCONDACTID, EVTCONDACTNAME, EVTCONDACTSERVICE, EVTCONDACTSERVICEID, CONDORACT, ECAVISIBILITY FROM EVTCONDACT WHERE CONDORACT=? AND EVTCONDACTID=?";
			        }
			        else
				        sql = "SELECT EVTCONDACTID, EVTCONDACTNAME, EVTCONDACTSERVICE, EVTCONDACTSERVICEID, CONDORACT, ECAVISIBILITY FROM EVTCONDACT WHERE CONDORACT=?";

			        // Appended after the kind and id or name clauses, so its placeholder always
			        // comes last.
			        if( m_vis != -1 )
			        	sql += " AND ECAVISIBILITY=?";
			        // Only the list query is ordered; single-entry lookups have no ORDER BY.
			        if( m_obj == null )
			        	sql += " ORDER BY EVTCONDACTNAME";
			        return sql;
		        case DELETE:
			        return "DELETE FROM EVTCONDACT WHERE EVTCONDACTID=?";
	        }
	        return null;
        }

        /**
         * INSERT and UPDATE share the first five positions; UPDATE adds the id at position 6 for
         * its WHERE clause.
         */
        public void doParameterBinding( PreparedStatement stmt ) throws SQLException{
	        EventCondition cond;
	        switch( m_action ){
		        case INSERT:
		        case UPDATE:
			        cond = ( EventCondition ) m_obj;
			        stmt.setInt( 1, m_type );
			        stmt.setString( 2, cond.getName() );
			        stmt.setString( 3, cond.getServiceName() );
			        stmt.setInt( 4, cond.getServiceId() );
			        stmt.setInt( 5, cond.getVisibility() );
			        if( m_action == UPDATE )
			        	stmt.setInt( 6, cond.getId() );
			        break;
		        case SELECT:
			        // A running index keeps the binding order in step with the optional clauses:
			        // kind at 1, then name or id at 2 if present, then visibility at the next free
			        // position.
			        int count = 1;
			        stmt.setInt( count++, m_type );
			        if( m_obj != null ){
			        	if( m_byName )
			        		stmt.setString( count++, ( String ) m_obj );
			        	else
			        		stmt.setInt( count++, ( ( Integer ) m_obj ).intValue() );
			        }
			        if( m_vis != -1 )
			        	stmt.setInt( count++, m_vis );
			        break;
		        case DELETE:
			        stmt.setInt( 1, ( ( Integer ) m_obj ).intValue() );
			        break;
	        }
        }

        /**
         * A list select returns a possibly empty list; a single lookup returns the first row's
         * entry or null when nothing matches.
         */
        public Object readResults( ResultSet rs ) throws SQLException{
	        if( m_action == SELECT ){
		        if( m_obj == null ){
			        List res = new ArrayList();
			        while( rs.next() ){
				        res.add( extractCondAct( rs ) );
			        }
			        return res;
		        }
		        else if( rs.next() ){
			        return extractCondAct( rs );
		        }
	        }
	        return null;
        }

        /**
         * The class built depends on the holder's kind, not on the CONDORACT column; both agree
         * because every select filters CONDORACT on that kind.
         */
        private Object extractCondAct( ResultSet rs ) throws SQLException{
	        int id = rs.getInt( 1 );
	        String name = rs.getString( 2 );
	        String service = rs.getString( 3 );
	        int serviceId = rs.getInt( 4 );
	        int type = rs.getInt( 5 );
	        int vis = rs.getInt( 6 );
	        EventCondition ec = null;
	        switch( m_type ){
		        case ACTION_TYPE:
			        ec = new EventAction();
			        break;
		        case CONDITION_TYPE:
			        ec = new EventCondition();
			        break;
		        case TRIGGER_TYPE:
			        ec = new EventTrigger();
			        break;
	        }
	        ec.setId( id );
	        ec.setName( name );
	        ec.setServiceName( service );
	        ec.setServiceId( serviceId );
	        ec.setType( type );
	        ec.setVisibility( vis );
	        return ec;
        }

	}
	
	/**
	 * Property rows linking a listener to catalogue entries; rows that share HEVTCONDACTIDX belong
	 * to the same entry of the listener.
	 */
	private static final String CREATE_HEVTCONDACT_TABLE = "CREATE TEXT TABLE HEVTCONDACT ( EVTCONDACTID INTEGER, HEVTLISTID INTEGER, HEVTCONDACTIDX INTEGER, HEVTCONDACTPROPNAME VARCHAR(32), HEVTCONDACTPROPVALUE VARCHAR(128))";
	private static final String SET_HEVTCONDACT_TABLE = "SET TABLE HEVTCONDACT SOURCE \"hevtcondact.csv;fs=|\"";
	private static final String DROP_HEVTCONDACT_TABLE = "DROP TABLE HEVTCONDACT IF EXISTS";
    /**
     * Inserts one property row, reads all property rows of one kind for a listener, or deletes all
     * property rows of a listener.
     */
    private static class HomeEventCondActDAO extends DAOTransactionHolder{
    	
    	private int m_condOrAct = ACTION_TYPE;
    	private int m_listId = -1;
    	private int m_evtCondActId = -1;
    	private int m_idx = -1;
    	private String m_name = null;
    	private String m_value = null;
    	
    	/**
    	 * One row per property name and value; idx groups the rows of one linked entry.
    	 */
    	protected HomeEventCondActDAO( int listId, int evtCondActId, int idx, String name, String value ){
    		super( null, INSERT );
    		m_listId = listId;
    		m_evtCondActId = evtCondActId;
    		m_name = name;
    		m_value = value;
    		m_idx = idx;
    	}
    	
    	/**
    	 * Selects the rows of one kind for a listener by joining the catalogue table to read its
    	 * CONDORACT.
    	 */
    	protected HomeEventCondActDAO( int condActTrig, int listId ){
    		super( null, SELECT );
    		m_condOrAct = condActTrig;
    		m_listId = listId;
    	}
    	
    	/**
    	 * Deletes every property row of the listener, of all kinds.
    	 */
    	protected HomeEventCondActDAO( int listId ){
    		super( null, DELETE );
    		m_listId = listId;
    	}
    	
        /**
         * The select orders by index, which readResults relies on to group rows.
         */
        public String getSQL(){
	        switch( m_action ){
		        case INSERT:
			        return "INSERT INTO HEVTCONDACT (EVTCONDACTID, HEVTLISTID, HEVTCONDACTIDX, HEVTCONDACTPROPNAME, HEVTCONDACTPROPVALUE) VALUES (?,?,?,?,?);";
		        case SELECT:
			        return "SELECT h.EVTCONDACTID, h.HEVTCONDACTIDX, h.HEVTCONDACTPROPNAME, h.HEVTCONDACTPROPVALUE FROM HEVTCONDACT h, EVTCONDACT e WHERE h.EVTCONDACTID = e.EVTCONDACTID AND e.CONDORACT = ? AND h.HEVTLISTID = ? ORDER BY h.HEVTCONDACTIDX";
		        case DELETE:
			        return "DELETE FROM HEVTCONDACT WHERE HEVTLISTID = ?";
	        }
	        return null;
        }

        public void doParameterBinding( PreparedStatement stmt ) throws SQLException{
	        switch( m_action ){
		        case INSERT:
			        stmt.setInt( 1, m_evtCondActId );
			        stmt.setInt( 2, m_listId );
			        stmt.setInt( 3, m_idx );
			        stmt.setString( 4, m_name );
			        stmt.setString( 5, m_value );
			        break;
		        case SELECT:
			        stmt.setInt( 1, m_condOrAct );
			        stmt.setInt( 2, m_listId );
			        break;
		        case DELETE:
			        stmt.setInt( 1, m_listId );
	        }
        }

        /**
         * Folds consecutive rows with the same index into one properties object. Example: rows
         * (idx 0, a=1), (idx 0, b=2), (idx 1, c=3) give two objects, the first holding a and b,
         * the second c. An empty result gives an empty list.
         */
        public Object readResults( ResultSet rs ) throws SQLException{
	        List props = new ArrayList();
	        //what kind of property are we working on
	        ConditionProperties p;
	        int prevIdx = -1;
	        while( rs.next() ){
		        int evtCondActId = rs.getInt( 1 );
		        int idx = rs.getInt( 2 );
		        String propName = rs.getString( 3 );
		        String propVal = rs.getString( 4 );
		        p = null;
		        // Only the previous row's index is compared, so grouping is correct only because
		        // rows arrive sorted by index.
		        if( idx == prevIdx ){
			        p = ( ConditionProperties ) props.get( props.size() - 1 );
		        }
		        else{
			        switch( m_condOrAct ){
				        case ACTION_TYPE:
					        p = new ActionProperties();
					        break;
				        case CONDITION_TYPE:
					        p = new ConditionProperties();
					        break;
				        case TRIGGER_TYPE:
					        p = new TriggerProperties();
					        break;
			        }
			        props.add( p );
		        }
		        // A row inserted with null name and value, for an entry without properties, passes
		        // null here too.
		        p.setProperty( propName, propVal );
		        p.setCondActId( evtCondActId );
		        prevIdx = idx;
	        }
	        return props;
        }
    	
    }
	
	/**
	 * Identity values start at 5 and type names must be unique, so inserting a duplicate name
	 * fails at the database.
	 */
	private static final String CREATE_EVENT_TYPE_TABLE = "CREATE TEXT TABLE EVTTYPE ( EVTTYPEID INTEGER GENERATED BY DEFAULT AS IDENTITY(START WITH 5) NOT NULL PRIMARY KEY, EVTTYPENAME VARCHAR(32), CONSTRAINT EVTTNAME UNIQUE (EVTTYPENAME))";
	private static final String SET_EVENT_TYPE_TABLE = "SET TABLE EVTTYPE SOURCE \"evttype.csv;fs=|\"";
	private static final String DROP_EVENT_TYPE_TABLE = "DROP TABLE EVTTYPE IF EXISTS";
	/**
	 * Reads, inserts, renames and deletes event types; m_obj holds either an EventType or an
	 * Integer id.
	 */
	private static class EventTypeDAO extends DAOTransactionHolder{
			
			public EventTypeDAO(){
				super(null, SELECT);
			}
			
			public EventTypeDAO( EventType type, int action ){
				super( type, action );
			}
			
			public EventTypeDAO( int typeid, int action ){
				super( new Integer( typeid ), action );
			}

	        /**
	         * Without an id the select returns all types with no ordering clause.
	         */
	        public String getSQL(){
    	        switch( m_action ){
    		        case INSERT:
    			        return "INSERT INTO EVTTYPE (EVTTYPENAME) VALUES (?)";
    		        case UPDATE:
    			        return "UPDATE EVTTYPE SET EVTTYPENAME=? WHERE EVTTYPEID = ?";
    		        case SELECT:
    			        if( m_obj != null )
    				        return "SELECT EVTTYPEID, EVTTYPENAME FROM EVTTYPE WHERE EVTTYPEID = ?";
    			        else
    				        return "SELECT EVTTYPEID, EVTTYPENAME FROM EVTTYPE";
    		        case DELETE:
    			        return "DELETE FROM EVTTYPE WHERE EVTTYPEID=?";
    	        }
    	        return null;
	        }

	        public void doParameterBinding( PreparedStatement stmt ) throws SQLException{
    	        switch( m_action ){
    		        case INSERT:
    		        case UPDATE:
    			        EventType et = ( EventType ) m_obj;
			        	stmt.setString( 1, et.getTypeName() );
    			        if( m_action == UPDATE )
    				        stmt.setInt( 2, et.getId() );
    			        break;
    		        case SELECT:
    		        	if( m_obj != null )
    		        		stmt.setInt( 1, ((Integer)m_obj).intValue() );
    			        break;
    		        case DELETE:
    		        	stmt.setInt( 1, ( ( Integer ) m_obj ).intValue() );
	        	        break;
    	        }
	        }

	        /**
	         * With an id, returns one type or null; without, a possibly empty list.
	         */
	        public Object readResults( ResultSet rs ) throws SQLException{
	        	if( m_action == SELECT ){
	        		if( m_obj != null ){
	        			if( rs.next() ){
	        				return extractTypes(rs);
	        			}
	        			return null;
	        		}
        			List types = new ArrayList();
        			while( rs.next() ){
        				types.add(extractTypes(rs));
        			}
        			return types;
	        	}
	        	return null;
	        }

	        private EventType extractTypes( ResultSet rs) throws SQLException{
	        	int id = rs.getInt(1);
	        	String name = rs.getString(2);
	        	EventType et = new EventType(id, name);
	        	return et;
	        }

		}

    /**
     * Delegates with TYPE_ALL, so only the enabled state filters.
     */
    public List getHomeEventListeners( boolean status, boolean deep ){
    	return getHomeEventListeners( HomeEventListener.TYPE_ALL, status, deep );
    }

    /**
     * Uses the type-only constructor with TYPE_ALL, so every listener is loaded regardless of
     * enabled state or type. With deep set, each listener gets its linked properties loaded as
     * well.
     */
    public List getHomeEventListeners( boolean deep ){
    	List lists = null;
        HomeEventListenerDAO get = new HomeEventListenerDAO( HomeEventListener.TYPE_ALL );
        lists = ( List ) silentSelect( get );
        if( lists != null && deep ){
        	Iterator iter = lists.iterator();
        	HomeEventListener list;
        	while( iter.hasNext() ){
        		list = ( HomeEventListener ) iter.next();
        		getCondActs( list );
        	}
        	return lists;
        }
        return lists;
    }

    /**
     * Filters by type only; TYPE_ALL returns every listener.
     */
    public List getHomeEventListeners( int type, boolean deep ){
    	List lists = null;
        HomeEventListenerDAO get = new HomeEventListenerDAO( type );
        lists = ( List ) silentSelect( get );
        if( lists != null && deep ){
        	Iterator iter = lists.iterator();
        	HomeEventListener list;
        	while( iter.hasNext() ){
        		list = ( HomeEventListener ) iter.next();
        		getCondActs( list );
        	}
        	return lists;
        }
        return lists;
    }

    /**
     * Filters by enabled state and, unless TYPE_ALL, by type; deep loads each listener's property
     * rows with three extra selects per listener.
     */
    public List getHomeEventListeners( int type, boolean status, boolean deep ){
    	List lists = null;
        HomeEventListenerDAO get = new HomeEventListenerDAO( status, type );
        lists = ( List ) silentSelect( get );
        if( lists != null && deep ){
        	Iterator iter = lists.iterator();
        	HomeEventListener list;
        	while( iter.hasNext() ){
        		list = ( HomeEventListener ) iter.next();
        		getCondActs( list );
        	}
        	return lists;
        }
        return lists;
    }

    /**
     * A single listener is always loaded with its properties; null when no row has that id.
     */
    public HomeEventListener getHomeEventListener( int id ){
        HomeEventListenerDAO get = new HomeEventListenerDAO( id, SELECT );
        HomeEventListener list = ( HomeEventListener ) silentSelect( get );
        if( list != null ){
        	getCondActs( list );
        }
        return list;
    }

    /**
     * Resolves matching ids first, then loads each listener separately by id; the list follows the
     * id order from the select and may repeat a listener matched by several rows.
     */
    public List getHomeEventListenersByProps( boolean status, int type, String actionName, 
    									String propName, String propValue ){
    	List retVals = new ArrayList();
    	EventListenerSelectDAO get = new EventListenerSelectDAO( status, type, 
    														actionName, propName, propValue );
    	List listIds = ( List ) silentSelect( get );
    	if( listIds != null ){
    		Iterator iter = listIds.iterator();
    		HomeEventListener hevt;
    		while( iter.hasNext() ){
    			Integer id = ( Integer ) iter.next();
    			hevt = getHomeEventListener( id.intValue() );
    			getCondActs( hevt );
    			retVals.add( hevt );
    		}
    		return retVals;
    	}
    	return retVals;
    }
    
    /**
     * Same as the overload above but without the catalogue entry name filter.
     */
    public List getHomeEventListenersByProps( boolean status, int type,  
            String propName, String propValue ){
    	List retVals = new ArrayList();
    	EventListenerSelectDAO get = new EventListenerSelectDAO( status, type, 
    														propName, propValue );
    	List listIds = ( List ) silentSelect( get );
    	if( listIds != null ){
    		Iterator iter = listIds.iterator();
    		HomeEventListener hevt;
    		while( iter.hasNext() ){
    			Integer id = ( Integer ) iter.next();
    			hevt = getHomeEventListener( id.intValue() );
    			getCondActs( hevt );
    			retVals.add( hevt );
    		}
    		return retVals;
    	}
    	return retVals;
    }

    /**
     * Three selects, one per kind, fill actions, conditions and the trigger; indexes restart per
     * kind, so rows of different kinds never mix.
     */
    private void getCondActs( HomeEventListener list ){
        HomeEventCondActDAO getp = new HomeEventCondActDAO( ACTION_TYPE, list.getId() );
        List actProps = ( List ) silentSelect( getp );
        list.setMatchActions( actProps );
        getp = new HomeEventCondActDAO( CONDITION_TYPE, list.getId() );
        List condProps = ( List ) silentSelect( getp );
        list.setMatchCondition( condProps );
        getp = new HomeEventCondActDAO( TRIGGER_TYPE, list.getId() );
        List trigs = ( List ) silentSelect( getp );
        // The trigger is set only when exactly one trigger group exists; zero or several leave it
        // unset.
        if( trigs != null && trigs.size() == 1 ){
       		list.setTrigger( ( TriggerProperties ) trigs.get( 0 ) );
        }
    }

    /**
     * Builds a fresh condition, so its id is not set before doSaveEventInfo looks it up by name.
     */
    public EventCondition saveCondition( String conditionName, int serviceId, String serviceName ){
    	EventCondition cond = new EventCondition();
    	cond.setName( conditionName );
    	cond.setServiceName( serviceName );
    	cond.setServiceId( serviceId );
    	return ( EventCondition ) doSaveEventInfo( CONDITION_TYPE, cond );
    }

    /**
     * Builds a plain EventCondition, but the cast succeeds because the returned object is the one
     * read back by an action-kind select, which constructs an EventAction.
     */
    public EventAction saveAction( String actionName, int serviceId, String serviceName ){
    	EventCondition cond = new EventCondition();
    	cond.setName( actionName );
    	cond.setServiceName( serviceName );
    	cond.setServiceId( serviceId );
    	return ( EventAction ) doSaveEventInfo( ACTION_TYPE, cond );
    }
    
    public EventAction saveAction( EventAction act ){
    	return ( EventAction ) doSaveEventInfo( ACTION_TYPE, act );
    }
    
    public EventCondition saveCondition( EventCondition cond ){
    	return ( EventCondition ) doSaveEventInfo( CONDITION_TYPE, cond );
    }
    
    public EventTrigger saveTrigger( EventTrigger trigger ){
    	return (EventTrigger) doSaveEventInfo( TRIGGER_TYPE, trigger );
    }

    /**
     * Upserts by name within one kind: an existing entry keeps its id and is updated, otherwise a
     * new row is inserted. When an entry existed, the object returned is the one read before the
     * update, not the saved values; after an insert the entry is read back by name so the result
     * carries its new id.
     */
    private Object doSaveEventInfo( int type, EventCondition cond ){
    	EventConditionActionDAO get = new EventConditionActionDAO( type, cond.getName() );
    	Object current = silentSelect( get );
    	// The select already filters CONDORACT on type, so a found entry's type always equals
    	// type.
    	if( current != null && ( ( EventCondition ) current ).getType() == type ){
    		cond.setId( ( ( EventCondition ) current ).getId() );
    		EventConditionActionDAO ecad =
    			new EventConditionActionDAO( type, cond, UPDATE );
    		silentUpdate( ecad );
    	}
    	else{
    		EventConditionActionDAO ecad =
    			new EventConditionActionDAO( type, cond, INSERT );
    		silentInsert( ecad );
    	}
        // Only reached usefully after an insert; if the insert failed, the second select also
        // returns null.
        if( current == null ){
        	EventConditionActionDAO ecad = new EventConditionActionDAO( type, cond.getName() );
        	current = silentSelect( ecad );
        }
        return current;
    }

    public List getActions(){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.ACTION_TYPE );
    	return ( List ) silentSelect( get );
    }

    /**
     * Same as getActions but limited to entries whose visibility column equals the argument.
     */
    public List getActions( int visibility ){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.ACTION_TYPE );
    	get.setVisibility(visibility);
    	return ( List ) silentSelect( get );
    }

    public List getConditions(){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.CONDITION_TYPE );
    	return ( List ) silentSelect( get );
    }

    public List getConditions( int visibility ){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.CONDITION_TYPE );
    	get.setVisibility(visibility);
    	return ( List ) silentSelect( get );
    }

    public List getTriggers(){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.TRIGGER_TYPE );
    	return ( List ) silentSelect( get );
    }

    public List getTriggers( int visibility ){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.TRIGGER_TYPE );
    	get.setVisibility(visibility);
    	return ( List ) silentSelect( get );
    }

    public EventCondition getCondition( int conditionId ){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.CONDITION_TYPE, conditionId );
    	return ( EventCondition ) silentSelect( get );
    }
    
    public EventCondition getCondition( String name ){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.CONDITION_TYPE, name );
    	return ( EventCondition ) silentSelect( get );
    }
    
    public EventTrigger getTrigger( int triggerId ){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.TRIGGER_TYPE, triggerId );
    	return ( EventTrigger ) silentSelect( get );
    }
    
    public EventTrigger getTrigger( String name ){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.TRIGGER_TYPE, name );
    	return ( EventTrigger ) silentSelect( get );
    }
    
    public EventAction getAction( int actionId ){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.ACTION_TYPE, actionId );
    	return ( EventAction ) silentSelect( get );
    }
    
    public EventAction getAction( String name ){
    	EventConditionActionDAO get = new EventConditionActionDAO( EventDAO.ACTION_TYPE, name );
    	return ( EventAction ) silentSelect( get );
    }
    
    public List getEventTypes(){
    	EventTypeDAO get = new EventTypeDAO();
    	return (List) silentSelect( get );
    }
    
    public EventType getEventType( int typeId ){
    	EventTypeDAO get = new EventTypeDAO( typeId, SELECT );
    	return (EventType) silentSelect( get );
    }
    
    /**
     * Returns -1 when the insert gives back null; otherwise the returned value is treated as the
     * new Integer id.
     */
    public int createEventType( String name ){
    	EventType net = new EventType();
    	net.setTypeName(name);
    	EventTypeDAO ins = new EventTypeDAO( net, INSERT );
    	Object ret = silentInsert( ins );
    	if( ret != null ){
    		return ((Integer)ret).intValue();
    	}
    	return -1;
    }
    
    public void removeEventType( int id ){
    	EventTypeDAO del = new EventTypeDAO( id, DELETE );
    	silentDelete( del );
    }

    /**
     * An id of -1 marks a listener that has not been stored yet. For an existing listener, all old
     * property rows are deleted first and the linked lists are then written again from scratch.
     */
    public HomeEventListener saveListener( HomeEventListener listener ){
    	if( listener.getId() != -1 ){
    		removeListenerProps( listener.getId() );
    		HomeEventListenerDAO upd = new HomeEventListenerDAO( listener, UPDATE );
    		silentUpdate( upd );
    	}
    	else{
    		HomeEventListenerDAO ins = new HomeEventListenerDAO( listener, INSERT );
    		// The insert's result is taken as the generated listener id; when it is null, the
    		// listener keeps -1 and its properties are written under -1.
    		Object id = silentInsert( ins );
    		if( id != null ){
    			Integer idInt = ( Integer ) id;
    			listener.setId( idInt.intValue() );
    		}
    	}

    	// Conditions, actions and the trigger are written in separate calls, each numbering its
    	// entries from 0; they stay apart on load because reading filters by the catalogue entry's
    	// kind.
    	List conds = listener.getMatchConditions();
    	if( conds != null ){
    		insertListenerCondActProps( conds, listener.getId() );
    	}
    	List acts = listener.getMatchActions();
    	if( acts != null ){
    		insertListenerCondActProps( acts, listener.getId() );
    	}
    	TriggerProperties trigProps = listener.getTrigger();
    	if( trigProps != null ){
    		List trigs = new ArrayList();
    		trigs.add( trigProps );
    		insertListenerCondActProps( trigs, listener.getId() );
    	}
    	return listener;
    }
    
    /**
     * Writes one row per property of each entry, all sharing the entry's position in the list as
     * their index. It also stamps the listener id onto each properties object.
     */
    private void insertListenerCondActProps( List conds, int listId ){
    	int count = 0;
		Iterator iter = conds.iterator();
		ConditionProperties props;
		while( iter.hasNext() ){
			props = ( ConditionProperties ) iter.next();
			props.setListenerId( listId );
			Map propMap = props.getProperties();
			// An entry with a null or empty property map still gets one row with null name and
			// value, so it is not lost when the listener is loaded back.
			if( propMap != null && propMap.size() > 0 ){
				Iterator iterator = propMap.entrySet().iterator();
				Map.Entry propEnt;
				String name, val;
				while( iterator.hasNext() ){
					propEnt = ( Map.Entry ) iterator.next();
					name = ( String ) propEnt.getKey();
					val = ( String ) propEnt.getValue();
					HomeEventCondActDAO insCondAct = new HomeEventCondActDAO( 
							props.getListenerId(), props.getCondActId(), count, name, val );
					silentInsert( insCondAct );
				}
			}
			else{
				HomeEventCondActDAO insCondAct = new HomeEventCondActDAO( props.getListenerId(), 
						props.getCondActId(), count, null, null );
				silentInsert( insCondAct );
			}
			// Advanced per entry, not per property, so all rows of one entry share the same index.
			count++;
		}
    }

    /**
     * Changes only the enabled column; property rows are untouched.
     */
    public void enableListener( int listenerId, boolean enabled ){
    	HomeEventListenerDAO en = new HomeEventListenerDAO( listenerId, enabled );
    	silentUpdate( en );
    }

    /**
     * Deletes the listener row and then its property rows; catalogue entries stay in place.
     */
    public void removeListener( HomeEventListener listener ){
    	HomeEventListenerDAO del = new HomeEventListenerDAO( listener.getId(), 
    			DELETE );
    	silentDelete( del );
    	removeListenerProps( listener.getId() );
    }

    public void removeListenerProps( int listenerId ){
		HomeEventCondActDAO del = new HomeEventCondActDAO( listenerId );
		silentDelete( del );
    }

    /**
     * Probes each table with a select; any exception, not only a missing table, drops and
     * recreates that table, losing its rows. The catalogue table is probed before the property
     * table because the property probe joins it, and a missing catalogue would otherwise make the
     * property table be dropped.
     */
    protected void initCheckDBTable() throws DAOException{
        //events check
        try{
            HomeEventListenerDAO get = new HomeEventListenerDAO( true );
            select( get );
        }catch(Exception e){
	        execute( DROP_HEVTLIST_TABLE );
    	    execute( CREATE_HEVTLIST_TABLE );
            execute( SET_HEVTLIST_TABLE );
        }
        try{
            EventConditionActionDAO get = new EventConditionActionDAO(EventDAO.ACTION_TYPE);
            select(get);
        }catch(Exception e){
            execute( DROP_EVTCONDACT_TABLE );
            execute( CREATE_EVTCONDACT_TABLE );
            execute( SET_EVTCONDACT_TABLE );
        }
        try{
            // Listener id -1 matches no rows; the probe only checks that the join across both
            // tables can run.
            HomeEventCondActDAO get = new HomeEventCondActDAO(-1, -1);
            select(get);
        }catch(Exception e){
            execute( DROP_HEVTCONDACT_TABLE );
            execute( CREATE_HEVTCONDACT_TABLE );
            execute( SET_HEVTCONDACT_TABLE );
        }
        try{
            // A plain select of all types serves as the probe.
            EventTypeDAO get = new EventTypeDAO();
            select(get);
        }catch(Exception e){
            execute( DROP_EVENT_TYPE_TABLE );
            execute( CREATE_EVENT_TYPE_TABLE );
            execute( SET_EVENT_TYPE_TABLE );
        }
    }
    
}
