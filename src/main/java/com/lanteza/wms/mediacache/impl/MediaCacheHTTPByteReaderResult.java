/*
 * Outcome of one HTTP read or head request: bytes, lengths, status, try count and timing.
 */
package com.lanteza.wms.mediacache.impl;

public class MediaCacheHTTPByteReaderResult
{
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
	public long lastModified = 0;
	public int status = 0;
	public int tries = 0;
	public long roffset = 0;
	public long rlen = 0;
	public long elapseTime = 0;
}
