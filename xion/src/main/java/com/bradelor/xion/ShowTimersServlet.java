/*
 * Builds a timers page showing, for one day, the hours at which each device is scheduled to turn
 * on or off. The day is today plus a per-session day offset, which doLocalAction moves forward or
 * back. getContent reads that day through getCurrentMatchTime, collects ControlTimer rows from
 * getTimers and evaluates the skin's timers.wm WebMacro template with them and the sunrise and
 * sunset hours. getMap fills each row's on and off maps, keeping only Time Is timer listeners and
 * keying them by hour, with negative keys for yesterday's events.
 */
package com.bradelor.xion;

import com.bradelor.bundle.event.ActionProperties;
import com.bradelor.bundle.event.ConditionProperties;
import com.bradelor.bundle.event.EventService;
import com.bradelor.bundle.event.EventTrigger;
import com.bradelor.bundle.event.HomeEventListener;
import com.bradelor.bundle.event.SunTrigger;
import com.bradelor.bundle.event.TimeIsMatcher;
import com.bradelor.bundle.event.TriggerProperties;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.bundle.device.BradeLorDriver;
import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.device.model.DeviceNode;
import org.bradelor.driverinterfaces.BinarySensorDriver;
import org.bradelor.driverinterfaces.IODeviceDriver;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.skin.Skin;
import org.bradelor.utils.suntimes.SunTimesUtil;
import org.bradelor.utils.suntimes.Time;
import org.webmacro.Context;
import org.webmacro.Template;

public class ShowTimersServlet extends AbstractDevicesPage {

	/**
	 * Action numbers read by doLocalAction: 1 moves the viewed day forward and 2 moves it back.
	 * With 0 or any other value, only an offset parameter is applied.
	 */
	public static final int ACTION_NOTHING=0;
	public static final int ACTION_MOVE_NEXT=1;
	public static final int ACTION_MOVE_PREV=2;

	public static final String PARAM_OFFSET="offset";
	
	/**
	 * Session attribute holding the Integer day offset; when it is absent the offset is 0.
	 */
	private static final String TAG_CURRENT_OFFSET="timers.offset";

	public static final String ALIAS="/timers";
	
	
	private static final String TITLE="Timers";
	
	/**
	 * Names under which getContent puts values in the WebMacro context for timers.wm.
	 */
	private static final String VARIABLE_NOW="now";
	private static final String VARIABLE_TIMERS="timers";
	private static final String VARIABLE_SUNUP="sunup";
	private static final String VARIABLE_SUNDOWN="sundown";
	private static final String VARIABLE_OFFSET="offset";

	private static final String TEMPLATE_CONTROLS="/timers.wm";
	

	
	/**
	 * The variable now holds the match date formatted as full day name, two-digit day and full
	 * month, for example Monday 05 March. The template is read from the skin's physical directory,
	 * or from /timers.wm when no skin is found. Any failure is logged and yields an empty page
	 * body.
	 */
	protected String getContent(HTTPContext context, Object actionRes)
			throws IOException {
				
		HttpServletRequest req=context.getRequest();
		HttpSession session=context.getSession();
		
		Calendar cal=getCurrentMatchTime(session);
		SimpleDateFormat sdf=new SimpleDateFormat("EEEEE dd MMMMM");
		String time=sdf.format(cal.getTime());
		Time sunrise=SunTimesUtil.getSunTime(true,SunTrigger.getLongitude(),SunTrigger.getLattitude());
		// With no sunrise or sunset today, no hour is marked as night.
		int riseHrs=sunrise!=null ? sunrise.getHour() : 0;
		Time sunset=SunTimesUtil.getSunTime(false,SunTrigger.getLongitude(),SunTrigger.getLattitude());
		int setHrs=sunset!=null ? sunset.getHour() : 24;
		Context wmcontext=getContext();
		wmcontext.put(VARIABLE_NOW,time);
		wmcontext.put(VARIABLE_TIMERS,getTimers(context));
		wmcontext.put(VARIABLE_SUNUP,riseHrs);
		wmcontext.put(VARIABLE_SUNDOWN,setHrs);
		wmcontext.put(VARIABLE_OFFSET,getCurrentOffset(session));
		addStandardVariables(context,wmcontext);
		String dirpath="";
		String urlalias="";
		Skin skin=HTMLUtil.getSkin(req);
		if (skin!=null){
			dirpath=skin.getPhysicalDir();
			urlalias=skin.getPath();
			wmcontext.put("basepath","/skin"+urlalias);
		}
		try{
			Template cntl=getTemplate(dirpath+TEMPLATE_CONTROLS);
			return cntl.evaluateAsString(wmcontext);
		} catch (Exception e){
			m_logger.warn("Failed to setup timers view",e);
		}
		return "";
		
	}



