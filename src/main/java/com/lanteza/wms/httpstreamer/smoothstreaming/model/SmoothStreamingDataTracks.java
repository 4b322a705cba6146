package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// the data tracks of a live packetizer, guarded by the packetizer's manifest lock
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public List<SmoothStreamingDataTrack> getTracks()
	{
		synchronized (lock)
		{
			return new ArrayList<SmoothStreamingDataTrack>(tracks);
		}
	}

	public void addTrack(SmoothStreamingDataTrack track)
	{
		synchronized (lock)
		{
			tracks.add(track);
		}
	}
}
