/*
 * Declares what one MPEG-DASH presentation index offers: setup (init with the session and play
 * range, then indexFile, open and close), listing its renditions by name and bitrate, and serving
 * (getManifest by profile and flags, getChunk by MPEGDashChunkId). Three lookups turn a bitrate
 * string back into a stream name: one for all streams, one for audio and one for video.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import java.util.List;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

// the index of one MPEG-DASH presentation (VOD file, SMIL, or live stream): renditions, manifests and segments
public interface IHTTPStreamerMPEGDashIndex
{
	/**
	 * Takes the play range (playStart, playDuration, playSeek), the timed text request and
	 * vodTranscodeNGRP along with the names that identify the presentation.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseName, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	public boolean indexFile(IHTTPStreamerSession httpSession, String filePath);

	public void open();

	public void close();

	public int getNumStreams();

	public List<String> getStreamNamesRaw();

	public List<String> getStreamNames();

	public List<Long> getBitratesLongs();

	public List<String> getBitratesStrings();

	public List<String> getBitratesAudio();

	public List<String> getBitratesVideo();

	public String bitrateStrToStreamName(String bitrate);

	public String bitrateAudioStrToStreamName(String bitrate);

	public String bitrateVideoStrToStreamName(String bitrate);

	public MPEGDashProfileManifest getManifest(int profile, int flags);

	/**
	 * The chunk comes back as an MPEGDashDashChunk whose fragments hold the segment bytes.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);

	public WMSProperties getProperties();

	public String getStreamName();

	public IHTTPStreamerSession getHttpStreamerSession();
}
