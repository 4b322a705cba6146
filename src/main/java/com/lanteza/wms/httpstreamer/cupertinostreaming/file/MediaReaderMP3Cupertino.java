/*
 * Serves an MP3 file as segmented HTTP streaming by building a time index and then filling one
 * segment at a time. indexFile loads settings once and sets the stream mode and audio codec on the
 * index. It also copies one embedded ID3 picture into the index's ID3 header, records bitrate and
 * duration, and splits the play window into fixed-length index items. fillChunk takes one index
 * item, positions the reader, turns MP3 frames into audio packets up to the item's stop timecode,
 * and passes them to a chunker that is built lazily. Both run under the inherited lock, and the
 * chunker is configured from the fields when it is first built, so indexFile must run before the
 * first fillChunk for loaded settings to reach it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino {
	// settings
	private int indexRefreshMs = 500;
	/**
	 * Length of each index item in milliseconds. Half of it also sets how far fillChunk lets the
	 * reader's position run past a chunk start before it seeks.
	 */
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Stays true until loadSettings finishes, so properties are read only once per reader.
	 */
	private boolean settingsPending = true;
	private boolean firstFrameLogged = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	/**
	 * When true, both the index and every chunk use stream mode 1 instead of 2, and the chunker is
	 * told the same.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;
	/**
	 * Default PIDs are 256, 257 and 258, and the context properties can override them. They are
	 * passed to the chunker.
	 */
	private int videoPID=256;
	private int audioPID=257;
	private int dataPID=258;
	
	// load settings from the application properties
	private final void loadSettings(IHTTPStreamerCupertinoIndex httpCupertinoIndex)
	{
		// Any call after the first returns here, so later property changes are not picked up.
		if (!settingsPending)
			return;

		IHTTPStreamerApplicationContext appContext = httpCupertinoIndex.getApplicationContext();
		if (appContext != null) {
			
			// Only a streamer context supplies the data-event and counter-reset flags; any other
			// context keeps the defaults.
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer) {
				HTTPStreamerApplicationContextCupertinoStreamer streamerContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
				enableDataEvents = streamerContext.isEnableDataEvents();
		        onChunkStartResetCounter = streamerContext.isOnChunkStartResetCounter();
			}
			
			// Each numeric setting is looked up four times, alternating context and application
			// properties. Each lookup uses the previous value as its default, so the last key that
			// is present wins and missing keys keep the earlier value.
			WMSProperties props = appContext.getProperties();
			WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();

			indexRefreshMs = props.getPropertyInt(JSON.indexOf("", 13 - -34), indexRefreshMs);
			indexRefreshMs = appProps.getPropertyInt(Base64.lastIndexOf(26 - 42, ""), indexRefreshMs);
			indexRefreshMs = props.getPropertyInt(Base64.lastIndexOf(4 - 36, ""),indexRefreshMs);
			indexRefreshMs = appProps.getPropertyInt(JSON.indexOf("", 1051 / 165), indexRefreshMs);
			
			chunkDurationMs = props.getPropertyInt(Base64.lastIndexOf(127 - 90, ""), chunkDurationMs);
			chunkDurationMs = appProps.getPropertyInt(Base64.lastIndexOf(-65 - 42, ""), chunkDurationMs);
			chunkDurationMs = props.getPropertyInt(JSON.indexOf("", -55 - -29),chunkDurationMs);
			chunkDurationMs = appProps.getPropertyInt(Base64.lastIndexOf(155 / 34, ""), chunkDurationMs);

			audioGroupCount = props.getPropertyInt(JSON.indexOf("", 63 * 53), audioGroupCount);
			audioGroupCount = appProps.getPropertyInt(JSON.indexOf("", 33 + 92), audioGroupCount);
			audioGroupCount = props.getPropertyInt(Base64.lastIndexOf(12 + 92, ""),audioGroupCount);
			audioGroupCount = appProps.getPropertyInt(Base64.lastIndexOf(65 - 28, ""), audioGroupCount);

			
			// The TS, offset and PID settings are read only from the context properties.
			packetizeAllStreamsAsTS =  props.getPropertyBoolean(Base64.lastIndexOf(35 * 3, ""), packetizeAllStreamsAsTS);
			
			addTSOffset = props.getPropertyBoolean(Base64.lastIndexOf(1295 / 187, ""),addTSOffset);
			
			videoPID = props.getPropertyInt(Base64.lastIndexOf(41 - 50, ""),videoPID);
			audioPID = props.getPropertyInt(Base64.lastIndexOf(-17 - 37, ""),audioPID);
			dataPID = props.getPropertyInt(Base64.lastIndexOf(37 * 23, ""),dataPID);
		}

		// Also cleared when there is no application context, so this reader keeps its defaults
		// from then on.
		settingsPending = false;
	}
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex httpCupertinoIndex) {
		loadSettings(httpCupertinoIndex);
		
		synchronized (lock)
		{
			try
			{
				// indexFile and fillChunk choose the mode the same way, so the index and its
				// chunks agree.
				int streamMode = 2;
				if(packetizeAllStreamsAsTS)
					streamMode = 1;
				
				httpCupertinoIndex.setStreamMode(streamMode);
				httpCupertinoIndex.setAudioCodec(2);

				// support for pictures embedded in MP3 ID3 tags
				if (attachedPictures.size() > 0)
				{
					// Picks one picture: the only one if there is exactly one, else key 16, else
					// key 3, else the first one the map's iterator returns.
					ID3V2FrameAttachedPicture attachedPicture = null;
	
					if (attachedPictures.size() == 1 && attachedPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> it = attachedPictures.values().iterator();
						while(it.hasNext())
						{
							attachedPicture = (ID3V2FrameAttachedPicture)it.next();
							break;
						}
					}
	
						
					if (attachedPicture == null)
						attachedPicture = attachedPictures.get(new Integer(16));
	
					if (attachedPicture == null)
						attachedPicture = attachedPictures.get(new Integer(3));
						
					if (attachedPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> it = attachedPictures.values().iterator();
						while(it.hasNext())
						{
							attachedPicture = (ID3V2FrameAttachedPicture)it.next();
							break;
						}
					}
					
					if (attachedPicture != null)
					{
						ID3Frames id3FramesHeader =  httpCupertinoIndex.getID3FramesHeader();
						if (id3FramesHeader != null)
						{
							// Pictures of 262144 bytes or more are logged and left out of the ID3
							// header.
							int size = attachedPicture.getSize();
							if(size < 262144)
							{
								id3FramesHeader.putFrame(attachedPicture);
							}
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(-48 - 9, "")+stream.getContextStr()+Base64.lastIndexOf(147 / 34, "")+size);
								
						}
					}
				}
				
				// duration is in milliseconds. For example, 1,200,000 bytes over 60000 ms gives
				// 9,600,000 bits / 60 s = 160000 bits/s. If duration or size is zero, no bitrate
				// is set.
				double durationSec = duration / 1000.0;
				if (durationSec > 0 && streamSize > 0)
				{
					int bitrate = (int) Math.round((double) (streamSize * 8) / durationSec);
					httpCupertinoIndex.setAudioBitrate(bitrate);
				}
				httpCupertinoIndex.setDuration(durationSec);
				
				MediaCodecInfoAudio audioCodecInfo = httpCupertinoIndex.getCodecInfoAudio();
				audioCodecInfo.setAudioChannels(channels);
				audioCodecInfo.setAudioSampleFrequency(frequency);
				audioCodecInfo.setAudioSamplesPerFrame(samplesPerFrame);
				audioCodecInfo.setCodecId(2);
				audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
				// Object type 34 is logged at info level and any other at warn level. Only the
				// logging differs.
				if (audioCodecInfo.getAudioObjectType()!=34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.indexOf("", -8 - -23)+stream.getContextStr()+Base64.lastIndexOf(39 * 29, "") + audioCodecStr + JSON.indexOf("", -21 - -40) + audioCodecInfo.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(39 - -41, "")+stream.getContextStr()+JSON.indexOf("", 72 + 123) + audioCodecStr + Base64.lastIndexOf(904 / 134, "") + audioCodecInfo.toString());

				long startTimecode = 0;
				long endTimecode = duration;

				// A positive playStart moves the start of the window. A positive playDuration ends
				// it at the smaller of the file duration and playStart+playDuration.
				long playStart = httpCupertinoIndex.getPlayStart();
				long playDuration = httpCupertinoIndex.getPlayDuration();
				httpCupertinoIndex.getPlaySeek();

				if (playStart > 0)
					startTimecode = playStart;

				if (playDuration > 0)
					endTimecode = Math.min(duration, playStart + playDuration);

				// Cuts the window into chunkDurationMs pieces, and the last piece takes the
				// remainder. For example, duration 25000 with 10000 ms chunks gives 0-10000,
				// 10000-20000 and 20000-25000. playStart 5000 with playDuration 12000 gives
				// 5000-15000 and 15000-17000.
				int index = 0;
				do
				{
					long playDur = chunkDurationMs;
					if ((startTimecode + playDur) > endTimecode)
						playDur = (endTimecode - startTimecode);
	
					// Stops the do-while from adding an empty or negative item when the start is
					// already at or past the end, for example when playStart is beyond the file
					// duration.
					if (playDur <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(index++);
					indexItem.setStartTimecode(startTimecode);
					indexItem.setStopTimecode(startTimecode + playDur);
					// The file has audio only, so the video sample range is -1.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					httpCupertinoIndex.addIndexItem(indexItem);
	
					startTimecode += playDur;
	
				} while (startTimecode < endTimecode);
				
				IHTTPStreamerSession httpSession = httpCupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the stream length and its duration in seconds under the stream name
					// in the session.
					HTTPStreamerFileInfo httpFileInfo = new HTTPStreamerFileInfo(httpCupertinoIndex.getStreamName(), length, duration / 1000.0);
					httpSession.putFileInfo(httpCupertinoIndex.getStreamName(), httpFileInfo);
				}
				
			}
			catch (Exception e)
			{
				// Any exception is logged here, and the index keeps whatever items were already
				// added.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.lastIndexOf(73 - 24, ""), e);
			}
		}
	}
	
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		// Built once from the current fields. Settings changed after this, including through
		// setOnChunkStartResetCounter, do not reach an existing chunker.
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(this.packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(this.addTSOffset);
			chunker.setVideoPID(this.videoPID);
			chunker.setAudioPID(this.audioPID);
			chunker.setDataPID(this.dataPID);
		}
		
		return chunker;
	}
	
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer streamerCupertinoCtx, IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk eventChunk, CupertinoStreamingRendition rendition, long chunkNum, ID3Frames id3FramesHeader,ID3Frames id3FrameCustomMetadata, ICupertinoEncryptor cupertinoEncryptor, boolean enableTranscrypt)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long chunkStart = indexItem.getStartTimecode();
				long chunkStop = indexItem.getStopTimecode();
				eventChunk.setStartTimecode(chunkStart);
				eventChunk.setDuration(chunkStop - chunkStart);
				
				int streamMode = 2;
				if(packetizeAllStreamsAsTS)
					streamMode = 1;

				eventChunk.setStreamMode(streamMode);

				// The sample position is turned into the packet timecode and into the timestamp
				// kept in each packet holder.
				long sampleTC = sample2TC(currentSample);
				long sampleTS = sample290(currentSample);
				
				// Keeps the current position only if it lies in the first half of the chunk. With
				// 10000 ms chunks starting at 20000, a position at 23000 is kept, while 19000 or
				// 26000 triggers a seek. If the seek returns null, reading continues from where it
				// is.
				if (sampleTC < chunkStart || sampleTC >= (chunkStart + chunkDurationMs / 2))
				{
					PlaylistSeekResult result = seek(chunkStart, 3);
					if (result != null)
					{
						setStreamPosition(result.getStreamPos());
						sampleTC = sample2TC(currentSample);
						sampleTS = sample290(currentSample);
					}
				}
				
				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				
				// Reading stops at the end of the bitstream, at a bad frame size, or once the
				// timecode reaches chunkStop. The check runs after the position advances, so the
				// frame that crosses chunkStop is still included.
				while ((h = bitstream.readFrame()) != null)
				{
					// A frame size of zero or less ends the chunk. bitrateErrorSent limits the
					// error log to once per reader.
					if (h.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(67 + 21, "") + h.framesize + Base64.lastIndexOf(61 * 29, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					// + 1 (0xAF byte) + 4 (MP3 header)
					int packetDataLength = h.framesize + 5;

					if (packetDataLength > 0)
					{
						AMFPacket audioPacket = null;
						
						if (firstFrameLogged)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());							
							String audioCodecInfo = JSON.indexOf("", 34 + 29) + objectType;
							firstFrameLogged = false;
						}

						// Packet layout is one flag byte from packetHeader, then the 4-byte sync
						// header, then the frame bytes. A 417-byte frame gives a 422-byte packet.
						audioPacket = new AMFPacket(8, 0, packetDataLength);
						audioPacket.setAbsTimecode(sampleTC);
						packetList.add(new CupertinoPacketHolder(audioPacket, sampleTS));

						byte[] packetData = audioPacket.getData();
						int dataLength = 0;
						
						BufferUtils.intToByteArray(h.getSyncHeader(), syncHeader, 0, 4);


						packetData[dataLength++] = packetHeader[0]; // add the first byte header flags
						System.arraycopy(syncHeader, 0, packetData, dataLength, syncHeader.length); // add the 4 byte MP3 header data
						dataLength += syncHeader.length;
						System.arraycopy(getFrameBytes(h), 0, packetData, dataLength, h.framesize); // add the frame data
						dataLength += h.framesize;
					}

					// Each frame is closed before the next readFrame call.
					bitstream.closeFrame();

					// Position moves forward by whole frames, and the timecode and timestamp are
					// recomputed from the new sample count.
					currentSample += samplesPerFrame;
					sampleTC = sample2TC(currentSample);
					sampleTS = sample290(currentSample);
					
					if (sampleTC >= chunkStop)
						break;
				}
								
				// All packets gathered for this index item go to the chunker in one call, even
				// when the list is empty.
				chunker.fillChunk(streamerCupertinoCtx, httpCupertinoIndex, indexItem, rendition, eventChunk, packetList, -1, 2, id3FramesHeader,id3FrameCustomMetadata, cupertinoEncryptor, enableTranscrypt);

			}
			catch (Exception e)
			{
				// Any exception is logged here, and the chunker is not called for this chunk.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.lastIndexOf(-43 - 25, ""), e);
			}
		}
	}

	
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	/**
	 * Controls whether the chunker resets its counter at the start of each chunk
	 * @param onChunkStartResetCounter
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		// Has effect only if set before the first fillChunk builds the chunker.
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	
}
