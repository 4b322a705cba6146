package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Writes the media a net connection publishes to the remote server; returns the bytes written.
 */
public interface INetConnectionPublisher
{
	public int play(INetConnection netConnection, OutputStream out, long[] counts);
}
