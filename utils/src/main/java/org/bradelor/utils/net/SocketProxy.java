package org.bradelor.utils.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for proxying Sockets to a different socket It uses NIO so that a hangup/failure on one
 * connection doesn't block others
 * 
 * Data read on either side is queued and forwarded to the other side.
 */
public class SocketProxy implements Runnable
{

    private static final Log	m_logger     = LogFactory.getLog(SocketProxy.class);

    protected int			 m_localport  = -1;

    private int				 m_destport   = -1;

    private String			 m_desthost   = null;
    
    private Selector 			m_selector = null;

    /**
     * Queued behind the buffers for a channel whose pair has gone: the channel is closed when
     * doWrite reaches it.
     */
    private static final ByteBuffer CLOSE = ByteBuffer.allocate(0);

    /**
     * Constructor - protected as it should be subclassed if used
     */
    protected SocketProxy()
    {
    }

    /**
     * Constructor
     * 
     * @param localport
     * @param desthost
     * @param destport
     */
    public SocketProxy(int localport, String desthost, int destport)
    {
        m_localport = localport;
        m_desthost = desthost;
        m_destport = destport;
        // The listener thread starts inside the constructor. The fields are assigned first, and
        // Thread.start makes those writes visible to run().
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Setup a server socket channel to listen for new connections
     */
    public void run()
    {
        try
        {
        	ServerSocketChannel ssc = ServerSocketChannel.open();
            // A channel must be non-blocking before it can be registered with a selector; register
            // throws IllegalBlockingModeException otherwise.
            ssc.configureBlocking(false);
            ServerSocket ss = ssc.socket();
            InetSocketAddress isa =
                new InetSocketAddress(m_localport);
            ss.bind(isa);
            
            m_selector = Selector.open(); 
            ssc.register(m_selector, SelectionKey.OP_ACCEPT);

            m_logger.debug("Listening on port " + m_localport); 
            
            while (true) {
            	// select blocks until at least one registered channel is ready. It can still
            	// return 0, for example after a wakeup, which the check below skips.
            	int num = m_selector.select();
            
            	// If we don't have any activity, loop around and wait again
            	if (num == 0)
            		continue;
           	
            	// Get the keys corresponding to the activity
            	// 	that has been detected, and process them
            	// 	one by one
            	Set keys = m_selector.selectedKeys();
            	Iterator it = keys.iterator();
            	while (it.hasNext())
            	{
            		// Get a key representing one of bits of I/O
            		//	activity
            		SelectionKey key = (SelectionKey)it.next();
            		
            		// What kind of activity is it?
            		if (key.isAcceptable())
            		{
            			// Only the server channel is registered for OP_ACCEPT, so an acceptable
            			// key always belongs to ss.
            			doAccept(ss);
            		}
            		else
            		if (key.isReadable())
            		{
            			// A key that is both readable and writable is handled only as a read on
            			// this pass. Its write interest stays set, so the write runs on a later
            			// select.
            			doRead(key);
            		}
            		else
            		if (key.isWritable())
            		{
            			doWrite(key);
            		}
            	}
            	
            	// We remove the selected keys, because we've dealt
            	//	with them.
            	keys.clear();
            }
        }
        catch (IOException ie)
        {
            System.err.println(ie);
        }
    }

    /**
     * Finish writing
     * @param key
     * @throws IOException
     */
    private void doWrite(SelectionKey key) throws IOException
    {
    	Object obj = key.attachment();
        // Every key registered for OP_WRITE already carries a SocketHolder, because processInput
        // attaches holders to both channels of a pair before enabling writes.
        if (SocketHolder.class.isAssignableFrom(obj.getClass()))
        {
            // got a socket to use
            SocketHolder holder = (SocketHolder)obj;
            // One queued buffer is taken per writable event. Interest falls back to read-only only
            // once the queue is empty.
            ByteBuffer buff = holder.getNextWriteBuff();
            if (buff == CLOSE)
            {
            	// what was queued before it is written: close as doRead does at end of stream
            	closeChannel(key);
            	return;
            }
            if (buff == null)
            {
            	// remove write ops
            	key.interestOps(SelectionKey.OP_READ);
            }
            if ((buff != null) && ( buff.hasRemaining())) 
            {
            	SocketChannel sc = (SocketChannel)key.channel();
            	// A non-blocking write may send only part of the buffer; writeCount is the number
            	// of bytes actually sent, and the rest goes back to the front of the queue.
            	int writeCount;
            	try
            	{
            		writeCount = sc.write(buff);
            	}
            	catch (IOException ie)
            	{
            		// the peer has gone: drop this channel and its pair as doRead does
            		closeChannel(key);
            		closePair(key);
            		return;
            	}
            	m_logger.info("Delay write: " + writeCount);
            	if (buff.hasRemaining())
            	{
            		holder.returnWriteBuffer(buff);
            	}
            }
        }
    }

    /**
     * Start reading in data from key
     * @param key
     */
    private void doRead(SelectionKey key)
    {
        SocketChannel sc = null;

        try
        {
    		// It's incoming data on a connection, so
    		//	process it
            sc = (SocketChannel) key.channel();

            // processInput returns false on end of stream. This side's socket is then closed, the
            // key cancelled first so the selector drops it, and the paired channel is closed once
            // what is queued for it is written.
            boolean ok = processInput(sc, key, m_selector);

            // If the connection is dead, then remove it
            //	from the selector and close it
            if (!ok) {
                key.cancel();

                Socket s = null;
                try
                {
                    s = sc.socket();
                    s.close();
                }
                catch (IOException ie)
                {
                    m_logger.fatal("Error closing socket " + s, ie);
                }
                closePair(key);
            }

        }
        catch (IOException ie)
        {
            // On exception, remove this channel from the
            //	selector
            key.cancel();

            try
            {
                // sc is assigned before any call that can throw IOException, so it is set here.
                sc.close();
            }
            catch (IOException ie2)
            {
                m_logger.fatal("Failed to close socket", ie2);
            }
            closePair(key);
        }
    
    }

    /**
     * Cancels key and closes its channel.
     * @param key
     */
    private void closeChannel(SelectionKey key)
    {
        key.cancel();
        try
        {
            key.channel().close();
        }
        catch (IOException ie)
        {
            m_logger.fatal("Failed to close socket", ie);
        }
    }

    /**
     * Closes the channel paired with key's channel once the buffers queued for it are written.
     * @param key
     */
    private void closePair(SelectionKey key)
    {
        SocketHolder holder = (SocketHolder)key.attachment();
        SelectionKey pairkey = (holder == null) ? null : holder.getChan().keyFor(m_selector);
        if ((pairkey != null) && pairkey.isValid())
        {
            ((SocketHolder)pairkey.attachment()).addWriteBuffer(CLOSE);
            pairkey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
        }
    }

    /**
     * Accept a connection and make it non-blocking
     * @param ss
     * @throws IOException
     * @throws SocketException
     * @throws ClosedChannelException
     */
    private void doAccept(ServerSocket ss)
        throws IOException, SocketException, ClosedChannelException
    {
        // It's an incoming connection.  Register this socket with
        //	the Selector so we can listen for input on it
        // The channel's own accept. Through the socket, a non-blocking channel with no
        // connection waiting throws IllegalBlockingModeException; here it gives null.
        SocketChannel sc = ss.getChannel().accept();
        if (sc == null)
        {
            return;
        }

        // Make sure to make it non-blocking, so we can use a selector
        //	on it.
        // Must be non-blocking before the register call below.
        sc.configureBlocking(false);
        // The send buffer size is only a hint to the operating system.
        sc.socket().setSendBufferSize(32768);

        // Register it with the selector, for reading
        sc.register(m_selector, SelectionKey.OP_READ);
    }

    /**
     * Read available data from a channel and queue it for writing on the paired channel,
     * opening the connection to the destination on first use.
     * 
     * @param in
     * @param key
     * @param selector
     * @return false when the channel has reached end of stream
     * @throws IOException
     */
    private boolean processInput(SocketChannel in, SelectionKey key, Selector selector) throws IOException
    {
        Object att = key.attachment();
        SocketChannel out = null;
        SocketHolder theHolder = null;
        // A null attachment marks the first read on a freshly accepted client channel, and that is
        // where the destination connection is opened. SocketChannel.open with an address connects
        // in blocking mode, so the selector thread waits for that connect.
        if (att == null)
        {
            // first time, we need to create a new output stream
            out = SocketChannel.open(new InetSocketAddress(m_desthost, m_destport));
            out.configureBlocking(false);
            // attach the outgoing channel to this one so it can be
            // cancelled with this one when
            // we're finished
            theHolder = new SocketHolder(out, false);
            key.attach(theHolder);
            // Register it with the selector, for reading
            SelectionKey retkey = out.register(selector, SelectionKey.OP_READ);
            // register response to go back
            SocketHolder holder = new SocketHolder(in, true);
            retkey.attach(holder);
        } else
        {
            if (SocketHolder.class.isAssignableFrom(att.getClass()))
            {
                // got a socket to use
                theHolder = (SocketHolder) att;
                out = theHolder.getChan();
            } 
        }

        // A new buffer is allocated for each read because the buffer is handed to the peer's write
        // queue and must not be reused. One read takes at most 32678 bytes.
        ByteBuffer buff = ByteBuffer.allocate(32678);
        int readCount = in.read(buff);
        // theHolder describes the peer, so isIn() is true when the channel being read is the
        // destination side.
        if (theHolder.isIn())
        {
            m_logger.info("Read from server: " + readCount);
        } else
        {
            m_logger.info("Read from client: " + readCount);
        }
        

        // -1 means end of stream. A read of 0 bytes still goes on and queues an empty buffer.
        if (readCount == -1)
        {
            // the channel has reached end of stream and should be closed
            return false;
        }
        // flip sets limit to the bytes read and position to 0, so the write sends exactly what was
        // read.
        buff.flip();

        SelectionKey outkey = out.keyFor(selector);
        if ((outkey == null) || !outkey.isValid())
        {
            // the paired channel is closed: what was read has nowhere to go
            return true;
        }
        SocketHolder outholder = (SocketHolder)outkey.attachment();
        
        outholder.addWriteBuffer(buff);
        // Turning on OP_WRITE for the peer lets doWrite drain its queue, while read interest is
        // kept so the peer can still send.
        outkey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
        
        return true;
    }
    
    
    /**
     * Key attachment holding the paired channel, its direction and the buffers
     * waiting to be written.
     */
    private class SocketHolder
    {
        private SocketChannel m_chan = null;
        private boolean m_in = false;
        /**
         * A FIFO queue: addWriteBuffer appends, getNextWriteBuff removes from the front and
         * returnWriteBuffer puts a partly written buffer back there. All three lock the list.
         */
        private List m_writeBuffs = null;
        
        public SocketHolder(SocketChannel chan, boolean in)
        {
            m_chan = chan;
            m_in = in;
            m_writeBuffs = new ArrayList();
        }

        /**
         * @return Returns the chan.
         */
        public SocketChannel getChan()
        {
            return m_chan;
        }

        /**
         * @param chan The chan to set.
         */
        public void setChan(SocketChannel chan)
        {
            m_chan = chan;
        }

        /**
         * @return Returns the in.
         */
        public boolean isIn()
        {
            return m_in;
        }

        /**
         * @param in The in to set.
         */
        public void setIn(boolean in)
        {
            m_in = in;
        }
        
        public void addWriteBuffer(ByteBuffer buff)
        {
            synchronized(m_writeBuffs)
            {
                m_writeBuffs.add(buff);            
            }
        }
        
        public void returnWriteBuffer(ByteBuffer buff)
        {
            synchronized(m_writeBuffs)
            {
                m_writeBuffs.add(0, buff);
            }
        }

        public ByteBuffer getNextWriteBuff()
        {
            synchronized(m_writeBuffs)
            {
                if (m_writeBuffs.size() > 0)
                {
                    return (ByteBuffer) m_writeBuffs.remove(0);
                }
                return null;
            }
        }
        
        
    }

    /**
     * Setup a proxy to do some debugging of a host
     * 
     * @param args
     */
    public static void main(String args[]) throws Exception
    {
        // Listens on local port 8991 and forwards every connection to localhost:9010.
        new SocketProxy(8991, "localhost", 9010);
    }
 
}
