/*
 * Runs one XAPServer for the whole class, whose first listener puts every received XAPMessage on a
 * blocking queue. Tests build lamp command messages, send them with writeMessage and read them
 * back in arrival order through next(). The server, queue and listener list are shared, so each
 * test must take every message it sends and leave no listener that blocks or drops messages for
 * later tests.
 */
package org.bradelor.utils.xap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bradelor.utils.xap.parser.XAPMessage;
import org.bradelor.utils.xap.parser.XAPMessageBlock;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends on the loopback broadcast address of the test xap.properties and receives on the
 * server's own port.
 */
public class XAPServerTest
{
	private static XAPServer server;
	private static LinkedBlockingQueue received = new LinkedBlockingQueue();

	@BeforeClass
	public static void startServer()
	{
		server = new XAPServer();
		// This listener stays registered for the whole class and is the only way tests observe
		// delivery.
		server.addListener(received::add);
		assertTrue(server.start());
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		assertTrue(server.stop());
		// Waits up to five seconds on each thread whose name starts with "XAPServer", so server
		// threads have ended before the port is checked.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().startsWith("XAPServer"))
			{
				t.join(5000);
			}
		}
		// Binding DEFAULT_PORT throws if the server still holds it, which fails the class when
		// stop() left its socket open.
		new DatagramSocket(XAPServer.DEFAULT_PORT).close();
	}

	private static XAPMessage message(String state)
	{
		// The state value is the only part that varies, so tests tell messages apart by it.
		XAPMessage msg = XAPBSC.getCommandMessageHeader("Acme.Lamp.Kitchen");
		XAPMessageBlock block = new XAPMessageBlock();
		block.setKeyword(XAPBSC.BLK_OUTPUT + ".1");
		block.addValue(XAPBSC.KEY_ID, "01");
		block.addValue(XAPBSC.KEY_STATE, state);
		block.addValue(XAPBSC.KEY_LEVEL, "50/100");
		block.addValue(XAPBSC.KEY_TEXT, "lamp on");
		msg.addXAPMessageBlock(block);
		return msg;
	}

	private static XAPMessage next() throws InterruptedException
	{
		// poll gives null after five seconds, which becomes an assertion failure instead of a
		// hang.
		XAPMessage msg = (XAPMessage)received.poll(5, TimeUnit.SECONDS);
		assertNotNull("no xAP message received", msg);
		return msg;
	}

	@Test
	public void sentMessageReachesListener() throws Exception
	{
		// from the test xap.properties beside XAPProperties
		assertEquals("127.255.255.255", XAPProperties.getBroadcastAddress());
		XAPMessage sent = message(XAPBSC.VAL_BINARY_ON);
		server.writeMessage(sent, null);

		XAPMessage got = next();
		assertEquals(sent.getHeaderValues(), got.getHeaderValues());
		assertEquals(sent, got);
		assertEquals("output.state.1", got.getXAPMessageBlock("output.state.1").getKeyword());
	}

	@Test
	public void listenersMayLeaveWhenCalled() throws Exception
	{
		// whatever the order, one of the two leaves while another listener is still to be called
		for (int i = 0; i < 2; i++)
		{
			server.addListener(new XAPListener()
			{
				public void notifyMessage(XAPMessage msg)
				{
					// Each listener removes itself while the server is notifying, so dispatch must
					// survive the listener list changing mid-loop.
					server.removeListener(this);
				}
			});
		}
		server.writeMessage(message(XAPBSC.VAL_BINARY_ON), null);
		server.writeMessage(message(XAPBSC.VAL_BINARY_OFF), null);

		// Both messages must still reach the queue listener despite those removals.
		assertEquals(XAPBSC.VAL_BINARY_ON, next().getXAPMessageBlock("output.state.1").getValue(XAPBSC.KEY_STATE));
		assertEquals(XAPBSC.VAL_BINARY_OFF, next().getXAPMessageBlock("output.state.1").getValue(XAPBSC.KEY_STATE));
	}

	@Test
	public void messagesArriveInOrder() throws Exception
	{
		// the listener keeps the dispatcher on the first message until the next two are queued
		Field field = XAPServer.class.getDeclaredField("m_messageList");
		field.setAccessible(true);
		final LinkedList queued = (LinkedList)field.get(server);
		XAPListener holder = msg -> {
			if (XAPBSC.VAL_BINARY_UNKNOWN.equals(msg.getXAPMessageBlock("output.state.1").getValue(XAPBSC.KEY_STATE)))
			{
				try
				{
					// At most 50 waits of 100 ms, about five seconds, so the test cannot stall
					// forever if fewer than two messages get queued.
					for (int i = 0; i < 50 && queued.size() < 2; i++)
					{
						queued.wait(100);
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		server.addListener(holder);
		server.writeMessage(message(XAPBSC.VAL_BINARY_UNKNOWN), null);
		server.writeMessage(message(XAPBSC.VAL_BINARY_ON), null);
		server.writeMessage(message(XAPBSC.VAL_BINARY_OFF), null);

		String[] states = { XAPBSC.VAL_BINARY_UNKNOWN, XAPBSC.VAL_BINARY_ON, XAPBSC.VAL_BINARY_OFF };
		for (int i = 0; i < states.length; i++)
		{
			// The order must stay UNKNOWN, ON, OFF even though ON and OFF were queued while
			// UNKNOWN was still held.
			assertEquals(states[i], next().getXAPMessageBlock("output.state.1").getValue(XAPBSC.KEY_STATE));
		}
		// Removed so no later UNKNOWN message is held up.
		server.removeListener(holder);
	}
}
