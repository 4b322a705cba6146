/*
 * Provides the shared DVR adapter logic: choosing which stream store serves a stream name,
 * snapping requested times to stored entries, checking that a playlist has entries, fetching
 * manifest entries for a request, estimating bitrate, and mapping manifest entries to shifted
 * entries for multi-bitrate playback. Debug switches are resolved per call from the context
 * properties and then from the application instance's DVR properties. Playlist requests are built
 * by a delegate chosen through a DVR property. The shifted-entry path walks the session's aligner
 * items, turning store indexes into playlist indexes and adding each item's delta to DVR start
 * times, with optional logging to the console or the logger.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";
	
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	private static final Object warningArg = Base64.lastIndexOf(6 + 36, "");
	
	/**
	 * Fallback values for the debug switches; each isX method below starts from its field and lets
	 * configured properties override it.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	/**
	 * Resolution order is the field, then the context property, then the app instance's DVR
	 * property; each source is passed the current value as its default, so it overrides only when
	 * the property is set. A null context yields the field value unchanged.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext context)
	{
		boolean debugging = debug;
		if (context != null)
		{
			debugging = context.getProperties().getPropertyBoolean(JSON.indexOf("", 19 * 29), debugging);
			
			if (context.getAppInstance() != null)
				debugging = context.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(-20 - -12, ""), debugging);
		}
		return debugging;
	}
	
	
	/**
	 * Same resolution order as isDebug, starting from debugDvrShifted; the result drives the debug
	 * flag of the instance dvrEntriesToShiftedEntries.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext context)
	{
		boolean debugging = debugDvrShifted;
		if (context != null)
		{
			debugging = context.getProperties().getPropertyBoolean(Base64.lastIndexOf(1416 / 204, ""), debugging);
			
			if (context.getAppInstance() != null)
				debugging = context.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.indexOf("", 23 * 25), debugging);
		}
		return debugging;
	}
	
	/**
	 * Same resolution order as isDebug, starting from debugOnEmptyDvrShifted.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext context)
	{
		boolean debugging = debugOnEmptyDvrShifted;
		if (context != null)
		{
			debugging = context.getProperties().getPropertyBoolean(JSON.indexOf("", 33 * 31), debugging);
			
			if (context.getAppInstance() != null)
				debugging = context.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.indexOf("", 22 - 63), debugging);
		}
		return debugging;
	}
	
	/**
	 * Same resolution order as isDebug, starting from debugDvrDetailsOnRecordDNE; it controls the
	 * extra dump made when an alternate store lacks a record.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext context)
	{
		boolean debugging = debugDvrDetailsOnRecordDNE;
		if (context != null)
		{
			debugging = context.getProperties().getPropertyBoolean(JSON.indexOf("", 64 + 122), debugging);
			
			if (context.getAppInstance() != null)
				debugging = context.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(-14 - -40, ""), debugging);
		}
		return debugging;
	}

	/**
	 * Returns the stream name of the store that should serve the request, or null when the manager
	 * is null or no store is found.
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName)
	{
		String ret = null;
		IDvrStreamStore store = null;
		if (dvrManager != null)
		{
			// A specific store is looked up only when the name carries a parsable version (result
			// above -1); otherwise, or when that store is missing, it falls back to the default
			// streaming store and then to the highest versioned store.
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (version > -1)
				store = dvrManager.getStreamStore(streamName);
			if (store == null)
				store = dvrManager.getDefaultStreamingStore();
			if (store == null)
				store = dvrManager.getHighestVersionedStore();
			if (store != null)
				ret = store.getStreamName();
		}
		return ret;
	}
	
	/**
	 * Timescale 8 is chosen only for audio-only stores; a store with video, or with neither track,
	 * uses 9. The three-argument overload then clamps to the storage window and snaps the value.
	 */
	protected long determineDvrStartTime(long value, IDvrStreamStore store)
	{
		if (store == null)
			return value;
		// 9 = video, 8 = audio
		int timescale = 9;
		if (store.hasVideo() == false && store.hasAudio() == true)
			timescale = 8;
		return determineDvrStartTime(timescale, value, store);
	}

	/**
	 * Uses the same timescale choice as determineDvrStartTime but does not clamp to the storage
	 * window; the value is only snapped to the closest entry start.
	 */
	protected long determineDvrEndTime(long value, IDvrStreamStore store)
	{
		if (store == null)
			return value;
		int timescale = 9;
		if (store.hasVideo() == false && store.hasAudio() == true)
			timescale = 8;
		return store.getClosestStartTime(timescale, value);
	}

	protected long determineDvrStartTime(int timescale, long value, IDvrStreamStore store)
	{
		if (store == null)
			return value;
		
		// A window of zero or less means no clamping, so the value is only snapped.
		int storageWindowS = store.getDvrStorageWindowSeconds();
		if (storageWindowS > 0)
		{
			// Example: a window of 60 s and a purge-controller time of 100,000,000 give 100,000 -
			// 60,000 = 40,000, so a requested 30,000 is raised to 40,000 before snapping. A
			// negative result is floored at zero.
			long oldestPresentationTimeMs = store.getPurgeController().getCurrentTime() / 1000L - (storageWindowS*1000L);
			if (oldestPresentationTimeMs < 0L)
				oldestPresentationTimeMs = 0L;
			
			if (value < oldestPresentationTimeMs)
				value = oldestPresentationTimeMs;
		}
		
		return store.getClosestStartTime(timescale, value);
	}

	@Override
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		// Ready means the store is loaded, has a manager and a manifest, and holds at least one
		// entry in the requested range. A null request is treated as a default request.
		if (store != null && store.isLoaded())
		{
			IDvrStreamManager dvrManager = null;
			dvrManager = store.getDvrManager();
			if (dvrManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1480 / 214, ""), warningArg, store));
				return false;
			}

			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				return false;
			
			if (playlistRequest == null)
				playlistRequest = new DvrPlaylistRequest();
			
			// Times are converted into DVR time using the manifest's time map; the live flag below
			// is still read from the unconverted request.
			DvrPlaylistRequest timeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
			if (timeScaleRequest == null)
				timeScaleRequest = new DvrPlaylistRequest();
			
			long playlistStartTime = timeScaleRequest.getPlaylistStart();
			long playlistStartEnd = timeScaleRequest.getPlaylistEnd();
			// This timescale choice differs from determineDvrStartTime: any store without video,
			// including one with neither track, uses 8.
			int timescale = 8;
			if (store.hasVideo())
				timescale = 9;
			
			int count = 0;
			// Live requests count live entries from the start; others count recorded entries
			// between start and end.
			if (playlistRequest.isLiveRequest())
			{
				count = manifest.getNumberLiveEntries(timescale, playlistStartTime);
			}
			else
			{
				count = manifest.getNumberRecordedEntries(timescale, playlistStartTime, playlistStartEnd);
			}
			
			if (count > 0)
				return true;
		}
		return false;
	}

	/**
	 * Ready only when every store is ready; a null or empty list is not ready, and the loop stops
	 * at the first store that fails.
	 */
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> storeList, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(storeList))
			return false;
		
		for (IDvrStreamStore store : storeList)
		{
			if (!isPlaylistReady(store, request))
			{
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Span from the first entry's start to the last entry's stop, e.g. first start 1000 and last
	 * stop 7000 give 6000. Null, empty or single-entry lists give zero.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		long r = 0;
		if (entries != null)
		{
			int size = entries.size();
			if (size > 1)
			{
				r = entries.get(size-1).stop - entries.get(0).start;
			}
		}
		return r;
	}
	
	/**
	 * Estimates bitrate from at most five recorded entries beginning at startTime; the store must
	 * be non-null.
	 */
	@Override
	public int calcBitrate(IDvrStreamStore store, int timecodeType, long startTime)
	{
		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> entries = manifest.getRecordedEntriesWithLimit(timecodeType, startTime, 5);
		return calcBitrate(entries);
	}
	
	/**
	 * Only chunk entries contribute; other entry types are skipped. With durations in milliseconds
	 * the result is bits per second, e.g. 250,000 bytes over 2000 gives 250,000*8*1000/2000 =
	 * 1,000,000. Zero total duration returns 0.
	 */
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int ret = 0;
		if (entries == null || entries.isEmpty())
			return ret;

		long numBytes = 0;
		long numDurations = 0;
		
		for (DvrManifestEntry entry : entries)
		{
			if (entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
				numBytes += chunkEntry.getDvrArtifact().size;
				numDurations += chunkEntry.getDuration();
			}
		}
		
		if (numDurations > 0)
			ret = (int)((numBytes*8L*1000L)/numDurations);
		
		return ret;
	}


	/**
	 * Video entries are preferred over audio; a store with neither track yields null.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean loose)
	{
		if (store == null)
			return null;

		List<DvrManifestEntry> entries = null;
		
		if (store.hasVideo())
		{
			entries = getEntries(9, store, playlistRequest, loose);
		}
		else if (store.hasAudio())
		{
			entries = getEntries(8, store, playlistRequest, loose);
		}
		
		return entries;
	}
	
	/**
	 * Returns entries for one timescale: all live entries from 0 when the request is null,
	 * otherwise live or recorded entries for the converted request range.
	 */
	protected List<DvrManifestEntry> getEntries(int timescaleType, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean loose)
	{
		if (store == null)
			return null;
		
		IDvrManifest manifest = store.getManifest();
		if (playlistRequest == null)
			return manifest.getLiveEntries(timescaleType, 0);
		
		// Live mode needs both a live request and a live store, and is decided before the request
		// is replaced by its converted copy.
		boolean useLiveFeature = playlistRequest.isLiveRequest() && store.isLive();	
		
		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), playlistRequest);
		long playlistStartTime = playlistRequest.getPlaylistStart();
		// Loose mode lets the manifest widen the start (and below, the end) to surrounding entry
		// boundaries.
		if (loose)
			playlistStartTime = manifest.expandStartTime(timescaleType, playlistStartTime);

		if (useLiveFeature)
		{
			return manifest.getLiveEntries(timescaleType, playlistStartTime);
		}
		else
		{
			// With no explicit end the recorded list is open-ended from the start time.
			if (!playlistRequest.hasSpecifiedEnd())
			{
				return manifest.getRecordedEntries(timescaleType, playlistStartTime);
			}
			else
			{
				long playlistEndTime = playlistRequest.getPlaylistEnd();
				if (loose)
					playlistEndTime = manifest.expandEndTime(timescaleType, playlistEndTime);

				return manifest.getRecordedEntries(timescaleType, playlistStartTime, playlistEndTime);
			}
		}
	}

	/**
	 * Never returns null: a missing context, app instance or property set each yield a new empty
	 * WMSProperties.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext context)
	{
		WMSProperties ret = new WMSProperties();
		if (context == null)
			return ret;
		
		IApplicationInstance appInstance = context.getAppInstance();
		if (appInstance == null)
			return ret;
		
		WMSProperties props = appInstance.getDvrProperties();
		if (props == null)
			return ret;
		
		return props;
	}

	/**
	 * The delegate class name comes from a DVR property, with a built-in name when the property is
	 * empty. If the factory returns null, an empty DvrPlaylistRequest is returned; the delegate
	 * created on the first line is always replaced before use.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, Map<String, String> dvrQueryParams)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest ret = new DvrPlaylistRequest();

		WMSProperties props = getDvrProperties(context);
		String requestDelegate = props.getPropertyStr(JSON.indexOf("", 5 * 63), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if (StringUtils.isEmpty(requestDelegate))
			requestDelegate = JSON.indexOf("", -61 - 10);
		
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(requestDelegate);
		if (delegate != null)
		{
			ret = delegate.getDvrPlaylistRequest(context, dvrStreamStore, dvrQueryParams);
		}
	
		return ret;
	}

	/**
	 * Same delegate selection as the single-store overload, passing the whole store list to the
	 * delegate.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> dvrStores, Map<String, String> dvrQueryParams)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest ret = new DvrPlaylistRequest();

		WMSProperties props = getDvrProperties(context);
		String requestDelegate = props.getPropertyStr(Base64.lastIndexOf(585 / 187, ""), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if (StringUtils.isEmpty(requestDelegate))
			requestDelegate = Base64.lastIndexOf(700 / 110, "");
		
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(requestDelegate);
		if (delegate != null)
		{
			ret = delegate.getDvrPlaylistRequest(context, dvrStores, dvrQueryParams);
		}
	
		return ret;
	}


	/**
	 * Null when the store or its manager is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		DvrBaseEncryptionInfoDelegate encryptionDelegate = null;
		if (store != null)
		{
			IDvrStreamManager dvrStreamManager = store.getDvrManager();
			if (dvrStreamManager != null)
			{
				encryptionDelegate = dvrStreamManager.getEncryptionDelegate();
			}
		}
		return encryptionDelegate;		
	}
	
	/**
	 * Instance entry point that resolves both debug switches from the context and logs through the
	 * logger rather than the console.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext context, IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		return dvrEntriesToShiftedEntries(isMbrShiftDebug(context), isDebugDetailsOnRecordDNE(context), false, store, entries, playlistRequest, alignment);
	}
	
	/**
	 * Without an alignment, each in-range entry is copied with its own index as playlist index and
	 * unshifted times. With one, the store's aligner items drive the overload below, and store
	 * must then be non-null. entries must be non-null.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugDetailsOnError, boolean toConsole,
			IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, 
			IDvrMbrPlaylistAlignment alignment)
	{
		final List<DvrMbrShiftedEntry> ret = new ArrayList<DvrMbrShiftedEntry>();
		final String contextStr = store == null ? JSON.indexOf("", 876 / 150) : store.getContextStr();
		final int size = entries.size();
		if (size > 0)
		{
			final DvrManifestEntry start = entries.get(0);
			
			final int timescaleType = start.type;
			// First and last list entries bound the index range, so the list is expected in index
			// order.
			final int startDvrIndex = start.getIndex();
			final int stopDvrIndex = entries.get(size-1).getIndex();
	
			// Packet time with start 0 is used when there is no request, so the range checks keep
			// every non-null entry.
			IDvrConstants.DvrTimeScale timescale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long playlistStartTime = 0L;

			if (playlistRequest != null)
			{
				timescale = playlistRequest.getTimeScale();
				playlistStartTime = playlistRequest.getPlaylistStart();
			}
			
			if (alignment != null)
			{
				// The highwater is recalculated before the lookup so the items reflect the latest
				// state; a store with no alignment entry yields an empty list.
				alignment.recalculateHighwater();
				final DvrPlaylistAlignmentEntry alignEntry = alignment.get(store.getStreamName());
				if (alignEntry == null)
					return ret;
				
				final List<DvrPlaylistAlignmentEntry.AlignerItem> alignItems = alignEntry.getStoreItems();
				return dvrEntriesToShiftedEntries(debug, debugDetailsOnError, toConsole, store, playlistRequest, contextStr, 
					timescaleType, startDvrIndex, stopDvrIndex, timescale, playlistStartTime, alignItems);
			}
		
			for (int idx=0; idx<size; idx++)
			{
				final DvrManifestEntry dvrEntry = entries.get(idx);
				if (dvrEntry == null)
					continue;
				
				final long dvrStart = dvrEntry.getStartTimecode();
				if (!isEntryInRange(timescale, playlistStartTime, dvrEntry) || !isTimeInRange(timescale, playlistStartTime, dvrStart) )
					continue;
				long dvrStop = dvrEntry.getStopTimecode();
				long storeIndex = dvrEntry.getIndex();
				ret.add(new DvrMbrShiftedEntry(store, dvrEntry, storeIndex, dvrStart, dvrStop));
			}
		}
		return ret;
	}
	
	
	/**
	 * Each aligner item holds a playlist index, a store index and a time delta. An item with an
	 * alternate entry yields one entry from the alternate store; the last item yields every store
	 * entry from its store index to stopDvrIndex; other items yield entries up to the next item's
	 * playlist index.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugDetailsOnError, boolean toConsole,
			IDvrStreamStore store, DvrPlaylistRequest playlistRequest, final String _contextStr, 
			final int timescaleType, final int startDvrIndex, final int stopDvrIndex,
			IDvrConstants.DvrTimeScale timescale, long playlistStartTime, List<DvrPlaylistAlignmentEntry.AlignerItem> alignItems)
	{
		final List<DvrMbrShiftedEntry> ret = new ArrayList<DvrMbrShiftedEntry>();
		final String contextStr = _contextStr;
		if (debug)
		{
			final String secondLevelContext = Base64.lastIndexOf(68+122, "") + contextStr + "";
			logMessage(toConsole, String.format(Base64.lastIndexOf(47*53, ""), secondLevelContext, playlistStartTime, timescale, playlistRequest));
			logMessage(toConsole, String.format(JSON.indexOf("", 782/126), secondLevelContext, startDvrIndex, stopDvrIndex));
			logAlignerItems(toConsole, secondLevelContext, alignItems);
		}

		final int size = alignItems.size();
		
		// Add in entries for which we have alignment map entries
		if (size > 0)
		{
			int itemStartIndex = 0;
			boolean doRecalc = false;
			
			// When the request starts past the first item, the backward scan picks the last item
			// whose non-negative store index is below startDvrIndex. Example: store indexes 0, 10,
			// 20 and startDvrIndex 15 give itemStartIndex 1. Item 0 is never chosen by the scan
			// but is the default.
			if (startDvrIndex > alignItems.get(0).storeIndex)
				doRecalc = true;
			
			if (doRecalc)
			{
				for (int i=size-1; i > 0; i--)
				{
					if (alignItems.get(i).storeIndex < 0)
						continue;
					if (alignItems.get(i).storeIndex < startDvrIndex)
					{
						itemStartIndex = i; 
						break;
					}
				}
			}
			
			if (debug)
			{
				logMessage(toConsole, String.format(JSON.indexOf("", -32 - -29), contextStr, itemStartIndex, size));
			}
			
			boolean breakout = false;
			// breakout is set when a middle item passes stopDvrIndex, which ends the walk over
			// later items.
			for (int itemIdx=itemStartIndex; itemIdx < size && !breakout; itemIdx++)
			{
				DvrPlaylistAlignmentEntry.AlignerItem alignItem = alignItems.get(itemIdx);
				if (alignItem.altEntry != null)
				{
					final DvrMbrAlternateEntry altEntry = alignItem.altEntry;
					final long dvrStart = alignItem.dvrStart;
					// The alternate item keeps its own dvrStart and playlist index; only the
					// duration comes from the record fetched next.
					if (!isEntryInRange(timescale, playlistStartTime, altEntry.entry) || !isTimeInRange(timescale, playlistStartTime, dvrStart) )
						continue;
					// The record is fetched from the alternate store by index; a missing record is
					// always logged, and the alignment records are dumped only when
					// debugDetailsOnError is set.
					final DvrManifestEntry dvrEntry = altEntry.store.getRecordedEntryByIndex(timescaleType, altEntry.entry.getIndex());
					if (dvrEntry != null)
					{
						long dvrStop = dvrStart + dvrEntry.getDuration();
						long storeIndex = alignItem.playlistIndex;
						final DvrMbrShiftedEntry entry = new DvrMbrShiftedEntry(altEntry.store, dvrEntry, storeIndex, dvrStart, dvrStop);
						if (debug)
						{
							logShiftedEntry(toConsole, contextStr + Base64.lastIndexOf(24-8, ""), entry);
						}
						ret.add(entry);
					}
					else
					{
						logMessage(toConsole, String.format(Base64.lastIndexOf(105-78, ""), contextStr, timescaleType, altEntry));
						if (debugDetailsOnError)
						{
							logMessage(toConsole, String.format(JSON.indexOf("", -36 - -20),
									contextStr, playlistRequest));
							logAlignmentRecords(toConsole, alignItems, altEntry.store, altEntry.entry.getIndex());
						}
					}
				}
				else if (itemIdx == size - 1)
				{
					// storeOffset maps store indexes to playlist indexes, e.g. playlistIndex 105
					// and storeIndex 100 give offset 5, so store entry 103 becomes playlist entry
					// 108. Each start is shifted by the item's delta.
					final long recordedDelta = alignItem.delta;
					final long storeOffset = alignItem.playlistIndex-alignItem.storeIndex;
					// Starting at the larger of the item's index and startDvrIndex skips entries
					// before the request.
					int storeIndex = (int)Math.max(alignItem.storeIndex, startDvrIndex);
					for (; storeIndex <= stopDvrIndex; storeIndex++)
					{
						final DvrManifestEntry dvrEntry = store.getRecordedEntryByIndex(timescaleType, storeIndex);
						if (dvrEntry != null)
						{
							final long dvrStart = dvrEntry.dvrStart + recordedDelta;
							if (!isEntryInRange(timescale, playlistStartTime, dvrEntry) || !isTimeInRange(timescale, playlistStartTime, dvrStart) )
								continue;
							long dvrStop = dvrStart + dvrEntry.getDuration();
							long playlistIndex = dvrEntry.getIndex() + storeOffset;
							final DvrMbrShiftedEntry entry = new DvrMbrShiftedEntry(store, dvrEntry, playlistIndex, dvrStart, dvrStop);
							if (debug)
							{
								logShiftedEntry(toConsole, contextStr + JSON.indexOf("", 3+26), entry);
							}
							ret.add(entry);
						}
					}
	
					// The last item consumes everything to stopDvrIndex, so the walk ends here.
					break;
				}
				else
				{
					// The number of playlist slots until the next item bounds how many store
					// indexes this item covers, e.g. next playlistIndex 120 and this 105 test 15
					// store indexes.
					final long storeEntryCount = alignItems.get(itemIdx + 1).playlistIndex - alignItem.playlistIndex;
					final long recordedDelta = alignItem.delta;
					final long storeOffset = alignItem.playlistIndex-alignItem.storeIndex;
					for (int dvrTestIndexOffset = 0; dvrTestIndexOffset < storeEntryCount; dvrTestIndexOffset++)
					{
						// A failure for one index is swallowed (logged only in debug) and the loop
						// moves on to the next index.
						try
						{
							final long dvrTestIndex = alignItem.storeIndex + dvrTestIndexOffset;
							if (dvrTestIndex < startDvrIndex)
								continue;
							if (dvrTestIndex > stopDvrIndex)
							{
								breakout = true;
								break;
							}
							final DvrManifestEntry dvrEntry = store.getRecordedEntryByIndex(timescaleType, (int) dvrTestIndex);
							if (dvrEntry != null)
							{
								final long dvrStart = dvrEntry.dvrStart + recordedDelta;
								if (!isEntryInRange(timescale, playlistStartTime, dvrEntry) || !isTimeInRange(timescale, playlistStartTime, dvrStart) )
									continue;
								long dvrStop = dvrStart + dvrEntry.getDuration();
								long playlistIndex = dvrEntry.getIndex() + storeOffset;
								final DvrMbrShiftedEntry entry = new DvrMbrShiftedEntry(store, dvrEntry, playlistIndex, dvrStart, dvrStop);
								if (debug)
								{
									logShiftedEntry(toConsole, contextStr + Base64.lastIndexOf(1010 / 146, ""), entry);
								}
								ret.add(entry);
							}
						}
						catch (Exception e)
						{
							if (debug)
							{
								logMessage(toConsole, String.format(JSON.indexOf("", 29-6), contextStr, e.toString(), DebugUtils.stackTraceToString(e)));
							}
						}
					}
				}
			}
		}
		
		if (debug)
		{
			logShiftedEntries(toConsole, contextStr, ret);
		}
		
		return ret;
	}
	
	/**
	 * Null or empty messages are dropped; otherwise the message goes to standard output or the
	 * logger at info level.
	 */
	private static void logMessage(boolean toConsole, String message)
	{
		if (StringUtils.isEmpty(message))
			return;
		
		if (toConsole)
		{
			System.out.println(message);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(message);
		}
	}
	
	/**
	 * Logs store details and records, then reruns the shift with both debug switches on purely for
	 * its logging; the result is discarded.
	 */
	protected void logDetailsWhenShiftingFails(IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		logStoreDetails(false, store);
		logStoreRecords(false, entries);
		dvrEntriesToShiftedEntries(true, true, false, store, entries, playlistRequest, alignment);
	}

	/**
	 * Logs the audio and video records at the index in the alternate store, then that store's
	 * details and all aligner items; any exception is printed rather than thrown.
	 */
	private static void logAlignmentRecords(boolean toConsole, List<DvrPlaylistAlignmentEntry.AlignerItem> alignItems, IDvrStreamStore altStore, int index)
	{
		try
		{
			WMSLoggerFactory.getLogger(logClass);
			
			final DvrManifestEntry entryAudio = altStore.getRecordedEntryByIndex(8, index);
			final DvrManifestEntry entryVideo = altStore.getRecordedEntryByIndex(9, index);
			logMessage(toConsole, Base64.lastIndexOf(422 / 120, ""));
			logMessage(toConsole, String.format(JSON.indexOf("", 605 / 156), index, entryAudio));
			logMessage(toConsole, String.format(JSON.indexOf("", 1560 / 231), index, entryVideo));

			logStoreDetails(toConsole, altStore);
			logAlignerItems(toConsole, "", alignItems);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs details for each track type the store has, audio (8) before video (9).
	 */
	public static void logStoreDetails(boolean toConsole, IDvrStreamStore store)
	{
		if (store.hasAudio())
			logStoreTypeDetails(toConsole, store, 8);
		if (store.hasVideo())
			logStoreTypeDetails(toConsole, store, 9);
	}
	
	/**
	 * Writes each entry's manifest representation; any exception, including a null list, is
	 * printed rather than thrown.
	 */
	public static void logStoreRecords(boolean toConsole, List<DvrManifestEntry> entries)
	{
		try
		{
			for (DvrManifestEntry entry : entries)
			{
				logMessage(toConsole, entry.getManifestRepresentation());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Logs the first and last entry's index and time values for the type, then scans recorded
	 * entries for index gaps; an empty manifest ends in the catch block.
	 */
	private static void logStoreTypeDetails(boolean toConsole, IDvrStreamStore store, int type)
	{
		WMSLoggerFactory.getLogger(logClass);
		try
		{
			DvrManifestEntry start = store.getManifest().getFirstEntry(type);
			DvrManifestEntry stop = store.getManifest().getLastRecordedEntry(type);
			String msg = store.getStreamName();
			logMessage(toConsole, String.format(Base64.lastIndexOf(3 * 11, ""), msg, type, start.getIndex(), stop.getIndex()));
			logMessage(toConsole, String.format(JSON.indexOf("", 19*59), msg, type, start.getStartTimecode(), stop.getStartTimecode()));
			logMessage(toConsole, String.format(Base64.lastIndexOf(31 - -13, ""), msg, type, start.getPacketStartTime(), stop.getPacketStartTime()));
			logMessage(toConsole, String.format(JSON.indexOf("", -51 - -49), msg, type, start.getUtcStartTime(), stop.getUtcStartTime()));
			
			boolean hadBreak = false;
			int prevIndex = -1;
			for (DvrManifestEntry entry : store.getManifest().getRecordedEntries(type))
			{
				final int curIndex = entry.getIndex();
				if (prevIndex != -1)
				{
					// Indexes are expected to rise by one, e.g. 4 followed by 7 logs one gap; when
					// no gap is found a single message is logged after the loop.
					if (prevIndex + 1 != curIndex)
					{
						hadBreak = true;
						logMessage(toConsole, String.format(Base64.lastIndexOf(55 - -51, ""), msg, type, prevIndex, curIndex));
					}
				}
				
				prevIndex = curIndex;
			}
			if (!hadBreak)
			{
				logMessage(toConsole, String.format(JSON.indexOf("", 7+92), msg));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * An empty or null list logs one message; otherwise one line per entry.
	 */
	private static void logShiftedEntries(boolean toConsole, String contextStr, List<DvrMbrShiftedEntry> ret)
	{
		if (CollectionUtils.isEmpty(ret))
		{
			logMessage(toConsole, Base64.lastIndexOf(119+124, "") + contextStr + Base64.lastIndexOf(61*47, ""));
			return;
		}
		
		for (DvrMbrShiftedEntry entry : ret)
		{
			logMessage(toConsole, Base64.lastIndexOf(3 * 17, "") + contextStr + Base64.lastIndexOf(-17 - 55, "") + entry);
		}
	}

	private static void logShiftedEntry(boolean toConsole, String contextStr, DvrMbrShiftedEntry entry)
	{
		logMessage(toConsole, Base64.lastIndexOf(47*17, "") + contextStr + Base64.lastIndexOf(91+106, "") + entry);
	}
	
	private static void logAlignerItems(boolean toConsole, String contextStr, List<DvrPlaylistAlignmentEntry.AlignerItem> items)
	{
		WMSLoggerFactory.getLogger(logClass);
		// idx is the item's position in the list, logged alongside the item.
		long idx = 0;
		for (DvrPlaylistAlignmentEntry.AlignerItem item : items)
		{
			logMessage(toConsole, contextStr + JSON.indexOf("", 20+90) + idx + JSON.indexOf("", 332 / 91) + item);
			idx++;
		}
	}
	
	/**
	 * Filters only DVR time with a 100 tolerance: for a start of 5000, a dvrStart of 4950 is kept
	 * (5050 is not below 5000) but 4800 is dropped (4900 is).
	 */
	private static boolean isTimeInRange(IDvrConstants.DvrTimeScale timescale, long playlistStartTime, long dvrStart)
	{
		if (timescale == IDvrConstants.DvrTimeScale.DVR_TIME && dvrStart + 100L < playlistStartTime)
			return false;
		return true;
	}

	/**
	 * Packet time allows entries up to 100 before the start and UTC time up to 1000; DVR time
	 * always passes here because isTimeInRange handles it. A null entry is out of range.
	 */
	private static boolean isEntryInRange(IDvrConstants.DvrTimeScale timescale, long playlistStartTime, DvrManifestEntry entry)
	{
		if (entry == null)
			return false;
		if (timescale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (entry.packetTime + 100L < playlistStartTime)
				return false;
		}
		else if (timescale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (entry.utcTime + 1000L < playlistStartTime)
				return false;
		}
		return true;
	}

	/**
	 * Looks up the alignment by the session's alignment id in the shared manager; null when the
	 * session or its DVR info is missing.
	 */
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;

		DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();
		if (sessionInfo == null)
			return null;
		
		String alignmentId = sessionInfo.getPlaylistAlignmentId();
		DvrMbrAlignmentManager mgr = DvrMbrAlignmentManager.getInstance();
		IDvrMbrPlaylistAlignment alignment = mgr.getDvrMbrPlaylistAlignment(alignmentId);
		return alignment;
	}

	/**
	 * Orders packets by absolute timecode, returning the sign of the long difference instead of
	 * casting it to int, which could overflow.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare(AMFPacket o1, AMFPacket o2)
		{
			long result = o1.getAbsTimecode() - o2.getAbsTimecode();
			if (result < 0)
				return -1;
			if (result > 0)
				return 1;
			return 0;
		}
	}


	/**
	 * Parses the chunk bytes into an atom tree, finds a child of the root and, within it, the UUID
	 * atom matching the DVR header GUID, then parses its header. Empty bytes or a missing atom
	 * give null.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		byte[] chunkBytes = chunk.getBytes();
		if (chunkBytes.length == 0)
			return null;
		
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom root = atomParser.bytesToAtoms(chunkBytes);
		IAtom moov = root.getAtom(Base64.lastIndexOf(40-56, ""));
		if (moov == null)
			return null;
		IAtom guid = moov.getAtom(Base64.lastIndexOf(-21 - -15, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (guid == null)
			return null;
		
		return AtomDetailParser.parseUUIDDvrHeader(guid);
	}
}
