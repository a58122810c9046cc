package org.bradelor.device.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bradelor.bundle.database.DAO;
import org.bradelor.bundle.database.DAOException;
import org.bradelor.bundle.database.DAOTransactionHolder;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.utils.UUIDGenerator;

/*
 * This class manages all interaction with the device database.
 */
public class DeviceDAO extends DAO
{
    /* Builds and binds the SQL for the DEVICE table and collects the
       returned DeviceInfo data. */
    private static final class DeviceInfoDAO extends DAOTransactionHolder
    {
        private boolean m_byType = false;
        private boolean m_manual = false;

        // This constructor is called for getting all DeviceInfo
        // objects
        public DeviceInfoDAO()
        { super(null, SELECT); }

        // This constructor is called for getting only one DeviceInfo
        // object based on its ID
        public DeviceInfoDAO(String deviceId)
        { super(deviceId, SELECT); }

        // This constructor is called for creating, updating or deleting
        // the given DeviceInfo object.
        public DeviceInfoDAO(DeviceInfo info, int action)
        { super(info, action); }

        // This method is used to indicate that the select being
        // performed is by device type
        public void setByType(boolean byType) { m_byType = byType; }

        // This method is used to indicate that the select being
        // performed is based on the device manual status
        public void setManualOnly(boolean manual) { m_manual = manual; }

        public String getSQL()
        {
            switch (m_action)
            {
                case INSERT:
                  return "INSERT INTO DEVICE (DEVICENAME, DEVICEDESC, "
                    + "DEVICEDRIVER, DEVICEHELPER, DEVICEICON, ISMANUAL, "
                    + "DEVICEID) VALUES (?,?,?,?,?,?,?)";
                case UPDATE:
                  return "UPDATE DEVICE SET DEVICENAME=?, DEVICEDESC=?, "
                    + "DEVICEDRIVER=?, DEVICEHELPER=?, DEVICEICON=?, "
                    + "ISMANUAL=? WHERE DEVICEID=?";
                case SELECT:
                    StringBuffer sql = new StringBuffer(
                        "SELECT DISTINCT DEVICEID, DEVICENAME, DEVICEDESC, "
                            + "DEVICEDRIVER, DEVICEHELPER, DEVICEICON, "
                            + "ISMANUAL FROM DEVICE d");
                    // In the by-type case, m_obj is the DEVICETYPEID bound to the single
                    // placeholder. The join can match a device once per link, and DISTINCT
                    // collapses those repeats.
                    if (m_byType)
                    {
                        sql.append(
                            " INNER JOIN DEVICETYPES dt ON d.DEVICEID = dt"
                                + ".DEVICEID WHERE dt.DEVICETYPEID = ?");
                    }
                    else if (m_obj != null)
                    {
                        sql.append(" WHERE d.DEVICEID = ?");
                    }
                    if (m_manual)
                    {
                        sql.append(
                            " AND d.ISMANUAL='true'");
                    }
                    sql.append(
                        " ORDER BY d.DEVICENAME");
                    return sql.toString();
                case DELETE:
                    return "DELETE FROM DEVICE WHERE DEVICEID=?";
            }
            return null;
        }

        public void doParameterBinding(PreparedStatement stmt)
            throws SQLException
        {
            switch (m_action)
            {
                // Insert and update share this binding because both statements list the same
                // columns with DEVICEID last, at position 7.
                case INSERT:
                case UPDATE:
                    DeviceInfo info = (DeviceInfo) m_obj;
                    stmt.setString(1, info.getName());
                    stmt.setString(2, info.getDescription());
                    stmt.setString(3, info.getDriverName());
                    stmt.setString(4, info.getHelperName());
                    stmt.setString(5, info.getIconURL());
                    stmt.setBoolean(6, info.isManual());
                    stmt.setString(7, info.getId());
                    break;
                case SELECT:
                    if (m_obj != null)
                        stmt.setString(1, (String) m_obj);
                    break;
                case DELETE:
                    info = (DeviceInfo) m_obj;
                    stmt.setString(1, info.getId());
                    break;
            }
        }

        public Object readResults(ResultSet rs)
            throws SQLException
        {
            // With the by-type flag set, m_obj holds a device type id, not a device id, so the
            // result is a list even though m_obj is set.
            if ((m_obj != null) && !m_byType)
            {
                // Returning single DeviceInfo
                if (rs.next()) return extractDeviceInfo(rs);
                return null;
            }
            // Returning list of DeviceInfo objects
            List list = new ArrayList();
            while (rs.next())
            {
                DeviceInfo info = extractDeviceInfo(rs);
                list.add(info);
            }
            return list;
        }
    }

    /**
     * Builds and binds the SQL for the DEVICETYPE table and turns rows into DeviceType objects. A
     * String m_obj is an id for a select, and a DeviceType is the row to write or delete.
     */
    private static final class DeviceTypeDAO extends DAOTransactionHolder
    {
        private boolean m_musthavedevs = false;

        protected DeviceTypeDAO()
        { super(null, SELECT); }

        protected DeviceTypeDAO(String devTypeId)
        { super(devTypeId, SELECT); }

        protected DeviceTypeDAO(DeviceType dt, int action)
        { super(dt, action); }

        public void setMustHaveDevs(boolean musthavedevs) {
            m_musthavedevs = musthavedevs;
        }

        public String getSQL()
        {
            switch (m_action)
            {
                case INSERT:
                  return "INSERT INTO DEVICETYPE (DEVICETYPE, "
                    + "DEVICETYPEDESC, DEVICETYPEID) VALUES (?,?,?)";
                case UPDATE:
                  return "UPDATE DEVICETYPE SET DEVICETYPE=?, "
                    + "DEVICETYPEDESC=? WHERE DEVICETYPEID=?";
                case SELECT:
                    StringBuffer sql = new StringBuffer("SELECT DISTINCT "
                        + "DEVICETYPEID, DEVICETYPE, DEVICETYPEDESC FROM DEVICETYPE");
                    // Limits the result to types linked to at least one device row. DISTINCT
                    // removes the repeats when several devices share a type.
                    if (m_musthavedevs)
                        sql.append(" dt, DEVICETYPES dts, DEVICE d WHERE dt.DEVICETYPEID = dts.DEVICETYPEID AND dts.DEVICEID = d.DEVICEID");
                    if (m_obj != null)
                        sql.append(" WHERE DEVICETYPEID = ?");
                    sql.append(" ORDER BY DEVICETYPE");
                    return sql.toString();
                case DELETE:
                    return "DELETE FROM DEVICETYPE WHERE DEVICETYPEID=?";
            }
            return null;
        }

