/*
 * Holds one configured device: its id, display name, room, device id, string properties and a set
 * of nodes, and it is registered as an OSGi Device. Equality and hashing go only by id, ignoring
 * case, so ids "Lamp1" and "LAMP1" count as the same instance.
 */
package org.bradelor.bundle.device;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.osgi.service.device.Device;

public class DeviceInstance implements Device {

	public static final String XML_TAG = "deviceinstance";

    private String id = null;
    private String name = null;
    /**
     * -1 means no room has been set yet.
     */
    private int roomId = -1;
    private String deviceId = null;
    private Map properties = null;
    private Set nodes = null;
        
    public DeviceInstance()
    {
        // Because this is a Hashtable, setProperty with a null key or value throws
        // NullPointerException. setProperties can later replace it with any map, or with null,
        // after which setProperty and getProperty fail.
        properties = new Hashtable();
    }
    
    
    public String getId()
    {
        return id;
    }
    /**
     * @param id The id to set.
     */
    public void setId(String id)
    {
        this.id = id;
    }


    public Map getProperties(){
        return this.properties;
    }
    /**
     * @param map The properties to set.
     */
    public void setProperties(Map map) {
        this.properties = map;
    }
    
    public void setProperty(String key, String value)
    {
        this.properties.put(key, value);
    }
    
    public String getProperty(String key)
    {
        // Assumes every stored value is a String; a non-String value put in through getProperties
        // or setProperties causes ClassCastException here.
        return (String)this.properties.get(key);
    }
    
    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name)
    {
        this.name = name;
    }


    public String getDeviceId() {
        return deviceId;
    }


    public void setDeviceId(String id) {
        deviceId = id;
    }

	/**
	 * @return Returns the room id.
	 */
	public int getRoomId()
	{
		return roomId;
	}
    /**
	 * @param roomId The room id to set.
     */
    public void setRoomId(int roomId)
    {
		this.roomId = roomId;
	}


    /**
     * OSGi device callback for when no driver matches; the empty body means nothing happens.
     */
    public void noDriverFound()
	{
		
	}


	public Set getNodes()
	{
		return nodes;
	}


	public void setNodes(Set nodes)
	{
		this.nodes = nodes;
	}

	/**
	 * An instance with a null id is never equal to anything, itself included. Subclass instances
	 * are accepted for comparison.
	 */
	public boolean equals(Object obj) {
		if(obj != null &&
                DeviceInstance.class.isAssignableFrom(obj.getClass())) {
            DeviceInstance comp = (DeviceInstance) obj;
            if (id != null && id.equalsIgnoreCase(comp.getId()))
                return true;
        }
		return false;
	}

	/**
	 * Ids equal ignoring case give the same hash.
	 */
	public int hashCode() {
		return (id == null) ? 0 : id.toLowerCase(Locale.ROOT).hashCode();
	}


}
