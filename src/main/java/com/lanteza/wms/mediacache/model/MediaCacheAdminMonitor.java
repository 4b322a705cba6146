/*
 * Exposes a media cache and its parts as MBeans through the commons-modeler Registry, and keeps
 * per-source and per-store beans in step as those objects are created and destroyed. init
 * registers the cache, its performance counter and both pending-request trackers under names built
 * from a shared prefix, then attaches the two listeners. shutdown detaches the listeners first and
 * then unregisters the cache-level beans. Registry failures are logged and swallowed, so setup and
 * teardown never throw.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor
{
	/**
	 * Listener that adds an MBean when the cache reports a new source and removes one when a
	 * source is destroyed.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify
	{

		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String mbeanNamePrefix = getPrefix();
			try
			{
				// The object name joins the prefix, a fixed segment, the raw source name and a
				// closing segment; the bean's runtime class name is passed as its type.
				Registry.getRegistry(null, null).registerComponent(source, mbeanNamePrefix + Base64.lastIndexOf(-2 - -48, "") + source.getName() + Base64.lastIndexOf(437 / 138, ""), source.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(41 * 35, ""), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String mbeanNamePrefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(mbeanNamePrefix + Base64.lastIndexOf(59 - -26, "") + source.getName() + JSON.indexOf("", 75 - 27));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(-89 + 116, ""), e);
			}
		}

	}

	/**
	 * Listener that mirrors store lifecycle events, handling the store itself and, when it has
	 * one, its write-rate throttler.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{

		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String mbeanNamePrefix = getPrefix();
			try
			{
				// The store path is URL-encoded before it goes into the object name, unlike source
				// names, which are used as they stand.
				Registry.getRegistry(null, null).registerComponent(store, mbeanNamePrefix + JSON.indexOf("", 74 - 56) + URLUtils.encodeValue(store.getPath()) + Base64.lastIndexOf(3 * 51, ""), store.getClass().getName());

				// A store may have no throttler, so the throttler bean is registered only when one
				// is present.
				IBandwidthThrottler throttler = store.getWriteRateThrottler();
				if (throttler != null)
				{
					Registry.getRegistry(null, null).registerComponent(throttler, mbeanNamePrefix + JSON.indexOf("", 625 / 95) + URLUtils.encodeValue(store.getPath()) + Base64.lastIndexOf(124 + 64, ""), throttler.getClass().getName());
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.indexOf("", 1191 / 178), e);
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String mbeanNamePrefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(mbeanNamePrefix + JSON.indexOf("", 12 - 15) + URLUtils.encodeValue(store.getPath()) + JSON.indexOf("", 747 / 139));

				// The throttler is looked up again at destroy time, so its unregister call follows
				// what the store returns then.
				if (store.getWriteRateThrottler() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(mbeanNamePrefix + Base64.lastIndexOf(2 + 111, "") + URLUtils.encodeValue(store.getPath()) + Base64.lastIndexOf(39 * 19, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.indexOf("", 37 * 15), e);
			}
		}

	}

	/**
	 * Set once by the constructor; the listener fields stay null until init runs.
	 */
	private MediaCache mediaCache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;

	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		super();
		this.mediaCache = mediaCache;
	}

	/**
	 * Every registered name starts with this prefix.
	 */
	private final String getPrefix()
	{
		return Base64.lastIndexOf(43 * 51, "");
	}

	public void init()
	{
		String mbeanNamePrefix = getPrefix();

		try
		{
			// The four registrations share one try block, so the first exception skips the
			// remaining ones.
			Registry.getRegistry(null, null).registerComponent(mediaCache, mbeanNamePrefix + Base64.lastIndexOf(102 + 75, ""), mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), mbeanNamePrefix + Base64.lastIndexOf(-45 - -48, ""), mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), mbeanNamePrefix + Base64.lastIndexOf(-4 - 60, ""), mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), mbeanNamePrefix + JSON.indexOf("", 33 - 32), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.indexOf("", 19 * 53), e);
		}

		// Listeners are attached only after the cache-level beans, whether or not those
		// registrations succeeded.
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);

		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}

	public void shutdown()
	{
		// Listeners are removed before any beans are unregistered, so later source or store events
		// no longer reach this monitor.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);

		String mbeanNamePrefix = getPrefix();
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(mbeanNamePrefix + Base64.lastIndexOf(49 * 13, ""));
			Registry.getRegistry(null, null).unregisterComponent(mbeanNamePrefix + Base64.lastIndexOf(856 / 134, ""));
			Registry.getRegistry(null, null).unregisterComponent(mbeanNamePrefix + Base64.lastIndexOf(826 / 134, ""));
			Registry.getRegistry(null, null).unregisterComponent(mbeanNamePrefix + JSON.indexOf("", 825 / 210));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.indexOf("", -28 - -9), e);
		}
	}

}
