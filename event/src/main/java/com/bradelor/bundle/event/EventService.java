/*
 * Central registry for event handling. It stores, through an EventDAO, the actions, conditions and
 * triggers that registered services report. It keeps a name-keyed map of event producers and
 * attaches each stored listener to the producer named by its trigger's service. Services are found
 * through the OSGi BundleContext by the service name stored on each record, so setContext must be
 * called before any lookup. Saving or enabling a listener detaches it, writes it, re-attaches it,
 * and then enables or disables it at its trigger service. The remaining methods build HTML selects
 * and forms from stored records and copy submitted request parameters back onto listeners.
 */
package com.bradelor.bundle.event;

import com.bradelor.bundle.devicelogger.DeviceLoggerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;
import org.bradelor.utils.html.Table;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A single shared instance, obtained through getInstance; all mutable state sits in the three
 * instance fields below.
 */
public class EventService {
	private static EventService m_instance = null;
	/**
	 * Request parameter names shared by the select and form builders and by the methods that read
	 * submitted values back, so a form field and its reader use the same key.
	 */
	public static final String PARAM_EVT_ACTION = "action";
	public static final String PARAM_EVT_CONDITION = "condition";
	public static final String PARAM_EVT_TRIGGER = "trigger";
	public static final String PARAM_EVENT_ENABLED = "evtenabled";
	public static final String PARAM_EVENT_NAME = "evtname";
	public static final String PARAM_EVENT_TYPE = "evttype";
	
	/**
	 * Maps producer name to HomeEventProducer. It is also the lock for every put, get and remove
	 * on the map and for listener attach and detach, so a listener is not wired to a producer
	 * while the map is changing.
	 */
	private Map m_producers = null;
	private EventDAO m_dao = null;
	/**
	 * Null until setContext is called; getService dereferences it, so every service lookup needs
	 * it set first.
	 */
	private BundleContext m_context = null;
	
	private EventService(){
		m_producers = new HashMap();
		m_dao = new EventDAO();
	}
	
	/**
	 * Lazy creation is guarded by the class lock, so concurrent first calls share one instance.
	 */
	static synchronized public EventService getInstance(){
		if(m_instance == null){
			m_instance = new EventService();
		}
		return m_instance;
	}
	
	public void setContext(BundleContext context){
		m_context = context;
	}
	
	/**
	 * Persists each action the service reports through the DAO; conditions and triggers are
	 * registered the same way below.
	 */
	public void registerActionService(ActionService svc){
		List actions = svc.getActions();
		Iterator iter = actions.iterator();
		while (iter.hasNext()){
			EventAction act = (EventAction) iter.next();
			m_dao.saveAction(act);
		}
	}
	
	public void registerConditionService(ConditionService svc){
		List conditions = svc.getConditions();
		Iterator iter = conditions.iterator();
		while (iter.hasNext()){
			EventCondition cond = (EventCondition) iter.next();
			m_dao.saveCondition(cond);
		}
	}
	
	public void registerTriggerService(TriggerService svc){
		List trigs = svc.getTriggers();
		Iterator iter = trigs.iterator();
		while (iter.hasNext()){
			EventTrigger trig = (EventTrigger) iter.next();
			m_dao.saveTrigger(trig);
		}
	}
	
	public List getConditions(){
		return m_dao.getConditions();
	}
	
	public List getConditions(int visibility){
		return m_dao.getConditions(visibility);
	}
	
	public List getActions(){
		return m_dao.getActions();
	}
	
	public List getActions(int visibility){
		return m_dao.getActions(visibility);
	}
	
	public List getTriggers(){
		return m_dao.getTriggers();
	}
	
	public List getTriggers(int visibility){
		return m_dao.getTriggers(visibility);
	}
	
	/**
	 * A producer registered under an existing name replaces the earlier one. Every listener from
	 * getHomeEventListeners(true) is then passed to addEventListener, which attaches only those
	 * whose trigger service names a registered producer; that method re-enters the same lock,
	 * which Java's intrinsic locks allow.
	 */
	public void addEventProducer(HomeEventProducer producer){
		synchronized (m_producers) {
			m_producers.put(producer.getName(), producer);
			// When a producer is registered, check for potential listeners and register them
			List lists = getHomeEventListeners(true);
			if (lists != null){
				Iterator iter = lists.iterator();
				while (iter.hasNext()){
					HomeEventListener listen = (HomeEventListener) iter.next();
					addEventListener(listen);
				}
			}
		}
	}
	
