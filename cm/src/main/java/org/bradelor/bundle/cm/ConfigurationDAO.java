/*
 * Stores configuration properties as (pid, name, value) string rows in a PROPERTIES table and
 * offers per-key and per-pid read, write and delete. Each operation builds a PropertyDAO whose
 * action selects both the SQL text and the parameter binding. It then passes the PropertyDAO to
 * the inherited select, insert, update or delete runners, or to their silent variants. SELECT
 * results come back as a Hashtable of name to value. initCheckDBTable probes the table and
 * rebuilds it when the probe fails.
 */
package org.bradelor.bundle.cm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.bradelor.bundle.database.DAO;
import org.bradelor.bundle.database.DAOException;
import org.bradelor.bundle.database.DAOTransactionHolder;

public class ConfigurationDAO extends DAO {

    // Persistent properties table
    private final static String DROP_FRM_PROPS_TABLE = "DROP TABLE PROPERTIES IF EXISTS";
    /**
     * The primary key on pid plus name allows at most one row per property of a configuration.
     * Names are limited to 32 characters and values to 512.
     */
    private final static String CREATE_FRM_PROPS_TABLE = "CREATE TEXT TABLE PROPERTIES ( PROPERTYPID VARCHAR(255), PROPERTYNAME VARCHAR(32), PROPERTYVALUE VARCHAR(512), PRIMARY KEY (PROPERTYPID, PROPERTYNAME))";
    /**
     * Binds the table to a properties.csv file whose fields are separated by '|'.
     */
    private final static String SET_FRM_PROPS_TABLE = "SET TABLE PROPERTIES SOURCE \"properties.csv;fs=|\"";
    
   // Actions: 1 = insert, 2 = update, 3 = select, 4 = delete
   private static class PropertyDAO extends DAOTransactionHolder 
    {
       /**
        * Scopes every statement this holder builds to one configuration's rows.
        */
       private String m_pid = null;
      
       
       /**
        * A SELECT with no key, used to read every property of the pid.
        */
       protected PropertyDAO(String pid)
       {
           super(null,SELECT);
           m_pid = pid;
    
       }
       
       protected PropertyDAO(String pid, String[] keyval, int action)
       {
           super(keyval,action);
           m_pid = pid;
    
       }
       
       protected PropertyDAO(String pid, String key, int action)
       {
           super(key,action);
           m_pid = pid;
    
       }

       public PropertyDAO(String pid, int action)
       {
           super(null,action);
           m_pid = pid;
       }
       
       
    
       /**
        * For SELECT and DELETE, a null m_obj yields the pid-wide form and a key yields the
        * single-row form. Any other action returns null.
        */
       public String getSQL()
       {
           switch (m_action)
           {
           case INSERT:
               return "INSERT INTO PROPERTIES (PROPERTYPID, PROPERTYVALUE, PROPERTYNAME) VALUES (?, ?, ?)";
           case UPDATE:
               return "UPDATE PROPERTIES SET PROPERTYVALUE=? WHERE PROPERTYPID=? AND PROPERTYNAME=?";
           case SELECT:
               if (m_obj == null)
               {
                   return "SELECT PROPERTYNAME, PROPERTYVALUE FROM PROPERTIES WHERE PROPERTYPID=?";
               }
               else
               {
                   return "SELECT PROPERTYNAME, PROPERTYVALUE FROM PROPERTIES WHERE PROPERTYPID=? AND PROPERTYNAME = ?";
               }
           case DELETE:
               if (m_obj == null)
               {
                   return "DELETE FROM PROPERTIES WHERE PROPERTYPID=?";
               }
               else
               {
                   return "DELETE FROM PROPERTIES WHERE PROPERTYPID=? AND PROPERTYNAME=?";
               }
           }
           return null;
       }
    
       /**
        * The bind order follows the SQL text. INSERT lists columns as pid, value, name, so
        * keyval[1] (value) goes to slot 2 and keyval[0] (key) to slot 3. UPDATE sets the value
        * first, then matches pid and name. SELECT and DELETE bind the key only when one is held.
        */
       public void doParameterBinding(PreparedStatement stmt) throws SQLException
       {
           switch (m_action)
           {
           case INSERT:
               String[] keyval = (String[]) m_obj;
               stmt.setString(1, m_pid);
               stmt.setString(2, keyval[1]);
               stmt.setString(3, keyval[0]);
               break;
           case UPDATE:
               keyval = (String[]) m_obj;
               stmt.setString(1, keyval[1]);
               stmt.setString(2, m_pid);
               stmt.setString(3, keyval[0]);
               break;
           case SELECT:
           case DELETE:
               stmt.setString(1, m_pid);
               if (m_obj != null)
               {
                   stmt.setString(2, (String) m_obj);
               }
               break;
           }
       }
    
