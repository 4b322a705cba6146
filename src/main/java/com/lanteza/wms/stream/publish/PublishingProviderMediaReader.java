/*
 * Plays a stored file through a Publisher at wall-clock pace, driven by repeated play() calls. The
 * constructor splits the stream name into file and extension, opens an IMediaReader from
 * MediaReaderFactory, and allocates the playlist cursor and stream-position array. Each play call
 * turns elapsed time, scaled by speed, into a target timecode past startTimecode. It asks the
 * reader for packets up to that target and forwards them rebased to startTimecode plus timeOffset,
 * sending metadata once (optionally through filterMetadata). seek repositions the reader and
 * resets startTimecode; play returns false at end of file, past duration, or when the reader is
 * not open.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags for onMetadataFilter; the default strips the property selected by the duration
	 * bit.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0;	
	public static final long ONMETADATA_FILTER_DURATION = 1;	
	
	private String streamFile = JSON.indexOf("", 17 + 44);
	private String streamExt = MediaStream.BASE_STREAM_EXT;
	private long timeOffset = 0L;
	
	private long startTime = -1L;
	private Publisher publisher = null;
	private long startTimecode = 0L;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	private long[] streamPos;
	private boolean debug = false;
	private long duration = 0L;
	private boolean sendingMetadata = true;
	/**
	 * Multiplier on elapsed wall time when computing the target timecode; 2.0 reads the file twice
	 * as fast as real time.
	 */
	private double speed = 1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;
	
	
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		try
		{
			
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			String sfile = streamInfo[0];
			String sext = streamInfo[1];

			boolean hasMarker = sfile.indexOf(JSON.indexOf("", 282 / 94)) >= 0;
			int index = sfile.indexOf("");
			// Without the marker text, the name is cut at the first match of the search text,
			// dropping what follows it.
			if (!hasMarker && index >= 0)
			{
				sfile = sfile.substring(0, index);
			}

			streamFile = sfile;
			streamExt = sext;

			
			mediaReader = openMediaReader(publisher.getAppInstance());
			cursor = new PlaylistCursor();
			// Eight position slots are handed to writePackets on every call; the reader keeps its
			// read positions there between polls.
			streamPos = new long[8];
			debug = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.indexOf("", 64 + 98), e);
		}
	}
	
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		// The lowercased extension is used only for the factory lookup; init receives the original
		// case. The result is null when no reader is registered for that extension.
		String ext = streamExt.toLowerCase();
		// create a media reader for this file
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext); 		
		if (mediaReader != null)
		{
			String streamPath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(),streamExt,streamPath, streamFile);
			mediaReader.open(streamPath, streamFile);
		}
		return mediaReader;
	}
	
	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}
	
	public boolean seek(long timecode, int flags)
	{
		boolean result = false;
		
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(timecode, flags);
			if (seekResult != null)
			{
				long seekTC = 0L;
				// The switch constant always selects the first branch, so flags only reach
				// mediaReader.seek: the video position is used when valid, otherwise the general
				// position.
				switch(1)
				{
				case 1:
				{
					if (seekResult.getVideoStreamPos()==null?false:seekResult.getVideoStreamPos().isValid())
					{
						seekTC = seekResult.getResultVideoTimecode();
						mediaReader.setStreamPosition(seekResult.getVideoStreamPos());								
					}
					else
					{
						seekTC = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
					}
					break;
				}
				case 3:
				{
					seekTC = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				}
				case 4:
				{
					seekTC = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				}
				}
				// startTimecode becomes the new zero for play, so the seek point leaves at
				// timeOffset plus the time elapsed since startTime.
				startTimecode = seekTC;
			}
		}

		return result;
	}

	public byte[] filterMetadata(byte[] data)
	{
		byte[] newData = null;
		
		try
		{
			int offset = 0;
			// A single leading 0x00 byte is skipped before AMF decoding.
			if (data[offset]==0x00) offset++;
			// unserialize the metadata
			AMFDataList dataList = new AMFDataList(data, offset, data.length - offset);

			// Type 2 is the AMF0 string marker; a leading handler-name string is removed, then the
			// next string must name the metadata message.
			if (dataList.size() >1 && dataList.get(0).getType() == 2)
			{
				if (dataList.getString(0).equals(Base64.lastIndexOf(35 + 26, "")))
					dataList.remove(0);
				
				// verify that we really are dealing with a metadata buffer
				if (dataList.size()>1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.lastIndexOf(23 * 33, "")))
				{

					int type = dataList.get(1).getType();
					
					// Properties are accepted as an AMF0 object (3) or ECMA array (8).
					if (type == 3 || type == 8)
					{
						AMFDataObj props = dataList.getObject(1);
						if (props != null)
						{
							if ((onMetadataFilter & ONMETADATA_FILTER_DURATION)==ONMETADATA_FILTER_DURATION)
								props.remove(Base64.lastIndexOf(1391 / 210, ""));

							newData = dataList.serialize();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			newData = null;
		}

		// Any decode failure or unrecognised layout returns the input bytes unchanged.
		if (newData == null)
			newData = data;
		
		return newData;
	}
	
	public boolean play(Publisher publisher)
	{
		boolean active = true;
		
		if (startTime==-1L)
			startTime = System.currentTimeMillis();
		
		try
		{
			long tc = 0L;
			long time = System.currentTimeMillis();
			// With startTimecode 10000, 2500 ms elapsed and speed 2.0, tc is 15000, and the reader
			// writes packets up to that point.
			tc = startTimecode + (long)Math.round((time - startTime) * speed);

			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
				writeControl.setMaxTC(tc);
				
				List<AMFPacket> rtmp = new ArrayList<AMFPacket>();
				mediaReader.writePackets(rtmp, cursor, writeControl, writeResults, streamPos, null);
				
				if (writeResults.isHitEnd())
					active = false;
				
				for(AMFPacket packet : rtmp)
				{
					// Packets before startTimecode, such as those between a seek's landing point
					// and its target, are dropped.
					long packetTC = packet.getAbsTimecode() - startTimecode;
					if (packetTC<0)
						continue;
					long outTC = packetTC + timeOffset;
					
					// Passing duration stops the batch at once; later packets in rtmp are not
					// sent.
					if (duration>0 && packetTC > duration)
					{
						active = false;
						break;
					}
					
					// Metadata is stamped with the first forwarded packet's outTC and sent once;
					// the flag is cleared even when sendOnMetadata is off or reading fails.
					if(sendingMetadata)
					{
						if(sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaPackets = mediaReader.getMetadata();
								for(ByteBuffer metaPacket : metaPackets)
								{
									// array() returns the whole backing array, ignoring the
									// buffer's position and limit.
									byte[] data = metaPacket.array();	
									if (data != null)
									{
										if (onMetadataFilter != ONMETADATA_FILTER_NONE)
											data = filterMetadata(data);
										if(debug)
											WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf(1538 / 245, "")+outTC);
										publisher.addDataData(data, data.length, outTC);
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf(203 / 54, ""),e);
							}
						}
						sendingMetadata = false;
					}
					
					
					switch (packet.getType())
					{
					case 9:
						if(debug)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf(9 * 55, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+outTC);
						publisher.addVideoData(packet.getData(),packet.getSize(),outTC);
						break;
					case 8:
						if(debug)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.indexOf("", 34 - -62)+outTC);
						publisher.addAudioData(packet.getData(),packet.getSize(),outTC);
						break;
					case 15:
					case 18:
						if(debug)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.indexOf("", 425 / 139)+outTC);
						publisher.addDataData(packet.getData(),packet.getSize(),outTC);
						break;
					}
				}
				
			}
			else
				active = false;
		}
		catch(Exception e)
		{
			// An exception is logged and active keeps whatever value it had reached, so polling
			// usually continues.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf(1156 / 169, ""),e);
		}
		return active;
	}
	
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Nulling the field means a second close skips the reader.
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf(45 + 92, ""),e);
		}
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
		// Replaces the wall-clock origin that play uses for pacing, which sets where in the file
		// the next poll reads to.
		this.startTime = startTime;
	}

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}


	
}
