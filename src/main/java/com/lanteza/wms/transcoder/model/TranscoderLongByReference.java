package com.lanteza.wms.transcoder.model;

/** A long the native library writes back. */
public class TranscoderLongByReference
{
	public long value = 0;
}
