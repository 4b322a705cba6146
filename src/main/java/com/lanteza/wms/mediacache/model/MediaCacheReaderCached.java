/*
 * Serves byte-range reads of a media item block by block, drawing on a local cache file, blocks
 * that other readers are still fetching, and the item's source. For each block that overlaps the
 * requested range, read takes the item's sync write lock and picks one of four cases. It can wait
 * for an in-flight fetch, read the cache file, reserve room with the pending-write tracker and
 * fetch the whole block itself, or read straight from the source when no reservation is granted. A
 * block fetched here is published to waiting readers through its pending-write pointer and then
 * submitted to the cache for writing. The file handle is opened lazily under lock, and close marks
 * the reader so a later cache read closes the handle it reopened.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
	/**
	 * Item length captured by open; read clips requests against this field, so open must run
	 * before read.
	 */
	protected long length = 0;
	/**
	 * Handle on the cache file, opened lazily; every open and close adjusts
	 * MediaCache.openFileCount and runs under lock.
	 */
	protected RandomAccessFile filePtr = null;
	// -1 so that the first read never matches a previous read-ahead block id
	protected long lastReadAheadBlockId = -1;
	/**
	 * Set by close; a cache-hit read that reopened the file closes it again while this is true.
	 */
	protected boolean isClose = false;

	/**
	 * Monitor guarding filePtr and isClose; Java monitors are reentrant, so ensureOpen and
	 * closeFile can run inside callers that already hold it.
	 */
	protected Object lock = new Object();

	public MediaCacheReaderCached()
	{
	}

	@Override
	public void open()
	{
		this.length = mediaCacheItem.length();
		this.openFile(mediaCacheItem.getMediaFile());
	}

	/**
	 * Replaces any current handle: the old one is closed and counted down first, and a null file
	 * leaves filePtr null. Failures are logged and leave filePtr null instead of throwing.
	 */
	private final void openFile(File fileName)
	{
		synchronized (lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 111 - 10)+mediaCacheItem.getMediaName()+Base64.lastIndexOf(-11-(-32), ""), e);
				}

				filePtr = null;
			}

			try
			{
				if (fileName != null)
				{
					filePtr = new WowzaRandomAccessFile(fileName, "");
					MediaCache.openFileCount.incrementAndGet();

				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-37 - (-1), "")+mediaCacheItem.getMediaName()+JSON.indexOf("", 633 / 192), ex);
			}
		}
	}

	/**
	 * Opens the file only when no handle is held and reports whether one is available afterwards;
	 * the cache-hit read skips the file when this is false.
	 */
	private final boolean ensureOpen(File fileName)
	{
		synchronized (lock)
		{
			if (filePtr == null)
				openFile(fileName);
			return filePtr != null;
		}
	}

	private final void closeFile()
	{
		synchronized (lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 64 + 68), e);
				}
			}

			filePtr = null;
		}
	}

	@Override
	public void close()
	{
		synchronized (lock)
		{
			closeFile();
			isClose = true;
		}
	}

	/**
	 * Returns the item's current length, which can differ from the length field captured at open.
	 */
	@Override
	public long length()
	{
		return mediaCacheItem.length();
	}

	@Override
	public long lastModified()
	{
		return mediaCacheItem.lastModified();
	}

	/**
	 * Returns the number of bytes copied into b at off and advances pos by that count. The count
	 * falls short of len when the range is clipped at the item end or a block read is incomplete,
	 * because the block loop stops at the first such block.
	 */
	@Override
	public int read(byte[] b, int off, int len)
	{
		int totalLen = 0;
		int requestedLen = len;

		// Clip to the item end: with length 1000, pos 900 and len 200, len becomes 100. At or past
		// the end the call returns 0 without moving pos.
		if (pos + len > length)
			len = (int) (length - pos);
		if (len <= 0)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 891 / 203));
			return 0;
		}

		IMediaCacheSource mc = mediaCacheItem.getMediaCacheSource();
		MediaCache mediaCache = mc.getMediaCache();

		MediaCachePerformanceCounter mediaCacheCounter = mediaCache.getPerformanceCount();
		MediaCachePerformanceCounter mediaSourceCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

		File mediaFile = mediaCacheItem.getMediaFile();

		// Without a cache file the whole request goes straight to the source in the else branch,
		// with no blocks, pending writes or read-ahead.
		if (mediaFile != null)
		{
			MediaCacheBlockPtr blockPtr = mediaCacheItem.getBlockPtr(pos, len);
			long blockId = blockPtr.getBlockId();
			long blockCnt = blockPtr.getBlockCount();

			for (int i = 0; i < blockCnt; i++)
			{
				long blockSize = blockPtr.getBlockSize();

				long u_blockId = blockId + i;
				// Example with 262144-byte blocks, pos 250000 and len 20000, if getBlockPtr gives
				// block 0 and count 2: block 0 copies 12144 bytes from 250000 into b[off], then
				// block 1 copies the remaining 7856 from 262144 into b[off + 12144].
				long u_blockStartPos = u_blockId * blockSize;
				long b_bufferStartPos = u_blockStartPos;

				if (b_bufferStartPos < pos)
					b_bufferStartPos = pos;

				long b_bufferLen = len - (b_bufferStartPos - pos);
				if (b_bufferLen > blockSize - (b_bufferStartPos - u_blockStartPos))
				{
					b_bufferLen = blockSize - (b_bufferStartPos - u_blockStartPos);
				}

				// Full block extent, clipped so the item's last block is shorter; this is the size
				// reserved and fetched when the whole block is read.
				long u_blockEndPos = u_blockStartPos + blockSize;
				if (u_blockEndPos > length)
					u_blockEndPos = length;

				MediaCacheBlockPtr pendingWrites = null;
				boolean isBlockInCache = false;
				boolean isSuccess = false;
				MediaCacheBlockPtr newPendingWriteBlockPtr = null;
				MediaCachePendingRequestTracker pendingWriteRequestTracker = null;

				WMSReadWriteLock syncLock = mediaCacheItem.getSyncLock();
				// Checking pending writes and the cache, and registering a new pending write,
				// happen under one write lock, so two readers of the same missing block cannot
				// both register a fetch; the second sees the first one's entry.
				syncLock.writeLock().lock();
				try
				{
					pendingWrites = mediaCacheItem.getPendingWrites(u_blockId);
					if (pendingWrites == null)
					{
						isBlockInCache = mediaCacheItem.isBlockInCache(u_blockId); 
						if (!isBlockInCache)
						{
							pendingWriteRequestTracker = mediaCache.getPendingWriteRequestTracker();
							// The reservation can be refused, in which case no pending entry is
							// made and the block is read directly from the source without caching.
							isSuccess = pendingWriteRequestTracker.incPendingRequestSizeIfOK(u_blockEndPos - u_blockStartPos);

							if (isSuccess)
							{
								newPendingWriteBlockPtr = new MediaCacheBlockPtr();
								newPendingWriteBlockPtr.blockId = u_blockId;
								newPendingWriteBlockPtr.blockSize = blockSize;
								newPendingWriteBlockPtr.blockCount = 1;
								newPendingWriteBlockPtr.bufferOffset = 0;
								newPendingWriteBlockPtr.bufferLen = u_blockEndPos - u_blockStartPos;
								// read result: 0 = pending, 1 = read ok, 2 = read failed
								newPendingWriteBlockPtr.readResult = 0;
								newPendingWriteBlockPtr.setPendingRequestTracker(pendingWriteRequestTracker);

								mediaCacheItem.addPendingWrites(newPendingWriteBlockPtr);
								mediaCacheItem.incPendingWriteCount();
							}

						}
					}
				}
				catch (Exception e)
				{
					// The failure is logged with its top stack frame; finally still releases the
					// lock, and the branch chosen below depends only on what was set before the
					// exception.
					String msg = Base64.lastIndexOf(480 / 122, "");
					 if (e != null)
					 {
						 StackTraceElement[] trace = e.getStackTrace();
						 String location = msg;
	
						 if (trace != null && trace.length > 0)
						 {
							 location = trace[0].getClassName()
									 + ""
									 + trace[0].getMethodName()
									 + ""
									 + trace[0].getFileName()
									 + ""
									 + trace[0].getLineNumber()
									 + "";
						 }
	
						 msg = e.toString() + Base64.lastIndexOf(43 * 13, "") + location + "";
					 }
					 WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(11 * 41, "")
							 + msg
							 + JSON.indexOf("", -12 + 50)
							 , e);
				}
				finally
				{
					syncLock.writeLock().unlock();
				}

				boolean readOk = false;

				// Another reader is fetching this block, so wait for its result and copy the
				// requested slice out of its buffer.
				if (pendingWrites != null)
				{
					mediaCacheCounter.incHitPendingWrites(b_bufferLen);
					mediaSourceCounter.incHitPendingWrites(b_bufferLen);
					mediaCacheCounter.incReadCache(b_bufferLen);
					mediaSourceCounter.incReadCache(b_bufferLen);
					byte buffer[] = null;
					long bufOff = 0;

					while (true)
					{
						synchronized (pendingWrites)
						{
							// Waits at most 1 ms per pass, so the loop rechecks even without
							// notifyAll; it leaves only once the result is 1 or 2.
							if (pendingWrites.getReadResult() == 0) // wait until we have the read result
							{
								try
								{
									pendingWrites.wait(1);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(53*15,""), e);
								}
							}
						}
						synchronized (pendingWrites)
						{
							int readRslt = pendingWrites.getReadResult();
							if (readRslt == 0)
								continue;

							if (readRslt == 1)
							{
								buffer = pendingWrites.getBuffer();
								bufOff = pendingWrites.getBufferOffset();
							}
						}

						// A failed fetch (result 2) leaves buffer null, so readOk stays false and
						// the block loop stops.
						if (buffer != null)
						{
							readOk = true;
							System.arraycopy(buffer, (int) (bufOff + b_bufferStartPos - u_blockStartPos), b, (int) (off + b_bufferStartPos - pos), (int) b_bufferLen);
							totalLen += b_bufferLen;
						}
						break;
					}
				}
				else if (isBlockInCache)
				{
					mediaCacheCounter.incHitStore(b_bufferLen);
					mediaSourceCounter.incHitStore(b_bufferLen);
					mediaCacheCounter.incReadCache(b_bufferLen);
					mediaSourceCounter.incReadCache(b_bufferLen);
					int len_read = 0;
					int len_to_read = (int) b_bufferLen;

					// Seek and read stay under lock so another read on this reader cannot move the
					// shared file position between them.
					synchronized (lock)
					{
						if (ensureOpen(mediaFile))
						{
							try
							{
								filePtr.seek(b_bufferStartPos);
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.indexOf("",17*55)+mediaCacheItem.getMediaName()+""+filePtr+""+b+JSON.indexOf("", 589 / 152), ex);
							}

							// Keeps reading until the slice is full; a zero, negative or failed
							// read ends the loop with a short count, which leaves readOk false.
							while (true)
							{
								int len_read1 = 0;
								try
								{
									len_read1 = filePtr.read(b, (int) (off + b_bufferStartPos - pos + len_read), len_to_read);
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1443 / 220, "")+mediaCacheItem.getMediaName()+""+filePtr+""+b+JSON.indexOf("", 41 * 23), ex);
								}
								if (len_read1 > 0)
								{
									len_read += len_read1;
									len_to_read -= len_read1;
									if (len_to_read > 0)
										continue;
								}
								
								// If close already ran, ensureOpen has just reopened the file, so
								// it is closed again after this read.
								if (isClose)
									closeFile();
								
								break;
							}
							
						}
					}
					totalLen += len_read;
					if (len_read == b_bufferLen)
						readOk = true;
				}
				else if (newPendingWriteBlockPtr != null)
				{
					boolean fileSubmitted = false;

					try
					{
						mediaCacheCounter.incMissNotInCache(b_bufferLen);
						mediaSourceCounter.incMissNotInCache(b_bufferLen);
						mediaCacheCounter.incReadSource(u_blockEndPos - u_blockStartPos);
						mediaSourceCounter.incReadSource(u_blockEndPos - u_blockStartPos);

					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(43 * 21, ""), ex);
					}

					MediaCacheReadResult rslt = null;
					int b_len = 0;
					isSuccess = false;

					try
					{
						// Fetches the whole block rather than just the slice, so the cache write
						// gets complete data; success requires exactly the full block length back.
						rslt = mediaCacheItem.read(new MediaCacheReadContext(this), u_blockStartPos, (int) (u_blockEndPos - u_blockStartPos));
						b_len = (int) rslt.len;
						isSuccess = (b_len == (u_blockEndPos - u_blockStartPos));
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-54-29, ""), ex);
					}

					if (isSuccess)
					{
						try
						{
							System.arraycopy(rslt.buffer, (int) (rslt.offset + b_bufferStartPos - u_blockStartPos), b, (int) (off + b_bufferStartPos - pos),
									(int) b_bufferLen);
							totalLen += b_bufferLen;
							readOk = true;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 11 + 48), e);
						}
					}

					try
					{
						// The result is published under the pointer's monitor, and notifyAll wakes
						// readers waiting in the pending-write branch. It must happen on failure
						// too, or those readers would keep looping on result 0.
						synchronized (newPendingWriteBlockPtr)
						{
							if (isSuccess)
							{
								newPendingWriteBlockPtr.buffer = rslt.buffer;
								newPendingWriteBlockPtr.bufferOffset = rslt.offset;
								newPendingWriteBlockPtr.readResult = 1;
							}
							else
							{
								newPendingWriteBlockPtr.readResult = 2;
							}
							newPendingWriteBlockPtr.notifyAll();
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(12 + 26, ""), e);
					}

					// Only a submitted block keeps its pending entry and reservation here; every
					// other outcome releases both below.
					if (isSuccess)
					{
						try
						{
							mediaCache.submitWrite(mediaCacheItem, newPendingWriteBlockPtr);
							fileSubmitted = true;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -24 - (-38)), e);
						}
					}

					// Undo the reservation and remove the pending entry under the sync lock, so
					// later reads of this block fetch it again instead of finding a finished
					// entry.
					if (!fileSubmitted)
					{
						try
						{
							pendingWriteRequestTracker = newPendingWriteBlockPtr.getPendingRequestTracker();

							if (pendingWriteRequestTracker != null)
							{
								pendingWriteRequestTracker.decPendingRequestSize(newPendingWriteBlockPtr.getBufferLen());							
							}

							WMSReadWriteLock syncLock1 = mediaCacheItem.getSyncLock();
							syncLock1.writeLock().lock();
							try
							{
								mediaCacheItem.decPendingWriteCount();
								mediaCacheItem.removePendingWrites(u_blockId);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 45 * 37), e);
							}
							finally
							{
								syncLock1.writeLock().unlock();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(39 * 63, ""), e);
						}
					}

				}
				else
				{
					// No reservation was granted: read just the requested slice from the source
					// straight into b, leaving the block uncached.
					mediaCacheCounter.incMissWriteFull(b_bufferLen);
					mediaSourceCounter.incMissWriteFull(b_bufferLen);
					mediaCacheCounter.incReadSource(b_bufferLen);
					mediaSourceCounter.incReadSource(b_bufferLen);

					long len_read = mediaCacheItem.read(new MediaCacheReadContext(this), b_bufferStartPos, b, off + (int) (b_bufferStartPos - pos), (int) b_bufferLen);

					totalLen += len_read;

					if (len_read == b_bufferLen)
						readOk = true;
				}

				if (!readOk)
					break;
			}

			// Read-ahead uses the position after the bytes actually read and fires at most once in
			// a row per block id, because lastReadAheadBlockId records the block it last triggered
			// for.
			if (mc.isReadAhead())
			{
				long rast_pos = pos + totalLen;
				long next_blockId = mediaCacheItem.posToBlock(rast_pos);
				if (next_blockId != lastReadAheadBlockId)
				{
					int threshold = mc.getReadAheadThreshold();
					if (mediaCacheItem.isReadAheadTrigger(rast_pos, threshold))
					{
						lastReadAheadBlockId = next_blockId;
						mediaCacheItem.tiggerReadAhead(rast_pos);
					}
				}
			}

		}
		else
		{
			mediaCacheCounter.incMissStoreFull(len);
			mediaSourceCounter.incMissStoreFull(len);
			mediaCacheCounter.incReadSource(len);
			mediaSourceCounter.incReadSource(len);

			long len_read = mediaCacheItem.read(new MediaCacheReadContext(this), pos, b, off, len);
			totalLen += len_read;
		}

		pos += totalLen;
		if (totalLen != requestedLen)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(685 / 119, "") + totalLen + ""  + requestedLen);

		return totalLen;
	}

}
