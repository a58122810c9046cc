/*
 * Receives xAP messages as UDP datagrams on a fixed port, parses them and passes each one to the
 * registered listeners. It also sends messages as datagrams to a broadcast address. start opens
 * and binds the channel, then starts two threads. run reads and parses datagrams and appends the
 * results to m_messageList, and the dispatcher takes them off that list and calls every listener.
 * The list's monitor both guards it and wakes the dispatcher, and stop clears m_start, which ends
 * both loops.
 */
package org.bradelor.utils.xap;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.utils.xap.parser.ParseException;
import org.bradelor.utils.xap.parser.XAPMessage;
import org.bradelor.utils.xap.parser.XAPMessageParser;

/**
 * Opens a datagram channel and starts listening for xAP messages.
 */
public class XAPServer implements Runnable
{
	private static final Log m_logger = LogFactory.getLog(XAPServer.class);
	
	public static final int DEFAULT_PORT = 3639;

	/**
	 * One datagram is read into a buffer of this size, and receive drops any bytes of a longer
	 * datagram beyond it.
	 */
	private static final int READ_BUFFER_SIZE = 4096;
	
	protected DatagramChannel m_channel = null;
	protected XAPMessageParser m_parser = null;
	protected XAPServerDispatcher m_dispatcher = null;
	
	private Set m_listeners = null;
	/**
	 * Queue of parsed messages waiting for the dispatcher; every access is made while holding its
	 * monitor.
	 */
	private LinkedList m_messageList = null;
	private boolean m_start = false;

	public static void main(String[] args)
	{
		XAPServer server = new XAPServer();
		server.start();
	}
	
	public XAPServer()
	{
		m_listeners = new CopyOnWriteArraySet();
		m_messageList = new LinkedList();
	}
	
	public boolean start()
	{
		try
		{
			m_channel = DatagramChannel.open();
			m_channel.socket().setBroadcast(true);
			m_channel.socket().bind(new InetSocketAddress(DEFAULT_PORT));
			m_channel.configureBlocking(false);
			
			// Set before either thread starts, because both loops test it on entry and would exit
			// at once otherwise.
			m_start = true;
			
			Thread serverThread = new Thread(this, "XAPServer");
			serverThread.start();
			
			m_dispatcher = new XAPServerDispatcher();
			Thread dispatcherThread = new Thread(m_dispatcher, "XAPServer - Dispatcher");
			dispatcherThread.start();
			
			return true;
		}
		catch (IOException e)
		{
			m_logger.fatal("Failed to open socket for server", e);
			return false;
		}
	}

	public boolean stop()
	{
		// Cleared first so that the dispatcher, once woken below, leaves its loop instead of
		// waiting again; run notices it within about one select timeout.
		m_start = false;
		
		try
		{
			synchronized(m_messageList)
			{
				m_messageList.notifyAll();
			}
			m_channel.close();
			return true;
		}
		catch (IOException e)
		{
			m_logger.fatal("Failed to close channel", e);
			return false;
		}
	}
	
	public void addListener(XAPListener listener)
	{
		m_listeners.add(listener);
	}
	
	public void removeListener(XAPListener listener)
	{
		m_listeners.remove(listener);
	}
	
	public void writeMessage(XAPMessage message, String bcast)
	{
		writeMessage(message.toString(), bcast);
	}
	
	public void writeMessage(String msg, String bcast)
	{
		ByteBuffer buf = ByteBuffer.wrap(msg.getBytes());
		try
		{
			if(bcast == null){
				// With no address given, the one from XAPProperties is used; if that is null too,
				// nothing is sent and the failure is only logged.
				bcast = XAPProperties.getBroadcastAddress();
			}
			if(bcast != null)
			{
				m_channel.send(buf, new InetSocketAddress(bcast, DEFAULT_PORT));
			}
			else
			{
				m_logger.fatal("Message not sent. No broadcast address found.");
			}
		}
		catch (IOException e)
		{
			m_logger.fatal("Failed to write xAP message", e);
		}
	}
	
