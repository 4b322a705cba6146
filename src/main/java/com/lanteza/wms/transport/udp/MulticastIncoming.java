/*
 * Tracks incoming multicast bindings for a virtual host. bind creates one MulticastListener thread
 * per address and port, wraps it in a connection and starts it; unbind removes the connection and
 * tells its listener to leave the group and stop. The connection list and the count share one
 * lock, and init must run before bind so that the executor handed to each listener is set.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	private int maxConnections = -1;
    private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
    private Object lock = new Object();
    private Executor executor = null;
    private long connectionCount = 0;
    
    public MulticastIncoming()
    {
    	
    }
	
	/**
	 * Takes the executor from the host's transport thread pool, and bind then hands it to every
	 * listener.
	 */
	public void init(int connectors, IVHost vhost)
	{
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port)
	{	
		MulticastIncomingConnection connection = null;
		
    	try 
    	{
    		synchronized(lock)
    		{
    			// The listener gets its parameters and is recorded before it starts, because its
    			// run method reads them as soon as the thread begins. It runs as a daemon, so it
    			// does not keep the JVM alive.
    			MulticastListener listener = new MulticastListener();
    			listener.bind(config, executor, messageHandler, address, port);
        		connection = new MulticastIncomingConnection(this, listener);
        		connections.add(connection);
        		connectionCount++;
    			listener.setDaemon(true);
    			listener.setPriority(Thread.MAX_PRIORITY);
    			listener.start();
    		}
    		
    	} 
    	catch (Exception e) 
    	{
    		// Failures are logged, and the method returns whatever connection was built, which is
    		// null when the failure came before it.
    		WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(29 * 21, ""), e);
		}
    	
    	return connection;
	}
	
	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection found = null;
		
    	try 
    	{
    		synchronized(lock)
    		{	
    			// Only connections held by this instance are removed, so a repeated or foreign
    			// unbind changes nothing. The listener is then stopped under the connection's own
    			// monitor, after the list lock is released.
    			if (connection instanceof MulticastIncomingConnection && connections.contains(connection))
    			{
    				found = (MulticastIncomingConnection)connection;
    				connectionCount--;
    				connections.remove(found);
    			}
    		}
    		
    		if (found != null)
    		{
    			synchronized (found)
    			{
        			found.isOpen = false;
        			found.listener.unbind();
    			}
    		}
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.indexOf("", 373 / 121), e);
		}
	}
	
	@Override
	public long getConnectionCount()
	{
		long res = 0;
		synchronized(lock)
		{
			res = connectionCount;
		}

		return res;
	}

}
