/*
 * What an HTTP push output needs from its owner: source and destination stream names, the
 * packetizer name, and per packetizer a playlist lock, the last chunk id and the target chunk
 * duration. It also covers debug logging, ingress host and port, and the factory and send calls
 * for output items.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IPushPublishHTTPOutputBuilder
{
	public IApplicationInstance getAppInstance();

	public String getSrcStreamName();

	public String getDstStreamName();

	public String getLiveStreamPacketizerName();

	public Object getPlaylistLock(ILiveStreamPacketizer packetizer);

	public int getLastChunkId(ILiveStreamPacketizer packetizer);

	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer);

	public boolean isDebugLog();

	public void resetNewPacketizer();

	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int lastChunkIdx);

	public String getIngressDomain();

	public int getIngressPort();

	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteReader reader, int chunksPerDir);
}
