/*
 * Builds, edits and deletes a timer for a device instance, optionally narrowed to one node, as a
 * pair of timer listeners: one with a "Turn On" action and one with a "Turn Off" action. doAction
 * with ACTION_ADD_TIMER creates both listeners and parks them in the session under TAG_ON_EVENT
 * and TAG_OFF_EVENT. getContent renders an edit form only while both session entries exist, so the
 * add step must run first. Posting that form runs ACTION_SAVE_TIMER, which fills the session
 * listeners from request fields and saves them. ACTION_REMOVE_TIMER deletes the stored listeners
 * that match the instance.
 */
package com.bradelor.xion;

import com.bradelor.bundle.event.ActionProperties;
import com.bradelor.bundle.event.ConditionProperties;
import com.bradelor.bundle.event.EventService;
import com.bradelor.bundle.event.HomeEventListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.bundle.device.BradeLorDriver;
import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.device.model.DeviceNode;
import org.bradelor.driverinterfaces.IODeviceDriver;
import org.bradelor.utils.html.AbstractPageServlet;
import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.HRef;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.UnorderedList;

public class EditTimerServlet extends AbstractPageServlet {

	public static final String ALIAS="/timeredit";
	
	/**
	 * Action codes are parsed from actionStr in doAction; ACTION_SAVE_TIMER is also written into
	 * the form's hidden "action" field so a form submit takes the save branch.
	 */
	public static final int ACTION_ADD_TIMER = 0;
	
	public static final int ACTION_SAVE_TIMER = 1;
	
	public static final int ACTION_REMOVE_TIMER = 2;
	
	public static final String PARAM_DEVICE_INST_ID="instId";
	
	public static final String PARAM_NODE_ID="nodeId";
	
	/**
	 * Sent as 0 on the cancel link back to /timers.
	 */
	public static final String PARAM_OFFSET="offset";
	
	/**
	 * Field-name prefixes given to EventService so the on and off listeners' posted fields don't
	 * collide; the single Date section also uses the on prefix.
	 */
	public static final String PARAM_ON="on";
	
	public static final String PARAM_OFF="off";
	
	/**
	 * Session keys that hold the unsaved on/off listener pair between the add, render and save
	 * requests.
	 */
	public static final String TAG_ON_EVENT="tagon";
	
	public static final String TAG_OFF_EVENT="tagoff";

	public EditTimerServlet(){
		super();
	}
	
