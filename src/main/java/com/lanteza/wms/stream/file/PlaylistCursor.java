/*
 * Holds the mutable playback state of one playlist between reader rounds. A round runs from
 * enterReader to leaveReader: entering clears the shared write results, setInterruptPlay raises
 * breakLoop only inside a round, and leaving lowers it again. Seeking breaks any round until it is
 * cleared. The write results are bound to this cursor, so each timecode they record also moves
 * lastTC. reset drops the state of one node, while the last timecodes, codec configs and send
 * flags outlive it.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the playback of a playlist stands: the node that plays, its timecodes (file time; startTCOffset maps them
 * to the stream's time), what the next packets must carry, the pending seek and the reader's state between rounds.
 */
public class PlaylistCursor
{
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * Bound to this cursor: its setLastTC also sets lastTC here, and the first non-negative
	 * timecode it records in a round stays as its firstTC.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults(this);
	private PlaylistNode node = null;
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * Both flags are volatile, so a change made on one thread is seen by the loop that polls
	 * isBreakLoop on another.
	 */
	private volatile boolean breakLoop = false;
	private volatile boolean seeking = false;
	/**
	 * Gates setInterruptPlay: an interrupt that comes outside a round is dropped, not kept for the
	 * next one.
	 */
	private boolean inReader = false;

	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean lastAudioWasZero = false;

	/**
	 * All three start true, and reset leaves them alone; only their setters turn them off.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;

	/**
	 * The last timecodes per track and overall, in file time; reset leaves them, so they carry
	 * over from one node to the next.
	 */
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long startTC = 0;
	/**
	 * -1 means no end timecode is set; reset puts it back.
	 */
	private long endTC = -1;
	private long startTCOffset = 0;
	/**
	 * -1 means no forced video timecode; reset puts it back.
	 */
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;

	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;
	private long sendSeqCount = 0;
	private int lastSendBufferTime = 0;

	/**
	 * -1 until set; reset and resetSampleDesc both put these back to -1.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Held by reference as passed in, and compared by content in the compareAndSet methods.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	// seek target 1: the key frame the seek finds, 3: the key frame, written up to the time, 4: the exact time
	private int seekTarget = 1;
	// how the reader looks for the key frame: 1 before the time, 2 after it, 3 the nearest
	private int seekVideoTarget = 1;
	private int seekType = 0;
	/**
	 * Every added type is kept in order, duplicates included, until clearSeekTypes.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	/** Clears the state of the node that played; the seek asked for and the playlist flags stay. */
	public void reset()
	{
		this.startPlaying = false;
		this.fillBuffer = false;
		this.delayedFillBuffer = false;
		this.waitForKeyFrame = false;
		this.lastAudioWasZero = false;
		this.forceVideoTC = -1;
		this.endTC = -1;
		this.seekStartStreamPos = null;
		// Counts and sample descriptions restart with each node, so a new file's first packets are
		// counted from zero.
		resetPacketCounts();
		resetSampleDesc();
	}

	public void resetPacketCounts()
	{
		this.audioPacketCount = 0;
		this.videoPacketCount = 0;
		this.dataPacketCount = 0;
	}

	public void resetSampleDesc()
	{
		this.audioSampleDesc = -1;
		this.videoSampleDesc = -1;
	}

	/** A reader round begins: its results start empty. */
	public void enterReader()
	{
		this.inReader = true;
		// Results are cleared on entry rather than on leave, so after a round they stay readable
		// until the next round begins.
		this.writeResults.reset();
	}

	public void leaveReader()
	{
		this.inReader = false;
		// Clearing here means an interrupt raised during one round never cuts short the next.
		this.breakLoop = false;
	}

	/** Stops the reader round under way, if any. */
	public void setInterruptPlay()
	{
		if (this.inReader)
			this.breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		// Seeking also breaks the loop, but leaveReader does not clear it: it holds until
		// setSeeking(false).
		return this.breakLoop || this.seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	/** A file timecode on the stream's time line: sped up or slowed down by fast play. */
	public long calcTCAdj(long tc)
	{
		// No fast play, or a multiplier of zero or less, leaves the timecode unchanged and keeps
		// the division below from using zero.
		if (this.fastPlaySettings == null || this.fastPlaySettings.getMultiplier() <= 0)
			return tc;
		long fastStartTC = this.fastPlaySettings.getStartTC();
		// Example: fast start 1000, multiplier 2 and tc 5000 give 1000 + round(4000 / 2) = 3000.
		// The distance is absolute, so tc 600 gives 1000 + round(400 / 2) = 1200.
		return fastStartTC + Math.round(Math.abs(tc - fastStartTC) / this.fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		// The last overall timecode, passed through the same fast-play mapping.
		return calcTCAdj(this.lastTC);
	}

	/** True when the codec config is the one sent last (nothing to send); else it becomes the last one. */
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// A null config never matches, so passing null stores null and returns false. The stored
		// array is kept by reference, so editing it afterwards changes what the next call compares
		// against.
		if (config != null && Arrays.equals(config, this.lastAudioCodecConfig))
			return true;
		this.lastAudioCodecConfig = config;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Same rule as for audio, with its own stored config, so audio and video never match each
		// other.
		if (config != null && Arrays.equals(config, this.lastVideoCodecConfig))
			return true;
		this.lastVideoCodecConfig = config;
		return false;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		// Sets the stored config without comparing; for example, null makes the next compareAndSet
		// with a real config report a change.
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public void addSeekType(int seekType)
	{
		this.seekTypes.add(seekType);
	}

	public void clearSeekTypes()
	{
		this.seekTypes.clear();
	}

	public List<Integer> getSeekTypes()
	{
		// Returns the live list, so later additions and clears show through it.
		return seekTypes;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		this.lastVideoFastTC += delta;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public void incAudioPacketCount()
	{
		this.audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		this.videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		this.dataPacketCount++;
	}

	public long getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(long sendSeqCount)
	{
		// reset leaves the sequence count alone, so it keeps rising across nodes unless it is set
		// here.
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		this.sendSeqCount++;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		// The single current seek type is kept apart from the list that addSeekType builds.
		this.seekType = seekType;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		// reset clears this position, but leaves the video seek position above as it is.
		this.seekStartStreamPos = seekStartStreamPos;
	}
}
