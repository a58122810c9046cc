/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves: only
 * the members that the gateway calls. The port work is done by RXTX (gnu.io).
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

/** One port of this machine, as RXTX finds it. */
public class CommPortIdentifier {

	private final gnu.io.CommPortIdentifier m_port;

	private CommPortIdentifier(gnu.io.CommPortIdentifier port) {
		m_port = port;
	}

	/** The ports that RXTX finds, each as a CommPortIdentifier. */
	public static Enumeration getPortIdentifiers() {
		Vector ports = new Vector();
		Enumeration found = gnu.io.CommPortIdentifier.getPortIdentifiers();
		while (found.hasMoreElements()) {
			ports.add(new CommPortIdentifier((gnu.io.CommPortIdentifier) found.nextElement()));
		}
		return ports.elements();
	}

	/** The port's name, e.g. /dev/ttyS0. */
	public String getName() {
		return m_port.getName();
	}
}
