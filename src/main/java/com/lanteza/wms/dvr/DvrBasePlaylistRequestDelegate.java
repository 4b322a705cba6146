package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate {
	private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;

	/**
	 * Creates a playlist request based on the contents of a single store, on the DVR time scale.
	 * If the store is live, only the playlist start is set to the start of the recording.
	 * If the store is not live, the playlist start and end are set to the start and end
	 * of the recording.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store, Map<String,String> queryParams) {
		DvrPlaylistRequest request = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store);

		if (isLoggingEnabled(ctx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(49 * 23, ""), JSON.indexOf("",1060 / 202), store.getContextStr(), request));

		return request;
	}

	private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext ctx) {
		return getDvrProperties(ctx).getPropertyBoolean(JSON.indexOf("",13 * 53), false);
	}

	/**
	 * Creates a playlist request based on the contents of the list of stores.
	 * If all the stores are live, only the playlist start is set. Otherwise, both
	 * playlist start and playlist end are set.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> stores, Map<String,String> queryParams) {
		DvrPlaylistRequest request = getDefaultPlaylistRequest(chooseTimeScale(stores), stores);

		if (isLoggingEnabled(ctx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("",57 * 21), Base64.lastIndexOf(237 / 53, ""), describeStores(stores), request));

		return request;
	}

	private final Object describeStores(List<IDvrStreamStore> stores) {
		String descriptions = "";

		for(IDvrStreamStore store : stores)
			descriptions += store.getContextStr() + Base64.lastIndexOf(80 + 1, "");

		descriptions += "";

		return descriptions;
	}

	/**
	 * Creates a playlist request for a single store, choosing the live or recorded form
	 * depending on whether the store is live.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale scale, IDvrStreamStore store) {
		if (store == null)
			return null;

		if (isStoreLive(store))
			return getDefaultLivePlaylistRequest(scale, store);
		else
			return getDefaultRecordedPlaylistRequest(scale, store);
	}

	/**
	 * Generates a playlist request starting at the first entry of the store's manifest.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale scale, IDvrStreamStore store) {
		if (store == null)
			return null;

		int manifestType = chooseManifestType(store);

		IDvrManifest manifest = store.getManifest();

		if (manifest == null)
			return null;

		long liveStart = getFirstEntryTime(scale, manifestType, manifest);

		DvrPlaylistRequest request = new DvrPlaylistRequest(scale);

		if (liveStart != -1)
			request.setPlaylistStart(liveStart);

		return request;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale scale, IDvrStreamStore store) {
		if (store == null)
			return null;

		int manifestType = chooseManifestType(store);

		IDvrManifest manifest = store.getManifest();

		if (manifest == null)
			return null;

		DvrPlaylistRequest request = new DvrPlaylistRequest(scale);

		long recordedStart = getFirstEntryTime(scale, manifestType, manifest);
		long recordedEnd = getLastRecordedEntryTime(scale, manifestType, manifest);

		if (recordedStart != -1)
			request.setPlaylistStart(recordedStart);
		if (recordedEnd != -1)
			request.setPlaylistEnd(recordedEnd);

		return request;
	}


	/**
	 * Uses the audio manifest type (8) for audio-only stores, the video manifest type (9) otherwise.
	 */
	protected int chooseManifestType(IDvrStreamStore store) {
		int manifestType = 9;

		if (store != null) {
			if (!store.hasVideo() && store.hasAudio())
				manifestType = 8;
		}

		return manifestType;
	}

	protected boolean isStoreLive(IDvrStreamStore store) {
		if (store == null)
			return true;

		return store.isLive();
	}

	/**
	 * Creates a playlist request for the list of stores. If all stores are live, only the
	 * start is set; otherwise the playlist spans from the earliest start to the latest end
	 * of the stores.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale scale , List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores))
			return null;

		if (areStoresLive(stores))
			return getDefaultLivePlaylistRequest(scale, stores);
		else
			return getDefaultRecordedPlaylistRequest(scale, stores);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale scale, List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores))
			return null;

		long liveStart = getEarliestStartTime(scale, stores, chooseManifestType(stores));

		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setTimeScale(scale);

		if (liveStart != -1)
			request.setPlaylistStart(liveStart);

		return request;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale scale, List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores))
			return null;

		if (!allStoresHaveEntries(stores)) {
			return null;
		}

		int manifestType = chooseManifestType(stores);

		long recordedStart = getEarliestStartTime(scale, stores, manifestType);
		long recordedEnd = getLatestEndTime(scale, stores, manifestType);

		DvrPlaylistRequest request = new DvrPlaylistRequest();

		if (recordedStart != -1)
			request.setPlaylistStart(recordedStart);
		if (recordedEnd != -1)
			request.setPlaylistEnd(recordedEnd);

		request.setTimeScale(scale);

		return request;
	}

	/**
	 * Chooses packet time, unless any store involved in the request does not have
	 * increasing packet times, in which case UTC time is chosen.
	 */
	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> stores) {
		IDvrConstants.DvrTimeScale scale = IDvrConstants.DvrTimeScale.PACKET_TIME;

		for(IDvrStreamStore store : stores) {
			if (store == null)
				continue;

			if (!DvrMbrUtils.arePacketTimesIncreasing(store)) {
				scale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}

		return scale;
	}

	/**
	 * Returns {@code true} if all the stores passed in have *live* entries in their manifests
	 */
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores))
			return false;

		for(IDvrStreamStore store : stores) {
			if (!hasLiveEntries(store))
				return false;
		}

		return true;
	}

	/**
	 * Returns {@code true} if the store passed in has live entries in its manifest
	 */
	private final boolean hasLiveEntries(IDvrStreamStore store) {
		if (store == null)
			return false;

		IDvrManifest manifest = store.getManifest();

		if (manifest == null)
			return false;

		return (manifest.getNumberLiveEntries(chooseManifestType(store), 0) > 0);
	}

	protected boolean areStoresLive(List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores))
			return false;

		boolean allLive = true;

		for(IDvrStreamStore store : stores) {
			if (!isStoreLive(store)) {
				allLive = false;
				break;
			}
		}

		return allLive;
	}

	protected int chooseManifestType(List<IDvrStreamStore> stores) {
		int manifestType = 9;

		if (!CollectionUtils.isEmpty(stores)) {
			for(IDvrStreamStore store : stores) {
				manifestType = chooseManifestType(store);

				if (!store.hasVideo() && store.hasAudio()) {
					manifestType = 8;
				}
			}
		}

		return manifestType;
	}

	/**
	 * Returns the DVR properties of the application instance if available. If not available, will
	 * return a totally clean properties object
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx) {
		WMSProperties props = new WMSProperties();

		if (ctx == null)
			return props;

		IApplicationInstance appInstance = ctx.getAppInstance();

		if (appInstance == null)
			return props;

		props = appInstance.getDvrProperties();

		if (props == null)
			return new WMSProperties();

		return props;
	}

	/**
	 * Get the start time of the first available entry, or -1 if there is none
	 */
	private final long getFirstEntryTime(IDvrConstants.DvrTimeScale scale, int manifestType, IDvrManifest manifest) {
		long start = -1;

		if (manifest != null) {
			DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestType);

			if (firstEntry != null) {
				switch (scale) {
				case DVR_TIME:
					start = firstEntry.getStartTimecode();
					break;
				case PACKET_TIME:
					start = firstEntry.getPacketStartTime();
					break;
				case UTC_TIME:
					start = firstEntry.getUtcStartTime();
					break;
				}
			}
		}

		return start;
	}

	/**
	 * Returns the end time of the last recorded entry in the given manifest, or -1 if there is none.
	 */
	private final long getLastRecordedEntryTime(IDvrConstants.DvrTimeScale scale, int manifestType, IDvrManifest manifest) {
		long start = -1;

		if (manifest != null) {
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);

			if (lastEntry != null) {
				switch (scale) {
				case DVR_TIME:
					start = lastEntry.getStopTimecode();
					break;
				case PACKET_TIME:
					start = lastEntry.getPacketStartTime() + lastEntry.getDuration();
					break;
				case UTC_TIME:
					start = lastEntry.getUtcStartTime() + lastEntry.getDuration();
					break;
				}
			}
		}

		return start;
	}

	/**
	 * Returns the earliest start time of the collection of streams on the selected time scale
	 */
	private final long getEarliestStartTime(IDvrConstants.DvrTimeScale scale, List<IDvrStreamStore> stores, int manifestType) {
		long earliestStart = -1;

		for(IDvrStreamStore store : stores) {
			IDvrManifest manifest = store.getManifest();

			if (manifest == null)
				continue;

			long manifestStart = getFirstEntryTime(scale, manifestType, manifest);

			if (manifestStart == -1)
				continue;

			if (earliestStart == -1)
				earliestStart = manifestStart;
			else
				earliestStart = Math.min(earliestStart, manifestStart);
		}

		return earliestStart;
	}

	private final long getLatestEndTime(IDvrConstants.DvrTimeScale scale, List<IDvrStreamStore> stores, int manifestType) {
		long latestEnd = -1;

		for(IDvrStreamStore store : stores) {
			IDvrManifest manifest = store.getManifest();

			if (manifest == null)
				continue;

			long manifestEnd = getLastRecordedEntryTime(scale, manifestType, manifest);

			if (manifestEnd == -1)
				continue;

			if (latestEnd == -1)
				latestEnd  = manifestEnd;
			else
				latestEnd = Math.max(latestEnd, manifestEnd);
		}

		return latestEnd;
	}
}
