/*
 * Extends IMediaReader for Smooth Streaming. indexEntry takes a
 * HTTPStreamerSmoothStreamerIndexEntry for the file's tracks, and getAudioFragment and
 * getVideoFragment return one fragment's bytes for that entry at a track timecode and bitrate. The
 * major and minor versions, the smooth audio and video flags and the HTTP streamer session are
 * read and set through getter and setter pairs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

// a media reader that can index a file's tracks into Smooth Streaming fragments and read them
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long audioTimecode, int bitrate);

	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long videoTimecode, int bitrate);

	public int getSmoothStreamingMediaMajorVersion();

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public int getSmoothStreamingMediaMinorVersion();

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public boolean isSmoothVideo();

	public void setSmoothVideo(boolean isSmoothVideo);

	public boolean isSmoothAudio();

	public void setSmoothAudio(boolean isSmoothAudio);

	public IHTTPStreamerSession getHttpStreamerSession();

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
