/*
 * Indexes an MP4 file (read through its moov atom) into timed chunks for segmented HTTP streaming,
 * then builds each chunk's packets on request and hands them to a packetizing chunker. indexFile
 * loads settings once per reader, works out track bitrates, and splits the timeline at video key
 * frames. With no key frames it cuts fixed-length slices instead. It then picks a caption
 * provider. fillChunk turns one index item into a read request, collects the packets the base
 * reader returns, and passes them to a chunker that is built lazily from the loaded settings.
 * insertCaptions uses the provider chosen during indexing to write CEA-608 commands into H.264 SEI
 * messages. indexFile should therefore run before fillChunk. Both methods do their file work while
 * holding the shared lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Adds chunk indexing, chunk filling and CEA-608 caption injection on top of the shared H.264 HTTP
 * reader, using the cursor, container, codec fields and lock that the base class provides.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> thisClass = MediaReaderH264Cupertino.class;
	
	/**
	 * Passed as the first format argument of the warning logged when no caption delegate can be
	 * created.
	 */
	private static final Object captionsWarnFormat = Base64.lastIndexOf(7 * 55, "");

	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;

	/**
	 * Timing settings below are compared with cursor times converted to milliseconds, so they are
	 * milliseconds; the key-frame split point is chunkDurationTarget minus chunkDurationMin, which
	 * is 9500 with these defaults.
	 */
	private int chunkDurationMin = 500;
	private int chunkDurationTarget = 10000;
	private int keyFrameChunkDuration = 2000;
	private int playStartTolerance = 500;
	private int audioGroupCount = 3;
	/**
	 * Created on first use by getChunker and reused for every later chunk this reader fills.
	 */
	private LiveStreamPacketizerCupertinoChunker cupertinoChunker = null;
	/**
	 * Cleared after the first loadProperties call, so properties are read only once per reader
	 * instance.
	 */
	private boolean needsPropertyLoad = true;
	private boolean debugEnabled = true;
	private boolean keyFrameEnabled = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
	private boolean addTSOffset = true;
	
	/**
	 * Class name handed to the delegate factory in initTimedTextDelegates.
	 */
	protected String captionsDelegateClass = JSON.indexOf("", 29 * 31);
	/**
	 * Most CEA-608 commands written into a single frame's SEI message; buildSEICaptionBytes stores
	 * the count in the low five bits of one byte, so 31 is the largest value that fits.
	 */
	protected int captionMaxCommandsPerFrame = 31;

	private String captionLanguageID = null;
	private ITimedTextProviderCEA608 cea608Provider = null;

	private String captionsLabel = null;
	private ITimedTextProviderWebVTT webVTTProvider = null;
	private boolean keepEmptyCaptions = false;

	/**
	 * The constant it reads is a compile-time constant, so declaring it after this field does not
	 * matter.
	 */
	private boolean useWebVTTForCaptions = DEFAULT_USEWEBVTTFORCAPTION;
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
	
	/**
	 * Stream ids passed to the chunker for the transport-stream video, audio and data streams;
	 * properties can override them.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	
	public MediaReaderH264Cupertino()
	{
		super();
	}
	
	/**
	 * The cursor type is set before the base open runs.
	 */
	public void open(String filePath, String baseExtension)
	{
		setCursorType(0);
		super.open(filePath, baseExtension);
	}

	/**
	 * Every setting is looked up in several property sets in turn, and each lookup passes the
	 * current value as its default. A later source therefore wins only when it defines its key;
	 * otherwise the earlier value is kept. Some settings are tried under two keys in each source.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			if (appCtx != null)
			{
				// Only the Cupertino streamer context carries the data-event and counter-reset
				// flags; any other context keeps the field defaults.
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).isOnChunkStartResetCounter();
				}

				WMSProperties props = appCtx.getProperties();
				WMSProperties parentProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				WMSProperties timedTextProps = appCtx.getAppInstance().getTimedTextProperties();

				// Application properties are read first and the parent HTTP streamer properties
				// second, so the parent value replaces the application value when both are
				// present.
				chunkDurationMin = props.getPropertyInt(JSON.indexOf("", 110 + 64), chunkDurationMin);
				chunkDurationMin = parentProps.getPropertyInt(JSON.indexOf("", 56 - 30), chunkDurationMin);
				chunkDurationMin = props.getPropertyInt(Base64.lastIndexOf(78 - 32, ""), chunkDurationMin);
				chunkDurationMin = parentProps.getPropertyInt(Base64.lastIndexOf(1 + 119, ""), chunkDurationMin);

				keyFrameChunkDuration = props.getPropertyInt(JSON.indexOf("", 811 / 158), keyFrameChunkDuration);
				keyFrameChunkDuration = parentProps.getPropertyInt(JSON.indexOf("", 45 * 7), keyFrameChunkDuration);

				playStartTolerance = props.getPropertyInt(Base64.lastIndexOf(382 / 83, ""), playStartTolerance);
				playStartTolerance = parentProps.getPropertyInt(JSON.indexOf("", 37 * 23), playStartTolerance);

				chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", 326 / 55), chunkDurationTarget);
				chunkDurationTarget = parentProps.getPropertyInt(JSON.indexOf("", -32 - -52), chunkDurationTarget);
				chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", 60 + 113), chunkDurationTarget);
				chunkDurationTarget = parentProps.getPropertyInt(JSON.indexOf("", 619 / 152), chunkDurationTarget);

				audioGroupCount = props.getPropertyInt(Base64.lastIndexOf(7 * 27, ""), audioGroupCount);
				audioGroupCount = parentProps.getPropertyInt(JSON.indexOf("", 378 / 95), audioGroupCount);
				audioGroupCount = props.getPropertyInt(JSON.indexOf("", -42 - 48), audioGroupCount);
				audioGroupCount = parentProps.getPropertyInt(Base64.lastIndexOf(2 - 23, ""), audioGroupCount);

				forceH264BaselineProfile = props.getPropertyBoolean(JSON.indexOf("", 388 / 77), forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(JSON.indexOf("", 42 + 57), forceH264BaselineProfile);
				forceH264BaselineProfile = parentProps.getPropertyBoolean(Base64.lastIndexOf(99 + 60, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = parentProps.getPropertyBoolean(Base64.lastIndexOf(26 - 61, ""), forceH264BaselineProfile);
				
				debugAACTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(-71 + 92, ""), debugAACTimecodes);
				debugAACTimecodes = parentProps.getPropertyBoolean(JSON.indexOf("", 611 / 89), debugAACTimecodes);

				debugMP3Timecodes = props.getPropertyBoolean(JSON.indexOf("", 63 - 40), debugMP3Timecodes);
				debugMP3Timecodes = parentProps.getPropertyBoolean(JSON.indexOf("", 426 / 73), debugMP3Timecodes);
				optimizeFileReads = props.getPropertyBoolean(JSON.indexOf("", 15 * 55), optimizeFileReads);
				optimizeFileReads = parentProps.getPropertyBoolean(JSON.indexOf("", 36 + 22), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(JSON.indexOf("", 100 - 90), optimizeFileReads);
				optimizeFileReads = parentProps.getPropertyBoolean(Base64.lastIndexOf(-43 - 60, ""), optimizeFileReads);
				optimizeFileReadsBufferSize = props.getPropertyInt(JSON.indexOf("", 86 + 41), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = parentProps.getPropertyInt(JSON.indexOf("", 123 - 73), optimizeFileReadsBufferSize);
				// Read only from the application properties; the parent properties are not
				// consulted for this setting.
				packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.indexOf("", 63 * 49), packetizeAllStreamsAsTS);
		
				// Caption settings fall back to the timed-text property set rather than the HTTP
				// streamer properties.
				captionsEnabled = props.getPropertyBoolean(JSON.indexOf("", 157 / 52), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(1053 / 209, ""), captionsEnabled);
				captionsEnabled = props.getPropertyBoolean(JSON.indexOf("", 206 / 34), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(JSON.indexOf("", -49 - -40), captionsEnabled);
				captionsDelegateClass = props.getPropertyStr(Base64.lastIndexOf(19 * 41, ""), captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(JSON.indexOf("", 311 / 81), captionsDelegateClass);
				keepEmptyCaptions = props.getPropertyBoolean(Base64.lastIndexOf(49 * 21, ""), keepEmptyCaptions);
				keepEmptyCaptions = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(85 - 62, ""), keepEmptyCaptions);
				useWebVTTForCaptions = props.getPropertyBoolean(JSON.indexOf("", -16 - 8), useWebVTTForCaptions);
				useWebVTTForCaptions = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(28 - -24, ""), useWebVTTForCaptions);

				addTSOffset = props.getPropertyBoolean(JSON.indexOf("", -17 - -54), addTSOffset);
				
				// Read only from the timed-text properties; if it exceeds 31 it no longer fits the
				// five-bit count field in buildSEICaptionBytes.
				captionMaxCommandsPerFrame = timedTextProps.getPropertyInt(JSON.indexOf("", 88 + 86), captionMaxCommandsPerFrame);

				videoPID = props.getPropertyInt(Base64.lastIndexOf(1229 / 186, ""), videoPID);
				audioPID = props.getPropertyInt(JSON.indexOf("", 17 * 23), audioPID);
				dataPID = props.getPropertyInt(Base64.lastIndexOf(11 * 37, ""), dataPID);
			}
			// Cleared even when there is no application context, so a reader without one keeps its
			// defaults and never retries.
			needsPropertyLoad = false;
		}
	}
	
	/**
	 * Creates the caption delegate once and chooses one provider, either WebVTT or CEA-608
	 * depending on useWebVTTForCaptions. If the factory returns null, a warning is logged and both
	 * providers stay null, so insertCaptions later does nothing.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, request), captionsDelegateClass);
	
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.indexOf("", 19 - -5), captionsWarnFormat, captionsDelegateClass));
				return;
			}
	
			// Timed text is indexed before the language map is requested from the delegate.
			captionsDelegate.indexTimedText();
			
			@SuppressWarnings("rawtypes")
			Class caretProviderClass = ITimedTextProviderWebVTT.class;
			if(!useWebVTTForCaptions)
				caretProviderClass = ITimedTextProviderCEA608.class;
	
			IVODTimedTextProvider foundCaptionProvider = null;
			// The first language whose provider implements the wanted interface is chosen, in the
			// map's iteration order; languages whose providers fail the check are skipped.
			Map<String, IVODTimedTextProvider> captionLanguages = captionsDelegate.determineCaptionLanguages(request, caretProviderClass);
			if (captionLanguages != null && !captionLanguages.isEmpty())
			{
				for (String captionLanguageID : captionLanguages.keySet())
				{
					IVODTimedTextProvider captionProvider = captionLanguages.get(captionLanguageID);
					// This check makes the casts below safe and leaves both providers null when
					// nothing matches.
					if(caretProviderClass.isInstance(captionProvider))
					{
						foundCaptionProvider = captionProvider;
						this.captionLanguageID = captionLanguageID;
						break;
					}
				}
			}
	
			if(foundCaptionProvider != null)
			{
				if(useWebVTTForCaptions)
					webVTTProvider = (ITimedTextProviderWebVTT)foundCaptionProvider;
				else
					cea608Provider = (ITimedTextProviderCEA608)foundCaptionProvider;
			}
		}
	}
	
	/** return the language for the caption provider that was determined when we called initTimedTextDelegates **/
	public String getCaptionLanguageID()
	{
		return captionLanguageID;
	}

	/**
	 * Sets the codec and bitrate information on the index, then fills it with chunk items. When
	 * the video track has key frames, items are cut at key frames and an optional key-frame-only
	 * list is built as well; otherwise fixed-length slices are used. Finally the chosen caption
	 * provider is attached to the index.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);

		synchronized (lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);

				QTAtommoov moovAtom = container.getMoovAtom();

				double audioDuration = 0;
				double videoDuration = 0;
				QTAtomtrak atomtrak = moovAtom.getAudioTrack(trackIndexAudio);
				if (atomtrak != null)
				{
					long timescale = atomtrak.getMdiaAtom().getTimescale();
					// Track duration in seconds is the media duration divided by the timescale.
					// For example, 900000 / 90000 gives 10 s, and 1,250,000 bytes over that time
					// gives 1,250,000 × 8 / 10 = 1,000,000 bits per second.
					double trackDuration = (double) atomtrak.getMdiaAtom().getDuration() / (double) timescale;
					long audioByteCount = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0.0)
					{
						index.setAudioBitrate((int) Math.round(audioByteCount * 8L / trackDuration));
						audioDuration = trackDuration;
					}

					isPlayReadyEncryptedAudio = atomtrak.isPlayReadySampleInfo();

					QTAtomstbl atomSTBL = atomtrak != null ? atomtrak.getMdiaAtom().getMinfAtom().getStblAtom() : null;
					if (atomSTBL != null)
					{
						MediaCodecInfoAudio codecInfo = index.getCodecInfoAudio();
						extractCodecInfoAudio(atomtrak, codecInfo);
						String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfo, 1);

						// The two branches differ only in the text of the log message; the split
						// is at stereo and 48 kHz.
						if (codecInfo.getAudioChannels() <= 2 && codecInfo.getAudioSampleFrequency() <= 48000)
						{
							WMSLoggerFactory.getLogger(thisClass).info(JSON.indexOf("", 19 * 19) + stream.getContextStr() + Base64.lastIndexOf(398 / 59, "") + codecStr + JSON.indexOf("", 79 - 30) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.lastIndexOf(98 - 93, "") + codecInfo.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(thisClass).info(Base64.lastIndexOf(709 / 111, "") + stream.getContextStr() + JSON.indexOf("", 35 * 17) + codecStr + Base64.lastIndexOf(25 * 29, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.lastIndexOf(39 * 63, "")+ codecInfo.toString());
						}
					}
				}

				atomtrak = moovAtom.getVideoTrack(trackIndexVideo);
				if (atomtrak != null)
				{
					long timescale = atomtrak.getMdiaAtom().getTimescale();
					double trackDuration = (double) atomtrak.getMdiaAtom().getDuration() / (double) timescale;
					long videoByteCount = cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0.0)
					{
						index.setVideoBitrate((int) Math.round(videoByteCount * 8L / trackDuration));
						videoDuration = trackDuration;
					}

					isPlayReadyEncryptedVideo = atomtrak.isPlayReadySampleInfo();
					
					QTAtomstbl stblAtom = atomtrak != null ? atomtrak.getMdiaAtom().getMinfAtom().getStblAtom() : null;
					// Video codec details are extracted only when the sample table carries AVC
					// configuration data.
					if (stblAtom != null && stblAtom.getAVCCData()!=null)
					{
						MediaCodecInfoVideo codecInfo = index.getCodecInfoVideo();
						extractCodecInfoVideo(atomtrak, codecInfo);
						String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfo, 1);
						// In H.264, profile 77 is Main and level 31 is 3.1; the two branches
						// differ only in the log message text.
						if (codecInfo.getVideoProfile() <= 77 && codecInfo.getVideoLevel() <= 31)
						{
							WMSLoggerFactory.getLogger(thisClass).info(JSON.indexOf("", -90 + 107) + stream.getContextStr() + Base64.lastIndexOf(565 / 116, "") + codecStr + Base64.lastIndexOf(954 / 167, "") + codecInfo.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(thisClass).info(JSON.indexOf("", -45 - 2) + stream.getContextStr() + JSON.indexOf("", 450 / 125) + codecStr + Base64.lastIndexOf(50 - 54, "") + codecInfo.toString());
						}						
					}
				}

				// The index duration is the longer of the two tracks, in seconds; a missing track
				// contributes 0.
				double totalDuration = Math.max(audioDuration, videoDuration);
				index.setDuration(totalDuration);

				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				index.getPlaySeek();

				long timecode = 0;
				long itemTimecode = 0;
				long keyFrameOnlyTimecode = 0;
				// Starts at -1 so that a loop that never finds a valid sample leaves no real
				// sample number behind.
				long sample = -1;
				long itemSample = 0;
				long keyFrameOnlySample = 0;
				long keyFrameOnlySize = 0;
				long keyFrameOnlyTotalSize = 0;
				boolean startFound = false;
				long prevTimecode = 0;
				long prevSample = 0;
				// The number of key frames decides the path: key-frame splitting when there is at
				// least one, otherwise fixed-length audio-style slicing.
				int sampleCount = cursor.getVideoKeyFrameCount();

				// a video track without any key frames cannot be split into chunks
				if (sampleCount <= 0)
				{
					if (atomtrak != null)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(JSON.indexOf("", 1144 / 246) + stream.getContextStr() + Base64.lastIndexOf(21 * 7, ""));
					}
				}

				if (sampleCount > 0)
				{
					boolean addEnd = true;
					int itemIndex = 0;
					int keyFrameItemIndex = 0;
					long timecodeChange = 0;
					boolean createKeyFrameOnly = index.isCreateKeyFrameOnlyPlaylist();
					for (int i = 0; i < sampleCount; i++)
					{
						sample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers from the cursor are skipped without creating any
						// item.
						if (sample >= 0)
						{
							timecode = cursor.videoSampleToTimecode(sample);
							timecodeChange = cursor.videoTimecodeToTimeMillis(timecode);

							// The key-frame size is read only when a key-frame-only list is
							// wanted; it is added to the total when the item that starts at this
							// frame is closed.
							long nextKeyFrameSampleSize = createKeyFrameOnly ? cursor.getSize(): 0;

							// With a play start set, key frames before it are skipped while the
							// last one is remembered. The first key frame at or after the start is
							// used if it lies within playStartTolerance; otherwise the earlier key
							// frame is used. Example: start 30000, tolerance 500, key frames at
							// 28000 and 32000: the gap is 2000, so the first item starts at 28000.
							// If there is no earlier key frame, the remembered values are 0.
							if (!startFound && playStart > 0)
							{
								if (timecodeChange < playStart)
								{
									prevTimecode = timecodeChange;
									prevSample = sample;
									continue;
								}
								else if (Math.abs(timecodeChange - playStart) < playStartTolerance)
								{
									itemTimecode = timecodeChange;
									itemSample = sample;
									keyFrameOnlyTimecode = timecodeChange;
									keyFrameOnlySample = sample;
									keyFrameOnlySize = nextKeyFrameSampleSize;
								}
								else
								{
									itemTimecode = prevTimecode;
									itemSample = prevSample;
									keyFrameOnlyTimecode = prevTimecode;
									keyFrameOnlySample = prevSample;
									keyFrameOnlySize = nextKeyFrameSampleSize;
								}
							}
							// From here on every key frame is a possible split point.
							startFound = true;

							// if we are at the end of a play range create the final index item and stop
							if (playDuration > 0 && timecodeChange >= (playStart + playDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 endItem = new HTTPStreamerCupertinoIndexItemH264();
								endItem.setIndex(itemIndex++);
								endItem.setStartTimecode(itemTimecode);
								endItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								endItem.setStartVideoSample(itemSample);
								endItem.setLastVideoSample(-2);

								index.addIndexItem(endItem);

								if (createKeyFrameOnly)
								{
									endItem = new HTTPStreamerCupertinoIndexItemH264();
									endItem.setIndex(keyFrameItemIndex++);
									endItem.setStartTimecode(keyFrameOnlyTimecode);
									endItem.setStopTimecode(Math.min(playStart + playDuration, duration));
									endItem.setStartVideoSample(keyFrameOnlySample);
									endItem.setLastVideoSample(-2);

									index.addIndexKeyFrameItem(endItem);
									keyFrameOnlyTotalSize += keyFrameOnlySize;
								}

								addEnd = false;
								break;
							}

							// determine if we should break the file at this sample
							boolean proceed = false;
							// A chunk closes at the first key frame at least chunkDurationTarget -
							// chunkDurationMin after its start. Example with the defaults, 9500
							// ms: key frames every 2000 ms close at 10000, and every 3000 ms close
							// at 12000. The closing key frame is both this item's last sample and
							// the next item's start sample.
							if (timecodeChange - itemTimecode >= chunkDurationTarget - chunkDurationMin)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(itemIndex++);
								indexItem.setStartTimecode(itemTimecode);
								indexItem.setStopTimecode(timecodeChange);
								indexItem.setStartVideoSample(itemSample);
								indexItem.setLastVideoSample(sample);

								index.addIndexItem(indexItem);

								itemTimecode = timecodeChange;
								itemSample = sample;
								proceed = true;
							}

							if (createKeyFrameOnly)
							{
								// Key-frame-only items are closed on their own schedule, every
								// keyFrameChunkDuration (2000 ms by default). Each closed item
								// adds the size of the key frame that opened it to the running
								// total.
								if (timecodeChange - keyFrameOnlyTimecode >= keyFrameChunkDuration)
								{
									HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
									indexItem.setIndex(keyFrameItemIndex++);
									indexItem.setStartTimecode(keyFrameOnlyTimecode);
									indexItem.setStopTimecode(timecodeChange);
									indexItem.setStartVideoSample(keyFrameOnlySample);
									indexItem.setLastVideoSample(sample);
	
									index.addIndexKeyFrameItem(indexItem);
									keyFrameOnlyTotalSize += keyFrameOnlySize;
	
									keyFrameOnlyTimecode = timecodeChange;
									keyFrameOnlySample = sample;
									keyFrameOnlySize = nextKeyFrameSampleSize;
								}
							}
						}
					}

					// Covers the remainder after the last split, up to the play range end or the
					// file duration; -1 marks the last sample as the end of the file.
					if (addEnd && sampleCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 endItem = new HTTPStreamerCupertinoIndexItemH264();
						endItem.setIndex(itemIndex++);
						endItem.setStartTimecode(itemTimecode);
						if (playDuration > 0)
							endItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							endItem.setStopTimecode(duration);
						endItem.setStartVideoSample(itemSample);
						endItem.setLastVideoSample(-1);

						index.addIndexItem(endItem);

						if (createKeyFrameOnly)
						{
							endItem = new HTTPStreamerCupertinoIndexItemH264();
							endItem.setIndex(keyFrameItemIndex++);
							endItem.setStartTimecode(keyFrameOnlyTimecode);
							if (playDuration > 0)
								endItem.setStopTimecode(Math.min(playStart + playDuration, duration));
							else
								endItem.setStopTimecode(duration);
							endItem.setStartVideoSample(keyFrameOnlySample);
							endItem.setLastVideoSample(-1);
							keyFrameOnlyTotalSize += keyFrameOnlySize;

							index.addIndexKeyFrameItem(endItem);
						}
					}

					if (createKeyFrameOnly && keyFrameOnlyTotalSize > 0)
					{
						// figure out key frame only playlist bitrate
						index.setKeyFrameOnlyBitrate((int)Math.round(keyFrameOnlyTotalSize*8L / (double)videoDuration));
					}
				}
				else
				{

					// determine streamMode from the audio codec
					int streamMode = 3;
					// Without key frames, the stream mode comes from the audio codec id, and ids
					// not listed keep 3. The same mapping is repeated in fillChunk and must stay
					// in step with it.
					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;

						case 2:
							streamMode = 2;
							break;

						case 10:
							streamMode = 3;
							break;
					}

					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					index.setStreamMode(streamMode);

					// Cuts fixed chunkDurationTarget slices from the play start up to the range
					// end or the duration. Example: duration 25000 and target 10000 give 0–10000,
					// 10000–20000 and 20000–25000.
					timecode = 0;
					if (playStart > 0)
						timecode = playStart;
					int itemIndex = 0;

					long timecodeChange = duration;

					if (playDuration > 0)
						timecodeChange = Math.min(duration, playStart + playDuration);

					long chunkDuration = -1;
					while (true)
					{
						chunkDuration = chunkDurationTarget;
						if (timecode + chunkDuration > timecodeChange)
							chunkDuration = timecodeChange - timecode;

						// A start at or past the end gives a zero or negative length, so no item
						// is created; a play start beyond the duration yields an empty index.
						if (chunkDuration <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(itemIndex++);
						indexItem.setStartTimecode(timecode);
						indexItem.setStopTimecode(timecode + chunkDuration);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);

						timecode += chunkDuration;

						if (timecode >= timecodeChange)
							break;
					}
				}

				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Duration is kept in milliseconds and converted to seconds for the session's
					// file info.
					HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(index.getStreamName(), length, (double) duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), fi);
				}
			}
			catch (Exception e)
			{
				// Any items added before the exception stay in the index; the caption setup below
				// still runs because it is outside the try block.
				WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf(59 * 9, ""), e);
			}
		}

		// Caption setup runs outside the lock; the provider passed to the index may be null when
		// no matching language was found.
		if (captionsEnabled)
		{
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());
			if(useWebVTTForCaptions)
				index.setWebVTTCaptionProvider(webVTTProvider);
			else
				index.setCEA608CaptionProvider(cea608Provider);
		}
	}

	/**
	 * Settings are copied into the chunker only when it is created. A fillChunk call before
	 * indexFile therefore builds it from field defaults, and later changes to these fields do not
	 * reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (cupertinoChunker == null)
		{
			cupertinoChunker = new LiveStreamPacketizerCupertinoChunker();
			cupertinoChunker.setAudioGroupCount(audioGroupCount);
			cupertinoChunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			cupertinoChunker.setEnableDataEvents(enableDataEvents);
			cupertinoChunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			cupertinoChunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			cupertinoChunker.setAddTSOffset(addTSOffset);
			cupertinoChunker.setVideoPID(videoPID);
			cupertinoChunker.setAudioPID(audioPID);
			cupertinoChunker.setDataPID(dataPID);

			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(thisClass).info( JSON.indexOf("", 896 / 138) + appInstance.getContextStr() + "" + mediaName + JSON.indexOf("", 63 * 59));
		}
		return cupertinoChunker;
	}

	/**
	 * Turns one index item into a MediaReaderH264Chunk request and lets the base fillChunk read
	 * the samples. The resulting packets are wrapped with their alternate timecodes and passed to
	 * the chunker. The video path is used only when the rendition carries video and the item has a
	 * real start sample; otherwise video codec -1 is passed with an explicit stream mode.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index,
			IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, ID3Frames ID3Frames, ID3Frames extraID3Frames, ICupertinoEncryptor encryptor, boolean videoDemuxingEnabled)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();

				MediaReaderH264Chunk mrChunk = new MediaReaderH264Chunk();
				mrChunk.timecodeStart = indexItem.getStartTimecode();
				// Duration is stop minus start of the index item; for example, items 10000–20000
				// request 10000 ms.
				mrChunk.timecodeDuration = indexItem.getStopTimecode() - mrChunk.timecodeStart;
				mrChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getStartVideoSample();
				mrChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getLastVideoSample();

				// Audio-only and video-only renditions drop the other track. A key-frame-only
				// rendition keeps video, drops audio and asks for key frames only.
				if (rendition.isAudioOnly())
				{
					mrChunk.includeVideo = false;
				}
				else if (rendition.isVideoOnly())
				{
					mrChunk.includeAudio = false;
				}
				else if (rendition.isKeyFrameOnly())
				{
					mrChunk.includeVideo = true;
					mrChunk.includeAudio = false;
					mrChunk.keyFrameOnly = true;
				}

				mrChunk.chunkDurationTarget = chunkDurationTarget;
				mrChunk.bitrate = (int)bitrate;

				fillChunk(httpSession, mrChunk);
				// A failed read is recorded on the chunk, but any packets that were returned are
				// still packaged.
				if (!mrChunk.successful)
					chunk.setFillSuccessful(false);

				List<CupertinoPacketHolder> localAMFPackets = new ArrayList<CupertinoPacketHolder>();
				long startTimecode = -1;
				for (MediaReaderH264Packet amfc : (List<MediaReaderH264Packet>) (List) mrChunk.packets)
				{
					long timecode = amfc.getTimecodeAlt();
					if (startTimecode < 0)
						startTimecode = timecode;

					localAMFPackets.add(new CupertinoPacketHolder(amfc.getPacket(), timecode));
				}

				chunk.setStartTimecode(mrChunk.timecodeStart);
				chunk.setDuration(mrChunk.timecodeDuration);

				// Key-frame-only renditions pass audio codec -1 so the chunker writes no audio.
				int audioCodecActual = rendition.isKeyFrameOnly() ? -1 : audioCodec;
				if (!rendition.isAudioOnly() && mrChunk.sampleVideoStart >= 0)
				{
					chunker.fillChunk(appContext, index, indexItem, rendition, chunk, localAMFPackets, videoCodec, audioCodecActual, ID3Frames, extraID3Frames, encryptor, videoDemuxingEnabled);
				}
				else
				{
					// Same codec-to-mode mapping as the no-key-frame branch of indexFile; an item
					// from that branch has start sample -1 and always lands here.
					int streamMode = 3;
					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;

						case 2:
							streamMode = 2;
							break;

						case 10:
							streamMode = 3;
							break;
					}
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					chunk.setStreamMode(streamMode);

					chunker.fillChunk(appContext, index, indexItem, rendition, chunk, localAMFPackets, -1, audioCodecActual, ID3Frames, extraID3Frames, encryptor, videoDemuxingEnabled);
				}
			}
			catch (Exception e)
			{
				// Any exception during filling marks the chunk as failed rather than propagating.
				WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf(9 * 9, ""), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}

	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Takes effect only if called before getChunker first builds the chunker.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * Writes CEA-608 caption commands for the chunk's time range into the SEI messages of H.264
	 * frames. Captions are ordered by timecode. A caption is taken once a frame's timecode is
	 * strictly past its key, and its commands are spread over successive frames, at most
	 * captionMaxCommandsPerFrame per frame. Example: 70 commands with a limit of 31 give 31, 31
	 * and 8.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> amfc, MediaReaderH264Chunk mrChunk)
	{
		if(captionsDelegate==null)
			return;
		
		// Nothing is inserted when the WebVTT provider was chosen, because only the CEA-608
		// provider is used here.
		if(cea608Provider==null)
			return;
		
		long startTime = mrChunk.timecodeStart;
		long endTime = mrChunk.timecodeStart + mrChunk.timecodeDuration;
	
		TimedTextCEA608 currentCaption = null;
		int commandOffset = 0;
		TreeMap<Long, TimedTextCEA608> captionsForChunk = new TreeMap<Long, TimedTextCEA608>();
		TimedTextCEA608Set captionSet = cea608Provider.getCEA608Data(captionLanguageID, startTime, endTime);
		if(captionSet!=null)
			captionsForChunk.putAll(captionSet.getCEA608TimedText());
		
		// early out if empty and the setting to not keep empty captions is set
		if(!keepEmptyCaptions && captionsForChunk.isEmpty())
			return;
		
		// May re-key the last caption earlier so that its commands are written before the chunk
		// runs out of frames.
		alignCaptionMap(amfc, captionMaxCommandsPerFrame, captionsForChunk);
		for (MediaReaderH264Packet amfcf : amfc)
		{
			// early out if we ran out of captions and the setting to not keep empty captions is set
			if(!keepEmptyCaptions && currentCaption==null && captionsForChunk.isEmpty())
				break;
			
			AMFPacket amfp = amfcf.getPacket();
			// At least two bytes are needed to read the tag type and the second byte.
			if (amfp != null && amfp.getSize() >= 2)
			{
				int type = amfp.getType();
				int codec = amfp.getSecondByte();

				// H.264 video packet (type 9, codec 7) that is not a sequence header
				if (type == 9 && videoCodec == 7 && codec != 0x00)
				{
					int frameType = getH264FrameType(amfp);						
					H264SEIMessages curSeiMessages = H264SEIMessages.extractSEIMessages(amfp, nalUnitLen);
					// Frames whose SEI messages cannot be extracted are skipped and not rewritten.
					if(curSeiMessages==null)
						continue;
					
					// With keepEmptyCaptions, existing CEA-608 captions are removed from each
					// frame that is examined, so that only the captions inserted here remain.
					if(keepEmptyCaptions)
						CEA608SEIMessageUtils.removeCEA608Captions(curSeiMessages);
					
					if (frameType != 3)
					{
						long sampleTimecode = amfp.getAbsTimecode();
						if(currentCaption==null && captionsForChunk.size()>0)
						{
							Long firstTimecode = captionsForChunk.firstKey();
							// The comparison is strict: a caption keyed at 5000 starts on the
							// first frame whose timecode is later than 5000, not on a frame at
							// exactly 5000.
							if(sampleTimecode > firstTimecode)
							{
								currentCaption = captionsForChunk.remove(firstTimecode);
								commandOffset = 0;
							}
						}

						if(currentCaption!=null)
						{
							int capacity = currentCaption.getCEA608Commands().length;
							int numCommands = capacity - commandOffset;
							if(numCommands > captionMaxCommandsPerFrame)
								numCommands = captionMaxCommandsPerFrame;

							byte[] seiData = buildSEICaptionBytes(currentCaption.getCEA608Commands(), commandOffset, numCommands);
							// The offset moves only when bytes were built, so the same commands
							// would be tried again on the next frame.
							if(seiData!=null)
							{
								commandOffset += numCommands;
								
								curSeiMessages.setModified(true);
								// SEI payload type 4: user data registered by ITU-T T.35
								curSeiMessages.addMessage(new H264SEIMessage(4, seiData, 0, seiData.length));
							}

							
							// When all of a caption's commands have been written, the next frame
							// may start the following caption.
							if(commandOffset>=currentCaption.getCEA608Commands().length)
							{
								commandOffset = 0;
								currentCaption = null;
							}
						}
					}
					
					// The frame's data is rewritten only when its SEI set changed.
					if(curSeiMessages.isModified())
						curSeiMessages.injectSEIMessages(amfp, nalUnitLen);					
				}
				
			}
		}
	}

	/*
	 * When possible we want align the captions so that there is a frame with captions on it for every caption group, we want to force this. To do this we attempt
	 * to determine what time range we need to pull captions from to ensure this.
	 */
	private final void alignCaptionMap(List<MediaReaderH264Packet> amfc, int captionMaxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> captionsForChunk)
	{
		if(captionsForChunk.isEmpty())
			return;
		
		Long lastCaptionsKey = captionsForChunk.lastKey();
		TimedTextCEA608 lastCaption = captionsForChunk.get(lastCaptionsKey);
		
		long startTimecode = lastCaptionsKey;
		int lastFrame1stCaptionGroup = (int)Math.ceil(1.0*lastCaption.getCEA608Commands().length / captionMaxCommandsPerFrame);
		// If there are too few eligible frames, the count never reaches zero and startTimecode
		// stays at the last key, so the map is left unchanged.
		for (int i = amfc.size(); --i>=0;)
		{
			MediaReaderH264Packet amfcf = amfc.get(i);
			AMFPacket amfp = amfcf.getPacket();
			if (amfp.getSize() >= 2)
			{
				int type = amfp.getType();
				int codec = amfp.getSecondByte();

				if (amfp != null && type == 9 && videoCodec == 7 && codec != 0x00)
				{
					int frameType = getH264FrameType(amfp);						
					if (frameType != 3)
						lastFrame1stCaptionGroup--;
				}
			}
			
			if (lastFrame1stCaptionGroup==0)
			{
				startTimecode = amfp.getAbsTimecode();
				break;
			}
		}
		
		// Captions keyed between the new start and the last key, both ends included, are removed
		// before the last caption is put back under the earlier key.
		if (startTimecode<lastCaptionsKey)
		{
			// ensure that we have a timed caption that has a caption group that will land on the last video frame.
			Map capMap = TreeMapUtils.subMapCopy(captionsForChunk, startTimecode, true, lastCaptionsKey, true);
			for(Long key : (Set<Long>) capMap.keySet())
				captionsForChunk.remove(key);
			
			captionsForChunk.put(startTimecode, lastCaption);
		}			
	}
	
	/**
	 * Reads the frame type from the FLV video tag header. For an inter frame (FLV type 2), the
	 * type is read from the H.264 data instead, starting after the 5-byte AVC tag header that
	 * holds the frame/codec byte, the packet type and the composition time.
	 */
	private final int getH264FrameType(AMFPacket amfcf)
	{
		int frameType = FLVUtils.getVideoFrameType(amfcf);
		// for inter frames read the actual frame type from the H.264 payload
		if (frameType == 2 && amfcf.getSize() > 5)
		{
			byte[] payload = amfcf.getData();
			int offset = 5;
			frameType = H264Utils.extractFrameType(payload, offset, payload.length - offset, nalUnitLen);
		}
		return frameType;
	}
	
	
	/**
	 * Builds one SEI payload in this order: the start-code prefix, three header bytes, three bytes
	 * per command, then a trailing 0xFF. Capacity is prefix length + 3 + 3 × numCommands + 1; for
	 * example, 31 commands need prefix length + 97 bytes. Commands are read from commandOffset
	 * onward.
	 */
	private final byte[] buildSEICaptionBytes(CEA608Command[] commands, int commandOffset, int numCommands)
	{		
		int capacity = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + numCommands * 3 + 1;
		byte[] caption = new byte[capacity];
		int offset = 0;
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, caption, offset, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		offset += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

		// < itu t t35 header and number of CC items >
		caption[offset++] = (byte) 0x03;
		// The command count goes into the low five bits, with the top two bits set; a count above
		// 31 would change those upper bits.
		caption[offset++] = (byte) (0xC0 | numCommands);
		caption[offset++] = (byte) 255;

		// < 3 bytes per CEA 608 command >
		for(int i =0; i<numCommands; i++)
		{
			caption[offset++] = (byte) (0xFC); // Caption Data Header: marker_bits for this field; cea608_control_code = '00'; cea_608_field 1
			// Each command is written as its high byte followed by its low byte, each passed
			// through calcParity.
			caption[offset++] = ClosedCaptionCEA608Utils.calcParity((byte) ((commands[commandOffset+i].command >> 8) & 0xff)); // to receive high part of CEA-608 word, mask by ff after moving right by 8.
			caption[offset++] = ClosedCaptionCEA608Utils.calcParity((byte) (commands[commandOffset+i].command & 0xff)); 			
		}

		caption[offset++] = (byte) 255; // marker_bits for rbsp_trailing_bits 

		return caption;
	}

}
