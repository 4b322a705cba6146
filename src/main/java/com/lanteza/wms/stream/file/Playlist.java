package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/** The files a stream plays one after the other. */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void clear()
	{
		nodes.clear();
	}

	/** The node at index, null when there is none. */
	public synchronized PlaylistNode get(int index)
	{
		return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
	}

	public synchronized int size()
	{
		return nodes.size();
	}
}
