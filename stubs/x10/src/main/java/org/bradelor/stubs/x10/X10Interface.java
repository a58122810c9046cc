/*
 * Stand-in for the X10 power-line interface (and its driver), which this machine lacks.
 * Instead of hearing X10 messages on the power line it reads them as text lines from a local TCP
 * port (127.0.0.1 only), one message a line:
 *     <house code A-P> <unit code 1-16> <X10 function code>      e.g. "A 5 2" (A5 On)
 * Function codes: 0 All Units Off, 1 All Lights On, 2 On, 3 Off, 4 Dim, 5 Bright,
 * 6 All Lights Off (0, 1 and 6 carry no unit address: any unit code will do).
 * Each message is fired as an X10Event through X10EventProducer, as the interface would, and
 * answered with "OK <message>" or "ERROR <reason>". It also offers the X10 dusk/dawn sensor
 * device (X10LightDetectorDriver) and keeps the sensors' state: On (2) at dusk, Off (3) at dawn.
 */
package org.bradelor.stubs.x10;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.device.DeviceEventListener;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.device.event.DeviceEvent;
import org.bradelor.driverinterfaces.BinaryCommonDriver;
import org.bradelor.driverinterfaces.LightDetectorDriver;
import org.bradelor.drivers.x10.X10Event;
import org.bradelor.drivers.x10.X10EventProducer;
import org.bradelor.drivers.x10.X10Utils;
import org.bradelor.statemanager.StateManager;
import org.osgi.framework.BundleContext;
import org.osgi.service.device.Driver;

public class X10Interface implements Runnable, DeviceEventListener {

	private static final Log m_logger = LogFactory.getLog(X10Interface.class);

	private ServerSocket m_server;

	/**
	 * Registers the dusk/dawn sensor driver and its helper, listens to the X10 events for the
	 * sensors' state and starts reading messages from 127.0.0.1:port.
	 */
	public X10Interface(BundleContext context, int port) {
		String[] ifaces = { X10LightDetectorDriver.class.getName(), Driver.class.getName() };
		context.registerService(ifaces, new X10LightDetectorDriver(), null);
		context.registerService(X10LightDetectorDriverHTML.class.getName(),
			new X10LightDetectorDriverHTML(), null);
		X10EventProducer.getInstance().addListener(this);
		try {
			m_server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(this, "X10 interface stand-in");
			t.setDaemon(true);
			t.start();
			m_logger.info("X10 interface stand-in reading messages on 127.0.0.1:" + port);
		} catch (IOException e) {
			m_logger.error("X10 interface stand-in cannot listen on 127.0.0.1:" + port + ": " + e.getMessage());
		}
	}

	/** Stops reading messages and listening to X10 events. */
	public void close() {
		X10EventProducer.getInstance().removeListener(this);
		try {
			if (m_server != null) {
				m_server.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	/** Accepts connections, one reader thread each. */
	public void run() {
		while (!m_server.isClosed()) {
			try {
				final Socket s = m_server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						read(s);
					}
				}, "X10 interface stand-in connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void read(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					out.println(receive(line));
				}
			}
			s.close();
		} catch (IOException e) {
			m_logger.warn("X10 interface stand-in connection failed", e);
		}
	}

	/**
	 * Fires one message, "A 5 2", through X10EventProducer.
	 * @return "OK ..." or "ERROR ..." as the answer to the sender
	 */
	public String receive(String line) {
		String[] parts = line.trim().split("\\s+");
		try {
			if (parts.length != 3 || parts[0].length() != 1) {
				return "ERROR expected <house code A-P> <unit code 1-16> <function code 0-15>";
			}
			char hc = Character.toUpperCase(parts[0].charAt(0));
			int dc = Integer.parseInt(parts[1]);
			byte cmd = Byte.parseByte(parts[2]);
			if (hc < 'A' || hc > 'P' || dc < 1 || dc > 16 || cmd < 0 || cmd > 15) {
				return "ERROR out of range: house code A-P, unit code 1-16, function code 0-15";
			}
			X10EventProducer.getInstance().fireEvent(new X10Event(hc, dc, cmd));
			String done = "" + hc + dc + " " + cmd + " " + X10Utils.getCommandText(parts[2]);
			m_logger.info("X10 interface stand-in fired " + done);
			return "OK " + done;
		} catch (NumberFormatException e) {
			return "ERROR not a number: " + line;
		}
	}

	/**
	 * Keeps the state of the dusk/dawn sensors at the event's address: On at dusk (2), Off at
	 * dawn (3).
	 */
	public void fireDeviceEvent(DeviceEvent de) {
		if (!(de.getSource() instanceof X10Event)) {
			return;
		}
		X10Event ev = (X10Event) de.getSource();
		if (ev.getCommand() != 2 && ev.getCommand() != 3) {
			return;
		}
		List sensors = DeviceManager.getInstance().getDeviceInstancesByType(
			LightDetectorDriver.class.getName());
		Iterator iter = sensors != null ? sensors.iterator() : Collections.EMPTY_LIST.iterator();
		while (iter.hasNext()) {
			DeviceInstance inst = (DeviceInstance) iter.next();
			if (String.valueOf(ev.getHousecode()).equals(inst.getProperty(X10LightDetectorDriver.PARAM_HOUSECODE))
			&&  String.valueOf(ev.getDevicecode()).equals(inst.getProperty(X10LightDetectorDriver.PARAM_DEVCODE))) {
				StateManager.getInstance().setState(inst.getId(),
					ev.getCommand() == 2 ? BinaryCommonDriver.ON : BinaryCommonDriver.OFF, true);
			}
		}
	}

}
