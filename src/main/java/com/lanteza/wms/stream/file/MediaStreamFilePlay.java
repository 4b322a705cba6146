/*
 * Plays a stream from files: setName builds the playlist, and nearly every other call forwards to
 * a PlaylistPlayer that init creates around that same playlist and the parent stream. So init must
 * run before any call that reaches the player. stopName and initLiveStreamRepeating do nothing
 * here, and close shuts the player down just as shutdown does.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/** The player of a stream that plays files: each play adds an item to its playlist, which a PlaylistPlayer plays. */
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Shared by reference with the player, so nodes that setName adds after init reach it without
	 * any further call.
	 */
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer playlistPlayer = null;
	protected boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// A second init builds a new player but keeps the same playlist and its nodes.
		this.playlistPlayer = new PlaylistPlayer(playlist, parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/** Whether the player paces the file to the client's buffer (else it sends as fast as it can). */
	public boolean isThrottled()
	{
		return throttled;
	}

	/** Play transition 1 or 3 starts a new playlist, 0 or 2 adds the file to the one playing. */
	public void setName(String name, String streamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Example: transitions 1, 0 and 2 leave three nodes; a following 3 clears them and leaves
		// only its own.
		if (playTransition == 1 || playTransition == 3)
			playlist.clear();
		playlist.add(new PlaylistNode(name, ext, queryStr, playStart, playLen, playTransition));
	}

	public void switchName(String streamName, String oldStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// The player takes its arguments in a different order: queryStr comes before ext, and
		// oldStreamName comes after them.
		playlistPlayer.switchName(streamName, queryStr, ext, oldStreamName, playStart, playLen, playTransition);
	}

	public void stopName(String streamName, String oldStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void startPlay()
	{
		playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		playlistPlayer.switchPlay();
	}

	public boolean play()
	{
		return playlistPlayer.play();
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts)
	{
		return playlistPlayer.play(parent, out, audioObj, videoObj, dataObj, counts);
	}

	public void interruptPlay()
	{
		playlistPlayer.interruptPlay();
	}

	public void pause(int pauseOverride, long pauseAt)
	{
		playlistPlayer.pause(pauseOverride, pauseAt);
	}

	public void pauseRaw(int pauseOverride, long pauseAt)
	{
		playlistPlayer.pauseRaw(pauseOverride, pauseAt);
	}

	public void seek(int seekPoint)
	{
		playlistPlayer.seek(seekPoint);
	}

	public void reset(boolean doLookup)
	{
		playlistPlayer.reset(doLookup);
	}

	public void resetNoLookup()
	{
		playlistPlayer.reset(false);
	}

	public void setBufferTime(int bufferTime)
	{
		playlistPlayer.setBufferTime(bufferTime);
	}

	public void initLiveStreamRepeating(String packetizer, String repeater)
	{
	}

	public double length()
	{
		return playlistPlayer.length();
	}

	public long size()
	{
		return playlistPlayer.size();
	}

	public void updateLoggingValues()
	{
		playlistPlayer.updateLoggingValues();
	}

	public void shutdown()
	{
		playlistPlayer.shutdown();
	}

	public void close()
	{
		playlistPlayer.shutdown();
	}
}
