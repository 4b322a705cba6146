/*
 * Holds mutable fast play settings that media readers receive as they write packets; the defaults
 * are normal speed, forward, from timecode 0.
 */
package com.lanteza.wms.stream;

/** Fast play (trick play) state: speed multiplier, direction (1 forward, -1 back) and the timecode it starts at. */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	/**
	 * Per the class comment, 1 means forward and -1 back; the setter does not check the value.
	 */
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings()
	{
	}

	/**
	 * Both start timecodes stay 0 here.
	 */
	public FastPlaySettings(double multiplier, int direction)
	{
		this.multiplier = multiplier;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public void setMultiplier(double multiplier)
	{
		this.multiplier = multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
