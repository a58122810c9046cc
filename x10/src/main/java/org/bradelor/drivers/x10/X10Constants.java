package org.bradelor.drivers.x10;

/**
 * X10 constants.
 */
public interface X10Constants {

	/**
	 * The X10 commands as select options: [function code in decimal, label].
	 * 0, 1 and 6 carry no unit address.
	 */
	public static final Object[] X10_COMMANDS = {
		new String[] { "0", "All Units Off" },
		new String[] { "1", "All Lights On" },
		new String[] { "2", "On" },
		new String[] { "3", "Off" },
		new String[] { "4", "Dim" },
		new String[] { "5", "Bright" },
		new String[] { "6", "All Lights Off" }
	};

}
