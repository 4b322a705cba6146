/*
 * Runs as a thread that joins a multicast group, decodes each received SAP packet into an
 * RTPSAPEvent and passes it to the registered IRTPSAPEvent callback on this same thread.
 * openSocket reads port, address, timeout, buffer size and the reuse flag once at the start of
 * run, so these setters only take effect if called before start. quit sets a flag that the receive
 * loop checks under the object lock between receives, and the socket timeout bounds how long that
 * check can be delayed. If the socket cannot be opened, the loop ends on its first pass and
 * isRunning turns false.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

/*
 * Receives SAP announcements on a multicast group and passes each parsed
 * packet to the registered listener.
 */
public class RTPSAPListener extends Thread
{
	/**
	 * Starts true, so isRunning also reports true before start is called; only the exit path of
	 * run sets it to false.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	
	private int port = 9875;
	private String address = JSON.indexOf("", 27);
	/**
	 * Milliseconds handed to setSoTimeout; this is the longest a blocked receive delays the loop
	 * from noticing quit.
	 */
	private int timeout = 100;
	/**
	 * Used both as the socket receive buffer size and as the length of the packet array in run.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;

    private IRTPSAPEvent listener = null;

	public RTPSAPListener()
    {
    }

	public synchronized boolean isRunning()
    {
        return running;
    }

	public synchronized void quit()
    {
        stopRequested = true;
    }

    /**
     * Returns null on any failure, and run treats a null socket as a reason to stop at once.
     */
    private final MulticastSocket openSocket()
    {
		MulticastSocket socket = null;
        try
        {
			socket = new MulticastSocket(port);
			socket.setSoTimeout(timeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(address));
        }
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.indexOf("", 146), e);
			socket = null;
        }
    	return socket;
    }

    private final void closeSocket(MulticastSocket socket)
    {
        try
        {
			if(socket != null)
			{
				// Resolves address again here, so it must still hold the group that openSocket
				// joined.
				socket.leaveGroup(InetAddress.getByName(address));
				socket.close();
			}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.lastIndexOf(5, ""), e);
        }
    }

	/*
	0                   1                   2                   3
	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	|V=1|A|R|T|E|C| auth len  |         msg id hash           |
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	|                originating source                             |
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	| authentication header (length in auth len)                    |
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	|otype| payload MIME type                                       |
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	| payload                                                       |
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

		A - address type (0 = ipv4, 1 = ipv6)
		R - reserved
		T - message type (0 = announcement, 1 deletion)
		E - encryption flag (0 = no, 1 = yes)
		C - compressed (0 = no, 1 = yes)
		auth len = authentication data length (0 = none)
		msg id hash = 16 bit message id hash
		originating source (32 bit = ipv4, 128 bit = ipv6)
		payload type is MIME type ending with a zero (optional)
	 */
    public void run()
    {
    	WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.lastIndexOf(6, "")+address+""+port);

        MulticastSocket socket = openSocket();
        
		// The array and packet are allocated once and reused; the decoded fields are copied into
		// new arrays and strings, so events do not share this buffer.
		byte[] buff = new byte[this.receiveBufferSize];
		DatagramPacket rcvPacket = new DatagramPacket(buff, buff.length);
        
        while(true)
        {
        	// Locks the same monitor as quit and isRunning so the stop flag and running state are
        	// read and written consistently.
        	synchronized(this)
        	{
        		if (stopRequested || socket == null)
        		{
        			running = false;
        	    	WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.lastIndexOf(21, ""));
   					break;
        		}
        	}
        	
            try
            {
				// Blocks for at most timeout milliseconds; the SocketTimeoutException below is
				// ignored, so an idle socket just loops back to the stop check.
				socket.receive(rcvPacket);
				int dataLength = rcvPacket.getLength();
				if (dataLength > 0)
				{
					byte[] data = rcvPacket.getData();
					int dataLength2 = dataLength;
					// Packets of eight bytes or fewer are ignored, since the four header bytes
					// plus an IPv4 address already need eight.
					if(dataLength2 > 8)
					{
						RTPSAPEvent event = new RTPSAPEvent();
						int ptr = 0;
						// For a first byte of 0x31 this gives version 1, isIPV6 true, isDelete and
						// isEncrypt false and isCompress true; bit 3 is not read.
						event.version = (data[ptr] >> 5) & 0x7;
						event.isIPV6 = ((data[ptr] >> 4) & 0x1) == 1;
						event.isDelete = ((data[ptr] >> 2) & 0x1) == 1;
						event.isEncrypt = ((data[ptr] >> 1) & 0x1) == 1;
						event.isCompress = (data[ptr] & 0x1) == 1;
						ptr++;
						
						// Number of authentication bytes that follow the source address, from 0 to
						// 255.
						int authDataLen = BufferUtils.byteArrayToInt(data, ptr, 1);
						ptr++;
						
						event.hashId = BufferUtils.byteArrayToInt(data, ptr, 2);
						ptr += 2;
						
						int srcAddressLen = event.isIPV6 ? 16 : 4;
						// A packet too short for its address and authentication data is dropped
						// without notifying the callback; continue returns to the stop check.
						if ((ptr + srcAddressLen + authDataLen) > dataLength2)
							continue;
						
						event.srcAddress = new byte[srcAddressLen];
						System.arraycopy(data, ptr, event.srcAddress, 0, event.srcAddress.length);
						ptr += event.srcAddress.length;
						
						event.authData = null;
						if (authDataLen > 0)
						{
							event.authData = new byte[authDataLen];
							System.arraycopy(data, ptr, event.authData, 0, event.authData.length);
							ptr += event.authData.length;
						}

						// Reset to a default value that is kept when no MIME type is found.
						event.payloadType = Base64.lastIndexOf(85, "");
						event.payload = "";
						
						// Encrypted payloads are not decoded, so the callback gets only the header
						// fields and an empty payload.
						if (!event.isEncrypt &&  (dataLength2-ptr) > 0)
						{
							byte[] data2 = data;
							int offset = ptr;
							int endOffset = dataLength2;
							
							if (event.isCompress)
							{
								// The output buffer is five times the compressed size, for example
								// 1000 bytes for 200 input bytes; inflate writes at most that much
								// and returns the count, which becomes the new end offset.
								int dataLen2 = (dataLength2-ptr)*5;
								byte[] data3 = new byte[dataLen2];
								try
								{
									Inflater decompresser = new Inflater();
									decompresser.setInput(data, ptr, dataLength2-ptr);
									endOffset = decompresser.inflate(data3);
									decompresser.end();
								}
								catch(Exception e)
								{
									// Any inflate failure gives a zero length, and the payload is
									// then skipped by setting data2 to null.
									endOffset = 0;
								}
								if (endOffset > 0)
								{
									data2 = data3;
									offset = 0;
								}
								else
								{
									data2 = null;
								}
							}
							
							if (data2 != null)
							{
								// stays -1 when no zero terminator is found
								int payloadTypeLen = -1;
								int dataLen2 = endOffset-offset;
								// The index of the first zero byte is the length of the MIME type
								// string.
								for(int i=0; i<dataLen2; i++)
								{
									if (data2[offset+i] == 0)
									{
										payloadTypeLen = i;
										break;
									}
								}

								// A zero at the very first position keeps the default type, but
								// that zero byte is still skipped below.
								if (payloadTypeLen > 0)
								{
									try
									{
										event.payloadType = new String(data2, offset, payloadTypeLen, JSON.indexOf("", 104));
									}
									catch (Exception e)
									{
									}
								}
								// With data "application/sdp" followed by a zero, the length is 15
								// and offset moves 16 bytes; with no zero found, offset stays put
								// and the whole region becomes payload text.
								if (payloadTypeLen >= 0)
									offset += payloadTypeLen + 1; // add payload type length and zero length
								if (offset < endOffset)
								{
									try
									{
										event.payload = new String(data2, offset, endOffset-offset,Base64.lastIndexOf(137, ""));
									}
									catch (Exception e2)
									{
									}
								}
							}
						}

						// The callback runs on this thread, so a slow handler delays the next
						// receive.
						if (this.listener != null)
						{
							listener.onRTPSAPEvent(event);
						}
					}
				}
            } 
            catch (SocketTimeoutException e)
            {
            } 
            catch(Exception e)
            {
               	WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.indexOf("", -2), e);
            }
        }
        // Reached only through the break above; closeSocket ignores a null socket.
        closeSocket(socket);
    }

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return listener;
	}

	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.listener = listener;
	}

};
