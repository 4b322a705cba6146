/*
 * Declares the calls a MediaStreamLivePlay passes through, unchanged, to the player it holds. It
 * covers setup through init, choosing, switching and stopping a stream by name, playing, pausing,
 * seeking and resetting, and shutdown and close. The four last-sent and filter queries at the end
 * are not among the calls MediaStreamLivePlay forwards.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/** What plays a live stream to a client for a MediaStreamLivePlay: the live player, or a live repeater's player. */
public interface ILivePlayer
{
	/**
	 * MediaStreamLivePlay calls this right after creating each player and before it uses that
	 * player for anything else.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams);
	public void setName(String name, String streamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String streamName, String oldStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String streamName, String oldStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void startPlay();
	public void switchPlay();
	/**
	 * The boolean overloads report whether the stream can be played now. The int overloads write
	 * the packets that are due to the given OutputStream.
	 */
	public boolean play();
	public boolean play(IMediaStream stream);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public void interruptPlay();
	public void pause(int pause, long pauseLen);
	public void pauseRaw(int pause, long pauseLen);
	public void seek(int position);
	public void reset(boolean waitForKeyframe);
	public void resetNoLookup();
	public void setBufferTime(int bufferTime);
	public double length();
	public long size();
	public void updateLoggingValues();
	public void shutdown();
	public void close();
	/**
	 * NullLivePlayer answers 0 for the offset, -1 for each last-sent timecode and 7 for the video
	 * filter.
	 */
	public long getLastTimecodeOffset();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public int getLastVideoFilter();
}
