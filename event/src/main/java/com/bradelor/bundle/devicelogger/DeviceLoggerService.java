package com.bradelor.bundle.devicelogger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.device.DeviceEventListener;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.device.event.DeviceEvent;
import org.bradelor.device.event.StateEvent;
import org.bradelor.statemanager.State;
import org.bradelor.statemanager.StateManager;

/**
 * Logs the state changes of every device. Once initialised it listens to the StateManager and
 * writes each change it reports to the log.
 */
public class DeviceLoggerService implements DeviceEventListener
{
	private static final Log m_logger = LogFactory.getLog(DeviceLoggerService.class);

	private static DeviceLoggerService m_instance = null;

	private DeviceLoggerService()
	{
	}

	public static synchronized DeviceLoggerService getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new DeviceLoggerService();
		}
		return m_instance;
	}

	/**
	 * Starts logging device state changes. Calling it again adds no second listener, since the
	 * StateManager keeps its listeners in a set.
	 */
	public void initialiseLoggers()
	{
		StateManager.getInstance().addListener(this);
	}

	public void fireDeviceEvent(DeviceEvent de)
	{
		Object src = de.getSource();
		if (src instanceof StateEvent)
		{
			State state = ((StateEvent) src).getState();
			State prev = ((StateEvent) src).getPreviousState();
			String devId = state.getDevInstId();
			DeviceInstance inst = DeviceManager.getInstance().getDeviceInstance(devId);
			StringBuffer msg = new StringBuffer("Device ");
			msg.append(inst != null ? inst.getName() : devId);
			if (state.getNodeId() != State.NO_NODE)
			{
				msg.append(" node ").append(state.getNodeId());
			}
			msg.append(" state ").append(state.getState()).append(" value ").append(state.getValue());
			if (prev != null)
			{
				msg.append(" (was state ").append(prev.getState()).append(" value ").append(prev.getValue()).append(")");
			}
			m_logger.info(msg.toString());
		}
	}
}
