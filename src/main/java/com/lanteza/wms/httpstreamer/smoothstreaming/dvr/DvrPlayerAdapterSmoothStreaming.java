/*
 * Serves DVR recordings to Smooth Streaming players: it builds the text playlist for one stream
 * store or for a multi-bitrate set of renditions, and returns single media chunks looked up by
 * playlist index or by time. The playlist builders read manifest entries per track, shift them
 * into playlist time through the base class, and emit a stream-level header, per-rendition quality
 * levels and chunk timelines, plus a PlayReady protection header when the chunks carry PlayReady
 * key info. The chunk readers fetch a stored chunk, may strip codec config and media payload or
 * PlayReady-encrypt its samples, and then rewrite its atom tree so it carries the chunk index,
 * time offset and read-ahead timing of the chunks that follow. Settings such as counts and flags
 * come from a context object built anew from the DVR properties on every call.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> selfClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Resolved once per class load and passed as the first argument of every log message in this
	 * class.
	 */
	private static final Object logPrefix = Base64.lastIndexOf(35 - -27, "");

	/**
	 * Passed as the last argument of PlayReadyUtils.encryptVideo for every video packet; protected
	 * so a subclass can change it before chunks are served.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance handed to getDvrChunkNearTime when a chunk is looked up by time, so a request that
	 * lands close to a chunk start still finds that chunk.
	 */
	private long nearTimeTolerance = 50L;
	/**
	 * Monitor for the encryptor set-up and sample-encryption blocks in both chunk readers; each of
	 * those methods assigns a new object to it before using it.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so it is shared by every instance: error logging in the PlayReady paths stops once
	 * eight errors have been logged in total, while the failing request still returns null or an
	 * empty result.
	 */
	private static int encryptionErrorCount = 0;

	/**
	 * Starts from the base class flag, then lets an application-context property override it, then
	 * lets a DVR property of the application instance override that; the last source present wins,
	 * and a null context keeps the base value.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		boolean debug = super.isDebug(httpStreamerAppContext);
		if (httpStreamerAppContext != null)
		{
			debug = httpStreamerAppContext.getProperties().getPropertyBoolean(Base64.lastIndexOf(91 + 28, ""),
					debug);
			if (httpStreamerAppContext.getAppInstance() != null)
				debug = httpStreamerAppContext.getAppInstance().getDvrProperties()
						.getPropertyBoolean(Base64.lastIndexOf(17 - -32, ""), debug);
		}
		return debug;
	}

	/**
	 * Builds the playlist for a single stream store and returns its bytes, or null when the store
	 * is null, has no video, yields no video entries, yields no shifted entries, or any step
	 * throws. The text is assembled in order: a leading line, a live or recorded header, the video
	 * stream index, the audio stream index if the store has audio, an optional protection header
	 * and a closing piece.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext,
			IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpStreamerAppContext);
		if (debug)
			WMSLoggerFactory.getLogger(selfClass)
					.info(String.format(Base64.lastIndexOf(193 / 46, ""),
							new Object[] { logPrefix, playlistRequest, dvrStreamStore.getContextStr() }));

		DvrPlayerAdapterContextSmooth smoothCtx = getSmoothContext(httpStreamerAppContext);

		try
		{
			// With no request the playlist is treated as a live one starting at time 0; a request
			// that cannot be converted to the DVR time scale also leaves the start at 0.
			boolean isRequestedLive = true;
			long startTime = 0;
			if (playlistRequest != null)
			{
				DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore,
						playlistRequest);
				if (timeScaledRequest != null)
					startTime = timeScaledRequest.getPlaylistStart();
				isRequestedLive = playlistRequest.isLiveRequest();
			}
			// Live settings are used only when the request asks for live and the store itself is
			// still live; a live request against a finished recording gets the recorded header.
			boolean isLive = isRequestedLive && dvrStreamStore.isLive();

			// The DVR manager's minimum chunk count, written minus one into the live header.
			int minAvailableChunkCount = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

			StringBuffer xml = new StringBuffer();
			xml.append(JSON.indexOf("", 36 - 12)).append("\n");

			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(36 - 42, ""),
						logPrefix, dvrStreamStore));
				return null;
			}

			// Video entries (track 9) are fetched first; without them no playlist is produced at
			// all.
			List<DvrManifestEntry> entries = getEntries(9, dvrStreamStore, playlistRequest, true);
			if (entries == null || entries.isEmpty())
				return null;

			// The codec entry active at the start time describes both the video and the audio
			// quality levels below.
			DvrManifestCodecEntry manifestEntry = dvrStreamStore.getManifest().getCodecEntryForTime(startTime);
			DvrManifestCodecEntry codecEntry = null;
			if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry) manifestEntry;

			// Shifting maps the manifest entries onto playlist timing; no alignment is passed
			// because this playlist covers one store only.
			List<DvrMbrShiftedEntry> ntrEntries = dvrEntriesToShiftedEntries(httpStreamerAppContext, dvrStreamStore,
					entries, playlistRequest, null);
			if (CollectionUtils.isEmpty(ntrEntries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(httpStreamerAppContext))
					logDetailsWhenShiftingFails(dvrStreamStore, entries, playlistRequest, null);
				return null;
			}

			// The duration and the storage window are both scaled by 10000 into the 100ns values;
			// for example a 3600-second window gives 3,600,000 ms and then 36,000,000,000.
			long duration = calculateDuration(ntrEntries);
			long dvrWindowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
			long duration100ns = duration * 10000;
			long dvrWindowDuration100ns = dvrWindowDuration * 10000;
			long isManifestStream = 10000000;

			// The two header variants differ in which smoothCtx flags select their two text
			// options and in the trailing value: the live one writes the chunk count minus one and
			// the window, the recorded one writes the duration only when cacheEnabled is set and 0
			// otherwise.
			if (isLive)
			{
				String canPlay = smoothCtx.playbackEnabled ? JSON.indexOf("", 5 - 62)
						: Base64.lastIndexOf(-63 - -4, "");

				String canCapture = smoothCtx.seekEnabled ? Base64.lastIndexOf(622 / 94, "")
						: JSON.indexOf("", 37 * 23);

				xml.append(String.format(Base64.lastIndexOf(1052 / 210, ""), smoothCtx.chunkCount,
						smoothCtx.fragmentCount, isManifestStream, canPlay, canCapture));

				xml.append(String.format(JSON.indexOf("", -48 - -54), (minAvailableChunkCount - 1),
						dvrWindowDuration100ns));
			}
			else
			{
				String canCache = smoothCtx.liveEnabled ? Base64.lastIndexOf(-37 - -26, "")
						: JSON.indexOf("", 1410 / 223);

				String canSeek = smoothCtx.recordingEnabled ? JSON.indexOf("", 861 / 137)
						: Base64.lastIndexOf(28 - -58, "");

				xml.append(String.format(JSON.indexOf("", 1112 / 180), smoothCtx.chunkCount,
						smoothCtx.fragmentCount, isManifestStream, canCache, canSeek));

				xml.append(String.format(Base64.lastIndexOf(-58 + 87, ""),
						smoothCtx.cacheEnabled ? duration100ns : 0L));
			}
			xml.append("\n");

			// A computed bitrate of zero or less falls back to 400000 for video; the audio track
			// below falls back to 12500.
			int maintainBitrate = calcBitrate(entries);
			if (maintainBitrate <= 0)
				maintainBitrate = 400000;

			xml.append(buildVideoStreamIndex(dvrStreamStore, smoothCtx, ntrEntries, codecEntry, maintainBitrate, null));

			if (dvrStreamStore.hasAudio())
			{
				// The audio entries replace the video ones in entries and ntrEntries, so when the
				// store has audio the protection header below is built from the first audio entry
				// rather than the first video entry.
				entries = getEntries(8, dvrStreamStore, playlistRequest, true);
				ntrEntries = dvrEntriesToShiftedEntries(httpStreamerAppContext, dvrStreamStore, entries,
						playlistRequest, null);

				maintainBitrate = calcBitrate(entries);
				if (maintainBitrate <= 0)
					maintainBitrate = 12500;

				xml.append(buildAudioStreamIndex(dvrStreamStore, smoothCtx, ntrEntries, codecEntry, maintainBitrate,
						null));
			}

			// An empty string here means no protection header is written.
			String encrStr = buildProtectionHeader(httpStreamerAppContext, dvrStreamStore, ntrEntries);

			if (!StringUtils.isEmpty(encrStr))
				xml.append(encrStr);

			xml.append(Base64.lastIndexOf(3 * 51, ""));

			if (debug)
				WMSLoggerFactory.getLogger(selfClass)
						.info(String.format(Base64.lastIndexOf(35 - 51, ""),
								new Object[] { logPrefix, dvrStreamStore.getContextStr(), xml.toString() }));

			// String.getBytes uses the platform default charset.
			return xml.toString().getBytes();
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(
					String.format(JSON.indexOf("", 877 / 143), logPrefix, dvrStreamStore.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Returns the protection header text for the first shifted entry, or an empty string when
	 * there is no encryption delegate, no entries, no encryption info for that chunk, or the info
	 * is not PlayReady. The chunk index is taken from the first entry's manifest entry and
	 * narrowed to int for the delegate lookup.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpStreamerAppContext,
			IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> ntrEntries)
	{
		StringBuffer encrStr = new StringBuffer();
		DvrBaseEncryptionInfoDelegate encrInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		if (encrInfoDelegate != null)
		{
			if (!ntrEntries.isEmpty())
			{
				DvrMbrShiftedEntry ntrEntryFirst = ntrEntries.get(0);
				DvrManifestEntry manifestEntry = ntrEntryFirst.entry;

				long chunkIndex = manifestEntry.getIndex();

				IDvrEncryptionInfo encrInfo = encrInfoDelegate.getEncryptionInfo(2, (int) chunkIndex, manifestEntry,
						httpStreamerAppContext, dvrStreamStore);

				if (encrInfo != null)
				{
					// Only PlayReady key info can produce a header; any other encryption info is
					// logged as a warning and nothing is added.
					if ((Object) encrInfo instanceof PlayReadyKeyInfo)
					{
						byte[] protectionHeaderBytes;
						String protectionHeader = "";

						PlayReadyKeyInfo playReadyInfo = (PlayReadyKeyInfo) (Object) encrInfo;
						try
						{
							// When the header bytes come back null the header is written with an
							// empty value between its surrounding pieces.
							protectionHeaderBytes = playReadyInfo.getProtectionHeaderBytes(10240);
							if (protectionHeaderBytes != null)
								protectionHeader = Base64.encodeBytes(protectionHeaderBytes, 8);

							encrStr.append(JSON.indexOf("", 699 / 185));
							encrStr.append(JSON.indexOf("", 17 - 42) + protectionHeader
									+ Base64.lastIndexOf(62 + 4, "") + "\n");
							encrStr.append(JSON.indexOf("", 591 / 144));
						}
						catch (Exception e)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(selfClass).error(
										String.format(Base64.lastIndexOf(-64 - -16, ""),
												logPrefix, dvrStreamStore.getContextStr(), chunkIndex, playReadyInfo,
												e.getMessage(), manifestEntry),
										e);
								encryptionErrorCount++;
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(45 * 59, ""),
								logPrefix, encrInfo));
					}
				}
			}
		}

		return encrStr.toString();
	}

	/**
	 * Converts the storage window from seconds to milliseconds; zero or a negative window yields
	 * 0, for example 120 seconds gives 120000.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
		long window = 0;
		if (dvrStorageWindowSeconds > 0)
			window = dvrStorageWindowSeconds * 1000;
		return window;
	}

	/**
	 * Builds the playlist for a multi-bitrate set: one audio stream index taken from a single
	 * store and one video stream index holding a quality level for each rendition that has
	 * entries. Stores are looked up per bitrate key through the DVR manager named by the session.
	 * Any exception is logged and turns into an empty string rather than null.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext,
			Map<String, String> httpAliasParams, IApplicationInstance applicationInstance,
			DvrSessionInfo dvrSessionInfo, String fileExt, boolean isAudio,
			SmoothStreamingLivePlaylist livePlaylist, DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			StringBuffer xml = new StringBuffer();

			boolean debug = isDebug(httpStreamerAppContext);
			if (debug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.indexOf("", 15 + 41), logPrefix,
						playlistRequest, applicationInstance.getName(), dvrSessionInfo, fileExt));

			String managerId = dvrSessionInfo.getDvrManagerId();

			// -1 marks the value as not yet read; it is filled from the audio store or, failing
			// that, the first video store found. If no store is found it stays -1 and the live
			// header receives -2.
			int minAvailableChunkCount = -1;

			DvrPlayerAdapterContextSmooth smoothCtx = getSmoothContext(httpStreamerAppContext);

			String firstQuality = null;
			// Bitrate used for the audio quality level when neither the playlist nor the entries
			// supply one.
			int firstQualityBitrate = 12500;
			String audioTrackFileName = livePlaylist.getAudioStreamName();

			// Picks the store for the audio track: the first rendition with a stream name supplies
			// the default and its bitrate, but a rendition whose stream name equals the playlist's
			// audio stream name replaces that store name while the bitrate stays that of the first
			// rendition.
			for (String key : livePlaylist.getBitrates())
			{
				// Bitrate keys must parse as integers; a non-numeric key throws and the whole
				// playlist becomes an empty string.
				int quality = Integer.parseInt(key);

				SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(key);
				String entryStream = entry.getStreamName();

				if (entryStream == null)
					continue;

				if (firstQuality == null)
				{
					firstQuality = entryStream;
					firstQualityBitrate = quality;
				}

				if (entryStream.equals(audioTrackFileName))
					firstQuality = entryStream;
			}

			IDvrStreamStore audioTrackStore = null;
			IDvrStreamManager audioTrackManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, managerId,
					firstQuality, true);
			// A missing manager or store for the chosen audio rendition is only logged; the loop
			// below may still pick a store that has audio.
			if (audioTrackManager == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 101 + 114), logPrefix,
						applicationInstance == null ? "" : applicationInstance.getContextStr(), firstQuality));
			}
			else
			{
				String first_stream_version = determineStreamVersion(audioTrackManager, firstQuality);
				audioTrackStore = audioTrackManager.getStreamStore(first_stream_version);
				if (audioTrackStore == null)
					WMSLoggerFactory.getLogger(selfClass)
							.warn(String.format(Base64.lastIndexOf(111 + 8, ""),
									logPrefix, applicationInstance == null ? "" : applicationInstance.getContextStr(),
									firstQuality, first_stream_version));
			}

			// Maps each bitrate key to its stream store; renditions whose manager or store cannot
			// be found are logged and left out, and the video loop skips them.
			Map<String, IDvrStreamStore> qualityStoresMap = new HashMap<String, IDvrStreamStore>();
			List<String> bitrates = livePlaylist.getBitrates();
			boolean allStoresLive = true;
			for (String key : bitrates)
			{
				SmoothStreamingLivePlaylistEntry entry = null;
				entry = livePlaylist.get(key);
				IDvrStreamStore dvrStore = null;
				String streamName = entry.getStreamName();
				IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, managerId,
						streamName, true);
				if (dvrManager == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 22 - 2),
							logPrefix, applicationInstance == null ? "" : applicationInstance.getContextStr(),
							streamName));
					continue;
				}
				String storeName = determineStreamVersion(dvrManager, streamName);
				dvrStore = dvrManager.getStreamStore(storeName);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(selfClass)
							.warn(String.format(Base64.lastIndexOf(3 * 39, ""),
									logPrefix, applicationInstance == null ? "" : applicationInstance.getContextStr(),
									streamName, storeName));
					continue;
				}

				qualityStoresMap.put(key, dvrStore);

				// One finished rendition is enough to turn off live settings for the whole
				// playlist.
				if (!dvrStore.isLive())
					allStoresLive = false;

				// use the first one that has audio (if there are only video
				// renditions)
				if (audioTrackStore == null && dvrStore.hasAudio())
				{
					audioTrackStore = dvrStore;
				}
			}

			// Live settings need every found store to be live and, when a request is given, the
			// request to ask for live.
			boolean useLiveSettings = allStoresLive;
			if (playlistRequest != null)
				useLiveSettings = useLiveSettings && playlistRequest.isLiveRequest();

			long duration = 0;
			long dvrWindowDuration = 0;
			long isManifestStream = 10000000;
			long duration100ns = 0;
			long dvrWindowDuration100ns = 0;
			int maintainBitrate;

			String audioTrackString = "";
			// The audio stream index is built only when the chosen store really has audio;
			// otherwise the playlist carries video alone.
			if (audioTrackStore != null && audioTrackStore.hasAudio())
			{
				IDvrManifest manifest = audioTrackStore.getManifest();
				// The request is converted with this store's own time map, since each store may
				// use a different time scale.
				DvrPlaylistRequest audioRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),
						playlistRequest);
				long startTime = audioRequest.getPlaylistStart();
				DvrManifestCodecEntry codecEntry = null;

				DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(startTime);
				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) codecEntryForTime;

				if (minAvailableChunkCount == -1)
					minAvailableChunkCount = audioTrackStore.getDvrManager().getMinimumAvailableChunks();

				List<DvrManifestEntry> entries = getEntries(8, audioTrackStore, audioRequest, false);
				if (entries != null && !entries.isEmpty())
				{
					// use the audio bitrate given by the playlist
					if (!isAudio)
					{
						if (livePlaylist.getEntryBitrateAudio() > 0)
							firstQualityBitrate = livePlaylist.getEntryBitrateAudio();
						else if (livePlaylist.getAudioBitrate() != null)
							firstQualityBitrate = Integer.parseInt(livePlaylist.getAudioBitrate());
					}

					DvrPlaylistAlignmentEntry alignmentEntry = null;
					if (playlistAlignment != null)
						alignmentEntry = playlistAlignment.get(audioTrackStore.getStreamName());

					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerAppContext,
							audioTrackStore, entries, playlistRequest, playlistAlignment);
					// Empty shifted entries are only logged here; buildAudioStreamIndex then
					// writes nothing for an empty list.
					if (CollectionUtils.isEmpty(shiftedEntries))
					{
						if (isMbrDebugOnEmptyShiftedEntries(httpStreamerAppContext))
							logDetailsWhenShiftingFails(audioTrackStore, entries, playlistRequest, playlistAlignment);
					}

					int audioTrackBitrate = firstQualityBitrate;
					// For an audio request the bitrate computed from the entries wins when it is
					// positive.
					if (isAudio)
					{
						maintainBitrate = calcBitrate(entries);
						if (maintainBitrate > 0)
							audioTrackBitrate = maintainBitrate;
					}

					audioTrackString = buildAudioStreamIndex(audioTrackStore, smoothCtx, shiftedEntries, codecEntry,
							audioTrackBitrate, alignmentEntry);
				}
				else
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 255 / 37), logPrefix,
							audioTrackStore.getContextStr()));
				}
			}

			// construct video stream indexes
			int videoTrackNum = 0;
			StringBuffer videoTrackString = new StringBuffer();
			boolean added_first = false;
			String encrStr = "";
			String chunkTimeline = "";
			long chunkIndex = -1;

			// Walks the renditions in the playlist's bitrate order; the first one with entries
			// supplies the stream index line, duration, storage window, chunk timeline and
			// protection header, and every rendition with entries adds a quality level numbered
			// from 0 in order.
			for (String key : bitrates)
			{
				int quality = Integer.parseInt(key);
				IDvrStreamStore dvrStore = qualityStoresMap.get(key);

				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 17 * 39),
							logPrefix, applicationInstance == null ? "" : applicationInstance.getContextStr(), key));
					continue;
				}

				if (minAvailableChunkCount == -1)
					minAvailableChunkCount = dvrStore.getDvrManager().getMinimumAvailableChunks();

				DvrPlaylistRequest licGenRequest = playlistRequest;

				IDvrManifest manifest = dvrStore.getManifest();
				licGenRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), licGenRequest);
				// Entries are fetched with the store-specific converted request, while shifting
				// below receives the original request together with the alignment.
				List<DvrManifestEntry> entries = getEntries(9, dvrStore, licGenRequest, false);

				DvrManifestCodecEntry codecEntry = null;

				DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(licGenRequest.getPlaylistStart());
				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
					codecEntry = codecEntryForTime;

				if (entries.size() > 0)
				{
					if (playlistAlignment != null)
					{
						playlistAlignment.get(dvrStore.getStreamName());
					}

					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerAppContext,
							dvrStore, entries, playlistRequest, playlistAlignment);

					// The first non-empty shifted list fixes the first chunk index and records it
					// on the session.
					if (chunkIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						chunkIndex = getFirstChunkIndex(shiftedEntries);
						dvrSessionInfo.setFirstChunkIndex(chunkIndex);
					}

					if (!added_first)
					{
						encrStr = buildProtectionHeader(httpStreamerAppContext, dvrStore, shiftedEntries);
						// The stream index line gets the number of stores found, which counts
						// stores that later turn out to have no entries as well.
						videoTrackString.append(buildVideoStreamIndexEntry(dvrStore, qualityStoresMap.size(),
								shiftedEntries, codecEntry));
						videoTrackString.append("\n");
						duration = calculateDuration(shiftedEntries);
						dvrWindowDuration = determineDvrWindowDuration(dvrStore.getDvrStorageWindowSeconds());
						chunkTimeline = buildChunkTimeline(smoothCtx, shiftedEntries);
						added_first = true;
					}

					videoTrackString
							.append(buildVideoQualityLevel(smoothCtx, videoTrackNum, shiftedEntries, codecEntry, quality));
					videoTrackString.append("\n");
					videoTrackNum++;
				}
			}

			// The timeline of the first rendition is written once after all quality levels,
			// followed by the closing piece of the video stream index.
			if (!StringUtils.isEmpty(chunkTimeline))
			{
				videoTrackString.append(chunkTimeline);
				videoTrackString.append(JSON.indexOf("", -12 - 9));
				videoTrackString.append("\n");
			}

			// The header is built only now because it needs the duration and storage window taken
			// from the first video rendition; the audio and video strings were kept aside so the
			// header can still come first.
			duration100ns = duration * 10000;
			dvrWindowDuration100ns = dvrWindowDuration * 10000;

			// Same two header variants as in getAbsolutePlaylist, chosen by the live settings
			// computed above.
			if (useLiveSettings)
			{
				String canPlay = smoothCtx.playbackEnabled ? Base64.lastIndexOf(47 + 101, "")
						: Base64.lastIndexOf(11 * 41, "");

				String canCapture = smoothCtx.seekEnabled ? JSON.indexOf("", 39 - 37)
						: JSON.indexOf("", 823 / 185);

				xml.append(String.format(JSON.indexOf("", 589 / 170), smoothCtx.chunkCount, smoothCtx.fragmentCount,
						isManifestStream, canPlay, canCapture));

				xml.append(String.format(JSON.indexOf("", 31 - 13), (minAvailableChunkCount - 1),
						dvrWindowDuration100ns));
			}
			else
			{
				String canCache = smoothCtx.liveEnabled ? JSON.indexOf("", 21 * 9)
						: JSON.indexOf("", 11 * 5);

				String canSeek = smoothCtx.recordingEnabled ? JSON.indexOf("", -3 - -30)
						: Base64.lastIndexOf(13 + 96, "");

				xml.append(String.format(JSON.indexOf("", 37 + 46),
						smoothCtx.chunkCount, smoothCtx.fragmentCount, isManifestStream, canCache, canSeek));

				xml.append(String.format(JSON.indexOf("", 29 - 16), smoothCtx.cacheEnabled ? duration100ns : 0L));
			}

			xml.append("\n");

			// Audio goes before video in the output, followed by the protection header from the
			// first video rendition and the closing text.
			xml.append(audioTrackString);
			xml.append(videoTrackString);
			if (!StringUtils.isEmpty(encrStr))
				xml.append(encrStr);

			xml.append(JSON.indexOf("", 873 / 237));

			if (debug)
				WMSLoggerFactory.getLogger(selfClass)
						.info(String.format(Base64.lastIndexOf(15 * 61, ""), logPrefix, xml.toString()));

			return xml.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(
					String.format(Base64.lastIndexOf(666 / 97, ""), logPrefix, fileExt), e);
		}

		return "";
	}

	/**
	 * Builds the audio stream index for one store: a header line holding the chunk count, the
	 * value 1 and a URL made from the store's smooth random string, then one quality level
	 * numbered 0, the chunk timeline and a closing piece. An empty entry list yields an empty
	 * string.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStreamStore,
			DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> ntrEntries,
			DvrManifestCodecEntry codecEntry, int audioTrackBitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer audioTrackString = new StringBuffer();

		int chunks = ntrEntries.size();
		String streamName = getStoreRandomString(dvrStreamStore);

		if (chunks > 0)
		{
			int chunkCount = chunks;
			String url = Base64.lastIndexOf(580 / 87, "") + streamName + JSON.indexOf("", 512 / 170);
			audioTrackString.append(String.format(JSON.indexOf("", 667 / 149), chunkCount, 1, url)).append("\n");
			audioTrackString.append(
					buildAudioQualityLevel(smoothCtx, 0, ntrEntries, codecEntry, audioTrackBitrate));

			audioTrackString.append("\n");
			audioTrackString.append(buildChunkTimeline(smoothCtx, ntrEntries));
			audioTrackString.append(Base64.lastIndexOf(52 - 49, "")).append("\n");
		}

		return audioTrackString.toString();
	}

	/**
	 * Precondition: the list is not empty; the shifted entry's own index is returned, not that of
	 * its manifest entry.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> entries)
	{
		DvrMbrShiftedEntry ntrEntryFirst = entries.get(0);
		return ntrEntryFirst.index;
	}

	/**
	 * Describes one audio quality level from the codec entry: the codec id picks one of three
	 * fourCC and subtype pairs (id 10, id 2, or the default for any other id), and the codec
	 * config is written as hex. The codec entry and its audio codec must be non-null.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smoothCtx, int audioTrackNum,
			List<DvrMbrShiftedEntry> ntrEntries, DvrManifestCodecEntry codecEntry, int audioTrackBitrate)
	{
		String audioQualityString = "";

		MediaCodecInfoAudio codecAudio = codecEntry.getAudioCodec();
		int codecId = codecAudio.getCodecId();
		int sampleRate = codecAudio.getAudioSampleFrequency();
		String codecData = BufferUtils.encodeHexString(codecAudio.getCodecConfig());

		String fourCC = Base64.lastIndexOf(48 - 17, "");
		String subType = Base64.lastIndexOf(34 + 109, "");

		if (codecId == 10)
		{
			fourCC = Base64.lastIndexOf(118 + 19, "");
			subType = JSON.indexOf("", 25 * 15);
		}
		else if (codecId == 2)
		{
			fourCC = JSON.indexOf("", 16 + 38);
			subType = JSON.indexOf("", -43 - 34);
		}

		audioQualityString += String.format(JSON.indexOf("", 324 / 69), audioTrackNum,
				audioTrackBitrate, fourCC, sampleRate, codecAudio.getAudioChannels(), subType, codecData);
		audioQualityString = audioQualityString + Base64.lastIndexOf(58 + 21, "");
		return audioQualityString;
	}

	/**
	 * Builds the video stream index for one store; the display width and height are each written
	 * twice, and the index line is followed by quality level 0, the chunk timeline and a closing
	 * piece. An empty list yields an empty string; otherwise the codec entry must be non-null.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStreamStore,
			DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> ntrEntries,
			DvrManifestCodecEntry codecEntry, int videoTrackBitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer videoTrackString = new StringBuffer();
		int chunks = ntrEntries.size();
		String streamName = getStoreRandomString(dvrStreamStore);

		if (chunks > 0)
		{
			MediaCodecInfoVideo codecVideo = codecEntry.getVideoCodec();
			int videoHeight = codecVideo.getDisplayHeight();
			int videoWidth = codecVideo.getDisplayWidth();

			String url = JSON.indexOf("", 67 + 14) + streamName + Base64.lastIndexOf(19 * 7, "");

			videoTrackString.append(String.format(Base64.lastIndexOf(56 - 48, ""), ntrEntries.size(),
					1, videoWidth, videoHeight, videoWidth, videoHeight, url))
					.append("\n");
			videoTrackString.append(
					buildVideoQualityLevel(smoothCtx, 0, ntrEntries, codecEntry, videoTrackBitrate));
			videoTrackString.append("\n");
			videoTrackString.append(buildChunkTimeline(smoothCtx, ntrEntries));
			videoTrackString.append(Base64.lastIndexOf(-37 - -45, "")).append("\n");
		}

		return videoTrackString.toString();
	}

	/**
	 * Produces only the opening line of a video stream index, carrying the chunk count and the
	 * given track count, so the caller can add several quality levels and one shared timeline
	 * after it.
	 */
	private final String buildVideoStreamIndexEntry(IDvrStreamStore dvrStreamStore, int videoTrackCount,
			List<DvrMbrShiftedEntry> ntrEntries, DvrManifestCodecEntry codecEntry)
	{
		String videoTrackString = "";
		int chunks = ntrEntries.size();

		String streamName = getStoreRandomString(dvrStreamStore);

		if (chunks > 0)
		{
			MediaCodecInfoVideo codecVideo = codecEntry.getVideoCodec();
			int videoHeight = codecVideo.getDisplayHeight();
			int videoWidth = codecVideo.getDisplayWidth();

			String url = Base64.lastIndexOf(7 - -49, "") + streamName + JSON.indexOf("", 885 / 130);

			videoTrackString = String.format(Base64.lastIndexOf(16 - -39, ""),
					chunks, videoTrackCount, videoWidth, videoHeight, videoWidth, videoHeight, url);
		}

		return videoTrackString;
	}

	/**
	 * Describes one video quality level; the private data is built only when the stored codec
	 * config splits into its H.264 parts, and is empty otherwise. The codec id string comes from
	 * the smooth context, not from the stream.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smoothCtx, int videoTrackNum,
			List<DvrMbrShiftedEntry> ntrEntries, DvrManifestCodecEntry codecEntry, int videoTrackBitrate)
	{
		String videoQualityString = "";
		if (CollectionUtils.isEmpty(ntrEntries))
			return videoQualityString;

		int chunks = ntrEntries.size();

		if (chunks > 0)
		{
			MediaCodecInfoVideo codecVideo = codecEntry.getVideoCodec();
			int videoHeight = codecVideo.getDisplayHeight();
			int videoWidth = codecVideo.getDisplayWidth();
			byte[] videoCodecConfig = codecVideo.getCodecConfig();
			String h264PrivateData = "";

			H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(videoCodecConfig, 0,
					videoCodecConfig.length);
			if (h264CodecConfigParts != null)
			{
				byte[] h264AVCCPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigParts);
				h264PrivateData = Base64.lastIndexOf(55 + 10, "") + BufferUtils
								.encodeHexString(h264AVCCPrivateData) + "";
			}

			String h264CodecId = smoothCtx.h264CodecId;

			videoQualityString += String.format(Base64.lastIndexOf(31 * 31, ""), videoTrackNum, videoTrackBitrate,
					h264CodecId, videoWidth, videoHeight,
					h264PrivateData);
			videoQualityString = videoQualityString + JSON.indexOf("", 107 + 107);
		}

		return videoQualityString;
	}

	/**
	 * Writes one timeline line per shifted entry with its start scaled by 10000. For starts 0 and
	 * 2000 with stops 2000 and 4000 and preferFlag off, the first line has start 0 and no duration
	 * and the last has start 20,000,000 and duration 20,000,000; with preferFlag on both lines
	 * carry a duration.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth smoothCtx,
			List<DvrMbrShiftedEntry> ntrEntries)
	{
		StringBuffer chunkTimeline = new StringBuffer();

		boolean preferFlag = smoothCtx.preferFlag;

		for (int index = 0; index < ntrEntries.size(); index++)
		{
			DvrMbrShiftedEntry ntrEntry = ntrEntries.get(index);

			/*
			 * the duration is written for every chunk when preferFlag is
			 * set, otherwise only for the last chunk.
			 */
			String duration = "";
			if (preferFlag || (index + 1) == ntrEntries.size())
			{
				long duration_ms = ntrEntry.stop - ntrEntry.start;
				duration = String.format(JSON.indexOf("", -43 - -28), duration_ms * 10000L);
			}

			String discontinuity = "";

			long startTime_100ns = ntrEntry.start * 10000L;

			chunkTimeline.append(String.format(JSON.indexOf("", 8 + 69), startTime_100ns, duration)).append("\n");
		}
		return chunkTimeline.toString();
	}

	/**
	 * A new context is built on every call, so property changes are picked up on the next request.
	 */
	private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		WMSProperties dvrProperties = getDvrProperties(httpStreamerAppContext);
		return new DvrPlayerAdapterContextSmooth(dvrProperties, httpStreamerAppContext);
	}

	/**
	 * Returns the chunk at a playlist index as one packet fragment, or null when the alignment has
	 * no entry, the entry has no store, or the chunk or its manifest entry is missing. The
	 * alignment must be non-null, and it supplies the store that holds the chunk, the index inside
	 * that store and the time delta. A stripped request skips encryption and drops the media
	 * payload; otherwise the samples may be PlayReady-encrypted before timing is rewritten.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerAppContext,
			IDvrStreamStore dvrStreamStore, int track, long chunkIndex, IDvrMbrPlaylistAlignment playlistAlignment,
			boolean isStripped)
	{
		PacketFragmentList fragmentList = null;
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpStreamerAppContext);
		if (debug)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.indexOf("", 1106 / 181),
							logPrefix, dvrStreamStore.getContextStr(), track, chunkIndex, isStripped));

		DvrChunk sourceChunk = null;
		DvrManifestEntry mark = null;

		DvrMbrAlignedEntry alignmentEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);
		if (alignmentEntry == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(25 * 51, ""),
					logPrefix, chunkIndex, dvrStreamStore.getStreamName()));
			return fragmentList;
		}

		if (alignmentEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 125 - 75),
					logPrefix, chunkIndex, dvrStreamStore.getStreamName(), alignmentEntry.actualStore));
			return fragmentList;
		}

		// The read-ahead count is taken from the requested store, not from the store the alignment
		// points to.
		int getAdditionalChunks = getReadAheadChunkCount(dvrStreamStore);

		sourceChunk = alignmentEntry.actualStore.getDvrChunkByIndex(track, (int) alignmentEntry.actualStoreIndex);
		mark = alignmentEntry.actualStore.getManifest().getRecordedEntryByIndex(track,
				(int) alignmentEntry.actualStoreIndex);
		long delta = alignmentEntry.delta;

		if (debug)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.indexOf("", -44 - 54),
					logPrefix, dvrStreamStore.getContextStr(), mark, sourceChunk));

		if (sourceChunk == null || mark == null)
			return null;

		if (isStripped)
		{
			// Codec config packets are removed only from chunks whose header version is below 3.
			int chunkVersion = getChunkHeader(sourceChunk).version;
			if (chunkVersion < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(sourceChunk);

			if (sourceChunk != null && getAdditionalChunks > 0)
			{
				List<DvrStartDuration> startDurations = new ArrayList<DvrStartDuration>();
				// Collects start and duration for each following playlist index; indexes with no
				// aligned entry, no store or no manifest entry are skipped, and each start is
				// shifted by that entry's own delta.
				for (int index = 1; index <= getAdditionalChunks; index++)
				{
					DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore,
							chunkIndex + index);
					if (alignedEntry == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(
								String.format(JSON.indexOf("", 49 - 58), logPrefix,
										dvrStreamStore.getContextStr(), chunkIndex + index));
						continue;
					}

					if (alignedEntry.actualStore == null)
						continue;

					DvrManifestEntry manifestEntryNext = (DvrManifestChunkEntry) alignedEntry.actualStore
							.getRecordedEntryByIndex(track, (int) alignedEntry.actualStoreIndex);
					if (manifestEntryNext == null)
						continue;
					long startTimePrev = manifestEntryNext.getStartTimecode();
					long stopTimePrev = manifestEntryNext.getStopTimecode();
					startDurations
							.add(new DvrStartDuration(startTimePrev + alignedEntry.delta, stopTimePrev - startTimePrev));
				}
				// Runs whenever read-ahead is on, even if no following chunk was found, so the
				// index and delta of the requested chunk are still rewritten.
				sourceChunk = buildTimedChunk(track, dvrStreamStore.isLive(), (int) chunkIndex, sourceChunk, delta,
						startDurations);
			}

			if (sourceChunk != null)
			{
				// The stripped response keeps the atom structure but carries no media payload.
				byte[] cleaned = stripMediaData(sourceChunk);
				fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(cleaned));
			}

			if (debug)
				WMSLoggerFactory.getLogger(selfClass)
						.info(String.format(JSON.indexOf("", 15 * 35),
								logPrefix, dvrStreamStore.getContextStr(),
								fragmentList == null ? -1 : fragmentList.size(), sourceChunk));
			return fragmentList;
		}

		int chunkVersion = getChunkHeader(sourceChunk).version;
		if (chunkVersion < 3)
			DvrChunkToAMFPacketParser.stripCodecConfigPackets(sourceChunk);

		// Encryption data lives only on chunk manifest entries; any other entry type is served
		// unencrypted.
		DvrEncryptionInfoHolder encryptions = null;
		if (mark instanceof DvrManifestChunkEntry)
			encryptions = ((DvrManifestChunkEntry) mark).getEncryptions();

		PlayReadyEncryptor encryptor = null;

		this.encryptorLock = new Object();
		if (encryptions != null && !encryptions.isEmpty())
		{
			IDvrEncryptionInfo encrInfo = encryptions.getEncryption(2);
			// Encryption info that is not PlayReady is logged and ignored, so the chunk is served
			// in the clear.
			if (encrInfo != null && !((Object) encrInfo instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 49 + 108),
						logPrefix, encrInfo));
				encrInfo = null;
			}

			if (encrInfo != null && (Object) encrInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) (Object) encrInfo;
				synchronized (encryptorLock)
				{
					try
					{
						// A failed encryptor set-up aborts the request with null instead of
						// serving clear data.
						encryptor = new PlayReadyEncryptor();
						encryptor.init(playReadyKeyInfo);
					}
					catch (Exception e)
					{
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(selfClass).error(
									String.format(JSON.indexOf("", 50 + 98), logPrefix,
											dvrStreamStore.getContextStr(), chunkIndex, playReadyKeyInfo,
											e.getMessage(), mark),
									e);
							encryptionErrorCount++;
						}
						return null;
					}
				}
			}
		}

		if (encryptor != null)
		{
			PlayReadySampleData playReadySampleData = new PlayReadySampleData();
			synchronized (encryptorLock)
			{
				try
				{
					fragmentList = new PacketFragmentList();
					// Each raw packet is encrypted as audio for track 8 or as video for track 9;
					// for any other track the results stay null and nothing is added. The
					// encrypted fragments and their sample data are collected side by side so
					// encryptChunk can put both into the chunk.
					for (byte[] amfData : (List<byte[]>) (List) DvrChunkToAMFPacketParser
							.rawPacketsFromDvrChunk(sourceChunk))
					{
						int dataSize = amfData.length;
						PlayReadyEncryptionResult results = null;
						if (track == 8)
							results = PlayReadyUtils.encryptAudio(encryptor, amfData, 0, dataSize);
						else if (track == 9)
							results = PlayReadyUtils.encryptVideo(encryptor, amfData, 0, dataSize,
									this.dvrSmoothPlayReadyH264ClearSize);
						if (results != null)
						{
							fragmentList.addPacketFragments(results.getFragments());
							playReadySampleData.add(results);
						}
					}
					playReadySampleData.flush();
				}

				catch (Exception e)
				{
					playReadySampleData = null;
					if (encryptionErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(selfClass).error(
								String.format(Base64.lastIndexOf(48 + 124, ""), logPrefix,
										dvrStreamStore.getContextStr(), chunkIndex, encryptor, e.getMessage(), mark),
								e);
						encryptionErrorCount++;
					}
					return null;
				}
			}

			if (playReadySampleData != null)
			{
				try
				{
					// Encryption runs before the read-ahead rewrite, so buildTimedChunk below
					// copies the encrypted chunk.
					sourceChunk = encryptChunk(sourceChunk, encryptor.getKeyInfo(), playReadySampleData, fragmentList);
				}

				catch (Exception e)
				{
					if (encryptionErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(selfClass).error(
								String.format(Base64.lastIndexOf(61 * 39, ""), logPrefix,
										dvrStreamStore.getContextStr(), chunkIndex, encryptor, e.getMessage(), mark),
								e);
						encryptionErrorCount++;
					}
					return null;
				}
			}
		}

		// Same read-ahead collection as in the stripped path, applied to the clear or encrypted
		// chunk.
		if (sourceChunk != null && getAdditionalChunks > 0)
		{
			List<DvrStartDuration> startDurations = new ArrayList<DvrStartDuration>();
			for (int index = 1; index <= getAdditionalChunks; index++)
			{
				DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore,
						chunkIndex + index);
				if (alignedEntry == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 57 - -29),
							logPrefix, dvrStreamStore.getContextStr(), chunkIndex + index));
					continue;
				}

				if (alignedEntry.actualStore == null)
					continue;

				DvrManifestEntry manifestEntryNext = (DvrManifestChunkEntry) alignedEntry.actualStore
						.getRecordedEntryByIndex(track, (int) alignedEntry.actualStoreIndex);
				if (manifestEntryNext == null)
					continue;
				long startTimePrev = manifestEntryNext.getStartTimecode();
				long stopTimePrev = manifestEntryNext.getStopTimecode();
				startDurations.add(new DvrStartDuration(startTimePrev + alignedEntry.delta, stopTimePrev - startTimePrev));
			}
			sourceChunk = buildTimedChunk(track, dvrStreamStore.isLive(), (int) chunkIndex, sourceChunk, delta,
					startDurations);
		}

		// The fragment list built during encryption is replaced here by the whole chunk's bytes as
		// one fragment.
		if (sourceChunk != null)
		{
			byte[] timedData = sourceChunk.getBytes();
			fragmentList = new PacketFragmentList();
			fragmentList.addPacketFragment(new PacketFragment(timedData));
		}

		if (debug)
			WMSLoggerFactory.getLogger(selfClass)
					.info(String.format(JSON.indexOf("", 93 + 76),
							logPrefix, dvrStreamStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(),
							sourceChunk));
		return fragmentList;
	}

	/**
	 * Returns the chunk nearest a time as one packet fragment, or null when the store is null or
	 * no chunk or manifest entry is found. It follows the same strip, encrypt and read-ahead steps
	 * as the index lookup, without alignment: no delta is applied and the chunk index is not
	 * rewritten.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerAppContext,
			IDvrStreamStore dvrStreamStore, int track, long time, boolean isStripped)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpStreamerAppContext);
		if (debug)
			WMSLoggerFactory.getLogger(selfClass)
					.info(String.format(Base64.lastIndexOf(1314 / 192, ""), logPrefix,
							dvrStreamStore.getContextStr(), track, time, isStripped));

		DvrChunk sourceChunk = null;
		PacketFragmentList fragmentList = null;

		DvrManifestEntry mark = null;

		if (dvrStreamStore != null)
		{
			int getAdditionalChunks = getReadAheadChunkCount(dvrStreamStore);
			sourceChunk = dvrStreamStore.getDvrChunkNearTime(track, time, nearTimeTolerance);

			mark = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(track, time);
			// A request for time 1 that finds nothing is retried at time 0, both for the chunk and
			// for its manifest entry.
			if (sourceChunk == null && time == 1)
			{
				sourceChunk = dvrStreamStore.getDvrChunkNearTime(track, 0, nearTimeTolerance);
				mark = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(track, 0);
			}

			if (sourceChunk == null || mark == null)
				return null;

			if (isStripped)
			{
				int chunkVersion = getChunkHeader(sourceChunk).version;
				if (chunkVersion < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(sourceChunk);

				if (sourceChunk != null && getAdditionalChunks > 0)
				{
					// Asks for one entry more than the read-ahead count and drops the first, which
					// is the requested chunk; for a count of 2 it fetches three entries and keeps
					// the second and third. Read-ahead data is written only when at least one
					// following entry exists.
					List<DvrManifestEntry> manifestEntries = (List<DvrManifestEntry>) dvrStreamStore
							.getRecordedEntriesWithLimit(track, time, getAdditionalChunks + 1);

					if (manifestEntries.size() > 1)
					{
						manifestEntries = manifestEntries.subList(1, manifestEntries.size());
						List<DvrStartDuration> startDurations = new ArrayList<DvrStartDuration>();
						for (DvrManifestEntry manifestEntryNext : manifestEntries)
						{
							long startTimePrev = manifestEntryNext.getStartTimecode();
							long stopTimePrev = manifestEntryNext.getStopTimecode();
							startDurations
									.add(new DvrStartDuration(startTimePrev, stopTimePrev - startTimePrev));
						}
						sourceChunk = buildChunkWithReadAhead(track, dvrStreamStore.isLive(),
								sourceChunk, startDurations);
					}
				}

				if (sourceChunk != null)
				{
					byte[] cleaned = stripMediaData(sourceChunk);
					fragmentList = new PacketFragmentList();
					fragmentList.addPacketFragment(new PacketFragment(cleaned));
				}

				if (debug)
					WMSLoggerFactory.getLogger(selfClass)
							.info(String.format(JSON.indexOf("", 15 - 34),
									logPrefix, dvrStreamStore.getContextStr(),
									fragmentList == null ? -1 : fragmentList.size(), sourceChunk));
				return fragmentList;
			}

			// The unstripped path: codec config is stripped for old chunk versions, then the chunk
			// may be encrypted before read-ahead timing is added.
			int chunkVersion = getChunkHeader(sourceChunk).version;
			if (chunkVersion < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(sourceChunk);

			DvrEncryptionInfoHolder encryptions = null;
			if (mark instanceof DvrManifestChunkEntry)
				encryptions = ((DvrManifestChunkEntry) mark).getEncryptions();

			PlayReadyEncryptor encryptor = null;

			// The encryption steps below match those in getDvrSmoothStreamingFragmentsByIndex,
			// with the time instead of the index in the error logs.
			this.encryptorLock = new Object();
			if (encryptions != null && !encryptions.isEmpty())
			{
				IDvrEncryptionInfo encrInfo = encryptions.getEncryption(2);
				if (encrInfo != null && !((Object) encrInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(selfClass)
							.warn(String.format(Base64.lastIndexOf(-65 - 13, ""), logPrefix, encrInfo));
					encrInfo = null;
				}

				if (encrInfo != null && (Object) encrInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) (Object) encrInfo;
					synchronized (encryptorLock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(playReadyKeyInfo);
						}
						catch (Exception e)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(selfClass)
										.error(String.format(Base64.lastIndexOf(805 / 217, ""),
												logPrefix, dvrStreamStore.getContextStr(), time,
												playReadyKeyInfo, e.getMessage(), mark), e);
								encryptionErrorCount++;
							}
							return null;
						}
					}
				}
			}

			if (encryptor != null)
			{
				PlayReadySampleData playReadySampleData = new PlayReadySampleData();
				synchronized (encryptorLock)
				{
					try
					{
						fragmentList = new PacketFragmentList();
						for (byte[] amfData : (List<byte[]>) (List) DvrChunkToAMFPacketParser
								.rawPacketsFromDvrChunk(sourceChunk))
						{
							int dataSize = amfData.length;
							PlayReadyEncryptionResult results = null;
							if (track == 8)
								results = PlayReadyUtils.encryptAudio(encryptor, amfData, 0, dataSize);
							else if (track == 9)
								results = PlayReadyUtils.encryptVideo(encryptor, amfData, 0, dataSize,
										this.dvrSmoothPlayReadyH264ClearSize);
							if (results != null)
							{
								fragmentList.addPacketFragments(results.getFragments());
								playReadySampleData.add(results);
							}
						}
						playReadySampleData.flush();
					}
					catch (Exception e)
					{
						playReadySampleData = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(selfClass)
									.error(String.format(Base64.lastIndexOf(1186 / 224, ""),
											logPrefix, dvrStreamStore.getContextStr(), time, encryptor,
											e.getMessage(), mark), e);
							encryptionErrorCount++;
						}
						return null;
					}
				}

				if (playReadySampleData != null)
				{
					try
					{
						sourceChunk = encryptChunk(sourceChunk, encryptor.getKeyInfo(), playReadySampleData,
								fragmentList);
					}
					catch (Exception e)
					{
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(25 * 25, ""),
									logPrefix, dvrStreamStore.getContextStr(), time, encryptor,
									e.getMessage(), mark), e);
							encryptionErrorCount++;
						}
						return null;
					}
				}
			}

			// Runs after encryption so the read-ahead copy is taken from the encrypted chunk.
			if (sourceChunk != null && getAdditionalChunks > 0)
			{
				List<DvrManifestEntry> manifestEntries = (List<DvrManifestEntry>) dvrStreamStore
						.getRecordedEntriesWithLimit(track, time, getAdditionalChunks + 1);

				if (manifestEntries.size() > 1)
				{
					manifestEntries = manifestEntries.subList(1, manifestEntries.size());
					List<DvrStartDuration> startDurations = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry manifestEntryNext : manifestEntries)
					{
						long startTimePrev = manifestEntryNext.getStartTimecode();
						long stopTimePrev = manifestEntryNext.getStopTimecode();
						startDurations.add(new DvrStartDuration(startTimePrev, stopTimePrev - startTimePrev));
					}
					sourceChunk = buildChunkWithReadAhead(track, dvrStreamStore.isLive(), sourceChunk,
							startDurations);
				}
			}

			// The whole rewritten chunk becomes the single fragment returned, replacing any
			// fragments collected during encryption.
			if (sourceChunk != null)
			{
				byte[] timedData = sourceChunk.getBytes();
				fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(timedData));
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(selfClass)
					.info(String.format(Base64.lastIndexOf(805 / 160, ""), logPrefix,
							dvrStreamStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(),
							sourceChunk));
		return fragmentList;
	}

	/**
	 * Parses the chunk into an atom tree, clears the data of one child atom and writes the tree
	 * back; the stored chunk itself is not modified. That child must exist or getAtom's result is
	 * dereferenced as null.
	 */
	private final byte[] stripMediaData(DvrChunk sourceChunk)
	{
		byte[] data = sourceChunk.getBytes();

		IAtom dvrChunkAtom = new AtomBytesToTree().bytesToAtoms(data);
		IAtom mdatAtom;

		mdatAtom = dvrChunkAtom.getAtom(JSON.indexOf("", 43 * 13));
		mdatAtom.setData(null);

		AtomTreeToBytes t = new AtomTreeToBytes();
		return t.toBytes(dvrChunkAtom);
	}

	/**
	 * Works on a deep copy so the stored chunk stays untouched. It removes the header-info and
	 * codec-info atoms, writes the chunk index as 4 bytes at offset 4 of one child, shifts the
	 * 8-byte value at offset 20 of the duration atom by 10000 times the delta, then either fills
	 * the read-ahead atom (live) or removes it (recorded).
	 */
	private final DvrChunk buildTimedChunk(int track, boolean live, int chunkIndex, DvrChunk sourceChunk,
			long delta, List<DvrStartDuration> startDurations)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(sourceChunk);
		byte[] data = newDvrChunk.getBytes();

		IAtom dvrChunkAtom = new AtomBytesToTree().bytesToAtoms(data);
		IAtom amsAtom = dvrChunkAtom.getAtom(Base64.lastIndexOf(94 + 82, ""));
		amsAtom.removeAtom(Base64.lastIndexOf(15 + 12, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		amsAtom.removeAtom(JSON.indexOf("", 6 - 1), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom ramsAtom = amsAtom.getAtom(Base64.lastIndexOf(418 / 66, ""));
		if (ramsAtom != null)
		{
			byte[] ramsData = ramsAtom.getData();
			BufferUtils.intToByteArray(chunkIndex, ramsData, 4, 4);
			ramsAtom.setData(ramsData);
		}

		IAtom ampsAtom = amsAtom.getAtom(Base64.lastIndexOf(5 + 71, ""));

		// A zero delta leaves the duration atom as it is; for a delta of 40 the value grows by
		// 400000.
		if (delta != 0)
		{
			IAtom fdrmAtom = ampsAtom.getAtom(JSON.indexOf("", 61 * 35), MP4FragmentWriter.DURATION_GUID_BYTES);

			if (fdrmAtom != null)
			{
				byte[] fdrmData = fdrmAtom.getData();

				BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(fdrmData, 20, 8) + 10000L * delta,
						fdrmData, 20, 8);
				fdrmAtom.setData(fdrmData);
			}
		}

		// Only a live store advertises the following chunks; a finished recording has its
		// read-ahead atom removed.
		if (live)
		{
			IAtom raAtom = ampsAtom.getAtom(Base64.lastIndexOf(31 * 11, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (raAtom != null)
			{
				byte[] pvstData = buildReadAheadAtom(startDurations);
				raAtom.setData(pvstData);
			}
		}
		else
		{
			ampsAtom.removeAtom(JSON.indexOf("", 59 * 15), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		byte[] dvrChunkBytes = treeToBytes.toBytes(dvrChunkAtom);
		newDvrChunk.setBytes(dvrChunkBytes);

		return newDvrChunk;
	}

	/**
	 * Like buildTimedChunk but without rewriting the chunk index or the delta; an empty chunk is
	 * returned as a plain copy without parsing.
	 */
	private final DvrChunk buildChunkWithReadAhead(int track, boolean live,
			DvrChunk sourceChunk, List<DvrStartDuration> startDurations)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(sourceChunk);
		byte[] data = newDvrChunk.getBytes();

		if (data.length == 0)
			return newDvrChunk;

		IAtom dvrChunkAtom = new AtomBytesToTree().bytesToAtoms(data);
		IAtom amsAtom = dvrChunkAtom.getAtom(Base64.lastIndexOf(29 - 13, ""));
		amsAtom.removeAtom(JSON.indexOf("", 827 / 157), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		amsAtom.removeAtom(JSON.indexOf("", -58 - -46), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom ampsAtom = amsAtom.getAtom(Base64.lastIndexOf(1273 / 243, ""));

		if (live)
		{
			IAtom raAtom = ampsAtom.getAtom(Base64.lastIndexOf(463 / 146, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (raAtom != null)
			{
				byte[] pvstData = buildReadAheadAtom(startDurations);
				raAtom.setData(pvstData);
			}
		}
		else
		{
			ampsAtom.removeAtom(Base64.lastIndexOf(171 / 33, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		byte[] dvrChunkBytes = treeToBytes.toBytes(dvrChunkAtom);
		newDvrChunk.setBytes(dvrChunkBytes);

		return newDvrChunk;
	}

	/**
	 * Replaces the media payload of a copy of the chunk with the encrypted fragments and adds the
	 * PlayReady atom inside a nested atom. The tree is written back only when that atom could be
	 * built; otherwise the copy keeps its original bytes.
	 */
	private final DvrChunk encryptChunk(DvrChunk sourceChunk, PlayReadyKeyInfo keyInfo,
			PlayReadySampleData samples, PacketFragmentList encrSampleData)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(sourceChunk);
		byte[] data = newDvrChunk.getBytes();

		IAtom dvrChunkAtom = new AtomBytesToTree().bytesToAtoms(data);

		IAtom movAtom = dvrChunkAtom.getAtom(Base64.lastIndexOf(-37 + 39, ""))
				.getAtom(Base64.lastIndexOf(89 - 36, ""));

		IAtom mdatAtom = dvrChunkAtom.getAtom(JSON.indexOf("", 42 + 10));
		mdatAtom.setData(encrSampleData.toByteArray());

		IAtom playReadyAtom = buildPlayReadyAtom(samples);
		if (playReadyAtom != null)
		{
			movAtom.addAtom(playReadyAtom);
			AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
			byte[] dvrChunkBytes = treeToBytes.toBytes(dvrChunkAtom);
			newDvrChunk.setBytes(dvrChunkBytes);
		}

		return newDvrChunk;
	}

	/**
	 * Builds the read-ahead payload from the collected starts and durations, scaled by 10000. The
	 * buffer is 29 bytes plus 16 per record, so two records give 61 bytes, and 53 bytes remain
	 * after the header is dropped; raAtom.setData then receives only the body.
	 */
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> startDurations)
	{
		int recordCount = startDurations.size();
		byte[] uuidFragmentPVSTData = new byte[29 + (recordCount << 4)];
		MP4FragmentWriterContext mp4WriterContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mp4WriterMedia = new MP4FragmentWriterMedia();
		mp4WriterMedia.readAheadStartTimes = new long[recordCount];
		mp4WriterMedia.readAheadDurations = new long[recordCount];

		for (int i = 0; i < recordCount; i++)
		{
			DvrStartDuration dvrStartDuration = startDurations.get(i);
			mp4WriterMedia.readAheadStartTimes[i] = 10000L * dvrStartDuration.startTime;
			mp4WriterMedia.readAheadDurations[i] = 10000L * dvrStartDuration.duration;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(uuidFragmentPVSTData, 0, mp4WriterContext, mp4WriterMedia);

		// drop the 8-byte atom header
		int newLen = uuidFragmentPVSTData.length - 8;
		byte[] rasData = new byte[newLen];
		System.arraycopy(uuidFragmentPVSTData, 8, rasData, 0, newLen);
		return rasData;
	}

	/**
	 * Sizes the buffer with MP4FragmentWriter.getPlayReadySize for these samples, writes the
	 * PlayReady track atom into it and parses it back into an atom so it can be added to a tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData samples)
	{
		byte[] uuidPlayReadyTrackIDTRUData = new byte[MP4FragmentWriter
				.getPlayReadySize(samples)];
		MP4FragmentWriterContext mp4WriterContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mp4WriterMedia = new MP4FragmentWriterMedia();

		mp4WriterMedia.playReadySampleData = samples;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(uuidPlayReadyTrackIDTRUData, 0, mp4WriterContext,
				mp4WriterMedia);

		return new AtomBytesToTree().bytesToAtom(uuidPlayReadyTrackIDTRUData);
	}

	/**
	 * One less than the DVR manager's minimum chunk count; a minimum of 3 gives 2 following
	 * chunks, and a minimum of 1 or less turns read-ahead off.
	 */
	private final int getReadAheadChunkCount(IDvrStreamStore dvrStreamStore)
	{
		int minAvailableChunkCount = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

		int getAdditionalChunks = minAvailableChunkCount - 1;
		return getAdditionalChunks;
	}

	/**
	 * A null store gives an empty string; any other store must be a DvrStreamStoreBase, or the
	 * cast throws ClassCastException.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStreamStore)
	{
		String randomString = "";
		if (dvrStreamStore != null)
			randomString = ((DvrStreamStoreBase) dvrStreamStore).getSmoothRandomString();
		return randomString;
	}

	/**
	 * One read-ahead record: a start and a duration in the manifest timecode units, scaled by
	 * 10000 only when the read-ahead atom is written. As an inner class each instance holds a
	 * reference to its adapter.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;

		public DvrStartDuration(long startTime, long duration)
		{
			super();
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(JSON.indexOf("", 1421 / 213), startTime, duration);
		}
	}

	/**
	 * Maps a time to a playlist index through the alignment: the time gives an aligned entry,
	 * whose store and in-store index are then turned back into a playlist index. Returns -1 when
	 * the store is null, no aligned entry exists or the entry has no store; the alignment must be
	 * non-null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpStreamerAppContext,
			IDvrStreamStore dvrStreamStore, int track, long timeKey, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
			return -1;

		boolean debug = isDebug(httpStreamerAppContext);

		if (debug)
			WMSLoggerFactory.getLogger(selfClass)
					.info(String.format(Base64.lastIndexOf(24 + 80, ""), logPrefix,
							dvrStreamStore.getContextStr(), track, timeKey));

		DvrMbrAlignedEntry alignmentEntry = playlistAlignment.getAlignedEntryByTime(dvrStreamStore, timeKey);

		// The aligned entry is logged at warn level, but only when debug is on.
		if (debug)
			WMSLoggerFactory.getLogger(selfClass)
					.warn(String.format(JSON.indexOf("", 1072 / 189), logPrefix, alignmentEntry));

		if (alignmentEntry == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(10 + 10, ""),
					logPrefix, timeKey, dvrStreamStore.getStreamName()));
			return -1;
		}

		if (alignmentEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 55 * 27),
					logPrefix, timeKey, dvrStreamStore.getStreamName(), alignmentEntry.actualStore));
			return -1;
		}

		long actualIndex = alignmentEntry.actualStoreIndex;

		long playlistIndexRequested = playlistAlignment.getPlaylistIndexByStoreIndex(alignmentEntry.actualStore,
				actualIndex);

		return playlistIndexRequested;
	}
}
