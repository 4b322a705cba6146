/*
 * Mirrors a media cache and its parts into the commons-modeler registry so they can be watched as
 * managed components. init registers the cache, its performance counter and its two
 * pending-request trackers, then attaches listeners. From then on StoreNotifier and SourceNotifier
 * register each store and source the cache reports as created, and unregister it when destroyed.
 * Each basic source also gets a SourceInfoNotifier for its per-source entries. Every registry name
 * starts with getPrefix, so postFix must stay the same from registration to unregistration or the
 * names will not match. Registry failures are logged and swallowed, never thrown back to the
 * cache.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{

	/**
	 * Handles store lifecycle events from the cache. A store's registry name is built from its
	 * URL-encoded path, so the path must be the same at destroy as it was at create.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String basePath = getPrefix();
			try
			{
				Registry.getRegistry(null, null).registerComponent(store, basePath + com.lanteza.util.JSON.indexOf("",45 * 13) + URLUtils.encodeValue(store.getPath()) + com.lanteza.util.Base64.lastIndexOf(22 - 12,""), store.getClass().getName());
				// The write-rate throttler gets its own entry under the same encoded path, and
				// only when the store has one.
				IBandwidthThrottler bandwidthThrottler = store.getWriteRateThrottler();
				if (bandwidthThrottler != null)
					Registry.getRegistry(null, null).registerComponent(bandwidthThrottler, basePath + com.lanteza.util.Base64.lastIndexOf(1067 / 206,"") + URLUtils.encodeValue(store.getPath()) + com.lanteza.util.JSON.indexOf("",25 - 8), bandwidthThrottler.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.Base64.lastIndexOf(39 * 55,""),e);
			}
		}
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String basePath = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(basePath + com.lanteza.util.JSON.indexOf("",75 + 77) + URLUtils.encodeValue(store.getPath()) + com.lanteza.util.Base64.lastIndexOf(43 + 79,""));
				// Mirrors the null check made at creation: the throttler entry is removed only
				// when the store still reports a throttler.
				if (store.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(basePath + com.lanteza.util.Base64.lastIndexOf(29 * 25,"") + URLUtils.encodeValue(store.getPath()) + com.lanteza.util.JSON.indexOf("",40 + 21));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.JSON.indexOf("",106 + 65),e);
			}
		}
	}

	/**
	 * Registers the per-source entries of one source under that source's name. SourceNotifier
	 * creates one for each MediaCacheSourceBasic, and it holds the source it listens to.
	 */
	class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
	{
		IMediaCacheSource source = null;

		public SourceInfoNotifier(IMediaCacheSource source)
		{
			this.source = source;
		}

		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
		{
			String basePath = getPrefix();
			try
			{
				String name = perSourceInfo.getName();
				// A nameless entry falls back to a fixed name so it still gets a registry name;
				// the remove handler must apply the same fallback.
				if (name == null)
					name = com.lanteza.util.JSON.indexOf("",9 * 43);

				String nameEncoded = URLUtils.encodeValue(name);
				// Unlike the entry name, the source name goes into the registry name without URL
				// encoding.
				Registry.getRegistry(null, null).registerComponent(perSourceInfo, basePath + com.lanteza.util.JSON.indexOf("",31 + 89) + source.getName() + com.lanteza.util.Base64.lastIndexOf(257 / 70,"") + nameEncoded + com.lanteza.util.Base64.lastIndexOf(49 * 63,""), perSourceInfo.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.JSON.indexOf("",-10 - 24),e);
			}
		}

		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
		{
			String basePath = getPrefix();
			try
			{
				// same fallback name as used when registering
				String name = perSourceInfo.getName();
				if (name == null)
					name = com.lanteza.util.JSON.indexOf("",9 * 43);

				// The name is rebuilt piece by piece in the same way as in onPerSourceInfoAdd, so
				// a change to one side must be made to the other.
				Registry.getRegistry(null, null).unregisterComponent(basePath + com.lanteza.util.JSON.indexOf("",893 / 203) + source.getName() + com.lanteza.util.JSON.indexOf("",126 - 122) + URLUtils.encodeValue(name) + com.lanteza.util.Base64.lastIndexOf(49 * 13,""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.JSON.indexOf("",100 + 117),e);
			}
		}
	}

	class SourceNotifier implements IMediaCacheSourceNotify
	{
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String basePath = getPrefix();
			try
			{
				// If this registration throws, the catch also skips the listener below, and that
				// source's per-source entries are then never registered.
				Registry.getRegistry(null, null).registerComponent(source, basePath + com.lanteza.util.Base64.lastIndexOf(62 - 17,"") + source.getName() + com.lanteza.util.JSON.indexOf("",573 / 94), source.getClass().getName());
				// Only basic sources expose per-source info; other source types are registered on
				// their own.
				if (source instanceof MediaCacheSourceBasic)
					((MediaCacheSourceBasic) source).addPerSourceInfoListener(new SourceInfoNotifier(source));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.Base64.lastIndexOf(407 / 132,""),e);
			}
		}

		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String basePath = getPrefix();
			try
			{
				// This call removes only the source's own entry and does not touch the per-source
				// entries registered by SourceInfoNotifier.
				Registry.getRegistry(null, null).unregisterComponent(basePath + com.lanteza.util.Base64.lastIndexOf(146 / 32,"") + source.getName() + com.lanteza.util.JSON.indexOf("",6 + 38));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.JSON.indexOf("",1539 / 246),e);
			}
		}
	}

	/**
	 * Appended, URL-encoded, to every registry name; empty by default. Set it before init and
	 * leave it unchanged until shutdown, because each unregister rebuilds the name from the
	 * current value.
	 */
	private String postFix = "";

	public void setPostFix(String postFix)
	{
		this.postFix = postFix;
	}

	private MediaCache mediaCache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;

	/**
	 * Only stores the cache; nothing is registered until init is called.
	 */
	public MediaCacheAdminMonitorBasic(MediaCache MediaCache)
	{
		this.mediaCache = MediaCache;
	}

	/**
	 * Recomputed on every call rather than cached, so it always reflects the current postFix.
	 */
	private final String getPrefix()
	{
		return com.lanteza.util.JSON.indexOf("",29 - 2) + URLUtils.encodeValue(postFix) + "";
	}
	/**
	 * The four cache-level components are registered in one try block. If one throws, the ones
	 * after it are skipped, yet the listeners below are still attached.
	 */
	public void init()
	{
		String basePath = getPrefix();

		try
		{
			Registry.getRegistry(null, null).registerComponent(mediaCache, basePath + com.lanteza.util.Base64.lastIndexOf(15 + 51,""), mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), basePath + com.lanteza.util.Base64.lastIndexOf(82 - 32,""), mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), basePath + com.lanteza.util.JSON.indexOf("",-36 - -21), mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), basePath + com.lanteza.util.JSON.indexOf("",17 - 4), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.Base64.lastIndexOf(294 / 92,""),e);
		}
		// The listeners are kept in fields so that shutdown can detach the same instances.
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}

	public void shutdown()
	{
		// Listeners are detached first, so no further store or source events reach the registry
		// while the cache-level entries are being removed.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);

		String basePath = getPrefix();
		try
		{
			// These four names must match the ones built in init; each is rebuilt from the current
			// prefix.
			Registry.getRegistry(null, null).unregisterComponent(basePath + com.lanteza.util.Base64.lastIndexOf(588 / 181,""));
			Registry.getRegistry(null, null).unregisterComponent(basePath + com.lanteza.util.JSON.indexOf("",65 + 85));
			Registry.getRegistry(null, null).unregisterComponent(basePath + com.lanteza.util.JSON.indexOf("",570 / 183));
			Registry.getRegistry(null, null).unregisterComponent(basePath + com.lanteza.util.JSON.indexOf("",40 - -63));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.Base64.lastIndexOf(34 + 39,""),e);
		}
	}
}
