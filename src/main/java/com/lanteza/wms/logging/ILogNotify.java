package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Told of each log event, with the fields of the access log.
 */
public interface ILogNotify
{
	public void onLog(Level level, String category, IMediaStream stream, String event, String status, int statusCode, String comment);
}
