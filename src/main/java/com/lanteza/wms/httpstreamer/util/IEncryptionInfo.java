package com.lanteza.wms.httpstreamer.util;

/** Something that holds the content key a stream is encrypted with. */
public interface IEncryptionInfo
{
	public byte[] getEncKeyBytes();
}
