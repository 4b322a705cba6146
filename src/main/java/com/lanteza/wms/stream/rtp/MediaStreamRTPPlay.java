/*
 * Adapts RTPPlayer to IMediaStreamPlay for a stream played over RTSP/RTP. init creates the
 * RTPPlayer, and play forwards to it unless paused. Switching, seeking, resetting, shutting down
 * and closing all clear its read state through reset. Several methods of the contract do nothing
 * here. Length and size come from the RTP stream's media reader and are zero without one.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/** The player of a stream played over RTSP/RTP: its RTP stream's idle loop calls play, the RTPPlayer sends. */
public class MediaStreamRTPPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected RTPPlayer internalPlayer = null;
	protected boolean isPaused = false;

	/**
	 * Must run before any method that touches internalPlayer, since the player is created only
	 * here.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		this.internalPlayer = new RTPPlayer(parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public RTPPlayer getInternalPlayer()
	{
		return internalPlayer;
	}

	/**
	 * Audio and video targets feed the same start sequence. setStartSeq keeps the lower of the
	 * values given before play advances it, so the earlier of the two wins.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		internalPlayer.setStartSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		internalPlayer.setStartSeq(seq);
	}

	public void setName(String name, String streamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String oldName, String newName, String queryStr, String optionalData, double playStart, double playLen, int playTransition)
	{
		internalPlayer.reset();
	}

	public void stopName(String oldName, String newName, String queryStr, String optionalData, double playStart, double playLen, int playTransition)
	{
	}

	public void startPlay()
	{
		isPaused = false;
	}

	public void switchPlay()
	{
		startPlay();
	}

	public boolean play()
	{
		// Passes no output stream; returns true only when the RTPPlayer reports bytes written.
		return play(null, null, null, null, null) > 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts)
	{
		// While paused nothing reaches the RTPPlayer, so its clock is not read.
		if (isPaused)
			return 0;
		return internalPlayer.play(out);
	}

	public void interruptPlay()
	{
	}

	/** pauseOverride: 1 pause, 0 resume, -1 toggle. */
	public void pause(int pauseOverride, long pauseAt)
	{
		// -1 flips the state, and any value other than 1 or -1 resumes; e.g. 0 while paused
		// resumes, and -1 twice leaves the state unchanged.
		isPaused = pauseOverride == -1 ? !isPaused : pauseOverride == 1;
		// On resume, file pacing restarts from pauseAt, so the paused time is not counted as due
		// and nothing bursts out on the next play.
		if (!isPaused)
			internalPlayer.resetVODThrottling(pauseAt);
	}

	public void pauseRaw(int pauseOverride, long pauseAt)
	{
		pause(pauseOverride, pauseAt);
	}

	public void seek(int seekPoint)
	{
		// reset drops the cursor and queued packets, so the next play reads the file again from
		// seekPoint, which becomes the new real-time start.
		internalPlayer.reset();
		internalPlayer.resetVODThrottling(seekPoint);
	}

	public void reset(boolean doLookup)
	{
		internalPlayer.reset();
	}

	public void resetNoLookup()
	{
		internalPlayer.reset();
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void initLiveStreamRepeating(String packetizer, String repeater)
	{
	}

	private IMediaReader getMediaReader()
	{
		// Null while the stream has no RTP stream.
		return parent.getRTPStream() == null ? null : parent.getRTPStream().getMediaReader();
	}

	public double length()
	{
		IMediaReader mediaReader = getMediaReader();
		// The reader's duration is divided by 1000; e.g. 90500 gives 90.5.
		return mediaReader == null ? 0 : mediaReader.getDuration() / 1000.0;
	}

	public long size()
	{
		IMediaReader mediaReader = getMediaReader();
		return mediaReader == null ? 0 : mediaReader.getLength();
	}

	public void updateLoggingValues()
	{
	}

	public void shutdown()
	{
		internalPlayer.reset();
	}

	public void close()
	{
		internalPlayer.reset();
	}
}