	/**
	 * Binary sensor devices give one row with no node. IO devices give one row per output node,
	 * except on the lighting page, where they are skipped. A device with no driver, or with
	 * another driver type, adds nothing. A null or empty device list gives an empty list.
	 */
	protected List getTimers(HTTPContext context){
		DeviceManager mgr=DeviceManager.getInstance();
		List devs=getCurrentDevices(context);
		List times=new ArrayList();
		HttpSession session=context.getSession();
		EventService service=EventService.getInstance();
		if (devs!=null && devs.size()>0){
			Iterator iter=devs.iterator();
			while (iter.hasNext()){
				ControlDevice cd=(ControlDevice)iter.next();
				DeviceInstance inst=cd.getInst();
				BradeLorDriver drv=mgr.getDeviceDriver(inst.getDeviceId());
				// The binary sensor test runs first, so a driver implementing both interfaces is
				// treated as a sensor.
				if (drv!=null && BinarySensorDriver.class.isAssignableFrom(drv.getClass())){
					times.add(getTimerDetails(session,service,inst,null));
				}
				else if (drv!=null && IODeviceDriver.class.isAssignableFrom(drv.getClass())){
					IODeviceDriver iod=(IODeviceDriver)drv;
					int page=getCurrentPage(session);
					if (page!=PAGE_LIGHTING){
						
						List outs=iod.getOutputs(inst);
						if (outs!=null && outs.size()>0){
							Iterator out=outs.iterator();
							DeviceNode no=null;
							while (out.hasNext()){
								no=(DeviceNode)out.next();
								times.add(getTimerDetails(session,service,inst,no));
							}
						}
					}
				}
			}
		}
		return times;
	}
	
	/**
	 * Builds one row for a device, or for one output node when node is set. The row takes the
	 * instance's name and id in both cases, so all outputs of an IO device share them.
	 */
	private ControlTimer getTimerDetails(HttpSession session,EventService service,DeviceInstance inst,DeviceNode node){
		ControlTimer ct=new ControlTimer();
		Map onMap=getMap(session,service,inst,node,true);
		Map offMap=getMap(session,service,inst,node,false);
		ct.setName(inst.getName());
		ct.setId(inst.getId());
		ct.setOfftimes(offMap);
		ct.setOntimes(onMap);
		return ct;
	}
	
	/**
	 * Maps an hour to an OnOffEvt for one direction, where onoff true means Turn On. A listener is
	 * kept only when its trigger is the Time Is trigger and yields an hour. With exactly one
	 * condition, that condition is checked against the match day (key h) and the day before (key
	 * h-24): an event at hour 2 that matches yesterday is stored under -22. With zero or several
	 * conditions, the event is stored under both keys unconditionally. Listeners with the same key
	 * overwrite each other, and the last one iterated wins.
	 */
	private Map getMap(HttpSession session,EventService service,DeviceInstance inst,DeviceNode node,boolean onoff){
		Map onMap=new HashMap();
		List eventsForDevice=getDeviceEvents(service,inst,node,onoff);
		TimeIsMatcher times=new TimeIsMatcher();
		Calendar matchTime=getCurrentMatchTime(session);
		Calendar yesterday=Calendar.getInstance();
		yesterday.setTimeInMillis(matchTime.getTimeInMillis()-(1000*60*60*24));
		
		if (eventsForDevice!=null && eventsForDevice.size()>0){
			Iterator iterator=eventsForDevice.iterator();
			while (iterator.hasNext()){
				HomeEventListener event=(HomeEventListener)iterator.next();
				TriggerProperties props=event.getTrigger();
				if (props!=null){
					EventTrigger evtTrig=service.getTrigger(props.getCondActId());
					if (evtTrig!=null && evtTrig.getName().equals("Time Is")){
						Integer h=times.getHours(evtTrig,props);
						if (h!=null){
							//check that the match conditions are hit.
							List conds=event.getMatchConditions();
							if (conds!=null && conds.size()==1){
								//check the events match for today
								ConditionProperties dprops=(ConditionProperties)conds.get(0);
								boolean ok=times.getDateMatch(matchTime,dprops);
								if (ok){
									OnOffEvt ooevt=new OnOffEvt();
									ooevt.setEvt(event);
									ooevt.setText(times.getTriggerText(evtTrig,props));
									onMap.put(h,ooevt);
								}
								
								//check the events match for yesterday
								boolean ok1=times.getDateMatch(yesterday,dprops);
								if (ok1){
									OnOffEvt ooevt=new OnOffEvt();
									ooevt.setEvt(event);
									ooevt.setText(times.getTriggerText(evtTrig,props));
									onMap.put(new Integer(h.intValue()-24),ooevt);
								}								
							}
							else{
								OnOffEvt ooevt=new OnOffEvt();
								ooevt.setEvt(event);
								ooevt.setText(times.getTriggerText(evtTrig,props));
								
								onMap.put(h,ooevt);
								//add the event as a late event.
								onMap.put(new Integer(h.intValue()-24),ooevt);
							}
						}
					}
				}
			}
			return onMap;
		}	
		return onMap;
	}
	
	
	/**Gets the match time, which will be based on the offset
	 */
	private Calendar getCurrentMatchTime(HttpSession session){
		// Adds offset days to now and keeps the current time of day, so offset 2 gives the same
		// clock time two days ahead.
		Calendar cal=Calendar.getInstance();
		int offset=getCurrentOffset(session);
		cal.add(Calendar.DAY_OF_YEAR,offset);
		return cal;
	}
	
