/*
 * Declares the player of a stream. init attaches it to its parent stream and the stream map, and
 * setName, switchName and stopName name what to play with start, length and transition. play
 * writes audio, video and data packets to an output stream, adding to the given counts array.
 * Pause, seek, reset, buffer time and live stream repeating control playback, and shutdown and
 * close end it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/** The player side of a stream: what plays a file, a live stream or a media caster's stream to the stream's client. */
public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void setName(String name, String streamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String oldName, String newName, String queryStr, String optionalData, double playStart, double playLen, int playTransition);
	public void stopName(String oldName, String newName, String queryStr, String optionalData, double playStart, double playLen, int playTransition);
	public void startPlay();
	public void switchPlay();
	public boolean play();
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts);
	public void interruptPlay();
	public void pause(int pauseOverride, long pauseAt);
	public void pauseRaw(int pauseOverride, long pauseAt);
	public void seek(int seekPoint);
	public void reset(boolean doLookup);
	public void resetNoLookup();
	public void setBufferTime(int bufferTime);
	public void initLiveStreamRepeating(String packetizer, String repeater);
	public double length();
	public long size();
	public void updateLoggingValues();
	public void shutdown();
	public void close();
}
