/*
 * Builds a time-sliced chunk index for an H.264/MP4 file and later fills single chunks with framed
 * packets, optionally adding AMF caption messages. indexFile loads settings once, reads the track
 * atoms for bitrates and frame sizes, then cuts the timeline into chunks at video keyframes, or
 * into fixed time slices when there are none, adding each chunk as an index item to the item
 * passed in. fillChunk turns one of those index items into a MediaReaderH264Chunk request, lets
 * the base class read the packets, and writes each packet into the packetizer chunk. Both run
 * under the shared lock. Caption delegates are set up after indexing, and insertCaptions merges
 * caption packets into a packet list by timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("rawtypes")
public class MediaReaderH264SanJose
	extends MediaReaderH264HTTPBase
	implements IMediaReaderSanJose
{

	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
	/**
	 * Passed as the first argument of the warning format when the caption delegate cannot be
	 * created.
	 */
	private static final Object captionsDelegateErrorFormat = com.lanteza.util.Base64.lastIndexOf(-7 - 51, "");

	/**
	 * Times are in milliseconds. The tolerance is subtracted from the target, so with these
	 * defaults a chunk closes at the first keyframe at least 9850 ms after its start.
	 */
	private int chunkDurationTolerance = 150;
	private int chunkDurationTarget = 10000;
	/**
	 * A keyframe within this many milliseconds of the requested play start is used as the first
	 * chunk's start, instead of the keyframe before it.
	 */
	private int playStartTolerance = 500;
	
	/**
	 * Settings are read once per reader. The flag is cleared even when there is no application
	 * context, so the defaults above stay in force.
	 */
	private boolean needsSettingsLoad = true;
	
	/**
	 * Class name handed to VODTimedTextDelegateFactory. Properties may replace it in loadSettings.
	 */
	protected String captionsDelegateClass = com.lanteza.util.Base64.lastIndexOf(515 / 111, "");

	/**
	 * Set together by initTimedTextDelegates to the first language whose provider is AMF-capable.
	 * insertCaptions does nothing while the provider is null.
	 */
	private String captionLanguageId = null;
	private ITimedTextProviderAMF captionProvider = null;
	
	public void open(String streamName, String extension) 
	{
		// Selects cursor type 0 before the base-class open runs.
		setCursorType(0);
		
		super.open(streamName, extension);
	}

	/**
	 * Each value is read first from the application properties, then from the HTTP streamer or
	 * timed text properties. The current value is the fallback each time, so a later lookup wins
	 * only when its key is present.
	 */
	private final void loadSettings(HTTPStreamerSanJoseIndexItem item)
	{
		if (needsSettingsLoad)
		{
			IHTTPStreamerApplicationContext appContext = item.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties appProps = appContext.getProperties();
				WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();
				WMSProperties props = appContext.getAppInstance().getHTTPStreamerProperties();
				
				chunkDurationTolerance = appProps.getPropertyInt(com.lanteza.util.JSON.indexOf("", 22 - -9), chunkDurationTolerance);
				chunkDurationTolerance = props.getPropertyInt(com.lanteza.util.JSON.indexOf("", -54 - -25), chunkDurationTolerance);

				playStartTolerance = props.getPropertyInt(com.lanteza.util.Base64.lastIndexOf(90 + 99, ""), playStartTolerance);  

				chunkDurationTarget = appProps.getPropertyInt(com.lanteza.util.JSON.indexOf("", 1379 / 225), chunkDurationTarget);
				chunkDurationTarget = props.getPropertyInt(com.lanteza.util.Base64.lastIndexOf(61 * 43, ""), chunkDurationTarget);

				// Two pairs of keys feed optimizeFileReads. A value found under the second pair
				// overrides the first.
				optimizeFileReads = appProps.getPropertyBoolean(com.lanteza.util.Base64.lastIndexOf(43 * 3, ""), optimizeFileReads);  
				optimizeFileReads = props.getPropertyBoolean(com.lanteza.util.JSON.indexOf("", 94 + 84), optimizeFileReads);
				
				optimizeFileReads = appProps.getPropertyBoolean(com.lanteza.util.Base64.lastIndexOf(714 / 176, ""), optimizeFileReads);  
				optimizeFileReads = props.getPropertyBoolean(com.lanteza.util.Base64.lastIndexOf(-35 - -23, ""), optimizeFileReads);
				
				optimizeFileReadsBufferSize = appProps.getPropertyInt(com.lanteza.util.JSON.indexOf("", 793 / 141), optimizeFileReadsBufferSize);  
				optimizeFileReadsBufferSize = props.getPropertyInt(com.lanteza.util.JSON.indexOf("", 58 + 32), optimizeFileReadsBufferSize);
				
				// Caption enabling is also read under two key pairs, each pair ending with the
				// timed text properties.
				captionsEnabled = appProps.getPropertyBoolean(com.lanteza.util.Base64.lastIndexOf(9 * 53, ""), captionsEnabled);  
				captionsEnabled = timedTextProps.getPropertyBoolean(com.lanteza.util.JSON.indexOf("", 479 / 72), captionsEnabled);
				
				captionsEnabled = appProps.getPropertyBoolean(com.lanteza.util.JSON.indexOf("", -61 - -21), captionsEnabled);  
				captionsEnabled = timedTextProps.getPropertyBoolean(com.lanteza.util.JSON.indexOf("", 919 / 134), captionsEnabled);
				
				captionsDelegateClass = appProps.getPropertyStr(com.lanteza.util.Base64.lastIndexOf(39 - -7, ""), captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(com.lanteza.util.Base64.lastIndexOf(-24 - -10, ""), captionsDelegateClass);
			}
			needsSettingsLoad = false;
		}
	}
	
	/**
	 * Runs only while captions are enabled and no delegate exists, so a repeated call does not
	 * rebuild it. If the factory returns null, a warning is logged and captionProvider stays null,
	 * which turns caption insertion off.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this,
					randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(com.lanteza.util.JSON.indexOf("", 35 * 25), captionsDelegateErrorFormat, captionsDelegateClass));	
				return;
			}
			// Timed text is indexed before languages are determined, since the language lookup
			// asks the delegate for providers.
			captionsDelegate.indexTimedText();
			
			Map availableLanguages = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
			
			// With no languages, no provider is chosen and chunks are filled without captions.
			if (availableLanguages == null || availableLanguages.isEmpty())
				return;
			
			// Which language wins depends on the map's iteration order. Providers that are not
			// ITimedTextProviderAMF are passed over.
			Iterator it = availableLanguages.keySet().iterator();
			while (it.hasNext())
			{
				String languageId = (String)it.next();
				IVODTimedTextProvider provider = (IVODTimedTextProvider)availableLanguages.get(languageId);
				if (provider instanceof ITimedTextProviderAMF)
				{
					captionProvider = (ITimedTextProviderAMF)provider;
					captionLanguageId = languageId;
					// break on first match
					break;
				}
			}
		}
	}
	
	/**
	 * Fills the item with duration, bitrates, dimensions, metadata and a list of chunk index
	 * items; with keyframes, a chunk's last sample is the keyframe that opens the next one. An
	 * exception is logged and swallowed, so index items added before it remain on the item.
	 * Caption setup runs afterwards, outside the lock.
	 */
	@SuppressWarnings("unused")
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		loadSettings(item);
		
		synchronized(lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak trackInfoAudio = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak trackInfoVideo = moovAtom.getVideoTrack(trackIndexVideo);
				
				long audioDuration = 0;
				double audioProbeDuration = 0;
				long audioSize = 0;
				
				long videoDuration = 0;
				double videoProbeDuration = 0;
				long videoSize = 0;
	
				int bitrateAudio = 0;
				int bitrateVideo = 0;
				
				int frameWidth = -1;
				int frameHeight = -1;

				int displayWidth = -1;
				int displayHeight = -1;
				
				int avcLevel = -1;
				int avcProfile = -1;

				// Default MIME type. It is replaced only when there is no video track.
				String mimeType = com.lanteza.util.Base64.lastIndexOf(21 - 40, "");
				
				if (trackInfoAudio != null)
				{
					audioProbeDuration = 0;
					// The timescale is stored here, so the probe duration is track duration
					// divided by timescale, in seconds. Example: 441000 units at 44100 gives 10 s,
					// and 160000 bytes gives 160000*8/10 = 128000 bits per second.
					audioDuration = trackInfoAudio.getMdiaAtom().getTimescale();
					audioProbeDuration = (double)trackInfoAudio.getMdiaAtom().getDuration() / (double)audioDuration;
					audioSize = cursor.audioGetTotalTrackSize();
					
					if (audioProbeDuration >= 0)
						bitrateAudio = (int)Math.round((audioSize * 8L) / audioProbeDuration);

					isPlayReadyEncryptedAudio = trackInfoAudio.isPlayReadySampleInfo();
					extractCodecInfoAudio(trackInfoAudio, item.getCodecInfoAudio());
				}
				if (trackInfoVideo != null)
				{
					QTAtomstbl trackInfoVideoPropertyAtom = null;
					
					if (trackInfoVideo != null)
						trackInfoVideoPropertyAtom = (QTAtomstbl)trackInfoVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					
					videoProbeDuration = 0;
					videoDuration = trackInfoVideo.getMdiaAtom().getTimescale();
					videoProbeDuration = (double)trackInfoVideo.getMdiaAtom().getDuration() / (double)videoDuration;
					videoSize = cursor.videoGetTotalTrackSize();
					
					if (videoProbeDuration >= 0)
						bitrateVideo = (int)Math.round((videoSize * 8L) / videoProbeDuration);
					
					isPlayReadyEncryptedVideo = trackInfoVideo.isPlayReadySampleInfo();
					extractCodecInfoVideo(trackInfoVideo, item.getCodecInfoVideo());
					
					if (trackInfoVideoPropertyAtom != null)
					{
						frameWidth = trackInfoVideoPropertyAtom.getFrameWidth();
						frameHeight = trackInfoVideoPropertyAtom.getFrameHeight();
						displayWidth = trackInfoVideoPropertyAtom.getDisplayWidth();
						displayHeight = trackInfoVideoPropertyAtom.getDisplayHeight();
					}
				}	
				else
				{
					// Audio-only file: the MIME type depends on whether audioCodec equals 2.
					if (audioCodec == 2)
						mimeType = com.lanteza.util.JSON.indexOf("", 505 / 133);
					else
						mimeType = com.lanteza.util.JSON.indexOf("", 52 - -20);
				}
				
				// Metadata is kept both as raw bytes and as Base64 text.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					item.setMetaDataBytes(metaDataBytes);
					item.setMetaData(com.lanteza.util.Base64.encodeBytes(metaDataBytes, 8));
				}
				
				// duration is in milliseconds, matching the keyframe times below and the division
				// by 1000 for the file info.
				item.setDuration(this.duration);
				item.setAudioBitrate(bitrateAudio);
				item.setVideoBitrate(bitrateVideo);
				item.setCalculatedBitrate(bitrateAudio+bitrateVideo);
				
				// Only positive values are stored, so -1 (not found) leaves the item's own values
				// unchanged.
				if (frameWidth > 0)
					item.setWidth(frameWidth);
				if (frameHeight > 0)
					item.setHeight(frameHeight);
				if (displayWidth > 0)
					item.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					item.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					item.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					item.setAvcProfile(avcProfile);
				item.setMimeType(mimeType);
				
				long playStartSelector = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				long playEndSelector = item.getPlaySeek();
				
				// With keyframes, chunks are cut on keyframe boundaries. Otherwise the file is cut
				// into fixed time slices.
				int keyCount = cursor.getVideoKeyFrameCount();
				
				// A video track without keyframes is logged, then indexed by fixed time slices.
				if (keyCount <= 0 && trackInfoVideo != null)
					WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.indexOf("", 75 + 41)+stream.getContextStr()+com.lanteza.util.JSON.indexOf("", 33 - -10));
				
				if (keyCount > 0)
				{
					// keyTimeStart/keySampleStart mark the open chunk's start.
					// keyTimeLast/keySampleLast remember the last keyframe before the requested
					// play start.
					long keyTime = 0;
					long keySample = -1;
					long keyTimeLast = 0;
					long keySampleLast = 0;
					
					long keyTimeStart = 0;
					long keySampleStart = 0;
					
					boolean firstKey = false;
					int chunkIndex = 0;
					boolean addLastChunk = true;
					
					HTTPStreamerSanJoseIndexItemH264 newItem = null;
					
					for (int i = 0; i < keyCount; i++)
					{
						keySample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped without affecting chunk state.
						if (keySample < 0)
							continue;
						long ts = cursor.videoSampleToTimecode(keySample);
						keyTime = cursor.videoTimecodeToTimeMillis(ts);
						
						// With a play start, keyframes before it are skipped. Example with start
						// 12000: keys at 10000 and 14000 give a first chunk starting at 10000,
						// since 14000 is 2000 ms away. A key at 12300 would itself be the start.
						// If no key precedes the start, the chunk starts at time 0, sample 0.
						if (!firstKey)
						{
							if (playStartSelector > 0)
							{
								// ignore keyframes until we find the first key after our start
								if (keyTime < playStartSelector)
								{
									keySampleLast = keySample;
									keyTimeLast =  keyTime;
									continue;
								}
								
								// the keyframe is within a "tolerance" range so we'll just use it
								if (Math.abs(keyTime-playStartSelector) < playStartTolerance)
								{
									keySampleLast = keySample;
									keyTimeLast =  keyTime;
								}
								keyTimeStart = keyTimeLast;
								keySampleStart = keySampleLast;
							}
							firstKey = true;
						}
						
						// The first keyframe at or past the end of the play window closes the last
						// chunk. Its stop is clamped to the file duration and its last sample is
						// -2. The trailing chunk below is then skipped.
						if (playDuration > 0)
						{
							if (keyTime >= playStartSelector+playDuration)
							{
								newItem = new HTTPStreamerSanJoseIndexItemH264();
								newItem.setIndex(++chunkIndex);
								newItem.setStartTimecode(keyTimeStart);
								newItem.setStopTimecode(Math.min(playStartSelector+playDuration, duration));
								newItem.setStartVideoSample(keySampleStart);
								newItem.setLastVideoSample(-2);
								item.addIndexItem(newItem);
								addLastChunk = false;
								break;
							}
						}
						
						// Example with defaults and keys every 4000 ms: 4000 and 8000 are under
						// 9850, so 12000 closes chunk 0–12000 and becomes the next chunk's start.
						if (keyTime - keyTimeStart >= chunkDurationTarget - chunkDurationTolerance)
						{	
							newItem = new HTTPStreamerSanJoseIndexItemH264();
							newItem.setIndex(++chunkIndex);
							newItem.setStartTimecode(keyTimeStart);
							newItem.setStopTimecode(keyTime);
							newItem.setStartVideoSample(keySampleStart);
							newItem.setLastVideoSample(keySample);
							item.addIndexItem(newItem);
							
							keyTimeStart = keyTime;
							keySampleStart = keySample;
						}
					}
					// The remaining span becomes a final chunk with last sample -1, ending at the
					// file duration or at the play window end if that is earlier.
					if (addLastChunk && keyCount > 0)
					{
						newItem = new HTTPStreamerSanJoseIndexItemH264();
						newItem.setIndex(++chunkIndex);
						newItem.setStartTimecode(keyTimeStart);
						if (playDuration > 0)
							newItem.setStopTimecode(Math.min(playStartSelector+playDuration, duration));
						else
							newItem.setStopTimecode(duration);
						newItem.setStartVideoSample(keySampleStart);
						newItem.setLastVideoSample(-1);
						item.addIndexItem(newItem);
					}
				}
				else
				{
					
					// Fixed slices of chunkDurationTarget ms. Example: duration 25000 and no play
					// window give 0–10000, 10000–20000 and 20000–25000, all with sample -1.
					long positionStart = 0;
					long positionEnd = duration;
					long positionChunk = chunkDurationTarget;
					int chunkIndex = 0;
					HTTPStreamerSanJoseIndexItemH264 newItem = null;

					if (playStartSelector > 0)
						positionStart = playStartSelector;
					
					if (playDuration > 0)
						positionEnd = Math.min(duration, playStartSelector+playDuration);
					
					do
					{
						positionChunk = chunkDurationTarget;
						if (positionStart+positionChunk > positionEnd)
							positionChunk = positionEnd-positionStart;
						
						// Stops when the remaining span is zero or negative, such as a play start
						// at or past the end.
						if (positionChunk <= 0)
							break;
						
						newItem = new HTTPStreamerSanJoseIndexItemH264();
						newItem.setIndex(++chunkIndex);
						newItem.setStartTimecode(positionStart);
						newItem.setStopTimecode(positionStart+positionChunk);
						newItem.setStartVideoSample(-1);
						newItem.setLastVideoSample(-1);
						item.addIndexItem(newItem);
						
						positionStart += positionChunk;
					}
					while(positionStart < positionEnd);
				}
				
				IHTTPStreamerSession session = item.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// File length and duration in seconds are recorded for the session under the
					// stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, (double)duration/1000.0);
					session.putFileInfo(item.getStreamName(), fileInfo);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(com.lanteza.util.Base64.lastIndexOf(49 - 7, ""), e);
			}
		}
		
		if (captionsEnabled)
		{
			// The caption request is also stored in the captionRequest field.
			captionRequest = item.getIndex().getCaptionRequest();
			initTimedTextDelegates(item.getIndex().getCaptionRequest());
		}
	}
	
	/**
	 * The index item must be an HTTPStreamerSanJoseIndexItemH264. Otherwise the cast throws, the
	 * exception is logged, and the chunk is marked unsuccessful.
	 */
	@SuppressWarnings("unchecked")
	public void fillChunk(HTTPStreamerSanJoseIndexItem baseIndexItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int bandwidth)
	{
		synchronized(lock)
		{
			try
			{
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerSanJoseIndex index = baseIndexItem.getIndex();
				if (index != null)
					httpSession = index.getHttpStreamerSession();
				
				MediaReaderH264Chunk chunkReader = new MediaReaderH264Chunk();
				chunkReader.timecodeStart = indexItem.getStartTimecode();
				// Duration is stop minus start, in the same millisecond units as the index.
				chunkReader.timecodeDuration = indexItem.getStopTimecode()-chunkReader.timecodeStart;
				chunkReader.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
				chunkReader.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
				chunkReader.chunkDurationTarget = chunkDurationTarget;
				chunkReader.bitrate = bandwidth;

				// The base-class overload reads the packets into chunkReader.packets and sets
				// chunkReader.successful.
				fillChunk(httpSession, chunkReader);
				
				// A failed read only flags the chunk. Any packets that were read are still written
				// below.
				if (!chunkReader.successful)
					chunk.setFillSuccessful(false);
				
				for(MediaReaderH264Packet packetReader : (List<MediaReaderH264Packet>)(List)chunkReader.packets)
				{
					int packetType = packetReader.getPacketType();
					AMFPacket packet = packetReader.getPacket();
					long packetTimecode = packet.getAbsTimecode();
					byte[] packetData = packet.getData();
					
					// With no header to skip, the whole packet buffer is written as the payload.
					int chunkHeaderSize = 0;
					int packetOffset = chunkHeaderSize;
					int packetLen = packetData.length - packetOffset;
					
					// Each packet is written as header, data, then footer, with the same length in
					// the header and footer.
					chunk.addRTMPHeader(packetType, packetLen, packetTimecode);
					chunk.addBlock(packetData, packetOffset, packetLen);
					chunk.addRTMPFooter(packetLen);
				}
				
				// The chunk's start and duration are taken from chunkReader after the fill.
				chunk.setStartTimecode(chunkReader.timecodeStart);
				chunk.setDuration(chunkReader.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(com.lanteza.util.JSON.indexOf("", 37 * 39), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}
	
	/**
	 * Places each caption just before the first packet whose timecode is at or after the caption's
	 * start. Example: packets at 0, 100 and 200 with captions at 50 and 150 give 0, c50, 100,
	 * c150, 200. Index i moves past both inserted captions and original packets.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunkReader)
	{
		if (captionsDelegate == null)
			return;
		
		if (captionProvider == null)
			return;
		
		long startTimecode = chunkReader.timecodeStart;
		long stopTimecode = chunkReader.timecodeStart+chunkReader.timecodeDuration;
		// Used as the caption track id when the provider has no rendition for the language.
		int captionTrackId = 99;
		
		TimedTextLanguageRenditionAMF langRendition = captionProvider.getLanguageRenditionAMF(captionLanguageId);
		if (langRendition != null)
			captionTrackId = langRendition.getTrackIndex();
		
		// The TreeMap makes captions come out in ascending key order as each one is removed.
		TreeMap<Long, TimedTextAMF> caption = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet captionData = captionProvider.getTimedTextAMF(captionLanguageId, startTimecode, stopTimecode);
		if (captionData == null)
			return;
		
		caption.putAll(captionData.getTimedTextMap());
		if (caption.isEmpty())
			return;
		
		TimedTextAMF firstCaption = caption.remove(caption.firstKey());
		long timecode = firstCaption.getStartTime();

		int i = 0;
		// The loop walks a snapshot array, so inserting into packets does not disturb the
		// iteration.
		MediaReaderH264Packet[] packetArray = new MediaReaderH264Packet[packets.size()]; 
		packetArray = packets.toArray(packetArray);
		
		for(MediaReaderH264Packet packetH264 : packetArray)
		{
			if (timecode <= packetH264.getTimecode())
			{
				packets.add(i++, createCaptionPacket(firstCaption, timecode, captionTrackId));
				firstCaption = null;
				if (caption.isEmpty())
					break;
				
				firstCaption = caption.remove(caption.firstKey());
				timecode = firstCaption.getStartTime();
			}
			i++;
		}
		// A caption that is later than every packet is appended at the end.
		if (firstCaption != null)
			packets.add(createCaptionPacket(firstCaption, timecode, captionTrackId));
	}
	
	/**
	 * Type 18 marks an AMF data message. The second constructor argument is the millisecond
	 * timecode multiplied by 90, giving 90 kHz clock units.
	 */
	private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF captionTimedText, long timecode, int trackId)
	{
		byte[] amf0Data = serializeCaption(captionTimedText, trackId).serialize(0);
		AMFPacket packet = new AMFPacket();
		packet.setType(18);
		packet.setAbsTimecode(timecode);
		packet.setDataBuffer(amf0Data);
		
		return new MediaReaderH264Packet(packet, timecode * 90, -1, 0, false);
	}
	
	/**
	 * The caption is a list of two entries: the text type, then an object holding the text, the
	 * track id and the language id under three keys.
	 */
	private final AMFDataList serializeCaption(TimedTextAMF timedText, int trackId)
	{
		AMFDataList captionList = new AMFDataList();
		AMFDataObj captionData = new AMFDataObj();
		captionList.add(new AMFDataItem(timedText.getTextType()));
		captionList.add(captionData);
		captionData.put(com.lanteza.util.JSON.indexOf("", -4 - 29), new AMFDataItem(timedText.getText()));
		captionData.put(com.lanteza.util.JSON.indexOf("", -22 - -7), new AMFDataItem(trackId));
		captionData.put(com.lanteza.util.Base64.lastIndexOf(7 * 47, ""), new AMFDataItem(timedText.getLanguageId()));
		return captionList;
	}
}
