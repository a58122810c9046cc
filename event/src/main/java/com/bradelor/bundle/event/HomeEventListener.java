package com.bradelor.bundle.event;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines properties for a listener/event pattern
 * 
 */
public class HomeEventListener implements EventListener
{
    private static final Log m_logger = 
        LogFactory.getLog(HomeEventListener.class);

	public static final int TYPE_ALL = 0;
	public static final int TYPE_USER = 1;
	public static final int TYPE_HIDDEN = 2;
	public static final int TYPE_TIMER = 3;
	public static final int TYPE_SECURITY = 4;
	
	public static final EventType EVENT_TYPE_USER = new EventType(TYPE_USER, "User");
	public static final EventType EVENT_TYPE_TIMER = new EventType(TYPE_TIMER, "Timer");
	public static final EventType EVENT_TYPE_SECURITY = new EventType(TYPE_SECURITY, "Security");
	
	public static final List EVENT_TYPES = new ArrayList();

	static
	{
		EVENT_TYPES.add(EVENT_TYPE_USER);
		EVENT_TYPES.add(EVENT_TYPE_TIMER);
		EVENT_TYPES.add(EVENT_TYPE_SECURITY);
	}

	private int m_id = -1;
	
	private String m_name = null;
	private boolean m_isOk = false;
	private boolean m_isEnabled = false;
	private int m_type = TYPE_USER;
	
	private List m_conditions = null;
	private List m_actions = null;
	
	private TriggerProperties m_trigger = null;
	
	/**
	 * Constructor
	 *
	 */
	public HomeEventListener()
	{
		m_conditions = new ArrayList();
		m_actions = new ArrayList();
	}
	
	/**
	 * Gets the primary condition
	 */
	public ConditionProperties getPrimaryCondition()
	{
		if (m_conditions.size() > 0)
		{
			return (ConditionProperties) m_conditions.get(0);
		}
		return null;
	}
	
	public int getId()
	{
		return m_id;
	}

	public void setId(int id)
	{
		m_id = id;
	}

	public boolean isEnabled()
	{
		return m_isEnabled;
	}

	public void setEnabled(boolean isEnabled)
	{
		m_isEnabled = isEnabled;
	}

	public int getType()
	{
		return m_type;
	}

	public void setType(int type)
	{
		m_type = type;
	}

	public boolean isOk()
	{
		return m_isOk;
	}

	public void setOk(boolean isOk)
	{
		m_isOk = isOk;
	}


	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public void addMatchCondition(ConditionProperties condition)
	{
		synchronized(m_conditions)
		{
			m_conditions.add(condition);
		}
	}
	
	public List getMatchConditions()
	{
		return m_conditions;
	}


	public void addMatchAction(ActionProperties action)
	{
		synchronized(m_actions)
		{
			m_actions.add(action);
		}
	}
	
	public List getMatchActions()
	{
		return m_actions;
	}
		
	/**
	 * Gets the text representation of a match
	 * @return string representation of match
	 */
	public String getText(boolean withHTML)
	{
		StringBuffer text = new StringBuffer();
		
		EventService svc = EventService.getInstance();
		
		if (m_trigger != null)
		{
			EventTrigger trigger = svc.getTrigger(m_trigger.getCondActId());
			if (trigger != null)
			{
				TriggerService trigSrv = svc.getServiceForTrigger(trigger);
				if (trigSrv != null)
				{
					text.append(trigSrv.getTriggerText(trigger, m_trigger));
				}
			}
		}
		
		Iterator iter = m_conditions.iterator();
		while (iter.hasNext())
		{
			if (withHTML) text.append("<br/>");
			
			text.append(" and ");
			
			ConditionProperties props = (ConditionProperties) iter.next();
	
			EventCondition evtcond = svc.getEventCondition(props.getCondActId());
			if (evtcond != null)
			{
				ConditionService cond = svc.getServiceForCondition(evtcond);
				if (cond != null)
				{
					text.append(cond.getConditionText(evtcond, props));
				}
			}
		}
		
		iter = m_actions.iterator();
		while (iter.hasNext())
		{
			text.append(", ");
			if (withHTML) text.append("<br/>");
			
			ActionProperties props = (ActionProperties) iter.next();
	
			EventAction evtAction = svc.getEventAction(props.getCondActId());
			if (evtAction != null)
			{
				ActionService action = svc.getServiceForAction(evtAction);
				if (action != null)
				{
					text.append(action.getActionText(evtAction, props));
				}
			}
		}
		
		return text.toString();
	}
	
