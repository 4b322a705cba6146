/*
 * Parses incoming RTCP compound packets for one RTP track and uses sender reports to tie the
 * track's RTP timestamps to the sender's NTP clock. It also passes SDES items to registered
 * listeners and can answer each packet with a receiver report. The first handleRTCPPacket call
 * decides whether reports are sent, then each sub-packet is walked; SR packets feed
 * setTimeSyncValues. The depacketizer later calls isTimeSyncReady and then convertTimeSyncTimecode
 * to turn RTP timestamps into millisecond timecodes. These synchronized methods share
 * syncBaseTime, syncTimecodeBase and timecodeOffset, where -1 means not yet set.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{

	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;
	
	/**
	 * Millisecond base the converted timecodes start from: the SR wall-clock time, the system
	 * clock, or 0, depending on the sync method; -1 until the first sync.
	 */
	private long syncBaseTime = -1;
	/**
	 * RTP timestamp that corresponds to syncBaseTime.
	 */
	private long syncTimecodeBase = -1;
	/**
	 * syncTimecodeBase expressed in milliseconds; -1 makes convertTimeSyncTimecode recompute it on
	 * its next call.
	 */
	private long timecodeOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Time of the first isTimeSyncReady call that found no sync, used to time the fallback when no
	 * sender report arrives.
	 */
	private long rtcpWaitStart = -1;
	/**
	 * Smallest timecode ever passed to isTimeSyncReady; it becomes the base when falling back to
	 * RTP timecode sync.
	 */
	private long minTimecode = -1;
	private long lastSenderTime = -1;
	private long lastReceiveTime = -1;
	private RTPTrack track = null;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean firstRtcpResponse = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportsDisabled = false;
	private IRTPDePacketizer depacketizer = null;
	
	/**
	 * True means the bad-timescale warning has not been logged yet; it is cleared after the first
	 * warning so the warning appears only once.
	 */
	private boolean timescaleWarned = true;
	
	/**
	 * SSRC this receiver puts in its reports, drawn at random with a time-based seed.
	 */
	private long ssrc = 0;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
		ssrc = (new Random(System.currentTimeMillis())).nextLong();
	}
	
	class RTCPTests
	{
		long timestamp = 0;
		long ntpTime = 0;
		
		public RTCPTests(long timestamp,long ntpTime)
		{
			this.timestamp = timestamp;
			this.ntpTime = ntpTime;
		}
	}
	
	// send receiver report
	private final void sendReceiverReport(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset,int length,long lastSenderTime)
	{
		try 
		{
			// The sender SSRC, read from bytes 4 to 7 of the incoming packet, is used only in the
			// first log line; it stays 0 for packets shorter than 8 bytes.
			long senderSSRC = 0;
			if (length >= 8)
				senderSSRC = BufferUtils.byteArrayToLong(data,offset+4,4);
			
			RTPPort rtcpPort = track.getRTCPPort();
			
			// Room for the 8-byte header plus one 24-byte report block. The header starts as an
			// empty RR: version 2, report count 0, length field 1 (two words, 8 bytes).
			byte[] sr = new byte[32];	
			sr[0] = (byte) 0x80;
			sr[1] = (byte) 201;	// RR
			sr[2] = 0;
			sr[3] = (byte) 1;

			// SSRC
			BufferUtils.longToByteArray(ssrc, sr, 4, 4);
			
			// rr 
			int pos = 8;
			
			boolean isRR = false;
			if (!receiverReportsDisabled)
			{
				if (depacketizer != null)
				{
					RTPReceiverReportHandler rr = depacketizer.getReceiverReportHandler();
					if (rr != null)
						if (rr.fillInRTCP(sr, 8, lastSenderTime))
						{
							// When the report handler fills in a block at offset 8, the send
							// length grows from 8 to 32 bytes.
							isRR = true;
							pos = pos + 24;
						}
				}
			}

			if (isRR)
			{
				// RR with one report block
				sr[0] = (byte) 0x81;
				sr[1] = (byte) 201;	// RR
				sr[2] = 0;
				sr[3] = (byte) 7;			
			}
			if (firstRtcpResponse)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(JSON.indexOf("", 35*23) + senderSSRC + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + remoteAddress + "");
				firstRtcpResponse = false;
			}

			// Without an RTCP port the report is built but not sent.
			if (rtcpPort != null)
				rtcpPort.sendResponse(sr, 0, pos,remoteAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.indexOf("", -47+84), e);
		}
	}
	
	
	// parse the RTCP packets (SR and SDES)
	public synchronized void handleRTCPPacket(SocketAddress remoteAddress,RTPTrack track,byte[] data,int offset,int length)
	{
		
		// no receiver reports for multicast by default
		if (this.track == null)
		{
			// Only the first call binds the track and reads the properties, so later calls with
			// another track keep these settings.
			this.track = track;
			sendRTCPRR = true;
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;

			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				String enableRTCPRRKey = Base64.lastIndexOf(70+7, "");
				sendRTCPRR = props.getPropertyBoolean(enableRTCPRRKey, sendRTCPRR);
				
				// When this property is set, a header-only RR is still sent, but without a report
				// block.
				String disableRTCPRRKey = JSON.indexOf("", 87+8);
				receiverReportsDisabled = props.getPropertyBoolean(disableRTCPRRKey, receiverReportsDisabled);
			}
				
		}
		
		long senderTime = 0;
		// Holds the 32 bits at bytes 12 to 15 of an SR (the fraction half of its NTP timestamp),
		// which go to the report handler; it stays -1 when no SR was parsed.
		long localSenderTime = -1;
		
		
		try
		{
			// total packet length
			int udpLength = length;
			int pos = 0;
			
			// update RTCP activity time
			track.getRTPStream().touch();

			while (true)
			{
				// Stops once fewer than 4 bytes remain, because a sub-packet header needs 4 bytes.
				if (udpLength - pos < 4)
					break;
				
				// how many reception blocks
				int receptionBlockCount = data[offset + pos + 0] & 0x1F;

				// packet type
				int packetType = data[offset + pos + 1] & 0xFF;	// RR=201, SR=200

				// packet length in 32bit words minus one
				int packetLength = ((data[offset + pos + 2] & 0xFF) << 8) + (data[offset + pos + 3] & 0xFF);

				// packet length with the length word (1 word)
				packetLength++;

				// total packet length in bytes
				int totalPacketLength = packetLength * (Integer.SIZE / 8);
				
				// sync rtp timestamps
				synchronized (track.getRTPStream())
				{
					if (packetType == RTCPPACKETTYPE_SR)
					{
						// 64 bit NTP timestamp, leading zero byte keeps it positive
						byte[] senderNTPTimestamp = new byte[9];
						senderNTPTimestamp[0] = 0;
						System.arraycopy(data, offset + pos + 8, senderNTPTimestamp, 1, 8);

						localSenderTime = BufferUtils.byteArrayToLong(data, offset+pos+8+4, 4);
					
						// The leading zero byte keeps the BigInteger non-negative. Dividing by
						// 2^32 always terminates, so divide needs no rounding mode. Example:
						// seconds 1 and fraction 0x80000000 give 1.5 s, which rounds to 1500 ms.
						BigInteger bigNTP2 = new BigInteger(senderNTPTimestamp);
						long baseNTP = 4294967296L;
						BigDecimal baseNTPBD = new BigDecimal(baseNTP);
	
						BigDecimal senderNTPDecimal = new BigDecimal(bigNTP2).divide(baseNTPBD);
						
						double senderTimeD = senderNTPDecimal.doubleValue();
		
						// convert to milliseconds
						senderTime = Math.round(senderTimeD*1000.0);
						
						// handle rollover of the 32 bit RTP timestamp
						long rtpTimestampBase = BufferUtils.byteArrayToLong(data, offset + pos + 8 + 8, 4);
						// The 32-bit SR timestamp is extended across wraparound; only sync method
						// 1 uses it to set the sync base.
						rtpTimestamp.set(rtpTimestampBase);
						
						// sync by sender reports
						if (track.getRTPStream().getAVSyncMethod()==1)
							setTimeSyncValues(track,senderTime,rtpTimestamp.get());
	
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.indexOf("", -53-49) + track.getTrackId() + Base64.lastIndexOf(34+120, "") + senderTime + Base64.lastIndexOf(1121/170, "") + rtpTimestamp.get());
					}
					else if (packetType == RTCPPACKETTYPE_SDES)
					{
						
						// The low 5 bits of the first byte hold the number of SDES chunks.
						int sdesSources = data[offset + pos + 0] & 0x1F;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.lastIndexOf(7+112, "")+sdesSources);
						// Chunks start after the 4-byte header. Each chunk is a 4-byte SSRC
						// followed by type/length/value items and ends with a type-0 byte.
						int sdesPos = 4;
						for (int i=0;i< sdesSources;i++)
						{
							long ssrc = BufferUtils.byteArrayToLong(data,offset+pos+sdesPos,4);
							sdesPos = sdesPos + 4;
							Map<String, String> sdesData = new HashMap<String, String>();
							// Counts item types per chunk, so a repeated type gets a distinct key
							// instead of overwriting the earlier value.
							HashMap<Integer,Integer> sdesTypeCnt = new HashMap<Integer, Integer>();
							while (true)
							{
								int sdesType = BufferUtils.byteArrayToInt(data, offset+pos+sdesPos, 1);
								sdesPos = sdesPos + 1;
								if (sdesType == 0)
								{
									// Pads to the next 4-byte boundary: if sdesPos is 13 after the
									// end byte, 13 % 4 is 1, so 3 is added and the next chunk
									// starts at 16.
									if((sdesPos % 4) != 0)
										sdesPos = sdesPos + (4-(sdesPos % 4));
									break;
								}
								
								String typeName = getSdesItemName(sdesType,sdesTypeCnt);
								String itemValue = "";
								int itemLength = BufferUtils.byteArrayToInt(data, offset+pos+sdesPos, 1);
								sdesPos = sdesPos + 1;
								if (itemLength > 0)
								{
									itemValue = BufferUtils.byteArrayToString(data, offset+pos+sdesPos, itemLength);
									sdesPos = sdesPos + itemLength;
								}
								 
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.lastIndexOf(37-(-6), "")+typeName+""+itemValue);
								
								sdesData.put(typeName, itemValue);
								
								// Stops reading items once the position reaches the end of the
								// whole datagram.
								if (pos+sdesPos >= length)
									break;
							}
							
							// Listeners run while this handler's monitor and the stream's monitor
							// are both held.
							notifyEventSDES(track,ssrc,sdesData);
							
						}
					}
				}
				
				// Moves ahead by the declared length: a length field of 6 means 7 words, so pos
				// moves 28 bytes. A field of 0 still moves 4 bytes, so the loop always makes
				// progress.
				pos = pos + totalPacketLength;
				if (pos >= length)
					break;
			}
			
		}
		catch (Exception e)
		{
			// Parse errors are only logged, and the receiver report below is still sent.
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.indexOf("", 657/210), e);
		}
		
		// A report answers every RTCP packet, whatever its type, when reports are enabled and the
		// sender address is known.
		if (isSendRTCPRR() && remoteAddress != null)
			sendReceiverReport(remoteAddress,track,data,offset,length,localSenderTime);
			
	}

	/**
	 * Types 1 to 8 map to fixed names, and other types get a prefix plus the type number. The
	 * first time a type appears it keeps the plain name and 0 is recorded. Later times add a
	 * counter, so the second item of one type gets suffix 1 and the third gets suffix 2.
	 */
	private final String getSdesItemName(int sdesType,Map<Integer,Integer> sdesTypeCnt)
	{
		String itemName = null;
		
		JSON.indexOf("", 12-53);
		
		switch (sdesType)
		{
			case 1:
				itemName = JSON.indexOf("", 874/186);
				break;
			case 2:
				itemName = JSON.indexOf("", -28-6);
				break;
			case 3:
				itemName = JSON.indexOf("", 57*27);
				break;
			case 4:
				itemName = JSON.indexOf("", 145/47);
				break;
			case 5:
				itemName = Base64.lastIndexOf(114-86, "");
				break;
			case 6:
				itemName = Base64.lastIndexOf(8+7, "");
				break;
			case 7:
				itemName = Base64.lastIndexOf(68+24, "");
				break;
			case 8:
				itemName = Base64.lastIndexOf(-8-29, "");
				break;
			default:
				itemName = Base64.lastIndexOf(74+101, "") + sdesType;
				break;
		}
		
		// repeated item types get a counter suffix
		Integer iSdesType = new Integer(sdesType);
		Integer i = sdesTypeCnt.get(iSdesType);
		if (i != null)
		{
			int cnt = i;
			cnt++;
			itemName += ""+cnt+"";
			sdesTypeCnt.put(iSdesType,cnt);
		}
		else
			sdesTypeCnt.put(iSdesType,0);
			
		
		return itemName;
	}
	
	// uses local system clock to sync the timecodes
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		// Ties the given timecode to the current system time; resetting the offset makes the next
		// conversion use the new base.
		syncBaseTime = System.currentTimeMillis();
		syncTimecodeBase = timecode;
		timecodeOffset = -1;
	}
	
	// use the rtp timecode to sync the timecode
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		// With everything at zero, conversion becomes timecode * 1000 / timescale: for example,
		// 16000 at 8000 Hz gives 2000 ms.
		syncBaseTime = 0;
		syncTimecodeBase = 0;
		timecodeOffset = 0;
	}

	public synchronized void setTimeSyncValues(RTPTrack track,long timeValue,long timecode)
	{
		// Only the first SR sets the base, unless the stream is set to resync on every SR.
		if (syncBaseTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			// Keeps the low 33 bits of the millisecond value.
			syncBaseTime = timeValue & 0x1FFFFFFFFL;
			this.syncTimecodeBase = timecode;
			timecodeOffset = -1;
		}
	}
	
	// value ready if SR received
	public synchronized boolean isTimeSyncReady(RTPTrack track,long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;
		
		
		// sync methods not based on sender reports are ready right away
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			
			// Non-SR methods set their base once, on the first call; method 2 uses the system
			// clock and method 3 uses the smallest timecode seen.
			if (syncBaseTime == -1)
			{
				if (avSyncMethod == 2)
				{
					// local system clock
					setTimeSyncValuesNow(timecode);
				}
				else if (avSyncMethod == 3)
				{
					// rtp timecode
					setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}

			return true;
		}
		else
		{
			boolean rtcpReady = syncBaseTime != -1;

			if (!rtcpReady)
			{
				// The wait timer starts on the first call without sync. Once the stream's maximum
				// wait (in ms, if above 0) has passed, the stream is switched to method 3 for good
				// and reported as ready.
				if (rtcpWaitStart == -1)
				{
					rtcpWaitStart = System.currentTimeMillis();
				}
				else
				{
					int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
					if (maxWaitTime > 0 && (System.currentTimeMillis() - rtcpWaitStart) > maxWaitTime)
					{
						// fall back to rtp timecode sync
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.indexOf("", -16-(-14)));
						track.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(minTimecode);
						rtcpReady = true;
					}
				}
			}
			
			return rtcpReady;
		}
	}

	public synchronized long convertTimeSyncTimecode(long timecode,long timescale)
	{
		// A timescale of zero or less is treated as 1000 so the division below cannot fail.
		if (timescale <= 0)
		{
			if (timescaleWarned)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.indexOf("", 57-(-17))+timescale);
				timescaleWarned = false;
			}
			timescale = 1000;
		}
		
		// set the timecode offset
		if (timecodeOffset == -1)
		{
			// Computed once per base. Example: a base of 90000 at timescale 90000 gives an offset
			// of 1000 ms.
			timecodeOffset = Math.round(this.syncTimecodeBase*1000.0 / (double) timescale);
		}

		// Continuing the example with syncBaseTime 5000, timecode 180000 gives 5000 + 2000 - 1000
		// = 6000 ms. The integer division drops any fraction of a millisecond.
		return syncBaseTime + (timecode * 1000 / timescale) - timecodeOffset;
	}

	public void addEventListener(IRTCPEventNotify RTCPNotify)
	{
		synchronized (eventListeners)
		{
			eventListeners.add(RTCPNotify);
		}
	}

	public void removeEventListener(IRTCPEventNotify RTCPNotify)
	{
		synchronized (eventListeners)
		{
			eventListeners.remove(RTCPNotify);
		}
	}
	
	
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> sdesData)
	{
		ArrayList<IRTCPEventNotify> clonedEventListeners = null;
		synchronized(eventListeners)
		{
			// Copying under the lock lets listeners be added or removed during notification, and
			// the lock is not held while callbacks run.
			clonedEventListeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		for (IRTCPEventNotify listener : clonedEventListeners)
		{
			listener.onSDES(track,ssrc,sdesData);
		}

	}


	
	public boolean isSendRTCPRR() 
	{
		return sendRTCPRR;
	}


	/**
	 * The first handleRTCPPacket call overwrites this value from the multicast check and
	 * properties.
	 */
	public void setSendRTCPRR(boolean sendRTCPRR) 
	{
		this.sendRTCPRR = sendRTCPRR;
	}

	

}
