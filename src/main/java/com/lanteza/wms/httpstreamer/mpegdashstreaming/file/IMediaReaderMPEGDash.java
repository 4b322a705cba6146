package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

// a media reader that can index a file into MPEG-DASH segments and fill them
public interface IMediaReaderMPEGDash
{
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);

	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk);

	public void close();
}