       /**
        * Only SELECT produces a dictionary, filled from column 1 as key and column 2 as value.
        * Other actions return null.
        */
       public Object readResults(ResultSet rs) throws SQLException
       {
           Dictionary props = null;
           if (m_action == SELECT)
           {
               props = new Hashtable();
               while (rs.next())
               {
                   String key = rs.getString(1);
                   String value = rs.getString(2);
                   props.put(key, value);
               }
               return props;
           }
           return props;
       }
       
    }
   
   
   /**
    * Runs the single-row SELECT. A null result from silentSelect, or a missing key, both give
    * null.
    */
   public String getProperty(String pid, String key)
    {
        PropertyDAO sel = new PropertyDAO(pid,key,SELECT);
        Map res = (Map) silentSelect(sel);
        if (res != null)
        {
            if (res.containsKey(key))
            {
                return (String) res.get(key);
            }
        }
        return null;
    }
   
   /**
    * The prior lookup picks between UPDATE and INSERT. For example, with no stored "port" row,
    * setting "port" inserts a row, and setting it again updates that row's value.
    */
   public void setProperty(String pid, String key, String value) throws DAOException
    {
        String val = getProperty(pid, key);
        String[] keyval = new String[2];
        keyval[0] = key;
        keyval[1] = value;
        if (val != null)
        {
            PropertyDAO upd = new PropertyDAO(pid, keyval,UPDATE);
            update(upd);
        }
        else
        {
            PropertyDAO ins = new PropertyDAO(pid, keyval,INSERT);
            insert(ins);
        }
    }
   
   /**
    * A null name is skipped because getSQL falls back to the pid-wide DELETE when no key is held,
    * which would erase every property of the pid.
    */
   public void removeProperty(String pid, String name)
    {
        if (name != null)
        {
            PropertyDAO del = new PropertyDAO(pid,name,DELETE);
            silentDelete(del);
        }
    }
    

   public Dictionary getProperties(String pid)
    {
        PropertyDAO select = new PropertyDAO(pid);
        Dictionary props = (Dictionary) silentSelect(select);
        return props;
    }

  
   /**
    * For example, with stored {a, b} and props {b, c}, row a is deleted, b goes through
    * setProperty as an update and c as an insert. A null dictionary leaves the table untouched.
    */
   public void saveProperties(Dictionary props, String pid) throws DAOException
    {
        if (props != null)
        {
            // rows of keys no longer in the dictionary go first
            Dictionary stored = getProperties(pid);
            Enumeration old = (stored != null) ? stored.keys() : null;
            while (old != null && old.hasMoreElements())
            {
                String key = (String) old.nextElement();
                // A key whose new value is absent counts as removed.
                if (props.get(key) == null)
                {
                    delete(new PropertyDAO(pid, key, DELETE));
                }
            }
            // save the properties
            Enumeration keys = props.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                Object valObj = props.get(key);
                // Values that are not strings are neither stored nor removed.
                if (valObj instanceof String)
                {
                    setProperty(pid, key, (String) valObj);
                }
            }
        }
    }
    
    /**
     * No key is held, so getSQL uses the pid-wide DELETE.
     */
    public void deleteProperties(String pid)
    {
        PropertyDAO del = new PropertyDAO(pid,DELETE);
        silentDelete(del);
    }
    
    /**
     * Any exception from the probe SELECT, not only a missing table, leads to the drop, create and
     * file-binding sequence, which removes existing rows.
     */
    protected void initCheckDBTable() throws DAOException
    {
        try
        {
            PropertyDAO sel = new PropertyDAO("temp");
            select(sel);
        }
        catch (Exception e)
        {
            execute(DROP_FRM_PROPS_TABLE);
            execute(CREATE_FRM_PROPS_TABLE);
            execute(SET_FRM_PROPS_TABLE);
        }
    }
}
