package com.lanteza.wms.stream.publish;

/** A source a Stream publishes from (a file, a live stream): each call of play sends what is due to the publisher. */
public interface IPublishingProvider
{
	/** Sends what is due; false when the source has ended. */
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int flags);
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long startTime);
	public void close();
}