	/**
	 * Fetches timer listeners whose inst.id property equals the instance id, choosing Turn On or
	 * Turn Off by onoff. When a device output node is given, the list is narrowed to listeners
	 * acting on that node.
	 */
	private List getDeviceEvents(EventService service,DeviceInstance inst,DeviceNode node,boolean onoff){
		String instId=inst.getId();
		if (node==null){
			if (onoff)
				return service.getHomeEventListeners(true,HomeEventListener.TYPE_TIMER,"Turn On","inst.id",instId);
			else
				return service.getHomeEventListeners(true,HomeEventListener.TYPE_TIMER,"Turn Off","inst.id",instId);
		}
		else{
			List listeners=null;
			if (onoff){
				listeners=service.getHomeEventListeners(true,HomeEventListener.TYPE_TIMER,"Turn On","inst.id",instId);
			} else {
				listeners=service.getHomeEventListeners(true,HomeEventListener.TYPE_TIMER,"Turn Off","inst.id",instId);
			}			
			return getListenerNodeMatch(node,listeners);
			
		}
		
	}
	
	
	
	
	
	/**
	 * An offset parameter is stored first, and a move action then adjusts whatever offset is in
	 * the session. Moving back never goes below 0: offset 1 with action 2 gives 0, and a second
	 * action 2 still gives 0. A non-numeric offset or action throws NumberFormatException. The
	 * method returns null in every case.
	 */
	protected Object doLocalAction(HTTPContext context, String actionStr) {
		HttpServletRequest req=context.getRequest();
		HttpSession session=context.getSession();
		String offset=req.getParameter(PARAM_OFFSET);
		if (offset!=null){
			session.setAttribute(TAG_CURRENT_OFFSET,Integer.valueOf(offset));
		}
		if (actionStr!=null){
			int action=Integer.valueOf(actionStr).intValue();
			switch(action){
			case ACTION_MOVE_NEXT:
			case ACTION_MOVE_PREV:
				int off=getCurrentOffset(session);
				if (action==ACTION_MOVE_NEXT)
					off++;
				else
					off--;
				if (off<0)
					off=0;
				session.setAttribute(TAG_CURRENT_OFFSET,new Integer(off));
				break;
			}
		}
		return null;
	}

	/**Gets the current offset, in days.
	 */
	private int getCurrentOffset(HttpSession session) {
		Integer curOff=(Integer)session.getAttribute(TAG_CURRENT_OFFSET);
		if (curOff==null)
			return 0;
		return curOff.intValue();
	}

	
	public String[] getScripts() {
		return null;
	}

	public String getAlias() {
		return ALIAS;
	}
	
	protected String getTitle() {
		return TITLE;
	}
	/**Gets the listeners having an action whose node id property is the id of node.
	 * An empty list is returned if none match.
	 */
	public static List getListenerNodeMatch(DeviceNode node,List listeners){
		List retVal=new ArrayList();
		Iterator iter=listeners.iterator();
		while(iter.hasNext()){
			HomeEventListener hevt=(HomeEventListener)iter.next();
			List actions=hevt.getMatchActions();
			Iterator iterator=actions.iterator();
			while (iterator.hasNext()){
				ActionProperties props=(ActionProperties)iterator.next();
				Map theProps=props.getProperties();
				String nodeIdStr=String.valueOf(node.getNodeId());
				// The node id is compared as a decimal string with each action's casact.nodeid
				// property. A listener is added once per matching action, so a listener with
				// several matching actions appears more than once.
				if (nodeIdStr.equals(theProps.get("casact.nodeid"))){
					retVal.add(hevt);
				}
			}
		}
		return retVal;
	}

}
