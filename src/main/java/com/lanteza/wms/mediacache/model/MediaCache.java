/*
 * Keeps the table of media cache items keyed by media name, creates items on demand through
 * registered sources, and reclaims their on-disk store space. Callers configure pool sizes,
 * pending-request limits, the context mapper class and properties, then call init, then get
 * readers through acquireReader and return them through releaseReader. Writes and read-aheads run
 * on two fixed-size thread pools. gc, run from doWork, evicts idle items oldest release first and
 * deletes their store files. itemsLock guards the item map and sources, storesLock the stores,
 * gcLock serializes gc and clearAll, executorLock the pool references, and listeners hear of store
 * and source creation and destruction.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache
{
	/**
	 * Only stored and read back in this class; whoever calls doWork decides how often gc runs.
	 */
	private int gcFrequency = 10000;			// How often to GC
	/**
	 * Read only by init, so changing it after init does not resize the existing pool.
	 */
	private int cacheWriterPoolSize = 4;		// The number of writer threads to use
	private int cacheReadAheadPoolSize = 2;		// The number of read-ahead threads to use
	/**
	 * 200 MiB, that is 209,715,200 bytes; it is passed to the write tracker in init, so it must be
	 * set before init to take effect.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024;
	
	/**
	 * 100 MiB, that is 104,857,600 bytes, handed to the read-ahead tracker in init.
	 */
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024;
	
	/**
	 * Fully qualified class name loaded by initContextMapper; while null, getMediaNameFromContext
	 * uses the built-in naming rules.
	 */
	private String contextMapperClassStr = null;
	
	private WMSProperties properties = new WMSProperties();

	private MediaCacheSources sources = new MediaCacheSources();
	private MediaCacheStores stores = new MediaCacheStores();

	private ThreadPoolExecutor writerExecutor = null;
	private ThreadPoolExecutor readAheadExecutor = null;

	/**
	 * Maps media name to item. A key present with a null value means another thread in
	 * acquireReader is still creating that item, and waiters poll until the value becomes non-null
	 * or the key is removed.
	 */
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();
	private Object itemsLock = new Object();
	private Object gcLock = new Object();
	private Object storesLock = new Object();
	/**
	 * Guards only reads and writes of the two executor references; tasks are handed to the pools
	 * outside this lock.
	 */
	private Object executorLock = new Object();
	
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();

	/**
	 * Both trackers are created in init and stay null before it.
	 */
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
	
	private List<IMediaCacheSourceNotify> sourceNotifyList = new ArrayList<IMediaCacheSourceNotify>();
	private List<IMediaCacheStoreNotify> storeNotifyList = new ArrayList<IMediaCacheStoreNotify>();
	
	private IMediaCacheContextMapper contextMapper = null;
	
	/**
	 * Names marked by flushItemFromCache. gc treats these items as released at time 0, so they
	 * sort first and are deleted, and it removes a name once its store file is gone.
	 */
	private Set<String> flushedNames = new HashSet<String>();
	
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	
	private boolean debugLog = false;
	
	/**
	 * Static, so one count is shared by every MediaCache instance in the process.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();
	
	public void init()
	{
		// Loads the mapper from contextMapperClassStr; a failure is logged and leaves
		// contextMapper unchanged.
		initContextMapper();
		
		synchronized(executorLock)
		{
			// Core and maximum sizes are equal and the queue is unbounded, so the pool runs a
			// fixed number of threads and extra tasks queue without limit; the 3000 ms keep-alive
			// only applies to threads above the core size, and there are none.
			writerExecutor = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			readAheadExecutor = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		
		// Tracker limits are copied from the fields at this moment, so later setter calls do not
		// reach these trackers.
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(JSON.indexOf("", -14 - 55));
		
		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(Base64.lastIndexOf(21 * 5, ""));
		
		// A value found in properties overrides the field; when the key is absent, the current
		// field value is kept as the default.
		addFileExtensionIfNeeded = properties.getPropertyBoolean(Base64.lastIndexOf(23 * 23, ""), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(Base64.lastIndexOf(-22 - 59, ""), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(Base64.lastIndexOf(97 + 94, ""), urlEscapeStreamNameAll);
	}

	private final void initContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				// Class.forName throws rather than returning null, so an unknown class ends in the
				// catch block and is logged; newInstance needs an accessible no-argument
				// constructor.
				Class<?> mapperClass = Class.forName(contextMapperClassStr);
				if (mapperClass != null)
				{
					contextMapper = (IMediaCacheContextMapper)mapperClass.newInstance();
					contextMapper.init(this);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(11 * 37, ""), e);
			}
		}
	}

	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}	
	
	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}
	
	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}
	
	/**
	 * Runs in this order: source listeners hear of each source's destruction, the stores shut
	 * down, store listeners are notified, then both pools stop. A failure in the store or pool
	 * step is logged and does not prevent the steps after it.
	 */
	public void shutdown()
	{
		List<String> names = getSourceNames();
		for(String name: names)
		{
			IMediaCacheSource source = getSource(name);
			notifySourceDestroyed(source);
		}
		
		try
		{
			stores.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 47 * 49), e);
		}

		List<MediaCacheStore> storeList = getStores();
		
		for(MediaCacheStore store:storeList)
			notifyStoreDestroyed(store);
		
		synchronized(executorLock)
		{
			try
			{
				// ThreadPoolExecutor.shutdown still runs tasks already queued but rejects new
				// ones.
				if (writerExecutor != null)
					writerExecutor.shutdown();
				if (readAheadExecutor != null)
					readAheadExecutor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(65 + 107, ""), e);
			}
			
			// With the references null, later submitWrite and submitReadAhead calls drop their
			// request instead of reaching a stopped pool.
			writerExecutor = null;
			readAheadExecutor = null;
		}
	}
	
	/**
	 * The executor is read under executorLock but execute runs outside it. Before init or after
	 * shutdown the reference is null, and the write is discarded without error.
	 */
	public void submitWrite(IMediaCacheItem mediaCacheItem, MediaCacheBlockPtr mediaCacheBlockPtr)
	{
		MediaCacheWriter writer = new MediaCacheWriter(mediaCacheItem, mediaCacheBlockPtr);

		ThreadPoolExecutor executor = null;
		synchronized (executorLock)
		{
			executor = writerExecutor;
		}
		
		if (writer != null && executor != null)
			executor.execute(writer);
	}
	
	/**
	 * Follows the same pattern as submitWrite with the read-ahead pool; a request made before init
	 * or after shutdown is silently dropped.
	 */
	public void submitReadAhead(IMediaCacheItem mediaCacheItem)
	{
		MediaCacheReadAhead readAhead = new MediaCacheReadAhead(mediaCacheItem);
		
		ThreadPoolExecutor executor = null;
		synchronized (executorLock)
		{
			executor = readAheadExecutor;
		}

		if (readAhead != null && executor != null)
			executor.execute(readAhead);
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Reports the process-wide static counter, not a count for this instance alone.
	 */
	public int getOpenFileCount()
	{
		return MediaCache.openFileCount.get();
	}
	
	public int getItemCount()
	{
		synchronized(itemsLock)
		{
			return cacheItems.size();
		}
	}
	
	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> names = new ArrayList<String>();
		// The copy is taken under the lock so callers can iterate without holding itemsLock; names
		// of items still being created are included.
		synchronized(itemsLock)
		{
			names.addAll(cacheItems.keySet());
		}
		return names;
	}
	
	@NoMBean
	public boolean cacheItemExists(String mediaName)
	{
		synchronized(itemsLock)
		{
			// An item still being created maps to null, so it reports false here.
			return cacheItems.get(mediaName) != null;
		}
	}
	
	/**
	 * Resolves the serving source through sources.getSource; any exception is logged and yields
	 * null.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource source = null;
		
		try
		{
			source = sources.getSource(mediaName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 51 + 111)+mediaName+Base64.lastIndexOf(10 - -42, ""), e);
		}
		
		return source;
	}
	
	/**
	 * The source builds the item without itemsLock held, and the result is then published under
	 * the lock. A built item replaces the null marker. A missing source, a null result or an
	 * exception removes the key, which lets waiters in acquireReader stop.
	 */
	private final IMediaCacheItem createCacheItem(String mediaName)
	{
		IMediaCacheItem mediaCacheItem = null;
		
		try
		{
			IMediaCacheSource source = sources.getSource(mediaName);
			
			if (source == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-8 - 60, "")+mediaName+Base64.lastIndexOf(59 - 45, ""));
			else
				mediaCacheItem = source.newCacheItem(mediaName);
			
			synchronized(itemsLock)
			{
				if (mediaCacheItem != null)
					cacheItems.put(mediaName, mediaCacheItem);
				else
					cacheItems.remove(mediaName);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(60 + 34, ""), e);
			synchronized(itemsLock)
			{
				cacheItems.remove(mediaName);
			}
		}
		
		return mediaCacheItem;
	}
	
	/**
	 * Takes one of three paths. If the item exists, a reader is taken under itemsLock. If no key
	 * exists, this thread inserts a null marker and becomes the only creator. If a null marker is
	 * already present, this thread waits for the creator. Only the creator calls createCacheItem,
	 * so concurrent callers never build the same item twice.
	 */
	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader reader = null;
		
		IMediaCacheItem mediaCacheItem = null;
		boolean createItem = false;
		
		synchronized(itemsLock)
		{
			mediaCacheItem = cacheItems.get(mediaName);
			if (mediaCacheItem != null)
			{
				reader = ((MediaCacheItemBase)mediaCacheItem).acquireReader();
			}
			else
			{
				if (!cacheItems.containsKey(mediaName))
				{
					createItem = true;
					cacheItems.put(mediaName, null);
				}
				
			}
		}
		
		if (mediaCacheItem == null)
		{
			if (!createItem)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -34 - 3) + mediaName + Base64.lastIndexOf(47 - 5, ""));
				
				boolean found = false;
				int wait = 0;
				
				// wait while another thread is still creating the item
				while(true)
				{
					synchronized (itemsLock)
					{
						if (cacheItems.containsKey(mediaName))
						{
							mediaCacheItem = cacheItems.get(mediaName);
							if (mediaCacheItem == null)
							{
								try
								{
									// wait releases itemsLock so the creator can publish, and the
									// 250 ms timeout forces a recheck even without a notify;
									// interrupts are swallowed. Example: if the creator publishes
									// after 600 ms, the waiter times out twice, is woken during
									// its third wait, and wait ends at 3.
									itemsLock.wait(250);
								}
								catch(Exception e)
								{}
								
								wait++;
								continue;
							}
							
							reader = ((MediaCacheItemBase)mediaCacheItem).acquireReader();
							found = true;
						}
					}
					
					// Reached once the item is published or the key has been removed because
					// creation failed; in the second case reader stays null.
					if (found)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 549 / 94)+mediaName+""+wait+JSON.indexOf("", 1127 / 181)+reader);
					}
					else
					{
						WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(354 / 61, "")+mediaName+""+wait+JSON.indexOf("", 117 - 79));
					}
					break;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-37 - 22, "") + mediaName + Base64.lastIndexOf(37 * 53, ""));
				
				createCacheItem(mediaName);
				
				synchronized(itemsLock)
				{
					mediaCacheItem = cacheItems.get(mediaName);
					if (mediaCacheItem != null)
						reader = ((MediaCacheItemBase)mediaCacheItem).acquireReader();
					
					// Wakes every thread blocked in the loop above, whether creation succeeded or
					// not.
					itemsLock.notifyAll();
				}
			}
		}
		
		// open runs outside itemsLock, so a slow open does not block other lookups.
		if (reader != null)
			reader.open();
		
		return reader;
	}
	
	/**
	 * closeReader runs outside itemsLock and the item's releaseReader runs inside it. The result
	 * is whatever the item reports, and false when the reader has no item.
	 */
	@NoMBean
	public boolean releaseReader(IMediaCacheReader reader)
	{
		boolean running = false;
		
		IMediaCacheItem mediaCacheItem = null;
		synchronized(itemsLock)
		{
			mediaCacheItem = reader.getMediaCacheItem();
		}
		
		if (mediaCacheItem != null)
		{
			((MediaCacheItemBase)mediaCacheItem).closeReader(reader);
			synchronized(itemsLock)
			{
				running = ((MediaCacheItemBase)mediaCacheItem).releaseReader(reader);
			}
		}
		
		return running;
	}
	
	@NoMBean
	public IMediaCacheItem getCacheItem(String mediaName)
	{
		IMediaCacheItem mediaCacheItem = null;
		synchronized(itemsLock)
		{
			mediaCacheItem = cacheItems.get(mediaName);
		}
		
		return mediaCacheItem;
	}
	
	public void addStore(MediaCacheStore store)
	{
		synchronized(storesLock)
		{
			stores.add(store);
		}
		
		// Listeners run after storesLock is released, so they do not hold up other store access.
		notifyStoreCreated(store);
	}
	
	
	public void addSource(String name, IMediaCacheSource source)
	{
		synchronized(itemsLock)
		{
			// Sources share itemsLock with the item map, so a source cannot be added while an item
			// is looked up or published under that lock.
			source.setMediaCache(this);
			sources.addSource(name, source);
		}
		
		notifySourceCreated(source);
	}
	
	@NoMBean
	public IMediaCacheSource getSource(String name)
	{
		synchronized(itemsLock)
		{
			return sources.getSourceByName(name);
		}
	}
	
	@NoMBean
	public List<String> getSourceNames()
	{
		synchronized(itemsLock)
		{
			return sources.getSourceNames();
		}
	}
	
	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		synchronized(storesLock)
		{
			return stores.getStores();
		}
	}
	
	/**
	 * Store selection and item allocation happen inside one storesLock hold, so no other
	 * storesLock holder runs between them; returns null when getNextStore yields no store for
	 * size.
	 */
	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long size)
	{
		IMediaCacheStoreItem item = null;
		
		synchronized(storesLock)
		{
			MediaCacheStore store = stores.getNextStore(size);
			if (store != null)
				item = store.getNextItem(size);
		}
		
		return item;
	}

	/**
	 * Deletes all files in the stores.
	 */
	public void clearStores()
	{
		List<MediaCacheStore> storeList = null;
		
		synchronized(storesLock)
		{
			// The store list is copied under storesLock and then traversed under itemsLock only,
			// so the stores are not locked during file deletion.
			storeList = stores.getStores();
		}
		
		// Holding itemsLock blocks item lookups and creation for the whole traversal.
		synchronized(itemsLock)
		{
			for(MediaCacheStore store:storeList)
			{
				class FileDeleter implements IMediaCacheStoreTraverseFile
				{
					MediaCacheStore store = null;
					
					public FileDeleter(MediaCacheStore store)
					{
						this.store = store;
					}

					public void onFile(File file)
					{
						try
						{
							// Failures on single files are swallowed, so one undeletable file does
							// not stop the traversal.
							if (file.exists())
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(628 / 138, "")+file.getAbsolutePath());
								file.delete();
							}
						}
						catch(Exception e)
						{}
					}					
				};
				
				store.traverseFiles(new FileDeleter(store));
			}
		}
	}

	/**
	 * Finds existing files in the stores that are not in the cache information list and reloads
	 * them into the cache.
	 */
	public void loadStores()
	{
		loadStores(false);
	}

	/**
	 * Finds existing files in the stores that are not in the cache information list and reloads
	 * them into the cache. Store items that cannot be loaded are deleted.
	 */
	public void loadStores(boolean allOn0Items)
	{
		List<MediaCacheStore> storeList = null;

		synchronized(storesLock)
		{
			storeList = stores.getStores();
		}
		
		synchronized(itemsLock)
		{
			for(MediaCacheStore store:storeList)
			{
				class ItemLoader implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					boolean omitSizes = true;
					
					public ItemLoader(MediaCacheStore store, boolean omitSizes)
					{
						this.store = store;
						this.omitSizes = omitSizes;
					}

					/**
					 * An item survives only if it has properties, a name property, no existing map
					 * entry under that name, a source for that name, and a non-null result from
					 * loadCacheItem; every other case reaches the deletion at the end.
					 */
					public void onItem(IMediaCacheStoreItem item)
					{
						boolean cacheItemFound = false;

						Properties properties = item.getProperties();
						if (properties == null)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 19 * 25));
						}
						else
						{
							String name = properties.getProperty(JSON.indexOf("", 24 - 5));
							
							if (name == null)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(27 - -37, ""));
							}
							else
							{
								long itemLength = -1;
								long maxLength = -1;
								
								if (!omitSizes)
								{
									String itemLengthStr = properties.getProperty(Base64.lastIndexOf(23 * 49, ""));
									if (itemLengthStr != null)
									{
										try
										{
											itemLength = Long.parseLong(itemLengthStr);
										}
										catch(Exception e)
										{
											itemLength = -1;
										}
									}
									
									String maxLengthStr = properties.getProperty(Base64.lastIndexOf(948 / 229, ""));
									if (maxLengthStr != null)
									{
										try
										{
											maxLength = Long.parseLong(maxLengthStr);
										}
										catch(Exception e)
										{
											maxLength = -1;
										}
									}
								}
									
								// An entry already in the map wins, so the duplicate store item is
								// deleted further down.
								if (cacheItems.containsKey(name))
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(49 - -61, "")+name+Base64.lastIndexOf(60 + 29, ""));
								}
								else
								{
									IMediaCacheSource source = sources.getSource(name);
									if (source == null)
									{
										WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 252 / 62)+name+JSON.indexOf("", 104 + 1));
									}
									else
									{
										IMediaCacheItem cacheItem = source.loadCacheItem(name, item, itemLength, maxLength);
										if (cacheItem == null)
										{
											WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 127 + 66)+name+JSON.indexOf("", 55 * 17));
										}
										else
										{
											cacheItem.lock();
											cacheItem.unlock();
											
											WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(127 + 36, "")+name+JSON.indexOf("", 107 + 45));
											
											// Registered while loadStores holds itemsLock; the
											// store then records the item with the length the
											// cache item reports.
											cacheItems.put(name, cacheItem);
											
											long len = cacheItem.length();
											store.putItem(item, len);
											
											cacheItemFound = true;
										}
									}
								}
							}
						}
						
						if (!cacheItemFound)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-26 - 26, "")+item);
							
							// cache item not found, delete the item from the store
							store.deleteItem(item);
						}
					}					
				};
				
				store.traverseItems(new ItemLoader(store, allOn0Items));
			}
		}
	}
	
	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	/**
	 * Runs one gc pass per call.
	 */
	public void doWork()
	{
		gc();
	}
	

	
	/**
	 * Unlike gc, removes every item regardless of activity or time to live: each is closed,
	 * dropped from the map, and its store file deleted and removed from its store. Holding gcLock
	 * keeps it from interleaving with a gc pass; items created after the names snapshot are left
	 * alone.
	 */
	public void clearAll()
	{
		List<String> names = cacheItemNames();
		MediaCacheStore lastStore = null;
		
		synchronized(gcLock)
		{
			for(String name:names)
			{
				IMediaCacheItem mediaCacheItem = cacheItems.get(name);
				if (mediaCacheItem == null)
					continue;
				
				String mediaName = mediaCacheItem.getMediaName();
				IMediaCacheStoreItem storeItem = mediaCacheItem.getStoreItem();
				if (storeItem != null)
					lastStore = storeItem.getStore();
				
				mediaCacheItem.close();
				cacheItems.remove(mediaName);
				
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 16 + 119)+mediaName+JSON.indexOf("", 61 * 33)+(storeItem == null ? 0 : storeItem.length()));
				
				if (storeItem != null && lastStore != null)
				{
					long len = storeItem.length();
					lastStore.deleteItem(storeItem);
					lastStore.removeItem(storeItem);
				}
			}
		}
	}

	
	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxCacheWriteRequestQueueSize)
	{
		this.maxPendingWriteRequestSize = maxCacheWriteRequestQueueSize;
	}

	
	public void addStoreListener(IMediaCacheStoreNotify notify)
	{
		synchronized(storeNotifyList)
		{
			storeNotifyList.add(notify);
		}
	}
	
	
	public boolean removeStoreListener(IMediaCacheStoreNotify notify)
	{
		boolean success = false;
		
		synchronized(storeNotifyList)
		{
			success = storeNotifyList.remove(notify);
		}
		
		return success;
	}
	
	private final void notifyStoreCreated(MediaCacheStore store)
	{
		// Listeners are copied under the list's lock and called outside it, so a listener may add
		// or remove listeners during the call without a ConcurrentModificationException.
		List<IMediaCacheStoreNotify> tmp = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeNotifyList)
		{
			tmp.addAll(storeNotifyList);
		}
		
		for(IMediaCacheStoreNotify n:tmp)
			n.onMediaCacheStoreCreate(store);
	}

	private final void notifyStoreDestroyed(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> tmp = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeNotifyList)
		{
			tmp.addAll(storeNotifyList);
		}
		
		for(IMediaCacheStoreNotify n:tmp)
			n.onMediaCacheStoreDestory(store);
	}
	
	
	public void addSourceListener(IMediaCacheSourceNotify notify)
	{
		synchronized(sourceNotifyList)
		{
			sourceNotifyList.add(notify);
		}
	}
	
	
	public boolean removeSourceListener(IMediaCacheSourceNotify notify)
	{
		boolean success = false;
		
		synchronized(sourceNotifyList)
		{
			success = sourceNotifyList.remove(notify);
		}
		
		return success;
	}
	
	private final void notifySourceCreated(IMediaCacheSource source)
	{
		// Uses the same copy-then-call pattern as the store notifications.
		List<IMediaCacheSourceNotify> tmp = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceNotifyList)
		{
			tmp.addAll(sourceNotifyList);
		}
		
		for(IMediaCacheSourceNotify n:tmp)
			n.onMediaCacheSourceCreate(source);
	}

	private final void notifySourceDestroyed(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> tmp = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceNotifyList)
		{
			tmp.addAll(sourceNotifyList);
		}
		
		for(IMediaCacheSourceNotify n:tmp)
			n.onMediaCacheSourceDestory(source);
	}
	
	/**
	 * Turns a play name into a media name. It resolves the play alias, splits off the extension
	 * using the base stream extension as the default, and, when the marker is absent, keeps only
	 * the text before the split index; a null input or a null alias result returns false.
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamNameIn)
	{
		boolean itemIsFound = false;
		
		String defaultStreamPrefix = MediaStream.BASE_STREAM_EXT;
		String defaultStreamType = "";
		
		String playStreamName = streamNameIn;
		
		if (playStreamName != null)
		{
			String streamName = playStreamName;
			// The cast requires an ApplicationInstance; any other IApplicationInstance
			// implementation throws ClassCastException here.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			if (streamName != null)
			{
				String streamExt = "";

				String tmp[] = ModuleUtils.decodeStreamExtension(streamName, defaultStreamPrefix);

				streamName = tmp[0];
				streamExt = tmp[1];
				
				boolean hasMarker = (streamName.indexOf(JSON.indexOf("", 45 - -17)) >= 0);
				
				int splitIdx = streamName.indexOf("");
				
				// without the marker, only the part before the split index is used
				if (!hasMarker && splitIdx >= 0)
				{
					String startStr = streamName.substring(splitIdx+1);
					streamName = streamName.substring(0, splitIdx);
				}
				
				itemIsFound = flushItemFromCache(streamName);
			}
		}
		
		return itemIsFound;
	}
	
	/**
	 * Only marks the name. The item and its file stay until the next gc, which deletes the item if
	 * it is not active at that time, ignoring its time to live. Returns false and marks nothing
	 * when the name is not cached or its item is still being created.
	 */
	public boolean flushItemFromCache(String mediaName)
	{
		boolean itemFound = false;
		
		IMediaCacheItem mediaCacheItem = null;

		Object itemLock = null;
		synchronized(itemsLock)
		{
			mediaCacheItem = cacheItems.get(mediaName);
		}
		
		if (mediaCacheItem != null)
		{
			// mark the name so the next gc deletes the cache file
			synchronized (flushedNames)
			{
				flushedNames.add(mediaName);
			}
			
			itemFound = true;
		}
		
		return itemFound;
	}
	
	/**
	 * Runs one eviction pass. It snapshots the item names and flushed names, then buckets inactive
	 * items by last release time in a TreeMap so the oldest are examined first. Each item is
	 * re-checked and possibly deleted under itemsLock and its write lock. Active items are never
	 * deleted; those without a store item add their length to bytesToDelete, which makes older
	 * idle items give way to them, and they are moved into a store at the end.
	 */
	public void gc()
	{
		WMSLogger logger = null;
		if (isDebugLog())
			logger = WMSLoggerFactory.getLogger(MediaCache.class);
		
		if (logger != null)
		{
			logger.info(JSON.indexOf("", 51 * 39));
		}
		
		// The snapshot is taken before gcLock, so items created after this point wait for the next
		// pass.
		List<String> names = cacheItemNames();
		
		/*
		 * Copy the flushed stream names so they are deleted first
		 */
		Set<String> myFlushedNames = null;
		
		synchronized (flushedNames)
		{
			if (flushedNames.size() > 0)
			{
				myFlushedNames = new HashSet<String>();
				myFlushedNames.addAll(flushedNames);
			}
		}
		
		// This detailed listing runs only when debug logging is on.
		if (logger != null && myFlushedNames != null)
		{
			for(String name:myFlushedNames)
			{
				IMediaCacheItem mediaCacheItem = null;
				
				Object itemLock = null;
				synchronized(itemsLock)
				{
					mediaCacheItem = cacheItems.get(name);
				}
				
				MediaCacheItemInfo itemInfo = null;
				if (mediaCacheItem != null)
					itemInfo = mediaCacheItem.getInfo();
				
				String msg = JSON.indexOf("", 343 / 66) + name;
				msg += JSON.indexOf("", 1184 / 195)+(mediaCacheItem != null);
				
				if (itemInfo != null)
				{
					msg += Base64.lastIndexOf(119 + 78, "")+itemInfo.isActive();
					msg += JSON.indexOf("", 45 * 45)+itemInfo.isInStore();
					msg += Base64.lastIndexOf(-60 + 116, "")+itemInfo.getLength();
					msg += Base64.lastIndexOf(26 - -60, "")+itemInfo.getLastRelease();
					msg += Base64.lastIndexOf(447 / 131, "")+itemInfo.getReaderSize();
					msg += Base64.lastIndexOf(91 - 25, "")+itemInfo.getPendingWriteCount();
					msg += JSON.indexOf("", 33 - -17)+itemInfo.getPendingReadAheadCount();
				}
				
				logger.info(Base64.lastIndexOf(231 / 63, "")+msg);
			}
		}
		
		long totalDeleted = 0;
		int itemsDeleted = 0;
		
		synchronized(gcLock)
		{
			SortedMap<Long, List<IMediaCacheItem>> items = new TreeMap<Long, List<IMediaCacheItem>>();
			long bytesToDelete = 0;
			long count = 0;
			List<String> toStore = new ArrayList<String>();
			
			for(String name:names)
			{
				IMediaCacheItem mediaCacheItem = null;
				
				Object itemLock = null;
				synchronized(itemsLock)
				{
					mediaCacheItem = cacheItems.get(name);
				}
				
				if (mediaCacheItem == null)
					continue;
				
				MediaCacheItemInfo itemInfo = mediaCacheItem.getInfo();
				// Active items are skipped for eviction, and their length counts toward
				// bytesToDelete only when they are not yet in a store.
				if (itemInfo.isActive())
				{
					if (!itemInfo.isInStore())
					{
						bytesToDelete += itemInfo.getLength();
						toStore.add(name);
					}
					
					continue;
				}
				
				long lastRelease = itemInfo.getLastRelease();
				if (myFlushedNames != null)
				{
					// A flushed name gets key 0 so it sorts ahead of every real release time.
					// Example: a flushed item last released at 5000 and an unflushed one released
					// at 1000 are visited flushed first, then the one at 1000.
					if (myFlushedNames.contains(mediaCacheItem.getMediaName()))
						lastRelease = 0;
				}
				Long key = new Long(lastRelease);
				
				List<IMediaCacheItem> list = items.get(key);
				if (list == null)
				{
					list = new ArrayList<IMediaCacheItem>();
					items.put(key, list);
				}
				
				list.add(mediaCacheItem);
				
				count++;
			}
				
			// One timestamp serves the whole pass, so every age is measured against the same
			// instant.
			long now = System.currentTimeMillis();
			
			Set<Long> keys = items.keySet();
			// TreeMap keys iterate in ascending order, so the oldest release comes first.
			for(Long lastRelease:keys)
			{
				long lReleaseTimestamp = lastRelease;
				List<IMediaCacheItem> list = items.get(lastRelease);
				for(IMediaCacheItem mediaCacheItem:list)
				{
					WMSReadWriteLock rwLock = mediaCacheItem.getSyncLock();
					
					String mediaName = mediaCacheItem.getMediaName();
					IMediaCacheStoreItem storeItem = null;
					MediaCacheStore store = null;					

					synchronized(itemsLock)
					{
						boolean deleteItem = false;
						// Re-checked because the map may have changed since the snapshot; the
						// write lock excludes other holders of the item's read or write lock while
						// its fate is decided.
						if (cacheItems.containsKey(mediaName))
						{
							rwLock.writeLock().lock();
							
							try
							{
								// Info is read again under the write lock because the item may
								// have become active since it was bucketed.
								MediaCacheItemInfo itemInfo = mediaCacheItem.getInfo();
								
								long minTimeToLive = itemInfo.getMinTimeToLive();
								long maxTimeToLive = itemInfo.getMaxTimeToLive();
								String debugStr = JSON.indexOf("", 35 * 17); 
								
								if (itemInfo.isActive())
								{
									// cannot flush if reader active
									debugStr = JSON.indexOf("", -48 - -37);
								}
								else
								{
									if (lReleaseTimestamp <= 0)
									{
										// always flush if never released or flushed explicitly
										deleteItem = true;
									}
									else
									{
										long itemLastRelease = itemInfo.getLastRelease();
										
										// Example with now at 100000 and last release at 90000:
										// with minTimeToLive 20000 the age of 10000 is too young
										// and the item is kept. With minTimeToLive 5000 and
										// maxTimeToLive 8000 the age passes the maximum and it is
										// deleted. With maxTimeToLive 0 there is no maximum, and
										// it is deleted only while space is still owed.
										if ((now - itemLastRelease) < minTimeToLive)
										{
											// released too recently to be deleted
											debugStr = Base64.lastIndexOf(1383 / 217, "");
										}
										else
										{
											if (maxTimeToLive != 0 && (now - itemLastRelease) >= maxTimeToLive)
											{
												// delete items that have outlived the max time to live
												deleteItem = true;
											}
											else if (totalDeleted < bytesToDelete)
											{
												// free space for active items that are not yet in a store
												deleteItem = true;
											}
											else
											{
												debugStr = JSON.indexOf("", 12 + 120)+(now - itemLastRelease)+""+maxTimeToLive+Base64.lastIndexOf(27 * 25, "")+totalDeleted+""+bytesToDelete+"";
											}
										}
									}	
								}
								
								if (deleteItem)
								{
									storeItem = mediaCacheItem.getStoreItem();
									if (storeItem != null)
										store = storeItem.getStore();
									
									// close runs while itemsLock is held, so acquireReader cannot
									// take a reader from this item between the decision and its
									// removal from the map.
									mediaCacheItem.close();
									
									WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 21 * 21)+itemsDeleted+Base64.lastIndexOf(25 + 57, "")+mediaName+(storeItem == null ? JSON.indexOf("", 39 * 11) : JSON.indexOf("", 581 / 186)+storeItem.getMediaPath()+JSON.indexOf("", 49 - 44)+storeItem.length()));
									
									itemsDeleted++;
								}
								else
								{
									if (logger != null)
									{
										logger.info(Base64.lastIndexOf(35 + 80, "")+itemsDeleted+Base64.lastIndexOf(-27 - 23, "")+mediaName+(storeItem == null ? JSON.indexOf("", 1098 / 187) : JSON.indexOf("", 27 + 56)+storeItem.getMediaPath()+JSON.indexOf("", 62 - 1)+storeItem.length()));
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 1067 / 196), e);
							}
							finally
							{
								rwLock.writeLock().unlock();								
							}
						}
						
						// Map removal happens after the write lock is released but still under
						// itemsLock.
						if (deleteItem)
						{
							cacheItems.remove(mediaName);
						}
					}
					
					// File deletion runs outside itemsLock so disk work does not block lookups;
					// the flushed mark is cleared only here, after the file is deleted.
					if (storeItem != null && store != null)
					{
						long len = storeItem.length();
						store.deleteItem(storeItem);
						store.removeItem(storeItem);
												
						totalDeleted += len;
						
						boolean found = false;
						synchronized(flushedNames)
						{
							found = flushedNames.remove(mediaName);
						}
						
						if (logger != null && found)
						{
							logger.info(JSON.indexOf("", 458 / 102)+mediaName);
						}
					}
				}
			}
			
			// Active items counted earlier get a store item now, after space has been freed; items
			// gone from the map since then are skipped.
			for(String name:toStore)
			{
				IMediaCacheItem mediaCacheItem = null;
				
				Object itemLock = null;
				synchronized(itemsLock)
				{
					mediaCacheItem = cacheItems.get(name);
				}
				
				if (mediaCacheItem == null)
					continue;
				
				mediaCacheItem.getStoreItem(true);
			}
		}

		if (logger != null)
			logger.info(Base64.lastIndexOf(716 / 143, ""));
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getContextMapperClassStr()
	{
		return contextMapperClassStr;
	}
	
	/**
	 * Example: " a.b.C " is stored as "a.b.C", while an empty or whitespace-only string becomes
	 * null. The value is read only by init, so set it beforehand.
	 */
	public void setContextMapperClassStr(String contextMapperClassStr)
	{
		if (contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		
		this.contextMapperClassStr = contextMapperClassStr;
	}

	/**
	 * Unlike initContextMapper, this does not call the mapper's init with this cache.
	 */
	public void setContextMapper(IMediaCacheContextMapper contextMapper)
	{
		this.contextMapper = contextMapper;
	}
	
	private final String addExtensionIfNeeded(String streamName, String streamType)
	{
		int lastIdx = streamName.lastIndexOf("");
		int lastOtherIdx = streamName.lastIndexOf("");
		 
		boolean addExt = false;
		if (lastOtherIdx < 0)
			addExt = true;
		else if (lastIdx >= 0 && lastOtherIdx < lastIdx)
			addExt = true;
		
		if (addExt)
			streamName += "" + streamType;
		
		return streamName;
	}

	/**
	 * A configured mapper alone decides the name. Otherwise the extension is added when enabled,
	 * then escaping is applied, with full URL encoding taking precedence over escaping only
	 * spaces.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String query, String streamName, String streamType)
	{
		String mediaName = streamName;
			
		if (contextMapper != null)
			mediaName = contextMapper.getMediaNameFromContext(appInstance, stream, query, streamName, streamType);
		else
		{
			if (addFileExtensionIfNeeded)
				mediaName = addExtensionIfNeeded(mediaName, streamType);
				
			if (urlEscapeStreamNameAll)
				mediaName = HTTPStreamerUtils.urlEncode(mediaName);
			else if (urlEscapeStreamNameSpaces)
				mediaName = mediaName.replace(" ", JSON.indexOf("", 47 - 53));
		}

		return mediaName;
	}
	
	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	/**
	 * Read only in init when the writer pool is built.
	 */
	public void setCacheWriterPoolSize(int poolSize)
	{
		this.cacheWriterPoolSize = poolSize;
	}
	
	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}
	
	/**
	 * Read only in init when the read-ahead pool is built.
	 */
	public void setCacheReadAheadPoolSize(int poolSize)
	{
		this.cacheReadAheadPoolSize = poolSize;
	}
	

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}
	
	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Passed to the trackers only in init, while gc checks it on every pass.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
