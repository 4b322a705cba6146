package com.lanteza.wms.mediareader.h264.atom;

/**
 * An entry of an edit list (elst): trackDuration in the movie's timescale, mediaTime in the media's
 * timescale (-1 for an empty edit), mediaRate as a number.
 */
public class QTEditListEntry
{
	public long trackDuration = 0;
	public long mediaTime = 0;
	public double mediaRate = 1.0;
}
