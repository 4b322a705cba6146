package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/** Chooses the media sequence number of each live segment (a class named in the packetizer's properties). */
public interface IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler
{
	public void init(LiveStreamPacketizerCupertino liveStreamPacketizer);
	public long onAssignChunkId(HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext context);
}
