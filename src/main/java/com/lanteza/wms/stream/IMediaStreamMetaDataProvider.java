package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	/** Adds the packets (metadata, codec config) a player is sent first when it starts playing the stream. */
	public void onStreamStart(List metaDataPackets, long timecode);
}