	public void run()
	{
		m_logger.debug("Start accepting xAP messages");
		final Selector udpSelector;
		
		try
		{
			udpSelector = Selector.open();
			// Registration needs the non-blocking mode set in start.
			m_channel.register(udpSelector, SelectionKey.OP_READ);
		}
		catch (Exception e)
		{
			m_logger.fatal("Failed to open selector on xAP datagram socket", e);
			return;
		}
		
		while (m_start && m_channel.isOpen() && udpSelector.isOpen())
		{
			try
			{
				udpSelector.select(1000);
				
				Charset ascii = Charset.forName("US-ASCII");
				CharsetDecoder decoder = ascii.newDecoder();
				
				ByteBuffer buffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
				CharBuffer charBuffer = CharBuffer.allocate(READ_BUFFER_SIZE);
				
				Set readyKeys = udpSelector.selectedKeys();
				Iterator readyIter = readyKeys.iterator();
				
				while (readyIter.hasNext())
				{
					SelectionKey key = (SelectionKey)readyIter.next();
					if (key.isReadable())
					{
						// The selector never removes keys from its selected set itself, so without
						// this the same key would be reported again on the next pass.
						readyIter.remove();
						
						DatagramChannel readyChannel = (DatagramChannel)key.channel();
						StringBuffer strBuffer = new StringBuffer();
						readyChannel.receive(buffer);
					
							// receive left the position after the last byte read, and flip makes
							// the limit the datagram length so only those bytes are decoded; both
							// buffers are cleared afterwards for the next key.
							buffer.flip();
							decoder.decode(buffer, charBuffer, false);
							charBuffer.flip();
							strBuffer.append(charBuffer.toString());
							buffer.clear();
							charBuffer.clear();
						
						m_logger.debug(strBuffer.toString());
						// Each datagram gets a new parser, so a ParseException in one message is
						// logged and the loop goes on with the next.
						m_parser = new XAPMessageParser(new StringReader(strBuffer.toString()));
						
						try
						{
							XAPMessage msg = m_parser.getMessage();
							if(msg != null){
								synchronized (m_messageList)
								{
									m_logger.debug(new StringBuffer("Got Message From Vendor: ").append(
											msg.getVendor()).append(" Device: ").append(
											msg.getDevice()).append(" class: ").append(
											msg.getMessageClass()).append(" type: ").append(
											msg.getMessageType()).toString());
									// addLast here and removeFirst in the dispatcher keep the
									// messages in the order they arrived.
									m_messageList.addLast(msg);
									m_messageList.notifyAll();
								}
							}
						}
						catch (ParseException e)
						{
							m_logger.fatal("Failed to parse xAP message", e);
						}
					}
				}
			}
			catch (IOException e)
			{
				m_logger.fatal("Failed while accepting xAP messages", e);
			}
		}
		
		try
		{
			udpSelector.close();
		}
		catch (IOException e)
		{
			m_logger.fatal("Failed to close xAP datagram socket", e);
		}
		m_logger.debug("Stopped accepting xAP messages");
	}

	/**
	 * Runnable to process messages recieved by xAP server.
	 */
	private class XAPServerDispatcher implements Runnable
	{
		XAPServerDispatcher()
		{
		}
		/**
		 * Handles at most one message per pass while holding the list monitor, so the receive
		 * thread cannot enqueue while listeners run; a Throwable from one listener is logged and
		 * the rest are still called.
		 */
		public void run()
		{
			while (m_start)
			{
				synchronized (m_messageList)
				{
					if(m_messageList.size()>0)
					{
						XAPMessage xms = (XAPMessage)m_messageList.removeFirst();
						// m_listeners is a copy-on-write set: listeners are called in the order they
						// were added, a listener added twice is called once, and one added or
						// removed meanwhile leaves this pass's listeners as they were.
						for (Iterator iter = m_listeners.iterator(); iter.hasNext();)
						{
							XAPListener listener = (XAPListener)iter.next();
							try
							{
								listener.notifyMessage(xms);
							}
							catch (Throwable t)
							{
								m_logger.fatal("Failed to send xAP message to listener", t);
							}
						}
					}
					
					// Waits only when the list is empty; the wait ends on notifyAll from run or
					// stop, or after ten seconds, and then m_start is checked again.
					if(m_messageList.size()==0){
						try{
							m_messageList.wait(10000);
						}catch(InterruptedException ie){}
					}
				}
			}
		}
	}
	
	
}
