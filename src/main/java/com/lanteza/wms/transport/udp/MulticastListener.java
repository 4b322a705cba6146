/*
 * Receives datagrams from one multicast group on its own thread and passes each non-empty one to a
 * message handler. bind only stores the settings, so it must run before start; run opens and joins
 * the socket, loops on receive, and closes the socket when the loop ends. unbind leaves the group
 * and sets a stop request, which the loop checks under this object's monitor after every receive,
 * timeout or error.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * running starts true before the thread starts and only run clears it; both flags are read and
	 * written under this object's monitor.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong packetCount = new AtomicLong();
	
    public MulticastListener()
    {
    	super();
    }
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * The stop request is set in finally, so the loop still ends if leaving the group fails.
	 */
	public synchronized void unbind()
	{	
		try 
		{
			if (socket != null)
			{
				InetAddress group = InetAddress.getByName(address);				
				socket.leaveGroup(group);
			}
		} 
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.indexOf("", 171 / 51), e);
		}
		finally
		{
			stopRequested = true;
		}		
	}
	
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port)
	{
		try
		{
			this.config = config;
			this.handler = messageHandler;
			this.address = address;
			this.port = port;
		
		}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.lastIndexOf(41 * 47, ""), e);
		}		
	}
		
    private final void openSocket()
    {   	
    	try
    	{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.indexOf("", 66 - 62) + address + "" + port);

			InetAddress group = InetAddress.getByName(address);
			// If configured, binding to the group address is tried first and its failure is
			// swallowed; binding to the port alone comes next. If both fail, socket stays null,
			// the first option call throws and is logged, and run exits at once.
			socket = null;
			
			// try to bind to the specific group address
			if (config.isMulticastBindToAddress() && socket == null)
			{
				try 
				{
					socket = new MulticastSocket(new InetSocketAddress(group, port));
				}
				catch (Exception e)
				{}
			}
			
			// fall back to binding to the port only
			if (socket == null)
			{
				try 
				{
					socket = new MulticastSocket(port);
				}
				catch (Exception e)
				{}
			}
			
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.joinGroup(group);
			
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.lastIndexOf(5 * 15, ""), e);
    	}
    	
    }

    @Override
    public void run()
    {
    	openSocket();
    	    	
    	int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
    	while(true)
    	{
    		if (socket == null)
    		{
    			synchronized(this)
    			{
    				running = false;
    			}
    			break;
    		}
    		
    		try
	    	{
	    		// A fresh array is made for each datagram, since the handler gets a buffer over
	    		// this array and the next receive would otherwise overwrite it.
	    		byte[] datagramBuffer = new byte[datagramMaximumPacketSize];
	    		DatagramPacket packet = new DatagramPacket(datagramBuffer, datagramMaximumPacketSize);
	    		socket.receive(packet);
	    		
	    		int packetLength = packet.getLength();
	    		if (packetLength > 0)
	    		{
		    		ByteBuffer bb = ByteBuffer.wrap(datagramBuffer, 0, packetLength);
		    		handler.handleMessage(packet.getSocketAddress(), bb);
	    			// The counter reaches 1 only on the first non-empty datagram, so this info
	    			// line is logged once per listener.
	    			if (packetCount.incrementAndGet() == 1)
	    				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(770 / 182, "") + address + "" + port);
	    		}
	    		
    			synchronized(this)
    			{
    				if (stopRequested)
    				{
    					running = false;
    					break;
    				}
    			}    			
	    	}
	    	catch (SocketTimeoutException we)
	    	{
	    		synchronized(this)
    			{
    				if (stopRequested)
    				{
    					running = false;
    					break;
    				}
    			}
	    	}
    		catch (Exception e)
	    	{
    			synchronized(this)
    			{
    				if (stopRequested)
    				{
    					running = false;
    					break;
    				}
    			}
	    	}
    	}
    	
    	try
    	{
    		if (socket != null)
    			socket.close();
    	}
    	catch(Exception e2)
    	{}
    	
    	WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.indexOf("", 1 + 34));
    }

}
