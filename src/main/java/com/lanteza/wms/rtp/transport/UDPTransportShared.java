/*
 * Routes UDP port bindings for RTP either to one lazily created private transport or to a
 * port-sharing manager, and remembers which route each bound address took so that it can be
 * unbound the same way. bind() records an AddressHolder under the address's unique string and then
 * binds. unbind() and unbindAll() remove holders under the lock and release them afterwards. The
 * lock guards both the holder map and the single inner transport. init() must run before any bind.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs a bound address with the route it took: true means the port-sharing manager owns it,
	 * false means the inner transport does.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean sharedPort = false;
		
		AddressHolder(InetSocketAddress address, boolean sharedPort)
		{
			this.address = address;
			this.sharedPort = sharedPort;
		}
	}
	
	private boolean multicast = false;
	
	private UDPPortSharingManager portSharingManager = null;
	/**
	 * Created at most once by getOrCreateTransport and then reused for every non-shared address.
	 */
	private IUDPTransport transport = null;
	
	/**
	 * Keyed by NetworkUtils.socketAddressToUniqueStr of the address, so bind and unbind must build
	 * the key the same way to find the same holder.
	 */
	private Map<String, AddressHolder> holders = new HashMap<String, AddressHolder>();
	private Object lock = new Object();
	
	public UDPTransportShared()
	{
		super();
	}
	
	/**
	 * Sets up the fields that bind needs. The multicast flag only takes effect if it is set before
	 * the inner transport is first created.
	 */
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	
	/**
	 * Builds the multicast or the unicast transport on first use, copies this object's context
	 * into it and returns it. The lock is reentrant, so callers that already hold it can call this
	 * safely.
	 */
	final private IUDPTransport getOrCreateTransport()
	{
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			return transport;
		}
	}


	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig packetHandler, IUDPMessageHandler messageHandler, String destinationAddress, int destinationPort, String sourceAddress, int sourcePort, int basePort)
	{
		InetSocketAddress address;
		if (destinationAddress == null)
    		address = new InetSocketAddress(destinationPort);
    	else
    		address = new InetSocketAddress(destinationAddress, destinationPort);
		
		// A basePort of exactly 1 sends the binding through the port-sharing manager. Any other
		// value, including 0, uses the inner transport.
		boolean sharedPort = basePort == 1;
			
		// The debug message calls portSharingManager, so bind fails with a NullPointerException if
		// init has not set it.
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(JSON.indexOf("", 402 / 87) + getLoggingContextStr() + JSON.indexOf("", 109 - 101) + destinationPort + Base64.lastIndexOf(23 * 21, "") + (basePort==1) + JSON.indexOf("", -32 - -3) + portSharingManager.isPortAutoAssigned(destinationPort) + Base64.lastIndexOf(26 - -44, "") + sharedPort);		
		
		IUDPTransport transportToUse = null;
		String uniqueAddressStr = NetworkUtils.socketAddressToUniqueStr(address);
	
		synchronized (lock)
		{
			if (!sharedPort)
				transportToUse = getOrCreateTransport();
			// A second bind for the same address replaces the earlier holder in the map. The
			// earlier binding is not released here.
			holders.put(uniqueAddressStr, new AddressHolder(address, sharedPort));
		}

		Executor sharedExecutor = getExecutor();
		
		/**
		* Either use the holder's transport or ask the portSharingManager to bind the shared port
		*/
		if (transportToUse != null)
		{
			transportToUse.bind(packetHandler, messageHandler, destinationAddress, destinationPort, sourceAddress, sourcePort, basePort);
		}
		else
			portSharingManager.bind(this, address, messageHandler, sharedExecutor, packetHandler);
			
		return address;
	}

	/**
	 * Sends the release down the route recorded in the holder. A null holder does nothing. For a
	 * non-shared holder the caller must pass the inner transport, which both callers fetch under
	 * the lock.
	 */
	protected void unbind(AddressHolder holder, IUDPTransport transportToUse)
	{
		if (holder != null)
		{
		
			if (!holder.sharedPort) 
				transportToUse.unbind(holder.address);
			else
				portSharingManager.unbind(this, holder.address);
			
		}
	}

	
	@Override
	public void unbind(InetSocketAddress address)
	{
		IUDPTransport transportToUse = null;
		String uniqueAddressStr = NetworkUtils.socketAddressToUniqueStr(address);
		AddressHolder holder;
		
		synchronized (lock)
		{
			// Removing the holder under the lock and releasing it outside the lock keeps slow
			// socket work from blocking other binds. An address that was never bound gives null
			// and nothing is released.
			holder = holders.remove(uniqueAddressStr);
			
			if (holder != null && !holder.sharedPort)
				transportToUse = getOrCreateTransport();
		}
		unbind(holder, transportToUse);
	}
	
	
	@Override
	public void unbindAll()
	{
		List<AddressHolder> holdersList = new ArrayList<AddressHolder>();
		IUDPTransport transportToUse = null;
		
		synchronized (lock)
		{
			// Takes a snapshot and clears the map in one locked step. One transport variable is
			// enough because every non-shared holder uses the same inner transport.
			for (AddressHolder holder : holders.values())
			{
				if (holder != null)
				{
					if (!holder.sharedPort)
						transportToUse = getOrCreateTransport();
					holdersList.add(holder);
				}
			}
			holders.clear();
		}
		
		for (AddressHolder holder : holdersList) 
			unbind(holder, transportToUse);
	}
	
	

	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Changes only which transport would be created later. An inner transport that already exists
	 * is kept.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}



}