	/**
	 * Looks up the instance and, for IODeviceDriver devices, the node, then builds the form from
	 * the session listener pair. Any failed lookup or empty session falls through to a redirect.
	 */
	@Override
	protected String getContent(HTTPContext context, Object actionRes)
			throws IOException {
		HttpServletRequest request = context.getRequest();
		HttpServletResponse response = context.getResponse();
		HttpSession session = context.getSession();
		DeviceInstance inst = null;
		DeviceNode node = null;
		DeviceManager mgr = DeviceManager.getInstance();
		EventService service = EventService.getInstance();
		Form timerForm = null;
		Input save = null;
		Img cimg = null;
		HRef cref = null;
		Div td = null;
		Anchor ca = null;
		UnorderedList ul = null;
		HomeEventListener onEvt = null;
		HomeEventListener offEvt = null;
		Div content = new Div();		
		String instId = request.getParameter(PARAM_DEVICE_INST_ID);
		String nodeIdStr = request.getParameter(PARAM_NODE_ID);
		inst = mgr.getDeviceInstance(instId);
		if(inst!=null && nodeIdStr!=null){
			BradeLorDriver drv=mgr.getDeviceDriver(inst.getDeviceId());
			if(drv!=null){
		        // The node is resolved only for drivers implementing IODeviceDriver; a non-numeric
		        // nodeId makes Integer.valueOf throw NumberFormatException.
		        if(IODeviceDriver.class.isAssignableFrom(drv.getClass())){
		        	IODeviceDriver iod=(IODeviceDriver)drv;
		        	int nodeId=Integer.valueOf(nodeIdStr);
		        	node=iod.getNodeDetails(nodeId, inst);
		        }
			}
		}
		if(inst!=null){
			//If node is not null then this is a add timer or edit timer of a node
			String head = "Add Timer - "+inst.getName();
			// Without a node the heading names only the instance, e.g. "Add Timer - Lamp" versus
			// "Add Timer - Lamp Switch".
			if(node!=null){
				head+=" "+node.getName();
			}
			content.addChild(new Header(1,head));
			Div inner=new Div("box");
			timerForm = new Form(request.getRequestURI(),"post");
			onEvt = (HomeEventListener)session.getAttribute(TAG_ON_EVENT);
			offEvt = (HomeEventListener)session.getAttribute(TAG_OFF_EVENT);
			// Both listeners must be present; they are put there by ACTION_ADD_TIMER.
			if(onEvt!=null && offEvt!=null){
				//Get the event details
				timerForm.addChild(new Header(2,"Turn on"));
				td = service.getTriggerDetails(onEvt,PARAM_ON);
				td.setStyleClass("box");
				timerForm.addChild(td);
				timerForm.addChild(new Header(2,"Turn off"));
				td = service.getTriggerDetails(offEvt,PARAM_OFF);
				td.setStyleClass("box");
				timerForm.addChild(td);
				timerForm.addChild(new Header(2,"Date"));
				// Only the on listener's first condition is shown, since the off listener's
				// condition is filled from the same fields on save; get(0) relies on the "Date Is"
				// condition added at creation.
				List conds = onEvt.getMatchConditions();
				ConditionProperties onCond = (ConditionProperties)conds.get(0);
				td = service.getConditionDetails(onCond,PARAM_ON);
				td.setStyleClass("box");
				timerForm.addChild(td);
				cref = new HRef("/timers");
				cref.setQueryParam(EditTimerServlet.PARAM_OFFSET,0);
				cimg = new Img(HTMLUtil.getImagePath()+ "cancel.gif","Cancel");
				ca=new Anchor(cref,cimg);
				save=new Input("Save","image","Save");
				save.setSource(HTMLUtil.getImagePath()+ "save.gif");
				ul = new UnorderedList();
				ul.setStyleClass("buttonrow");
				ul.addItem(save);
				ul.addItem(ca);
				timerForm.addInput("",new Object[]{ul});
				// Carries instId and nodeId forward because doAction re-reads them from the
				// request.
				timerForm.addInput(new Input("action","hidden",ACTION_SAVE_TIMER));
				timerForm.addInput(new Input(EditTimerServlet.PARAM_DEVICE_INST_ID,"hidden",instId));
				if(nodeIdStr!=null){
					timerForm.addInput(new Input(EditTimerServlet.PARAM_NODE_ID,"hidden",nodeIdStr));
				}
				inner.addChild(timerForm);				
				content.addChild(inner);
				return content.toString();
			}
		}
		// Reached when the instance is unknown or the session pair is missing; null tells the
		// caller there is no page body.
		response.sendRedirect("/timers");
		return null;		
	}

