package com.lanteza.wms.parsers.atom;

// One sample of a track fragment run; a field the run doesn't carry is 0
public class TrunDataRecord
{
	public long duration = 0;
	public int size = 0;
	public int flags = 0;
	public long ctts = 0;

	@Override
	public String toString()
	{
		return "{duration:" + duration + " size:" + size + " flags:" + Integer.toHexString(flags) + " ctts:" + ctts + "}";
	}
}
