/*
 * Keeps running totals of inbound, outbound and lost traffic (message counts and byte sums, plus
 * separate file byte totals for in and out) and derives per-second rates from them. Each group has
 * its own lock object, so in, out and loss updates never block each other, and every increment,
 * getter, merge and rate read takes the lock of the group it touches. Rates come from eight slots,
 * each pairing a window start snapshot with an optional pending snapshot, and the slots move
 * forward only when a rate getter is called. clone copies each group under that group's lock, so a
 * copy is consistent within a group but not across groups, while add, doSet and addDifference
 * merge another counter into this one.
 */
package com.lanteza.util;

public class IOPerformanceCounter
{
	/**
	 * When true, the byte increment methods that contain a print statement write the amount and
	 * the projected total to standard output before updating; the total printed is read outside
	 * the lock.
	 */
	private boolean debugLog = false;
	
	/** The messages in count. */
	private long messagesInCount = 0;

	/** The messages out count. */
	private long messagesOutCount = 0;

	/** The messages loss count. */
	private long messagesLossCount = 0;

	/** The messages in bytes. */
	private long messagesInBytes = 0;
	/**
	 * File byte total kept apart from messagesInBytes and guarded by inLock; besides the merge
	 * methods and clear, only incrementFileIn changes it.
	 */
	private long fileInBytes = 0;

	/** The messages out bytes. */
	private long messagesOutBytes = 0;
	/**
	 * File byte total kept apart from messagesOutBytes and guarded by outLock; besides the merge
	 * methods and clear, only incrementFileOut changes it.
	 */
	private long fileOutBytes = 0;
	
	/** The messages loss bytes. */
	private long messagesLossBytes = 0;

	/**
	 * Guards messagesInCount, messagesInBytes, fileInBytes and rate slots 0, 3 and 6.
	 */
	private Object inLock = new Object();
	/**
	 * Guards messagesOutCount, messagesOutBytes, fileOutBytes and rate slots 1, 4 and 7.
	 */
	private Object outLock = new Object();
	/**
	 * Guards messagesLossCount, messagesLossBytes and rate slots 2 and 5.
	 */
	private Object lossLock = new Object();
	
	/**
	 * Window length in milliseconds: a pending snapshot is taken once the window start is older
	 * than this, and it is promoted once it is itself older than this, so with frequent reads a
	 * rate covers roughly two to four seconds of history.
	 */
	private long rateWindowMillis = 2000;
	/**
	 * Slot layout used by the rate getters: 0 in count, 1 out count, 2 loss count, 3 in bytes, 4
	 * out bytes, 5 loss bytes, 6 file in bytes, 7 file out bytes; this array holds the counter
	 * value at each window start.
	 */
	private long[] windowStartValues = new long[8];
	/**
	 * Counter value captured for the next window start; meaningful only while the matching
	 * pendingTimes entry is not -1.
	 */
	private long[] pendingValues = new long[8];
	/**
	 * Time in milliseconds at which the matching windowStartValues entry was captured.
	 */
	private long[] windowStartTimes = new long[8];
	/**
	 * -1 marks a slot with no pending snapshot.
	 */
	private long[] pendingTimes = new long[8];
	

	public IOPerformanceCounter()
	{
		// Every window starts at construction time with value 0, matching the counters' initial
		// zeros, and no slot starts with a pending snapshot.
		long now = System.currentTimeMillis();
		for (int i = 0; i < 8; i++)
		{
			windowStartValues[i] = 0;
			pendingValues[i] = 0;
			windowStartTimes[i] = now;
			pendingTimes[i] = -1;
		}
	}
	
	/**
	 * Copies all four rate fields of one slot into clone; callers hold the lock of that slot's
	 * group.
	 */
	private final void copySlot(int slot, IOPerformanceCounter clone)
	{
		clone.windowStartValues[slot] = this.windowStartValues[slot];
		clone.pendingValues[slot] = this.pendingValues[slot];
		clone.windowStartTimes[slot] = this.windowStartTimes[slot];
		clone.pendingTimes[slot] = this.pendingTimes[slot];
	}

