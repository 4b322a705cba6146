package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of buf from offset; with byReference the stream keeps buf itself
	 * instead of a copy, so buf must not change until the stream is sent.
	 */
	public void write(byte[] buf, int offset, int len, boolean byReference);
}
