/*
 * Holds one ILivePlayer and passes each IMediaStreamPlay call to it, returning the player's result
 * as is. init must run first: it stores the parent stream and the stream map, then creates a
 * LivePlayer and initializes it. initLiveStreamRepeating may later put the repeater player class
 * named by a packetizer definition in its place and close the old player. Because each call reads
 * the field at call time, every call after a swap reaches the new player.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.OutputStream;

/**
 * The player of a stream that plays a live stream: a LivePlayer sends the published stream's packets; when the stream
 * repeats a live stream packetizer (initLiveStreamRepeating), the packetizer's live repeater player takes its place.
 */
public class MediaStreamLivePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * This is set by init and replaced only by initLiveStreamRepeating. It is null until init
	 * runs, so a forwarded call before init throws NullPointerException.
	 */
	protected ILivePlayer livePlayer = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// LivePlayer gets this wrapper through its constructor, and then the same parent and map
		// through init.
		this.livePlayer = new LivePlayer(this);
		this.livePlayer.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void initLiveStreamRepeating(String packetizer, String repeater)
	{
		// The packetizer name is looked up in the vhost's packetizer list. A null name skips the
		// lookup, and an unknown name gives a null item.
		LiveStreamPacketizerItem item = packetizer == null ? null : streams.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizer);
		String playerClass = item == null ? null : item.getLiveRepeaterPlayerClass();
		// With no definition, or a definition without a repeater player class (null or empty), the
		// method returns and the LivePlayer stays.
		if (playerClass == null || playerClass.length() == 0)
			return;
		try
		{
			// The class is loaded by name and built with its no-argument constructor. A missing
			// class, a failing constructor or a class that is not an ILivePlayer lands in the
			// catch, which only logs, so the current player stays.
			ILivePlayer repeaterPlayer = (ILivePlayer)Class.forName(playerClass).newInstance();
			repeaterPlayer.init(parent, streams);
			// The new player is initialized before the swap, and the old one is closed only after
			// the field no longer points at it.
			ILivePlayer oldPlayer = livePlayer;
			livePlayer = repeaterPlayer;
			oldPlayer.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).error("MediaStreamLivePlay.initLiveStreamRepeating[" + packetizer + "]: " + playerClass, e);
		}
	}

	public void setName(String name, String streamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		livePlayer.setName(name, streamName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String streamName, String oldStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		livePlayer.switchName(streamName, oldStreamName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String streamName, String oldStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		livePlayer.stopName(streamName, oldStreamName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void startPlay()
	{
		livePlayer.startPlay();
	}

	public void switchPlay()
	{
		livePlayer.switchPlay();
	}

	public boolean play()
	{
		return livePlayer.play();
	}

	/** Whether the live stream can be played now. */
	public boolean play(IMediaStream stream)
	{
		return livePlayer.play(stream);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts)
	{
		return livePlayer.play(out, audioObj, videoObj, dataObj, counts);
	}

	/** Sends the packets of the given live stream that are due. */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts)
	{
		return livePlayer.play(stream, out, audioObj, videoObj, dataObj, counts);
	}

	public void interruptPlay()
	{
		livePlayer.interruptPlay();
	}

	/**
	 * The parameter names differ from ILivePlayer's (pause, pauseLen), but both values go through
	 * in the same positions. pauseRaw and reset do the same.
	 */
	public void pause(int pauseOverride, long pauseAt)
	{
		livePlayer.pause(pauseOverride, pauseAt);
	}

	public void pauseRaw(int pauseOverride, long pauseAt)
	{
		livePlayer.pauseRaw(pauseOverride, pauseAt);
	}

	public void seek(int seekPoint)
	{
		livePlayer.seek(seekPoint);
	}

	public void reset(boolean doLookup)
	{
		livePlayer.reset(doLookup);
	}

	public void resetNoLookup()
	{
		livePlayer.resetNoLookup();
	}

	public void setBufferTime(int bufferTime)
	{
		livePlayer.setBufferTime(bufferTime);
	}

	public double length()
	{
		return livePlayer.length();
	}

	public long size()
	{
		return livePlayer.size();
	}

	public void updateLoggingValues()
	{
		livePlayer.updateLoggingValues();
	}

	public void shutdown()
	{
		livePlayer.shutdown();
	}

	/**
	 * This closes only the player held now; a player replaced earlier was already closed by
	 * initLiveStreamRepeating.
	 */
	public void close()
	{
		livePlayer.close();
	}
}