        public void doParameterBinding(PreparedStatement stmt)
            throws SQLException
        {
            switch (m_action)
            {
                // Insert and update both take the type name, description and id in that order,
                // with the id as placeholder 3.
                case INSERT:
                case UPDATE:
                    if (m_obj != null)
                    {
                        DeviceType dt = (DeviceType) m_obj;
                        stmt.setString(1, dt.getType());
                        stmt.setString(2, dt.getDescription());
                        stmt.setString(3, dt.getId());
                    }
                    break;
                case SELECT:
                    if (m_obj != null)
                    {
                        String id = (String)m_obj;
                        stmt.setString(1, id);
                    }
                    break;
                case DELETE:
                    if (m_obj != null)
                    {
                        DeviceType dt = (DeviceType) m_obj;
                        stmt.setString(1,dt.getId());
                    }
                    break;
            }
        }

        public Object readResults(ResultSet rs)
            throws SQLException
        {
            if (m_obj != null)
            {
                DeviceType type = null;
                if (rs.next()) type = extractDeviceType(rs);
                return type;
            }
            else
            {
                List list = new ArrayList();
                while (rs.next())
                {
                    DeviceType dt = extractDeviceType(rs);
                    list.add(dt);
                }
                return list;
            }
        }
    }

    /**
     * Handles the DEVICETYPES link rows between a device id (m_obj) and a device type id.
     */
    private static final class DeviceTypesDAO extends DAOTransactionHolder
    {
        private String m_typeId = null;

        protected DeviceTypesDAO(String devId)
        { super(devId, SELECT); }

        protected DeviceTypesDAO(String devId, String typeId, int action)
        {
            super(devId, action);
            m_typeId = typeId;
        }

        public String getSQL()
        {
            switch (m_action)
            {
                case INSERT:
                    return "INSERT INTO DEVICETYPES (DEVICEID, DEVICETYPEID) "
                        + "VALUES (?,?)";
                case SELECT:
                    return "SELECT DEVICETYPEID, DEVICETYPE, DEVICETYPEDESC "
                        + "FROM DEVICETYPE dt, DEVICETYPES dts WHERE dt.DEVICETYPEID = dts.DEVICETYPEID AND dts.DEVICEID = ?";
                case DELETE:
                    // With no type id, every link for the device is removed, as saveDeviceInfo
                    // does before reinserting links.
                    if (m_typeId != null)
                        return "DELETE FROM DEVICETYPES WHERE DEVICEID=? "
                            + "AND DEVICETYPEID=?";
                    return "DELETE FROM DEVICETYPES WHERE DEVICEID=?";
            }
            return null;
        }

        public void doParameterBinding(PreparedStatement stmt)
            throws SQLException
        {
            switch (m_action)
            {
                case INSERT:
                case DELETE:
                    // The device id is placeholder 1 and the type id is placeholder 2, for both
                    // the insert and the two-key delete.
                    if (m_obj != null)
                        stmt.setString(1, (String)m_obj);
                    if (m_typeId!=null)
                        stmt.setString(2, m_typeId);
                    break;
                case SELECT:
                    if (m_obj != null)
                    {
                        stmt.setString(1, (String)m_obj);
                    }
                    break;
            }
        }

        public Object readResults(ResultSet rs)
            throws SQLException
        {
            List list = new ArrayList();
            while (rs.next()) { list.add(extractDeviceType(rs)); }
            return list;
        }
    }

   /**
    * Writes and deletes DEVINST rows. Insert and update take a DeviceInstance, and delete takes
    * the instance id string.
    */
   private static final class DeviceInstanceDAO extends DAOTransactionHolder
    {
        protected DeviceInstanceDAO(DeviceInstance obj, int action)
        { super(obj, action); }

        protected DeviceInstanceDAO(String pk, int action)
        { super(pk, action); }

        public String getSQL()
        {
            switch (m_action)
            {
                case INSERT:
                  return "INSERT INTO DEVINST (DEVINSTNAME, DEVICEID, ROOMID, "
                    + "DEVINSTID) VALUES (?,?,?,?)";
                case UPDATE:
                  return "UPDATE DEVINST SET DEVINSTNAME=?, DEVICEID=?, "
                    + "ROOMID=? WHERE DEVINSTID = ?";
                case DELETE:
                    return "DELETE FROM DEVINST WHERE DEVINSTID = ?";
            }
            return null;
        }

        public void doParameterBinding(PreparedStatement stmt)
            throws SQLException
        {
            switch (m_action)
            {
                // Insert and update both end with DEVINSTID as placeholder 4.
                case INSERT:
                case UPDATE:
                    DeviceInstance di = (DeviceInstance) m_obj;
                    stmt.setString(1, di.getName());
                    stmt.setString(2, di.getDeviceId());
                    stmt.setInt(3, di.getRoomId());
                    stmt.setString(4, di.getId());
                    break;
                case DELETE:
                    String instId = (String) m_obj;
                    stmt.setString(1, instId);
                    break;
            }
        }

        public Object readResults(ResultSet rs)
        { return null; }
    }

    /**
     * Builds the DEVINST select from the constructor that was used: one id, one type, many types,
     * one property pair or a property map. A room filter and paging are optional.
     */
    private static final class GetDeviceInstanceDAO extends DAOTransactionHolder
    {
        private boolean m_byType = false;
        private boolean m_byTypes = false;
        private boolean m_byProps = false;
        private boolean m_byMultiProps = false;
        private String m_key = null;
        private String m_value = null;
        private boolean m_count = false;
        private int m_numDev = -1;
        private int m_pageNum = -1;
        private int m_roomId = -1;

        public GetDeviceInstanceDAO()
        { super(null); }

        protected GetDeviceInstanceDAO(String obj)
        { super(obj); }

        protected GetDeviceInstanceDAO(String key, String value)
        {
            super(null);
            m_key = key;
            m_value = value;
            m_byProps = true;
        }

        protected GetDeviceInstanceDAO(String obj, int roomId)
        {
            super(obj);
            m_byType = true;
            m_roomId = roomId;
        }

        protected GetDeviceInstanceDAO(String[] obj, int roomId)
        {
            super(obj);
            m_byType = true;
            m_byTypes = true;
            m_roomId = roomId;
        }

        protected GetDeviceInstanceDAO(String[] types)
        {
            super(types);
            m_byTypes = true;
        }

        protected GetDeviceInstanceDAO(Map props)
        {
            super(props);
            m_byMultiProps = true;
        }

        public void setByType(boolean byType) { m_byType = byType; }

        public void setGetCount(boolean b) { m_count = b; }

