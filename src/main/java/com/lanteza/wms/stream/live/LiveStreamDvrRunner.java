/*
 * Passes one live stream's media packets and control commands to each named DVR recorder on a
 * thread pool, one at a time and in the order they were queued. handlePacket, resetTimecodes and
 * close only add an item to a queue under a lock and start a run if none is pending. Each run
 * drains up to maxCycleCount items and then hands any leftover work to a fresh pool task. Per
 * recorder name it tracks the first codec seen and whether a codec configuration packet still has
 * to come before media, so a recorder that has just started or been reset gets its config again.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;
	
	/**
	 * One queue entry: a media packet with COMMAND_PACKET, or a control command whose packet stays
	 * null.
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
	 * Per-recorder-name delivery state; -1 codec means none seen since creation or the last reset,
	 * and the need flags start true so the first usable packet of each type can be preceded by a
	 * config packet.
	 */
	class RecorderInfo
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
	public static final int COMMAND_CLOSE = 3;
	
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamDvrRecorder> recorders = null;
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a run is handed to the pool until that run stops with an empty queue;
	 * read and written only under lock, so at most one run processes items at a time.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> dvrNames = new ArrayList<String>();
	
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * The map is kept by reference and run() writes newly found recorder instances back into it;
	 * only the key set is copied, into dvrNames, which fixes the names run() visits.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> recorders)
	{
		this.recorders = recorders;
		dvrNames.clear();
		dvrNames.addAll(recorders.keySet());
	}

	/**
	 * Queued behind any packets already waiting, so the reset applies after they are delivered.
	 */
	public void resetTimecodes()
	{
		boolean bSchedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!this.scheduled)
			{
				this.scheduled = true;
				bSchedule = true;
			}
		}
		if (bSchedule)
			threadPool.execute(this);
	}
	
	/**
	 * Adds the packet and starts a pool task only if none is pending; a run already active picks
	 * the packet up from the queue.
	 */
	public void handlePacket(AMFPacket packet)
	{
		boolean bSchedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!this.scheduled)
			{
				this.scheduled = true;
				bSchedule = true;
			}
		}
		if(bSchedule)
			threadPool.execute(this);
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
		// Counts items for this run only; a rescheduled run starts again from zero.
		int cycleCount = 0;
		String streamName = this.stream.getName();
		MediaStreamMap streams = this.stream.getStreams();
		IApplicationInstance appInstance = streams.getAppInstance();
		String contextStr = appInstance.getContextStr();
		String logStr = contextStr + "" + streamName;

		while(true)
		{
			try
			{
				PacketHolder pktHolder = null;
				boolean bStop = false;
				boolean bReschedule = false;
				synchronized (lock)
				{
					// stop after maxCycleCount items; rescheduled below if work remains
					cycleCount++;
					// With maxCycleCount 20 and 25 items queued, passes 1 to 20 each remove one
					// item, pass 21 stops with 5 left and hands them to a new pool task so other
					// work on the pool can run in between.
					if (cycleCount > maxCycleCount)
						bStop = true;
					else if(packetQueue.size()>0)
						pktHolder = packetQueue.remove(0);
					else
						bStop = true;

					if (bStop)
					{
						this.scheduled = false;
						if (packetQueue.size()>0)
						{
							this.scheduled = true;
							bReschedule = true;
						}
					}
				}
				
				if (bReschedule)
					threadPool.execute(this);

				if (bStop)
					break;

				
				try
				{
					if (pktHolder != null)
					{
						for (String dvrName : dvrNames)
						{
							ILiveStreamDvrRecorder recorder1 = recorders.get(dvrName);
	
							// Looked up again for every item so a replaced or removed recorder is
							// noticed; a null result skips that name for this item.
							ILiveStreamDvrRecorder recorder2 = streams.getDvrRecorder(streamName, dvrName, true);
							if (recorder2 == null)
								continue;
							
							RecorderInfo recorderInfo = recorderInfos.get(dvrName);
							if(recorderInfo == null)
							{
								recorderInfo = new RecorderInfo();
								recorderInfos.put(dvrName, recorderInfo);
							}
							
							// If another stream had claimed this recorder, its state is reset;
							// otherwise a recorder instance not yet cached is started on this
							// stream, cached in recorders and made to receive config packets
							// again.
							IMediaStream startStream = recorder2.getAndSetStartStream(stream);
							if(startStream != null && startStream != stream)
								resetRecorder(recorder2,recorderInfo);							
							else if (recorder2 != recorder1)
							{
								recorder2.startStream(stream);
								recorders.put(dvrName, recorder2);
								recorderInfo.needAudioConfig = true;
								recorderInfo.needVideoConfig = true;							
							}
	
							if(pktHolder.command == COMMAND_PACKET)
							{
	
								int type = pktHolder.packet.getType();
								boolean codecChanged = false;
								// FLV tag types: 8 is audio, 9 is video; empty packets are not
								// used for codec tracking.
								if(type == 8)
								{
									if (pktHolder.packet.getSize() > 0)
									{
										int newCodec = FLVUtils.getAudioCodec(pktHolder.packet);
										// The first codec id seen is remembered; any later
										// different id counts as a codec change.
										if (recorderInfo.audioCodec < 0)
											recorderInfo.audioCodec = newCodec;
										else if (recorderInfo.audioCodec != newCodec)
											codecChanged = true;
									}
								}
								else if (type == 9)
								{
									if (pktHolder.packet.getSize() > 0)
									{
										int newCodec = FLVUtils.getVideoCodec(pktHolder.packet);
										if (recorderInfo.videoCodec < 0)
											recorderInfo.videoCodec = newCodec;
										else if (recorderInfo.videoCodec != newCodec)
											codecChanged = true;
		
									}
								}
								// Reset clears the need flags back to true, so the config step
								// below runs for this same packet.
								if (codecChanged)
									resetRecorder(recorder2,recorderInfo);

								AMFPacket configPkt = null;
								// Only one config packet is sent per item, for the packet's own
								// type. It is sent only for codec ids 10 (audio) or 7 and 12
								// (video), and only when the packet is not itself config. If the
								// stream has none stored for that timecode, the flag is set again
								// so the next packet of that type retries.
								if (recorderInfo.needAudioConfig || recorderInfo.needVideoConfig)
								{
									if(recorderInfo.needAudioConfig && type == 8)
									{
										recorderInfo.needAudioConfig = false;
										
										if (pktHolder.packet.getSize() <= 0)
											recorderInfo.needAudioConfig = true;
										else if(FLVUtils.getAudioCodec(pktHolder.packet) == 10)
										{
											if (!FLVUtils.isAudioCodecConfig(pktHolder.packet))
											{
												configPkt = stream.getAudioCodecConfigPacket(pktHolder.packet.getAbsTimecode());
												if (configPkt == null)
													recorderInfo.needAudioConfig = true;
											}
										}
									}
									else if(recorderInfo.needVideoConfig && type == 9)
									{
										recorderInfo.needVideoConfig = false;										
										if (pktHolder.packet.getSize() <= 0)
											recorderInfo.needVideoConfig = true;
										else
										{
											int videoCodec = FLVUtils.getVideoCodec(pktHolder.packet);
											if (videoCodec == 7 || videoCodec == 12)
											{
												if (!FLVUtils.isVideoCodecConfig(pktHolder.packet))
												{
													configPkt = stream.getVideoCodecConfigPacket(pktHolder.packet.getAbsTimecode());
													if (configPkt == null)
														recorderInfo.needVideoConfig = true;
												}
											}
										}
									}
								}
								
								LicenseHolder license = recorder2.getLicenseHolder();
		
								if(configPkt != null)
								{
									// Copies the stored config and stamps it with the current
									// packet's timecode so it sorts just ahead of that packet.
									AMFPacket newPkt = new AMFPacket(configPkt.getType(), configPkt.getSrc(), configPkt.getSize());
									newPkt.setAbsTimecode(pktHolder.packet.getAbsTimecode());
									newPkt.addData(configPkt.getData(), 0, configPkt.getSize());
									// Neither the config copy nor the packet reaches the recorder
									// unless it has a valid license.
									if (license!=null && license.isValid())
										recorder2.handlePacket(stream, newPkt);
								}
	
								if(license!=null && license.isValid())
									recorder2.handlePacket(stream, pktHolder.packet);
							}
							else if (pktHolder.command == COMMAND_RESETSTREAM)
							{
								resetRecorder(recorder2,recorderInfo);
							}							
							else if (pktHolder.command == COMMAND_CLOSE)
							{
								try
								{
									// Runs once for each name in dvrNames; a failure here is
									// logged without stopping the loop.
									stream.getStreams().removeDvrRecorder(stream.getName());
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(100 - 80, ""), e);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Errors while delivering one item are logged and the loop goes on to the next
					// item.
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(11 - 24, "") + logStr + Base64.lastIndexOf(59 - 58, ""), e);
				}
			}
			catch (Exception e)
			{
				// Errors outside delivery are also logged and the loop keeps going.
				WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 54 + 20) + logStr + JSON.indexOf("", 24 + 38), e);
			}

		}
	}

	/**
	 * Clears the tracked codecs and need flags before telling the recorder to reset, so the next
	 * packets re-detect the codec and resend config.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder recorder, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		recorder.resetStream(stream);
	}

	/**
	 * Queued like a packet, so the recorders are removed only after earlier items are handled.
	 */
	public void close()
	{
		boolean bSchedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!this.scheduled)
			{
				this.scheduled = true;
				bSchedule = true;
			}
		}
		if (bSchedule)
			threadPool.execute(this);		
	}
}
