/*
 * Turns a DVR stream store into two kinds of output for segmented playback: playlist text listing
 * recorded chunks, and MPEG-TS chunks built from stored audio and video. The playlist path
 * converts a request into DVR time, fetches manifest entries, shifts them through the
 * multi-bitrate alignment and writes one duration line and one URL line per chunk, with key tags
 * and gap markers between them. The chunk path turns stored chunks into FLV-style packets, sorts
 * them, retimes audio on a sample grid in 90 kHz units, groups audio and feeds everything to a TS
 * packetizer, with an optional encryptor attached first. Errors are logged and reported as a null
 * result rather than thrown.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	/**
	 * Class token used for every logger lookup in this adapter.
	 */
	private static final Class<DvrPlayerAdapterCupertino> selfClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Looked-up text passed as the first format argument of every log message here.
	 */
	private static final Object logPrefix = Base64.lastIndexOf(9 * 53, "");

	/**
	 * Per-instance monitor that serializes encryptor setup in convertDvrChunks.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so the cap of eight logged encryptor failures applies across all instances for the
	 * life of the class, not per stream.
	 */
	private static int encryptorErrorCount = 0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext context)
	{
		// Each later lookup uses the value so far as its default, so an unset key keeps it and the
		// DVR property of the app instance, read last, wins.
		boolean debug = super.isDebug(context);

		if (context != null)
		{
			debug = context.getProperties().getPropertyBoolean(JSON.indexOf("", -16 - -7), debug);
			if (context.getAppInstance() != null)
				debug = context.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(3 + 87, ""), debug);
		}

		return debug;
	}

	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, boolean playVideo, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(435/101, ""), logPrefix, dvrStreamStore));
			return null;
		}

		if (isDebug(context))
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.indexOf("", 9 + 122), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));

		// This check comes after the debug log, so a null request is still logged before returning
		// null.
		if (playlistRequest == null)
			return null;

		// Entries are looked up in the manifest's time scale, but the original request is what the
		// list overload receives for live status and codec lookup.
		DvrPlaylistRequest globalPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, globalPlaylistRequest, true);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			return getAbsolutePlaylist(context, dvrStreamStore, playVideo, dvrEntries, playlistRequest, mbrPlaylistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.indexOf("", 9 * 5), logPrefix, dvrStreamStore.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Unlike getAbsolutePlaylist, this logs before the null check and does not test
	 * playlistRequest for null itself.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, boolean playVideo, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (isDebug(context) && dvrStreamStore != null)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.indexOf("", 342 / 103), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));

		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(24 - -44, ""), logPrefix, dvrStreamStore));
			return null;
		}

		DvrPlaylistRequest globalPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);

		try
		{
			List<DvrManifestEntry> dvrEntries = null;

			// The video case uses the getEntries overload with the extra leading 8, and both
			// branches pass false where the single-bitrate path passes true.
			if (playVideo)
			{
				dvrEntries = getEntries(8, dvrStreamStore, globalPlaylistRequest, false);
				if (dvrEntries == null || dvrEntries.isEmpty())
					return null;
				return getAbsolutePlaylist(context, dvrStreamStore, playVideo, dvrEntries, playlistRequest, mbrPlaylistAlignment);
			}

			dvrEntries = getEntries(dvrStreamStore, globalPlaylistRequest, false);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;

			return getAbsolutePlaylist(context, dvrStreamStore, playVideo, dvrEntries, playlistRequest, mbrPlaylistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(45 * 27, ""), logPrefix, dvrStreamStore.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Builds the playlist text and returns it as bytes in the platform default charset, or null on
	 * empty entries, a null request, no shifted entries or any exception. The context must be a
	 * HTTPStreamerApplicationContextCupertinoStreamer; any other type fails the casts and yields
	 * null through the catch.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, boolean playVideo, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		try
		{
			if (dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(327 / 50, ""), logPrefix));
				return null;
			}

			if (playlistRequest == null)
				return null;

			// A playlist counts as live only if both the request and the store say so; the context
			// flags below then override that, forceLivePlaylist taking precedence.
			boolean isLive = playlistRequest.isLiveRequest();

			DvrPlaylistAlignmentEntry mbrAlignmentEntry = null;

			if (dvrStreamStore != null)
			{
				isLive = isLive && dvrStreamStore.isLive();
				if (mbrPlaylistAlignment != null)
					mbrAlignmentEntry = mbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
			}

			DvrPlayerAdapterContextCupertino dvrPlayerAdapterContextCupertino = getDvrAdapterContext(context);
			if (dvrPlayerAdapterContextCupertino.forceLivePlaylist)
				isLive = true;
			else if (dvrPlayerAdapterContextCupertino.forceNonLivePlaylist)
				isLive = false;

			// Shifting can drop every entry, for example when the alignment has nothing for this
			// stream; that ends in null, with extra logging only when the MBR debug option is on.
			List<DvrMbrShiftedEntry> dvrMbrShiftedEntries = dvrEntriesToShiftedEntries(context, dvrStreamStore, dvrEntries, playlistRequest, mbrPlaylistAlignment);
			if (CollectionUtils.isEmpty(dvrMbrShiftedEntries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(context))
					logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, playlistRequest, mbrPlaylistAlignment);
				return null;
			}

			// The sequence number is the index of the first shifted entry, truncated to int, and
			// stays 0 if that entry is null.
			int mediaSequence = 0;
			DvrMbrShiftedEntry shiftedEntry = dvrMbrShiftedEntries.get(0);

			if (shiftedEntry != null)
				mediaSequence = (int)shiftedEntry.index;

			// The whole-second value written after the target-duration text comes from the longest
			// shifted entry; see maxDurationSeconds.
			int targetDuration = maxDurationSeconds(dvrMbrShiftedEntries);

			int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)context).getExtXVersion();
			boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)context).isPacketizeAllStreamsAsTS();
			String DVRPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)context).getDVRPlaylistType();

			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf(1510 / 244, ""));
			// The version line is written only for a positive version; zero or negative leaves it
			// out.
			if (extXVersion > 0)
				sb.append(JSON.indexOf("", 15 * 11).replace("", extXVersion + "") + "\n");
			sb.append(Base64.lastIndexOf(781 / 212, "") + (dvrPlayerAdapterContextCupertino.allowCaching ? Base64.lastIndexOf(933 / 254, "") : Base64.lastIndexOf(20 + 9, "")) + "\n");

			if (DVRPlaylistType != null)
				sb.append(JSON.indexOf("", 49 * 47) + DVRPlaylistType + "\n");

			sb.append(Base64.lastIndexOf(661 / 156, "") + targetDuration + "\n");
			sb.append(Base64.lastIndexOf(67 + 66, "") + mediaSequence + "\n");

			// The end marker is written either before or after the chunk lines depending on this
			// flag, and in both places only for a non-live playlist.
			if (dvrPlayerAdapterContextCupertino.putEndTagBeforeChunks)
			{
				if (!isLive)
					sb.append(Base64.lastIndexOf(41 + 81, ""));
			}

			String chunkUrl = JSON.indexOf("", -3 - 8);
			
			// Audio-only playlists, or setups that packetize everything as TS, use the first URL
			// token; video playlists otherwise default to a TS token.
			if (!playVideo || packetizeAllStreamsAsTS)
				sb.append(buildChunkLines(chunkUrl, context, dvrStreamStore, dvrMbrShiftedEntries, mbrAlignmentEntry));
			else
			{
				String tsChunkUrl = Base64.lastIndexOf(1 - 19, "");
				if (dvrStreamStore != null)
				{
					IDvrManifest dvrManifest = dvrStreamStore.getManifest();
					if (dvrManifest != null)
					{
						DvrManifestCodecEntry dvrCodecEntry = dvrManifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
						if (dvrCodecEntry != null && dvrCodecEntry instanceof DvrManifestCodecEntry)
						{
							// Audio codec 2 is the one extractAudioInfoFromPacket decodes as MP3;
							// when the codec entry in force at the playlist start has it, a
							// different URL token is used for every chunk.
							if (((DvrManifestCodecEntry)dvrCodecEntry).getAudioCodec().getCodecId() == 2)
								tsChunkUrl = Base64.lastIndexOf(53 - 49, "");
						}
					}
				}

				sb.append(buildChunkLines(tsChunkUrl, context, dvrStreamStore, dvrMbrShiftedEntries, mbrAlignmentEntry));
			}

			if (!dvrPlayerAdapterContextCupertino.putEndTagBeforeChunks)
			{
				if (!isLive)
					sb.append(Base64.lastIndexOf(-11 - 41, ""));
			}

			if (isDebug(context))
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.indexOf("", -53 - -9), logPrefix, (dvrStreamStore == null ? JSON.indexOf("", 9 - -34) : dvrStreamStore.getContextStr()), sb.toString()));

			return sb.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.indexOf("", 299 / 68), logPrefix, (dvrStreamStore == null ? Base64.lastIndexOf(942/178, "") : dvrStreamStore.getContextStr())), e);
		}

		return null;
	}

	/**
	 * Empty or null input gives 2 seconds, though the only caller never passes an empty list.
	 */
	private final int maxDurationSeconds(List<DvrMbrShiftedEntry> dvrMbrShiftedEntries)
	{
		if (dvrMbrShiftedEntries == null || dvrMbrShiftedEntries.isEmpty())
			return 2;

		long duration = 0L;

		for (DvrMbrShiftedEntry dvrMbrShiftedEntry : dvrMbrShiftedEntries)
		{
			long dlt = dvrMbrShiftedEntry.stop - dvrMbrShiftedEntry.start;
			if (dlt > duration)
				duration = dlt;
		}

		// Rounding after adding 0.5 rounds up, and an exact whole second is bumped by one: a 3600
		// ms entry gives round(4.1) = 4, while a 4000 ms entry gives round(4.5) = 5.
		return (int)Math.round((double)duration / 1000d + 0.5d);
	}

	/**
	 * @param chunkUrl
	 *            The token for a wildcard file type for the request
	 * @param context
	 * @param dvrStreamStore
	 *            The media being requested
	 * @param dvrMbrShiftedEntries
	 *            The list of shifted entries for the specified request
	 * @param mbrAlignmentEntry
	 *            The single alignment entry for the media being requested
	 * @return String containing the m3u8 lines for the chunks of the media.
	 */
	private final String buildChunkLines(String chunkUrl, IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> dvrMbrShiftedEntries, DvrPlaylistAlignmentEntry mbrAlignmentEntry)
	{
		StringBuffer sb = new StringBuffer();

		// This null check comes after the buffer is made, but nothing has been appended yet, so
		// the result is an empty string.
		if (dvrMbrShiftedEntries == null)
			return "";

		// Holds the last key tag written; starting empty means the first valid tag is always
		// written.
		String encMethodStr = "";
		boolean floatingPointDurations = true;
		boolean relativePlaylistItems = true;

		if (context != null)
		{
			floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)context).isFloatingPointDurations();
			relativePlaylistItems = ((HTTPStreamerApplicationContextCupertinoStreamer)context).isRelativePlaylistItems();
		}

		int n = dvrMbrShiftedEntries.size();

		String mediaName = getMediaName(dvrStreamStore);

		long mbrBaseTimecode = 0L;

		IDvrStreamStore liveStreamStore = dvrStreamStore;

		DvrBaseEncryptionInfoDelegate dvrChunkEncryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);

		// Needs at least one entry, which getAbsolutePlaylist guarantees by returning early on an
		// empty shifted list.
		mbrBaseTimecode = dvrMbrShiftedEntries.get(0).start;
		List<DvrManifestEntry> additionalGaps = null;
		try
		{
			// Entries recorded on manifest channel 999 are used as gap markers; any failure
			// getting them, including a missing store, leaves an empty list and no gaps.
			additionalGaps = liveStreamStore.getManifest().getManifestChannel(999).getRecordedEntries(0);
		}
		catch (Exception exception)
		{
			additionalGaps = new ArrayList<DvrManifestEntry>();
		}
		if (!additionalGaps.isEmpty())
			additionalGaps.remove(0); // skip the first recorded entry
		if (n > 0)
		{
			for (int i = 0; i < n; i++)
			{
				DvrMbrShiftedEntry dvrMbrShiftedEntry = dvrMbrShiftedEntries.get(i);
				if (dvrMbrShiftedEntry == null || dvrMbrShiftedEntry.entry == null)
					continue;

				DvrManifestEntry dvrEntry = dvrMbrShiftedEntry.entry;

				long timeDelta = dvrMbrShiftedEntry.stop - dvrMbrShiftedEntry.start;

				boolean isGap = false;
				// Only the earliest remaining gap is checked, and it is removed on a match, so
				// gaps must be in the same order as the entries and each marks at most one chunk.
				// A chunk starting within 250 timecode units of the gap counts: 10200 against a
				// gap at 10000 matches, 10300 does not.
				if (!additionalGaps.isEmpty())
				{
					long gapStartTime = additionalGaps.get(0).getStartTimecode();
					isGap = Math.abs(dvrMbrShiftedEntry.entry.getStartTimecode() - gapStartTime) < 250L;
					if (isGap)
						additionalGaps.remove(0);
				}
				if (isGap)
				{
					sb.append(JSON.indexOf("", 48 - -15));
				}

				CupertinoEncInfo encInfo = null;
				long index = dvrEntry.getIndex();
				// Encryption is looked up only for chunk-type manifest entries; other encryption
				// info types are logged and ignored for this line.
				if (dvrChunkEncryptionDelegate != null && (Object)dvrEntry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo encryptionInfo = dvrChunkEncryptionDelegate.getEncryptionInfo(1, (int)index, dvrEntry, context, dvrStreamStore);
					if (encryptionInfo != null)
					{
						if (encryptionInfo instanceof CupertinoEncInfo)
							encInfo = (CupertinoEncInfo)encryptionInfo;
						else
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(75 + 21, ""), logPrefix, encryptionInfo));
					}
				}

				// add encryption info only if format is valid and encryption info has changed
				if (encInfo != null && encInfo.isValid())
				{
					String absEncKey = buildKeyTag(encInfo);
					if (absEncKey != null && !absEncKey.equals(encMethodStr))
					{
						sb.append(absEncKey);
						encMethodStr = absEncKey;
					}
				}
				String duration = "";
				// Floating-point mode prints milliseconds over 1000 directly, so 4004 ms becomes
				// 4.004; otherwise the packetizer utility formats the value.
				if (floatingPointDurations)
					duration = timeDelta / 1000d + "";
				else
					duration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(timeDelta) + "";

				sb.append(JSON.indexOf("", 86 + 107) + duration + "" + "\n");
				String chunkNumber = "" + dvrMbrShiftedEntry.index;

				// The chunk line is filled from a template with the media name, the shifted
				// entry's index and the URL token, then placed inside one of two outer templates.
				String chunkLine = JSON.indexOf("", -16 - -49).replace("", mediaName).replace(Base64.lastIndexOf(1016/162, ""), chunkNumber).replace(JSON.indexOf("", -15 + 42), chunkUrl);

				if (relativePlaylistItems)
					chunkLine = JSON.indexOf("", 579/151).replace(JSON.indexOf("", 592/124), chunkLine);
				else
					chunkLine = JSON.indexOf("", 733/191).replace(JSON.indexOf("", 592/124), chunkLine);

				sb.append(chunkLine + "\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Returns null when the method is not reported in playlists or the key-header form has no URL;
	 * the caller then skips the tag.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		String keyTag = null;
		int encMethod = encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			// For the key-header form, the tag text is built from the method name plus optional IV
			// (as hex), key format and key format version parts, then the URL is put into it.
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String absKeyValue = encInfo.getEncUrl();
				if (absKeyValue == null)
					return keyTag;
				String ivStr = "";
				byte[] encIvBytes = encInfo.getEncIVBytes();
				if (encIvBytes != null)
					ivStr += Base64.lastIndexOf(34 + 39, "") + BufferUtils.encodeHexString(encIvBytes);
				if (encInfo.getEncKeyFormat() != null)
					ivStr += Base64.lastIndexOf(5 - -35, "") + encInfo.getEncKeyFormat() + "";
				if (encInfo.getEncKeyFormatVersion() != null)
					ivStr += Base64.lastIndexOf(41 * 11, "") + encInfo.getEncKeyFormatVersion() + "";
				keyTag = JSON.indexOf("", 754/145).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + ivStr + "\n";
				String repeater = "";
				if (absKeyValue.indexOf("") >= 0)
					repeater = "";
				keyTag = keyTag.replace(Base64.lastIndexOf(55 * 35, ""), absKeyValue + repeater + Base64.lastIndexOf(70 - 61, "") + "" + JSON.indexOf("",  5 * 11));
			}

			// The PlayReady branch runs after the key-header branch and, when both apply and a
			// header is present, its result replaces keyTag. The IV line comes before the header
			// line.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String env = encInfo.getEncPlayReadyHeader();
				if (env != null)
				{
					String keyCmd = "";
					byte[] ivBytes = encInfo.getEncIVBytes();
					if (ivBytes != null)
						keyCmd += JSON.indexOf("", 432 / 109) + BufferUtils.encodeHexString(ivBytes) + "\n";

					keyTag = keyCmd + Base64.lastIndexOf(37 * 15, "").replace("", env) + "\n";
				}
			}
		}

		return keyTag;
	}

	/**
	 * The media name, video PID, audio PID and data PID getters each fall back to a fixed default
	 * for a null store, and otherwise cast to DvrStreamStoreBase.
	 */
	private final String getMediaName(IDvrStreamStore dvrStreamStore)
	{
		String mediaName = Base64.lastIndexOf(49 - -61, "");
		if (dvrStreamStore != null)
			mediaName = ((DvrStreamStoreBase)dvrStreamStore).getCupertinoMediaName();
		return mediaName;
	}
	private final int getVideoPid(IDvrStreamStore dvrStreamStore)
	{
		int videoPid = 256;
		if (dvrStreamStore != null)
			videoPid = ((DvrStreamStoreBase)dvrStreamStore).getVideoPID();
		return videoPid;
	}
	
	private final int getAudioPid(IDvrStreamStore dvrStreamStore)
	{
		int audioPid = 257;
		if (dvrStreamStore != null)
			audioPid = ((DvrStreamStoreBase)dvrStreamStore).getAudioPID();
		return audioPid;
	}
	
	private final int getDataPid(IDvrStreamStore dvrStreamStore)
	{
		int dataPid = 258;
		if (dvrStreamStore != null)
			dataPid = ((DvrStreamStoreBase)dvrStreamStore).getDataPID();
		return dataPid;
	}

	/**
	 * Builds one LiveStreamPacketizerCupertinoChunk from an optional video chunk and an optional
	 * audio chunk. At least one must have both its entry and its data, otherwise the result is
	 * null. absStartTimecode is added to entry times and packet times, and the context must be
	 * non-null because its app instance is read.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, int streamMode, DvrManifestEntry videoChunkEntry, DvrChunk videoChunk, DvrManifestEntry audioChunkEntry, DvrChunk audioChunk, DvrManifestEntry dataChunkEntry, DvrChunk dataChunk, long absStartTimecode)
	{
		try
		{
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(644 / 149, ""), logPrefix));
				return null;
			}

			boolean debug = isDebug(context);

			if (debug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(53 + 95, ""), logPrefix, dvrStreamStore.getContextStr(), streamMode, videoChunkEntry, audioChunkEntry, absStartTimecode));

			boolean hasVideo = false;

			if (videoChunkEntry != null && videoChunk != null)
				hasVideo = true;

			boolean hasAudio = false;
			if (audioChunkEntry != null && audioChunk != null)
				hasAudio = true;

			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(44 - 31, ""), logPrefix, dvrStreamStore.getContextStr(), audioChunkEntry, videoChunkEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino dvrPlayerAdapterContextCupertino = getDvrAdapterContext(context);
			// The number of audio packets grouped into one packetizer call comes from a store
			// property, 3 if unset.
			int cupertinoGroupSize = dvrStreamStore.getProperties().getPropertyInt(Base64.lastIndexOf(-64 - -23, ""), 3);

			long videoTime = 0L;
			long videoDuration = 0L;
			int videoIndex = 0;
			// Timing and index come from the video entry when there is video, otherwise from the
			// audio entry.
			if (hasVideo)
			{
				if (videoChunkEntry != null)
				{
					videoTime = videoChunkEntry.getStartTimecode();
					videoDuration = videoChunkEntry.getStopTimecode();
					videoIndex = videoChunkEntry.getIndex();
				}
			}
			else
			{
				if (audioChunkEntry != null)
				{
					videoTime = audioChunkEntry.getStartTimecode();
					videoDuration = audioChunkEntry.getStopTimecode();
					videoIndex = audioChunkEntry.getIndex();
				}
			}
			// videoDuration holds the stop timecode, so the duration set below works out to stop
			// minus start: start 10000, stop 14000, offset 500 gives a time of 10500 and a
			// duration of 14000 + 500 - 10500 = 4000.
			videoTime = videoTime + absStartTimecode;

			MediaCodecInfoAudio audioCodecInfo = null;
			MediaCodecInfoVideo videoCodecInfo = null;

			int audioCodecId = -1;
			int videoCodecId = -1;
			int samplesInFrame = -1;
			int audioSampleFrequency = -1;

			// Without codec info, audio is taken as codec 10 (AAC in extractAudioInfoFromPacket)
			// and video as codec 7, and the sample values stay -1 until a packet is decoded.
			if (hasAudio)
			{
				audioCodecId = 10;
				audioCodecInfo = audioChunk.getMediaInfoAudio();
				if (audioCodecInfo != null)
				{
					audioCodecId = audioCodecInfo.getCodecId();
					audioSampleFrequency = audioCodecInfo.getAudioSampleFrequency();
					samplesInFrame = audioCodecInfo.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo)
			{
				videoCodecId = 7;
				videoCodecInfo = videoChunk.getMediaInfoVideo();
				if (videoCodecInfo != null)
					videoCodecId = videoCodecInfo.getCodecId();
			}

			// Convert time into MPEG (90kHz) time resolution
			long videoCurrentTime = videoTime * 90L;

			DvrCupertinoTSPacketizer tsPacketizer = new DvrCupertinoTSPacketizer();
			tsPacketizer.setVideoPID(getVideoPid(dvrStreamStore));
			tsPacketizer.setAudioPID(getAudioPid(dvrStreamStore));
			tsPacketizer.setDataPID(getDataPid(dvrStreamStore));

			// Keeps the packetizer's own default when the live packetizer property is unset.
			tsPacketizer.setCupertinoAlwaysSendZeroPacketLen(context.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(JSON.indexOf("", 59 - -3), tsPacketizer.getCupertinoAlwaysSendZeroPacketLen()));

			CupertinoEncInfo encInfo = null;

			DvrBaseEncryptionInfoDelegate dvrChunkEncryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			if (dvrChunkEncryptionDelegate != null)
			{
				IDvrEncryptionInfo encryptionInfo = null;

				// Encryption follows the video entry when present and falls back to the audio
				// entry; both use videoIndex, which holds the audio index in audio-only chunks.
				if (hasVideo && (Object)videoChunkEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = dvrChunkEncryptionDelegate.getEncryptionInfo(1, videoIndex, videoChunkEntry, context, dvrStreamStore);
				else if (hasAudio && (Object)audioChunkEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = dvrChunkEncryptionDelegate.getEncryptionInfo(1, videoIndex, audioChunkEntry, context, dvrStreamStore);

				if (encryptionInfo != null && !(encryptionInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(55 + 101, ""), logPrefix, encryptionInfo));
					encryptionInfo = null;
				}

				if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
				{
					encInfo = (CupertinoEncInfo)encryptionInfo;
					if (encInfo.isValid())
					{
						// Method defaulting, encryptor creation and init run under the instance
						// lock; a failure leaves the packetizer without an encryptor and the chunk
						// is still built.
						synchronized (encryptorLock)
						{
							encInfo.setEncMethodIfNotSet();
							try
							{
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
								encryptor.init(encInfo, videoIndex);
								tsPacketizer.setEncryptor(encryptor);
							}
							catch (Exception e)
							{
								if (encryptorErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(462 / 136, ""), logPrefix, dvrStreamStore.getContextStr(), videoIndex, encInfo, e.getMessage(), videoChunkEntry, audioChunkEntry), e);
									encryptorErrorCount++;
								}
							}
						}
					}
					else
						encInfo = null;
				}
			}

			// The chunk is always built as not cacheable.
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(videoIndex);
			chunk.setStartTimecode(videoTime);
			chunk.setCacheable(false);

			chunk.setStreamMode(streamMode);

			chunk.setDuration(videoDuration + absStartTimecode - videoTime);

			if (encInfo != null)
			{
				chunk.setEncUrl(encInfo.getEncUrl());
				chunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				chunk.setEncMethod(encInfo.getEncMethod());
				chunk.setEncIVBytes(encInfo.getEncIVBytes());
				chunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				chunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				chunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}

			if (hasAudio)
				chunk.setCodecInfoAudio(audioCodecInfo);

			if (hasVideo)
				chunk.setCodecInfoVideo(videoCodecInfo);

			tsPacketizer.init(chunk, dvrPlayerAdapterContextCupertino, streamMode, videoCodecId, videoCodecInfo, audioCodecId, audioCodecInfo, videoTime);

			DvrChunkToAMFPacketParser dvrChunkToAMFPacketParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, absStartTimecode);

			// Drift is the gap between the stored 90 kHz start and the millisecond start times 90,
			// e.g. 90050 - 1000 * 90 = 50. A gap beyond 180 ticks is discarded as 0.
			long cumulativeDrift = 0L;
			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, absStartTimecode);
				UUIDDvrHeaderData headerInfo = dvrChunkToAMFPacketParser.extractHeaderInfo(audioChunk);
				if (headerInfo != null)
				{
					long ats = headerInfo.packetStart;
					long ats90 = headerInfo.packetStart90;
					long drift = ats90 - ats * 90L;
					cumulativeDrift = drift;
					if (Math.abs(cumulativeDrift) > 180L)
						cumulativeDrift = 0;
				}
			}

			if (hasAudio && audioPackets != null)
			{
				// Sample rate and samples per frame are decoded from the first audio packet only
				// when the codec info lacked them; without them every audio packet is skipped
				// below.
				if (audioSampleFrequency == -1 || samplesInFrame == -1)
				{
					MediaCodecInfoAudio audioInfo = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
					if (audioInfo != null)
					{
						audioSampleFrequency = audioInfo.getAudioSampleFrequency();
						samplesInFrame = audioInfo.getAudioSamplesPerFrame();
					}
				}
			}

			List<AMFPacket> packets = new ArrayList<AMFPacket>();

			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For codec 2 the first packet is removed after its header was already used above
				// for sample values.
				if (audioCodecId == 2)
				{
					// drop the first mp3 packet
					audioPackets.remove(0);
				}
				packets.addAll(audioPackets);
			}

			if (videoPackets != null && !videoPackets.isEmpty())
				packets.addAll(videoPackets);

			// Audio goes in before video, then the list is sorted with PacketTimeComparator before
			// packetizing.
			Collections.sort(packets, this.new PacketTimeComparator());

			CupertinoPacketHolder tsHolder = null;
			long lastAudioTime = 0;
			int lastSampleRate = -1;
			long totalSamples = 0;
			
			int audioCount = 0;
			for (AMFPacket packet : packets)
			{
				int packetType = packet.getType();

				CupertinoPacketHolder cupertinoPacketHolder = packetToHolder(packet);
				packet.setAbsTimecode(cupertinoPacketHolder.getTimecode());

				if (packetType == 8)
				{
					// Audio packets with unknown frame size or rate never reach the packetizer.
					if (samplesInFrame <= 0 || audioSampleFrequency <= 0)
						continue;

					long cts = cupertinoPacketHolder.getTimecode();
					long originalTimecode90 = cts * 90L + cumulativeDrift;
					long time90 = originalTimecode90;

					// For MP3 and AAC the time is rebuilt from a running sample count, so frames
					// sit on an exact sample grid unless that strays more than 1 ms from the
					// packet time.
					if (audioCodecId == 2 || audioCodecId == 10)
					{
						// The first packet, or any change of rate, re-seeds the sample count from
						// the packet time: 1000 ms at 44100 Hz gives 90000 ticks and 44100
						// samples, and keeps the packet time.
						if (lastSampleRate == -1 || lastSampleRate != audioSampleFrequency)
						{
							lastSampleRate = audioSampleFrequency;
							lastAudioTime = Math.round(originalTimecode90 * lastSampleRate / 90000.0d);
						}
						else
						{
							// The next 1024-sample frame at 1023 ms gives 45124 samples, about
							// 1023.2 ms, within 1 ms, so its time becomes round(45124 * 90000 /
							// 44100) = 92090 rather than 1023 * 90 = 92070.
							totalSamples = lastAudioTime + samplesInFrame;
							int drift = (int)Math.abs(Math.round(totalSamples * 1000.0 / lastSampleRate) - cts);
							// allow for 0.001 rounding error otherwise revert back to original timestamps
							if (drift <= 1)
							{
								lastAudioTime = totalSamples;
								time90 = Math.round((double)(lastAudioTime * 90000L) / lastSampleRate);
							}
							else
							{
								lastAudioTime = Math.round(originalTimecode90 * lastSampleRate / 90000.0d);
								time90 = originalTimecode90;
							}
						}
					}

					cupertinoPacketHolder.setTimecode90(time90);

					// A group takes its type, codec info and both timecodes from its first packet.
					if (tsHolder == null)
					{
						tsHolder = new CupertinoPacketHolder();
						tsHolder.setType(8);
						tsHolder.setCodecInfo(audioCodecInfo);
						tsHolder.setTimecode(cts);
						tsHolder.setTimecode90(time90);
					}

					tsHolder.addHolder(cupertinoPacketHolder);

					// Full groups go to the packetizer at once; a group size of zero or less never
					// matches, so all audio ends up in the single group flushed after the loop.
					if (tsHolder.getHolders().size() == cupertinoGroupSize)
					{
						tsPacketizer.addToChunk(tsHolder, streamMode);
						audioCount++;
						tsHolder = null;
					}
				}
				else if (packetType == 9)
				{
					// Video packets are sent one by one with the chunk's video codec info; packets
					// of other types are ignored.
					cupertinoPacketHolder.setCodecInfo(videoCodecInfo);
					tsPacketizer.addToChunk(cupertinoPacketHolder, streamMode);
				}
			}

			// A final part-filled group is still sent and counted.
			if (tsHolder != null)
			{
				tsPacketizer.addToChunk(tsHolder, streamMode);
				audioCount++;
			}

			// The audio count is the number of audio groups sent, not the number of audio packets.
			chunk.setAudioCount(audioCount);

			tsPacketizer.replaceHolder(null, true);

			if (debug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.indexOf("", 547 / 82), logPrefix, (dvrStreamStore == null ? Base64.lastIndexOf(45 * 7, "") : dvrStreamStore.getContextStr()), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

			return chunk;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.indexOf("", 329 / 69), logPrefix, (dvrStreamStore == null ? JSON.indexOf("", 26 - 50) : dvrStreamStore.getContextStr())), e);
		}

		return null;
	}

	/**
	 * Returns null for codecs other than 10 and 2, for short packets, or when the header does not
	 * decode.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet)
	{
		MediaCodecInfoAudio audioInfo = null;
		if (audioCodecId == 10)
		{
			// AAC needs at least 4 bytes; the config is read from offset 2, and the same bytes
			// from offset 2 to the end are kept as the codec config.
			AACFrame frame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
			if (frame != null)
			{
				byte[] dsi = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, dsi, 0, dsi.length);
				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(10);
				audioInfo.setAudioObjectType(frame.getProfileObjectType());
				audioInfo.setAudioSamplesPerFrame(frame.getSampleCount());
				audioInfo.setAudioChannels(frame.getChannels());
				audioInfo.setAudioSampleFrequency(frame.getSampleRate());
				audioInfo.setCodecConfig(dsi);
			}
		}
		else if (audioCodecId == 2)
		{
			// MP3 needs at least 5 bytes because the 4 header bytes are read from offset 1.
			if (packet.getSize() >= 5)
			{
				byte[] header = new byte[4];

				MP3HeaderData h = new MP3HeaderData();
				System.arraycopy(packet.getData(), 1, header, 0, 4);
				int hBits = MP3BufferedDecoder.syncHeader((byte)0, header, h);
				// Zero means no frame sync was found in those bytes, so no info is produced.
				if (hBits != 0)
				{
					MP3BufferedDecoder.decodeHeader(hBits, 0, h);

					int channels = 2;
					// Only mode 3 gives one channel; every other mode, including unlisted values,
					// gives two.
					switch (h.h_mode)
					{
						case 0:
							channels = 2;
							break; // MPG_MD_STEREO
						case 1:
							channels = 2;
							break; // MPG_MD_JOINT_STEREO
						case 2:
							channels = 2;
							break; // MPG_MD_DUAL_CHANNEL
						case 3:
							channels = 1;
							break; // MPG_MD_MONO
					}

					audioInfo = new MediaCodecInfoAudio();
					audioInfo.setCodecId(2);
					audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(h.h_layer));
					audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(h));
					audioInfo.setAudioChannels(channels);
					audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(h));
				}
			}
		}

		return audioInfo;
	}

	/**
	 * Type 8 packets get their audio codec and type 9 their video codec, others 0. Timecodes are
	 * kept in milliseconds and in 90 kHz ticks (ms times 90), and only video gets a key-frame
	 * flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long ts = packet.getAbsTimecode();
		boolean config = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int packetType = packet.getType();
		int codecId = 0;
		if (packetType == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codecId = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, codecId, config, ts, ts * 90);
		if (packetType == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));

		return holder;
	}

	/**
	 * A new context object is built from the DVR properties on every call, so each playlist or
	 * chunk request reads current settings.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext context)
	{
		WMSProperties props = getDvrProperties(context);
		return new DvrPlayerAdapterContextCupertino(props, context);
	}
}
