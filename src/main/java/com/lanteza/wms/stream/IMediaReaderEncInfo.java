/*
 * Declares a reader that can report how its media is encrypted.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
}