	/**
	 * Builds a fresh counter and copies each group's totals, with its message count and byte rate
	 * slots, while holding only that group's lock.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		IOPerformanceCounter clone = new IOPerformanceCounter();

		synchronized (inLock)
		{
			clone.messagesInCount = this.messagesInCount;
			clone.messagesInBytes = this.messagesInBytes;
			clone.fileInBytes = this.fileInBytes;
			copySlot(0, clone);
			copySlot(3, clone);
		}

		synchronized (outLock)
		{
			clone.messagesOutCount = this.messagesOutCount;
			clone.messagesOutBytes = this.messagesOutBytes;
			clone.fileOutBytes = this.fileOutBytes;
			copySlot(1, clone);
			copySlot(4, clone);
		}

		synchronized (lossLock)
		{
			clone.messagesLossCount = this.messagesLossCount;
			clone.messagesLossBytes = this.messagesLossBytes;
			copySlot(2, clone);
			copySlot(5, clone);
		}

		return clone;
	}

	/**
	 * Adds current minus last to every total, so repeated calls with successive snapshots of
	 * another counter add only its growth since the previous snapshot; a null last adds current in
	 * full. Example: last holds 10 messages in and current holds 15, so messagesInCount grows by
	 * 5. Only this object's locks are taken, and the fields of current and last are read directly.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		synchronized (inLock)
		{
			messagesInCount += current.messagesInCount - (last == null ? 0 : last.messagesInCount);
			messagesInBytes += current.messagesInBytes - (last == null ? 0 : last.messagesInBytes);
			fileInBytes += current.fileInBytes - (last == null ? 0 : last.fileInBytes);
		}

		synchronized (outLock)
		{
			messagesOutCount += current.messagesOutCount - (last == null ? 0 : last.messagesOutCount);
			messagesOutBytes += current.messagesOutBytes - (last == null ? 0 : last.messagesOutBytes);
			fileOutBytes += current.fileOutBytes - (last == null ? 0 : last.fileOutBytes);
		}
		
		synchronized (lossLock)
		{
			messagesLossCount += current.messagesLossCount - (last == null ? 0 : last.messagesLossCount);
			messagesLossBytes += current.messagesLossBytes - (last == null ? 0 : last.messagesLossBytes);
		}
	}
	
	/**
	 * Zeroes all eight totals group by group; the rate slots are not touched.
	 */
	@NoMBean
	public void clear()
	{
		synchronized (inLock)
		{
			messagesInCount = 0;
			messagesInBytes = 0;
			fileInBytes = 0;
		}
		
		synchronized (outLock)
		{
			messagesOutCount = 0;
			messagesOutBytes = 0;
			fileOutBytes = 0;
		}
		
		synchronized (lossLock)
		{
			messagesLossCount = 0;
			messagesLossBytes = 0;
		}

	}

	/**
	 * Reads other's totals through its getters, so each value is taken under other's lock while
	 * this object's matching lock is held, nesting the two objects' locks in that order.
	 */
	@NoMBean
	public void add(IOPerformanceCounter other)
	{
		synchronized (inLock)
		{
			messagesInCount += other.getMessagesInCount();
			messagesInBytes += other.getMessagesInBytes();
			fileInBytes += other.getFileInBytes();
		}
		synchronized (outLock)
		{
			messagesOutCount += other.getMessagesOutCount();
			messagesOutBytes += other.getMessagesOutBytes();
			fileOutBytes += other.getFileOutBytes();
		}

		synchronized (lossLock)
		{
			messagesLossCount += other.getMessagesLossCount();
			messagesLossBytes += other.getMessagesLossBytes();
		}
	}

