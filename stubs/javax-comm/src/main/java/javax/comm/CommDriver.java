/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves: only
 * the members that the gateway calls. The port work is done by RXTX (gnu.io).
 */
package javax.comm;

/** A serial port driver that is loaded by name and then initialised. */
public interface CommDriver {

	/** Makes the driver's ports known. */
	void initialize();
}
