package com.bradelor.xion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.bundle.device.BradeLorDriver;
import org.bradelor.driverinterfaces.BinaryControllerDriver;
import org.bradelor.driverinterfaces.IODeviceDriver;
import org.bradelor.driverinterfaces.LevelSensorDriver;
import org.bradelor.driverinterfaces.LightingDriver;
import org.bradelor.statemanager.StateManager;
import org.bradelor.utils.html.AbstractPageServlet;
import org.bradelor.utils.html.HTTPContext;
import org.webmacro.Context;

/**
 * Base for device-listing pages. The page (device category) and the room filter are kept in the
 * session by the setpage and setroom actions. The fpage and froom request parameters override them
 * for one request and never change the session.
 */
public abstract class AbstractDevicesPage extends AbstractPageServlet {
  protected static final Log m_logger = 
                                    LogFactory.getLog(HomePageServlet.class);
  
  /** Action for setting the current page of devices */
  protected static final String ACTION_SET_PAGE = "setpage";
  /** Action for setting the current room for the current page */
  protected static final String ACTION_SET_ROOM = "setroom";
  /** Device page for all devices */
  protected static final int PAGE_ALL = -1;
  /** Device page for lighting and devices */
  protected static final int PAGE_LIGHTING = 0;
  /** Device page for appliance and devices */
  protected static final int PAGE_APPLIANCES = 1;
  
  /** Request/Session parameter name for page */
  public static final String PARAM_PAGE = "page";
  /** Request/Session parameter name for room id */
  public static final String PARAM_ROOM = "room";
  /** Request parameter name for forcing page */
  public static final String PARAM_FORCE_PAGE = "fpage";
  /** Request parameter name for forcing room */
  public static final String PARAM_FORCE_ROOM = "froom";
  /** Request or Context parameter for number of devices per page */
  public static final String PARAM_NUM_DEVS = "numdevs";
  /** Request or Context parameter for current starting dev of the pages */
  public static final String PARAM_DEVS_PAGE = "devspage";
  
  /** Tag to save the current device page */
  protected static final String TAG_PAGE = "curpage";
  /** Tag to save the current room */
  protected static final String TAG_ROOM = "curroom";

  /** Template variable for the alias of the device page */
  public static final String VARIABLE_ALIAS = "alias";
  /** Template variable for the current page */
  public static final String VARIABLE_PAGE = "curpage";
  /** Template variable for the current room */
  public static final String VARIABLE_ROOM = "curroom";
  /** Template variable for list of configured rooms */
  public static final String VARIABLE_ROOMS = "rooms";
  /** Template variable for current time in milliseconds */ 
  public static final String VARIABLE_UNIQ = "unique";
  /** Template variable for return url */ 
  public static final String VARIABLE_RETURL = "returl";
  /** Local alias of the base path */
  public static final String VARIABLE_BASPATH = "basepath";
  /** Template variable for number of devices per page */
  public static final String VARIABLE_NUMDEVS = "numdevs";
  /** Template variable for current starting device in page */
  public static final String VARIABLE_CURDEVSPG = "curdevspage";
  /** Template variable for total number of devices */
  public static final String VARIABLE_TOTALDEVS = "totaldevs";
  
  /**
   * Process an action from the user interface
   * @param context Servlet context
   * @param actionStr Action string
   * @return WebMacro template file
   */
  protected Object doAction(HTTPContext context, String actionStr) {
    // Returns null for setpage, for setroom and for a null action. Every other action goes to
    // doLocalAction and its result is returned. A missing page or room parameter leaves the stored
    // value as it was. A non-numeric one throws NumberFormatException before the session is
    // touched.
    HttpServletRequest request = context.getRequest();
    HttpSession session = context.getSession();
    if (actionStr != null) {
      if (actionStr.equalsIgnoreCase(ACTION_SET_PAGE)){
        String pageStr = request.getParameter(PARAM_PAGE);
        if (pageStr != null) session.setAttribute(TAG_PAGE, 
                                                  new Integer(pageStr));
      } else if (actionStr.equalsIgnoreCase(ACTION_SET_ROOM)) {
        String roomStr = request.getParameter(PARAM_ROOM);
        if (roomStr != null) session.setAttribute(TAG_ROOM, 
                                                  new Integer(roomStr));
      } else {
        return doLocalAction(context, actionStr);
      }
    }
    return null;
  }
  