        public void setNumDevs(int numDev) { m_numDev = numDev; }

        public void setPage(int devPage) { m_pageNum = devPage; }

        public String getSQL()
        {
            StringBuffer sql = new StringBuffer();
            if (m_count) sql.append("SELECT COUNT(*) FROM DEVINST");
            else sql.append("SELECT DISTINCT DEVINSTNAME, DEVINSTID, "
                    + "DEVICEID, ROOMID FROM DEVINST");
            // The inner else pairs with the room check. The following else-if belongs to this
            // outer test. A room id of -1 means no room filter.
            if (m_byType && !m_byTypes)
                if (m_roomId != -1)
                    sql.append(" i, DEVICE d, DEVICETYPES dt "
                        + "WHERE i.DEVICEID = dt.DEVICEID AND "
                        + "d.DEVICEID = dt.DEVICEID AND dt.DEVICETYPEID = ?"
                        + " AND i.ROOMID = ?");
                else
                    sql.append(" i, DEVICE d, DEVICETYPES dt "
                        + "WHERE i.DEVICEID = dt.DEVICEID AND "
                        + "d.DEVICEID = dt.DEVICEID AND dt.DEVICETYPEID = ?");
            else if (m_byType && m_byTypes)
            {
                String[] types = (String[])m_obj;
                sql.append(" i, DEVICE d, DEVICETYPES dt WHERE i.DEVICEID = "
                    + "d.DEVICEID AND d.DEVICEID = dt.DEVICEID AND dt.DEVICETYPEID IN(");
                addInMarks(types.length, sql);
                sql.append(") ");
                if (m_roomId != -1) sql.append("AND i.ROOMID = ? ");
            }
            else if (!m_byType && m_byTypes)
            {
                String[] types = (String[])m_obj;
                sql.append(" i WHERE i.DEVICEID IN(");
                addInMarks(types.length, sql);
                sql.append(") ");
            }
            else if (m_byProps)
                sql.append(" i, DEVICEPROPS dp WHERE "
                    + "i.DEVINSTID = dp.DEVINSTID AND "
                    + "dp.PROPNAME = ? AND dp.PROPVALUE = ?");
            else if (m_byMultiProps)
            {
                sql.append(" i, DEVICEPROPS dp WHERE "
                    + "i.DEVINSTID = dp.DEVINSTID AND dp.PROPNAME IN (");
                Map props = (Map)m_obj;
                addInMarks(props.size(), sql);
                sql.append(") AND dp.PROPVALUE IN (");
                addInMarks(props.size(), sql);
                sql.append(") ");
            }
            else if (m_obj != null) sql.append(" WHERE DEVINSTID=?");
            // A count returns one row, so ordering and paging apply only to row queries.
            if (!m_count)
            {
                sql.append(" ORDER BY DEVINSTNAME");
                // The page is zero-based and the offset is the page times the page size. For
                // example, 10 devices on page 2 gives LIMIT 10 OFFSET 20. A size of -1 leaves the
                // result unpaged.
                if (m_numDev>-1)
                    sql.append(" LIMIT ").append(m_numDev).
                        append(" OFFSET ").append(m_pageNum*m_numDev);
            }
            return sql.toString();
        }

        private void addInMarks(int i, StringBuffer buff)
        {
            // Writes i comma-separated placeholders. For example, 3 gives "?, ?, ?".
            for (int j=0; j<i; j++)
            {
                buff.append("?");
                if (j<i-1) buff.append(", ");
            }
        }

        public void doParameterBinding(PreparedStatement stmt)
            throws SQLException
        {
            // The single-type case binds here. The !m_byType guard on the last branch below keeps
            // the same string from being bound a second time.
            if ((m_obj != null) && m_byType && !m_byTypes)
            {
                stmt.setString(1, (String)m_obj);
                if (m_roomId != -1)
                    stmt.setInt(2, m_roomId);
            }
            if ((m_obj != null) && m_byTypes)
            {
                String[] types = (String[])m_obj;
                int i;
                // Type ids fill placeholders 1..n. After the loop, i equals n, so the room id goes
                // to n+1. For example, three types bind at 1 to 3 and the room at 4, matching
                // "IN(?, ?, ?) AND i.ROOMID = ?".
                for (i=0; i<types.length; i++)
                    stmt.setString(i+1, types[i]);
                if (m_roomId != -1)
                    stmt.setInt(i+1, m_roomId);
            }
            else if ((m_obj == null) && m_byProps)
            {
                stmt.setString(1, m_key);
                stmt.setString(2, m_value);
            }
            else if ((m_obj != null) && m_byMultiProps)
            {
                // Keys take placeholders 1..n and values take n+1..2n, matching the two IN lists
                // built in getSQL. For example, two entries bind keys at 1 and 2 and values at 3
                // and 4, in the map's iteration order.
                Map props = (Map) m_obj;
                int count=1;
                int size = props.size();
                Iterator iter = props.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry prop = (Map.Entry) iter.next();
                    stmt.setString(count, (String) prop.getKey());
                    stmt.setString(count+size,(String) prop.getValue());
                    count++;
                }
            }
            else if ((m_obj != null) && !m_byType)
            {
                String id = (String)m_obj;
                stmt.setString(1, id);
            }
        }