	/**
	 * Overwrites this counter's totals with other's, group by group through other's getters; the
	 * rate slots keep their own history.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter other)
	{
		synchronized (inLock)
		{
			messagesInCount = other.getMessagesInCount();
			messagesInBytes = other.getMessagesInBytes();
			fileInBytes = other.getFileInBytes();
		}
		synchronized (outLock)
		{
			messagesOutCount = other.getMessagesOutCount();
			messagesOutBytes = other.getMessagesOutBytes();
			fileOutBytes = other.getFileOutBytes();
		}

		synchronized (lossLock)
		{
			messagesLossCount = other.getMessagesLossCount();
			messagesLossBytes = other.getMessagesLossBytes();
		}
	}

	/**
	 * Counts one message of the given size and returns the new byte total, not the count. Example:
	 * with 3 messages and 500 bytes, a call with 200 leaves 4 messages and returns 700.
	 */
	@NoMBean
	public long incrementMessagesIn(long messagesInBytes)
	{
		if(debugLog)
			System.out.println(JSON.unscramble("", 41 * 57)+messagesInBytes+""+(this.messagesInBytes+messagesInBytes));
		long ret = 0;
		synchronized (inLock)
		{
			this.messagesInCount += 1;
			this.messagesInBytes += messagesInBytes;
			ret = this.messagesInBytes;
		}
		return ret;
	}

	/**
	 * Adds to the file byte total only, leaving the message count and message bytes unchanged, and
	 * returns the new file total.
	 */
	@NoMBean
	public long incrementFileIn(long messagesInBytes)
	{
		long ret = 0;
		synchronized (inLock)
		{
			this.fileInBytes += messagesInBytes;
			ret = this.fileInBytes;
		}
		return ret;
	}

	/**
	 * Adds a batch, bytes first and then count: messagesInCount grows by the count argument and
	 * messagesInBytes by the byte argument; returns the new byte total.
	 */
	@NoMBean
	public long incrementMessagesIn(long messagesInBytes, long messagesInCount)
	{
		if(debugLog)
			System.out.println(JSON.unscramble("", 454 / 76)+messagesInBytes+""+(this.messagesInBytes+messagesInBytes));
		long ret = 0;
		synchronized (inLock)
		{
			this.messagesInCount += messagesInCount;
			this.messagesInBytes += messagesInBytes;
			ret = this.messagesInBytes;
		}
		return ret;
	}
	
	/**
	 * Adds bytes without counting a message and returns the new byte total.
	 */
	@NoMBean
	public long incrementBytesIn(long messagesInBytes)
	{
		if(debugLog)
			System.out.println(JSON.unscramble("", 126 - 108)+messagesInBytes+""+(this.messagesInBytes+messagesInBytes));
		long ret = 0;
		synchronized (inLock)
		{
			this.messagesInBytes += messagesInBytes;
			ret = this.messagesInBytes;
		}
		return ret;
	}

	/**
	 * Increments the messages in count.
	 * 
	 * @return the messages in count
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		long ret = 0;
		synchronized (inLock)
		{
			this.messagesInCount += 1;
			ret = this.messagesInCount;
		}
		return ret;
	}

	/**
	 * Increments the messages out count and adds to the messages out bytes.
	 * 
	 * @return the messages out bytes
	 */
	@NoMBean
	public long incrementMessagesOut(long messagesOutBytes)
	{
		if(debugLog)
			System.out.println(JSON.unscramble("", -80 + 117)+messagesOutBytes+""+(this.messagesOutBytes+messagesOutBytes));
		long ret = 0;
		synchronized (outLock)
		{
			this.messagesOutCount += 1;
			this.messagesOutBytes += messagesOutBytes;
			ret = this.messagesOutBytes;
		}
		return ret;
	}

	/**
	 * Adds to the outbound file total only under outLock and returns the new file total.
	 */
	@NoMBean
	public long incrementFileOut(long messagesOutBytes)
	{
		long ret = 0;
		synchronized (outLock)
		{
			this.fileOutBytes += messagesOutBytes;
			ret = this.fileOutBytes;
		}
		return ret;
	}

	/**
	 * Counts one lost message of the given size and returns the new lost byte total.
	 */
	@NoMBean
	public long incrementMessagesLoss(long messagesLossBytes)
	{
		long ret = 0;
		synchronized (lossLock)
		{
			this.messagesLossCount += 1;
			this.messagesLossBytes += messagesLossBytes;
			ret = this.messagesLossBytes;
		}
		return ret;
	}
	
