package com.bradelor.bundle.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class representing a data producer for events. Producers holds all constellation of events, events, conditions, etc, to 
 * manage and update listeners.
 * 
 */
public abstract class HomeEventProducer
{
    private static final Log m_logger = 
        LogFactory.getLog(HomeEventProducer.class);

	private Set m_listeners = null;
	private String m_name = null;

	/**
	 * constructor. Uses a user defined name.
	 * @param name user defined name
	 */
	protected HomeEventProducer(String name)
	{
		m_listeners = new HashSet();
		m_name = name;
	}

	/**
	 * Gets the name of the producer
	 * @return the user defined name
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Passes the event to all registered listeners on a separate daemon thread.
	 * @param event the event matching the listiner/condition constellations
	 */
	protected void fireEvent(HomeEvent event)
	{
		Thread fet = new Thread(new FireEvent(event), "Fire Thread - "+getName());
		fet.setDaemon(true);
		fet.start();
	}

	/**
	 * Adds a listener for the producer. The listener will be notified when the <fireEvent> method is
	 * called and conditions are met
	 * @param listenerId id of the listener to be notified.
	 */
	public void addListener(int listenerId)
	{
		synchronized (m_listeners)
		{
			m_listeners.add(new Integer(listenerId));
		}
	}
	
	/**
	 * Removes a listener from the producer
	 * @param listenerId id of the listener to be removed
	 */
	public void removeListener(int listenerId)
	{
		synchronized (m_listeners)
		{
			m_listeners.remove(new Integer(listenerId));
		}
	}
	
	private class FireEvent implements Runnable
	{
		private HomeEvent m_evt = null;
		
		public FireEvent(HomeEvent evt)
		{
			m_evt = evt;
		}
		
		public void run()
		{
			List tidyList = new ArrayList();
			
			EventService svc = EventService.getInstance();
			
			synchronized (m_listeners)
			{
				Iterator iter = m_listeners.iterator();
				while (iter.hasNext())
				{
					int id = ((Integer)iter.next()).intValue();
					
					HomeEventListener list = svc.getHomeEventListener(id);
					
					if ((list != null) && (list.isEnabled()))
					{
						list.fireEvent(m_evt);
					}
					else if (list == null)
					{
						m_logger.warn("Found listener in producer which has been removed from the DB: "+id);
						tidyList.add(new Integer(id));
					}
				}

				iter = tidyList.iterator();
				while (iter.hasNext())
				{
					Integer id = (Integer) iter.next();
					m_listeners.remove(id);
				}
			}
		}
	}
}
