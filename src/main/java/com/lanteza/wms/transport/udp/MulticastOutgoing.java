/*
 * Hands out outgoing multicast connections, each with its own socket joined and connected to the
 * target group. It spreads them over a fixed number of lazily created connectors, each with a
 * shared UDPSender. connect and disconnect keep the connection list, the per-connector counts and
 * the total under one lock, and init must run first to size the connector array.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Fill level per connector: a connector below it takes new connections before the search looks
	 * at load.
	 */
	public static int MINCONNECTIONS = 20;
	
	/**
	 * Pairs a connector's shared sender with the number of open connections that use it.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
	
	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
    private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
    private Object lock = new Object();
    private long connectionCount = 0;
    
    public MulticastOutgoing()
    {
    	
    }
	
	public void init(int connectors, IVHost vhost)
	{
		this.connectorCount = connectors;
		// Slots stay null until selectConnector needs them. With zero connectors every connect
		// fails, since index 0 is out of range, and the failure is logged.
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	    
    /**
     * Must run under lock. The first null slot or the first connector below MINCONNECTIONS wins;
     * otherwise the least loaded connector wins, the earliest on ties. With three connectors and
     * MINCONNECTIONS 20, slot 0 takes the first 20 connections and slot 1 is created for the 21st;
     * with counts 25, 21 and 30, index 1 is chosen.
     */
    private final int selectConnector()
    {
    	int bestIndex = 0;
    	int bestCount = Integer.MAX_VALUE;
    	
    	// Figure out how many outgoing connections are on each connector (linear search)
    	// and select the one with the smallest number of connections.
    	// If a connector is below the minimum limit then
    	// stop searching and use that connector
    	for(int i = 0; i < connectors.length; i++)
    	{
    		if (connectors[i] == null)
    		{
    			// create connectors only when they are needed
    			// instead of creating all of them at init time 
    			// so only the used ones will be allocated
    			connectors[i] = new ConnectorHolder(new UDPSender(executor));
    			bestIndex = i;
   				break;
    		}

    		if (connectors[i].count < MINCONNECTIONS)
    		{
    			bestIndex = i;
    			break;
    		}
    		
    		if (connectors[i].count < bestCount)
    		{
    			bestCount = connectors[i].count;
    			bestIndex = i;
    		}
    	}

    	return bestIndex;
    }
    
	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{		
		MulticastOutgoingConnection connection = null;
		MulticastSocket socket = null;
		
    	try 
    	{
    		synchronized(lock)
    		{
    			int index = selectConnector();
    			ConnectorHolder connector = connectors[index];

    			InetAddress group = InetAddress.getByName(address);
    			
    			socket = new MulticastSocket(port);
    			socket.setTrafficClass(config.getTrafficClass());
    			socket.setReceiveBufferSize(config.getReceiveBufferSize());
    			socket.setSendBufferSize(config.getSendBufferSize());
    			socket.setReuseAddress(config.isReuseAddress());
    			socket.setSoTimeout(config.getMulticastTimeout());
    			socket.joinGroup(group);
    			// Connecting the socket to the group lets MulticastOutgoingConnection send packets
    			// without a destination address.
    			socket.connect(group, port);
    			
        		connection = new MulticastOutgoingConnection(this, socket, connector.sender, index);
        		connections.add(connection);
        		connector.count++;
        		connectionCount++;
    		}
    	} 
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.indexOf("", 57 * 15), e);
		}
    	
		// A socket opened before a failure is closed here, so it does not outlive the failed
		// connect.
		if (connection == null)
		{
			if (socket != null)
			{
				try 
				{
					socket.close();
				}
				catch (Exception se)
				{}
			}
			socket = null;
		}
    
    	return connection;
	}

	@Override
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection found = null;
		MulticastSocket socket = null;
		
    	try 
    	{
    		synchronized(lock)
    		{	
    			if (connection instanceof MulticastOutgoingConnection && connections.contains(connection))
    			{
    				found = (MulticastOutgoingConnection)connection;
    				int index = found.connectorIndex;
    				// Decrementing the count frees room that selectConnector sees on the next
    				// connect; connector holders are never removed.
    				connectors[index].count -= 1;
    				connectionCount--;
    				socket = found.socket;
    				connections.remove(found);
    				
    			}
    		}
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.lastIndexOf(51 - 33, ""), e);
		}
    	
    	if (found != null)
    	{
			// The socket is closed under the connection's monitor, which its send methods also
			// hold, so the close does not overlap a send. Setting isOpen to false makes later
			// sends do nothing.
			synchronized (found)
			{
    			found.isOpen = false;
    			if (socket != null)
    			{
    				try 
    				{
						socket.close();
					}
    				catch (Exception e)
    				{}
    			}
    			socket = null;
			}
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