  /** Implement any actions to be done downstream from AbstractDevicesPage
   * @param context Servlet context
   * @param actionStr Action string
   * @return WebMacro template file
   */
  protected abstract Object doLocalAction(HTTPContext context, 
                                          String actionStr);
  
  /** Add common template variable needed by most device display templates
   * @param context Servlet context
   * @param wmcontext WebMacro Context
   */
  protected void addStandardVariables(HTTPContext context, Context wmcontext) {
    // Forced page and room take precedence over the session values. getCurrentDevices uses the
    // same precedence, so the total count agrees with the devices listed.
    HttpServletRequest request = context.getRequest();
    DeviceManager mgr = DeviceManager.getInstance();
    String forcePageStr;
    String forceRoomIdStr;
    forcePageStr = request.getParameter(AbstractDevicesPage.PARAM_FORCE_PAGE);
    forceRoomIdStr = request.getParameter(AbstractDevicesPage.PARAM_FORCE_ROOM);
    int roomId = PAGE_ALL;
    if (forceRoomIdStr != null) {
      roomId = Integer.valueOf(forceRoomIdStr);
    } else {
      roomId = getCurrentRoomFilter(context.getSession());
    }
    int fpage = AbstractDevicesPage.PAGE_ALL;
    if (forcePageStr != null) {
      fpage = Integer.valueOf(forcePageStr);
    } else {
      fpage = getCurrentPage(context.getSession());
    }

    wmcontext.put(VARIABLE_PAGE, fpage);
    wmcontext.put(VARIABLE_ROOM, roomId);
    wmcontext.put(VARIABLE_ROOMS, mgr.getRooms());
    wmcontext.put(VARIABLE_UNIQ, System.currentTimeMillis());
    wmcontext.put(VARIABLE_RETURL, context.getRequest().getRequestURI());
    wmcontext.put(VARIABLE_ALIAS, getAlias());
    
    String numDevStr = request.getParameter(PARAM_NUM_DEVS);
    String devPageStr = request.getParameter(PARAM_DEVS_PAGE);
    // The paging variables and totaldevs are set only when both numdevs and devspage are present.
    // Otherwise a template cannot rely on them.
    if (numDevStr != null && devPageStr != null) {
      wmcontext.put(VARIABLE_NUMDEVS, Integer.valueOf(numDevStr).intValue());
      wmcontext.put(VARIABLE_CURDEVSPG, 
                            Integer.valueOf(devPageStr).intValue());
      
      String[] types = getTypesForPage(fpage);
      int totDevCount = 0;
      // Room id 0 means no room filter, so the count covers every room.
      if (roomId != 0) {
        totDevCount = mgr.getDeviceInstancesCountByTypeAndRoom(types, roomId);
      } else{
        totDevCount = mgr.getDeviceInstancesCountByType(types);
      }
      wmcontext.put(VARIABLE_TOTALDEVS, totDevCount);
    }
  }
  
  /**
   * Get current device page number
   * @param session HTTP Session
   * @return Device page number
   */
  protected int getCurrentPage(HttpSession session) {
    // Defaults to PAGE_ALL when no page has been chosen in this session.
    int page = PAGE_ALL;
    Integer curPage = (Integer)session.getAttribute(TAG_PAGE);
    if (curPage != null) page = curPage;
    return page;
  }
  
  /**
   * Get room id filter
   * @param session HTTP Session
   * @return id of current room filter
   */
  protected int getCurrentRoomFilter(HttpSession session) {
    // Defaults to 0, which callers treat as all rooms.
    int roomId = 0;
    Integer curRoom = (Integer)session.getAttribute(TAG_ROOM);
    if (curRoom != null) roomId = curRoom;
    return roomId;
  }
  
