/*
 * Implements every ILivePlayer call with no effect: void calls do nothing, the play overloads
 * answer false or 0, and length and size answer 0. The timecode and filter queries return fixed
 * values. A subclass overrides only the calls it needs and keeps these defaults for the rest.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/** A live player that sends nothing: the base of the live repeaters' players, which override what they send. */
public class NullLivePlayer implements ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
	}

	public void setName(String name, String streamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String streamName, String oldStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String streamName, String oldStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public boolean play()
	{
		// Both boolean play overloads return false, which tells the caller the stream cannot be
		// played now.
		return false;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		// Both int play overloads return 0 and write nothing to out.
		return 0;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return 0;
	}

	public void interruptPlay()
	{
	}

	public void pause(int pause, long pauseLen)
	{
	}

	public void pauseRaw(int pause, long pauseLen)
	{
	}

	public void seek(int position)
	{
	}

	public void reset(boolean waitForKeyframe)
	{
	}

	public void resetNoLookup()
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	public long getLastSentAudioTC()
	{
		// Each last-sent timecode query returns -1, while the offset query returns 0.
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public int getLastVideoFilter()
	{
		// 7 equals PlaylistWriteControl's default video filter. In that bit layout, 7 lets key,
		// inter and disposable inter frames all pass.
		return 7;
	}
}