        public Object readResults(ResultSet rs)
            throws SQLException
        {
            // A count returns a boxed Integer. The callers unbox it and fall back to 0 when the
            // result is null.
            if (m_count && rs.next())
                return new Integer(rs.getInt(1));
            // Only a lookup by instance id returns a single object or null. Every other shape
            // returns a list, possibly empty.
            if ((m_obj != null) && !m_byType && !m_byTypes && !m_byProps && !m_byMultiProps)
            {
                // Returning single DeviceInstance
                if (rs.next()) return extractDeviceInstance(rs);
                return null;
            }
            List list = new ArrayList();
            while (rs.next())
            {
                DeviceInstance inst = extractDeviceInstance(rs);
                list.add(inst);
            }
            return list;
        }
    }

    /**
     * Writes and deletes DEVICEPROPS rows. A property is a three-slot array built by
     * createPropObject.
     */
    private static final class DeviceInstancePropsDAO extends DAOTransactionHolder
    {
        protected DeviceInstancePropsDAO(String[] prop, int action)
        { super(prop, action); }

        /**
         * This is fixed to delete. With a plain id rather than a property array, every property of
         * the instance is removed.
         */
        protected DeviceInstancePropsDAO(String devInstId)
        { super(devInstId, DELETE); }

        public String getSQL()
        {
            switch (m_action)
            {
                case INSERT:
                  return "INSERT INTO DEVICEPROPS (PROPVALUE, DEVINSTID, "
                    + "PROPNAME) VALUES (?,?,?)";
                case UPDATE:
                  return "UPDATE DEVICEPROPS SET PROPVALUE=? WHERE DEVINSTID "
                    + "= ? AND PROPNAME=?";
                case DELETE:
                    // A single property is deleted when given a property object
                    if (m_obj instanceof String[])
                        return "DELETE FROM DEVICEPROPS WHERE DEVINSTID = ? AND PROPNAME=?";
                    return "DELETE FROM DEVICEPROPS WHERE DEVINSTID = ?";
            }
            return null;
        }

        public void doParameterBinding(PreparedStatement stmt)
            throws SQLException
        {
            switch (m_action)
            {
                case INSERT:
                case UPDATE:
                    String[] prop = (String[]) m_obj;
                    stmt.setString(1, prop[0]);
                    stmt.setString(2, prop[1]);
                    stmt.setString(3, prop[2]);
                    break;
                case DELETE:
                    if (m_obj instanceof String[])
                    {
                        String[] delProp = (String[]) m_obj;
                        // Slot 0 holds the value and is not needed to delete one property. Slot 1
                        // is the instance id and slot 2 the property name.
                        stmt.setString(1, delProp[1]);
                        stmt.setString(2, delProp[2]);
                        break;
                    }
                    String devInstId = (String) m_obj;
                    stmt.setString(1, devInstId);
                    break;
            }
        }

        public Object readResults(ResultSet rs)
        { return null; }
    }

    /**
     * Reads all properties of one instance into a name-to-value map.
     */
    private static final class GetDeviceInstancePropsDAO extends DAOTransactionHolder
    {
        protected GetDeviceInstancePropsDAO(String obj)
        { super(obj); }

        public String getSQL()
        { return "SELECT PROPNAME, PROPVALUE FROM DEVICEPROPS WHERE DEVINSTID = ?"; }

        public void doParameterBinding(PreparedStatement stmt)
            throws SQLException
        {
            String id = (String) m_obj;
            stmt.setString(1,id);
        }

        public Object readResults(ResultSet rs)
            throws SQLException
        {
            Map props = new Hashtable();
            while (rs.next())
            {
                String key = rs.getString(1);
                String value = rs.getString(2);
                // Hashtable rejects null keys and values, so rows with either one null are skipped
                // rather than stored. This method always returns a map, empty when there are no
                // rows.
                if (key != null && value != null)
                    props.put(key,value);
            }
            return props;
        }
    }

    /**
     * Handles ROOM rows. An Integer m_obj is a room id, and a Room object is the row to insert.
     */
    private static final class RoomDAO extends DAOTransactionHolder
    {
        protected RoomDAO()
        { super(null, SELECT); }

        /**
         * Only the name is inserted. ROOMID is an IDENTITY column, so the database assigns it, and
         * the Room object's own id is not read back.
         */
        protected RoomDAO(Room rm)
        { super(rm, INSERT); }

        protected RoomDAO(int roomId, int action)
        { super(new Integer(roomId), action); }

        public String getSQL()
        {
            switch (m_action)
            {
                case INSERT:
                    return "INSERT INTO ROOM (ROOMNAME) VALUES (?)";
                case SELECT:
                    if (m_obj != null)
                        return "SELECT ROOMID, ROOMNAME FROM ROOM WHERE ROOMID=? ORDER BY ROOMNAME";
                    return "SELECT ROOMID, ROOMNAME FROM ROOM ORDER BY ROOMNAME";
                case DELETE:
                    return "DELETE FROM ROOM WHERE ROOMID = ?";
            }
            return null;
        }

        public void doParameterBinding(PreparedStatement stmt)
            throws SQLException
        {
            switch (m_action)
            {
                case INSERT:
                    Room r = (Room) m_obj;
                    stmt.setString(1, r.getName());
                    break;
                case SELECT:
                case DELETE:
                    if (m_obj != null)
                    {
                        Integer id = (Integer) m_obj;
                        stmt.setInt(1, id.intValue());
                    }
                    break;
            }
        }

        public Object readResults(ResultSet rs)
            throws SQLException
        {
            // Insert and delete produce no result object, so anything other than a select returns
            // null.
            if (m_action == SELECT)
            {
                // If m_obj is null return a list of entries
                if (m_obj == null)
                {
                    List rms = new ArrayList();
                    while (rs.next())
                    {
                        int id = rs.getInt(1);
                        String name = rs.getString(2);
                        Room r = new Room();
                        r.setId(id);
                        r.setName(name);
                        rms.add(r);
                    }
                    return rms;
                }
                // Otherwise return a single entry
                if (rs.next())
                {
                    int id = rs.getInt(1);
                    String name = rs.getString(2);
                    Room r = new Room();
                    r.setId(id);
                    r.setName(name);
                    return r;
                }
            }
            return null;
        }
    }

    /**
     * Each CREATE TEXT TABLE is paired with the file name passed to setTable in initCheckDBTable.
     */
    private static final String CREATE_DEVICE =
        "CREATE TEXT TABLE DEVICE (DEVICEID VARCHAR(255), "+
           "DEVICENAME VARCHAR(32), DEVICEDESC VARCHAR(50), "+
           "DEVICEDRIVER VARCHAR(255), DEVICEHELPER VARCHAR(255), " +
           "DEVICEICON VARCHAR(128), " +
           "ISMANUAL VARCHAR(3), " +
           "CONSTRAINT DEVICEIDUNIQ UNIQUE (DEVICEID))",
    DEVICE_TABLE = "DEVICE",
    DEVICE_TABLE_FILE = "device.csv",
    CREATE_DEVICE_TYPE =
        "CREATE TEXT TABLE DEVICETYPE (DEVICETYPEID VARCHAR(255), DEVICETYPE "+
           "VARCHAR(50), DEVICETYPEDESC VARCHAR(50), " +
           "CONSTRAINT DEVICETYPEUNIQ UNIQUE (DEVICETYPE))",
    DEVICETYPE_TABLE = "DEVICETYPE",
    DEVICETYPE_TABLE_FILE = "devicetype.csv",
    CREATE_DEVICE_TYPES =
        "CREATE TEXT TABLE DEVICETYPES (DEVICEID VARCHAR(255), DEVICETYPEID "+
           "VARCHAR(255))",
    DEVICETYPES_TABLE = "DEVICETYPES",
    DEVICETYPES_TABLE_FILE = "devicetypes.csv",
    CREATE_DEVINST_TABLE =
        "CREATE TEXT TABLE DEVINST (DEVINSTID VARCHAR(32), DEVINSTNAME "+
           "VARCHAR(32), DEVICEID VARCHAR(255), ROOMID INTEGER)",
    DEVINST_TABLE = "DEVINST",
    DEVINST_TABLE_FILENAME = "devinst.csv",
    CREATE_DEVICE_PROPS_TABLE =
        "CREATE TEXT TABLE DEVICEPROPS (DEVINSTID VARCHAR(32), PROPNAME "+
           "VARCHAR(32), PROPVALUE VARCHAR(128))",
    DEVICE_PROPS_TABLE = "DEVICEPROPS",
    DEVICE_PROPS_TABLE_FILENAME = "deviceprops.csv",
    CREATE_ROOM_TABLE = "CREATE TEXT TABLE ROOM (ROOMID IDENTITY, "
      + "ROOMNAME VARCHAR(32))",
    ROOM_TABLE = "ROOM",
    ROOM_TABLE_FILENAME = "rooms.csv";

    /**
     * This method will create a list of DeviceInfo objects from the device
     * database. An empty list is returned if no DeviceInfo objects exist.
     * @return A list of DeviceInfo objects extracted from the database, or an
     * empty list if no objects were created.
     */
    public List getDeviceInfos()
    {
        DeviceInfoDAO get = new DeviceInfoDAO();
        return (List)silentSelect(get);
    }

    /**
     * This method will create a list of DeviceType objects from the device
     * database. An empty list is returned if no DeviceType objects exist.
     * @return A list of DeviceType objects extracted from the database, or an
     * empty list if no objects were created.
     */
    public List getDeviceTypes(boolean musthavedevs)
    {
        DeviceTypeDAO gdt = new DeviceTypeDAO();
        // The flag is only turned on here. False keeps the default of listing every type.
        if (musthavedevs) gdt.setMustHaveDevs(musthavedevs);
        return (List)silentSelect(gdt);
    }

    /**
     * This method retrieves the DeviceInfo object with the ID indicated
     * by the parameter id.
     * @param id The id identifying the single DeviceInfo object to be returned
     * @return A single DeviceInfo object indicated by the id parameter, or
     * null if no DeviceInfo object exists with the given id.
     */
    public DeviceInfo getDeviceInfo(String id)
    {
        DeviceInfoDAO get = new DeviceInfoDAO(id);
        return (DeviceInfo) silentSelect(get);
    }

    /**
     * This method saves to the device database the information contained in the
     * DeviceInfo object passed in via the parameter <code>info</code>.
     * This includes both new DeviceInfo objects not current in the database
     * and existing objects in the database that have updated information.
     * @param info The DeviceInfo object containing the device information
     * to save to the device database.
     */
    public void saveDeviceInfo(DeviceInfo info)
    {
        // Picks update or insert by first reading the row by id. The id must therefore be set
        // before this call.
        DeviceInfo curInst = getDeviceInfo(info.getId());
        if (curInst != null)
        {
            DeviceInfoDAO up = new DeviceInfoDAO(info, UPDATE);
            silentUpdate(up);
        }
        else
        {
            DeviceInfoDAO ins = new DeviceInfoDAO(info, INSERT);
            silentInsert(ins);
        }

        // A null or empty type set returns before the link table is touched, so existing
        // DEVICETYPES rows for the device stay as they were.
        Set types = info.getTypes();
        if (types == null || types.size()==0) return;
        Iterator iter = types.iterator();
        DeviceType type = null;
        while (iter.hasNext())
        {
            type = (DeviceType) iter.next();
            // Passing false inserts a missing type but never overwrites an existing type's name or
            // description.
            saveDeviceType(type, false);
        }

        // Delete types
        DeviceTypesDAO del = new DeviceTypesDAO(
            info.getId(), null, DELETE);
        silentDelete(del);

        // And insert the current ones
        iter = types.iterator();
        while (iter.hasNext())
        {
            type = (DeviceType) iter.next();
            DeviceTypesDAO ins = new DeviceTypesDAO(
                info.getId(), type.getId(), INSERT);
            silentInsert(ins);
        }
    }

    /**
     * This method saves to the device database the information contained in the
     * DeviceType object passed in via the parameter <code>type</code>.
     * This includes both new DeviceType objects not current in the database
     * and existing objects in the database that have updated information.
     * @param type The DeviceType object containing the device type information
     * to save to the device database.
     */
    public void saveDeviceType(DeviceType type)
    { saveDeviceType(type, true); }

    /**
     * Looks the type up by id. When doUpdate is false, an existing row is left unchanged.
     */
    private void saveDeviceType(DeviceType type, boolean doUpdate)
    {
        DeviceTypeDAO dtd = new DeviceTypeDAO(type.getId());
        DeviceType curType = (DeviceType) silentSelect(dtd);
        if (curType == null)
        {
            DeviceTypeDAO ins = new DeviceTypeDAO(type, INSERT);
            silentInsert(ins);
        }
        else if (doUpdate)
        {
            DeviceTypeDAO up = new DeviceTypeDAO(type, UPDATE);
            silentUpdate(up);
        }
    }

    /**
     * This method removes the DeviceType object given as an argument from the
     * device database.
     * @param type The DeviceType object to be removed from the device database.
     */
    public void removeDeviceType(DeviceType type)
    {
        DeviceTypeDAO del = new DeviceTypeDAO(type, DELETE);
        silentDelete(del);
    }

    /**
     * This method removes the DeviceInfo object given as an argument from the
     * device database.
     * @param info The DeviceInfo object to be removed from the device database.
     */
    public void removeDeviceInfo(DeviceInfo info)
    {
        DeviceInfoDAO del = new DeviceInfoDAO(info,DELETE);
        silentDelete(del);
    }

    /**
     * This method retrieves a single DeviceInfo object from the device
     * database and loads all the associated DeviceType objects with the
     * retrieved DeviceInfo object.
     * @param id The id of the DeviceInfo object to be retrieved from the
     * device database.
     * @return The complete DeviceInfo object indicated by the id parameter.
     */
    public DeviceInfo getDeviceInfoWithType(String id)
    {
        DeviceInfoDAO get = new DeviceInfoDAO(id);
        DeviceInfo info = (DeviceInfo) silentSelect(get);
        if (info == null) return null;

        DeviceTypesDAO tget = new DeviceTypesDAO(id);
        List typeList = (List) silentSelect(tget);
        // The type query returns a list, empty when no links exist, which becomes a set on the
        // DeviceInfo.
        Set types = (typeList != null) ? new HashSet(typeList) : null;
        info.setTypes(types);

        return info;
    }

    /**
     * This method retrieves a list of DeviceInfo objects from the database
     * whose type matches the type parameter.
     * @param type The type indicating which types of DeviceInfo objects to
     * return.
     * @return A list of DeviceInfo objects whose DeviceType type matches
     * the type parameter passed into this method, or an empty list if no
     * DeviceInfo objects exist.
     */
    public List getDeviceInfoByType(String type)
    {
        DeviceInfoDAO get = new DeviceInfoDAO(type);
        get.setByType(true);
        return (List) silentSelect(get);
    }

    /**
     * This method retrieves a list of DeviceInfo objects from the database
     * whose type matches the type parameter, and whether or not it is a manual
     * device driver.
     * @param type The type indicating which types of DeviceInfo objects to
     * return.
     * @param manual Indicates whether or not to return just manual device drivers
     * @return A list of DeviceInfo objects whose DeviceType type matches
     * the type parameter passed into this method, or an empty list if no
     * DeviceInfo objects exist.
     */
    public List getDeviceInfoByType(String type, boolean manual)
    {
        DeviceInfoDAO get = new DeviceInfoDAO(type);
        get.setByType(true);
        get.setManualOnly(manual);
        return (List) silentSelect(get);
    }

    /**
     * This method returns a list of all DeviceInstance objects in the
     * device database. It will return a list containing no elements
     * if no DeviceInstance objects are currently in the database.
     * @return A list of all DeviceInstance objects in the database or
     * an empty list if none exist.
     */
    public List getDeviceInstances()
    {
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO();
        return getPropsForInstance(get);
    }

    /**
     * This method returns a count of all DeviceInstance objects in the
     * device database.
     * @return The count of the number of DeviceInstance objects in the
     * database.
     */
    public int getDeviceInstanceCount()
    {
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO();
        get.setGetCount(true);
        Integer count = (Integer) silentSelect(get);
        // A null count result is reported as zero.
        if (count != null) return count.intValue();
        return 0;
    }

    /**
     * This method returns a list of all DeviceInstance objects in the
     * device database matching a given type. It will return a list
     * containing no elements if no DeviceInstance objects are currently
     * in the database.
     * @return A list of all DeviceInstance objects in the database matching
     * the given device type or an empty list if none exist.
     */
    public List getDeviceInstancesByType(String deviceTypeId)
    {
        // With a single type id, the joined select binds just that id, and the room filter stays
        // off.
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(deviceTypeId);
        get.setByType(true);
        return getPropsForInstance(get);
    }

    /**
     * This method returns a list of all DeviceInstance objects in the
     * device database matching a given type and page number. It will return a list
     * containing no elements if no DeviceInstance objects are currently
     * in the database, or a list containing elements on the page indicated.
     * @param types The list of device types to return instances of
     * @param numDev The number of devices to return
     * @param devPage The page of devices to return
     * @return A list of all DeviceInstance objects in the database matching
     * the given device types or an empty list if none exist.
     */
    public List getDeviceInstancesByType(String[] types, int numDev, int devPage)
    {
        // Paging needs both values: numDev sets the page size and devPage the zero-based page.
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(types);
        get.setByType(true);
        get.setNumDevs(numDev);
        get.setPage(devPage);
        return getPropsForInstance(get);
    }

    /**
     * This method returns a list of all DeviceInstance objects in the
     * device database matching a given type and room id. It will return a list
     * containing no elements if no DeviceInstance objects are currently
     * in the database.
     * @return A list of all DeviceInstance objects in the database matching
     * the given device types or an empty list if none exist.
     */
    public List getDeviceInstancesByTypeAndRoom(String type, int roomId)
    {
        // The constructor itself sets the by-type flag. A room id of -1 leaves the room filter
        // off.
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(type, roomId);
        return getPropsForInstance(get);
    }

    /**
     * This method returns a list of all DeviceInstance objects in the
     * device database matching given types and a given room id. It will return a list
     * containing no elements if no DeviceInstance objects are currently
     * in the database.
     * @return A list of all DeviceInstance objects in the database matching
     * the given device types or an empty list if none exist.
     */
    public List getDeviceInstancesByTypeAndRoom(
            final String[] types,
            final int roomId,
            final int numDev,
            final int devPage)
    {
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(types,roomId);
        get.setNumDevs(numDev);
        get.setPage(devPage);
        return getPropsForInstance(get);
    }

    /**
     * This method returns a list of all DeviceInstance objects in the
     * device database matching a given types and a given room id. It will return a list
     * containing no elements if no DeviceInstance objects are currently
     * in the database.
     * @return A list of all DeviceInstance objects in the database matching
     * the given device types or an empty list if none exist.
     */
    public List getDeviceInstancesByTypeAndRoom(String[] types, int roomId)
    {
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(types,roomId);
        return getPropsForInstance(get);
    }

    /**
     * This method returns a list of all DeviceInstance objects in the
     * device database matching given device types. It will return a list
     * containing no elements if no DeviceInstance objects are currently
     * in the database.
     * @return A list of all DeviceInstance objects in the database matching
     * the given device types or an empty list if none exist.
     */
    public List getDeviceInstancesByType(final String[] types)
    {
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(types);
        get.setByType(true);
        return getPropsForInstance(get);
    }

    /**
     * This method returns a the count of DeviceInstance objects in the
     * device database matching given device types.
     * @param types The array of strings indicating the types to fetch.
     * @return The count of all DeviceInstance objects in the database matching
     * the given device types.
     */
    public int getDeviceCountByTypeAndRoom(String[] types, int roomId)
    {
        // A room id of -1 leaves the room filter off, so all rooms are counted.
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(types, roomId);
        get.setByType(true);
        get.setGetCount(true);
        Integer count = (Integer) silentSelect(get);
        if (count != null) return count.intValue();
        return 0;
    }

    /**
     * This method returns a count of DeviceInstance objects in the
     * device database matching given device types.
     * @param types The array of strings indicating the types to fetch.
     * @return The count of all DeviceInstance objects in the database matching
     * the given device types.
     */
    public int getDeviceCountByType(String[] types)
    {
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(types);
        get.setByType(true);
        get.setGetCount(true);
        Integer count = (Integer) silentSelect(get);
        if (count != null) return count.intValue();
        return 0;
    }

    /**
     * This method returns a list of all DeviceInstance objects in the device
     * database matching a given property key value pair. It will return a list
     * containing no elements if no DeviceInstance objects are currently
     * in the database with matching properties.
     * @return A list of all DeviceInstance objects in the database matching the
     * given property key value pair.
     */
    public List getDeviceInstancesByProperty(String propKey, String propValue)
    {
        GetDeviceInstanceDAO get =
            new GetDeviceInstanceDAO(propKey, propValue);
        return getPropsForInstance(get);
    }

    /**
     * This method returns a list of all DeviceInstance objects in the device
     * database matching a given property hashtable. It will return a list
     * containing no elements if no DeviceInstance objects are currently
     * in the database with matching properties.
     * @param properties Hashtable containing all properties accounted for
     * @return A list of all DeviceInstance objects in the database matching the
     * given property key value pair.
     */
    public List getDeviceInstancesByProperties(final Map properties)
    {
        GetDeviceInstanceDAO get =
            new GetDeviceInstanceDAO(properties);
        return getPropsForInstance(get);
    }

    /**
     * The lookup may return one DeviceInstance or a List of them. A single object is wrapped so
     * callers always get a list. The properties are then loaded with one extra query per instance.
     */
    private List getPropsForInstance(GetDeviceInstanceDAO get)
    {
        Object obj = silentSelect(get);
        List insts = null;
        if (obj != null)
        {
            // A single DeviceInstance is wrapped into a list
            if (DeviceInstance.class.isAssignableFrom(obj.getClass()))
            {
                insts = new ArrayList();
                insts.add(obj);
            }
            else insts = (List)obj;
        }
        else insts = (List) obj;
        if (insts == null) return insts;
        Iterator iter = insts.iterator();
        while (iter.hasNext())
        {
            DeviceInstance inst = (DeviceInstance) iter.next();
            // Null list entries are skipped rather than given properties.
            if (inst == null) continue;
            GetDeviceInstancePropsDAO pget =
                new GetDeviceInstancePropsDAO(inst.getId());
            Map props = (Map) silentSelect(pget);
            inst.setProperties(props);
        }
        return insts;
    }

    /**
     * This method returns the DeviceInstance object matching the given ID.
     * @param id The id of the DeviceInstance to retrieve.
     * @return The DeviceInstance indicated by the given id, or null if none
     * exists.
     */
    public DeviceInstance getDeviceInstance(String id)
    {
        GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(id);
        DeviceInstance inst = (DeviceInstance) silentSelect(get);
        if (inst == null) return null;
        GetDeviceInstancePropsDAO pget =
            new GetDeviceInstancePropsDAO(inst.getId());
        Map props = (Map) silentSelect(pget);
        inst.setProperties(props);
        return inst;
    }

    /**
     * This method adds the DeviceInstance object passed into the method to
     * the device database. If the object already exists in the database it
     * will be ignored.
     * @param di The DeviceInstance to store in the device database.
     * @return True if the DeviceInstance did not previously exist and was
     * inserted successfully, false otherwise
     */
    public boolean addDeviceInstance(DeviceInstance di)
    {
        // When no id is set, a generated one is written back into di, so the caller sees the
        // stored id.
        String pk = di.getId();
        if (pk == null)
        {
            // Generate an id when none is set
            UUIDGenerator uuid = new UUIDGenerator();
            pk = uuid.generate();
            di.setId(pk);
        }
        if (pk != null)
        {
            GetDeviceInstanceDAO get = new GetDeviceInstanceDAO(pk);
            DeviceInstance inst = (DeviceInstance)silentSelect(get);
            // An existing id leaves both the row and its properties untouched and returns false.
            if (inst != null) return false;
            DeviceInstanceDAO ins = new DeviceInstanceDAO(di, INSERT);
            silentInsert(ins);
            // Add properties
            Map diProps = di.getProperties();
            String key;
            Iterator iter = diProps.keySet().iterator();
            while (iter.hasNext())
            {
                key = (String) iter.next();
                // String.valueOf stores every value as text, and a null value becomes the string
                // "null".
                String value = String.valueOf(diProps.get(key));
                String[] prop = createPropObject(pk, key, value);
                DeviceInstancePropsDAO pins =
                    new DeviceInstancePropsDAO(prop, INSERT);
                silentInsert(pins);
            }
            return true;
        }
        // We must have an id specified
        return false;
    }

    /**
     * This method updates the DeviceInstance object in the device database
     * matching the id of the given DeviceInstance object.
     * @param di The DeviceInstance object containing the updated information
     * and the device id to reference in the database.
     */
    public void updateDeviceInstance(DeviceInstance di)
    {
        DeviceInstanceDAO up = new DeviceInstanceDAO(di, UPDATE);
        silentUpdate(up);
        // The main row is updated first. Properties are then reconciled against the stored set:
        // keys no longer present are deleted, keys in both are updated, and new keys are inserted.
        Map props = di.getProperties();
        String pk = di.getId();
        GetDeviceInstancePropsDAO pget =
            new GetDeviceInstancePropsDAO(di.getId());
        Map oldProps = (Map) silentSelect(pget);
        // With no property map or no id, only the main row update above takes effect.
        if ((props == null) || (pk == null)) return;
        String key;
        // The props query always returns a map, so an empty stored set takes the else branch. That
        // branch still inserts every new key.
        if (oldProps == null)
        {
            Iterator iter = props.keySet().iterator();
            // No properties for the instance exist, add them all
            while (iter.hasNext())
            {
                key = (String) iter.next();
                String value = String.valueOf(props.get(key));
                String[] prop = createPropObject(pk, key, value);
                DeviceInstancePropsDAO pins =
                    new DeviceInstancePropsDAO(prop, INSERT);
                silentInsert(pins);
            }
        }
        else
        {
            Iterator iter = oldProps.keySet().iterator();
            while (iter.hasNext())
            {
                // Loop through all current props
                key = (String) iter.next();
                // Only the id and name slots matter for the delete. The old value just fills slot
                // 0.
                String value = String.valueOf(oldProps.get(key));
                String[] prop = createPropObject(pk, key, value);

                // If an old property does not exist in the new props, delete it
                if (!props.containsKey(key))
                {
                    DeviceInstancePropsDAO pins =
                        new DeviceInstancePropsDAO(prop, DELETE);
                    silentDelete(pins);
                }
            }
            iter = props.keySet().iterator();
            while (iter.hasNext())
            {
                // Loop through all new props
                key = (String) iter.next();
                String value = String.valueOf(props.get(key));
                String[] prop = createPropObject(pk, key, value);

                // If a new property exists in the old props, update it
                if (oldProps.containsKey(key))
                {
                    DeviceInstancePropsDAO pins =
                        new DeviceInstancePropsDAO(prop, UPDATE);
                    silentUpdate(pins);
                }
                // Otherwise... A new property exists so add it
                else
                {
                    DeviceInstancePropsDAO pins =
                        new DeviceInstancePropsDAO(prop, INSERT);
                    silentInsert(pins);
                }
            }
        }
    }

    /**
     * This method removes the DeviceInstance object indicated by the given id
     * from the device database.
     * @param instId The id of the DeviceInstance to remove from the database
     */
    public void removeDeviceInstance(String instId)
    {
        // Deletes the instance row and then all of its properties. The single-string constructor
        // selects the delete-all form.
        DeviceInstanceDAO del = new DeviceInstanceDAO(instId, DELETE);
        silentDelete(del);
        DeviceInstancePropsDAO del2 = new DeviceInstancePropsDAO(instId);
        silentDelete(del2);
    }

    /**
     * This method retrieves a list of all Room objects in the device database
     * @return A list of all Room objects in the device database
     */
    public List getRooms()
    {
        RoomDAO get = new RoomDAO();
        return (List) silentSelect(get);
    }

    /**
     * This method retrieves the Room object id matching the given id.
     * @param roomId The id of the Room object to be retrieved
     * @return The Room object indicated by the given id, or null if none exists.
     */
    public Room getRoom(int roomId)
    {
        RoomDAO get = new RoomDAO(roomId, SELECT);
        return (Room) silentSelect(get);
    }

    /**
     * This method adds a given Room object into the device database
     * @param room The Room object to add to the device database
     */
    public void addRoom(Room room)
    {
        RoomDAO ins = new RoomDAO(room);
        silentInsert(ins);
    }

    /**
     * This method removes a Room object from the database based on
     * a given id
     * @param roomId The id of the Room object to delete
     */
    public void removeRoom(int roomId)
    {
        RoomDAO del = new RoomDAO(roomId, DELETE);
        silentDelete(del);
    }

    /**
     * Slot order is value, instance id, name. It matches the INSERT (PROPVALUE, DEVINSTID,
     * PROPNAME) and the UPDATE (SET PROPVALUE=? WHERE DEVINSTID=? AND PROPNAME=?), so the same
     * array binds positionally for both. Delete binds only slots 1 and 2.
     */
    private String[] createPropObject(String pk, String key, String value)
    {
        String[] prop = new String[3];
        prop[0] = value;
        prop[1] = pk;
        prop[2] = key;
        return prop;
    }

    private static DeviceType extractDeviceType(final ResultSet set)
        throws SQLException
    {
        // Positions 1 to 3 are id, type and description. DeviceTypeDAO and DeviceTypesDAO both
        // select their columns in this order.
        String id = set.getString(1);
        String typeStr = set.getString(2);
        String desc = set.getString(3);
        DeviceType type = new DeviceType();
        type.setId(id);
        type.setDescription(desc);
        type.setType(typeStr);
        return type;
    }

    private static DeviceInfo extractDeviceInfo(final ResultSet set)
        throws SQLException
    {
        // The id is column 1 here because the select lists DEVICEID first. The insert and update
        // statements put DEVICEID last instead.
        String id = set.getString(1);
        String name = set.getString(2);
        String desc = set.getString(3);
        String driver = set.getString(4);
        String helper = set.getString(5);
        String icon = set.getString(6);
        boolean manual = set.getBoolean(7);
        DeviceInfo info = new DeviceInfo();
        info.setId(id);
        info.setDescription(desc);
        info.setName(name);
        info.setDriverName(driver);
        info.setHelperName(helper);
        info.setIconURL(icon);
        info.setManual(manual);
        return info;
    }

    private static DeviceInstance extractDeviceInstance(final ResultSet set)
        throws SQLException
    {
        // Columns are read by position in the order DEVINSTNAME, DEVINSTID, DEVICEID, ROOMID, as
        // GetDeviceInstanceDAO selects them. Name comes first here, not the id.
        String instName = set.getString(1);
        String instId = set.getString(2);
        String deviceId = set.getString(3);
        int roomId = set.getInt(4);
        DeviceInstance inst = new DeviceInstance();
        inst.setId(instId);
        inst.setDeviceId(deviceId);
        inst.setRoomId(roomId);
        inst.setName(instName);
        return inst;
    }

    /**
     * This method is used to do any table verification required
     * by classes implementing this interface.
     * @throws DAOException Thrown if an exception occurs based on SQL errors.
     */
    protected void initCheckDBTable()
        throws DAOException
    {
        // Each probe selects from one table group. Any exception drops and recreates the whole
        // group, which discards existing rows in every table of that group.
        try
        {
            DeviceInfoDAO get = new DeviceInfoDAO();
            select(get);
        }
        catch (Exception e)
        {
            // The three device tables are recreated together so that DEVICE, DEVICETYPE and the
            // DEVICETYPES links start empty in step. Each one is created and then given its file
            // name with setTable.
            dropTable(DeviceDAO.DEVICE_TABLE);
            execute(CREATE_DEVICE);
            setTable(DEVICE_TABLE, DEVICE_TABLE_FILE);
            dropTable(DEVICETYPE_TABLE);
            execute(CREATE_DEVICE_TYPE);
            setTable(DEVICETYPE_TABLE, DEVICETYPE_TABLE_FILE);
            dropTable(DEVICETYPES_TABLE);
            execute(CREATE_DEVICE_TYPES);
            setTable(DEVICETYPES_TABLE, DEVICETYPES_TABLE_FILE);
        }
        try
        {
            GetDeviceInstanceDAO get = new GetDeviceInstanceDAO("a");
            select(get);
        }
        catch (Exception e)
        {
            // Instance and property tables are rebuilt as a pair. Properties are keyed by
            // DEVINSTID and have no meaning without the instances.
            dropTable(DEVINST_TABLE);
            execute(CREATE_DEVINST_TABLE);
            setTable(DEVINST_TABLE, DEVINST_TABLE_FILENAME);
            dropTable(DEVICE_PROPS_TABLE);
            execute(CREATE_DEVICE_PROPS_TABLE);
            setTable(DEVICE_PROPS_TABLE, DEVICE_PROPS_TABLE_FILENAME);
        }
        try
        {
            RoomDAO get = new RoomDAO();
            select(get);
        }
        catch (Exception e)
        {
            // Only the room table is reset here. Device instances keep their ROOMID values.
            dropTable(ROOM_TABLE);
            execute(CREATE_ROOM_TABLE);
            setTable(ROOM_TABLE, ROOM_TABLE_FILENAME);
            // A freshly created room table gets one default room, so room lookups have an entry to
            // show.
            Room def = new Room();
            def.setName("- Not Set -");
            RoomDAO put = new RoomDAO(def);
            silentInsert(put);
        }
    }
}