	/**
	 * Fires an event. If all conditions match, then the actions will be executed.
	 * The listener will first be checked for a trigger set. If the trigger is not matched,
	 * then conditions will not be checked and the action won't be executed
	 * @param event the event causing the trigger
	 */
	public void fireEvent(HomeEvent event)
	{
		fireEvent(event, true);
	}
	
	/**
	 * Fires an event. If all conditions match, then the actions will be executed.
	 * The listener will first be checked for a trigger set. If the trigger is not matched,
	 * then conditions will not be checked and the action won't be executed. This depends 
	 * on the value of the <check> flag
	 * @param event the event causing the trigger
	 * @param check specifies if the trigger should be evaluated first
	 */
	public void fireEvent(HomeEvent event, boolean check)
	{
		synchronized(m_actions)
		{
			synchronized(m_conditions)
			{
				EventService svc = EventService.getInstance();

				boolean fail = false;
				if (check)
				{
					if (m_trigger != null)
					{
						EventTrigger trigger = svc.getTrigger(m_trigger.getCondActId());
						TriggerService trigSrv = svc.getServiceForTrigger(trigger);
						
						if ((trigSrv == null) || (!trigSrv.matchTrigger(trigger, m_trigger, event)))
						{
							fail = true;
						}
					}
					else
					{
						fail = true;
						m_logger.warn("Found a listener with null trigger");
					}
				}
				
				if (!fail)
				{
					Iterator iter = m_conditions.iterator();
					while (iter.hasNext() && (!fail))
					{
						ConditionProperties props = (ConditionProperties) iter.next();
				
						EventCondition evtcond = svc.getEventCondition(props.getCondActId());
						if (evtcond != null)
						{
							ConditionService cond = svc.getServiceForCondition(evtcond);
							if ((cond == null) || (!cond.match(evtcond, props, event)))
							{
								fail = true;
							}
						}
						else
						{
							fail = true;
						}
					}
					
					if (!fail)
					{
						if (m_name != null) m_logger.info("Event \""+m_name+"\" triggered. \""+getText(false)+"\"");
						else m_logger.info("Event triggered. \""+ getText(false)+"\"");
						
						iter = m_actions.iterator();
						while (iter.hasNext())
						{
							ActionProperties props = (ActionProperties) iter.next();
					
							EventAction evtAction = svc.getEventAction(props.getCondActId());
							if (evtAction != null)
							{
								ActionService action = svc.getServiceForAction(evtAction);
								if (action != null)
								{
									action.execute(evtAction, props, this);
								}
							}
						}
					}
				}
			}
		}
	}

	
	public void removeCondition(int index)
	{
		synchronized(m_conditions)
		{
			if (index < m_conditions.size())
			{
				m_conditions.remove(index);
			}
		}
	}

	public void removeAction(int index)
	{
		synchronized(m_actions)
		{
			if (index < m_actions.size())
			{
				m_actions.remove(index);
			}
		}
	}

	public void setMatchActions(List actProps)
	{
		m_actions = actProps;
	}

	public void setMatchCondition(List condProps)
	{
		m_conditions = condProps;
	}

	public TriggerProperties getTrigger()
	{
		return m_trigger;
	}

	public void setTrigger(TriggerProperties trigger)
	{
		m_trigger = trigger;
	}

	/**
	 * Two listeners are equal when they have the same non-null name
	 */
	public boolean equals(Object compObj)
	{
		if (compObj != null)
		{
			if (HomeEventListener.class.isAssignableFrom(compObj.getClass()))
			{
				HomeEventListener comp = (HomeEventListener) compObj;
				if ((comp.getName() != null) && (comp.getName().equals(m_name)))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	public void removeActions() 
	{
		synchronized(m_actions)
		{
			m_actions.clear();
		}
	}

	public void removeConditions() 
	{
		synchronized(m_conditions)
		{
			m_conditions.clear();
		}
	}
}
