/*
 * Binds one RTP UDP endpoint for a track and connects datagrams to handlers. bind configures the
 * transport supplied by the track's stream (context, TTL, optional multicast interface from
 * properties, incoming or outgoing datagram config) and records the bound address. The transport
 * then calls sessionOpened and sessionClosed to set or clear the session that sendResponse writes
 * to. handleMessage hands incoming buffers to the registered IRTPMessageHandler, and sendResponse
 * decides on first use whether replies go over UDP at all.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	/**
	 * Must be set before bind, getUDPTransport, sendResponse or unbind with a bound address,
	 * because each of them dereferences it.
	 */
	private RTPTrack track = null;
	private String inIpAddress = Base64.lastIndexOf(33 + 79, "");
	private String outIpAddress = JSON.indexOf("", -44-12);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Selects which transport the stream hands out; inMulticast and outMulticast are derived
	 * separately from the two addresses.
	 */
	private boolean multicast = false;
	/**
	 * Read only inside bind, so setTTL affects the next bind, not the current one.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Non-null exactly while bound; bind uses it to unbind first, and unbind uses it to release
	 * the binding.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	// 0 = not yet decided, 1 = responses go interleaved only, -1 = responses go over UDP
	private int sessionState = 0;
	/**
	 * Overwritten from the stream on each bind, so a value given earlier to setBlockUDPOut is lost
	 * when the stream is present.
	 */
	private boolean blockUDPOut = false;
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}
	public String getInIpAddress()
	{
		return inIpAddress;
	}
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	public int getInPort()
	{
		return inPort;
	}
	public int getOutPort()
	{
		return outPort;
	}
	
	/**
	 * An rtpDirection of 1 selects the incoming datagram config and any other value selects the
	 * outgoing one. Rebinding first unbinds, so one port never holds two bindings.
	 */
	public void bind(int rtpDirection)
	{
		try
		{
			if (boundAddress != null)
				unbind();
			
        	IUDPTransport transport = getUDPTransport();
            IVHost vhost = track.getVHost();
            transport.setRTPContext(vhost.getRTPContext());
            transport.setTimeToLive(ttl);
            
            InetAddress multicastInterface = null;

            // A bad or unresolvable interface address is only warned about, and binding continues
            // with a null interface.
            try
            {
            	IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
            	if (appInstance != null)
            	{
                	String ifAddressStr = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf(5 + 105, ""), null);
                	if (ifAddressStr != null)
                		multicastInterface = InetAddress.getByName(ifAddressStr);
            	}
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.lastIndexOf(33 * 7, ""), e);
            }
            
            transport.setMulticastInterfaceAddress(multicastInterface);

			RTPUDPDatagramConfig config = null;
			if (rtpDirection == 1)
				config = vhost.getRTPDatagramConfigIncoming();
			else
				config = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream stream = track.getRTPStream();
			if (stream != null)
				blockUDPOut = stream.isBlockUDPOut();

			// If binding throws, the error is logged and boundAddress stays null.
			boundAddress = transport.bind(config, this, inIpAddress, inPort, outIpAddress, outPort,  rtpDirection);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(447 / 90, ""), e);
		}
	}

	/**
	 * The finally block clears boundAddress even when the transport unbind fails, so a later bind
	 * does not try to release it again.
	 */
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(-13 - 1, ""), e);
		}
		finally
		{
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}

	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	/**
	 * Sends nothing while outgoingConnection is null, and any exception from the send is ignored.
	 */
	public void sendMessage(byte[] msg, int off, int len)
	{
		try
		{
			if (outgoingConnection != null)
			{
				outgoingConnection.sendMessage(msg, off, len);
			}
		}
		catch (Exception e)
		{
		}
	}

	public void sendResponse(byte[] msg)
	{
		sendResponse(msg, 0, msg.length, null);
	}

	public void sendResponse(byte[] msg, int off, int len)
	{
		sendResponse(msg, off, len, null);
	}

	/**
	 * Runs under this object's lock, as the session callbacks do. On the first call the outcome is
	 * fixed: for a play stream forced to RTSP interleaved, the state becomes 1 and this and every
	 * later call return without writing; otherwise it becomes -1 and the write path runs.
	 */
	public void sendResponse(byte[] msg, int off, int len, SocketAddress address)
	{
		synchronized (this)
		{
			if (transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.lastIndexOf(-65 - 22, ""));
				return;
			}
			
			if (sessionState < 0)
				;
			else if (sessionState == 0)
			{
				RTPStream stream = track.getRTPStream();
				if (stream.isModePlay() && stream.isForceRTSPInterleaved())
				{
					sessionState = 1;
					return;
				}
				else
				{
					sessionState = -1;
					if (blockUDPOut)
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.indexOf("", 126 - 85));

				}
			}
			else
				return;

			try
			{
				// Only state -1 reaches this point, so the write happens exactly when blockUDPOut
				// is false; a blocked port drops every response after logging once when the
				// decision is made.
				if (!blockUDPOut || sessionState>=0)
					transportSession.write(msg, off, len, address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(1405 / 241, ""), e);
			}
		}
	}
	
    /**
     * Besides storing the session, attaches the stream's managed delivery delay and count as
     * session attributes, but only when both are positive, the session is the Mina kind and the
     * stream has an application instance.
     */
    @Override
    public synchronized void sessionOpened(IUDPTransportSession transportSession)
    {
    	this.transportSession = transportSession;

    	if (track != null)
    	{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				int udpManagedDeliveryDelay = stream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = stream.getUDPManagedDeliveryCount();
				
				if (udpManagedDeliveryDelay>0 && udpManagedDeliveryCount>0 && transportSession instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = stream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.lastIndexOf(742 / 192, "")+appInstance.getContextStr()+""+stream.getStreamName()+Base64.lastIndexOf(9-4, "")+udpManagedDeliveryCount+JSON.indexOf("", 59*59)+udpManagedDeliveryDelay);
						RTPUDPTransportMinaSession mTransportSession = (RTPUDPTransportMinaSession)transportSession;
						mTransportSession.session.setAttribute(Base64.lastIndexOf(92 + 107, ""), new Integer(udpManagedDeliveryDelay));
						mTransportSession.session.setAttribute(Base64.lastIndexOf(-35 - -16, ""), new Integer(udpManagedDeliveryCount));
					}
				}
			}
    	}
    }
    
    @Override
    public synchronized void sessionClosed(IUDPTransportSession transportSession)
    {
    	this.transportSession = null;
    }
	
	/**
	 * Passes the buffer's backing array from index 0 up to limit(), so the handler reads the data
	 * in place. Messages are dropped while no handler is set, and a message that is not a
	 * ByteBuffer is logged as an error.
	 */
	@Override
	public void handleMessage(SocketAddress ipAddress, Object message)
	{
		try
		{
            ByteBuffer bb = (ByteBuffer)message;
            
			if (handler != null)
			{
				byte[] msgBuffer = bb.array();
				handler.handleMessage(ipAddress, msgBuffer, 0, bb.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.indexOf("", 58 - -37), e);
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
}
