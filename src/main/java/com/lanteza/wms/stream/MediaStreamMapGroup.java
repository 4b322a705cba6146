package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/** A named group of stream names (the renditions of one stream) that a stream map looks streams up by. */
public class MediaStreamMapGroup
{
	private long id = -1;
	private String name = null;
	private Set<String> names = new LinkedHashSet<String>();
	private MediaList mediaList = null;
	private boolean isTranscodeResult = false;

	public MediaStreamMapGroup()
	{
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public synchronized void add(String streamName)
	{
		names.add(streamName);
	}

	public synchronized Set<String> getNames()
	{
		return new LinkedHashSet<String>(names);
	}

	public synchronized void addNamesToSet(Set<String> set)
	{
		set.addAll(names);
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	/** The group's name and its stream names, sorted: two groups with the same signature are the same group. */
	public synchronized String toHashString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		for (String sn : new TreeSet<String>(names))
			sb.append('|').append(sn);
		return sb.toString();
	}
}