	/**
	 * Dispatches on the numeric action code; nothing happens unless instId names a known instance
	 * and actionStr is present.
	 */
	@Override
	protected Object doAction(HTTPContext context, String actionStr)
			throws IOException {
		HttpServletRequest request = context.getRequest();
		HttpServletResponse response = context.getResponse();
		HttpSession session = context.getSession();
		DeviceManager mgr = DeviceManager.getInstance();
		EventService service = EventService.getInstance();
		DeviceInstance inst = null;
		String instId = request.getParameter(PARAM_DEVICE_INST_ID);
		String nodeIdStr = request.getParameter(PARAM_NODE_ID);
		if(instId!=null){
			inst = mgr.getDeviceInstance(instId);
			if(inst!=null && actionStr!=null){
				// Non-numeric actionStr throws NumberFormatException here; unknown codes match no
				// case and do nothing.
				int action = Integer.valueOf(actionStr);
				switch(action){
				case ACTION_ADD_TIMER:
					HomeEventListener onEvt = new HomeEventListener();
					onEvt.setName("Timer On - "+inst.getName());
					onEvt.setEnabled(true);
					onEvt.setType(HomeEventListener.TYPE_TIMER);
					HomeEventListener offEvt = new HomeEventListener();
					offEvt.setName("Timer Off - "+inst.getName());
					offEvt.setEnabled(true);
					offEvt.setType(HomeEventListener.TYPE_TIMER);
					// The listeners get their trigger, condition and action here but stay unsaved
					// until ACTION_SAVE_TIMER; a second add overwrites the session pair.
					service.addNewTrigger("Time Is",onEvt);
					service.addNewTrigger("Time Is",offEvt);					
					service.addNewCondition("Date Is",onEvt);
					service.addNewCondition("Date Is",offEvt);
					ActionProperties onProps = service.addNewAction("Turn On",onEvt);
					ActionProperties offProps = service.addNewAction("Turn Off",offEvt);
					// inst.id is the property removeAllOnOffDeviceEvents searches by, so it must
					// match the instance id.
					onProps.setProperty("inst.id",instId);
					offProps.setProperty("inst.id",instId);
					if(nodeIdStr!=null){
						onProps.setProperty("casact.nodeid",nodeIdStr);
						offProps.setProperty("casact.nodeid",nodeIdStr);
					}
					session.setAttribute(TAG_ON_EVENT,onEvt);
					session.setAttribute(TAG_OFF_EVENT,offEvt);
					break;
				case ACTION_SAVE_TIMER:
					onEvt = (HomeEventListener)session.getAttribute(TAG_ON_EVENT);
					offEvt = (HomeEventListener)session.getAttribute(TAG_OFF_EVENT);
					if(onEvt!=null && offEvt!=null){
						service.updateTrigger(request,onEvt,PARAM_ON);
						service.updateTrigger(request,offEvt,PARAM_OFF);
						List conds = onEvt.getMatchConditions();
						ConditionProperties onProp = (ConditionProperties)conds.get(0);
						conds = offEvt.getMatchConditions();
						ConditionProperties offProp = (ConditionProperties)conds.get(0);
						service.updateCondition(request,onProp,PARAM_ON);
						// PARAM_ON for the off condition is deliberate: the form renders one Date
						// section under the on prefix, so both conditions take the same date.
						service.updateCondition(request,offProp,PARAM_ON);
						service.saveListener(onEvt);
						service.saveListener(offEvt);					
					}
					// Redirects even when the session pair is missing, so nothing is saved in that
					// case.
					response.sendRedirect("/timers");					
					break;
				case ACTION_REMOVE_TIMER:
					removeAllOnOffDeviceEvents(service,inst,nodeIdStr);
					response.sendRedirect("/timers");
					break;
				}
			}
		}
		return null;
	}

	@Override
	public String[] getScripts() {
		return null;
	}

	@Override
	public String getAlias() {
		return ALIAS;
	}
	
	protected String getTitle() {
		return "Edit Timers";
	}
	
	/**
	 * Deletes stored "Turn On" and "Turn Off" timer listeners whose inst.id is this instance. When
	 * nodeIdStr resolves to a node, each list is first narrowed by
	 * ShowTimersServlet.getListenerNodeMatch. Otherwise every such listener for the instance is
	 * removed.
	 */
	private void removeAllOnOffDeviceEvents(EventService service,DeviceInstance inst,String nodeIdStr){
		DeviceManager mgr = DeviceManager.getInstance();
		BradeLorDriver drv=mgr.getDeviceDriver(inst.getDeviceId());
		DeviceNode node = null;
        if(drv!=null && IODeviceDriver.class.isAssignableFrom(drv.getClass()) && nodeIdStr!= null){
        	IODeviceDriver iod=(IODeviceDriver)drv;
        	int nodeId=Integer.valueOf(nodeIdStr);
        	node=iod.getNodeDetails(nodeId, inst);
        }		
		List on = service.getHomeEventListeners(true,HomeEventListener.TYPE_TIMER,"Turn On","inst.id",inst.getId());
		List off = service.getHomeEventListeners(true,HomeEventListener.TYPE_TIMER,"Turn Off","inst.id",inst.getId());
		if(on!=null && on.size()>0){
			// Node filtering is skipped when the driver is not an IODeviceDriver or nodeIdStr is
			// null.
			if(node!=null){
				on = ShowTimersServlet.getListenerNodeMatch(node,on);
			}
			Iterator iter=on.iterator();
			while(iter.hasNext()){
				HomeEventListener hevt = (HomeEventListener)iter.next();
				service.removeEventListener(hevt.getId());
			}
		}
		if(off!=null && off.size()>0){
			if(node!=null){
				off = ShowTimersServlet.getListenerNodeMatch(node,off);
			}
			Iterator iter=off.iterator();
			while(iter.hasNext()){
				HomeEventListener hevt = (HomeEventListener)iter.next();
				service.removeEventListener(hevt.getId());
			}			
		}
	}

}