	/**
	 * Batch form for outbound traffic, bytes first and then count; returns the new byte total.
	 */
	@NoMBean
	public long incrementMessagesOut(long messagesOutBytes, long messagesOutCount)
	{
		if(debugLog)
			System.out.println(Base64.unscramble(-30 - -8, "")+messagesOutBytes+""+(this.messagesOutBytes+messagesOutBytes));
		long ret = 0;
		synchronized (outLock)
		{
			this.messagesOutCount += messagesOutCount;
			this.messagesOutBytes += messagesOutBytes;
			ret = this.messagesOutBytes;
		}
		return ret;
	}
	
	/**
	 * Batch form for lost traffic, bytes first and then count; returns the new lost byte total.
	 */
	@NoMBean
	public long incrementMessagesLoss(long messagesLossBytes, long messagesLossCount)
	{
		long ret = 0;
		synchronized (lossLock)
		{
			this.messagesLossCount += messagesLossCount;
			this.messagesLossBytes += messagesLossBytes;
			ret = this.messagesLossBytes;
		}
		return ret;
	}

	/**
	 * Adds outbound bytes without counting a message and returns the new byte total.
	 */
	@NoMBean
	public long incrementBytesOut(long messagesOutBytes)
	{
		if(debugLog)
			System.out.println(JSON.unscramble("", 115 - 72)+messagesOutBytes+""+(this.messagesOutBytes+messagesOutBytes));
		long ret = 0;
		synchronized (outLock)
		{
			this.messagesOutBytes += messagesOutBytes;
			ret = this.messagesOutBytes;
		}
		return ret;
	}
	
	/**
	 * Adds lost bytes without counting a message and returns the new lost byte total.
	 */
	@NoMBean
	public long incrementBytesLoss(long messagesLossBytes)
	{
		long ret = 0;
		synchronized (lossLock)
		{
			this.messagesLossBytes += messagesLossBytes;
			ret = this.messagesLossBytes;
		}
		return ret;
	}
	
	/**
	 * Unlike the byte variants, this returns the new message count.
	 */
	@NoMBean
	public long incrementMessagesOut()
	{
		long ret = 0;
		synchronized (outLock)
		{
			this.messagesOutCount += 1;
			ret = this.messagesOutCount;
		}
		return ret;
	}

	/**
	 * Unlike the byte variants, this returns the new lost message count.
	 */
	@NoMBean
	public long incrementMessagesLoss()
	{
		long ret = 0;
		synchronized (lossLock)
		{
			this.messagesLossCount += 1;
			ret = this.messagesLossCount;
		}
		return ret;
	}
	
	/**
	 * Gets the messages in count.
	 * 
	 * @return the messages in count
	 */
	public long getMessagesInCount()
	{
		long ret = 0;
		synchronized (inLock)
		{
			ret = this.messagesInCount;
		}
		return ret;
	}

	/**
	 * Gets the messages out count.
	 * 
	 * @return the messages out count
	 */
	public long getMessagesOutCount()
	{
		long ret = 0;
		synchronized (outLock)
		{
			ret = this.messagesOutCount;
		}
		return ret;
	}

	/**
	 * Gets the messages loss count.
	 * 
	 * @return the messages loss count
	 */
	public long getMessagesLossCount()
	{
		long ret = 0;
		synchronized (lossLock)
		{
			ret = this.messagesLossCount;
		}
		return ret;
	}

	/**
	 * Gets the messages in bytes.
	 * 
	 * @return the messages in bytes
	 */
	public long getMessagesInBytes()
	{
		long ret = 0;
		synchronized (inLock)
		{
			ret = this.messagesInBytes;
		}
		return ret;
	}

	/**
	 * Read under inLock so the long value is seen whole and current across threads.
	 */
	public long getFileInBytes()
	{
		long ret = 0;
		synchronized (inLock)
		{
			ret = this.fileInBytes;
		}
		return ret;
	}


	/**
	 * Gets the messages out bytes.
	 * 
	 * @return the messages out bytes
	 */
	public long getMessagesOutBytes()
	{
		long ret = 0;
		synchronized (outLock)
		{
			ret = this.messagesOutBytes;
		}
		return ret;
	}

