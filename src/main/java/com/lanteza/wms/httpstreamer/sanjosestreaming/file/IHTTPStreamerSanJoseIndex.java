/*
 * Declares an HDS index in three steps: set up (init, open, indexFile, close), list renditions
 * (stream names and bitrates, which bitrateStrToStreamName maps back to a name), and serve (the
 * playlist string, a rendition's bootstrap bytes and fragments). isReloadMediaList reports whether
 * the media list must be rebuilt.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import java.util.List;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/** An HDS index of a VOD or SMIL source: its renditions, manifest, bootstrap (abst) and fragments. */
public interface IHTTPStreamerSanJoseIndex
{
	/**
	 * Takes the play range (playStart, playDuration, playSeek), the timed text request and
	 * vodTranscodeNGRP along with the stream and media names.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamExt, String streamName, String mediaName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	public boolean isReloadMediaList();
	public IHTTPStreamerSession getHttpStreamerSession();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public String getPlaylistStr();
	/**
	 * Takes the bitrate string of one rendition and returns its bootstrap as bytes.
	 */
	public byte[] getABSTData(String qbitrateStr);
	/**
	 * A fragment is picked by mfIndex and timecode and comes back as a
	 * LiveStreamPacketizerSanJoseChunk.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int mfIndex, long timecode);
}
