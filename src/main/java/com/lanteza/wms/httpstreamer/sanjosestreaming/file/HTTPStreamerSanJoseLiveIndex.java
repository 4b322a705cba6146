package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/** The HDS index of a SMIL list of live streams: its renditions and manifest, no files to open or index. */
public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndex
{
	@Override
	public void open()
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}
}
