package com.lanteza.io;

/**
 * The answer to an HTTP request: status, and the bytes received, the body after headerLength bytes of header.
 */
public class HTTPByteReaderResult
{
	public int status = 0;
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
	public long lastModified = 0;
}
