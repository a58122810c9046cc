package org.bradelor.bundle.device;

/**
 * Implementations are OSGi services. DeviceManager runs doScan on a daemon thread when one
 * registers, and again on each deviceScan call.
 */
public interface DeviceScanner
{
	/**
	 * returns the name of the type of device which the scanner uses.
	 * e.g. X10, Hills, DMX.
	 * 
	 * @return the name of the device type being scanned for
	 */
	public String getDeviceTypeName();
	/**
	 * Do whatever you need to do to scan your devices
	 * and add them if you need to.
	 */
	public void doScan();
}
