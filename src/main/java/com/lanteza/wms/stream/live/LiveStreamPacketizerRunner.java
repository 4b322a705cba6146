/*
 * Feeds one live stream's media packets and reset commands to each named live packetizer on a
 * thread pool, one at a time and in queue order. handlePacket and resetTimecodes only queue an
 * item under a lock and start a run if none is pending. Each run handles up to maxCycleCount items
 * and schedules a new task for any remainder. Items are delivered only while this stream is the
 * one registered under its name in the stream map. Per packetizer name it tracks the first codec
 * seen and whether a codec configuration packet must be injected before media.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	/**
	 * Queue entry holding either a media packet (COMMAND_PACKET) or a reset command with a null
	 * packet.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		int command = COMMAND_PACKET;

		public PacketHolder(int command)
		{
			this.command = command;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}

	}
	
	/**
	 * Per-packetizer-name delivery state; -1 codec means none seen since creation or the last
	 * reset.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			this.needAudioConfig = true;
			this.needVideoConfig = true;
			this.audioCodec = -1;
			this.videoCodec = -1;
		}
	}

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * Guarded by lock; set when a task is handed to the pool and cleared only when a run finds the
	 * queue empty, so runs do not overlap.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> names = new ArrayList<String>();
	
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Only the key set is copied into names; the map itself is kept and updated by run() when a
	 * new packetizer instance appears.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		this.names.clear();
		this.names.addAll(packetizers.keySet());
	}

	/**
	 * Queued in order behind pending packets, so earlier packets are delivered before the reset.
	 */
	public void resetTimecodes()
	{
		boolean bSchedule = false;
		synchronized (this.lock)
		{
			this.packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!this.scheduled)
			{
				this.scheduled = true;
				bSchedule = true;
			}
		}
		if (bSchedule)
			this.threadPool.execute(this);
	}
	
	/**
	 * Only the caller that flips scheduled from false to true submits a task; the rest just add to
	 * the queue.
	 */
	public void handlePacket(AMFPacket packet)
	{
		boolean bSchedule = false;
		synchronized(this.lock)
		{
			this.packetQueue.add(new PacketHolder(packet));
			if (!this.scheduled)
			{
				this.scheduled = true;
				bSchedule = true;
			}
		}
		if(bSchedule)
			this.threadPool.execute(this);
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	@Override
	public void run()
	{
		// Reset for each pool task; with maxCycleCount 20 and 23 items, this task handles 20, and
		// the pass that counts to 21 submits a new task for the other 3.
		int cycleCount = 0;
		String streamName = this.stream.getName();
		MediaStreamMap streams = this.stream.getStreams();
		IApplicationInstance appInstance = streams.getAppInstance();
		String contextStr = appInstance.getContextStr();
		String logStr = contextStr + "" + streamName;
		// Looked up once per run; if another stream is registered under this name, items taken in
		// this run are dropped without delivery.
		IMediaStream listenStream = streams.getStream(streamName);

		while(true)
		{
			try
			{
				PacketHolder pktHolder = null;
				boolean bStop = false;
				boolean bReschedule = false;
				synchronized (this.lock)
				{
					// stop after maxCycleCount items; rescheduled below if work remains
					cycleCount++;
					if (cycleCount > this.maxCycleCount)
						bStop = true;
					else if(this.packetQueue.size()>0)
						pktHolder = this.packetQueue.remove(0);
					else
						bStop = true;

					if (bStop)
					{
						this.scheduled = false;
						if (this.packetQueue.size()>0)
						{
							this.scheduled = true;
							bReschedule = true;
						}
					}
				}
				
				if (bReschedule)
					this.threadPool.execute(this);

				if (bStop)
					break;

				
				try
				{
					if (this.stream == listenStream)
					{
						if (pktHolder != null)
						{
							for (String name : this.names)
							{
								ILiveStreamPacketizer packetizer1 = this.packetizers.get(name);
		
								// Fetched again per item so a replaced packetizer is detected;
								// null skips the name for this item.
								ILiveStreamPacketizer packetizer2 = streams.getLiveStreamPacketizer(streamName, name, true);
								if (packetizer2 == null)
									continue;
								
								TranscoderInfo transcoderInfo = this.transcoderInfos.get(name);
								if(transcoderInfo == null)
								{
									transcoderInfo = new TranscoderInfo();
									this.transcoderInfos.put(name, transcoderInfo);
								}
								
								// A packetizer claimed by another stream is reset; a new instance
								// is started on this stream, cached in packetizers and made to
								// receive config packets again.
								IMediaStream startStream = packetizer2.getAndSetStartStream(this.stream);
								if(startStream != null && startStream != this.stream)
								{
									resetPacketizer(packetizer2, transcoderInfo);
								}
								else if (packetizer2 != packetizer1)
								{
									packetizer2.startStream(this.stream);
									this.packetizers.put(name, packetizer2);
									transcoderInfo.needAudioConfig = true;
									transcoderInfo.needVideoConfig = true;							
								}
		
								if(pktHolder.command == COMMAND_PACKET)
								{
		
									int type = pktHolder.packet.getType();
									boolean codecChanged = false;
									// FLV tag types 8 (audio) and 9 (video); zero-size packets do
									// not affect codec tracking.
									if(type == 8)
									{
										if (pktHolder.packet.getSize() > 0)
										{
											int newCodec = FLVUtils.getAudioCodec(pktHolder.packet);
											if (transcoderInfo.audioCodec < 0)
												transcoderInfo.audioCodec = newCodec;
											else if (transcoderInfo.audioCodec != newCodec)
												codecChanged = true;
										}
									}
									else if (type == 9)
									{
										if (pktHolder.packet.getSize() > 0)
										{
											int newCodec = FLVUtils.getVideoCodec(pktHolder.packet);
											if (transcoderInfo.videoCodec < 0)
												transcoderInfo.videoCodec = newCodec;
											else if (transcoderInfo.videoCodec != newCodec)
												codecChanged = true;
			
										}
									}
									// A different codec from the first one seen resets state,
									// which sets both need flags again for the config step below.
									if (codecChanged)
										resetPacketizer(packetizer2, transcoderInfo);
	
									AMFPacket configPkt = null;
									// A config packet is fetched only when the packet is not
									// already config and its codec id is 10 (audio) or 7 or 12
									// (video). At most one is injected per item, for the packet's
									// own type. A missing stored config keeps the flag set so the
									// next packet of that type tries again.
									if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
									{
										if(transcoderInfo.needAudioConfig && type == 8)
										{
											transcoderInfo.needAudioConfig = false;
											
											if (pktHolder.packet.getSize() <= 0)
												transcoderInfo.needAudioConfig = true;
											else if(FLVUtils.getAudioCodec(pktHolder.packet) == 10)
											{
												if (!FLVUtils.isAudioCodecConfig(pktHolder.packet))
												{
													configPkt = this.stream.getAudioCodecConfigPacket(pktHolder.packet.getAbsTimecode());
													if (configPkt == null)
														transcoderInfo.needAudioConfig = true;
												}
											}
										}
										else if(transcoderInfo.needVideoConfig && type == 9)
										{
											transcoderInfo.needVideoConfig = false;										
											if (pktHolder.packet.getSize() <= 0)
												transcoderInfo.needVideoConfig = true;
											else
											{
												int videoCodec = FLVUtils.getVideoCodec(pktHolder.packet);
												if (videoCodec == 7 || videoCodec == 12)
												{
													if (!FLVUtils.isVideoCodecConfig(pktHolder.packet))
													{
														configPkt = this.stream.getVideoCodecConfigPacket(pktHolder.packet.getAbsTimecode());
														if (configPkt == null)
															transcoderInfo.needVideoConfig = true;
													}
												}
											}
										}
									}
									
		
									if(configPkt != null)
									{
										// The injected copy takes the current packet's timecode
										// and is sent just before it.
										AMFPacket newPkt = new AMFPacket(configPkt.getType(), configPkt.getSrc(), configPkt.getSize());
										newPkt.setAbsTimecode(pktHolder.packet.getAbsTimecode());
										newPkt.addData(configPkt.getData(), 0, configPkt.getSize());
										packetizer2.handlePacket(this.stream, newPkt);
									}
		
									packetizer2.handlePacket(this.stream, pktHolder.packet);
								}
								else if (pktHolder.command == COMMAND_RESETSTREAM)
								{
									resetPacketizer(packetizer2, transcoderInfo);
								}
							}
	
						}
					}
				}
				catch (Exception e)
				{
					// Errors delivering one item are logged and the loop continues with the next
					// item.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.indexOf("", 114 + 118) + logStr + JSON.indexOf("", 51 - 39), e);
				}
			}
			catch (Exception e)
			{
				// Errors in queue handling are logged and the loop keeps going.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.indexOf("", 19 + 63) + logStr + JSON.indexOf("", 19 * 27), e);
			}

		}
	}

	/**
	 * Clears tracked codecs and need flags, then resets the packetizer for this stream.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		packetizer.resetStream(this.stream);
	}
}
