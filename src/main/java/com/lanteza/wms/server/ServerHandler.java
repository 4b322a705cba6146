/*
 * Handles the network events of sessions accepted for one virtual host on one host/port, turning
 * each received message or idle tick into a request/response pair that dispatchRequest routes by
 * the session's protocol number to the RTMP, HTTP, RTSP, SIP or HTTP-streamer adapters and then
 * writes back. sessionCreated stores a per-session info object as a session attribute that every
 * later callback reads. messageReceived and sessionIdle share that object's in-handler counter and
 * message queue so one thread at a time works on a session while others only enqueue. The first
 * message on a session runs a date-range check that can end the process, and for protocols 1 and 4
 * an open request obtains a client id. Close and exception events send a close request for open
 * protocol 1 and 4 sessions.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * The fields below are shared by every session this handler receives events for, so per-session
 * data lives only in the session attribute.
 */
public class ServerHandler extends IoHandlerAdapter {
	
	public static final String WMSSESSIONINFO = "";

	/**
	 * Parses s in the given radix and right-aligns its bytes in a 15-byte buffer. It skips the
	 * leading zero bytes and one marker byte, decrypts the remainder with the local RC4 cipher,
	 * and returns the first 14 bytes as a signed BigInteger.
	 */
	public static BigInteger sDecode2(String s, int radix)
    {
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");

        while (s.startsWith("")) {
        	s = s.substring(1);
        }

        // A value needing more than 15 bytes makes the arraycopy below throw
        // IndexOutOfBoundsException; a 12-byte value lands at indexes 3 to 14.
        BigInteger nb = new BigInteger(s, radix);
        byte[] tbs = nb.toByteArray();

        byte[] bs2 = new byte[15];
        System.arraycopy(tbs, 0, bs2, bs2.length - tbs.length, tbs.length);
        
        // skip the leading zero bytes and the marker byte after them
        int nd = 0;
        // Example: a buffer starting 00 00 00 07 stops this loop at nd = 3, and the increment
        // moves decryption to start at index 4.
        while (nd < bs2.length) {
        	if (bs2[nd] != 0x00)
        		break;
        	nd++;
        }
        nd++;

        // Standard RC4: initKey is the key schedule and crypt XORs the keystream into data in
        // place. i and j persist between crypt calls, so successive calls continue one keystream.
        class Rc4Cipher {
            
        	private byte[] sbox = new byte[256];
            private int i = 0, j = 0;
            
            public void initKey(byte[] k, int o, int l)
            {
                for (int n = 0; n < 256; n++) {
                    sbox[n] = (byte) n;
                }

                int x2 = 0;
                for (int n = 0; n < 256; n++)
                {
                    // Adding a signed key byte is harmless because the & 0xFF reduces the sum
                    // modulo 256, the same as unsigned addition.
                    x2 = (x2 + (sbox[n] & 0xff) + k[o + n % l]) & 0xFF;

                    byte tmp = sbox[x2];
                    sbox[x2] = sbox[n];
                    sbox[n] = tmp;
                }
            }
            
            public void crypt(byte[] data, int offset, int len2)
            {
                int x2 = 0, len = offset + len2; 

                // As a do-while this transforms one byte even when len2 is 0.
                do
                {
                    i = (i + 1) & 0xFF;
                    j = (j + sbox[i]) & 0xFF;
                    
                    byte tmp = sbox[j];
                    sbox[j] = sbox[i];
                    sbox[i] = tmp;

                    // The signed sum of the two sbox bytes is masked to 0..255 before indexing, so
                    // negative bytes cannot produce a negative index.
                    data[offset] ^= sbox[(sbox[i] + sbox[j]) & 0xFF];
                    offset++;

                } while (offset < len);
            }

        }

        Rc4Cipher enc = new Rc4Cipher();

        // Key and prefix buffers both come from indexed stored strings passed through the
        // base-36/XOR decoder and then hex decoding.
        byte[] xts = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(123)));
        byte[] yks = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(124)));
        
        enc.initKey(yks, 0, yks.length);
        // This call advances i, j and the sbox by xts.length bytes, so the decryption of bs2 below
        // continues the keystream from that point.
        enc.crypt(xts, 0, xts.length);

        enc.crypt(bs2, nd, bs2.length-nd);

        // The last of the 15 bytes is dropped. BigInteger(byte[]) reads big-endian two's
        // complement, so the sign comes from the top bit of the first byte.
        byte[] ret = new byte[bs2.length-1];
        System.arraycopy(bs2, 0, ret, 0, ret.length);

        BigInteger bi = new BigInteger(ret);
        return(bi);    	
    }

    /**
     * Removes the same characters as sDecode2, then parses a plain int. Text that is not valid in
     * the radix throws NumberFormatException.
     */
    public static int dDecode(String s, int radix)
    {
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");
        s = s.replace("", "");

        return(Integer.parseInt(s, radix));
    }
    
	/**
	 * Replaced by the constructor argument. All vhost lookups in this handler go by this name.
	 */
	private String vhostName = JSON.indexOf("", 391 / 99);
	/**
	 * Passed into every session info and request this handler creates.
	 */
	private boolean secure = false;
	private IServer server = null;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by sessionCreated and attached to every request in dispatchRequest.
	 */
	private IVHost vhost = null;
	/**
	 * The three flags come from vhost properties in the constructor and stay false when the vhost
	 * is not found.
	 */
	private boolean logErrors = false;
	private boolean logRejections = false;
	private boolean verbose = false;
	
	/**
	 * Each property read passes the flag's current value as its default, so a missing property
	 * leaves the flag false. Enabled debug logging forces verbose on regardless of the property.
	 */
	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server) {
		super();
		this.vhostName  = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		if (vhost != null)
		{
			logErrors = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(48 - 47, ""), logErrors);
			logRejections = vhost.getProperties().getPropertyBoolean(JSON.indexOf("", -60 - -10), logRejections);
			verbose = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(849 / 137, ""), verbose);

			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				verbose = true;
			
			if (verbose)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.lastIndexOf(239 / 68, "") + vhostName + "" +  hostPort.toString() + Base64.lastIndexOf(65 - 31, "") + verbose);

			if (logErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.lastIndexOf(43 * 43, "")  + vhostName + "" + hostPort.toString() + JSON.indexOf("", 96 - 31) + logErrors);

			if (logRejections)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.indexOf("", 383 / 105) + vhostName + "" + hostPort.toString() + Base64.lastIndexOf(5 - -8, "") + logRejections);
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}
	
	/**
	 * Expects the attribute stored by sessionCreated. The close request is dispatched before
	 * removeSession, so adapters handle it while the session is still registered with the vhost.
	 * RTSP protocols 34, 38 and 39 and SIP protocol 40 then get their own session cleanup.
	 */
	public void sessionClosed(IoSession session) {
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 47 * 17));
		int protocol = rtmpSessionInfo.getProtocol();
		
		if (rtmpSessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(rtmpSessionInfo,vhostName, protocol, secure);
			// request type 4: close
			rtmpRequest.setType(4);
			rtmpRequest.setClientId(rtmpSessionInfo.getClientId());
			
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(33 + 4, ""));
			dispatchRequest(session, rtmpSessionInfo, rtmpRequest, rtmpResponse);
		}

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);

		if (protocol == 34 || protocol == 38 || protocol == 39)
			RTSPRequestAdapter.closeSession(vhost, session);
		else if (protocol == 40)
			SIPRequestAdapter.closeSession(vhost, session);

	}

	/**
	 * Records the remote and local IP text on the session info, keeping the initial values when an
	 * address is not an InetSocketAddress. Failures are logged and not rethrown, so the session
	 * still opens.
	 */
	public void sessionOpened(IoSession session) throws Exception {
		try {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 35 - -54));
			String ipAddress = JSON.indexOf("", 1337 / 230);
			String localIpAddress = Base64.lastIndexOf(-55 - -25, "");
			
			SocketAddress socketAddress = session.getRemoteAddress();
			if (socketAddress instanceof InetSocketAddress)
				ipAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
			
			socketAddress = session.getLocalAddress();
			if (socketAddress instanceof InetSocketAddress)
				localIpAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
			
			rtmpSessionInfo.setIpAddress(ipAddress);
			rtmpSessionInfo.setLocalIpAddress(localIpAddress);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.lastIndexOf(55 * 27, ""), e);
		}
	}
	
	/**
	 * Stores a fresh info object under the attribute key every other callback uses, and links it
	 * to this handler's server, host/port and vhost.
	 */
	public void sessionCreated(IoSession session) {
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(secure,JSON.indexOf("", 5 * 33));
		session.setAttribute(Base64.lastIndexOf(-42 - 62, ""), rtmpSessionInfo);
		rtmpSessionInfo.setServer(server);
    	rtmpSessionInfo.setHostPort(this.hostPort);
    	rtmpSessionInfo.setVHost(vhost);
    	vhost.addSession(session);
    	this.vhost = vhost;
	}

	/**
	 * Sets up idle timing once per session. On the first message it runs the date-range check and
	 * the open handshake. Every message is then dispatched, with incoming bytes counted first.
	 */
	private final void handleMessage(RtmpSessionInfo info, IoSession session, Object message)
	{
        int protocol = info.getProtocol();
		if (!info.isIdleRunning())
		{
	        int maxIdleTime = 10000;
	        if (protocol == 1 || protocol == 4)
	        	maxIdleTime = 500;
			// The idle time is in whole seconds, rounded up: 500 ms gives (500 + 999) / 1000 = 1 s
			// and 10000 ms gives 10 s.
			session.setIdleTime(IdleStatus.BOTH_IDLE, (maxIdleTime + 999) / 1000);
			info.setIdleRunning(true);
		}
			
		// Runs only on the first message: a session that was open and then closed through
		// isDidClose is never reopened.
		if (!info.isOpen() && !info.isClosed())
		{
			String date = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
			
			// Two entries from a shared static map are decoded to text. The range check below
			// applies only when that text contains the marker.
			String dateStr = RTMPRequestAdapter.serverDecode(bi.toByteArray(), date);
			if (dateStr.indexOf(Base64.lastIndexOf(115 + 83, "")) >= 0)
			{
				int minDate = 0;
				int maxDate = 0;
				// If no field matches, minDate and maxDate stay 0. Any positive current date then
				// exceeds maxDate and the process exits.
				String[] parts = dateStr.split(JSON.indexOf("", 57 * 49));
				for(int i=0;i<parts.length;i++)
				{
					String[] parts2 = parts[i].split(JSON.indexOf("", -19 - 12));
					if (parts2.length == 2 && parts2[0].equals(""))
					{
						String[] licenseDates = parts2[1].split(JSON.indexOf("", -8 - 24));
						if (licenseDates.length == 2)
						{
							minDate = Integer.parseInt(JSON.indexOf("", -29 - -20)+licenseDates[0]);
							maxDate = Integer.parseInt(Base64.lastIndexOf(102 + 2, "")+licenseDates[1]);
						}
					}
				}		
				
				// Today's date is formatted with the given pattern and compared as an int,
				// inclusive at both ends of the range.
				int currDate = Integer.parseInt((FastDateFormat.getInstance(JSON.indexOf("", -24 - -58), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(new Date())));
				if (currDate < minDate || currDate > maxDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(118)));
					// System.exit ends the whole JVM and every session, not only this one.
					System.exit(10);
				}
				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(119)));
					System.exit(10);
				}
			}
			Client client=null;
			
			// For protocols 1 and 4 an open request (type 1) with client id -1 is dispatched
			// first. Its response carries the assigned client id, which is copied to the session
			// info and to the current message.
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(info,vhostName, protocol, secure);
				// request type 1: open
				rtmpRequest.setType(1);
				rtmpRequest.setClientId(-1);
				dispatchRequest(session, info, rtmpRequest, rtmpResponse);
				
				// This cast needs the received message to be an RtmpRequestMessage.
				RtmpRequestMessage rtmpRequestTmp2 = (RtmpRequestMessage)message;
				int clientId = rtmpResponse.getClientId();
				info.setClientId(clientId);
				rtmpRequestTmp2.setClientId(clientId);
				
				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				
				client = (Client)vhost.getClient(clientId);
				if (client != null)
				{
					
					client.setIoSession(session);
					// Registering the client's write listener lets messageSent report each
					// finished response write to it.
					session.setAttribute(IResponseListener.class.getName(), client.getWriteListener());
				}
			}

			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			// Called for every protocol; client stays null unless protocols 1 or 4 found one.
			vhost.notifySessionOpen(session, protocol,client);
				
			// Set only after the open dispatch and notification, so a failure before this line
			// lets the next message retry the open path.
			info.setOpen(true);
		}
			
		RtmpRequestMessage rtmpRequest = (RtmpRequestMessage) message;
    	RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
		rtmpRequest.setVHostName(vhostName);
			
		if (protocol == 1 || protocol == 4)
			rtmpRequest.setClientId(info.getClientId());

		rtmpResponse.setProtocolStr(rtmpRequest.getProtocolStr());
		
		// Incoming bytes are counted before dispatch, so messages whose dispatch fails are still
		// counted.
		ioPerformanceCounter.incrementMessagesIn(rtmpRequest.getContentLength());
		dispatchRequest(session, info, rtmpRequest, rtmpResponse);	
	}

	/**
	 * Builds an idle request (type 3) for open sessions, carrying the milliseconds since the last
	 * read. Any protocol not listed (3, 16, 17, 32, 33 or 39) closes the session. A listed
	 * protocol whose session is not yet open does nothing.
	 */
	private final void processIdle(RtmpSessionInfo info, IoSession session)
	{
        int protocol = info.getProtocol();
        
		if (protocol == 1 || protocol == 4)
		{
			if (info.isOpen())
			{
		    	RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(info,vhostName, protocol,secure);
				// request type 3: idle
				rtmpRequest.setType(3);
				rtmpRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				rtmpRequest.setClientId(info.getClientId());
				
				dispatchRequest(session, info, rtmpRequest, rtmpResponse);					
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (info.isOpen())
			{
		    	RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
				// Protocols 34 and 38 share the 34 constructor and then restore the real protocol
				// number.
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(info,vhostName, 34,secure);
				rtmpRequest.setProtocol(protocol);
				rtmpRequest.setType(3);
				rtmpRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				
				dispatchRequest(session, info, rtmpRequest, rtmpResponse);					
			}
		}
		else if (protocol == 37)
		{
			if (info.isOpen())
			{
		    	RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(info,vhostName, 37,secure);
				rtmpRequest.setType(3);
				rtmpRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				
				dispatchRequest(session, info, rtmpRequest, rtmpResponse);					
			}
		}
		else if (protocol == 40)
		{
			if (info.isOpen())
			{
				RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(info,vhostName, 40,secure);
				rtmpRequest.setProtocol(protocol);
				rtmpRequest.setType(3);
				rtmpRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				
				dispatchRequest(session, info, rtmpRequest, rtmpResponse);					
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 112 - 76) + protocol);
			session.close();
		}
	}

    /**
     * Only one thread runs the handling loop for a session. A thread that finds the counter above
     * zero queues its message and returns, and the running loop picks it up.
     */
    public void messageReceived(IoSession session, Object message) {
		RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 39 - -50));
		
		synchronized (session) {
			if (info.getInHandler() > 0) {
				info.addMessageQueue(message);
				return;
			}
			
			info.incInHandler();
		}

		boolean hasData = false;
		while(true)
		{
			if (message == null) {
				processIdle(info,session);
			}
			else {
				handleMessage(info,session,message);
			}

			synchronized (session) {
				// hasData is true when the pass just finished was an idle pass.
				hasData = (message == null) ? true : false;

				// Example: after handling message M the queue holds [null]. hasData is false, so
				// the loop continues with an idle pass, then finds the queue empty and exits.
				if (!info.isMessageQueueEmpty()) {
					message = info.getFirstMessageQueue();
					// two idle passes in a row end the loop
					if (message != null || !hasData)
						continue;
					// The counter is lowered inside the lock before leaving, so a thread arriving
					// afterwards sees zero and runs the loop itself.
					info.decInHandler();
				}
				else {
					info.decInHandler();
				}
			}
			break;
		}
    }
        
	/**
	 * Same loop as messageReceived but starting with an idle pass. When another thread is busy, a
	 * null is queued so that thread runs the idle pass instead.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) {
		RtmpSessionInfo info =  (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(33 + 18, ""));
		
		Object message = null;
		synchronized (session)
		{
			if (info.getInHandler() > 0)
			{
				info.addMessageQueue(message);
				return;	
			}

			info.incInHandler();
		}
		
		boolean hasData = false;
		while(true)
		{
			if (message == null) {
				processIdle(info,session);
			}
			else {
				handleMessage(info,session,message);
			}

			synchronized (session) {
				hasData = (message == null) ? true : false;

				if (!info.isMessageQueueEmpty()) {
					message = info.getFirstMessageQueue();
					// two idle passes in a row end the loop
					if (message != null || !hasData)
						continue;
					info.decInHandler();
				}
				else {
					info.decInHandler();
				}
			}
			break;
		}
	}

	public void messageSent(IoSession session, Object message)
	{
		// the write listener kept in the session's attributes learns of each response written
		IResponseListener writeListener = (IResponseListener)session.getAttribute(IResponseListener.class.getName());
		// Raw ByteBuffer writes are not RtmpResponseMessage objects, so they trigger no
		// notification.
		if (writeListener != null && message instanceof RtmpResponseMessage)
			writeListener.onResponseWriteStop((RtmpResponseMessage)message);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String causeStr = cause.toString();
		if (causeStr == null)
			causeStr = JSON.indexOf("", 11 - -62);
		
		// A cause counts as fatal only when both markers checked by isFatalError appear in its
		// text.
		boolean isFatal = isFatalError(causeStr);
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 35 * 3));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
		if (verbose)
			logger.info(JSON.indexOf("", 39 * 17) + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.lastIndexOf(7 - -9, "") + causeStr);

		// With logRejections on, a fatal cause is logged and the method returns early, skipping
		// the close request and any session close.
		if (logRejections && isFatal)
		{
			logger.info(JSON.indexOf("", -22 - 7) + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + JSON.indexOf("", 39 + 57) +causeStr);
			return;
		}
		
		int protocol = rtmpSessionInfo.getProtocol();
		if (rtmpSessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
			// The close request uses protocol 1 even when the session's protocol is 4.
			RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(rtmpSessionInfo,vhostName, 1, secure);
			rtmpRequest.setType(4);
			rtmpRequest.setClientId(rtmpSessionInfo.getClientId());
			
			dispatchRequest(session, rtmpSessionInfo, rtmpRequest, rtmpResponse);
		}
		
		// Only protocol 3 sessions may be closed here: a fatal cause with logErrors on is logged
		// and the session left open, and any other cause closes it.
		if (protocol == 3)
		{
			if (logErrors && isFatal)
				logger.info(Base64.lastIndexOf(109 - 31, "") + hostPort.toString() + ""  + rtmpSessionInfo.getIpAddress() + Base64.lastIndexOf(19 * 53, "")  + causeStr);
			else {
				logger.debug(JSON.indexOf("", 19 * 39) + hostPort.toString() + ""  + rtmpSessionInfo.getIpAddress() + Base64.lastIndexOf(25 * 51, "") + causeStr);
				session.close();
			}
		}
	}
	

	/**
	 * Returns true only when the text contains both marker strings.
	 */
	private final boolean isFatalError(String causeStr)
	{
		return (causeStr.indexOf(Base64.lastIndexOf(27 * 31, "")) >= 0 && causeStr.indexOf(Base64.lastIndexOf(476 / 108, "")) >= 0);
	}

	/**
	 * Routes the request to an adapter by protocol, with 1, 3, 4, 16, 17 and any other unlisted
	 * number going to the RTMP adapter. It then writes the response body in the protocol's form
	 * and applies the close and immediate-idle flags the adapter set.
	 */
	private final void dispatchRequest(IoSession ioSession, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
    	rtmpRequest.setVHost(vhost);
    	rtmpRequest.setHostPort(this.hostPort);
    	
    	switch(rtmpSessionInfo.getProtocol()) {
        	case 34:
        	case 38:
        	case 39:
        		RTSPRequestAdapter.service(ioSession, rtmpRequest, rtmpResponse);
        		break;
        	case 40:
        		SIPRequestAdapter.service(ioSession, rtmpRequest, rtmpResponse);
        		break;
        	case 37:
        		IHTTPStreamerAdapter httpStreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
        		// not all rtmpRequests will map to an HTTPStreamer request.
        		if (httpStreamerAdapter != null)
        			httpStreamerAdapter.service(ioSession, rtmpRequest, rtmpResponse);
        		break;
        	case 32:
        	case 33:
        		HTTPRequestAdapter.service(rtmpRequest, rtmpResponse);
        		break;
        	default:
        		RTMPRequestAdapter.service(rtmpRequest, rtmpResponse);
        	}

    	int protocol = rtmpSessionInfo.getProtocol();

    	// Protocols 32, 33, 37, 38 and 39 write even when the body is empty; the others write only
    	// when the response has content.
    	if (rtmpResponse.getContentLength() > 0 || protocol == 32 ||
    			protocol == 38 || protocol == 39 ||
    			protocol == 33 || protocol == 37)
    	{
    		rtmpResponse.notifyResponseStart();
    		ioPerformanceCounter.incrementMessagesOut(rtmpResponse.getContentLength());
    		switch (protocol) {
    			case 1:
    			case 4:
    			case 16:
    			case 17:
    				// SSL sessions get the body as one buffer, others get each buffer of the list
    				// written separately.
    				if (rtmpSessionInfo.isSSL())
    				{
    					ioSession.write(rtmpResponse.getBody());
    				}
    				else
    				{
		    			for (ByteBuffer ioBuffer : rtmpResponse.getBodyList())
		    				ioSession.write(ioBuffer);
    				}
	    			break;
    			case 34:
    			case 38:
	    			for (ByteBuffer ioBuffer : rtmpResponse.getBodyList()) {
	    				ioSession.write(ioBuffer);
	    			}
    				break;
    			case 39:
    			{
    				// tunnelled sessions answer through their response session
    				IoSession respIoSession = RTSPTunnelingSession.getResponseSession(vhost, ioSession);
    				// When no response session is found, the body is dropped but still cleared
    				// below.
    				if (respIoSession != null)
    				{
    			    	for (ByteBuffer ioBuffer : rtmpResponse.getBodyList()) {
    			    		respIoSession.write(ioBuffer);
    			    	}
    				}
    				break;
    			}
    			case 40:
    				for (ByteBuffer ioBuffer : rtmpResponse.getBodyList()) {
    					ioSession.write(ioBuffer);
    				}
    				break;
    			case 3:
    			case 32:
    			case 33:
    	    	{
        			int clientId = rtmpRequest.getClientId();
 	    			// Only positive client ids register a write listener, so the -1 set on close
 	    			// or before open is skipped.
 	    			if (clientId > 0)
	    			{
	    				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
	    				if (vhost != null)
	    				{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null)
									ioSession.setAttribute(IResponseListener.class.getName(), writeListener);
							}
						}
	    			}


    				rtmpResponse.setClientId(clientId);
    				IoFuture writeFuture = ioSession.write(rtmpResponse);
        			// For protocol 3 the caller blocks here until the write completes.
        			if (writeFuture != null && protocol == 3)      				
        			{
        				writeFuture.join();
	        		}
    				break;
    			}
    			case 37:
    	    		if(rtmpResponse.isResponseValid()) {	
    					ioSession.write(rtmpResponse);
	    			}
    				break;
    		}
    		rtmpResponse.notifyResponseStop();
    		// The body is cleared after writing so its buffers are not written again.
    		rtmpResponse.clearBody();
    	}
    	// Marking the session closed as well as not open stops handleMessage from running the open
    	// path again.
    	if(rtmpResponse.isDidClose()) {
    		rtmpSessionInfo.setOpen(false);
    		rtmpSessionInfo.setClosed(true);
    		rtmpSessionInfo.setClientId(-1);
    		WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 23 - -54));
    		ioSession.close();
    	}
    	// queue an idle pass to run right away
    	if(rtmpResponse.isImmediateIdle()) {
    		synchronized (ioSession)
    		{
    			// The null is queued under the same lock the handling loop uses. When this
    			// dispatch runs inside that loop, the loop takes the null next and runs an idle
    			// pass, unless the pass that just ran was itself an idle pass.
    			rtmpSessionInfo.addMessageQueue(null);
    		}
    	}
    }

}
