/*
 * Tracks which fixed-size blocks of one media file are held in a local cache store, and fills that
 * store by reading blocks from the source and writing them to disk. init or applyStoreItem sets up
 * a bitmask: a 16-byte header holding block size and block count, then one bit per block.
 * Read-ahead and preload requests queue block ids, readAhead reads one block per call through a
 * reader, and saveBlock writes it to the store file and sets its mask bit. One read-write lock
 * guards the mask, queues and counters, while readerLock guards only the list of open readers.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Mask header length in bytes: bytes 0-7 hold blockSize and bytes 8-15 hold blockCount, both
	 * written and read with BufferUtils; block bits start after them.
	 */
	public static final int MASK_HEADERSIZE = 16;
	/**
	 * One bit per block, so block id b lives in mask byte 16 + b/8 at bit b%8.
	 */
	public static final int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Fixed 3 KB allowance added to the store size request to leave room for the item's
	 * properties.
	 */
	public static final int STORESIZE_PROPSEXTRA = 3 * 1024;

	protected IMediaCacheSource mediaCacheSource = null;
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Reference count changed by lock() and unlock(); these are separate from the read-write lock
	 * below.
	 */
	protected int lockCount = 0;
	/**
	 * Milliseconds of the last unlock() or releaseReader(); -1 means never, which getInfo counts
	 * as active.
	 */
	protected long lastRelease = -1;
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	protected Object readerLock = new Object();

	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();
	protected byte blockMask[] = null;
	protected long blockSize = 0;
	protected long blockCount = 0;

	/**
	 * Blocks read from the source but not yet written to the store, keyed by block id, so
	 * read-ahead does not fetch them twice.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();

	protected String localPath = null;
	protected boolean isLocal = false;

	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block for a sequential preload pass; -1 means no preload is running.
	 */
	protected long preloadBlock = -1;
	/**
	 * True from the moment a read-ahead task is submitted until readAhead finds nothing left, so
	 * at most one task is queued through startReadAhead.
	 */
	protected boolean isReadAheadRunning = false;
	protected boolean isOpen = true;
	protected long pendingWriteCount = 0;

	/**
	 * Time-to-live limits in milliseconds: 20 minutes and 1 minute. getInfo passes them on
	 * unchanged.
	 */
	protected long maxTimeToLive = 20 * 60 * 1000;
	protected long minTimeToLive = 1 * 60 * 1000;

	/**
	 * Lets init log a missing or empty media warning only once per item.
	 */
	protected boolean reportMissing = true;
	/**
	 * Both stay -1 until a subclass or caller sets them, and init treats a length of 0 or less as
	 * unusable.
	 */
	protected long length = -1;
	protected long lastModified = -1;

	protected boolean debugLog = false;
	protected long lastDebugLog = -1;

	public String getMediaName()
	{
		return mediaName;
	}

	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}

	public IMediaCacheSource getMediaCacheSource()
	{
		return mediaCacheSource;
	}

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
	{
		this.mediaCacheSource = mediaCacheSource;
	}

	/**
	 * The pending write counter is changed under the write lock here, but readAhead and saveBlock
	 * also decrement it directly on their own completion paths.
	 */
	public void incPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 15 - -51), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void decPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount--;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(25 - 15, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getPendingWriteCount()
	{
		long ret = 0;
		lock.readLock().lock();
		try
		{
			ret = pendingWriteCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(107 - 38, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Stored under the block id of the pointer, so a second pointer for the same block replaces
	 * the first.
	 */
	public void addPendingWrites(MediaCacheBlockPtr blockPtr)
	{
		lock.writeLock().lock();
		try
		{
			pendingWrites.put(new Long(blockPtr.getBlockId()), blockPtr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 43 * 45), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		MediaCacheBlockPtr blockPtr = null;
		lock.writeLock().lock();
		try
		{
			blockPtr = pendingWrites.remove(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 23 * 39), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return blockPtr;
	}

	public boolean isPendingWrites(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = pendingWrites.containsKey(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(15 - 29, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		MediaCacheBlockPtr blockPtr = null;
		lock.readLock().lock();
		try
		{
			blockPtr = pendingWrites.get(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(41 * 33, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return blockPtr;
	}

	/**
	 * Raises the reference count and returns the new value. Every call should be paired with
	 * unlock(), which also stamps lastRelease.
	 */
	public int lock()
	{
		int ref = 0;
		lock.writeLock().lock();
		try
		{
			lockCount++;
			ref = lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(452 / 80, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ref;
	}

	public int unlock()
	{
		int ref = 0;
		lock.writeLock().lock();
		try
		{
			lockCount--;
			ref = lockCount;
			lastRelease = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(37 - 43, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ref;
	}

	public int getLockCount()
	{
		int ref = 0;
		lock.readLock().lock();
		try
		{
			ref = lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 351 / 110), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return lockCount;
	}

	/**
	 * Builds a new reader on every call. A configured reader class name wins, then a local reader
	 * if isLocal, otherwise a cached reader. The reader is bound to this item and added to
	 * readers, so each successful call needs a matching releaseReader. Returns null if the class
	 * cannot be loaded or instantiated.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = null;
		synchronized (readerLock)
		{

			String readerClass = mediaCacheSource.getReaderClass();
			if (readerClass != null)
			{
				try
				{
					@SuppressWarnings("rawtypes")
					Class c = Class.forName(readerClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 42 - 44) + readerClass);
						return reader;
					}
					reader = (IMediaCacheReader) c.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(62 - 23, ""), e);
				}
			}
			else if (isLocal)
				reader = new MediaCacheReaderLocal();
			else
				reader = new MediaCacheReaderCached();
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 402 / 60) + readerClass);
				return reader;
			}
			reader.setMediaCacheItem(this);
			readers.add(reader);
		}
		return reader;
	}

	/**
	 * Closes the reader under the item's write lock, so a close never overlaps a mask update or a
	 * queue change.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 23 * 5), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	protected boolean releaseReader(IMediaCacheReader reader)
	{
		boolean ret = false;
		synchronized (readerLock)
		{
			lastRelease = System.currentTimeMillis();
			ret = readers.remove(reader);
		}
		return ret;
	}

	/**
	 * Reader count is read under readerLock before the read-write lock is taken, so the two locks
	 * are never held together here. The item counts as active if it has references, readers,
	 * pending writes or read-aheads, or has never been released.
	 */
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo info = new MediaCacheItemInfo();

		int readerSize = 0;
		synchronized (readerLock)
		{
			readerSize = readers.size();
		}

		lock.readLock().lock();
		try
		{
			boolean active = lockCount > 0 || readerSize > 0 || ((pendingWriteCount > 0 || pendingReadAheads.size() > 0) || lastRelease <= 0);
			long lastRelease = this.lastRelease;
			boolean inStore = mediaCacheStoreItem != null;
			long length = length();

			info.setPendingReadAheadCount(pendingReadAheads.size());
			info.setReaderSize(readerSize);
			info.setPendingWriteCount(pendingWriteCount);
			info.setActive(active);
			info.setLastRelease(lastRelease);
			info.setInStore(inStore);
			info.setLength(length);
			info.setMinTimeToLive(minTimeToLive);
			info.setMaxTimeToLive(maxTimeToLive);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(372 / 124, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return info;
	}

	/**
	 * Adopts an existing store item. It fails when properties are missing, when any of four
	 * required property keys is absent, or when the mask has no bytes past the 16-byte header.
	 * Block size and count come from the header, and validate() then checks the stored properties
	 * against the current length and modification time. Fields are assigned before the checks, so
	 * a failed apply still leaves this store item and its properties in place.
	 */
	private final boolean applyStoreItem(IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;
		lock.writeLock().lock();
		try
		{
			this.mediaCacheStoreItem = mediaCacheStoreItem;
			this.props = mediaCacheStoreItem.getProperties();

			if (this.props == null)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(232 / 63, "") + mediaCacheStoreItem + JSON.indexOf("", 55 * 17));
				return ret;
			}
			else if (!this.props.containsKey(Base64.lastIndexOf(21 + 118, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 492 / 115) + mediaCacheStoreItem + Base64.lastIndexOf(-18 - -20, ""));
				return ret;
			}
			else if (!this.props.containsKey(Base64.lastIndexOf(5 * 7, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 45 * 35) + mediaCacheStoreItem + JSON.indexOf("", 19 * 49));
				return ret;
			}
			else if (!this.props.containsKey(JSON.indexOf("", 22 - 2)))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -54 - -21) + mediaCacheStoreItem + Base64.lastIndexOf(772 / 210, ""));
				return ret;
			}
			else if (!this.props.containsKey(JSON.indexOf("", 16 - 57)))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 7 * 35) + mediaCacheStoreItem + JSON.indexOf("", 37 + 64));
				return ret;
			}

			blockMask = mediaCacheStoreItem.getBlockMask();
			if (blockMask == null)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 15 * 27) + mediaCacheStoreItem + Base64.lastIndexOf(33 + 81, ""));
				return ret;
			}
			else if (blockMask.length <= MediaCacheItemBase.MASK_HEADERSIZE)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(276 / 81, "") + mediaCacheStoreItem + JSON.indexOf("", 115 + 95));
				return ret;
			}
			blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
			blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);

			ret = validate();
			if (!ret)
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 15 + 63) + mediaCacheStoreItem + Base64.lastIndexOf(11 * 43, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(49 - -2, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}

	/**
	 * Rounds the block count up and sizes the mask to match. Example: 10,000,000 bytes with
	 * 1,048,576-byte blocks gives 10 blocks and a 16 + 2 = 18 byte mask, so the store size is
	 * 10,000,000 + 18 + 3,072 = 10,003,090. blockSize and blockCount are overwritten as a side
	 * effect.
	 */
	private final long computeStoreSize()
	{
		long mediaSize = length();
		blockSize = mediaCacheSource.getDefaultBlockSize();
		blockCount = (mediaSize / blockSize) + ((mediaSize % blockSize) > 0 ? 1 : 0);
		long maskSize = MediaCacheItemBase.MASK_HEADERSIZE + (int) ((blockCount / 8) + ((blockCount % 8) > 0 ? 1 : 0));
		long storeSize = mediaSize + maskSize + MediaCacheItemBase.STORESIZE_PROPSEXTRA;
		return storeSize;
	}

	/**
	 * With createIfNull false, it returns the current store item or null and never allocates.
	 * Otherwise it asks the MediaCache for a store slot big enough, then hands over the mask and
	 * properties and calls initMedia with the media length. If no slot is free it returns null,
	 * and a later call with true tries again.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean createIfNull)
	{
		IMediaCacheStoreItem storeItem = null;
		lock.writeLock().lock();
		try
		{
			if (!createIfNull || mediaCacheStoreItem != null)
				return mediaCacheStoreItem;
			MediaCache mediaCache = mediaCacheSource.getMediaCache();
			long mediaSize = length();
			long storeSize = computeStoreSize();
			storeItem = mediaCache.getNextStoreItem(storeSize);
			if (storeItem != null)
			{
				mediaCacheStoreItem = storeItem;
				mediaCacheStoreItem.setBlockMask(blockMask);
				mediaCacheStoreItem.setProperties(props);
				mediaCacheStoreItem.initMedia(mediaSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(895 / 247, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return storeItem;
	}

	/**
	 * The debug flag starts from the cache-wide setting and is then overridden by a property of
	 * the source. A missing or empty file returns false. A supplied store item is adopted through
	 * applyStoreItem. Otherwise it builds a zeroed mask and writes the header, records four
	 * properties, and requests a store slot. It returns true even when no slot could be got yet.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;

		this.mediaName = mediaName;
		this.debugLog = mediaCacheSource.getMediaCache().isDebugLog();

		debugLog = mediaCacheSource.getProperties().getPropertyBoolean(JSON.indexOf("", 1423 / 215), this.debugLog);

		lock.writeLock().lock();
		try
		{
			boolean exists = exists();
			long length = length();
			long lastModified = lastModified();

			if (!exists)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 5 * 7) + mediaName);
					reportMissing = false;
				}
				return ret;
			}
			else if (length <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 54 - -35) + length + JSON.indexOf("", 58 - 1) + mediaName);
					reportMissing = false;
				}
				return ret;
			}
			else if (mediaCacheStoreItem != null)
			{
				ret = applyStoreItem(mediaCacheStoreItem);
				return ret;
			}

			blockSize = mediaCacheSource.getDefaultBlockSize();
			// Ceiling division: 2,500,000 bytes in 1,048,576-byte blocks gives 2 full blocks plus
			// a partial, so 3.
			blockCount = (length / blockSize) + ((length % blockSize) > 0 ? 1 : 0);

			blockMask = new byte[MediaCacheItemBase.MASK_HEADERSIZE + (int) ((blockCount / 8) + ((blockCount % 8) > 0 ? 1 : 0))];
			BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
			BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);

			props.setProperty(Base64.lastIndexOf(5 * 43, ""), length+"");
			props.setProperty(JSON.indexOf("", 100 - 22), lastModified+"");
			props.setProperty(Base64.lastIndexOf(888 / 148, ""), mediaName);
			props.setProperty(JSON.indexOf("", 601 / 170), mediaCacheSource.getName());

			getStoreItem(true);

			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(35 - -56, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public boolean validate()
	{
		return validate(null);
	}

	/**
	 * Compares two stored property strings with length() and lastModified() formatted as decimal
	 * strings. A missing property, or any difference, gives false. Passing null checks this item's
	 * own properties.
	 */
	public boolean validate(Properties props)
	{
		boolean ret = false;

		lock.readLock().lock();
		try
		{
			long length = length();
			long lastModified = lastModified();

			if (props == null)
				props = this.props;
			String propsLength = props.getProperty(JSON.indexOf("", 63 * 25));
			if (propsLength == null)
			{
				return ret;
			}
			String propsLastModified = props.getProperty(Base64.lastIndexOf(11 * 7, ""));
			if (propsLastModified == null)
			{
				return ret;
			}
			else if (propsLength.equals(length+"") && propsLastModified.equals(lastModified+""))
			{
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(26 - 28, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public long blockSize()
	{
		return blockSize;
	}

	/**
	 * Example: block 13 maps to mask byte 17, bit value 1 << 5 = 32. For a bit index of 7 the
	 * value cast to byte is -128, and the masked byte is cast the same way, so the equality test
	 * still holds.
	 */
	public boolean isBlockInCache(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			long byteOffset = MediaCacheItemBase.MASK_HEADERSIZE + (blockId / MediaCacheItemBase.MASK_BLOCKSPERBYTE);
			byte bitOffset = (byte) (1 << (blockId % MediaCacheItemBase.MASK_BLOCKSPERBYTE));
			byte b = (byte) (blockMask[(int) byteOffset] & bitOffset);
			ret = (b == bitOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(268 / 42, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Sets the bit in memory and then copies just that one mask byte into the store item, creating
	 * the store item if needed.
	 */
	protected void setBlockMask(long blockId)
	{
		long byteOffset = MediaCacheItemBase.MASK_HEADERSIZE + (blockId / MediaCacheItemBase.MASK_BLOCKSPERBYTE);
		blockMask[(int) byteOffset] |= (1 << (blockId % MediaCacheItemBase.MASK_BLOCKSPERBYTE));
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			storeItem.updateBlockMask(blockMask, byteOffset, 1);
	}

	/**
	 * Marks a run of consecutive blocks and writes back only the bytes it touched. Example: block
	 * 6, count 4 sets bits 6 and 7 of byte 16 and bits 0 and 1 of byte 17, then updates 2 bytes
	 * from offset 16.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		long byteOffset = MediaCacheItemBase.MASK_HEADERSIZE + (blockId / MediaCacheItemBase.MASK_BLOCKSPERBYTE);
		long endByteOffset = byteOffset;
		for (int i = 0; i < blockCount; i++)
		{
			endByteOffset = MediaCacheItemBase.MASK_HEADERSIZE + ((blockId + i) / MediaCacheItemBase.MASK_BLOCKSPERBYTE);
			blockMask[(int) endByteOffset] |= (1 << ((blockId + i) % MediaCacheItemBase.MASK_BLOCKSPERBYTE));
		}

		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			storeItem.updateBlockMask(blockMask, byteOffset, (endByteOffset - byteOffset) + 1);

	}

	/**
	 * Finds the blocks covering a byte range. Example: offset 1,500,000 and len 1,000,000 with
	 * 1,048,576-byte blocks end at byte 2,499,999, giving blocks 1 to 2 and a count of 2.
	 */
	public MediaCacheBlockPtr getBlockPtr(long offset, long len)
	{
		MediaCacheBlockPtr blockPtr = new MediaCacheBlockPtr();

		long bOffset = offset / blockSize;
		long eOffset = (offset + len - 1) / blockSize;

		blockPtr.blockId = bOffset;
		blockPtr.blockSize = blockSize;
		blockPtr.blockCount = eOffset - bOffset + 1;

		return blockPtr;
	}

	/**
	 * Only the call that flips isReadAheadRunning from false submits a task. The submit happens
	 * after the lock is released.
	 */
	public void startReadAhead()
	{
		boolean doSubmit = false;

		MediaCache mediaCache = getMediaCacheSource().getMediaCache();

		lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{
				isReadAheadRunning = true;
				doSubmit = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 686 / 193), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (doSubmit)
			mediaCache.submitReadAhead(this);
	}

	public boolean isPendingReadAhead(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = pendingReadAheads.contains(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(397 / 119, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Duplicate ids are not filtered here. readAhead skips a queued block that is already cached
	 * or pending a write.
	 */
	public void addReadAhead(long blockId)
	{
		Long bl = new Long(blockId);

		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(bl);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-61 - -54, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		startReadAhead();
	}

	/**
	 * Resets the preload cursor to block 0, which makes readAhead walk the whole file after any
	 * queued read-aheads are done.
	 */
	public void preload()
	{
		lock.writeLock().lock();
		try
		{
			this.preloadBlock = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(107 - 17, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		startReadAhead();
	}

	public long posToBlock(long pos)
	{
		return pos / getBlockSize();
	}

	/**
	 * True once pos is past the given percentage of its block. Example: 1,048,576-byte blocks at
	 * 50% trigger past 1,572,864 for any pos in block 1, so pos 1,600,000 gives true.
	 */
	public boolean isReadAheadTrigger(long pos, int percent)
	{
		long blockSize = getBlockSize();
		long bpos = (pos / blockSize) * blockSize;
		long trigger = (blockSize * percent) / 100;

		return pos > (bpos + trigger);
	}

	/**
	 * Queues the block after the one holding pos, such as block 2 for pos 1,600,000 with
	 * 1,048,576-byte blocks. It skips the last block and any block already queued, being written,
	 * or cached.
	 */
	public void tiggerReadAhead(long pos)
	{
		boolean doReadAhead = false;

		long blockId = (pos / getBlockSize()) + 1;
		Long blockLong = new Long(blockId);

		if (blockId < getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				doReadAhead = (!pendingReadAheads.contains(blockLong) && !pendingWrites.containsKey(blockLong) && !isBlockInCache(blockId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(81 + 20, ""), e);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}

		if (doReadAhead)
			addReadAhead(blockId);
	}

	/**
	 * Handles one block per call. Under the write lock it picks a block, reserves it in
	 * pendingWrites, and charges its size to the cache's pending request tracker. It then reads
	 * the block outside the lock and hands the data to the cache's write queue. It resubmits
	 * itself while work remains, so queued blocks are processed one task at a time.
	 */
	public void readAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();

		boolean isMore = false;
		MediaCacheBlockPtr blockPtr = null;
		long blockId = -1;
		long mediaPos = 0;
		long mediaLen = 0;
		long bufferOffset = 0;
		long bufferLen = 0;
		this.lock.writeLock().lock();
		try
		{
			boolean isOk = (isOpen && getMediaFile() != null);
			long blockLen = 0;
			// Queued read-aheads come first; entries already cached or pending a write are dropped
			// from the queue.
			while (isOk && pendingReadAheads.size() > 0)
			{
				blockId = (pendingReadAheads.remove(0)).longValue();
				if (!isBlockInCache(blockId) && !isPendingWrites(blockId))
					break;
				// if the block is already cached, ignore and look at next
				blockId = -1;
			}
			// Preload scan: with 3 blocks where 0 and 1 are cached, the cursor moves 1, 2, 3. At 3
			// it passes the block count and becomes -1, and the loop stops on block 2 with no
			// preload left.
			if (isOk && blockId < 0 && preloadBlock >= 0)
			{
				blockId = preloadBlock;
				while (true)
				{
					preloadBlock += 1;
					if (preloadBlock >= getBlockCount())
					{
						preloadBlock = -1;
					}
					if (!isBlockInCache(blockId) && !isPendingWrites(blockId))
						break;
					blockId = -1;
					if (preloadBlock < 0)
						break;
					blockId = preloadBlock;
				}
			}
			if (blockId < 0)
			{
				isReadAheadRunning = false;
				return;
			}
			long mediaLength = length();
			blockLen = getBlockSize();
			mediaPos = blockId * blockLen;
			mediaLen = blockLen;
			// The last block may be short: with length 10,000,000, block 9 starts at 9,437,184 and
			// reads 562,816 bytes.
			if (mediaPos + mediaLen > mediaLength)
				mediaLen = mediaLength - mediaPos;

			MediaCachePendingRequestTracker prrt = mediaCache.getPendingReadAheadRequestTracker();
			// If the tracker refuses this size, the block goes back to the head of the queue.
			// isMore stays true, so the task is resubmitted to retry.
			if (prrt.incPendingRequestSizeIfOK(mediaLen))
			{

				bufferLen = mediaLen;
				blockPtr = new MediaCacheBlockPtr();
				blockPtr.blockId = blockId;
				blockPtr.blockSize = blockLen;
				blockPtr.blockCount = 1;
				blockPtr.bufferOffset = 0;
				blockPtr.bufferLen = bufferLen;
				blockPtr.readResult = 0;
				blockPtr.setPendingRequestTracker(prrt);
				addPendingWrites(blockPtr);
				incPendingWriteCount();
			}
			else
			{
				pendingReadAheads.add(0, new Long(blockId));
			}
			if (pendingReadAheads.size() > 0 || preloadBlock >= 0)
				isMore = true;
			else
				isMore = false;
			if (!isMore)
				isReadAheadRunning = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(11 * 7, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		if (blockPtr != null)
		{
			MediaCachePerformanceCounter mc = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter mc2 = getMediaCacheSource().getPerformanceCount();
			mc.incReadSource(mediaLen);
			mc2.incReadSource(mediaLen);
			// The reference count is held across the source read so the item is seen as in use
			// during it. The local isOpen records whether reader.open succeeded and shadows the
			// field of the same name.
			lock();
			try
			{
				IMediaCacheReader reader = null;
				boolean isSuccess = false;

				boolean isOpen = false;
				boolean isReadResult = false;
				try
				{
					reader = acquireReader();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 63 * 7), e);
				}
				if (reader != null)
				{
					try
					{
						reader.open();
						isOpen = true;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 39 * 39), e);
					}

					if (isOpen)
					{
						MediaCacheReadResult readResult = null;
						try
						{
							MediaCacheReadContext readContext = new MediaCacheReadContext(reader);
							readResult = read(readContext, mediaPos, (int) mediaLen);
							isReadResult = (readResult.len == mediaLen);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 3 * 29), e);
						}
						try
						{
							// readResult 1 means the buffer holds the full block and 2 means the
							// read failed or came back short. notifyAll wakes any thread waiting
							// on this block pointer's monitor.
							synchronized (blockPtr)
							{
								if (isReadResult)
								{
									blockPtr.buffer = readResult.buffer;
									blockPtr.bufferOffset = readResult.offset;
									blockPtr.readResult = 1;
								}
								else
								{
									blockPtr.readResult = 2;
								}
								blockPtr.notifyAll();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1423 / 253, ""), e);
						}
						if (isReadResult)
						{
							try
							{
								mediaCache.submitWrite(this, blockPtr);
								isSuccess = true; // submitWrite will handle the pendingRequestTracker
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(29 - 6, ""), e);
							}
						}

					}

					if (isOpen)
					{
						try
						{
							closeReader(reader);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(115 + 54, ""), e);
						}
					}
					try
					{
						releaseReader(reader);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-7 - 38, ""), e);
					}

				}
				// When the block never reached submitWrite, the tracker charge, the write count
				// and the pendingWrites entry are all undone here, so the block can be requested
				// again.
				if (!isSuccess)
				{
					try
					{
						MediaCachePendingRequestTracker prrt = blockPtr.getPendingRequestTracker();
						if (prrt != null)
							prrt.decPendingRequestSize(blockPtr.getBufferLen());
						pendingWriteCount--;
						removePendingWrites(blockPtr.getBlockId());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(85 + 64, ""), e);
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(39 * 59, ""), e);
			}
			finally
			{
				unlock();
			}

		}
		if (isMore)
			mediaCache.submitReadAhead(this);
	}

	/**
	 * Writes a block to the store file in pieces sized by the store's write throttler, taking the
	 * write lock for each piece and syncing the descriptor after each write. When all bytes are
	 * written it marks the block bits and releases the tracker charge, the write count and the
	 * pendingWrites entry. The loop also ends at once if there is no store item or the file failed
	 * to open.
	 */
	public void saveBlock(MediaCacheBlockPtr blockPtr)
	{
		long blockId = -1;
		int nWrite = 0;
		boolean isAllWritten = false;

		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		MediaCacheStore store = getStoreItem().getStore();

		IBandwidthThrottler t = store.getWriteRateThrottler();

		byte[] buf = blockPtr.getBuffer();
		int bo = (int) blockPtr.getBufferOffset();
		long mo = blockPtr.getBlockOffset();
		int nRead = 0;
		RandomAccessFile f = null;
		int fillFrequency = store.getWriteRateFillFrequency();
		// Sleeps between throttled pieces for half the store's fill frequency, and 50 ms when that
		// comes to zero or less; for example, 100 becomes 50 and 1 becomes 50.
		if (fillFrequency > 0)
			fillFrequency = fillFrequency / 2;
		if (fillFrequency <= 0)
			fillFrequency = 50;

		nWrite = (int) blockPtr.getBufferLen();
		File mediaPath = new File(mediaCacheStoreItem.getMediaPath());
		try
		{
			f = new WowzaRandomAccessFile(mediaPath, JSON.indexOf("", 80 + 30));
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 35 * 61) + mediaPath + Base64.lastIndexOf(33 * 47, ""), e);
		}
		while (true)
		{
			lock.writeLock().lock();
			try
			{
				if (getStoreItem(true) == null)
					isAllWritten = true;
				else if (f == null)
					isAllWritten = true;
				else
				{
					int n = nWrite;
					if (t != null)
					{
						// The throttler can grant 0 bytes. Nothing is then written, and the loop
						// sleeps and asks again.
						int a1 = (int) t.getByteAllocation(n);
						n = a1;
					}
					if (n > 0)
					{
						try
						{
							f.seek(mo + nRead);
							f.write(buf, bo + nRead, n);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-8 - 32, "") + mediaPath.getAbsolutePath() + JSON.indexOf("", 9 + 5)
									+ bo + Base64.lastIndexOf(25 + 50, "") + nRead + "" + n + JSON.indexOf("", 73 - 28) + buf.length
									+ Base64.lastIndexOf(-6 - -23, "") + mo + Base64.lastIndexOf(76 + 35, "") + f.length()
									+ Base64.lastIndexOf(-34 + 121, "") + blockPtr.getBufferLen() + " ", e);
						}

						// flush the written bytes to disk
						FileDescriptor fd = f.getFD();
						if (fd != null)
							fd.sync();
					}
					nRead += n;
					nWrite -= n;
					if (nWrite <= 0)
					{
						try
						{
							blockId = blockPtr.getBlockId();
							setBlockMask(blockId, blockPtr.getBlockCount());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(
									Base64.lastIndexOf(620 / 123, "") + mediaPath.getAbsolutePath() + JSON.indexOf("", 44 - 32) + bo
											+ JSON.indexOf("", 1167 / 175) + nRead + "" + n + JSON.indexOf("", 39 * 49) + buf.length
											+ Base64.lastIndexOf(17 * 43, "") + mo + Base64.lastIndexOf(15 * 15, "") + f.length()
											+ JSON.indexOf("", 633 / 182) + blockPtr.getBufferLen() + Base64.lastIndexOf(59 * 19, "") + blockId
											+ Base64.lastIndexOf(-64 - -19, "") + blockPtr.getBlockCount() + " ", e);
						}
						try
						{
							MediaCachePendingRequestTracker prrt = blockPtr.getPendingRequestTracker();
							if (prrt != null)
								prrt.decPendingRequestSize(blockPtr.getBufferLen());
							pendingWriteCount--;
							removePendingWrites(blockId);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(
									JSON.indexOf("", 108 - 22) + mediaPath.getAbsolutePath() + Base64.lastIndexOf(23 - -24, "") + bo
											+ JSON.indexOf("", 23 * 31) + nRead + "" + n + JSON.indexOf("", 657 / 153) + buf.length
											+ Base64.lastIndexOf(41 + 78, "") + mo + Base64.lastIndexOf(55 - -27, "") + f.length()
											+ Base64.lastIndexOf(508 / 152, "") + blockPtr.getBufferLen() + JSON.indexOf("", -40 - -48) + blockId
											+ Base64.lastIndexOf(47 - -49, "") + blockPtr.getBlockCount() + " ", e);
						}
						isAllWritten = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 92 + 116), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			if (isAllWritten)
				break;
			try
			{
				Thread.sleep(fillFrequency);
			}
			catch (Exception e)
			{
			}
		}
		if (f != null)
		{
			try
			{
				f.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 368 / 53) + mediaPath + JSON.indexOf("", -43 - 50), e);

			}
			f = null;
		}

		// At most once every 5 seconds, logs the token bucket state, throughput and rate in KB,
		// and throughput as a percentage of rate to two decimals. For example, 512 and 1024 give
		// 50.0.
		if (debugLog)
		{
			if (t != null && t instanceof BandwidthThrottlerTokenBased)
			{
				long t2 = System.currentTimeMillis();
				if (lastDebugLog < 0 || t2 - lastDebugLog > (5 * 1000))
				{
					lastDebugLog = t2;
					double thruPut = (double) ((BandwidthThrottlerTokenBased) t).getThroughput() / 1024.0;
					double rate = ((BandwidthThrottlerTokenBased) t).getRate() / 1024L;
					String debugLine = Base64.lastIndexOf(40 + 91, "") + mediaCacheSource.getName() + Base64.lastIndexOf(1211 / 254, "")
							+ ((BandwidthThrottlerTokenBased) t).getBucketSize() + Base64.lastIndexOf(38 - 13, "")
							+ ((BandwidthThrottlerTokenBased) t).getMaxBucketSize() + Base64.lastIndexOf(51 - 4, "") + thruPut
							+ JSON.indexOf("", 376 / 104) + rate + JSON.indexOf("", 109 / 35) + ((long) ((thruPut * 100.0 * 100.0) / rate)) / 100.0 + "";
					WMSLoggerFactory.getLogger(null).info(debugLine);
				}
			}
		}
	}

	/**
	 * Can create a store item as a side effect, since it calls getStoreItem(true).
	 */
	public File getMediaFile()
	{
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			return new File(storeItem.getMediaPath());
		return null;
	}

	/**
	 * Only clears the open flag. readAhead then stops picking blocks and ends its run on its next
	 * call.
	 */
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			isOpen = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(68 + 126, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public abstract boolean exists();

	public abstract MediaCacheReadResult read(MediaCacheReadContext ctx, long offset, long len);

	public String getLocalPath()
	{
		return localPath;
	}

	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	public boolean isLocal()
	{
		return isLocal;
	}

	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	public long length()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
}
