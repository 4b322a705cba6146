package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

/** A media reader that can cut its file into HDS fragments: it indexes the file and fills a fragment. */
public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem item);
	public void close();
	public void fillChunk(HTTPStreamerSanJoseIndexItem baseIndexItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int targetFormat);
}
