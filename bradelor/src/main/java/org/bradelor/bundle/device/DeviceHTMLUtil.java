/*
 * Builds the HTML pieces used by the device manager pages: a navigation menu, a link to the device
 * edit form, and drop-down selects listing devices or rooms. The select builders pull their lists
 * from the DeviceManager singleton and turn each entry into a two-element {id, name} string array
 * for Select. When that list is null or empty no Select is built and null is returned, so callers
 * must check for it.
 */
package org.bradelor.bundle.device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bradelor.device.model.Room;
import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.HRef;
import org.bradelor.utils.html.MenuGroup;
import org.bradelor.utils.html.MenuItem;
import org.bradelor.utils.html.Select;

public class DeviceHTMLUtil {

	/**
	 * Built once on the first getLocalMenu call and then returned as the same object to every
	 * later caller, so any change made to the returned group is seen by all of them.
	 */
	private static MenuGroup m_menu = null;
	
	public static MenuGroup getLocalMenu( )
	{
		if(m_menu == null ) {
			m_menu = new MenuGroup();
			List items = new ArrayList();
			items.add(new MenuItem(0, new Anchor("/devicemanager", "Devices")));
			items.add(new MenuItem(1, new Anchor("/adddevice", "Add Device")));
			items.add(new MenuItem(2, new Anchor("/editroom", "Setup Rooms")));
			
			m_menu.setTitle("Device Manager");
			m_menu.setItems(items);
			m_menu.setGroupname("main");
		}
		return m_menu;
	}
	
    public static String getEditFormURL(String devId, String returnUrl)
    {
        HRef ref = new HRef("/editdevice");
        ref.setQueryParam("dev.instid", devId);
        // The action parameter is the numeric ACTION_EDIT constant written as a string, which
        // AbstractDeviceEditServlet can match.
        ref.setQueryParam("action", String.valueOf(AbstractDeviceEditServlet.ACTION_EDIT));
        ref.setQueryParam("dev.returl", returnUrl);

        return ref.toString();
    }
    
    public static Select getSelectDeviceByType(String prefix, String curVal, String type)
    {
        DeviceManager dm = DeviceManager.getInstance();
        List devs = dm.getDeviceInstancesByType(type);
        Select select = getDeviceSelect(devs, prefix, curVal);

        return select;
    }

    public static Select getSelectDeviceByType(String prefix, String curVal, String[] types)
    {
        DeviceManager dm = DeviceManager.getInstance();
        List devs = dm.getDeviceInstancesByType(types);
        Select select = getDeviceSelect(devs, prefix, curVal);

        return select;
    }

    
    /**
     * Field name is prefix plus "inst.id", so a prefix of "light." gives "light.inst.id". A null
     * curVal leaves nothing preselected.
     */
    public static Select getDeviceSelect(List devs, String prefix, String curVal )
    {
        Select retval = null;
        if(devs != null && devs.size() > 0) {
            Object[] vals = new Object[devs.size()];
            int count = 0;
            
            Iterator iter = devs.iterator();
            while(iter.hasNext()) {
                // Every element must be a DeviceInstance; any other type throws
                // ClassCastException.
                DeviceInstance inst = (DeviceInstance)iter.next();
                String[] v = new String[2];
                v[0] = inst.getId();
                v[1] = inst.getName();
                
                vals[count] = v;
                count++;
            }
            Object[] curVals = null;

			if(curVal != null) {
				curVals = new Object[1];
				curVals[0] = curVal;
			}
            
            retval = new Select(prefix + "inst.id", false, curVals, vals);
        }
        return retval;
    }
    
    
    /**
     * Unlike getDeviceSelect, a selected value is always passed, even for a room id of -1, the
     * value a DeviceInstance holds before any room is set.
     */
    public static Select getRoomSelect(int curRoomId, String prefix)
    {
        Object[] curVal = new Object[1];
        curVal[0] = String.valueOf(curRoomId); 
        
        DeviceManager dm = DeviceManager.getInstance();
        List rooms = dm.getRooms();
        Select retval = null;
        if(rooms != null && rooms.size() > 0) {
            Object[] roomVals = new Object[rooms.size()];
            int count = 0;
            
            Iterator iter = rooms.iterator();
            while(iter.hasNext()) {
                Room room = (Room)iter.next();
                String[] vals = new String[2];
                // Room ids are turned into strings so they compare as text with the selected value
                // built from curRoomId.
                vals[0] = String.valueOf(room.getId());
                vals[1] = room.getName();
                
                roomVals[count] = vals;
                count++;
            }
            
            retval = new Select(prefix + "inst.roomid", false, curVal, roomVals);
        }
        return retval;
    }    
}
