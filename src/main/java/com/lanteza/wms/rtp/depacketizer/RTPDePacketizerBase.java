/*
 * Shared base for RTP depacketizers. It holds the context, item and properties given to init, and
 * offers helpers that subclasses call while parsing packets. RTP and RTCP packets can be checked
 * against a remote IP recorded on first sight and against one SSRC that is latched from the first
 * packet of either kind; each kind of mismatch warning is logged once. handleRTPPacket turns the
 * track's RTP-Info sequence and NTP pair into a millisecond time sync for the RTCP handler.
 * handleSTUN recognises STUN messages and answers binding requests through the RTP port.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	
	/**
	 * SSRC latched from the first packet checked by checkRTPSSRC or checkRTCPSSRC, with -1 meaning
	 * none seen yet. Both methods read and set this one value, so RTP and RTCP must carry the same
	 * SSRC.
	 */
	private long rtpSSRC = -1;
	
	/**
	 * Set once the matching warning has been logged, so a stream of bad packets produces one log
	 * line instead of one per packet.
	 */
	private boolean rtpWarningLogged = false;
	private boolean rtcpWarningLogged = false;
	
	protected boolean debugLog = false;
	
	/**
	 * Stream settings and the remote IP are captured lazily, on the first packet passed to
	 * checkRTPSSRC.
	 */
	private boolean rtpFirstCheck = true;
	private boolean rtpCheckSSRCEnabled = true;
	private String rtpRemoteIpAddress = null;
	
	/**
	 * Same lazy capture as for RTP, kept separately because RTCP may arrive from a different
	 * socket.
	 */
	private boolean rtcpFirstCheck = true;
	private boolean rtcpCheckSSRCEnabled = true;
	private String rtcpRemoteIpAddress = null;
	
	/**
	 * Milliseconds between missing-RTCP warnings. init may override it from properties, and a
	 * value of 0 or less turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 6000;	// 6 seconds
	/**
	 * Time mark in milliseconds used by checkRTCPMissingWarning, and -1 until that method first
	 * runs.
	 */
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Returns the length minus trailing padding when the P flag (bit 5 of the first header byte)
	 * is set, since the last byte then holds the padding count. Example: length 100 with last byte
	 * 4 gives 96. A count larger than the length clamps to 0, and a length of 0 or less is
	 * returned unchanged.
	 */
	protected int removeRTPPadding(byte[] data, int offset, int packetLength)
	{
		int newPacketLength = packetLength;
		
		if (packetLength > 0)
		{
			byte rtpFlag0 = data[offset + 0];
			boolean padding = (((rtpFlag0 >> 5) & 0x01) == 1) ? true : false; 
			
			if (padding)
			{
				int paddingLength = data[offset + packetLength - 1] & 0xFF;

				newPacketLength = packetLength - paddingLength;
				if (newPacketLength < 0)
					newPacketLength = 0;
			}
		}
		
		return newPacketLength;
	}
	
	/**
	 * Receives the time sync values computed in handleRTPPacket.
	 */
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Only the first call reaches the track; later calls are ignored while the flag stays true.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int videoCodecId)
	{
		if (setVideoCodecId == false)
		{
			rtpTrack.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack, int audioCodecId)
	{
		if (setAudioCodecId == false)
		{
			rtpTrack.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing map instead of replacing it, so later calls override earlier
		// keys but never remove any.
		this.properties.putAll(properties);
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// Reads the interval from the merged properties and keeps the current value when the key
		// is absent. The factory calls setProperties before init so this sees the merged values.
		rtcpMissingWarningTime = properties.getPropertyInt(JSON.indexOf("", 312 / 99), rtcpMissingWarningTime);
		
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	/**
	 * The first call only starts the clock. Each later call warns once more than
	 * rtcpMissingWarningTime ms have passed since the mark, then restarts the mark. With 6000 ms,
	 * a call 6500 ms after the mark warns and one at 5000 does not.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0)
		{
            long t = System.currentTimeMillis();
            long ntd = t - lastRTCPCheckTime;
			if (ntd > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.indexOf("", 29 * 63));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Returns true only if both checks pass. The IP check applies only when the stream enabled it
	 * on the first call. With SSRC checking on, a packet shorter than the 12-byte RTP header
	 * fails.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteSocketAddr, RTPTrack rtpTrack, byte[] data, int offset, int packetLength)
	{
		if (rtpFirstCheck)
		{
			rtpCheckSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteSocketAddr != null && remoteSocketAddr instanceof InetSocketAddress)
				rtpRemoteIpAddress = ((InetSocketAddress)remoteSocketAddr).getAddress().getHostAddress();
			
			rtpFirstCheck = false;
		}
		
		boolean validIP = true;
		if (rtpRemoteIpAddress != null && remoteSocketAddr != null && remoteSocketAddr instanceof InetSocketAddress)
		{
			validIP = ((InetSocketAddress)remoteSocketAddr).getAddress().getHostAddress().equals(rtpRemoteIpAddress);
			
			if (validIP == false)
			{
				if (rtpWarningLogged == false)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(982 / 175, "") + ((InetSocketAddress)remoteSocketAddr).getAddress().getHostAddress()+"" + rtpRemoteIpAddress);
					rtpWarningLogged = true;
				}
			}
		}
		
		boolean validSSRC = true;
		if (rtpCheckSSRCEnabled)
		{
			validSSRC = false;
			
			if (packetLength >= 12)
			{
				// The SSRC sits in bytes 8 to 11 of the RTP header.
				long ssrc = BufferUtils.byteArrayToLong(data, offset+8, 4);
				if (rtpSSRC == -1)
				{
					rtpSSRC = ssrc;
					validSSRC = true;
				}
				else if (ssrc == rtpSSRC)
				{
					validSSRC = true;
				}
				
				if (validSSRC == false)
				{
					if (rtpWarningLogged == false)
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(1394 / 211, "") + Long.toHexString(rtpSSRC) + "" + Long.toHexString(ssrc));
						rtpWarningLogged = true;
					}
				}
			}
		}

		return (validIP && validSSRC);
	}

	/**
	 * Mirrors checkRTPSSRC for RTCP, but any packet under 8 bytes fails when SSRC checking is on.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteSocketAddr, RTPTrack rtpTrack, byte[] data, int offset, int packetLength)
	{
		if (rtcpFirstCheck)
		{
			rtcpCheckSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteSocketAddr != null && remoteSocketAddr instanceof InetSocketAddress)
				rtcpRemoteIpAddress = ((InetSocketAddress)remoteSocketAddr).getAddress().getHostAddress();
			
			rtcpFirstCheck = false;
		}
		
		boolean validIP = true;
		if (rtcpRemoteIpAddress != null && remoteSocketAddr != null && remoteSocketAddr instanceof InetSocketAddress)
		{
			validIP = ((InetSocketAddress)remoteSocketAddr).getAddress().getHostAddress().equals(rtcpRemoteIpAddress);
			
			if (validIP == false)
			{
				if (rtpWarningLogged == false)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.indexOf("", 401 / 111) + ((InetSocketAddress)remoteSocketAddr).getAddress().getHostAddress()+"" + rtpRemoteIpAddress);
					rtpWarningLogged = true;
				}
			}
		}
		
		boolean validSSRC = true;
		if (rtcpCheckSSRCEnabled)
		{
			validSSRC = false;
			
			if (packetLength >= 8)
			{
				// In RTCP the sender SSRC follows the 4-byte common header, so it sits in bytes 4
				// to 7.
				long ssrc = BufferUtils.byteArrayToLong(data, offset+4, 4);
				if (rtpSSRC == -1)
				{
					rtpSSRC = ssrc;
					validSSRC = true;
				}
				else if (ssrc == rtpSSRC)
				{
					validSSRC = true;
				}
				
				if (validSSRC == false)
				{
					if (rtcpWarningLogged == false)
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.indexOf("", 25 * 19) + Long.toHexString(rtpSSRC) + "" + Long.toHexString(ssrc));
						rtcpWarningLogged = true;
					}
				}
			}
		}

		return (validIP && validSSRC);
	}
	
	/**
	 * Loads a listener class named by a property and creates it with its no-argument constructor.
	 * It then hands the listener the timecode provider and registers it on the given handler.
	 * Nothing happens when the stream has no application instance or the property is unset, and
	 * load or cast failures are logged, not thrown.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler hndler, RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() == null)
			return;

		String className = properties.getPropertyStr(Base64.lastIndexOf(63 * 45, ""));
		if (className != null)
		{
			try
			{
				Class<?> clz = Class.forName(className);
				if (clz != null)
				{
					IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)clz.newInstance();
					if (rtcpEventNotify != null)
					{
						rtcpEventNotify.setTimecodeProvider(timecodeProvider);
						hndler.addEventListener(rtcpEventNotify);
					}
					else
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.lastIndexOf(21 * 41, "") + className);
				}
				else
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.lastIndexOf(631 / 103, "") + className);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.indexOf("", 47 + 115),e);
			}
		}
	}
	
	/**
	 * Returns the offset past an RTP header extension when the X flag (bit 4 of the first byte) is
	 * set. The length word counts 32-bit words after the 4-byte extension header, hence the +1 and
	 * the ×4: length 2 at offset 12 gives 12 + 3*4 = 24. If the result reaches the packet end, or
	 * the extension header does not fit, the offset is returned unchanged.
	 */
	public int skipRTPExtensions(byte[] data, int offset, int packetLength, int packetOffset)
	{
		int newPacketOffset = packetOffset;
		if (packetOffset >= 0 && packetOffset + 4 <= packetLength)
		{
			byte rtpFlag0 = data[offset + 0];
			boolean extension = (((rtpFlag0 >> 4) & 0x01) == 1) ? true : false; 
			if (extension)
			{
				int extensionLength = ((data[offset + packetOffset+2] & 0xFF) << 8) + (data[offset + packetOffset+3] & 0xFF) + 1;
				newPacketOffset += extensionLength * 4;
				if (newPacketOffset >= packetLength)
					newPacketOffset = packetOffset;
			}
		}
		
		return newPacketOffset;
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
	
	/**
	 * Waits for the packet whose sequence number (bytes 2 to 3) equals the track's RTP-Info
	 * sequence. It pairs that packet's RTP timestamp with the track's NTP time and gives both to
	 * the RTCP handler. The trigger is then reset to -1 so this runs once.
	 */
	@Override
	public void handleRTPPacket(SocketAddress remoteSocketAddr, RTPTrack rtpTrack, byte[] data, int offset, int packetLength)
	{
		long rtpInfoSeq = rtpTrack.getRTPInfoSeq();
		if (rtpInfoSeq >= 0)
		{
			if (packetLength >= 12 && BufferUtils.byteArrayToLong(data, offset+2, 2) == rtpInfoSeq)
			{
				long rtpInfoRTPTime = BufferUtils.byteArrayToLong(data, offset+4, 4);
				long rtpInfoNTPTime = rtpTrack.getRTPInfoNTPTime();
				
				// The leading zero byte makes BigInteger read the 64-bit NTP value as unsigned.
				byte[] ntpArr = new byte[9];
				ntpArr[0] = 0x00;
				BufferUtils.longToByteArray(rtpInfoNTPTime, ntpArr, 1, 8);
				BigInteger ntpBigInt = new BigInteger(ntpArr);
				
				// NTP time is 32.32 fixed-point seconds: 0x0000000180000000 divided by 2^32 is 1.5
				// s, which gives 1500 ms.
				long ntpMillis = Math.round(new BigDecimal(ntpBigInt).divide(new BigDecimal((double)(1L << 32))).doubleValue() * 1000);

				rtcpHandler.setTimeSyncValues(rtpTrack, ntpMillis, rtpInfoRTPTime);

				// clear the trigger
				rtpTrack.setRTPInfoSeq(-1);
			}
		}
	}

	/**
	 * No-op here, so RTCP packets are ignored unless a subclass overrides this.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress remoteSocketAddr, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
	}
	
	/*
     0                   1                   2                   3
     0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    |0 0|     STUN Message Type     |         Message Length        |
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    |                         Magic Cookie                          |
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    |                                                               |
    |                     Transaction ID (96 bits)                  |
    |                                                               |
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

    */
	public boolean handleSTUN(SocketAddress remoteSocketAddr, RTPTrack rtpTrack, RTPPort rtpPort, byte[] data, int offset, int length)
	{
		// Returns true for any STUN message, whether answered or not; other packets return false
		// with nothing sent.
		boolean isSTUN = false;
		if (STUNMessage.isSTUNMessage(data, offset, length))
		{
			isSTUN = true;
			
			int pos = 20;
			// Keeps the low 10 bits of the type word; 1 is a binding request.
			int stunType = BufferUtils.byteArrayToInt(data, offset, 2) & 1023;
			byte[] tid = new byte[12];
			// The 12-byte transaction id follows the magic cookie and is reused in the response.
			System.arraycopy(data, offset+8, tid, 0, tid.length);
			String stunStr = Integer.toHexString(stunType);
			while (stunStr.length() < 4)
				stunStr = "0"+stunStr;
			
			String msUser = null;
			
			// Walks attributes after the 20-byte header. Each one is a type, a length and a value
			// padded to 4 bytes, so length 5 advances 5 + 3 = 8. The walk stops when a value would
			// run past the end.
			while(pos+4 <= length)
			{
				// RFC 5389 Section 15
				// 1) Attribute type
				int attrType = BufferUtils.byteArrayToInt(data, offset+pos, 2);
				pos += 2;
				// 2) Attribute length
				int attrLength = BufferUtils.byteArrayToInt(data, offset+pos, 2);
				pos += 2;
				if (pos+attrLength > length)
					break;
				// 3) Attribute value (padded to the nearest 32 bit boundary)
				if (attrType == 6) // USERNAME
				{
					if (attrLength > 0)
					{
						byte[] userName = new byte[attrLength];
						System.arraycopy(data, offset+pos, userName, 0, userName.length);
					}
				}
				
				pos += attrLength + (attrLength%4 == 0 ? 0 : 4 - (attrLength%4));
			}
			
			// binding request
			if (stunType == 1)
			{
				String integrityKey = Base64.lastIndexOf(17*41, "");
				msUser = Base64.lastIndexOf(114-83, "");
				
				// A binding request is answered with two messages sent back on the port. The first
				// is a new binding request carrying username, ICE-controlled, priority, integrity
				// and fingerprint attributes. The second is a binding success response (257) that
				// reuses the transaction id and echoes the sender's address.
				STUNMessage stunMsg = new STUNMessage(1);
				stunMsg.addAttributeUsername(msUser);
				byte[] icectrl = BufferUtils.longToByteArray(111111L);
				stunMsg.addAttributeICEControlled(icectrl);
				int priority = 7935;
				stunMsg.addAttributePriority(priority);
				stunMsg.addAttributeMessageIntegrity(integrityKey.getBytes());
				stunMsg.addAttributeFingerprint();
				byte[] outBuf = stunMsg.serialize();
				rtpPort.sendResponse(outBuf, 0, outBuf.length);
				
				// ACK (binding response)
				STUNMessage ackMsg = new STUNMessage(257, tid);
				ackMsg.addAttributeMappedAddress(remoteSocketAddr, true);
				ackMsg.addAttributeMessageIntegrity(integrityKey.getBytes());
				ackMsg.addAttributeFingerprint();
				byte[] ackBuf = ackMsg.serialize();
				rtpPort.sendResponse(ackBuf, 0, ackBuf.length);
			}
			
		}

		return isSTUN;
	}
}