  /**
   * Get the devices for the current or forced page and room
   * @param context Servlet context
   * @return List of control devices, or null if none were found
   */
  protected List getCurrentDevices(HTTPContext context) {
    // Returns null only when the device manager returns null. An empty match gives an empty list.
    DeviceManager mgr = DeviceManager.getInstance();
    StateManager smgr = StateManager.getInstance();
    HttpSession session = context.getSession();
    HttpServletRequest request = context.getRequest();
    
    String forcePageStr;
    String forceRoomIdStr;
    forcePageStr = request.getParameter(AbstractDevicesPage.PARAM_FORCE_PAGE);
    forceRoomIdStr = request.getParameter(AbstractDevicesPage.PARAM_FORCE_ROOM);
    int roomId = PAGE_ALL;
    if (forceRoomIdStr != null) {
      roomId = Integer.valueOf(forceRoomIdStr);
    } else if (roomId < 0) {
      roomId = getCurrentRoomFilter(session);
    }
    
    String[] forceTypes = null;
    if (forcePageStr != null) {
      int fpage = Integer.valueOf(forcePageStr);
      forceTypes = getTypesForPage(fpage);
    } else {
      forceTypes = getTypesForCurrentPage(session);
    }
    List devs = null;
    String numDevStr = request.getParameter(PARAM_NUM_DEVS);
    String devPageStr = request.getParameter(PARAM_DEVS_PAGE);
    // With both paging parameters, numdevs and devspage are passed to the manager. Without them,
    // the whole matching set is returned.
    if (numDevStr != null && devPageStr != null) {
      int numDev = Integer.valueOf(numDevStr);
      int devPage = Integer.valueOf(devPageStr);
      
      if (roomId != 0) {
        devs = mgr.getDeviceInstancesByTypeAndRoom(forceTypes, roomId, 
                                                   numDev, devPage);
      } else{
        devs = mgr.getDeviceInstancesByType(forceTypes, numDev, devPage);
      }
    } else if (roomId != 0) {
      devs = mgr.getDeviceInstancesByTypeAndRoom(forceTypes, roomId);
    } else {
      devs = mgr.getDeviceInstancesByType(forceTypes);
    }
    List cdevs = null;
    if (devs != null) {
      cdevs = new ArrayList(devs.size());
      Iterator iter = devs.iterator();
      while(iter.hasNext()) {
        DeviceInstance inst = (DeviceInstance)iter.next();
        ControlDevice cd = new ControlDevice();
        cd.setInst(inst);
        cd.setState(smgr.getState(inst.getId()));
        BradeLorDriver driver = mgr.getDeviceDriver(inst.getDeviceId());
        // Only drivers implementing LightingDriver add scenes, dimming and a level. Other devices
        // keep the ControlDevice defaults: no scenes, not dimmable, level 0.
        if (LightingDriver.class.isAssignableFrom(driver.getClass())) {
          LightingDriver ld = (LightingDriver)driver;
          if (ld.canSetScenes(inst)) {
            cd.setScenes(ld.getSceneNames(inst));
          }
          
          if (ld.canDim(inst)) {
            cd.setCanDim(true);
          }
          cd.setLevelPercent(ld.getLevelAsPercentage(inst));  
        }
        cdevs.add(cd);
      }
    }
    return cdevs;
  }
  
  /**
   * Get types of devices for the current page
   * @param session HTTP session
   * @return String array of page types
   */
  protected String[] getTypesForCurrentPage(HttpSession session) {
    int page = getCurrentPage(session);
    return getTypesForPage(page);
  }
  
  /**
   * Get types of devices for the given page
   * @param page Index of page
   * @return String array of page types
   */
  protected String[] getTypesForPage(int page) {
    // Maps a page index to fully qualified driver interface names. For example, PAGE_LIGHTING
    // gives LightingDriver and IODeviceDriver. IODeviceDriver appears on both the lighting and the
    // appliance page.
    String[] types = null;
    switch (page) {
      // Any unrecognised page number, such as 5, is treated as PAGE_ALL and gets all four types.
      default:
      case PAGE_ALL:
        types = new String[4];
        types[0] = BinaryControllerDriver.class.getName();
        types[1] = LevelSensorDriver.class.getName();
        types[2] = IODeviceDriver.class.getName();
        types[3] = LightingDriver.class.getName();
        break;
      case PAGE_APPLIANCES:
        types = new String[2];
        types[0] = BinaryControllerDriver.class.getName();
        types[1] = IODeviceDriver.class.getName();
        break;
      case PAGE_LIGHTING:
        types = new String[2];
        types[0] = LightingDriver.class.getName();
        types[1] = IODeviceDriver.class.getName();
        break;
    }
    return types;
  }
  
}
