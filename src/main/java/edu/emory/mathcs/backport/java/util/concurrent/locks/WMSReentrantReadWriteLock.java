package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * A reentrant read/write lock (see ReentrantReadWriteLock) as a WMSReadWriteLock.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
