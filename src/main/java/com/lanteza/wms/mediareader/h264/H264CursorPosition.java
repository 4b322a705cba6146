package com.lanteza.wms.mediareader.h264;

/**
 * Where an H264Cursor stands: each track's sample and whether it has run past its end.
 */
public class H264CursorPosition
{
	long audioSample = -1;
	long videoSample = -1;
	long dataSample = -1;
	boolean audioAtEnd = false;
	boolean videoAtEnd = false;
	boolean dataAtEnd = false;
	int direction = 1;
}
