package com.lanteza.wms.dvr;

/**
 * Maps packet times to DVR times from one anchor: the DVR time a given packet time was mapped to.
 */
public class DvrTimeMapper
{
	private long nextDvrTime = 0;
	private long dvrTime = -1;
	private long packetTime = -1;
	private boolean mapped = false;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.mapped = true;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * @return the DVR time of the given packet time, or -1 while no mapping is set
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		if (!mapped)
			return -1;
		return dvrTime + (packetTime - this.packetTime);
	}

	@Override
	public String toString()
	{
		return "timeMapper{dvr:" + dvrTime + " packet:" + packetTime + " next:" + nextDvrTime + "}";
	}
}
