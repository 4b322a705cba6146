/*
 * Receives a repeated live stream in chunks and rebuilds the Smooth Streaming packetizer state it
 * carries. Video-channel bytes are put back together into whole packets of the caller's
 * packetLength. Each whole packet is decoded as a SmoothStreamingRepeaterHolder, and its command
 * is replayed on the packetizer registered under this stream's resolved name and packetizer name.
 * Audio and data bytes are only counted and then dropped. resetTimecodes and close only set a flag
 * under videoLock; the next video chunk then discards any partial packet and recreates the
 * packetizer before using it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> ownerClass = SmoothStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	/**
	 * Partial video packet being filled, sized to the packetLength seen when it was allocated;
	 * null between packets so the next chunk starts a new buffer.
	 */
	private byte[] packetBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int bufferOffset = 0;
	/**
	 * Starts true so the very first video chunk also recreates the packetizer before any packet is
	 * applied.
	 */
	private boolean resetPending = true;
	/**
	 * Guards packetBuffer, videoLevel and resetPending, which are shared by addVideoData,
	 * getVideoMissing and the reset path.
	 */
	private Object videoLock = new Object();
	
	public SmoothStreamerLiveRepeaterReceiver()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		mediaStream = stream;

		appInstance = mediaStream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName();

		String lrStreamName = MediaCasterItem.parseIdString(streamName).getName();
		// A name containing the marker substring is an encoded URL form and is decoded. If
		// decoding returns null, streamName keeps the full name from the stream rather than the
		// parsed one.
		if (lrStreamName.indexOf( Base64.lastIndexOf(20 - 58, "")) >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(lrStreamName);
			if (decodedName != null)
				streamName = decodedName;
		}
		else
			streamName = lrStreamName;
		
		packetizerName = mediaStream.getLiveStreamPacketizer();
		
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * Only sets the flag; the buffer clearing and the packetizer rebuild wait until addVideoData
	 * next runs.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(ownerClass).info(Base64.lastIndexOf(79 + 120, "") + getContextStr() + "" + packetizerName + "");
		synchronized (videoLock)
		{
			resetPending = true;
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(ownerClass).info(Base64.lastIndexOf(53 * 45, "") + getContextStr() + "" + packetizerName + "");
		// The packetizer is removed here, and the reset flag set afterwards makes any later video
		// chunk create a fresh one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * The remove and the re-create both happen under the map's packetizer lock, so other holders
	 * of that lock never see the name with no packetizer. The new one is marked as a repeater
	 * edge.
	 */
	private final void recreatePacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(ownerClass).info( JSON.indexOf("", -19 - 52) + getContextStr() + "" + packetizerName + "");
		
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	public int getAudioMissing(int packetLength)
	{
		return packetLength - super.audioLevel;
	}

	public int getDataMissing(int packetLength)
	{
		return packetLength - super.dataLevel;
	}
	
	/**
	 * Read under videoLock because addVideoData resets videoLevel to 0 when a packet completes.
	 * Example: packetLength 1000 and videoLevel 600 gives 400.
	 */
	public int getVideoMissing(int packetLength)
	{
		int level = 0;
		synchronized (videoLock)
		{
			level = packetLength - super.videoLevel;
		}
		return level;
	}

	/**
	 * Bytes are ignored; only the level advances and wraps to 0 once it reaches packetLength.
	 * Example: level 400 plus size 150 with packetLength 500 reaches 550, which is at least 500,
	 * so the level goes to 0.
	 */
	public void addAudioData(byte[] data, int offset, int size, int packetLength, long timeOffset)
	{
		super.audioLevel += size;
		
		if (super.audioLevel >= packetLength)
			super.audioLevel = 0;
	}
	
	public void addDataData(byte[] data, int offset, int size, int packetLength, long timeOffset)
	{
		super.dataLevel += size;
		
		if (super.dataLevel >= packetLength)
			super.dataLevel = 0;

	}

	public void addVideoData(byte[] data, int offset, int size, int packetLength, long timeOffset)
	{
		boolean reset = false;
		byte[] packet = null;
		
		synchronized (videoLock)
		{
			// A pending reset throws away any half-built packet, so the next packet starts at
			// offset 0 in a new buffer.
			if (resetPending)
			{
				reset = true;
				packetBuffer = null;
				bufferOffset = 0;
				resetPending = false;
			}
			
			if (packetBuffer == null)
			{
				packetBuffer = new byte[packetLength];
				super.videoLevel = 0;
			}
			
			try
			{
				System.arraycopy(data, offset, packetBuffer, super.videoLevel, size);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error( JSON.indexOf("", 92 + 30) + getContextStr() + "" + packetizerName + Base64.lastIndexOf(-15 - -53, "") + e.toString());
			}
			
			super.videoLevel += size;

			// Example: packetLength 1000 arriving as chunks of 600 and 400 reaches level 1000. The
			// buffer is handed off as packet and cleared, so the next chunk allocates again.
			if (super.videoLevel >= packetLength)
			{
				packet = packetBuffer;
				super.videoLevel = 0;
				packetBuffer = null;
			}
		}
		
		// Runs after videoLock is released, so this method never holds videoLock and the
		// packetizer lock at the same time.
		if (reset)
		{
			recreatePacketizer();
		}
		
		int repeaterCommand = -1;

		try
		{
			if (packet != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming liveStreamPacketizerHLS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
					
					// Marks the packetizer as active at the current wall-clock time for every
					// whole packet, before decoding.
					liveStreamPacketizerHLS.touch(System.currentTimeMillis());

					SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(packet, 0, packet.length);
					
					if (holder != null)
					{
						// Commands 100 and 6 apply whatever the media type. Commands 1 to 5 are
						// applied only to video (type 9) or audio (type 8) holders. Other types
						// are decoded and then ignored.
						repeaterCommand = holder.getRepeaterType();
						
						if (repeaterCommand == 100)
						{
							// This fixed message rebuilds the packetizer in the same way as
							// recreatePacketizer, within the same packet.
							if (holder.getRepeaterMessage().equals( JSON.indexOf("", 17 + 23)))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									liveStreamPacketizer.setRepeaterEdge(true);

									liveStreamPacketizerHLS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
								}
							}
						}
						else if (repeaterCommand == 6)
						{
							liveStreamPacketizerHLS.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
						}
						else if (holder.getType() == 9) // video packet
						{
							// 1 starts a fragment, 2 adds a media packet, 3 sets the fragment
							// header with media info, 4 ends the fragment and 5 clears it. Any
							// other value is logged.
							switch(repeaterCommand)
							{
								case 1:
									liveStreamPacketizerHLS.startFragmentVideo(holder.getStartTime());
									break;
								case 2:
									liveStreamPacketizerHLS.addFragmentVideoMediaPacket(holder.getStartTime(),holder.getMediaPacket());
									break;
								case 3:
									liveStreamPacketizerHLS.setFragmentVideoHeader(holder.getStartTime(),holder.getFragmentHeader(),holder.getMediaInfoVideo());
									break;
								case 4:
									liveStreamPacketizerHLS.endFragmentVideo(holder.getStartTime(),holder.getEndTime());
									break;
								case 5:
									liveStreamPacketizerHLS.clearFragmentVideo();
									break;
								default:
									WMSLoggerFactory.getLogger(ownerClass).error( JSON.indexOf("", 19 - 9) + repeaterCommand + "" + getContextStr() + "" + packetizerName + "");
									break;
							}
						}
						else if (holder.getType() == 8) // audio packet
						{
							switch(repeaterCommand)
							{
								case 1:
									liveStreamPacketizerHLS.startFragmentAudio(holder.getStartTime());
									break;
								case 2:
									liveStreamPacketizerHLS.addFragmentAudioMediaPacket(holder.getStartTime(),holder.getMediaPacket());
									break;
								case 3:
									liveStreamPacketizerHLS.setFragmentAudioHeader(holder.getStartTime(),holder.getFragmentHeader(),holder.getMediaInfoAudio());
									break;
								case 4:
									liveStreamPacketizerHLS.endFragmentAudio(holder.getStartTime(),holder.getEndTime());
									break;
								case 5:
									liveStreamPacketizerHLS.clearFragmentAudio();
									break;
								default:
									WMSLoggerFactory.getLogger(ownerClass).error( JSON.indexOf("", 19 * 29) + repeaterCommand + "" + getContextStr() + "" + packetizerName + "");
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// repeaterCommand is still -1 here if the failure came before a holder was decoded.
			WMSLoggerFactory.getLogger(ownerClass).error( Base64.lastIndexOf(840 / 251, "") + repeaterCommand + "" + getContextStr() + "" + packetizerName + JSON.indexOf("", 1074 / 229), e);
		}

	}

}
