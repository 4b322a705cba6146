/*
 * Converts recorded DVR stream data into this adapter's HTTP streaming output: binary bootstrap
 * boxes that list fragment numbers, start times and durations; manifest text for one or several
 * bitrate renditions; and per-fragment media chunks. The bootstrap builders fetch manifest entries
 * from a stream store and shift them through the base class. They then collapse runs of similar
 * durations and serialize nested boxes into a random access buffer, patching each box's size field
 * afterwards. Chunk conversion turns video, audio and metadata DVR chunks into AMF packets, puts
 * generated codec configuration ahead of them, sorts everything by time and appends each packet,
 * encrypted when an encryptor is set, to a chunk object. The state shared across calls is the
 * bootstrap version counter and the optional encryptor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Stream adapter built on the DVR base adapter. Public methods return null for a missing store or
 * missing entries, and the bootstrap and manifest builders catch exceptions inside their main
 * blocks, log them and return null.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	/**
	 * When set, every block added through encryptAndAddHolder is replaced by the encryptor's
	 * output; when null, blocks are added as plain data.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Bootstrap version counter written into each box built by buildAbst and incremented after
	 * use, so successive bootstraps from one adapter instance carry 0, 1, 2 and so on.
	 */
	private int sequenceNumber = 0;
	
	/**
	 * Resolves the debug flag in layers, each defaulting to the previous result: the base class
	 * value, then a boolean from the HTTP context properties, then one from the application
	 * instance's DVR properties, so the last one present wins. A null context keeps the base
	 * value.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		boolean fileExtensionDebug = super.isDebug(httpContext);
		
		if (httpContext != null)
		{
			fileExtensionDebug = httpContext.getProperties().getPropertyBoolean(JSON.indexOf("", 96 + 95), fileExtensionDebug);
			
			if (httpContext.getAppInstance() != null)
				fileExtensionDebug = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(-48 - -63, ""), fileExtensionDebug);
		}
		
		return fileExtensionDebug;
	}

	/**
	 * Converts one packet holder into a stream block and appends it to the chunk. Audio (8) and
	 * video (9) holders flagged as codec configuration are dropped here, which is why the
	 * generated config holders are built with that flag false. Other types, such as data, are
	 * always converted. A null block from the converter drops the holder.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					// The source holder's data length is carried over, so the chunk's data size
					// tally uses it rather than the converted or encrypted block length.
					tsHolder.setDataLen(holder.getDataLen());
					encryptAndAddHolder(chunk, tsHolder);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					// The key flag is copied only for video, so addHolderToChunk can count
					// keyframes.
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					encryptAndAddHolder(chunk, tsHolder);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				encryptAndAddHolder(chunk, tsHolder);
			}
		}
	}

	/**
	 * Applies the encryptor, if any, to the block's used range and then appends the block.
	 * Encrypted output replaces the block, with offset 0 and a length equal to the new array. A
	 * null result from the encryptor leaves the original bytes in place, and a null holder is
	 * ignored.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder != null)
		{
			
			if (encryptor != null)
			{
				byte[] src = holder.getBlock();
				int off = holder.getOffset();
				int len = holder.getLen();
				byte[] newSrc = encryptor.encryptChunk(src, off, len, true);
				if (newSrc != null)
				{
					holder.setBlock(newSrc);
					holder.setOffset(0);
					holder.setLen(newSrc.length);
				}
			}
			
			addHolderToChunk(chunk, holder);
		}
	}

	/**
	 * Updates the chunk's counters by holder type and then appends the block range. Type 8 counts
	 * as audio; type 9 counts as video and, when key, as a keyframe; anything else, such as the
	 * type 18 leading header, is appended uncounted. A null chunk drops the holder silently.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk != null)
		{
			byte[] src = holder.getBlock();
			switch (holder.getType())
			{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
			default:
				break;
			}
			chunk.addBlock(src, holder.getOffset(), holder.getLen());
			// The data size grows by the holder's recorded data length, not by the appended
			// length.
			chunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Groups serialized bootstrap bytes with first and last timecode values; both values are -1
	 * until set.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstValue = -1;
		long lastValue = -1;
	}
	
	
	/**
	 * Builds a bootstrap for one rendition of a multi-bitrate set. Unlike getPlaylistAbst, it
	 * passes false as the last argument to getEntries and hands the alignment to buildAbst, which
	 * passes it on to the base class shifting. A null store or manifest, or no entries, yields
	 * null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpContext,
			IDvrStreamStore dvrStore, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		try
		{
			if (dvrStore == null)
				return null;

			if (dvrMbrPlaylistAlignment != null)
				dvrMbrPlaylistAlignment.get(dvrStore.getStreamName());
			
			IDvrManifest dvrManifest = dvrStore.getManifest();
			if (dvrManifest == null)
				return null;
			
			// The request is converted into the manifest's time scale before entries are selected.
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest), false);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return buildAbst(httpContext, dvrStore, dvrEntries, dvrStore.getStreamName(), dvrPlaylistRequest, dvrMbrPlaylistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
				String.format(JSON.indexOf("", 24 + 93), Base64.lastIndexOf(5 * 29, ""),
					dvrStore.getContextStr()), e);

			return null;
		}
	}
	
	/**
	 * Builds a single-rendition bootstrap. It follows the same path as the multi-bitrate variant,
	 * but passes true to getEntries and no alignment.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore,
			DvrPlaylistRequest dvrPlaylistRequest)
	{
		try
		{
			if (dvrStore == null)
				return null;

			IDvrManifest dvrManifest = dvrStore.getManifest();
			if (dvrManifest == null)
				return null;
			
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest), true);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return buildAbst(httpContext, dvrStore, dvrEntries, dvrStore.getStreamName(), dvrPlaylistRequest, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
				String.format(Base64.lastIndexOf(23 * 7, ""), JSON.indexOf("", 476 / 113), dvrStore.getContextStr()), e);
			return null;
		}
	}
	
	/**
	 * Serializes shifted manifest entries into a bootstrap box that contains two nested boxes: one
	 * with the fragment range, and one with fragment start times and durations. Returns null for
	 * empty input, when shifting yields nothing, or on any exception while writing.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore,
		List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		boolean debug = isDebug(httpContext);
		
		if (CollectionUtils.isEmpty(dvrEntries))
			return null;

		if (dvrStore == null)
			return null;

		// The context is rebuilt from DVR properties on each call. Its retryIntervalMs doubles as
		// the time scale, and its maxRetries serves as the duration tolerance for merging
		// fragments.
		DvrPlayerAdapterContextSanJose ctx = createContext(httpContext);
		
		// Factor that converts entry times into the written time scale: retryIntervalMs 1000 gives
		// 1.0, and retryIntervalMs 90 gives 0.09.
		double clientIntervalRatio = (1d * ctx.retryIntervalMs) / 1000d;

		// Shifting happens in the base class. When it yields nothing, details are logged only if
		// isMbrDebugOnEmptyShiftedEntries returns true.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, dvrStore, dvrEntries, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
		
		if (CollectionUtils.isEmpty(shiftedEntries))
		{
			if (isMbrDebugOnEmptyShiftedEntries(httpContext))
				logDetailsWhenShiftingFails(dvrStore, dvrEntries, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
			return null;
		}
		// numberofFragments counts shifted entries before merging, and it is the fragment count
		// reported by the first nested box.
		int numberofFragments = shiftedEntries.size();
		
		// The live bit is set only when the request asks for live and the store is still live.
		boolean liveType = dvrPlaylistRequest.isLiveRequest();
		if (dvrStore != null)
			liveType = liveType && dvrStore.isLive();
		
		SanJoseRandomAccessBuffer abst = null;
		long firstFragmentTimecode = -1;
		long lastFragmentTimecode = -1;

		try
		{
			int version = 1;
			
			String bootstrapId = streamName;

			String qualifierToken = JSON.indexOf("", 43 - 24);
			String serverEntryTable = "";
			String segmentRunTable = "";
			String ver3Mode3Url = "";

			// start and last are the first and last shifted entries; only last.start feeds the
			// current media time.
			DvrMbrShiftedEntry start = shiftedEntries.get(0);
			DvrMbrShiftedEntry last = shiftedEntries.get(numberofFragments - 1);
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 13 - 7), dvrStore.getContextStr(), start));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(31 * 33, ""), dvrStore.getContextStr(), last));
			}
			
			// compute the initial buffer size
			int dataLen = 0;
			
			// BoxHeader
			dataLen += 8;
			dataLen += 4;
			dataLen += 4;
			dataLen += 1;
			dataLen += 4;
			dataLen += 8;
			dataLen += 8;
			// bootstrapId
			dataLen += SanJoseUtilities.getABSTStringLength(bootstrapId);
			dataLen += 1;
			dataLen += 1;
			dataLen += 1;
			dataLen += SanJoseUtilities.getABSTStringLength(qualifierToken);
			dataLen += SanJoseUtilities.getABSTStringLength(serverEntryTable);
			dataLen += SanJoseUtilities.getABSTStringLength(segmentRunTable);
			dataLen += 1;
			dataLen += 8;
			dataLen += 4;
			dataLen += 1;
			dataLen += SanJoseUtilities.getABSTStringLength(ver3Mode3Url);
			dataLen += 4;
			dataLen += 8 * version;
			dataLen += 1;
			dataLen += 8;
			dataLen += 4;
			dataLen += 4;
			dataLen += 1;
			dataLen += SanJoseUtilities.getABSTStringLength(ver3Mode3Url);
			dataLen += 4;

			// per loop data
			dataLen += 16 * numberofFragments;
			
			// The initial capacity has three parts. The fixed field widths add up to 88 bytes.
			// Each of the six string fields is sized by getABSTStringLength. Each fragment takes
			// 16 bytes for the 4-byte id, 8-byte timestamp and 4-byte duration written in the last
			// loop, so 10 fragments reserve 160 bytes. Merging can only reduce the number of
			// written entries, so the per-fragment part is an upper bound.
			abst = new SanJoseRandomAccessBuffer(dataLen);
			
			byte[] buffer4 = new byte[4];
			byte[] buffer8 = new byte[8];
			
			// the box size is patched in once the box is complete
			long boxStart = abst.getFilePointer();
			abst.write(buffer4);
			// The box type string follows the size placeholder; each nested box repeats this
			// placeholder-then-type pattern.
			abst.write(Base64.lastIndexOf(5 * 39, "").getBytes());
			
			// BoxVersion
			BufferUtils.longToByteArray(1, buffer4, 0, 1);
			abst.write(buffer4, 0, 1);
			
			// BoxFlags
			BufferUtils.longToByteArray(0, buffer4, 0, 3);
			abst.write(buffer4, 0, 3);
			
			// bootstrapVersion
			BufferUtils.intToByteArray(sequenceNumber++, buffer4, 0, 4);
			abst.write(buffer4);

			int playbackProfile = 0;
			boolean playbackUpdate = true;
			// The flags put the profile in bits 6 and up, plus 32 for live and 16 for update. A
			// live request gives 0 + 32 + 16 = 48 and a non-live one gives 16, written as a single
			// byte.
			int bootstrapFlags = (playbackProfile << 6) + (liveType ? 32 : 0) + (playbackUpdate ? 16 : 0);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-37 - 41, ""), dvrStore.getContextStr(),
					playbackProfile, liveType, playbackUpdate, bootstrapFlags));
			
			BufferUtils.intToByteArray(bootstrapFlags, buffer4, 0, 1);
			abst.write(buffer4, 0, 1);

			// time scale
			BufferUtils.longToByteArray(ctx.retryIntervalMs, buffer8, 0, 4);
			// The time scale written here is retryIntervalMs, the same number used to derive
			// clientIntervalRatio, so every scaled time below is consistent with it.
			abst.write(buffer8, 0, 4);
			
			// bootstrapCurrentMediaTime
			long tcMillis = Math.round(clientIntervalRatio * last.start);
			BufferUtils.longToByteArray(tcMillis, buffer8, 0, 8);
			abst.write(buffer8);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 692 / 189), dvrStore.getContextStr(), tcMillis));

			// Eight zero bytes follow the current media time.
			BufferUtils.longToByteArray(0L, buffer8, 0, 8);
			abst.write(buffer8);
			
			// bootstrapId
			abst.write(bootstrapId.getBytes());
			// Each string field here is written as its bytes followed by one 0 byte.
			abst.write(0);
			
			abst.write(1);
			abst.write(0);
			abst.write(1);
			abst.write(qualifierToken.getBytes());
			abst.write(0);
			abst.write(serverEntryTable.getBytes());
			abst.write(0);
			abst.write(segmentRunTable.getBytes());
			abst.write(0);

			// A byte of value 1 is written before each of the two nested boxes.
			abst.write(1);

			// start2 records where the first nested box begins, so its size can be patched after
			// its contents are written.
			long start2 = abst.getFilePointer();
			
			abst.write(buffer4);
			abst.write(Base64.lastIndexOf(660 / 167, "").getBytes());
			
			// BoxVersion
			BufferUtils.longToByteArray(1, buffer4, 0, 1);
			abst.write(buffer4, 0, 1);
			
			// BoxFlags
			BufferUtils.longToByteArray(playbackUpdate ? 1 : 0, buffer4, 0, 3);
			abst.write(buffer4, 0, 3);
	
			abst.write(1);
			abst.write(ver3Mode3Url.getBytes());
			abst.write(0);
			
			BufferUtils.longToByteArray(version, buffer4, 0, 4);
			abst.write(buffer4);
			
			// With version fixed at 1, the loop writes one pair: first fragment number 1 and the
			// shifted entry count, for example 1 and 25 for 25 entries.
			int count = 1;
			for (int i = 0; i < version; i++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(59 - -6, ""), dvrStore.getContextStr(), i, count, numberofFragments));
				
				BufferUtils.longToByteArray(count, buffer4, 0, 4);
				abst.write(buffer4);

				BufferUtils.longToByteArray(numberofFragments, buffer4, 0, 4);
				abst.write(buffer4);
				
				count++;
			}
			
			// The first nested box must be patched before start2 is reused for the second;
			// otherwise its start position would be lost and its size never written.
			abst.writeAtomSize(start2);
			
			abst.write(1);
			

			start2 = abst.getFilePointer();
			abst.write(buffer4);
			abst.write(Base64.lastIndexOf(977 / 181, "").getBytes());

			// BoxVersion
			BufferUtils.longToByteArray(1, buffer4, 0, 1);
			abst.write(buffer4, 0, 1);
			
			// BoxFlags
			BufferUtils.longToByteArray(playbackUpdate ? 1 : 0, buffer4, 0, 3);
			abst.write(buffer4, 0, 3);
	
			// timeScale
			BufferUtils.intToByteArray(ctx.retryIntervalMs, buffer4, 0, 4);
			abst.write(buffer4);
	
			abst.write(1);
			abst.write(ver3Mode3Url.getBytes());
			abst.write(0);

			// fragmentDurationPair
			FragmentEntries fragmentEntries = buildFragmentEntries(shiftedEntries, ctx.maxRetries);

			// The count written is the number of merged entries, which may be smaller than
			// numberofFragments.
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), buffer4, 0, 4);
			abst.write(buffer4);
			
			for(FragmentEntry entry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(entry.id, buffer4, 0, 4);
				abst.write(buffer4);

				// Start and duration are scaled and rounded separately; with ratio 0.09, a
				// fragment starting at 4000 and lasting 2000 is written as 360 and 180.
				long timestamp = Math.round(clientIntervalRatio * entry.startTime);
				int duration = (int)Math.round(clientIntervalRatio * entry.duration);
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(616 / 190, ""), dvrStore.getContextStr(), entry.id, entry.startTime, timestamp, entry.duration, duration));
				
				BufferUtils.longToByteArray(timestamp, buffer8, 0, 8);
				abst.write(buffer8);

				BufferUtils.intToByteArray(duration, buffer4, 0, 4);
				abst.write(buffer4);
			}
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 30 - -63), dvrStore.getContextStr(), fragmentEntries.totalDuration));
			
			// patch the box sizes
			abst.writeAtomSize(start2);
			// The outer box is patched last because its size must cover both nested boxes.
			abst.writeAtomSize(boxStart);
			
			abst.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
				String.format(Base64.lastIndexOf(62 + 63, ""), JSON.indexOf("", -45 - 1), streamName), e);
			
			return null;
		}
		
		if (abst != null)
		{
			ABSTData abstData = new ABSTData();
			abstData.bytes = abst.toArray();
			abstData.firstValue = firstFragmentTimecode;
			abstData.lastValue = lastFragmentTimecode;
		}
		// Reached only when writing succeeded, so abst is non-null here.
		return abst.toArray();
	}

	/**
	 * Result of merging: the rows to write, plus the summed duration of every shifted entry,
	 * whether merged or not.
	 */
	protected class FragmentEntries 
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf(36 + 12, ""), entries.size(), totalDuration);
		}
	}
	
	/**
	 * One written row: a 1-based fragment id, the unscaled start time and the unscaled duration.
	 */
	protected class FragmentEntry 
	{	
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf(1126 / 202, ""), id, startTime, duration);
		}
	}
	
	// entries whose duration stays within delta of the last written one are merged into it
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> dvrMbrShiftedEntries, int delta)
	{
		// Walks the entries in order and starts a new row only when the duration differs from the
		// last written row by more than delta. With delta 20 and durations 4000, 4000, 4010, 6000
		// at indexes 0 to 3, the rows are id 1 (4000) and id 4 (6000), and totalDuration is 18010.
		// The comparison is against the last written row, not the previous entry, so gradual drift
		// builds up until it exceeds delta.
		FragmentEntries fragmentEntries = new FragmentEntries();

		long lastDuration = -1;
		long totalDuration = 0;
		for (DvrMbrShiftedEntry dvrShiftedEntry : dvrMbrShiftedEntries)
		{
			long duration = dvrShiftedEntry.stop - dvrShiftedEntry.start;
			
			totalDuration += duration;
			if (lastDuration == -1 || Math.abs(duration - lastDuration) > delta)
			{
				FragmentEntry fragmentEntry = new FragmentEntry(dvrShiftedEntry.index+1, dvrShiftedEntry.start,  duration);
				fragmentEntries.entries.add(fragmentEntry);
				lastDuration = duration;
			}
		}

		fragmentEntries.totalDuration = totalDuration;
		
		return fragmentEntries;
	}
	
	/**
	 * Assembles one media chunk from DVR chunks of video, audio and metadata. Video timing is
	 * preferred over audio for the chunk's start and duration, and the result is null when neither
	 * is valid. Blocks are added in a fixed order: an 8-byte header, generated video and then
	 * audio codec configuration, then all packets sorted by time. Finally the header's first four
	 * bytes are overwritten with the total chunk size.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore, int chunkIndex, DvrManifestEntry dvrManifestEntryVideo, DvrChunk dvrChunkVideo, DvrManifestEntry dvrManifestEntryAudio,
			DvrChunk dvrChunkAudio, DvrManifestEntry dvrManifestEntryMetadata, DvrChunk dvrChunkMetadata, long clientTimecode)
	{
		if (dvrStore == null)
			return null;
		
		boolean isMP3Audio = false;
		boolean debug = isDebug(httpContext);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.lastIndexOf(25 - 40, ""), Base64.lastIndexOf(47 * 7, ""),
							dvrStore.getContextStr(), chunkIndex, dvrManifestEntryVideo, dvrManifestEntryAudio,
							dvrManifestEntryMetadata, clientTimecode));

		boolean isValidVideo = false;
		boolean isValidAudio = false;
		
		if (dvrManifestEntryVideo != null && dvrChunkVideo != null)
			isValidVideo = true;
		
		if (dvrManifestEntryAudio != null && dvrChunkAudio != null)
			isValidAudio = true;
		
		// Metadata alone never produces a chunk; at least one of video or audio needs both its
		// manifest entry and its chunk.
		if (!isValidAudio && !isValidVideo)
			return null;
		
		boolean isValidMetadata = false;
		if (dvrManifestEntryMetadata != null && dvrChunkMetadata != null)
			isValidMetadata = true;

		
		boolean isStreamingChunk;

		// Every chunk built here is marked as streaming, which gives stream mode 1.
		isStreamingChunk = true;

		long chunkStartTimecode = 0;
		long chunkStopTimecode = 0;
		
		
		if (isValidVideo)
		{
			if (dvrManifestEntryVideo != null)
			{
				chunkStartTimecode = dvrManifestEntryVideo.getStartTimecode();
				chunkStopTimecode = dvrManifestEntryVideo.getStopTimecode();
			}
		}
		else if (isValidAudio)
		{
			if (dvrManifestEntryAudio != null)
			{
				chunkStartTimecode = dvrManifestEntryAudio.getStartTimecode();
				chunkStopTimecode = dvrManifestEntryAudio.getStopTimecode();
			}
		}
		
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		
		long duration = chunkStopTimecode - chunkStartTimecode;
		// The chunk start is offset by clientTimecode, the same value handed to the packet parsers
		// below.
		chunk.setStartTimecode(chunkStartTimecode + clientTimecode);
		
		// initialize chunk
		chunk.setCacheable(false);
		chunk.setEncUrl(null);

		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(isStreamingChunk ? 1 : 0);
		chunk.setDuration(duration);

		if (dvrChunkAudio != null)
		{
			MediaCodecInfoAudio mci = dvrChunkAudio.getMediaInfoAudio();
			chunk.setCodecInfoAudio(mci);
			// Codec id 2 marks MP3, which later filters out short packets.
			if (mci != null && mci.getCodecId() == 2)
				isMP3Audio = true;
		}
		
		if (dvrChunkVideo != null)
			chunk.setCodecInfoVideo(dvrChunkVideo.getMediaInfoVideo());

		// send the leading byte header
		byte[] headerChunk = new byte[8];
		// The header is four zero bytes reserved for the size, followed by four marker bytes. It
		// is added first, so the size patch below reads it from block index 0.
		byte[] headerMarker = JSON.indexOf("", 37 - 45).getBytes();
		System.arraycopy(headerMarker, 0, headerChunk, 4, 4);
		SanJoseTSHolder startHolder = new SanJoseTSHolder(18, -1, headerChunk, 0, headerChunk.length, chunkStartTimecode + clientTimecode);
		// The header bypasses addPacketHolder, so it is not converted, only encrypted when an
		// encryptor is set. Its type 18 keeps it out of the audio and video counts.
		encryptAndAddHolder(chunk, startHolder);
		
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (dvrChunkVideo != null)
		{
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrChunkVideo, clientTimecode);
		}
		
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (dvrChunkAudio != null)
		{
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrChunkAudio, clientTimecode);
		}
		
		List<AMFPacket> onMetadataPackets = new ArrayList<AMFPacket>();
		if (dvrChunkMetadata != null)
		{
			onMetadataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dvrChunkMetadata, clientTimecode);
		}
		
		// send the codec configurations first
		if (videoPackets != null && videoPackets.isEmpty() == false)
		{
			// A config holder comes only from the first packet of each list, and only when that
			// packet itself carries codec configuration, because createPacketHolder sets codec
			// info only for such packets.
			SanJosePacketHolder holder = generateVideoConfigHolder(chunkStartTimecode + clientTimecode, videoPackets.get(0));
			if (holder != null)
				addPacketHolder(chunk, holder);
		}		
		if (audioPackets != null && audioPackets.isEmpty() == false)
		{
			SanJosePacketHolder audioConfigHolder = generateAudioConfigHolder(chunkStartTimecode + clientTimecode, audioPackets.get(0));
			
			if (audioConfigHolder != null)
				addPacketHolder(chunk, audioConfigHolder);
		}
		
		// sort av and data packets
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// Audio, video and metadata packets are merged into one list, and their order comes only
		// from the sort that follows. Any configuration packets inside the lists are later dropped
		// by addPacketHolder, which leaves the generated ones at the front.
		if (audioPackets != null && audioPackets.isEmpty() == false)
			packets.addAll(audioPackets);
		
		if (videoPackets != null && videoPackets.isEmpty() == false)
			packets.addAll(videoPackets);
		
		if (onMetadataPackets != null && onMetadataPackets.isEmpty() == false)
			packets.addAll(onMetadataPackets);

		Collections.sort(packets, this.new PacketTimeComparator());

		if (packets != null && packets.isEmpty() == false)
		{
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				
				// with mp3 audio, packets of 5 bytes or less are skipped
				if (!isMP3Audio || packet.getData().length > 5)
					addPacketHolder(chunk, createPacketHolder(packet, 0));
			}
		}

		// write the total chunk size into the leading header
		LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock)chunk.getBlockList().get(0);
		// Writes chunk.getSize() into the header's first four bytes now that every block is
		// present; if this ran earlier, the size would miss the later blocks.
		BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 7 * 61), JSON.indexOf("", 73 + 76), dvrStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

		return chunk;
	}
	
	/**
	 * Rebuilds a video configuration packet from the first video packet's cached codec info. Byte
	 * 0 is 0x17, whose high nibble 1 flags a keyframe and whose low nibble 7 matches codec 7. Byte
	 * 1 is 0 and bytes 2 to 4 stay zero. The configuration follows at offset 5, the offset
	 * createPacketHolder reads it from, so a 40-byte configuration gives a 45-byte packet. Returns
	 * null unless codec 7 info with a non-null configuration is present.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket firstVideoPacket)
	{
		SanJosePacketHolder holder = null;
		SanJosePacketHolder analyzedPacket = createPacketHolder(firstVideoPacket, 0);
		if (analyzedPacket.getCodec() == 7)
		{
			MediaCodecInfoVideo mci = (MediaCodecInfoVideo)analyzedPacket.getCodecInfo();
			if (mci != null)
			{
				byte[] videoCodecConfig = mci.getCodecConfig();
				if (videoCodecConfig != null)
				{
					
					byte[] outData = new byte[videoCodecConfig.length + 5];
					outData[0] = (byte) 0x17;
					outData[1] = (byte) 0;
				
					System.arraycopy(videoCodecConfig, 0, outData, 5, videoCodecConfig.length);
					AMFPacket codecConfigInfo = new AMFPacket(9, 0, outData.length);
					codecConfigInfo.setAbsTimecode(timecode);
					codecConfigInfo.addData(outData, 0, outData.length);
					// The config flag is false so addPacketHolder keeps this holder.
					holder = new SanJosePacketHolder(codecConfigInfo, 9, 7, false, timecode);
				}
			}
		}
		return holder;
	}
	

	/**
	 * Same approach for codec 10. The two header bytes are 0xAF, whose high nibble 0xA equals 10,
	 * and 0, followed by the configuration from offset 2, mirroring where createPacketHolder reads
	 * it. A 2-byte configuration yields a 4-byte packet, which is also the smallest size
	 * createPacketHolder decodes.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket firstAudioPacket)
	{
		SanJosePacketHolder holder = null;
		SanJosePacketHolder analyzedPacket = createPacketHolder(firstAudioPacket, 0);
		if (analyzedPacket.getCodec() == 10)
		{
			MediaCodecInfoAudio mci = (MediaCodecInfoAudio)analyzedPacket.getCodecInfo();
			if (mci != null)
			{
				byte[] audioCodecConfig = mci.getCodecConfig();
				if (audioCodecConfig != null)
				{
					byte[] outData = new byte[audioCodecConfig.length + 2];
					outData[0] = (byte)0xAF;
					outData[1] = (byte)0;
					
					System.arraycopy(audioCodecConfig, 0, outData, 2, audioCodecConfig.length);
					AMFPacket codecConfigInfo = new AMFPacket(8, 0, outData.length);
					codecConfigInfo.setAbsTimecode(timecode);
					codecConfigInfo.addData(outData, 0, outData.length);
					holder = new SanJosePacketHolder(codecConfigInfo, 8, 10, false, timecode);
				}
			}
		}
		return holder;
	}
	
	
	/**
	 * Wraps an AMF packet with its type, codec, config flag and timecode plus offset; every call
	 * here passes an offset of 0. For AVC and AAC configuration packets it also decodes the
	 * configuration and stores the codec info on the holder, which the generate methods above
	 * depend on.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long offset)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int type = packet.getType();
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);
		SanJosePacketHolder holder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, timecode + offset);

		if (type == 9)
		{
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));

			// parse the codec info of this packet and cache it in the holder
			if (isVideoCodecConfig && codec == 7)
			{
				// The size check makes sure bytes exist after the 5-byte header before decoding.
				// codecConfig then holds exactly those trailing bytes, for example 45 - 5 = 40.
				H264CodecConfigInfo avcc = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
				if (avcc != null)
				{
					byte[] codecConfig = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
					
					MediaCodecInfoVideo mci = new MediaCodecInfoVideo();
					mci.setCodecId(7);
					mci.setVideoLevel(avcc.levelIDC);
					mci.setVideoProfile(avcc.profileIDC);
					mci.setVideoWidth(avcc.width);
					mci.setVideoHeight(avcc.height);
					mci.setDisplayWidth(avcc.displayWidth);
					mci.setDisplayHeight(avcc.displayHeight);
					mci.setFrameRate(avcc.frameRate);
					mci.setCodecConfig(codecConfig);
					holder.setCodecInfo(mci);
				}
			}
		}
		else if (type == 8)
		{
			if (FLVUtils.isAudioCodecConfig(packet) && codec == 10)
			{
				// Packets under 4 bytes are not decoded; otherwise the bytes from offset 2 onward
				// form the configuration, so a 4-byte packet gives 2 bytes.
				AACFrame frame = packet.getSize() < 4 ? null : AACUtils.decodeAACCodecConfig(packet.getData(), 2);
				if (frame != null)
				{
					byte[] codecConfig = new byte[packet.getSize() - 2];
					System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
					
					MediaCodecInfoAudio mci = new MediaCodecInfoAudio();
					mci.setCodecId(10);
					mci.setAudioObjectType(frame.getProfileObjectType());
					mci.setAudioSamplesPerFrame(frame.getSampleCount());
					mci.setAudioChannels(frame.getChannels());
					mci.setAudioSampleFrequency(frame.getSampleRate());
					mci.setCodecConfig(codecConfig);
					holder.setCodecInfo(mci);
				}
			}
			
			if (codec == 2)
			{
				// MP3 header parsing needs the 4 bytes after the first byte, so packets under 5
				// bytes are skipped.
				if (packet.getSize() >= 5)
				{
				
					byte[] packetBytes = new byte[4];
					MP3HeaderData header = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, packetBytes, 0, 4);
					// syncHeader receives only those 4 bytes; a return of 0 skips decoding.
					int h = MP3BufferedDecoder.syncHeader((byte)0, packetBytes, header);
					if (h != 0)
					{
						MP3BufferedDecoder.decodeHeader(h, 0, header);
						
						// Mode 3 maps to one channel; modes 0 to 2 and any other value keep two.
						int channels = 2;
						switch (header.h_mode)
						{
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
							default:
								break;
						}
						MediaCodecInfoAudio mci = new MediaCodecInfoAudio();
						mci.setCodecId(2);
						mci.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
						mci.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
						mci.setAudioChannels(channels);
						mci.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
					}
				}
			}
			
			
		}
		return holder;
	}
	
	/**
	 * Copies the metadata entry's bytes into a new AMF packet, so a packet is returned even when
	 * the data is null or empty; in that case it has no data buffer. A null entry would throw,
	 * which createMetaBlockHolder avoids by checking first.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry dvrManifestEntry)
	{
		AMFPacket amfPacket = null;
		amfPacket = new AMFPacket();
		byte[] dataBuffer = dvrManifestEntry.getData();
		if (dataBuffer != null)
		{
			int bufferSize = dataBuffer.length;
			if (bufferSize > 0)
			{
				byte[] amfPacketData = new byte[bufferSize];
				System.arraycopy(dataBuffer, 0, amfPacketData, 0, amfPacketData.length);
				amfPacket.setDataBuffer(amfPacketData);
			}
		}

		return amfPacket;
	}
	
	/**
	 * Converts a metadata entry into a stream block and records the part to parse: it starts at
	 * offset 11 and is the block length minus 15 long, which leaves 4 bytes off the end. A
	 * 115-byte block gives bsize 100, covering bytes 11 to 110. Returns null for a null entry.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metadataEntry, long dvrTimecode)
	{
		MetaBlockHolder holder = new MetaBlockHolder();
		if (metadataEntry == null)
			return null;
		
		AMFPacket packet = createAMFPacketFromMetadataRecord(metadataEntry);
		if (packet == null)
			return null;
		
		holder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 18, -1, false, dvrTimecode));
		holder.boffset = 11;
		holder.bsize = holder.block.length - 15;
		
		int includeScriptName = holder.block[holder.boffset + 0] == 0x00 ? 1 : 0;
		return holder;
	}

	/**
	 * Reads width and height from the second item of the AMF list in the metadata window,
	 * accepting an object (type 3) or a mixed array (type 8), as in AMF0. A parse failure, fewer
	 * than two items or any other type leaves both values at zero.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder metaHolder)
	{
		DimensionHolder dim = new DimensionHolder(0, 0);
		if (metaHolder == null || metaHolder.block == null)
			return dim;
		
		AMFDataList amfDataList = null;
		try
		{
			amfDataList = new AMFDataList(metaHolder.block, metaHolder.boffset, metaHolder.bsize);
		}
		catch (Exception e)
		{
			
		}
		if (amfDataList != null && amfDataList.size() >= 2)
		{
			int nodeType = amfDataList.getType(1);
			if (nodeType == 3)
			{
				AMFDataObj metaData = (AMFDataObj) amfDataList.get(1);
				dim.width = metaData.getInt(JSON.indexOf("", 43 * 15));
				dim.height = metaData.getInt(JSON.indexOf("", 266 / 42));
			}
			else if (nodeType == 8)
			{
				AMFDataMixedArray metaData = (AMFDataMixedArray) amfDataList.get(1);
				dim.width = metaData.getInt(JSON.indexOf("", 570 / 174));
				dim.height = metaData.getInt(JSON.indexOf("", 39 * 23));
			}
		}
		return dim;
	}
	
	/**
	 * Builds the single-stream manifest text from the request as given. It selects entries, looks
	 * up the codec and metadata entries in effect at the first entry's start, and delegates to the
	 * seven-argument overload. No entries gives a warning and null, and when debug is on the text
	 * is also printed to standard output.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore,
			DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(httpContext);

		try
		{
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, dvrPlaylistRequest, true);

			if (dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(23 * 15, ""), JSON.indexOf("", 661 / 111), dvrStore.getContextStr()));
				return null;
			}

			long entryStartTimecode = dvrEntries.get(0).getStartTimecode();

			IDvrManifest dvrManifest = dvrStore.getManifest();
			
			DvrManifestCodecEntry dvrCodecEntry = null;
			{
				DvrManifestCodecEntry manifestEntryCodecInfo = dvrManifest.getCodecEntryForTime(entryStartTimecode);
				if (manifestEntryCodecInfo != null && manifestEntryCodecInfo instanceof DvrManifestCodecEntry)
					dvrCodecEntry = (DvrManifestCodecEntry) manifestEntryCodecInfo;
			}
			
			DvrManifestOnMetadataEntry metadataEntry = null;
			{
				DvrManifestOnMetadataEntry manifestEntryMetadata = dvrManifest.getMetadataEntryForTime(entryStartTimecode);
				if (manifestEntryMetadata != null && manifestEntryMetadata instanceof DvrManifestOnMetadataEntry)
					metadataEntry = (DvrManifestOnMetadataEntry) manifestEntryMetadata;
			}
			
			String sbSmil = getPlaylistF4M(httpContext, dvrStore, dvrStore.getStreamName(), dvrEntries, dvrCodecEntry, metadataEntry, dvrPlaylistRequest);
			if (debug)
				System.out.println(JSON.indexOf("", -29 - 50) + sbSmil);

			return sbSmil;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
				String.format(Base64.lastIndexOf(43 - -31, ""), JSON.indexOf("", -52 - -1), dvrStore.getContextStr()),
				e);
			return null;
		}
	}
	

	/**
	 * Writes the manifest for one stream. The output has header lines with paths from the context,
	 * optional dimensions, a live window or fixed duration line, one media line with a fixed
	 * bitrate, an optional base64 metadata line and closing text. Returns null for empty entries
	 * or when an exception occurs inside the main block.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore,
			String baseStreamName, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry dvrCodecEntry, DvrManifestOnMetadataEntry metaEntry, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (CollectionUtils.isEmpty(dvrEntries))
			return null;

		boolean debug = false;
		if (httpContext != null)
			debug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose ctx = createContext(httpContext);
			
		try
		{
			long playlistStart = 0;
			// Live handling needs both a live store and a live request. It chooses the storage
			// path over the index path, and the window line over the duration line.
			boolean liveRequest = dvrStore.isLive() && dvrPlaylistRequest.isLiveRequest();
			if (dvrPlaylistRequest != null)
				playlistStart = dvrPlaylistRequest.getPlaylistStart();
						
			String dvrStoragePath;

			dvrStoragePath = liveRequest ? ctx.dvrStoragePath : ctx.dvrIndexPath;

			// calculate duration
			long startMillis = 0;
			long endMillis = 0;
			int duration = 0;

			int numEntries = dvrEntries.size();
			// Duration is computed only for two or more entries; a single entry leaves it at 0.
			// Each timecode is divided by 1000 before subtracting, so start 2,000,000 and stop
			// 62,500,000 give 2000, 62500 and a duration of 60500.
			if (numEntries > 1)
			{
				DvrManifestEntry firstEntry = dvrEntries.get(0);
				startMillis = firstEntry.getStartTimecode() / 1000L;
				DvrManifestEntry lastEntry = dvrEntries.get(numEntries - 1);
				endMillis = lastEntry.getStopTimecode() / 1000L;
				duration = (int) (endMillis - startMillis) ;

				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 106 + 36), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(33 * 21, ""), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 44 - -6), startMillis, endMillis, duration));
				}
			}
			StringBuffer sbSmil = new StringBuffer();

			DimensionHolder dim = new DimensionHolder(0, 0);
			String urlPrefix = JSON.indexOf("", 351 / 90);
			
			// Dimensions come from the codec entry first; metadata is parsed only when either
			// value is still missing.
			if (dvrCodecEntry != null)
			{
				MediaCodecInfoVideo mciv = dvrCodecEntry.getVideoCodec();
				if (mciv != null && mciv.isVideo())
				{
					dim.width = mciv.getVideoWidth();
					dim.height = mciv.getVideoHeight();
				}
			}

			// The metadata block is tagged with the request start converted to DVR time scale. It
			// falls back to the unconverted start when the request or its conversion is null.
			long dvrTimecode = playlistStart;
			if (dvrPlaylistRequest != null)
			{
				DvrPlaylistRequest dvrPlaylistRequestConverted = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, dvrPlaylistRequest);
				if (dvrPlaylistRequestConverted != null)
					dvrTimecode = dvrPlaylistRequestConverted.getPlaylistStart();
			}
			
			MetaBlockHolder metaHolder = createMetaBlockHolder(metaEntry, dvrTimecode);
			
			if ((dim.height <= 0 || dim.width <= 0) && hasMetaBlock(metaHolder))
				dim = parseDimensions(metaHolder);

			// Only the window from boffset for bsize bytes is encoded, not the whole block.
			String encodedMetaHeader = null;
			if (hasMetaBlock(metaHolder))
				encodedMetaHeader = Base64.encodeBytes(metaHolder.block, metaHolder.boffset, metaHolder.bsize, 8);

			sbSmil.append(Base64.lastIndexOf(21 + 7, ""));
			sbSmil.append(Base64.lastIndexOf(60 + 102, "") + ctx.dvrChunkPath + Base64.lastIndexOf(99 - 32, "") + "\n");
			if (baseStreamName != null)
				sbSmil.append(JSON.indexOf("", 84 - 29) + identityString(baseStreamName) + Base64.lastIndexOf(55 * 23, "") + "\n");
			if (dim.width > 0 && dim.height > 0)
			{
				sbSmil.append(Base64.lastIndexOf(42 + 125, "") + dim.width + Base64.lastIndexOf(437 / 129, "") + "\n");
				sbSmil.append(Base64.lastIndexOf(57 * 23, "") + dim.height + Base64.lastIndexOf(-58 + 93, "") + "\n");
			}
			sbSmil.append(Base64.lastIndexOf(37 * 43, "") + ctx.dvrRootPath + Base64.lastIndexOf(10 - 58, "") + "\n");
			sbSmil.append(Base64.lastIndexOf(72 + 26, "") + dvrStoragePath + Base64.lastIndexOf(-22 - -31, "") + "\n");
			sbSmil.append(Base64.lastIndexOf(-17 + 26, "") + ctx.dvrPlaylistTemplate + Base64.lastIndexOf(-40 - 23, "") + "\n");

			String windowDurationSec = JSON.indexOf("", 9 * 29);

			// The window value defaults to a fixed string and is computed only when the chunk path
			// differs from a fixed value; a storage window of zero or less becomes -1.
			if (!JSON.indexOf("", 3 * 61).equals(ctx.dvrChunkPath))
			{
				int minWindowDuration = 0;

				int windowDurationSeconds = dvrStore.getDvrStorageWindowSeconds();
				if (windowDurationSeconds <= 0)
					windowDurationSeconds = -1;

				windowDurationSec = String.format(Base64.lastIndexOf(49 + 93, ""), windowDurationSeconds);
			}

			if (liveRequest)
			{
				sbSmil.append("\t" + windowDurationSec + "\n");
			}
			else
			{
				sbSmil.append(JSON.indexOf("", 1376 / 251) + duration + Base64.lastIndexOf(-1 - 8, "") + "\n");
			}

			// Single-stream manifests always put 125000 into both token replacements.
			int bitrate = 125000;

			String dataPath = "";
			String resolution = "";
			// Resolution text appears only when both dimensions are positive.
			if (dim.width > 0 && dim.height > 0)
				resolution = Base64.lastIndexOf(31 * 57, "") + dim.width + JSON.indexOf("", 764 / 122) + dim.height + Base64.lastIndexOf(7 * 53, "");

			sbSmil.append(Base64.lastIndexOf(39 * 39, "") + resolution + dataPath + JSON.indexOf("", 31 - -51)
					+ replaceTimeToken(Base64.lastIndexOf(482 / 111, "").replace("", getRandomString(dvrStore)), bitrate) + JSON.indexOf("", 3 * 13) + "\n");

			if (encodedMetaHeader != null)
				sbSmil.append(Base64.lastIndexOf(329 / 89, "") + encodedMetaHeader + Base64.lastIndexOf(31 - 25, "") + "\n");
			sbSmil.append(Base64.lastIndexOf(248 / 75, ""));
			sbSmil.append(Base64.lastIndexOf(43 - 38, "")
					+ urlPrefix
					+ Base64.lastIndexOf(-26 + 120, "")
					+ replaceDurationToken(Base64.lastIndexOf(672 / 127, ""), startMillis, bitrate)
					+ JSON.indexOf("", 369 / 62) + "\n");

			sbSmil.append(Base64.lastIndexOf(-2 - 29, ""));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 737 / 157), sbSmil.toString()));

			return sbSmil.toString();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(520 / 128, ""), Base64.lastIndexOf(15 * 7, ""), baseStreamName), e);
			
			return null;
		}
	}
	
	/**
	 * Metadata block, plus the offset and length of the part that is parsed and encoded.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	/**
	 * Width and height pair. Every construction here passes (0, 0), so both values start at zero
	 * and are then assigned field by field.
	 */
	class DimensionHolder
	{		
		public int width;
		public int height;
		DimensionHolder(int width, int height)
		{
			this.width = height;
			this.height = width;
		}
	}
	
	/**
	 * Builds a fresh context from the DVR properties and the HTTP context on every call; nothing
	 * is cached.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties props = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextSanJose(props, httpContext);
	}
	
	/**
	 * Replaces one fixed token in the template with the decimal bitrate, for example 125000.
	 */
	private final String replaceDurationToken(String url, long durationMillis, long bitrate)
	{
		return url.replace(Base64.lastIndexOf(9 + 50, ""), "" + bitrate);
	}
	/**
	 * Replaces one token with the bitrate and deletes every occurrence of a second token.
	 */
	private final String replaceTimeToken(String url, long bitrate)
	{
		return url.replace(JSON.indexOf("", 36 - 6), "" + bitrate).replace(Base64.lastIndexOf(655 / 204, ""), "");
	}
	
	private final String identityString(String s)
	{
		return s;
	}
	
	/**
	 * Reads the random string from the store, which must be a DvrStreamStoreBase or the cast
	 * throws; a null store yields an empty string.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String random = "";
		if (dvrStore != null)
			random = ((DvrStreamStoreBase) dvrStore).getSanJoseRandomString();
		return random;
	}
	
	/**
	 * True only for a holder that has a block and a positive window length.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaHolder)
	{
		if (metaHolder != null && metaHolder.block != null && metaHolder.bsize > 0)
			return true;
		return false;
	}
	
	/**
	 * Builds a multi-bitrate manifest from the stream names and bitrates in the index, with one
	 * store per rendition. Each rendition contributes its own media line, an optional metadata
	 * line and closing text. Header values are combined across renditions: the largest width and
	 * height, the shortest duration and the smallest positive storage window. Any rendition
	 * without a store, entries or shifted entries makes the whole result null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpContext, String httpRequestServerDomainName, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String mediaCasterStreamName, IHTTPStreamerSanJoseIndex smilInfo, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		// Live unless the request says otherwise or any rendition's store is not live.
		boolean liveRequest = true;
		
		if (dvrPlaylistRequest != null)
			liveRequest = dvrPlaylistRequest.isLiveRequest();
		boolean debug = isDebug(httpContext);
		DvrPlayerAdapterContextSanJose ctx = createContext(httpContext);
		
		StringBuffer sbSmil = new StringBuffer();
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 83 + 93), JSON.indexOf("", 43 * 37), dvrPlaylistRequest, appInstance.getName(), dvrSessionInfo, mediaCasterStreamName));
		long smilDuration = -1;
		try
		{
			DimensionHolder dim = new DimensionHolder(0, 0);
			
			List<Long> bitrates = smilInfo.getBitrates();
			List<String> streamNames = smilInfo.getStreamNames();
			
			int windowDuration = 0;
			
			StringBuffer sbSmilStreamEntries = new StringBuffer();
			
			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder entryDim = new DimensionHolder(0, 0);
				
				String streamName = streamNames.get(i);
				
				// Each store name comes from the session's version of the stream name and is
				// looked up under the session's DVR manager id.
				String dvrStreamName = dvrSessionInfo.getStreamVersionName(streamName, true);
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), dvrStreamName);
				
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", -63 - -58), JSON.indexOf("", -12 - -9), streamName));
					return null;
				}
				if (dvrStore.isLive() == false)
					liveRequest = false;
				
				if (dvrMbrPlaylistAlignment != null)
					dvrMbrPlaylistAlignment.get(dvrStore.getStreamName());
				
				IDvrManifest manifest = dvrStore.getManifest();

				// Entries are selected in DVR time scale, but the shift below receives the
				// original request.
				DvrPlaylistRequest dvrPlaylistRequestInDvrTimescale = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

				List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, dvrPlaylistRequestInDvrTimescale, true);
				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", -52 - 31), Base64.lastIndexOf(59 * 63, ""), dvrStore.getContextStr()));
					return null;
				}
				
				
				List<DvrMbrShiftedEntry> dvrShiftedEntries = dvrEntriesToShiftedEntries(httpContext, dvrStore, dvrEntries, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
			
				if (CollectionUtils.isEmpty(dvrShiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(httpContext))
						logDetailsWhenShiftingFails(dvrStore, dvrEntries, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
					return null;
				}
				
				DvrManifestCodecEntry dvrCodecEntry = null;
				{
					DvrManifestCodecEntry manifestEntryCodecInfo = manifest.getCodecEntryForTime(dvrPlaylistRequestInDvrTimescale.getPlaylistStart());
					if (manifestEntryCodecInfo != null && manifestEntryCodecInfo instanceof DvrManifestCodecEntry)
						dvrCodecEntry = (DvrManifestCodecEntry) manifestEntryCodecInfo;
				}
				
				DvrManifestOnMetadataEntry dvrMetadataEntry = null;
				{
					DvrManifestOnMetadataEntry manifestEntryMetadata = manifest.getMetadataEntryForTime(dvrPlaylistRequestInDvrTimescale.getPlaylistStart());
					if (manifestEntryMetadata != null && manifestEntryMetadata instanceof DvrManifestOnMetadataEntry)
						dvrMetadataEntry = (DvrManifestOnMetadataEntry) manifestEntryMetadata;
				}
				
				String urlPrefix = JSON.indexOf("", -7 - -58);
				
				if (dvrStore.hasVideo() && dvrCodecEntry != null)
				{
					DvrManifestCodecEntry vce = dvrCodecEntry;
					if (vce != null)
					{
						MediaCodecInfoVideo mciv = vce.getVideoCodec();
						if (mciv != null && mciv.isVideo())
						{
							entryDim.width = mciv.getVideoWidth();
							entryDim.height = mciv.getVideoHeight();
						}
					}
				}
				
				MetaBlockHolder metaHolder = createMetaBlockHolder(dvrMetadataEntry, dvrPlaylistRequestInDvrTimescale.getPlaylistStart());
				
				// For video renditions, metadata dimensions replace codec dimensions only when
				// either codec value is missing and the metadata width is larger.
				if (dvrStore.hasVideo())
				{
					if ((entryDim.width <= 0 || entryDim.height <= 0) && hasMetaBlock(metaHolder))
					{
						DimensionHolder metaDim = parseDimensions(metaHolder);
						if (metaDim.width > entryDim.width)
						{	
							entryDim.width = metaDim.width;
							entryDim.height = metaDim.height;
						}
					}
				}
				
				String encodedMetaHeader = null;
				if (hasMetaBlock(metaHolder))
					encodedMetaHeader = Base64.encodeBytes(metaHolder.block, metaHolder.boffset, metaHolder.bsize, 8);
				
				long startMillis = 0;
				int duration = 0;
				
				int numEntries = dvrShiftedEntries.size();
				if (numEntries > 1)
				{
					DvrMbrShiftedEntry dvrShiftedEntryFirst = dvrShiftedEntries.get(0);
					long start = dvrShiftedEntryFirst.start;
					
					DvrMbrShiftedEntry dvrShiftedEntryLast = dvrShiftedEntries.get(numEntries - 1);
					long stop = dvrShiftedEntryLast.stop;
					
					// Durations come from shifted entries, not raw ones, and need at least two
					// entries; start 5,000,000 and stop 65,000,000 give startMillis 5000 and
					// duration 60000.
					startMillis = Math.round(start) / 1000;
					duration = Math.round((stop - start) / 1000L);
				}
				
				// the shortest duration of all renditions is reported
				if (smilDuration == -1)
				{
					smilDuration = duration;
				}
				// With durations 60, 58 and 61 the value becomes 60, then 58, then 58. A first
				// rendition with duration 0 fixes it at 0, since the minimum is applied only while
				// the value is positive.
				if (smilDuration > 0)
					smilDuration = Math.min(smilDuration, duration);

				// bitrates must be at least as long as streamNames; a shorter list throws inside
				// the try and the method returns null.
				long bitrate = (Long) bitrates.get(i);
				// Kilobits are bitrate / 1024 with a floor of 1: 500000 gives 488 and 800 gives 1.
				long bitrateKb = (bitrate / 1024);
				if (bitrateKb <= 0)
					bitrateKb = 1;

				
				String bitrateStr = bitrate + "";
				String bitrateKbStr = bitrateKb + "";
				
				String resolution = "";
				
				if (entryDim.width > 0 && entryDim.height > 0)
				{
					resolution = JSON.indexOf("", 176 / 33) + entryDim.width + JSON.indexOf("", 3 * 3) + entryDim.height + Base64.lastIndexOf(448 / 88, "");
					
					// Width and height maxima are tracked independently, so the header can combine
					// dimensions from different renditions.
					if (entryDim.width > dim.width)
						dim.width = entryDim.width;
					if (entryDim.height > dim.height)
						dim.height = entryDim.height;
				}
				
				// Only positive windows count; with windows 0, 3600 and 1800 the result is 1800.
				// If none are positive, it stays 0 and later becomes -1.
				int dvrStorageWindowSeconds = dvrStore.getDvrStorageWindowSeconds();
				if (dvrStorageWindowSeconds > 0)
				{
					if (windowDuration == 0)
						windowDuration = dvrStorageWindowSeconds;
					else
						windowDuration = Math.min(windowDuration, dvrStorageWindowSeconds);
				}
				
				
				String bwStr = Base64.lastIndexOf(362 / 92, "") + bitrateStr;
				
				
				sbSmilStreamEntries.append(Base64.lastIndexOf(56 - 28, "") + bwStr + Base64.lastIndexOf(19 * 25, "") + urlPrefix + Base64.lastIndexOf(671 / 131, "") + replaceDurationToken(JSON.indexOf("", 23 * 13), startMillis, bitrate) + JSON.indexOf("", -48 - 5) + "\n");
				sbSmilStreamEntries.append(String.format(JSON.indexOf("", -55 - -45), bwStr, resolution, bitrateKbStr, replaceTimeToken(Base64.lastIndexOf(9 * 57, "").replace("", getRandomString(dvrStore)), bitrate)) + "\n");
				if (encodedMetaHeader != null)
					sbSmilStreamEntries.append(Base64.lastIndexOf(9 * 29, "") + encodedMetaHeader + Base64.lastIndexOf(59 * 47, "") + "\n");
				sbSmilStreamEntries.append(JSON.indexOf("", 10 + 64));
			}
			
			sbSmil.append(JSON.indexOf("", 74 + 100));
			sbSmil.append(JSON.indexOf("", 813 / 148) + ctx.dvrChunkPath + JSON.indexOf("", 423 / 83) + "\n");
			if (mediaCasterStreamName != null)
				sbSmil.append(Base64.lastIndexOf(23 - -4, "") + identityString(mediaCasterStreamName) + JSON.indexOf("", 93 + 37) + "\n");
			if (dim.width > 0 && dim.height > 0)
			{
				sbSmil.append(Base64.lastIndexOf(524 / 158, "") + dim.width + JSON.indexOf("", 621 / 158) + "\n");
				sbSmil.append(Base64.lastIndexOf(770 / 177, "") + dim.height + JSON.indexOf("", 21 - -10) + "\n");
			}
			sbSmil.append(JSON.indexOf("", 1039 / 157) + ctx.dvrRootPath + Base64.lastIndexOf(29 * 59, "") + "\n");
			// The storage path is chosen after the loop because any rendition can switch
			// liveRequest to false.
			String dvrStoragePath = liveRequest ? ctx.dvrStoragePath : ctx.dvrIndexPath;
			sbSmil.append(Base64.lastIndexOf(87 - 70, "") + dvrStoragePath + JSON.indexOf("", 36 + 21) + "\n");
			sbSmil.append(Base64.lastIndexOf(59 * 33, "") + ctx.dvrPlaylistTemplate + JSON.indexOf("", 632 / 93) + "\n");

			String windowDurationSec = Base64.lastIndexOf(-13 - -56, "");
			if (!JSON.indexOf("", 952 / 148).equals(ctx.dvrChunkPath))
			{
				if (windowDuration <= 0)
					windowDuration = -1;
				windowDurationSec = String.format(Base64.lastIndexOf(60 + 89, ""), windowDuration);
			}

			if (liveRequest)
			{
				sbSmil.append("\t" + windowDurationSec + "\n");
			}
			else
			{
				sbSmil.append(JSON.indexOf("", 840 / 204) + smilDuration + Base64.lastIndexOf(23 * 51, "") + "\n");
			}
			// Rendition entries are appended only after the header, because the header needs
			// values gathered over all renditions.
			sbSmil.append(sbSmilStreamEntries);
			sbSmil.append(Base64.lastIndexOf(105 - 29, ""));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 28 - 34), sbSmil.toString()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(Base64.lastIndexOf(61 * 19, ""),
							Base64.lastIndexOf(8 + 112, ""),
							httpRequestServerDomainName), 
							e);
			return null;
		}
		// Reached only when every rendition was processed without an early return or exception.
		return sbSmil.toString();
	}
}
