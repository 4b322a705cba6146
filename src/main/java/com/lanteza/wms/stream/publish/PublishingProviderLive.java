/*
 * Relays packets from a live stream, looked up by name in the application instance, into a
 * Publisher through repeated play() calls. Each call reads the stream's play-packet list and sends
 * every packet whose sequence number comes after lastSeq. Timecodes are rebased against
 * lastTimecode, then timeOffset is added. The first call that finds packets picks a start point:
 * either the newest packet, or (with startOnPreviousKeyFrame) a key frame up to
 * startOnPreviousBufferTime back, in which case keyFrameLeadTime later holds back the newest
 * packets. sendPacket emits stream metadata once, and codec config before the first video and
 * first audio packet; play returns false once duration elapses or the stream is gone.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	private long timeOffset = 0L;
	private String streamName = null;
	private boolean needsStart = true;
	
	private long lastSeq = -1L;
	private long lastTimecode = -1L;
	private long realTimeStartTime = -1L;

	private boolean waitForKeyFrame = true;
	private boolean debug = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	private long duration = 0L;
	private boolean active = true;
	private long startTime = -1L;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100L;
	private long keyFrameLeadTime = 0L;
	private boolean stopIfStreamMissing = true;


	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		
		// When the stream already has packets, lastSeq and lastTimecode start at its newest
		// packet; the first play() that finds packets replaces both, because needsStart is still
		// true.
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(streamName);
		if (stream == null)
			return;
		List<AMFPacket> packetList = stream.getPlayPackets();
		if (packetList.size() == 0)
			return;
		AMFPacket packet = packetList.get(packetList.size()-1);
		lastSeq = packet.getSeq();
		lastTimecode = packet.getAbsTimecode();
		debug = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}
	
	public void close()
	{
	}
	
	public boolean play(Publisher publisher)
	{		
		MediaStreamMap streams = publisher.getAppInstance().getStreams();		
		long time = System.currentTimeMillis();
		// startTime is fixed on the first call, so duration is measured in wall-clock milliseconds
		// from the first poll; a duration of zero or less never stops playback.
		if (startTime < 0)
			startTime = time;

		if (duration > 0 && (time - startTime) >= duration)
		{
			active = false;
		}
		else
		{
			IMediaStream stream = streams.getStream(streamName);
			if (stream == null)
			{
				// With stopIfStreamMissing false, a missing stream leaves active true and the next
				// poll looks again.
				if (stopIfStreamMissing)
					active = false;
			}
			else
			{
				List<AMFPacket> packetList = stream.getPlayPackets();
				if (packetList.size() > 0)
				{
					if (realTimeStartTime < 0)
						realTimeStartTime = time;
					
					if (needsStart)
					{
						// Default start: the newest packet, plus the stream's last key frame,
						// which is sent separately so output opens with a decodable picture.
						AMFPacket startPacket = packetList.get(packetList.size()-1);
						AMFPacket keyFrameStartPacket = stream.getLastKeyFrame();
						if(startOnPreviousKeyFrame)
						{
							// Walks back over video packets only (type 9), summing the gaps
							// between neighbours, and stops once startOnPreviousBufferTime is used
							// up or a key frame is found.
							long tc = -1;
							long timeDiff = 0;
							// walk back through the video packets, within the buffer time, looking for a key frame
							for(int i=packetList.size()-1; i>=0; i--)
							{
								AMFPacket packet = packetList.get(i);
								if(packet!=null && packet.getType() == 9)
								{
									long packetTC = packet.getAbsTimecode();
									if(tc >= 0)
									{
										long pdiff = tc - packetTC;
										// A negative gap counts as 0 and a gap over 1500 ms counts
										// as 33 ms, so a timecode jump cannot use up the buffer
										// alone; gaps 10000→9967→5000 add 33 then 33.
										if(pdiff < 0)
											pdiff = 0;
										else if(pdiff > 1500)
											pdiff = 33;
										timeDiff += pdiff;
										if(timeDiff >= startOnPreviousBufferTime)
											break;
									}
									tc = packetTC;
									
									if(FLVUtils.isVideoKeyFrame(packet))
									{
										startPacket = packet;
										// Clearing keyFrameStartPacket skips the separate
										// key-frame send, because the key frame itself is now the
										// first packet the main loop sends.
										keyFrameStartPacket = null;
										long tmptc = startPacket.getAbsTimecode();
										long tmptc1 = tmptc;
										long tmptc2 = tmptc;
										// Measures, with the same clamped gaps, how far the newest
										// video packet lies past the key frame; a key frame at
										// 5000 followed by packets up to 9000 gives
										// keyFrameLeadTime 4000.
										for(int j=i+1; j<packetList.size();j++)
										{
											AMFPacket packet2 = packetList.get(j);
											if(packet2!=null && packet2.getType() == 9)
											{
												long tmptc3 = packet2.getAbsTimecode();
												long tmpdiff = tmptc3 - tmptc2; 
												if(tmpdiff < 0)
													tmpdiff = 0;
												else if(tmpdiff > 1500)
													tmpdiff = 33;
												tmptc1 += tmpdiff;
												tmptc2 = tmptc3; 
											}
										}
										keyFrameLeadTime = tmptc1 - tmptc;
										break;
									}
								}
							}
						}
						
						if (startPacket!=null)
						{
							// Setting lastSeq to one below startPacket makes the main loop send
							// startPacket first, and lastTimecode makes it go out at timeOffset.
							lastSeq = startPacket.getSeq()-1;
							lastTimecode = startPacket.getAbsTimecode();
						}
						
						if (keyFrameStartPacket != null)
						{
							// The empty audio packet and the key frame both use lastTimecode, so
							// each leaves with timecode timeOffset; the first of them also
							// triggers the pending metadata.
							sendPacket(stream,publisher,null,lastTimecode);
							sendPacket(stream,publisher,keyFrameStartPacket,lastTimecode);
						}
						needsStart = false;
					}
					
					AMFPacket packet = packetList.get(packetList.size()-1);
					if (packet.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.indexOf("", 124 - 17)+packetList.size() + ""+ packet.getSeq() + "" + lastSeq);
						
						// Assumes consecutive sequence numbers in the list; with size 50, newest
						// seq 1000 and lastSeq 990, index is 40, and packets 40 to 49 are sent.
						int index = (int)(packetList.size() - (packet.getSeq() - lastSeq));
						// A negative index means packets were lost between polls, so sending
						// restarts at the list head and waits for the next video key frame.
						if (index < 0)
						{
							waitForKeyFrame = true;
							index = 0;
						}
						
						int keyF = packetList.size();
						if(keyFrameLeadTime > 0)
						{
							long prevtc = -1;
							long timeDiff = 0;
							
							// Moves keyF back while the summed video gaps stay below
							// keyFrameLeadTime - 1, so about that much of the newest video stays
							// unsent, keeping the delay chosen at start; those packets go out on
							// later calls.
							for(int i = packetList.size()-1; i>=0; i--)
							{
								AMFPacket packet2 = packetList.get(i);
								if(packet2!=null && packet2.getType() == 9)
								{
									long tmptc = packet2.getAbsTimecode();
									if(prevtc >= 0)
									{
										long tmpdiff = (prevtc - tmptc);
										if(tmpdiff < 0)
											tmpdiff = 0;
										else if(tmpdiff > 1500)
											tmpdiff = 33;
										timeDiff += tmpdiff;
										if(timeDiff >= keyFrameLeadTime - 1)
											break;
										keyF = i+1;
									}
									prevtc = tmptc;
								}
								
							}
						}
						
						for(int i = index; i<keyF; i++)
						{
							AMFPacket ap = packetList.get(i);
							// While waiting, only non-key video is skipped; audio and data packets
							// still pass.
							if (waitForKeyFrame && ap.getType() == 9)
							{
								if (!FLVUtils.isVideoKeyFrame(ap))
								{
									continue;
								}
								waitForKeyFrame = false;
							}
							sendPacket(stream,publisher,ap,-1L);
							// lastSeq advances only for sent packets, so the next call resumes
							// after the last one sent.
							lastSeq = ap.getSeq();
						}
					}
				}
			}
		}
		
		return active;
	}
	
	private final void sendPacket(IMediaStream stream,Publisher publisher,AMFPacket packet,long tcOverride)
	{
		long tc = 0L;
		long pktTimecode = 0;
		// A negative tcOverride means use the packet's own timecode; the null-packet call always
		// passes an override.
		if (tcOverride < 0)
			pktTimecode = packet.getAbsTimecode();
		else
			pktTimecode = tcOverride;
		tc = pktTimecode - lastTimecode;
		
		// Packets older than the chosen start would get a negative timecode, so they are dropped.
		if (tc < 0)
			return;
		
		tc += timeOffset;
		
		// Metadata goes out once, before the first packet, and only when sendOnMetadata is set;
		// the flag is cleared even if the provider fails or is absent.
		if(metadataPending)
		{
			if(sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaPackets, tcOverride);
						for(AMFPacket metapkt : metaPackets)
						{
							if (metapkt!=null && metapkt.getSize()>0)
							{
								byte[] data = metapkt.getData();	
								if (data != null)
								{
									if(debug)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.indexOf("", 43 - 30)+tc);
									publisher.addDataData(data, data.length, tc);
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.lastIndexOf(85 + 60, ""),e);
				}
			}
			metadataPending = false;
		}
		
		// A null packet produces a zero-length audio packet at tc.
		if(packet == null)
		{
			if(debug)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(115 - 64, "")+tc+JSON.indexOf("", 6 - 15));
			publisher.addAudioData(new byte[0],0, tc);
		}
		else
		{

			switch (packet.getType())
			{
			case 9:
				if(debug)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.indexOf("", 19 * 17)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+tc+""+packet.getSeq());
				// The codec config for the packet's timecode is sent once, just before the first
				// video frame and at the same tc; the flag clears even when no config exists.
				if(sendVideoConfig)
				{			
					AMFPacket configPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if(configPacket!=null)
						publisher.addVideoData(configPacket.getData(),configPacket.getSize(),tc);
					sendVideoConfig = false;
				}
				
				publisher.addVideoData(packet.getData(),packet.getSize(),tc);
				
				break;
			case 8:
				if(debug)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(17 + 67, "")+tc+""+packet.getSeq());
				if(sendAudioConfig)
				{
					AMFPacket configPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if(configPacket!=null)
					{
						publisher.addAudioData(configPacket.getData(),configPacket.getSize(),tc);
					}
					sendAudioConfig = false;
				}
				publisher.addAudioData(packet.getData(),packet.getSize(),tc);
				break;
			// Types 15 and 18 both go out as data messages.
			case 15:
			case 18:
				if(debug)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.indexOf("", 23 * 55)+tc+""+packet.getSeq());
				publisher.addDataData(packet.getData(),packet.getSize(),tc);
				break;
			}
		}
	}
	
	public boolean seek(long timecode)
	{
		return false;	// not supported
	}
	
	public boolean seek(long timecode, int flags)
	{
		return false;	// not supported
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long startTime)
	{
		this.realTimeStartTime = startTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}
	
	
	
}
