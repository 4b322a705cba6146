/*
 * Wraps another RTP depacketizer and hands it RTP packets reordered by sequence number, while
 * RTCP, setup and shutdown calls go straight through to it. handleRTPPacket stores each packet
 * under a shared lock in an arrival-order queue and a sequence-keyed map, and starts a daemon
 * PacketSender thread when packets first arrive. That thread wakes every flushTime ms and, once
 * the oldest packet has waited bufferTime ms, releases packets in sequence order to the wrapped
 * depacketizer outside the lock. Sequence numbers skipped over are recorded as lost for
 * lostPacketTimeout ms so late copies are dropped on arrival. setDePacketizer must come first,
 * since all methods but getProperties dereference it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;

	/**
	 * One held RTP packet; buffer is the caller's array kept by reference with its offset and
	 * length, and arrivalTime sets when it may be released.
	 */
	class SortedRTPPacket
	{
		int seqNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte buffer[] = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}

	/**
	 * A sequence number given up on at lostTime; while it sits in lostBySeq, an arriving packet
	 * with that number is dropped.
	 */
	class LostPacket
	{
		int seqNumber = 0;
		long lostTime = 0;

		public LostPacket(int seqNumber, long lostTime)
		{
			super();
			this.seqNumber = seqNumber;
			this.lostTime = lostTime;
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * -1 until the first packet is released, then the next sequence number expected, kept
		 * within 0..65535.
		 */
		private int lastSequence = -1;

		/**
		 * Only sets the flag; run checks it under the same monitor before and after each sleep, so
		 * the thread ends within one pass plus one flushTime.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}

    	@Override
    	public void run()
    	{
    		List<String> warnings = new ArrayList<String>();
    		List<SortedRTPPacket> sendList = new ArrayList<SortedRTPPacket>();
    		while(true)
    		{
    			try
    			{
	    			SortedMap<Integer, SortedRTPPacket> packetsBySeqSub;
	    			long now = System.currentTimeMillis();
	    			long sendTime = now - bufferTime;
	    			long lostTime = now-lostPacketTimeout;
	    	    	synchronized(lock)
	    	    	{
	    	    		// Searching from the expected number keeps release in order; if nothing is
	    	    		// held at or above it, the whole map is used so numbers that wrapped past
	    	    		// 65535 (expected 65530, only 2 and 3 held) still go out.
	    	    		if (lastSequence < 0)
	    	    			packetsBySeqSub = packetsBySeq;
	    	    		else
	    	    		{
	    	    			packetsBySeqSub = packetsBySeq.tailMap(new Integer(lastSequence));
	    	    			if (packetsBySeqSub.size() <= 0)
	    	    				packetsBySeqSub = packetsBySeq;
	    	    		}

	    	    		// lostQueue is in insertion order, so expired records are taken from the
	    	    		// front until one is younger than lostPacketTimeout.
	    	    		if (lostQueue.size() > 0)
	    	    		{
	    	    			while(lostQueue.size() > 0)
	    	    			{
	    	    				if (lostQueue.peek().lostTime <= lostTime)
	    	    				{
	    	    					LostPacket lostPacket = lostQueue.remove();
	    	    					lostBySeq.remove(new Integer(lostPacket.seqNumber));
	    	    				}
	    	    				else
	    	    					break;
	    	    			}
	    	    		}

	    	    		while(arrivalQueue.size() > 0)
						{
							// Release is paced by the oldest arrival, but the packet released is
							// the lowest number in the chosen map, which can be another packet;
							// arrivalQueue.remove finds it by identity since SortedRTPPacket keeps
							// Object.equals.
							if (arrivalQueue.peek().arrivalTime <= sendTime)
							{
								if (packetsBySeqSub.size() > 0)
								{
									SortedRTPPacket packet = packetsBySeqSub.remove(packetsBySeqSub.firstKey());
		    	    				arrivalQueue.remove(packet);
									sendList.add(packet);

									if (lastSequence < 0)
										lastSequence = packet.seqNumber;
									else if (lastSequence == packet.seqNumber)
									{
										// same seq
									}
									else
									{
										if (logPacketLoss)
											warnings.add(Base64.lastIndexOf(-25 - 24, "")+streamId+""+packet.track.getTrackId()+Base64.lastIndexOf(60 + 52, "")+lastSequence+JSON.indexOf("", 314 / 94)+packet.seqNumber);

										// mark the skipped sequence numbers as lost so late arrivals are dropped
										int gap = 0;
										// Marks from the expected number up to, not including, the
										// released one: expected 100 and released 103 marks 100,
										// 101 and 102 lost, then lastSequence becomes 104. A
										// larger gap stops after maxLossBurst + 1 records.
										int lseq = lastSequence;
										do
										{
											LostPacket lostPacket = new LostPacket(lseq, now);
											lostBySeq.put(new Integer(lostPacket.seqNumber), lostPacket);
											lostQueue.add(lostPacket);
											gap++;
											lseq = (lseq+1)%65536;
										}
										while(lseq != packet.seqNumber && gap <= maxLossBurst);
									}
									lastSequence = (packet.seqNumber+1)%65536;
									// Released 65535 makes the expected number wrap to 0, and the
									// tail map from 0 is the whole map.
									if (lastSequence == 0)
										packetsBySeqSub = packetsBySeq.tailMap(new Integer(lastSequence));
								}
								else
									break;
							}
							else
								break;
						}
	    	    	}
	    	    	// Delivery and logging run after the lock is released, so handleRTPPacket is
	    	    	// not held up while the wrapped depacketizer works.
	    	    	if (sendList.size() > 0)
	    	    	{
	    	    		for(SortedRTPPacket packet : sendList)
	    	    		{
	    	    			dePacketizer.handleRTPPacket(packet.address, packet.track, packet.buffer, packet.offset, packet.length);
	    	    		}
	    	    		sendList.clear();
	    	    	}

	    	    	if (warnings.size() > 0)
	    	    	{
	    	    		for(String warn : warnings)
	    	    		{
	    	    			WMSLoggerFactory.getLogger(RTSPCore.class).warn(warn);
	    	    		}
	    	    		warnings.clear();
	    	    	}

	    	    	synchronized(this)
	    	    	{
	    	    		if (quitRequested)
	    	    		{
	    	    			running = false;
	    	    			return;
	    	    		}
	    	    	}
	       			Thread.sleep(flushTime);
	    	    	synchronized(this)
	    	    	{
	    	    		if (quitRequested)
	    	    		{
	    	    			running = false;
	    	    			return;
	    	    		}
	    	    	}
    			}
    			catch(Exception e)
    			{
    				// An exception is logged and the loop goes on to its next pass rather than
    				// ending the thread.
    				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 1009 / 215) + streamId + Base64.lastIndexOf(228 / 73, ""), e);
    			}
    		}
    	}
	}

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();

	private int bufferTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
	private int flushTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	/**
	 * init sets it to three times bufferTime, e.g. 500 gives 1500, unless its own property
	 * overrides that.
	 */
	private int lostPacketTimeout = -1; // defaults to 3 times buffersize
	/**
	 * Caps how many lost records one gap can create.
	 */
	private int maxLossBurst = 30;
	private boolean logPacketLoss = DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;
	private String streamId = "";
	private boolean needsStreamId = true;

	private PacketSender packetSender = null;

	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> arrivalQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySeq = new TreeMap<Integer, SortedRTPPacket>();

	private LinkedList<LostPacket> lostQueue= new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostBySeq = new TreeMap<Integer, LostPacket>();

	/**
	 * True means the warning for bypassed packets has not been logged yet; it is logged once, then
	 * cleared.
	 */
	private boolean interleavedWarned = true;

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// The entries are copied into this wrapper's own properties, which init reads, so this
		// must be called before init for them to apply.
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);

		bufferTime = properties.getPropertyInt(Base64.lastIndexOf(22 + 7, ""), bufferTime);
		flushTime = properties.getPropertyInt(JSON.indexOf("", 52 + 57), flushTime);
		logPacketLoss = properties.getPropertyBoolean(JSON.indexOf("", -40 - -13), logPacketLoss);

		// Derived after bufferTime has taken its configured value, so the default timeout follows
		// the configured buffer time.
		lostPacketTimeout = 3 * bufferTime;
		lostPacketTimeout = properties.getPropertyInt(JSON.indexOf("", 39 - -45), lostPacketTimeout);
		maxLossBurst = properties.getPropertyInt(JSON.indexOf("", -38 - 56), maxLossBurst);

		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(11 * 23, "") + bufferTime);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(27 * 29, "") + flushTime);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-21 - 36, "") + logPacketLoss);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);

		if (packetSender != null)
		{
			// The thread stops at its next check; pending packets still in the map are not
			// delivered by this call.
			packetSender.quit();
		}
		packetSender = null;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(address, track, buffer, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long now = System.currentTimeMillis();
		// packets beginning with 'G' (0x47) bypass the sorter
		if (buffer[offset] == (byte)'G')
		{
			dePacketizer.handleRTPPacket(address, track, buffer, offset, length);
			if (interleavedWarned)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", -43 - -5)+streamId+""+track.getTrackId()+JSON.indexOf("", -62 - 22));
				interleavedWarned = false;
			}
			return;
		}
		// The sender is started inside this block; needsStreamId stays true until both the stream
		// and its application instance exist, so the name lookup is retried on each packet until
		// then.
		if (needsStreamId)
		{
			RTPStream rtpStream = track.getStream();
			if (rtpStream != null)
			{
		    	IApplicationInstance appInstance = rtpStream.getAppInstance();
		    	if (appInstance != null)
		    	{
		    		streamId = appInstance.getContextStr()+""+rtpStream.getStreamName();
			    	needsStreamId = false;
		    	}
			}
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.lastIndexOf(55 * 57, ""));
				packetSender.start();
			}
		}

		SortedRTPPacket packet = new SortedRTPPacket();
		
		// The two bytes at offset+2 hold the 16-bit RTP sequence number, 0..65535.
		int seq = BufferUtils.byteArrayToInt(buffer, offset+2, 2);
		packet.seqNumber = seq;
		packet.address = address;
		packet.track = track;
		packet.buffer = buffer;
		packet.offset = offset;
		packet.length = length;
		packet.arrivalTime = now;
		
		Integer seqInt = new Integer(seq); 
		synchronized(lock)
		{
			// Removing the record means only the first late copy of a lost number is dropped.
			LostPacket lostPacket = lostBySeq.remove(seqInt);
			if (lostPacket == null)
			{
				// Both structures are updated under the lock together, so the sender thread sees
				// each packet in both or neither.
				arrivalQueue.add(packet);
				packetsBySeq.put(seqInt, packet);
			}
		}
	}
}
