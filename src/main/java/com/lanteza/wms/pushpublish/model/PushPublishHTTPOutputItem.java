/*
 * Holds one HTTP output unit: the chunk-list names given at construction, the playlist text, the
 * packetizer, and the chunks gathered for it.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPOutputItem 
{
	public String playlistStr = null;
	public String[] chunkLists = null;
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();

	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