	@NoMBean
	public long getFileOutBytes()
	{
		long ret = 0;
		synchronized (outLock)
		{
			ret = this.fileOutBytes;
		}
		return ret;
	}
	
	/**
	 * Gets the messages loss bytes.
	 * 
	 * @return the messages loss bytes
	 */
	public long getMessagesLossBytes()
	{
		long ret = 0;
		synchronized (lossLock)
		{
			ret = this.messagesLossBytes;
		}
		return ret;
	}

	/**
	 * Returns the average increase per second of value since the slot's window start, then
	 * advances the window; it changes the slot arrays, so the caller must hold the lock of the
	 * slot's group.
	 */
	private final long updateRate(int slot, long value)
	{
		long rate = 0;
		long now = System.currentTimeMillis();

		if (windowStartTimes[slot] == -1L)
		{
			windowStartTimes[slot] = now;
			windowStartValues[slot] = value;
		}
		else
		{

			long elapsed = (now - windowStartTimes[slot]);
			// Guards against dividing by zero when two reads fall in the same millisecond; the
			// rate then stays 0.
			if (elapsed > 0)
			{
				// Example: a window start value of 100 at 0 ms and a value of 600 at 2500 ms give
				// round(1000 × 500 / 2500) = 200 per second.
				rate = Math.round(1000.0 * ((double) (value - windowStartValues[slot])) / elapsed);
			}

			// The window rolls in two steps, first recording a pending snapshot and later
			// promoting it, so after the first promotion the start is always more than
			// rateWindowMillis old and a rate never averages over a shorter span.
			if (pendingTimes[slot] == -1L)
			{
				if ((now - windowStartTimes[slot]) > rateWindowMillis)
				{
					pendingTimes[slot] = now;
					pendingValues[slot] = value;
				}
			}
			else if ((now - pendingTimes[slot]) > rateWindowMillis)
			{
				windowStartTimes[slot] = pendingTimes[slot];
				windowStartValues[slot] = pendingValues[slot];
				pendingTimes[slot] = -1L;
				// Clearing the pending snapshot lets the next window age before a new one is
				// taken.
				pendingValues[slot] = 0;
			}
		}
		
		return rate;
	}
	
	/**
	 * Count rates are whole units per second, since rounding happens inside updateRate.
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0;
		synchronized (inLock)
		{
			rate = updateRate(0, messagesInCount);
		}
		return rate;
	}

	public long getMessagesOutCountRate()
	{
		long rate = 0;
		synchronized (outLock)
		{
			rate = updateRate(1, messagesOutCount);
		}
		return rate;
	}

	public long getMessagesLossCountRate()
	{
		long rate = 0;
		synchronized (lossLock)
		{
			rate = updateRate(2, messagesLossCount);
		}
		return rate;
	}

	/**
	 * Returned as double, but the value is the rounded long from updateRate, so it has no
	 * fractional part.
	 */
	public double getMessagesInBytesRate()
	{
		double rate = 0;
		synchronized (inLock)
		{
			rate = updateRate(3, messagesInBytes);
		}
		return rate;
	}
	
	/**
	 * Uses slot 6 under inLock, the same lock that guards fileInBytes.
	 */
	public double getFileInBytesRate()
	{
		double rate = 0;
		synchronized (inLock)
		{
			rate = updateRate(6, fileInBytes);
		}
		return rate;
	}

	public double getMessagesOutBytesRate()
	{
		double rate = 0;
		synchronized (outLock)
		{
			rate = updateRate(4, messagesOutBytes);
		}
		return rate;
	}
	
	@NoMBean
	public double getFileOutBytesRate()
	{
		double rate = 0;
		synchronized (outLock)
		{
			rate = updateRate(7, fileOutBytes);
		}
		return rate;
	}

	public double getMessagesLossBytesRate()
	{
		double rate = 0;
		synchronized (lossLock)
		{
			rate = updateRate(5, messagesLossBytes);
		}
		return rate;
	}

	
	public void dummy()
	{
		
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
