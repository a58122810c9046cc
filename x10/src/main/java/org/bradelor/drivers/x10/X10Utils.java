package org.bradelor.drivers.x10;

import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;

/**
 * X10 helper methods for the HTML pages.
 */
public class X10Utils implements X10Constants {

	/**
	 * Gets the selects of an X10 address.
	 * @param prefix Prefix of the input names
	 * @param housecode The current house code (A-P), or null
	 * @param devcode The current unit code (1-16), or null
	 * @return The selects named prefix + "housecode" and prefix + "devcode"
	 */
	public static Input[] getAddressSelect(String prefix, String housecode, String devcode) {
		Object[] hcs = new Object[16];
		Object[] dcs = new Object[16];
		for (int i = 0; i < 16; i++) {
			hcs[i] = String.valueOf((char) ('A' + i));
			dcs[i] = String.valueOf(i + 1);
		}
		Input[] addr = new Input[2];
		addr[0] = new Select(prefix + "housecode", false, new Object[] { housecode }, hcs);
		addr[1] = new Select(prefix + "devcode", false, new Object[] { devcode }, dcs);
		return addr;
	}

	/**
	 * Gets the label of an X10 command.
	 * @param commandCode The function code in decimal, or null
	 * @return The label, or "" for no or an unknown command
	 */
	public static String getCommandText(String commandCode) {
		for (int i = 0; i < X10_COMMANDS.length; i++) {
			String[] cmd = (String[]) X10_COMMANDS[i];
			if (cmd[0].equals(commandCode)) {
				return cmd[1];
			}
		}
		return "";
	}

}
