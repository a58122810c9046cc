/*
 * Keeps a set of DeviceEventListeners and delivers each fired event on a new daemon thread, so
 * fireEvent returns at once. Delivery holds the set's lock while calling every listener in turn,
 * so adding or removing a listener waits until that delivery finishes.
 */
package org.bradelor.bundle.device;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bradelor.device.event.DeviceEvent;

public abstract class DeviceEventProducer
{
	private Set m_listeners = null;
	
	public DeviceEventProducer()
	{
		m_listeners = new HashSet();
	}
	
	public void addListener(DeviceEventListener listener)
	{
		synchronized(m_listeners)
		{
			m_listeners.add(listener);
		}
	}
	
	public void removeListener(DeviceEventListener listener)
	{
		synchronized(m_listeners)
		{
			m_listeners.remove(listener);
		}
	}
	
	public void fireEvent(DeviceEvent se)
	{
		// Because each event gets its own thread, two events fired close together may reach
		// listeners in either order.
		Thread fet = new Thread(new FireEvent(se),"Fire Thread");
		fet.setDaemon(true);
		fet.start();
	}
	
	//===========================================================
	// PRIVATE INTERNAL CLASSES
	
	private class FireEvent implements Runnable
	{
		private DeviceEvent m_evt = null;
		
		public FireEvent(DeviceEvent evt)
		{
			m_evt = evt;
		}
		
		public void run()
		{
			synchronized(m_listeners)
			{
				Iterator iter = m_listeners.iterator();
				while(iter.hasNext())
				{
					DeviceEventListener sl = (DeviceEventListener) iter.next();
					sl.fireDeviceEvent(m_evt);
				}			
			}
		}
	}
}
