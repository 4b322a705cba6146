package com.lanteza.wms.transcoder.model;

/** A log line of the native library (level 1 debug to 5 fatal; contextType and contextIndex name the encoder it is about, -1 none). */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