	/**
	 * 
	 * @param name The name a producer was registered under.
	 * @return  The corresponding HomeEventProducer if one is registered under that name.
	 */
	public HomeEventProducer getProducer(String name){
		HomeEventProducer producer = null;
		synchronized (m_producers) {
			producer = (HomeEventProducer) m_producers.get(name);
		}
		return producer;
	}
	
	public void removeEventProducer(HomeEventProducer producer){
		synchronized (m_producers) {
			m_producers.remove(producer.getName());
		}
	}
	
	public void removeEventProducer(String producerName){
		synchronized (m_producers) {
			m_producers.remove(producerName);
		}
	}
	
	/**
	 * A copy of the names taken under the lock, so it can be iterated while producers are
	 * registered or removed.
	 */
	public Set getEventProducerNames(){
		Set set = null;
		synchronized (m_producers) {
			set = new HashSet(m_producers.keySet());
		}
		return set;
	}

	
	/**
	 * Follows the chain from trigger id to EventTrigger, then to TriggerService, producer name and
	 * producer, and registers the listener id with that producer. If the trigger, service,
	 * producer name or producer is missing at any step, the listener stays unattached and no error
	 * is raised.
	 */
	public void addEventListener(HomeEventListener listener){
		synchronized (m_producers) {
			TriggerProperties trigProps = listener.getTrigger();
			if (trigProps != null){
				TriggerService trig = getServiceForTrigger(trigProps.getCondActId());
				if (trig != null){
					String producerName = trig.getProducer();
					if (producerName != null){
						HomeEventProducer prod = (HomeEventProducer) m_producers.get(producerName);
						if (prod != null){
							prod.addListener(listener.getId());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Looks the listener up by id so that its stored trigger is used for detaching; an unknown id
	 * does nothing. The record is removed from the DAO before the detach.
	 */
	public void removeEventListener(int listenerId){
		HomeEventListener listener = m_dao.getHomeEventListener(listenerId);
		if (listener != null){
			m_dao.removeListener(listener);
			detachListener(listener);
		}
		
	}
	
	/**
	 * Detaches the listener from its producer and disables it at its trigger service.
	 */
	private void detachListener(HomeEventListener listener){
		removeEventListenerFromProducer(listener);
		TriggerProperties props = listener.getTrigger();
		if (props != null){
			TriggerService tservice = getServiceForTrigger(props.getCondActId());
			if (tservice != null){
				tservice.disable(listener);
			}
		}
	}
	
	/**
	 * Uses the same lookup chain as addEventListener but ends in removeListener; a null listener
	 * or any missing link does nothing.
	 */
	public void removeEventListenerFromProducer(HomeEventListener listener){
		synchronized (m_producers) {
			if (listener != null){
				TriggerProperties trigProps = listener.getTrigger();
				if (trigProps != null){
					TriggerService trig = getServiceForTrigger(trigProps.getCondActId());
					if (trig != null){
						String producer = trig.getProducer();
						if (producer != null){
							HomeEventProducer prod = (HomeEventProducer) m_producers.get(producer);
							if (prod != null){
								prod.removeListener(listener.getId());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resolves the id to a stored EventCondition and then to the service registered under its
	 * service name; either step can yield null. The action and trigger variants below work the
	 * same way.
	 */
	public ConditionService getServiceForCondition(int conditionId){
		EventCondition cond = m_dao.getCondition(conditionId);
		if (cond != null){
			return getServiceForCondition(cond);
		}
		return null;
	}
	
	public ConditionService getServiceForCondition(EventCondition condition){
		if (condition != null){
			return (ConditionService) getService(EventDAO.CONDITION_TYPE, condition.getServiceName());
		}
		return null;
	}
	
	public ActionService getServiceForAction(int actionId){
		EventAction act = m_dao.getAction(actionId);
		if (act != null){
			return getServiceForAction(act);
		}
		return null;
	}
	
	public ActionService getServiceForAction(EventAction action){
		if (action != null){
			return (ActionService) getService(EventDAO.ACTION_TYPE, action.getServiceName());
		}
		return null;
	}
	
	public TriggerService getServiceForTrigger(int triggerId){
		EventTrigger trig = m_dao.getTrigger(triggerId);
		if (trig != null){
			return getServiceForTrigger(trig);
		}
		return null;
	}
	
	public TriggerService getServiceForTrigger(EventTrigger trigger){
		if (trigger != null){
			return (TriggerService) getService(EventDAO.TRIGGER_TYPE, trigger.getServiceName());
		}
		return null;
	}
	
	// Service types: 1 = action, 2 = condition, 3 = trigger.
	// Each case falls through to the checks of the following types.
	private Object getService(int type, String name){
		// The stored service name is passed as the class name to the OSGi registry lookup, so a
		// name with no registered service gives null.
		ServiceReference ref = m_context.getServiceReference(name);
		if (ref != null){
			Object svc = m_context.getService(ref);
			// The services are plain registered objects, so they stay usable after their use
			// count is given back here.
			m_context.ungetService(ref);
			// For example, TRIGGER_TYPE runs only the TriggerService check, while CONDITION_TYPE
			// tries all three checks in order; a service matching no check reaches the final
			// return null.
			if (svc != null){
				switch (type){
				case EventDAO.CONDITION_TYPE:
					if (ConditionService.class.isAssignableFrom(svc.getClass())){
						return svc;
					}
				case EventDAO.ACTION_TYPE:
					if (ActionService.class.isAssignableFrom(svc.getClass())){
						return svc;
					}
				case EventDAO.TRIGGER_TYPE:
					if (TriggerService.class.isAssignableFrom(svc.getClass())){
						return svc;
					}
				}
			}
		}
		return null;
	}
	
	public EventCondition getEventCondition(int condId){
		return m_dao.getCondition(condId);
	}
	
	public EventCondition getEventCondition(String name){
		return m_dao.getCondition(name);
	}
	
	public EventTrigger getTrigger(int trigId){
		return m_dao.getTrigger(trigId);
	}
	
	public EventTrigger getTrigger(String name){
		return m_dao.getTrigger(name);
	}
	
	public EventAction getEventAction(int actId){
		return m_dao.getAction(actId);
	}
	
	public EventAction getEventAction(String name){
		return m_dao.getAction(name);
	}
	
	/**
	 * The listener queries are thin pass-throughs to the DAO, and the status, deep and type
	 * arguments are forwarded unchanged.
	 */
	public List getHomeEventListeners(boolean status, boolean deep){
		return m_dao.getHomeEventListeners(status, deep);
	}
	
	public List getHomeEventListeners(boolean deep){
		return m_dao.getHomeEventListeners(deep);
	}
	
	public HomeEventListener getHomeEventListener(int id){
		return m_dao.getHomeEventListener(id);
	}
	
	public List getHomeEventListeners(int type, boolean status, boolean deep){
		return m_dao.getHomeEventListeners(type, status, deep);
	}
	
	public List getHomeEventListeners(int type, boolean deep){
		return m_dao.getHomeEventListeners(type, deep);
	}
	
	public List getHomeEventListeners(boolean status, int type, String actionName, String propName, String propValue){
		return m_dao.getHomeEventListenersByProps(status, type, actionName, propName, propValue);
	}
	
	public List getHomeEventListeners(boolean status, int type, String propName, String propValue){
		return m_dao.getHomeEventListenersByProps(status, type, propName, propValue);
	}
	
	/**
	 * Validates and saves with the error messages discarded, so a caller that needs to know why
	 * nothing was saved must use the two-argument form.
	 */
	public void saveListener(HomeEventListener listener){
		saveListener(listener, null);
	}
	
	/**
	 * The trigger is read before the save and passed to doPostEnableActions, which enables or
	 * disables the listener at that trigger's service according to the new flag. An unknown id
	 * does nothing.
	 */
	public void enableListener(int listenerId, boolean enabled){
		HomeEventListener listener = getHomeEventListener(listenerId);
		if (listener != null){
			listener.setEnabled(enabled);
			TriggerProperties trig = listener.getTrigger();
			listener = m_dao.saveListener(listener);
			doPostEnableActions(listener, trig);
		}
	}
	
	/**
	 * Collects validation messages into errors, creating a local list when none is given. Any
	 * message stops the save and returns the listener unchanged. On success it returns the
	 * instance the DAO gives back, which may differ from the argument.
	 */
	public HomeEventListener saveListener(HomeEventListener listener, List errors){
		if (errors == null){
			errors = new ArrayList();
		}
		String name = listener.getName();
		List acts = listener.getMatchActions();
		TriggerProperties trig = listener.getTrigger();
		
		// equalsIgnoreCase against an empty string matches only the empty string, so a name made
		// only of spaces passes this check.
		if (name == null || name.equalsIgnoreCase("")){
			errors.add("Enter a name for the event.");
		}
		if (acts.size() == 0){
			errors.add("Event must include at least one action.");
		}
		if (trig == null){
			errors.add("Event must include a trigger.");
		}
		
		if (errors.size() == 0){
			// Order matters: detach the stored listener, with its old trigger, from the producer
			// and its trigger service first, then save, then re-attach using the instance the DAO
			// returns (it supplies the id passed to the producer), and only then enable or disable
			// at the trigger service.
			HomeEventListener stored = m_dao.getHomeEventListener(listener.getId());
			// When no stored listener is found for the id, the detach step is skipped.
			if (stored != null){
				detachListener(stored);
			}
			listener = m_dao.saveListener(listener);
			addEventListener(listener);
			doPostEnableActions(listener, trig);
		}
		return listener;
	}
	
	/**
	 * The service comes from the trigger properties passed in, not from the listener, so callers
	 * supply the trigger read before the DAO save. Nothing happens when the listener is null or no
	 * service is found for the trigger id.
	 */
	private void doPostEnableActions(HomeEventListener listener, TriggerProperties trig){
		int trigId = trig.getCondActId();
		TriggerService tservice = getServiceForTrigger(trigId);
		if (listener != null && listener.isEnabled()){
			if (tservice != null){
				tservice.enable(listener);
			}
		}else if ((listener != null) && tservice != null){
			tservice.disable(listener);
		}
	}
	
	public Select getTriggerSelect(){
		return getTriggerSelect(-1);
	}
	
	/**
	 * Builds [value, label] pairs with a placeholder of value -1 first, so the array is one longer
	 * than the trigger list; two triggers with ids 3 and 8 give options -1, 3, 8. A condActId of
	 * -1 leaves nothing preselected, and a null trigger list gives no select.
	 */
	public Select getTriggerSelect(int condActId){
		List trigs = this.getTriggers(EventCondition.VIS_USER);
		if (trigs != null){
			Object[] trigsVals = new Object[trigs.size() +1];
			int count = 0;
			String[] vals = new String[2];
			vals[0] = String.valueOf(-1);
			vals[1] = " -- No Trigger Selected --";
			trigsVals[count++] = vals;
			Iterator iter = trigs.iterator();
			while (iter.hasNext()){
				EventTrigger trig = (EventTrigger) iter.next();
				String[] vals2 = new String[2];
				vals2[0] = String.valueOf(trig.getId());
				vals2[1] = trig.getName();
				trigsVals[count++] = vals2;
			}
			Object[] curVals = null;
			if (condActId != -1){
				curVals = new Object[1];
				curVals[0] = String.valueOf(condActId);
			}
			return new Select(PARAM_EVT_TRIGGER, false, curVals, trigsVals);
		}
		return null;
	}
	
	
	/**
	 * Asks the listener's trigger service to render its edit fragment; returns null when the
	 * listener has no trigger or no service is found.
	 */
	public Div getTriggerDetails(HomeEventListener listener, String prefix){
		TriggerProperties trigProps = listener.getTrigger();
		if (trigProps != null){
			EventTrigger evtTrig = getTrigger(trigProps.getCondActId());
			TriggerService trigService = getServiceForTrigger(evtTrig);
			if (trigService != null){
				Div box = trigService.getListenerTriggerEditHTML(prefix, evtTrig, trigProps);
				return box;
			}
		}
		return null;
	}
	
	
	public Select getConditionSelect(){
		return getConditionSelect(-1);
	}
	
	/**
	 * Unlike the trigger select there is no placeholder entry, so the array is exactly the size of
	 * the condition list; -1 again means nothing is preselected.
	 */
	public Select getConditionSelect(int selectedCond){
		List conds = this.getConditions(EventCondition.VIS_USER);
		Object[] condVals = new Object[conds.size()];
		int count = 0;
		Iterator iter = conds.iterator();
		while (iter.hasNext()){
			EventCondition cond = (EventCondition) iter.next();
			String[] vals = new String[2];
			vals[0] = String.valueOf(cond.getId());
			vals[1] = cond.getName();
			condVals[count++] = vals;
		}
		Object[] curVals = null;
		if (selectedCond != -1){
			curVals = new Object[1];
			curVals[0] = String.valueOf(selectedCond);
		}
		return new Select(PARAM_EVT_CONDITION, false, curVals, condVals);
	}
	
	/**
	 * Each details method resolves the properties' id to a record and its service, then lets that
	 * service render the fields named with the given prefix.
	 */
	public Div getConditionDetails(ConditionProperties props, String prefix){
		EventCondition condition = getEventCondition(props.getCondActId());
		ConditionService cond = getServiceForCondition(condition);
		if (cond != null){
			Div box = cond.getListenerConditionEditHTML(prefix, condition, props);
			return box;
		}
		return null;
	}
	
	public Select getActionSelect(){
		return getActionSelect(-1);
	}
	
	/**
	 * Same shape as getConditionSelect, built from user-visible actions under the action parameter
	 * name.
	 */
	public Select getActionSelect(int selectedAct){
		List acts = this.getActions(EventCondition.VIS_USER);
		Object[] actVals = new Object[acts.size()];
		int count = 0;
		Iterator iter = acts.iterator();
		while (iter.hasNext()){
			EventAction act = (EventAction) iter.next();
			String[] vals = new String[2];
			vals[0] = String.valueOf(act.getId());
			vals[1] = act.getName();
			actVals[count++] = vals;
		}
		Object[] curVals = null;
		if (selectedAct != -1){
			curVals = new Object[1];
			curVals[0] = String.valueOf(selectedAct);
		}
		Select sel = new Select(PARAM_EVT_ACTION, false, curVals, actVals);
		return sel;
	}
		
	public Div getActionDetails(ActionProperties props, String prefix){
		EventAction evtact = getEventAction(props.getCondActId());
		ActionService act = getServiceForAction(evtact);
		if (act != null){
			Div box = act.getListenerActionEditHTML(prefix, evtact, props);
			return box;
		}
		return null;
	}
	
	/**
	 * An unknown trigger name leaves the listener untouched and returns null. Otherwise the
	 * listener's trigger is replaced by new properties that hold only the trigger id.
	 */
	public TriggerProperties addNewTrigger(String triggerName, HomeEventListener listener){
		EventTrigger trigger = getTrigger(triggerName);
		if (trigger != null){
			int trigId = trigger.getId();
			TriggerProperties props = new TriggerProperties();
			props.setCondActId(trigId);
			listener.setTrigger(props);
			return props;
		}
		return null;
	}
	
	/**
	 * The submitted value is parsed as an int, so a non-numeric value throws
	 * NumberFormatException. The placeholder option's -1 is stored as the trigger id like any
	 * other value.
	 */
	public void addNewTrigger(HttpServletRequest request, HomeEventListener listener){
		String evtTriggerStr = request.getParameter(PARAM_EVT_TRIGGER);
		if (evtTriggerStr != null){
			int trigId = Integer.valueOf(evtTriggerStr).intValue();
			TriggerProperties props = new TriggerProperties();
			props.setCondActId(trigId);
			listener.setTrigger(props);
		}
	}
	
	/**
	 * Conditions are appended with addMatchCondition, so a listener can hold several; an unknown
	 * name adds nothing.
	 */
	public void addNewCondition(String name, HomeEventListener listener){
		EventCondition cond = getEventCondition(name);
		if (cond != null){
			int condId = cond.getId();
			ConditionProperties props = new ConditionProperties();
			props.setCondActId(condId);
			listener.addMatchCondition(props);
		}
	}
	
	public ConditionProperties addNewCondition(HttpServletRequest request, HomeEventListener listener){
		String evtCondStr = request.getParameter(PARAM_EVT_CONDITION);
		if (evtCondStr != null){
			int condId = Integer.valueOf(evtCondStr).intValue();
			ConditionProperties props = new ConditionProperties();
			props.setCondActId(condId);
			listener.addMatchCondition(props);
			return props;
		}
		return null;
	}
	
	/**
	 * Parses the action id from the request and appends new action properties; returns null when
	 * the parameter is absent.
	 */
	public ActionProperties addNewAction(HttpServletRequest request, HomeEventListener listener){
		String evtActionStr = request.getParameter(PARAM_EVT_ACTION);
		if (evtActionStr != null){
			int actionId = Integer.valueOf(evtActionStr).intValue();
			ActionProperties props = new ActionProperties();
			props.setCondActId(actionId);
			listener.addMatchAction(props);
			return props;
		}
		return null;
	}
	
	public ActionProperties addNewAction(String actionName, HomeEventListener listener){
		EventAction evtAction = getEventAction(actionName);
		if (evtAction != null){
			int actionId = evtAction.getId();
			ActionProperties props = new ActionProperties();
			props.setCondActId(actionId);
			listener.addMatchAction(props);
			return props;
		}
		return null;
	}
	
	/**
	 * The two radio inputs share PARAM_EVENT_ENABLED, so only the checked one is submitted, as on
	 * or off, and updateEvent reads it back through Input.checkboxValue. The type row is left out
	 * when no event types exist.
	 */
	public Div getEventForm(HomeEventListener hevt){
		Div eventProps = new Div();
		Div box = new Div("box");
		Table name = new Table();
		Input in = null;
		if (hevt.getName() != null){
			in = new Input(PARAM_EVENT_NAME, "text", hevt.getName());
		}else{
			in = new Input(PARAM_EVENT_NAME, "text", "");
		}
		Input en = new Input(PARAM_EVENT_ENABLED, "radio", "on");
		Input di = new Input(PARAM_EVENT_ENABLED, "radio", "off");
		if (hevt.isEnabled()){
			en.setChecked(true);
		}else{
			di.setChecked(true);
		}
		String[] nameRow = {"Name", in.toString()};
		name.addRow(nameRow);
		
		int curType = hevt.getType();
		Select typeSel = getEventTypeSelect(PARAM_EVENT_TYPE, curType);
		if (typeSel != null){
			String[] typeRow = {"Type", typeSel.toString(),""}; 
			name.addRow(typeRow);
		}
		
		StringBuffer radStr = new StringBuffer(en.toString());
		radStr.append("Enabled</br>").append(di.toString()).append("Disabled");
		String[] enRow = {"Status", radStr.toString(),""};
		name.addRow(enRow);
		
		box.addChild(name);
		eventProps.addChild(box);
		
		return eventProps;
	}
	
	/**
	 * Each option is a pair of type id and type name, with curType as the preselected value;
	 * returns null when there are no types.
	 */
	public Select getEventTypeSelect(String prefix, int curType){
		List types = getEventTypes();
		if (types != null && types.size() > 0){
			Object[] curVal = new Object[1];
			curVal[0] = String.valueOf(curType);
			Object[] typesObj = new Object[types.size()];
			int count = 0;
			Iterator iter = types.iterator();
			while (iter.hasNext()){
				EventType type = (EventType) iter.next();
				String[] strs = new String[2];
				strs[1] = type.getTypeName();
				strs[0] = String.valueOf(type.getId());
				typesObj[count] = strs;
				count++;
			}
			return new Select(prefix, false, curVal, typesObj);
		}
		return null;
	}
	
	/**
	 * Each update method hands the whole request parameter map to the matching service, which
	 * reads the fields under prefix into the properties. It returns false without calling anything
	 * when no service is found.
	 */
	public boolean updateTrigger(HttpServletRequest request, HomeEventListener listener, String prefix){
		TriggerProperties trigProps = listener.getTrigger();
		if (trigProps != null){
			EventTrigger trigger = getTrigger(trigProps.getCondActId());
			TriggerService trgSvc = getServiceForTrigger(trigger); 
			if (trgSvc != null){
				trgSvc.updateListenerTriggerProperties(prefix, trigger, trigProps, request.getParameterMap());
				return true;
			}
		}
		return false;
	}
	
	public boolean updateAction(HttpServletRequest request, ActionProperties props, String prefix){
		EventAction action = getEventAction(props.getCondActId());
		ActionService act = getServiceForAction(action);
		if (act != null){
			act.updateListenerActionProperties(prefix, action, props, request.getParameterMap());
			return true;
		}
		return false;
	}
	
	public boolean updateCondition(HttpServletRequest request, ConditionProperties props, String prefix){
		EventCondition cond = getEventCondition(props.getCondActId());
		ConditionService svc = getServiceForCondition(cond);
		if (svc != null){
			svc.updateListenerConditionProperties(prefix, cond, props, request.getParameterMap());
			return true;
		}
		return false;
	}
	
	/**
	 * Only parameters present in the request overwrite the listener, so a partial form keeps the
	 * other fields. The type is parsed as an int, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public void updateEvent(HttpServletRequest request, HomeEventListener listener){
		
		String evtName = request. getParameter(PARAM_EVENT_NAME);
		if (evtName != null){
			listener.setName(evtName);
		}
		
		String enabled = request.getParameter(PARAM_EVENT_ENABLED);
		if (enabled != null){
			listener.setEnabled(Input.checkboxValue(enabled));
		}
		
		String typeStr = request.getParameter(PARAM_EVENT_TYPE);
		if (typeStr != null){
			int type = Integer.valueOf(typeStr).intValue();
			listener.setType(type);
		}
	}
	
	/**
	 * Restores the enabled state of the stored event listeners with their trigger
	 * services and initialises the device loggers.
	 */
	public void restoreEventStatus(){
		List listeners = getHomeEventListeners(true,true);
		if (listeners != null && listeners.size() > 0){
			Iterator iter = listeners.iterator();
			while (iter.hasNext()){
				HomeEventListener listener = (HomeEventListener) iter.next();
				TriggerProperties trig = listener.getTrigger();
				// Listeners without a trigger are skipped, because doPostEnableActions reads the
				// trigger id.
				if (trig != null){
					doPostEnableActions(listener, trig);
				}
			}
		}
		// Runs even when no listeners were found.
		DeviceLoggerService.getInstance().initialiseLoggers();
	}
	
	/**
	 * Stored types come first and the built-in EVENT_TYPES are appended after them, which fixes
	 * the option order in getEventTypeSelect; the addAll goes into the list the DAO returned.
	 */
	public List getEventTypes(){
		List types = HomeEventListener.EVENT_TYPES;
		List dbTypes = m_dao.getEventTypes();
		if (dbTypes == null){
			dbTypes = new ArrayList();
		}
		dbTypes.addAll(types);
		return dbTypes;
	}
	
	public void createEventType(String name){
		m_dao.createEventType(name);
	}
	
	public void removeEventType(int id){
		// Listeners of this type are removed before the type itself, each as removeEventListener
		// removes it.
		List events = m_dao.getHomeEventListeners(id, false);
		if (events != null && events.size() > 0){
			Iterator iter = events.iterator();
			while (iter.hasNext()){
				HomeEventListener hevt = (HomeEventListener) iter.next();
				removeEventListener(hevt.getId());
			}
		}
		m_dao.removeEventType(id);
	}
	
	/**
	 * Lists listeners of the given type as pairs of id and name, with curEvtId preselected;
	 * returns null when there are none.
	 */
	public Select getEventSelect(String prefix, String curEvtId, int type){
		List list = getHomeEventListeners(type, false);
		if (list != null && list.size() > 0){
			Object[] vals = new Object[list.size()];
			int i = 0;
			Iterator iter = list.iterator();
			while (iter.hasNext()){
				HomeEventListener hevt = (HomeEventListener) iter.next();
				String[] strs = new String[2];
				strs[0] = String.valueOf(hevt.getId());
				strs[1] = hevt.getName();
				vals[i] = strs;
				i++;
			}
			Object[] curVal = new Object[1];
			curVal[0] = String.valueOf(curEvtId);
			return new Select(prefix, false, curVal, vals);
		}
		return null;
	}
	
	/**
	 * Ids of 5 and above are looked up in the DAO, so 7 goes to the DAO. Below 5, an id matching
	 * TYPE_USER, TYPE_TIMER or TYPE_SECURITY returns its built-in EventType, and any other id
	 * returns null.
	 */
	public EventType getEventType(int typeId){
		if (typeId >= 5){
			return m_dao.getEventType(typeId);
		}else{
			switch (typeId){
			case HomeEventListener.TYPE_USER:
				return HomeEventListener.EVENT_TYPE_USER;
			case HomeEventListener.TYPE_TIMER:
				return HomeEventListener.EVENT_TYPE_TIMER;
			case HomeEventListener.TYPE_SECURITY:
				return HomeEventListener.EVENT_TYPE_SECURITY;
			default:
				return null;
			}
		}
	}
}
