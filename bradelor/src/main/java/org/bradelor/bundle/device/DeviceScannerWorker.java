/*
 * Wraps a DeviceScanner as a Runnable so a single scan can run on its own thread, logging the
 * scanner's device type name before and after the blocking doScan call.
 */
package org.bradelor.bundle.device;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeviceScannerWorker
	implements Runnable
{

	private static Log m_logger = LogFactory.getLog(DeviceScannerWorker.class);

	private DeviceScanner m_scanner = null;

	public DeviceScannerWorker(DeviceScanner scanner)
	{
		m_scanner = scanner;
	}

	public void run()
	{

		m_logger.info("Starting device scanning for device type: " + m_scanner.getDeviceTypeName());

		m_scanner.doScan();

		m_logger.info("Finished scanning for device type: " + m_scanner.getDeviceTypeName());

	}

}
