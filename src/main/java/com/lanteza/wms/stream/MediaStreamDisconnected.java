package com.lanteza.wms.stream;

/** A stream that belongs to no client or connection: used to read a file's length, metadata or index. */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
	}

	public void publish()
	{
	}

	public void trim()
	{
	}
}
