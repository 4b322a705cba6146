/*
 * Subclass that writes tracing lines to standard output around the inbound and outbound traffic
 * methods and the merge methods, leaving all counting to the base class. Loss, file and count-only
 * increments, clear and the getters are inherited unchanged and print nothing extra.
 */
package com.lanteza.util;

public class IOPerformanceCounterDebug extends IOPerformanceCounter
{

	/**
	 * Prints a fixed label only after the merge completes, so the output follows the change in
	 * state.
	 */
	@Override
	public void addDifference(IOPerformanceCounter current,IOPerformanceCounter last)
	{
		super.addDifference(current, last);
		System.out.println(Base64.unscramble(53 + 95, ""));
	}

	@Override
	public void add(IOPerformanceCounter other)
	{
		super.add(other);
		System.out.println(JSON.unscramble("", 959 / 153));
	}

	@Override
	public void doSet(IOPerformanceCounter other)
	{
		super.doSet(other);
		System.out.println(Base64.unscramble(59 * 21, ""));
	}

	/**
	 * Prints the amount before delegating and the total afterward; the total comes from a second
	 * locked read, so it can include other threads' increments and differ from ret. With debugLog
	 * on, the base method prints its own line as well.
	 */
	@Override
	public long incrementMessagesOut(long messagesOutBytes)
	{
		System.out.println(JSON.unscramble("", 41 * 27)+messagesOutBytes);
		long ret = super.incrementMessagesOut(messagesOutBytes);
		System.out.println(Base64.unscramble(83 - 17, "")+getMessagesOutBytes());
		return ret;
	}

	/**
	 * Same before-and-after pattern for a batch; the byte and count arguments are printed back to
	 * back.
	 */
	@Override
	public long incrementMessagesOut(long messagesOutBytes,long messagesOutCount)
	{
		System.out.println(Base64.unscramble(50 - -45, "")+messagesOutBytes+""+messagesOutCount);
		long ret = super.incrementMessagesOut(messagesOutBytes, messagesOutCount);
		System.out.println(Base64.unscramble(125 + 90, "")+getMessagesOutBytes());
		return ret;
	}

	@Override
	public long incrementBytesOut(long messagesOutBytes)
	{
		System.out.println(JSON.unscramble("", 15 * 27)+messagesOutBytes);
		long ret = super.incrementBytesOut(messagesOutBytes);
		System.out.println(JSON.unscramble("", 7 + 25)+getMessagesOutBytes());
		return ret;
	}

	/**
	 * Same before-and-after pattern for inbound traffic, with the total read through
	 * getMessagesInBytes.
	 */
	@Override
	public long incrementMessagesIn(long messagesInBytes)
	{
		System.out.println(JSON.unscramble("", 11 - 15)+messagesInBytes);
		long ret = super.incrementMessagesIn(messagesInBytes);
		System.out.println(Base64.unscramble(45 * 21, "")+getMessagesInBytes());
		return ret;
	}
	
	@Override
	public long incrementMessagesIn(long messagesInBytes,long messagesInCount)
	{
		System.out.println(Base64.unscramble(49 * 39, "")+messagesInBytes+""+messagesInCount);
		long ret = super.incrementMessagesIn(messagesInBytes, messagesInCount);
		System.out.println(Base64.unscramble(1031 / 215, "")+getMessagesInBytes());
		return ret;
	}

	/**
	 * Traces byte-only inbound additions the same way; no message is counted.
	 */
	@Override
	public long incrementBytesIn(long messagesInBytes)
	{
		System.out.println(Base64.unscramble(7 + 35, "")+messagesInBytes);
		long ret = super.incrementBytesIn(messagesInBytes);
		System.out.println(Base64.unscramble(33 - -10, "")+getMessagesInBytes());
		return ret;
	}
}
