/*
 * Declares a per-session HLS index of an on-demand source: a file, a group of renditions, or a VOD
 * transcode. The Cupertino adapter gets one through HTTPStreamerSessionCupertino.getIndex, passing
 * the play start, duration, seek, timed-text request and ngrp value. It then asks the index for
 * media playlists, chunks, subtitle lists and subtitle chunks, stream names by bitrate, codec and
 * resolution strings, bitrates and encryption info, and uses the answers to build its HTTP
 * responses. Items enter through addIndexItem and addIndexKeyFrameItem, and fillChunk fills a
 * chunk for one item.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import java.util.List;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

/** An HLS index of a VOD source (a file, a SMIL/ngrp playlist, a VOD transcode): its chunks and playlists. */
public interface IHTTPStreamerCupertinoIndex
{
	public CupertinoEncInfo getEncInfo();
	public ID3Frames getID3FramesHeader();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider();
	public ITimedTextProviderCEA608 getCEA608CaptionProvider();
	/**
	 * The adapter reads this list and getStreamNames by the same position, pairing the i-th name
	 * with the i-th bitrate, so both lists must have the same length and order.
	 */
	public List<Long> getStreamBitrates();
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	/**
	 * The adapter passes the chunk file name from the URL as key and the request's byte-range flag
	 * as the last argument.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String key, CupertinoStreamingRendition rendition, long bitrate, boolean audioOnly);
	public MediaCodecInfoAudio getCodecInfoAudio();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public String getCodecsAudioStr(int codecStringFormatId);
	public String getCodecsStr(int codecStringFormatId);
	public String getCodecsVideoStr(int codecStringFormatId);
	public String getPlaylistStr(CupertinoStreamingRendition rendition);
	public String getResolutionStr();
	public String getStreamName();
	public String getStreamNameByBitrate(long bitrate);
	/**
	 * The adapter calls this with the requested bitrate and the URL's language and title values. A
	 * null result makes it keep the stream name it was asked for.
	 */
	public String getStreamNameByBitrate(long bitrate, String userAgent, String connURL);
	/**
	 * The adapter passes the subtitle chunk name, the session value scanned from the URL and the
	 * byte-range flag, and sends the returned text as the body.
	 */
	public String getSubtitleChunk(String key, String type, boolean getByTime);
	public String getSubtitlelistStr(String type);
	public String getTitleStr();
	public String getVODTranscodeNGRP();
	public TimedTextRequest getCaptionRequest();
	public WMSProperties getProperties();
	public boolean isCreateKeyFrameOnlyPlaylist();
	public boolean isReloadMediaList();
	public double getDuration();
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item);
	public int getAudioBitrate();
	public int getAudioCodec();
	public int getID3Bitrate(CupertinoStreamingRendition rendition);
	public int getIndexCount();
	public int getKeyFrameOnlyBitrate();
	public int getStreamMode();
	public int getVideoBitrate();
	public long getPlayDuration();
	public long getPlaySeek();
	public long getPlayStart();
	public void close();
	public void init();
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String mediaPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void open();
	public void setAudioBitrate(int audioBitrate);
	public void setAudioCodec(int audioCodec);
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608);
	public void setDuration(double duration);
	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate);
	public void setStreamMode(int streamMode);
	public void setVideoBitrate(int videoBitrate);
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT);
	public void indexFile(IHTTPStreamerSession httpSession);
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, boolean audioOnly);
}
