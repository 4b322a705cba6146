package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The read/write lock type the server's shared structures are guarded with.
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
