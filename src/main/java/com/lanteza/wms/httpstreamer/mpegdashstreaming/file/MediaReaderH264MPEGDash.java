/*
 * Serves an MP4 file as MPEG-DASH segments, working from the file's moov atom and a read cursor
 * supplied by the base class. indexFile records codec, bitrate, size and duration details on an
 * index item. It then splits the timeline into numbered chunk entries, cut at video key frames or,
 * when there are none, into fixed time slices. fillChunkFromFile later takes one such entry and
 * has the base class read that time range's packets. It can encrypt them with CENC, then emits
 * either an init segment (ftyp plus moov) for chunk index -1 or a media segment (styp, sidx, moof,
 * mdat) followed by the raw sample payloads. Both entry points hold the shared lock, configuration
 * is applied once on the first indexFile call, and the AAC timestamp accumulator persists from one
 * chunk to the next.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Milliseconds of slack subtracted from the target when deciding whether a key frame closes a
	 * chunk; with target 10000 and tolerance 150, any key frame at least 9850 ms after the chunk
	 * start ends it.
	 */
	private int chunkDurationTolerance = 150;
	/**
	 * Target chunk length in milliseconds; also the fixed slice length when the file has no key
	 * frames, and copied into every MediaReaderH264Chunk built by fillChunkFromFile.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * Window in milliseconds around the requested play start: a key frame inside it becomes the
	 * first chunk start, otherwise the last key frame before the play start is used.
	 */
	private int playStartTolerance = 500;
	/**
	 * While true, applyProperties still reads configuration; it is cleared after the first call so
	 * later calls keep the values already read.
	 */
	private boolean propertiesLoaded = true;
	
	public MediaReaderH264MPEGDash()
	{
		super();
	}
	
	@Override
	public void open(String path, String streamName)
	{
		// Set before delegating so the cursor type is already in place when the base open runs.
		setCursorType(0);
		super.open(path, streamName);
	}	
	
	/**
	 * Reads each setting first from the application context properties and then from the
	 * application instance's HTTP streamer properties. Each lookup passes the current value as its
	 * default, so a missing key keeps the previous value and the streamer properties win when both
	 * are set. Nothing is read when the context is null, and the flag is still cleared, so that
	 * reader keeps the field defaults for good.
	 */
	private final void applyProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if(propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if(appContext!=null)
			{
				WMSProperties wmsProps = appContext.getProperties();
				WMSProperties props = appContext.getAppInstance().getHTTPStreamerProperties();
				
				// Tolerance follows the two-level pattern: the context value first, then the
				// streamer value overriding it.
				chunkDurationTolerance = wmsProps.getPropertyInt(JSON.indexOf("", 63 * 3), chunkDurationTolerance);
				chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf(-59 - -11, ""), chunkDurationTolerance);

				// Play start tolerance is read only from the streamer properties.
				playStartTolerance = props.getPropertyInt(JSON.indexOf("", 99 + 96), playStartTolerance);

				chunkDurationTarget = wmsProps.getPropertyInt(JSON.indexOf("", 43 + 8), chunkDurationTarget);
				chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(-41 - -6, ""), chunkDurationTarget);

				// optimizeFileReads and its buffer size are inherited fields; the flag is read
				// under two key pairs, and each later read overrides an earlier one only where its
				// key is present.
				optimizeFileReads = wmsProps.getPropertyBoolean(Base64.lastIndexOf(679 / 122, ""), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(Base64.lastIndexOf(73 + 84, ""), optimizeFileReads);
				
				optimizeFileReads = wmsProps.getPropertyBoolean(JSON.indexOf("", 733 / 214), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(JSON.indexOf("", 3 * 51), optimizeFileReads);

				optimizeFileReadsBufferSize = wmsProps.getPropertyInt(JSON.indexOf("", 939 / 140), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = props.getPropertyInt(Base64.lastIndexOf(-8 - 40, ""), optimizeFileReadsBufferSize);
			}
			
			// Cleared outside the null check, so a null application context does not cause a retry
			// on the next call.
			propertiesLoaded = false;
		}
	}

	/**
	 * When true, indexFile prints each key frame and each chunk boundary to standard output, plus
	 * the summed chunk durations against the file duration.
	 */
	boolean debugIndex = false;
	
	/**
	 * Fills indexItem from the opened file: per-track bitrate, language, codec details and
	 * dimensions, then the ordered list of HTTPStreamerMPEGDashIndexItemH264 chunk entries
	 * numbered from 1, and finally registers file info on the session. Any exception is logged and
	 * swallowed, so indexItem may be left partly filled.
	 */
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		// Properties are applied before the lock is taken, so the chunk targets are in force
		// before segmentation starts.
		applyProperties(indexItem);
		
		// The same lock guards fillChunkFromFile, so indexing and chunk reads never use the cursor
		// at the same time.
		synchronized(lock)
		{
			try
			{
				// Either track may be null; the audio and video sections below are each skipped
				// when their track is missing.
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				// -1 marks an unknown dimension, level or profile; only positive values are copied
				// onto indexItem further down.
				int vwidth = -1;
				int vheight = -1;
				int dwidth = -1;
				int dheight = -1;
				int levelIdc = -1;
				int profileIdc = -1;
				int videoBitrate = 0;
				int audioBitrate = 0;
				long downloadSize = 0;
				
				// Default MIME type, kept when a video track exists and replaced by an audio-only
				// type otherwise.
				String mimeType = JSON.indexOf("", -23 - -14);
				
				if(audioTrack != null)
				{
					// Default sample rate, replaced only when an AAC codec config decodes
					// successfully.
					int codecSampleRate = 48000;
					
					// Duration in seconds is the mdhd duration over the mdhd timescale.
					long audioTimescale = audioTrack.getMdiaAtom().getTimescale();
					double audioDuration = (double)audioTrack.getMdiaAtom().getDuration() / (double)audioTimescale;
					downloadSize = cursor.audioGetTotalTrackSize();
					if (audioDuration >= 0)
					{
						// Bits per second from the whole track size; for example 1,200,000 bytes
						// over 60 s gives 9,600,000 / 60 = 160,000 bps.
						audioBitrate = (int)Math.round((downloadSize * 8L)/audioDuration);
						indexItem.setBitrateAudio(audioBitrate);
					}
					
					indexItem.setAudioLang(audioTrack.getLanguageStr());

					// Inherited flag taken from the track's sample info and set for audio here and
					// for video below.
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					
					QTAtomstbl stbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();
						// The base codec info is filled from the track first, and the esds config
						// then refines it.
						extractCodecInfoAudio(audioTrack, codecInfoAudio);

						ESDSData esdsData = stbl.getESDSData();
						if (esdsData != null)
						{
							byte[] codecConfig = esdsData.getSpecData();
							if (codecConfig != null)
							{
								codecInfoAudio.setCodecConfig(codecConfig);
								// 10 = AAC
								if (audioCodec == 10)
								{
									// Channels, samples per frame and sample rate come from the
									// AudioSpecificConfig; the decoded rate also becomes the value
									// stored through setSampleRate.
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										codecSampleRate = aacFrame.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(codecSampleRate);
									}
								}
							}
						}
						
						String reportStr = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class)
							.info(Base64.lastIndexOf(923 / 248, "")+stream.getContextStr()+JSON.indexOf("", 115 + 98)+reportStr+Base64.lastIndexOf(75 + 32, "")
							+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+JSON.indexOf("", 104 - 4)+codecInfoAudio.toString());
					}
					
					// The audio timescale is the track's own mdhd timescale, unlike video, which
					// is stored as a fixed 90000.
					indexItem.setTimescaleAudio(audioTimescale);
					indexItem.setSampleRate(codecSampleRate);
				}
				
				if(videoTrack != null)
				{
					QTAtomstbl stbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					
					// Fallback frame rate, kept when the codec is neither 7 nor 12 or when no
					// codec config atom is found.
					double videoFrameRate = 48.0;
					long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
					double videoDuration = (double)videoTrack.getMdiaAtom().getDuration() / (double)videoTimescale;
					// downloadSize is reused here, so it now holds the video track size alone.
					downloadSize = cursor.videoGetTotalTrackSize();
					if (videoDuration >= 0)
					{
						videoBitrate = (int)Math.round((downloadSize * 8L)/videoDuration);
						indexItem.setBitrateVideo(videoBitrate);
					}

					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();

					if(stbl != null)
					{
						vwidth = stbl.getFrameWidth();
						vheight = stbl.getFrameHeight();
						dwidth = stbl.getDisplayWidth();
						dheight = stbl.getDisplayHeight();
						
						// Only codec ids 7 and 12 populate codecInfoVideo; for any other id the
						// video codec info is left untouched.
						switch(videoCodec)
						{
							case 7: // H.264
								AVCCData avccData = stbl.getAVCCData();
								if(avccData != null)
								{
									levelIdc = avccData.getLevel();
									profileIdc = avccData.getProfile();
									
									MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(avccData.getLevel());
									codecInfoVideo.setVideoProfile(avccData.getProfile());
									codecInfoVideo.setVideoWidth(vwidth);
									codecInfoVideo.setVideoHeight(vheight);
									codecInfoVideo.setDisplayWidth(dwidth);
									codecInfoVideo.setDisplayHeight(dheight);
									codecInfoVideo.setFrameRate(stbl.getFrameRate());
									
									// The measured rate replaces the stbl value when positive; for
									// example 1500 samples over 60 s gives 25 fps.
									videoFrameRate = stbl.getSampleCount() / videoDuration;
									if(videoFrameRate>0)
										codecInfoVideo.setFrameRate(videoFrameRate);
									
									byte[] codecConfig = avccData.getCodecSpecificBytes();
									if (codecConfig != null)
										codecInfoVideo.setCodecConfig(codecConfig);
									
									String reportStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class)
										.info(JSON.indexOf("", 1268 / 184)+stream.getContextStr()+Base64.lastIndexOf(90 - 86, "")+reportStr+Base64.lastIndexOf(10 - -64, "")+codecInfoVideo.toString());
								}
								break;
							case 12: // H.265
								// Same steps as the H.264 case, but reading level, profile and
								// config bytes from the hvcC atom.
								HVCCData hvccData = stbl.getHVCCData();
								if(hvccData != null)
								{
									levelIdc = hvccData.getLevel();
									profileIdc = hvccData.getProfile();

									MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(hvccData.getLevel());
									codecInfoVideo.setVideoProfile(hvccData.getProfile());
									codecInfoVideo.setVideoWidth(vwidth);
									codecInfoVideo.setVideoHeight(vheight);
									codecInfoVideo.setDisplayWidth(dwidth);
									codecInfoVideo.setDisplayHeight(dheight);
									codecInfoVideo.setFrameRate(stbl.getFrameRate());
									
									videoFrameRate = stbl.getSampleCount() / videoDuration;
									if(videoFrameRate>0)
										codecInfoVideo.setFrameRate(videoFrameRate);
									
									byte[] codecConfig = hvccData.getCodecSpecificBytes();
									if (codecConfig != null)
										codecInfoVideo.setCodecConfig(codecConfig);
									
									String reportStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class)
										.info(JSON.indexOf("", 609 / 178)+stream.getContextStr()+JSON.indexOf("", -5 - 53)+reportStr+Base64.lastIndexOf(-55 - 56, "")+codecInfoVideo.toString());
								}
								break;
							default:
								break;
						}
					}	
					
					// Video is always indexed on a 90 kHz timescale whatever the mdhd timescale
					// is; fillChunkFromFile uses the same 90000.
					indexItem.setTimescaleVideo(90000L);
					indexItem.setFrameRate(videoFrameRate);
				}
				else
				{
					// 2 = MP3
					if(audioCodec == 2)
						mimeType = Base64.lastIndexOf(124 - 18, "");
					else
						mimeType = Base64.lastIndexOf(59 * 57, "");
				}

				// duration is the base-class file duration in milliseconds; it is later divided by
				// 1000.0 for the session file info.
				indexItem.setDuration(duration);
				
				// Calculated and advertised bitrate are both the sum of the audio and video track
				// rates, either of which stays 0 when its track is absent.
				indexItem.setCalculatedBitrate(audioBitrate+videoBitrate);
				indexItem.setBitrate(audioBitrate+videoBitrate);

				if (vwidth>0)
					indexItem.setWidth(vwidth);
				if (vheight>0)
					indexItem.setHeight(vheight);
				
				if (dwidth>0)
					indexItem.setDisplayWidth(dwidth);
				if (dheight>0)
					indexItem.setDisplayHeight(dheight);
				
				if (levelIdc>0)
					indexItem.setAvcLevel(levelIdc);
				if (profileIdc>0)
					indexItem.setAvcProfile(profileIdc);
				
				indexItem.setMimeType(mimeType);
				
				// Play start and duration are in milliseconds; zero or negative values mean start
				// at the beginning and run to the end.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				// A video track without key frames only triggers a warning; segmentation then
				// falls back to fixed time slices.
				int videoKeyFrames = cursor.getVideoKeyFrameCount();
				if(videoKeyFrames <= 0 && videoTrack!=null)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class)
						.warn(Base64.lastIndexOf(108 - 88, "")+stream.getContextStr()+Base64.lastIndexOf(-13 - -53, ""));
				}
				// Key-frame segmentation: a chunk closes at the first key frame at least target
				// minus tolerance after its start. For key frames every 2000 ms with target 10000
				// and tolerance 150, the first chunk covers 0 to 10000, and the key frame at 10000
				// is both its last sample and the next chunk's start.
				if(videoKeyFrames > 0)
				{
					boolean playStartFound = false;
					boolean addTail = true;
					
					long chunkTimecode = 0;
					long chunkSample = 0;
					long playStartTimecode = 0;
					long playStartSample = 0;
					int index = 0;
					long totalChunkDuration = 0;
					for(int i=0; i<videoKeyFrames; i++)
					{
						// Negative sample numbers are skipped entirely and never become
						// boundaries.
						long videoSample = cursor.getVideoKeyFrameSample(i);
						if(videoSample >= 0)
						{
							// The sample number is turned into a track timecode and then into
							// milliseconds, so all comparisons below are in ms.
							long videoTimecode = cursor.videoSampleToTimecode(videoSample);
							videoTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);
							
							// Begin at the key frame closest to the requested play start
							if(!playStartFound && playStart>0)
							{
								if(videoTimecode<playStart)
								{
									playStartTimecode = videoTimecode;
									playStartSample = videoSample;
									continue;
								}
								if(Math.abs(videoTimecode-playStart)<playStartTolerance)
								{
									chunkTimecode = videoTimecode;
									chunkSample = videoSample;
								}
								else
								{
									chunkTimecode = playStartTimecode;
									chunkSample = playStartSample;
								}
							}
							// Set unconditionally, so with no play start the first chunk starts at
							// timecode 0 and sample 0.
							playStartFound = true;
							
							// Once a key frame reaches the end of the play window, one last chunk
							// runs from the current boundary to that end, clamped to the file
							// duration, and the tail step below is skipped.
							if(playDuration>0 && (videoTimecode>=(playStart+playDuration)))
							{
								HTTPStreamerMPEGDashIndexItemH264 indexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();
								index++;
								indexItemH264.setIndex(index);
								indexItemH264.setStartTimecode(chunkTimecode);
								indexItemH264.setStopTimecode(Math.min(playStart+playDuration, duration));
								indexItemH264.setStartVideoSample(chunkSample);
								// -2 marks a chunk cut by the play duration, while the tail chunk
								// below uses -1; both mean the chunk has no closing key frame
								// sample.
								indexItemH264.setLastVideoSample(-2);
								indexItem.addIndexItem(indexItemH264);
								addTail = false;
								break;
							}
							
							if(debugIndex)
								System.out.println(JSON.indexOf("", 1014 / 180)+videoTimecode+Base64.lastIndexOf(6 - -7, "")+i+JSON.indexOf("", 36 + 81));
							// Cut test: for chunk start 20000, target 10000 and tolerance 150, a
							// key frame at 29850 or later closes the chunk.
							if((videoTimecode - chunkTimecode) >= chunkDurationTarget - chunkDurationTolerance)
							{
								HTTPStreamerMPEGDashIndexItemH264 indexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();
								index++;
								indexItemH264.setIndex(index);
								indexItemH264.setStartTimecode(chunkTimecode);
								indexItemH264.setStopTimecode(videoTimecode);
								indexItemH264.setStartVideoSample(chunkSample);
								// The closing key frame is recorded as the last sample, and the
								// next chunk starts from that same sample.
								indexItemH264.setLastVideoSample(videoSample);
								indexItem.addIndexItem(indexItemH264);
								
								if(debugIndex)
								{
									long chunkDuration = videoTimecode - chunkTimecode;
									totalChunkDuration += chunkDuration;
									System.out.println(JSON.indexOf("", -23 - -61)+index+JSON.indexOf("", 580 / 104)+chunkTimecode+Base64.lastIndexOf(47 * 41, "")+videoTimecode
										+JSON.indexOf("", -32 - -47)+chunkDuration+JSON.indexOf("", 812 / 117)+chunkSample+JSON.indexOf("", 24 - 41)+videoSample);
								}

								// The closing key frame becomes the start of the next chunk.
								chunkTimecode = videoTimecode;
								chunkSample = videoSample;
							}
						}
					}
					
					// The remainder from the last boundary runs to the end of the file or of the
					// play window; it is added even when the last boundary falls exactly on the
					// final key frame.
					if(addTail && videoKeyFrames>0)
					{
						HTTPStreamerMPEGDashIndexItemH264 indexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();
						index++;
						indexItemH264.setIndex(index);
						indexItemH264.setStartTimecode(chunkTimecode);
						if(playDuration>0)
							indexItemH264.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							indexItemH264.setStopTimecode(duration);
						indexItemH264.setStartVideoSample(chunkSample);
						indexItemH264.setLastVideoSample(-1);
						indexItem.addIndexItem(indexItemH264);
						
						if(debugIndex)
						{
							long chunkDuration = duration - chunkTimecode;
							totalChunkDuration += chunkDuration;
							System.out.println(Base64.lastIndexOf(705 / 163, "")+index+Base64.lastIndexOf(98 - 17, "")+chunkTimecode+JSON.indexOf("", 279 / 74)+duration
								+JSON.indexOf("", 1190 / 234)+chunkDuration+Base64.lastIndexOf(66 + 14, "")+chunkSample+JSON.indexOf("", 429 / 81));
						}
					}
					
					if(debugIndex)
						System.out.println(JSON.indexOf("", 372 / 63)+duration+Base64.lastIndexOf(54 - -52, "")+totalChunkDuration);
				}
				else
				{
					// Without key frames the play range is cut into fixed slices with no sample
					// bounds; for duration 25000 and target 10000 the slices are 0–10000,
					// 10000–20000 and 20000–25000.
					long chunkTimecode = 0;
					
					if(playStart>0)
						chunkTimecode = playStart;
					
					int index = 0;
					
					// The end is clamped to the file duration when a play duration is given.
					long totalDuration = duration;
					if(playDuration>0)
						totalDuration = Math.min(duration, playStart+playDuration);
					
					long chunkDuration = 0;
					do
					{
						chunkDuration = chunkDurationTarget;
						if((chunkTimecode+chunkDuration)>totalDuration)
							chunkDuration = totalDuration - chunkTimecode;
						
						// A play start at or past the end gives a non-positive first slice, so no
						// chunk entries are created.
						if(chunkDuration<=0)
							break;
						
						HTTPStreamerMPEGDashIndexItemH264 indexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();
						index++;
						indexItemH264.setIndex(index);
						indexItemH264.setStartTimecode(chunkTimecode);
						indexItemH264.setStopTimecode(chunkTimecode+chunkDuration);
						indexItemH264.setStartVideoSample(-1);
						indexItemH264.setLastVideoSample(-1);
						indexItem.addIndexItem(indexItemH264);

						chunkTimecode+=chunkDuration;
					}
					while(chunkTimecode < totalDuration);
				}
				
				// When a session is attached it receives the file length in bytes and the duration
				// in seconds under the stream name.
				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if(session != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0);
					session.putFileInfo(indexItem.getStreamName(), fileInfo);
				}		
			}
			catch (Exception e)
			{
				// Errors are logged only; callers get no signal that indexing stopped early.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.lastIndexOf(833 / 132, ""), e);
			}
		}
	}	
	
	/**
	 * transcodedInitSegment is left null here, so every call is handled by fillChunkFromFile.
	 */
	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem index, MPEGDashDashChunk chunk)
	{
		byte[] transcodedInitSegment = null;
		if(indexItem.getIndex() == null)
		{
		}
		if( transcodedInitSegment != null)
			fillChunkTranscode(indexItem, index, chunk);
		else
			fillChunkFromFile(indexItem, index, chunk);
	}
	
	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem index, MPEGDashDashChunk chunk)
	{
	}
	
	/**
	 * Decoded AAC config, refreshed from the codec info at the start of each fillChunkFromFile
	 * call and kept between calls.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Rate that audioSampleAccumulator counts in; -1 until the first AAC packet is seen. A local
	 * variable of the same name in fillChunkFromFile shadows it, so the field is always reached
	 * through this.
	 */
	private int audioSampleRate = -1;
	/**
	 * Running AAC sample count carried across chunks, so consecutive AAC frames get timestamps
	 * built from whole frame sizes instead of rounded milliseconds.
	 */
	private long audioSampleAccumulator = -1;

	/**
	 * When true, fillChunkFromFile prints the AAC drift check and any accumulator resync to
	 * standard output.
	 */
	private boolean debugChunk = false;
	
	/**
	 * Builds one DASH segment for the chunk entry index: it reads that entry's packets through the
	 * base fillChunk, converts them to MP4 sample packets (encrypting them when the index carries
	 * CencInfo), and then writes either the init segment or a moof/mdat media segment into chunk's
	 * fragment list.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem index, MPEGDashDashChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				// A new encryptor is created for each chunk when the index has CencInfo; a null
				// encryptor means samples are copied unencrypted.
				ICencEncryptor cencEncryptor = null;
				CencInfo cencInfo = index.getEncInfo();
				if(cencInfo!=null)
					cencEncryptor = CencEncryptorFactory.createEncryptor(cencInfo);

				MediaCodecInfoAudio codecInfoAudio = indexItem.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = indexItem.codecInfoVideo;

				// indexFile numbers chunk entries from 1, so this is true only for the final media
				// segment, which gets an extra brand below.
				boolean lastFragment = indexItem.items.size() == chunk.getChunkIndex(); 
				// File duration in milliseconds; the init segment converts it into the fragment
				// duration written to mehd.
				long indexItemDuration = indexItem.getDuration();
				long fragmentDuration = 0;
				
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerMPEGDashIndex idx = indexItem.getIndex();
				if(idx!=null)
					httpSession = idx.getHttpStreamerSession();
				
				MediaReaderH264Chunk h264Chunk = new MediaReaderH264Chunk();
				// The chunk's start and stop come from the index entry in milliseconds; for start
				// 10000 and stop 20000 the duration is 10000, later passed to setDuration.
				h264Chunk.timecodeStart = h264Chunk.startTimecode = index.getStartTimecode();
				h264Chunk.timecodeDuration = index.getStopTimecode() - h264Chunk.timecodeStart;
				// The sample range is -1/-1 for time-sliced entries and ends at -1 or -2 for tail
				// chunks, as produced by indexFile.
				h264Chunk.sampleVideoStart = h264Chunk.startSample = ((HTTPStreamerMPEGDashIndexItemH264)index).getStartVideoSample();
				h264Chunk.sampleVideoStop = h264Chunk.endSample = ((HTTPStreamerMPEGDashIndexItemH264)index).getLastVideoSample();

				h264Chunk.chunkDurationTarget = chunkDurationTarget;
				h264Chunk.startTimecode = h264Chunk.timecodeStart;
				h264Chunk.endTimecode = index.getStopTimecode();
				
				h264Chunk.startSample = h264Chunk.sampleVideoStart;
				h264Chunk.endSample = h264Chunk.sampleVideoStop;

				// Chunk index -1 requests the init segment; any other value requests a media
				// segment.
				long chunkIndex = chunk.getChunkIndex();
				int chunkType = chunk.getChunkType();
				// chunk type: 0 = audio and video, 1 = video only, 2 = audio only
				switch (chunkType)
				{
					case 0:
						h264Chunk.includeVideo = true;
						h264Chunk.includeAudio = true;
						break;
					case 1:
						h264Chunk.includeVideo = true;
						h264Chunk.includeAudio = false;
						break;
					case 2:
						h264Chunk.includeVideo = false;
						h264Chunk.includeAudio = true;
						break;
					default:
						break;
				}
				// Data packets are never requested for DASH chunks.
				h264Chunk.includeData = false;
				
				// The base class fills h264Chunk.packets; on failure the chunk is marked
				// unsuccessful, but whatever packets were read are still written out.
				fillChunk(httpSession, h264Chunk);
				
				if (!h264Chunk.successful)
					chunk.setFillSuccessful(false);

				// Each group collects the MP4 packets and the total payload size for one track;
				// size later becomes mediaSize and thus sets the trun data offsets.
				HTTPStreamerPendingFragment frameGroupVideo = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment frameGroupAudio = new HTTPStreamerPendingFragment();
				
				// The last seen packet time per track; -1 means none yet. The frame duration is
				// the gap between successive packets and is used to extend the fragment end by one
				// frame.
				long startTimecodeVideo = -1;
				long frameDurationVideo = -1;
				
				long startTimecodeAudio = -1;
				long frameDurationAudio = -1;

				// Video timecodes are written at 90 kHz; the local audio rate also starts at 90000
				// and is replaced by the codec sample frequency when codec info exists.
				long videoTimescale = 90000L;
				long videoTimescaleTrack = videoTimescale;
				long audioSampleRate = videoTimescale;
				
				int samplesInRunAudio = 0;
				int samplesInRunVideo = 0;
				int iFramesVideo = 0;

				// Stays -1 unless the audio codec info carries a codec config; it then selects the
				// track codec and the init brands.
				int audioCodecId = -1;
				
				// Audio sample rate, if available
				if(codecInfoAudio != null)
				{
	            	audioSampleRate = codecInfoAudio.getAudioSampleFrequency();
	            	
					byte[] codecConfig = codecInfoAudio.getCodecConfig();
					if(codecConfig != null)
					{
						audioCodecId = codecInfoAudio.getCodecId();
						if(audioCodecId==10)
							aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					}
				}
				
				// One auxiliary-data entry is added per encrypted sample, in packet order, for the
				// senc, saiz and saio boxes.
				List sampleAuxDataAudio = new ArrayList();
				List sampleAuxDataVideo = new ArrayList();
				
				for (MediaReaderH264Packet packet : (List<MediaReaderH264Packet>)(List)h264Chunk.packets)
				{
					int type = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					int size = amfPacket.getSize();
					byte[] data = amfPacket.getData();
					int offset = 0;
					
					// Millisecond timecodes are scaled to each timescale; 40 ms becomes
					// 40*90000/1000 = 3600 at 90 kHz and 40*48000/1000 = 1920 at 48 kHz.
					long timecodeOrig = amfPacket.getAbsTimecode();
					long videoTimecode = timecodeOrig*videoTimescale/1000;
					long videoTimecodeTrack = timecodeOrig*videoTimescaleTrack/1000;
					long audioTimecode = timecodeOrig*audioSampleRate/1000;

					// packet type 8 = audio, 9 = video
					if(type==8 && FLVUtils.getAudioCodec(amfPacket)==10 && !FLVUtils.isAudioCodecConfig(amfPacket) && aacFrame != null)
					{
						if(this.audioSampleRate!=-1 && this.audioSampleRate == aacFrame.getSampleRate())
						{
							// The prediction adds one frame's sample count; with the accumulator
							// at 48000 and 1024-sample frames it becomes 49024.
							long tmpAudioSampleAccumulator = audioSampleAccumulator + aacFrame.getSampleCount();
							long pts = Math.round(tmpAudioSampleAccumulator*1000.0 / this.audioSampleRate);
							
							// Compensate for drift.
							int d = (int)Math.abs(pts-videoTimecode);
							if(debugChunk)
								System.out.println(JSON.indexOf("", 110 + 22)+d+Base64.lastIndexOf(30 - 48, "")+pts+""+videoTimecode+""+this.audioSampleRate);
							// Within 1 the accumulated count becomes the timecode, rescaled from
							// the stored rate to the local audio rate; otherwise the accumulator
							// is reseeded from the packet time and the packet keeps its scaled
							// millisecond timecode.
							if(d <= 1)
							{
								audioTimecode = Math.round((double)(tmpAudioSampleAccumulator*audioSampleRate) / this.audioSampleRate);
								audioSampleAccumulator = tmpAudioSampleAccumulator;
							}
							else
							{
								audioSampleAccumulator = Math.round(videoTimecode*this.audioSampleRate / 1000.0);
								if(debugChunk)
									System.out.println(JSON.indexOf("", -38 - 17)+audioSampleAccumulator);
							}
						}
						else
						{
							// First AAC packet, or a change of sample rate: record the rate and
							// seed the accumulator from this packet's time.
							this.audioSampleRate = aacFrame.getSampleRate();	
							audioSampleAccumulator = Math.round(videoTimecode*this.audioSampleRate / 1000.0);
						}
					}
					
					if(type==9)
					{
						// Video goes into chunk types 0 and 1 only; codec config packets are
						// skipped because the config is written into the init segment instead.
						if((chunkType==0 || chunkType==1) && !FLVUtils.isVideoCodecConfig(amfPacket))
						{
							// Skips the five-byte FLV video tag header (frame type and codec byte,
							// packet type, three-byte composition time) to reach the
							// length-prefixed NAL units.
							offset = 5;
							// Composition time offset converted from milliseconds to 90 kHz; 80 ms
							// becomes 7200.
							int videoPTSOffset = FLVUtils.getVideoTimecodeOffset(amfPacket)*(int)videoTimescale/1000;
							int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());

							PacketFragmentList videoPacketFragments = new PacketFragmentList();
							
							// CENC subsample layout: each NAL unit, prefixed by a length of
							// nalUnitLen bytes, becomes one subsample with a clear part and an
							// encrypted part. A single IV from startEncryption covers the whole
							// sample.
							if(cencEncryptor != null)
							{
								MPEGDashSampleAuxiliaryData auxData = new MPEGDashSampleAuxiliaryData();
								auxData.iv = cencEncryptor.startEncryption();
								
								int nalSize = nalUnitLen;
								int bytesInBlock = cencEncryptor.getBlockSize();
								int btc = 12;
								// Slice NAL units no longer than 12 bytes plus one cipher block
								// are left fully clear.
								int minNAL = btc + bytesInBlock;
								int sampleOffset = offset;
								
								while(sampleOffset<size && (sampleOffset+nalSize)<=size)
								{
									// The NAL length is read big-endian from the nalSize-byte
									// prefix.
									int len = BufferUtils.byteArrayToInt(data, sampleOffset, nalSize);
									
		                        	MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = auxData.new MPEGDashSubSample();

		                        	// check for a valid NALU size spec
		                        	if(len<=0 || (sampleOffset+nalSize+len)>size)
		                        	{
		                        		subSample.clearDataSize = size-sampleOffset;
		                        		subSample.encryptedDataSize = 0;
		                        		auxData.subSamples.add(subSample);
		                        		break;
		                        	}
		                        	
		                        	// check what kind of NALU it is
		                        	int nt = (data[sampleOffset+nalSize] & 0x1F);
		                        	switch(nt)
		                        	{
		                        		case 1: 
		                        		case 5:
			                        		// slice NALUs keep their first bytes in the clear and encrypt whole blocks only
		                        			if((nalSize+len)<=minNAL)
		                        			{
			                            		subSample.clearDataSize = (nalSize+len);
			                            		subSample.encryptedDataSize = 0;
			                            		videoPacketFragments.addPacketFragment(new PacketFragment(data, sampleOffset, nalSize+len));
			                            		sampleOffset += subSample.clearDataSize;
		                        			}
		                        			else
		                            		{	                        			
			                            		// Only whole cipher blocks are encrypted, and the
			                            		// rest stays clear at the front. For nalSize 4, len
			                            		// 1000 and block 16: (1004-12)/16 = 62, so 992 bytes
			                            		// are encrypted and 12 are clear.
			                            		subSample.encryptedDataSize = ((nalSize+len)-btc)/bytesInBlock*bytesInBlock;
			                            		subSample.clearDataSize = (nalSize+len)-subSample.encryptedDataSize; 
			                            		videoPacketFragments.addPacketFragment(new PacketFragment(data, sampleOffset, subSample.clearDataSize));
			                            		sampleOffset += subSample.clearDataSize;

			                            		// The encrypted bytes are appended as their own
			                            		// fragment right after the clear prefix, so the
			                            		// output keeps the original byte order.
			                            		byte[] encryptedData = cencEncryptor.encryptData(data, sampleOffset, subSample.encryptedDataSize);
			                            		videoPacketFragments.addPacketFragment(new PacketFragment(encryptedData,0,subSample.encryptedDataSize));
			                            		sampleOffset += subSample.encryptedDataSize;
		                            		}
		                        			break;
		                        		// Non-slice NAL units, such as parameter sets or SEI, are
		                        		// kept entirely clear but still get a subsample entry.
		                        		default:
		                            		subSample.clearDataSize = (nalSize+len);
		                            		subSample.encryptedDataSize = 0;
		                            		videoPacketFragments.addPacketFragment(new PacketFragment(data, sampleOffset, subSample.clearDataSize));
		                            		sampleOffset += subSample.clearDataSize;
		                        			break;
		                        	}
	                        		auxData.subSamples.add(subSample);
								}
								
								// One auxiliary-data record per video sample, holding that
								// sample's IV and its subsamples.
								sampleAuxDataVideo.add(auxData);
							}
							else
								videoPacketFragments.addPacketFragment(new PacketFragment(data, offset, size-offset));

							MP4MediaPacket mediaPacket = new MP4MediaPacket();
							mediaPacket.setType(9);
							mediaPacket.getFragmentList().addPacketFragments(videoPacketFragments);
							mediaPacket.setTimecode(videoTimecodeTrack);
							// The composition offset goes into the trun, which carries per-sample
							// composition offsets (trun flags 2821).
							mediaPacket.setCTTS(videoPTSOffset);
							mediaPacket.setFrameType(frameType);
							
							// 1 = key frame
							if(frameType == 1)
								iFramesVideo++;
							
							frameGroupVideo.frames.add(mediaPacket);
							frameGroupVideo.size += videoPacketFragments.size();
							if(frameGroupVideo.startTime == -1)
								frameGroupVideo.startTime = videoTimecodeTrack;
							// The gap between this packet and the previous one is kept as the
							// frame duration for extending the fragment end.
							if(startTimecodeVideo >= 0 && videoTimecodeTrack > frameDurationVideo)
								frameDurationVideo = videoTimecodeTrack - startTimecodeVideo;
							startTimecodeVideo = videoTimecodeTrack;
							samplesInRunVideo++;
						}
					}
					else if (type==8)
					{
						if((chunkType==0 || chunkType==2) && !FLVUtils.isAudioCodecConfig(amfPacket))
						{
			        		// The tag header is two bytes (format byte plus AAC packet type) for
			        		// most codecs, but only one byte for codec ids 1 and 2.
			        		offset = 2;
			        		if(FLVUtils.getAudioCodec(amfPacket)==2 || FLVUtils.getAudioCodec(amfPacket)==1)
			        			offset = 1;

			        		MP4MediaPacket mediaPacket = new MP4MediaPacket();
			        		mediaPacket.setType(8);
							mediaPacket.setTimecode(audioTimecode);
							mediaPacket.setFrameType(0);
							
							if(cencEncryptor != null)
							{
								MPEGDashSampleAuxiliaryData auxData = new MPEGDashSampleAuxiliaryData();
								auxData.iv = cencEncryptor.startEncryption();
								
								int sampleOffset = offset;
								// For audio the whole payload after the tag header is encrypted as
								// one piece, with no subsample split.
								byte[] encryptedData = cencEncryptor.encryptData(data, sampleOffset, size-sampleOffset);
								if(encryptedData != null)
									sampleAuxDataAudio.add(auxData);
								mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(encryptedData,0,encryptedData.length));
							}
							else
								mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, offset, size-offset));
								
							frameGroupAudio.frames.add(mediaPacket);
							frameGroupAudio.size += mediaPacket.getSize();
							if(frameGroupAudio.startTime == -1)
								frameGroupAudio.startTime = audioTimecode;
							// The audio frame duration is the positive gap between successive
							// audio timecodes.
							if(startTimecodeAudio >= 0 && audioTimecode > startTimecodeAudio)
								frameDurationAudio = audioTimecode - startTimecodeAudio;
							startTimecodeAudio = audioTimecode;
							samplesInRunAudio++;
						}
					}
				}
				
				// Fill boxes
				int trackId = 1;
				MP4FragmentWriterContext fwContext = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia videoFragmentMP4Media = null;
				if(chunkType==0 || chunkType==1)
				{
					// The end time is pushed out by one frame so the duration covers the last
					// sample; 250 frames spaced 3600 apart end at 896400, which plus 3600 gives
					// 900000, i.e. 10 s at 90 kHz.
					if(frameDurationVideo >= 0)
						startTimecodeVideo += frameDurationVideo;
					
					frameGroupVideo.duration = startTimecodeVideo - frameGroupVideo.startTime;
					
					videoFragmentMP4Media = new MP4FragmentWriterMedia();
					
					videoFragmentMP4Media.sampleAuxData = sampleAuxDataVideo;
					
					videoFragmentMP4Media.packets = frameGroupVideo.frames;
					
					videoFragmentMP4Media.writeUUID = false;
					videoFragmentMP4Media.timescaleAdjust = 1L;
					videoFragmentMP4Media.timescale = videoTimescale;
					videoFragmentMP4Media.sequenceNumber = (int)chunkIndex;
					
					videoFragmentMP4Media.playReadySampleData = null;
					// Rescaled from the track timescale to the fragment timescale; both are 90000
					// here, so the value is unchanged.
					videoFragmentMP4Media.duration = frameGroupVideo.duration * videoTimescale / videoTimescaleTrack;
					// ISO BMFF trun flags 0xB05: data offset, first-sample flags, and per-sample
					// duration, size and composition time offset.
					videoFragmentMP4Media.trunFlags = 2821;
					videoFragmentMP4Media.startTimecode = frameGroupVideo.startTime;
					videoFragmentMP4Media.lastTimecode = startTimecodeVideo;
					
					videoFragmentMP4Media.trackId = trackId++;
					videoFragmentMP4Media.trackType = 9;
					videoFragmentMP4Media.trackCodec = videoCodec;
					videoFragmentMP4Media.trackTimescale = videoTimescaleTrack;
					videoFragmentMP4Media.trackDuration = frameGroupVideo.duration;
					videoFragmentMP4Media.trackWidth = 0;
					videoFragmentMP4Media.trackHeight = 0;
					videoFragmentMP4Media.trackAVCCBytes = null;
					videoFragmentMP4Media.trackHVCCBytes = null;
					// ISO BMFF tfhd flags 0x3A: sample description index and default duration,
					// size and flags present. 0x20000 adds default-base-is-moof when CENC info is
					// valid.
					videoFragmentMP4Media.tfhdFlags = 58;
					if(cencInfo!=null && cencInfo.isValid())
						videoFragmentMP4Media.tfhdFlags |= 0x20000;
					videoFragmentMP4Media.tfhdSampleDescriptionIndex = 1;
					videoFragmentMP4Media.tfhdDefaultSampleDuration = 0;
					videoFragmentMP4Media.tfhdDefaultSampleSize = 0;
					videoFragmentMP4Media.tfhdDefaultSampleFlags = 0;
					videoFragmentMP4Media.mediaSize = frameGroupVideo.size;
					videoFragmentMP4Media.cencInfo = cencInfo;
					
					// The codec config is rebuilt from its split SPS/PPS (and VPS for H.265)
					// parts, and the track width and height are taken from decoding the rebuilt
					// bytes. Any null result along the way leaves them at 0 and the config bytes
					// null.
					if(codecInfoVideo != null)
					{
						switch(videoCodec)
						{
							case 7: // H.264
							{
								byte[] codecConfig = codecInfoVideo.getCodecConfig();
								if (codecConfig == null)
									break;
								
								H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (codecParts == null)
									break;

								RTPPacketCodecConfigInfo codecconfigInfo = new RTPPacketCodecConfigInfo();
								codecconfigInfo.sps = codecParts.sps;
								codecconfigInfo.ppss = new ArrayList<byte[]>();
								codecconfigInfo.ppss.addAll(codecParts.ppss);
								// The rebuilt avcC keeps the profile and level taken from the
								// original config.
								byte[] bytes = H264Utils.codecConfigInfoToAVCC(codecconfigInfo, codecParts.profileLevel);
								if (bytes == null)
									break;

								videoFragmentMP4Media.trackAVCCBytes = bytes;
								H264CodecConfigInfo h264CodecInfo = H264Utils.decodeAVCC(videoFragmentMP4Media.trackAVCCBytes);
								if (h264CodecInfo == null)
									break;
								videoFragmentMP4Media.trackWidth = h264CodecInfo.getDisplayWidth();	
								videoFragmentMP4Media.trackHeight = h264CodecInfo.getDisplayHeight();
								break;
							}
							case 12: // H.265
							{
								byte[] codecConfig = codecInfoVideo.getCodecConfig();
								if (codecConfig == null)
									break;
								
								H265CodecConfigParts codecParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
								if(codecParts==null)
									break;

								RTPPacketCodecConfigInfo codecconfigInfo = new RTPPacketCodecConfigInfo();
								codecconfigInfo.vps = codecParts.vps;
								codecconfigInfo.sps = codecParts.sps;
								codecconfigInfo.ppss = new ArrayList<byte[]>();
								codecconfigInfo.ppss.addAll(codecParts.ppss);
								byte[] bytes = H265Utils.codecConfigInfoToHVCC(codecconfigInfo);
								if (bytes == null)
									break;

								videoFragmentMP4Media.trackHVCCBytes = bytes;
								H265CodecConfigInfo h265CodecInfo = H265Utils.decodeHVCC(videoFragmentMP4Media.trackHVCCBytes);
								if (h265CodecInfo == null)
									break;
								videoFragmentMP4Media.trackWidth = h265CodecInfo.getDisplayWidth();	
								videoFragmentMP4Media.trackHeight = h265CodecInfo.getDisplayHeight();
								break;
							}
							default:
								break;
						}
					}
				}

				MP4FragmentWriterMedia audioFragmentMP4Media = null;
				if(chunkType==0 || chunkType==2)
				{
					if(frameDurationAudio >= 0)
						startTimecodeAudio += frameDurationAudio;
					
					frameGroupAudio.duration = startTimecodeAudio - frameGroupAudio.startTime;
					
					audioFragmentMP4Media = new MP4FragmentWriterMedia();
					
					audioFragmentMP4Media.sampleAuxData = sampleAuxDataAudio;
					
					audioFragmentMP4Media.packets = frameGroupAudio.frames;
					
					audioFragmentMP4Media.writeUUID = false;
					audioFragmentMP4Media.timescaleAdjust = 1L;
					audioFragmentMP4Media.timescale = videoTimescale;
					audioFragmentMP4Media.sequenceNumber = (int)chunkIndex;
					
					audioFragmentMP4Media.playReadySampleData = null;
					// Audio duration is moved from the sample rate to 90 kHz; 480000 samples at
					// 48000 give 900000.
					audioFragmentMP4Media.duration = frameGroupAudio.duration * videoTimescale / audioSampleRate;
					// ISO BMFF trun flags 0x301: data offset plus per-sample duration and size,
					// with no composition offsets for audio.
					audioFragmentMP4Media.trunFlags = 769;
					audioFragmentMP4Media.startTimecode = frameGroupAudio.startTime;
					audioFragmentMP4Media.lastTimecode = startTimecodeAudio;
					
					audioFragmentMP4Media.trackId = trackId++;
					audioFragmentMP4Media.trackType = 8;
					// Falls back to codec id 10 when the codec config carried no id.
					audioFragmentMP4Media.trackCodec = audioCodecId!=-1 ? audioCodecId : 10;
					audioFragmentMP4Media.trackTimescale = audioSampleRate;
					audioFragmentMP4Media.trackDuration = frameGroupAudio.duration;
					audioFragmentMP4Media.trackWidth = 0;
					audioFragmentMP4Media.trackHeight = 0;
					audioFragmentMP4Media.trackAVCCBytes = null;
					audioFragmentMP4Media.trackHVCCBytes = null;
					audioFragmentMP4Media.tfhdFlags = 58;
					if(cencInfo!=null && cencInfo.isValid())
						audioFragmentMP4Media.tfhdFlags |= 0x20000;
					audioFragmentMP4Media.tfhdSampleDescriptionIndex = 1;
					audioFragmentMP4Media.tfhdDefaultSampleDuration = 0;
					audioFragmentMP4Media.tfhdDefaultSampleSize = 0;
					audioFragmentMP4Media.tfhdDefaultSampleFlags = 0;
					audioFragmentMP4Media.mediaSize = frameGroupAudio.size;
					audioFragmentMP4Media.cencInfo = cencInfo;

					if(codecInfoAudio != null)
					{
						audioFragmentMP4Media.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
						audioFragmentMP4Media.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();
						
						byte[] codecConfig = codecInfoAudio.getCodecConfig();
						if(codecConfig != null)
							audioFragmentMP4Media.trackAudioCodecConfigBytes = codecConfig;
					}
				}
				
				// chunk index -1 is the init segment
				if(chunkIndex==-1L)
				{
					if(audioFragmentMP4Media != null)
					{
						audioFragmentMP4Media.majorBrand = Base64.lastIndexOf(10 - 12, "");
						audioFragmentMP4Media.compatibleBrands = new String[4];
						// The first compatible brand depends on whether valid CENC info is
						// present, and the second depends on the audio codec id (10 or 1).
						audioFragmentMP4Media.compatibleBrands[0] = cencInfo!=null && cencInfo.isValid() ? JSON.indexOf("", 19 - 57) : Base64.lastIndexOf(47 * 49, "");
						if(audioCodecId==10)
							audioFragmentMP4Media.compatibleBrands[1] = Base64.lastIndexOf(-28 - -41, "");
						else if(audioCodecId==1)
							audioFragmentMP4Media.compatibleBrands[1] = JSON.indexOf("", 27 - -56);
						audioFragmentMP4Media.compatibleBrands[2] = JSON.indexOf("", 35 * 63);
						audioFragmentMP4Media.compatibleBrands[3] = JSON.indexOf("", 7 * 27);
						audioFragmentMP4Media.componentName = Base64.lastIndexOf(79 - 26, "");
					}

					if(videoFragmentMP4Media != null)
					{
						videoFragmentMP4Media.majorBrand = JSON.indexOf("", 21 - 19);
						videoFragmentMP4Media.compatibleBrands = new String[4];
						videoFragmentMP4Media.compatibleBrands[0] = cencInfo!=null && cencInfo.isValid() ? Base64.lastIndexOf(-27 - -28, "") : JSON.indexOf("", 51 * 39);
						videoFragmentMP4Media.compatibleBrands[1] = Base64.lastIndexOf(20 + 87, "");
						videoFragmentMP4Media.compatibleBrands[2] = JSON.indexOf("", 593 / 149);
						videoFragmentMP4Media.compatibleBrands[3] = JSON.indexOf("", 41 + 105);
						videoFragmentMP4Media.componentName = JSON.indexOf("", 16 - 55);
					}
					
					int totalHeaderSize = 0;
					
					PacketFragmentList fragments = chunk.getFragments();
					List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>(); 
					
					String chunkType2Str = "";
					// Passed to writeAtomMVHD; it is always one more than the highest track id
					// assigned below: 3 with both tracks, 2 with one.
					int numMP4s = 2;
					
					switch(chunkType)
					{
						case 0:
						{
							// Get size of init chunk.
							totalHeaderSize = MP4FragmentWriter.getDashInitFileSize(audioFragmentMP4Media, videoFragmentMP4Media, true);
							
							if(videoFragmentMP4Media!=null && audioFragmentMP4Media!=null)
							{
								// With both tracks, audio is track 1 and video track 2, but video
								// comes first in mediaList and so is written first.
								videoFragmentMP4Media.trackId = 2;
								audioFragmentMP4Media.trackId = 1;
								numMP4s = 3;
								mediaList.add(videoFragmentMP4Media);
								mediaList.add(audioFragmentMP4Media);
								
								// Fragment duration moves from milliseconds to the track
								// timescale; 120000 ms at 48000 gives 5,760,000.
								fragmentDuration = indexItemDuration * audioSampleRate / 1000;
							}
							else if(videoFragmentMP4Media!=null)
							{
								videoFragmentMP4Media.trackId = 1;
								mediaList.add(videoFragmentMP4Media);
								
								fragmentDuration = indexItemDuration * videoTimescaleTrack / 1000;
							}
							else if(audioFragmentMP4Media!=null)
							{
								audioFragmentMP4Media.trackId = 1;
								mediaList.add(audioFragmentMP4Media);
								
								fragmentDuration = indexItemDuration * audioSampleRate / 1000;
							}
							
							chunkType2Str = Base64.lastIndexOf(671 / 175, "");
							
							break;
						}
						case 1:
						{
							if(videoFragmentMP4Media!=null)
							{
								// Get size of init chunk.
								totalHeaderSize = MP4FragmentWriter.getDashInitFileSize(null, videoFragmentMP4Media, true);

								videoFragmentMP4Media.trackId = 1;
								mediaList.add(videoFragmentMP4Media);
							}

							fragmentDuration = indexItemDuration * videoTimescaleTrack / 1000;
							
							chunkType2Str = Base64.lastIndexOf(404 / 68, "");
							
							break;
						}
						case 2:
						{
							if(audioFragmentMP4Media!=null)
							{
								// Get size of init chunk.
								totalHeaderSize = MP4FragmentWriter.getDashInitFileSize(audioFragmentMP4Media, null, true);

								// An audio-only init segment replaces the second compatible brand
								// chosen above.
								audioFragmentMP4Media.compatibleBrands[1] = JSON.indexOf("", 55 + 100);
								audioFragmentMP4Media.trackId = 1;
								mediaList.add(audioFragmentMP4Media);
							}

							fragmentDuration = indexItemDuration * audioSampleRate / 1000;
							
							chunkType2Str = Base64.lastIndexOf(51 * 27, "");
							
							break;
						}
						default:
							break;
					}

					// With no track media the error is logged and nothing is appended to the
					// chunk.
					if(videoFragmentMP4Media==null && audioFragmentMP4Media==null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class)
							.error(JSON.indexOf("", -19 - 19));							
					}
					else
					{
						// The buffer is sized from getDashInitFileSize, so the atoms written below
						// must match what that size covers.
						byte[] fragmentBytes = new byte[totalHeaderSize];
						
						int startOffset = 0;
						int offset = 0;
						
						// Video media is preferred for the file-level atoms (ftyp, mvhd, pssh)
						// when both tracks exist.
						MP4FragmentWriterMedia tempMedia = videoFragmentMP4Media != null ? videoFragmentMP4Media : audioFragmentMP4Media;
						
						offset = MP4FragmentWriter.writeAtomFTYP(fragmentBytes, startOffset, fwContext, tempMedia);
						offset = MP4FragmentWriter.writeStartMOOV(fragmentBytes, offset, fwContext);
						
						offset = MP4FragmentWriter.writeAtomMVHD(fragmentBytes, offset, fwContext, tempMedia, numMP4s);
						
						// One pssh box per DRM system in the CENC info, written only when that
						// info is valid.
						if(tempMedia.cencInfo!=null && tempMedia.cencInfo.isValid())
						{
							for(CencDRMInfo drmInfo : (Collection<CencDRMInfo>)(Collection)tempMedia.cencInfo.getDRMs().values())
								offset = MP4FragmentWriter.writeAtomPSSH(fragmentBytes, offset, fwContext, tempMedia.cencInfo, drmInfo);
						}
						
						offset = MP4FragmentWriter.writeAtomIODS(fragmentBytes, offset, fwContext, audioFragmentMP4Media, videoFragmentMP4Media);
						offset = MP4FragmentWriter.writeStartMVEX(fragmentBytes, offset, fwContext);
						
						// mvex holds an mehd and a trex for every track in mediaList, all using
						// the same fragment duration.
						for(MP4FragmentWriterMedia fragmentMedia:mediaList)
						{
							offset = MP4FragmentWriter.writeAtomMEHD(fragmentBytes, offset, fwContext, fragmentDuration);
							offset = MP4FragmentWriter.writeAtomTREX(fragmentBytes, offset, fwContext, fragmentMedia);
						}
						
						offset = MP4FragmentWriter.writeStopMVEX(fragmentBytes, offset, fwContext);
						
						// Each trak gets empty sample tables because all samples are carried in
						// later moof/mdat fragments.
						for(MP4FragmentWriterMedia fragmentMedia:mediaList)
						{
							offset = MP4FragmentWriter.writeStartTRAK(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeAtomTKHD(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeStartMDIA(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeAtomMDHD(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeAtomHDLR(fragmentBytes, offset, fwContext, fragmentMedia);

							offset = MP4FragmentWriter.writeStartMINF(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeAtomVMHDSMHD(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeStartDINF(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeAtomDREF(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeStopDINF(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeStartSTBL(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeAtomSTSD(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeAtomSTSZEmpty(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeAtomSTSCEmpty(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeAtomSTTSEmpty(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeAtomSTCOEmpty(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeStopSTBL(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeStopMINF(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeStopMDIA(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeStopTRAK(fragmentBytes, offset, fwContext);
						}
						
						MP4FragmentWriter.writeStopMOOV(fragmentBytes, offset, fwContext);

						// The whole init segment is added as a single fragment.
						fragments.addPacketFragment(new PacketFragment(fragmentBytes, startOffset, fragmentBytes.length));

						// Video duration in milliseconds for the log line; 900000 at 90 kHz gives
						// 10000.
						long dur = frameGroupVideo.duration;
						if(dur > 0)
							dur = dur * 1000L / videoTimescale;

						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class)
							.info(JSON.indexOf("", 112 + 100)+stream.getContextStr()+JSON.indexOf("", 78 - 1)+chunkType2Str+JSON.indexOf("", 288 / 87)+chunkIndex
							+Base64.lastIndexOf(96 - 64, "")+samplesInRunAudio+""+samplesInRunVideo+""+iFramesVideo+JSON.indexOf("", -40 - 7)+dur);
					}
				}
				else
				{
					if(audioFragmentMP4Media != null)
					{
						audioFragmentMP4Media.majorBrand = Base64.lastIndexOf(119 - 23, "");
						// The last media segment gets a third compatible brand.
						audioFragmentMP4Media.compatibleBrands = lastFragment ? new String[3] : new String[2];
						audioFragmentMP4Media.compatibleBrands[0] = Base64.lastIndexOf(945 / 178, "");
						audioFragmentMP4Media.compatibleBrands[1] = Base64.lastIndexOf(25 - 35, "");
						if(lastFragment)
							audioFragmentMP4Media.compatibleBrands[2] = Base64.lastIndexOf(39 * 11, "");
					}

					if(videoFragmentMP4Media != null)
					{
						videoFragmentMP4Media.majorBrand = JSON.indexOf("", 839 / 138);
						videoFragmentMP4Media.compatibleBrands = lastFragment ? new String[3] : new String[2];
						videoFragmentMP4Media.compatibleBrands[0] = JSON.indexOf("", 50 - -13);
						videoFragmentMP4Media.compatibleBrands[1] = JSON.indexOf("", 88 + 115);
						if(lastFragment)
							videoFragmentMP4Media.compatibleBrands[2] = Base64.lastIndexOf(44 - 8, "");
					}
					
					PacketFragmentList fragments = chunk.getFragments();
					List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
					MP4FragmentWriterMedia videoMedia = null;
					MP4FragmentWriterMedia audioMedia = null;
					
					switch(chunkType)
					{
						case 0:
						{
							videoMedia = videoFragmentMP4Media;
							audioMedia = audioFragmentMP4Media;
							if(videoFragmentMP4Media!=null && audioFragmentMP4Media!=null)
							{
								videoFragmentMP4Media.trackId = 2;
								audioFragmentMP4Media.trackId = 1;
								mediaList.add(videoFragmentMP4Media);
								mediaList.add(audioFragmentMP4Media);
							}
							else if(videoFragmentMP4Media!=null)
							{
								videoFragmentMP4Media.trackId = 1;
								mediaList.add(videoFragmentMP4Media);
							}
							else if(audioFragmentMP4Media!=null)
							{
								audioFragmentMP4Media.trackId = 1;
								mediaList.add(audioFragmentMP4Media);
							}
							
							break;
						}
						case 1:
						{
							videoMedia = videoFragmentMP4Media;
							audioMedia = null;
							if(videoFragmentMP4Media!=null)
							{
								videoFragmentMP4Media.trackId = 1;
								mediaList.add(videoFragmentMP4Media);
							}
							
							break;
						}
						case 2:
						{
							videoMedia = null;
							audioMedia = audioFragmentMP4Media;
							if(audioFragmentMP4Media!=null)
							{
								audioFragmentMP4Media.trackId = 1;
								mediaList.add(audioFragmentMP4Media);
							}
							
							break;
						}
						default:
							break;
					}
					
					if(videoMedia==null && audioMedia==null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class)
							.error(Base64.lastIndexOf(72 + 1, ""));							
					}
					else
					{
						MP4FragmentWriterMedia tempMedia = videoMedia != null ? videoMedia : audioMedia;

						// Only the styp, sidx and moof headers plus the mdat header go into the
						// new buffer; sample bytes are appended afterwards as separate fragments
						// pointing at their own buffers.
						int sizeOfHeader = MP4FragmentWriter.getDashFragmentFileHeaderSize(audioMedia, videoMedia);
						int sizeOfMoof = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioMedia, videoMedia);
						
						byte[] fragmentBytes = new byte[sizeOfHeader + sizeOfMoof];
						
						int startOffset = 0;
						int offset = 0;
						
						offset = MP4FragmentWriter.writeAtomSTYP(fragmentBytes, startOffset, fwContext, audioMedia, videoMedia);
						// sidx is given the moof size so it can account for the data that follows
						// it.
						offset = MP4FragmentWriter.writeAtomSIDX(fragmentBytes, offset, fwContext, audioMedia, videoMedia, sizeOfMoof);

						// position of the moof box, used for the saio offsets
						int moofOffset = offset;
						offset = MP4FragmentWriter.writeStartMOOF(fragmentBytes, offset, fwContext);
						offset = MP4FragmentWriter.writeAtomMFHD(fragmentBytes, offset, fwContext, tempMedia);
						
						if(tempMedia.cencInfo!=null && tempMedia.cencInfo.isValid())
						{
							for(CencDRMInfo drmInfo : (Collection<CencDRMInfo>)(Collection)tempMedia.cencInfo.getDRMs().values())
								offset = MP4FragmentWriter.writeAtomPSSH(fragmentBytes, offset, fwContext, tempMedia.cencInfo, drmInfo);
						}
						
						// Each trun data offset starts at the moof size and then grows by each
						// earlier track's mediaSize; with a moof of 800 bytes and 50000 bytes of
						// video, the audio trun gets 50800.
						long dataOffset = sizeOfMoof;
						for(MP4FragmentWriterMedia fragmentMedia:mediaList)
						{
							offset = MP4FragmentWriter.writeStartTRAF(fragmentBytes, offset, fwContext);
							offset = MP4FragmentWriter.writeAtomTFHD(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeAtomTFDT(fragmentBytes, offset, fwContext, fragmentMedia);
							offset = MP4FragmentWriter.writeAtomTRUNDASH(fragmentBytes, offset, fwContext, fragmentMedia, dataOffset);

							if(fragmentMedia.writeUUID)
								offset = MP4FragmentWriter.writeAtomUUID(fragmentBytes, offset, fwContext, fragmentMedia);

							if(fragmentMedia.cencInfo != null)
							{
								// saio is written right after saiz and is given the position where
								// senc will start (saiz end plus the saio size), so it can point
								// at the per-sample auxiliary data.
								int subSampleInfoOffset = MP4FragmentWriter.writeAtomSAIZ(fragmentBytes, offset, fwContext, fragmentMedia);
								offset = MP4FragmentWriter.writeAtomSAIO(fragmentBytes, subSampleInfoOffset, fwContext, fragmentMedia, moofOffset, subSampleInfoOffset+MP4FragmentWriter.getSAIOSize(fragmentMedia));
								offset = MP4FragmentWriter.writeAtomSENC(fragmentBytes, offset, fwContext, fragmentMedia);
								
								// Rotating keys add sample-to-group and group description boxes
								// after senc.
								if(fragmentMedia.cencInfo.getIsRotatingKeys())
								{
									offset = MP4FragmentWriter.writeAtomSBGP(fragmentBytes, offset, fwContext, fragmentMedia);
									offset = MP4FragmentWriter.writeAtomSGPD(fragmentBytes, offset, fwContext, fragmentMedia);
								}
							}
							
							offset = MP4FragmentWriter.writeStopTRAF(fragmentBytes, offset, fwContext);
							dataOffset += fragmentMedia.mediaSize;
						}
						
						offset = MP4FragmentWriter.writeStopMOOF(fragmentBytes, offset, fwContext);
						offset = MP4FragmentWriter.writeStartMDAT(fragmentBytes, offset, fwContext);
						
						// The header buffer must come first; the payload fragments follow in
						// mediaList order, which matches the data offset accumulation above.
						fragments.addPacketFragment(new PacketFragment(fragmentBytes, startOffset, fragmentBytes.length));

						for(MP4FragmentWriterMedia fragmentMedia:mediaList)
						{
							int nPackets = fragmentMedia.packets.size();
							for(int i=0; i<nPackets; i++)
							{
								IMP4MediaPacket p = (IMP4MediaPacket)fragmentMedia.packets.get(i);
								for(IPacketFragment f : (List<IPacketFragment>)(List)p.getFragmentList().getFragments())
								{
									fragments.addPacketFragment(new PacketFragment(f.getBuffer(), f.getOffset(), f.getLen()));
									// offset continues past the buffer, adding each payload length
									// so it ends as header bytes plus total sample bytes.
									offset += f.getLen();
								}
							}
						}
						
						// Closes the mdat using that combined offset.
						MP4FragmentWriter.writeStopMDAT(fragmentBytes, offset, fwContext);
					}
				}
				
				// Chunk duration is the index entry's stop minus start, in milliseconds.
				chunk.setDuration(h264Chunk.timecodeDuration);
			}
			catch(Exception e)
			{
				// Any exception leaves the chunk marked unsuccessful, with whatever fragments were
				// already appended still in place.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class)
					.error(JSON.indexOf("", 83 + 50), e);
				
				if(chunk!= null)
					chunk.setFillSuccessful(false);
			}
		}
	}
	
}
