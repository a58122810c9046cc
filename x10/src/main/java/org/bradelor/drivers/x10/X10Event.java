package org.bradelor.drivers.x10;

/**
 * One X10 message: the house code, the unit (device) code and the
 * X10 function code it carries. It is the source of the DeviceEvents
 * fired by X10EventProducer.
 */
public class X10Event {

	private char m_housecode;
	private int m_devicecode;
	private byte m_command;

	/**
	 * Creates a new X10 event.
	 * @param housecode The house code, A-P
	 * @param devicecode The unit code, 1-16
	 * @param command The X10 function code (see X10Constants.X10_COMMANDS)
	 */
	public X10Event(char housecode, int devicecode, byte command) {
		m_housecode = housecode;
		m_devicecode = devicecode;
		m_command = command;
	}

	public char getHousecode() {
		return m_housecode;
	}

	public int getDevicecode() {
		return m_devicecode;
	}

	public byte getCommand() {
		return m_command;
	}

}
