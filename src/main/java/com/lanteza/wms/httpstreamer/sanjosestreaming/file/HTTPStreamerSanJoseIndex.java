/*
 * Builds and serves an index over one or more VOD renditions for an HTTP streamer session. init
 * registers a disconnected stream. It then either fills the item list from a parsed media list,
 * with one item per qualifying rendition keyed by bitrate string, or adds one item for the
 * requested stream. The items map and order list share the items monitor; readers iterate over
 * snapshots copied under that lock, so per-item work runs unlocked. indexFile, open and close
 * delegate to each item and log per-item failures. getABSTData serializes one item's fragment
 * index into a sized byte block, getPlaylistStr builds a text document embedding those blocks, and
 * getChunk returns media for a timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal string of a rendition's total bitrate and filled only by indexPlaylist,
	 * so it stays empty in the single-stream case. Both this map and order are guarded by
	 * synchronizing on this map.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Insertion-ordered list of every item; it drives iteration, and when it has exactly one entry
	 * lookups use that entry directly.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex()
	{
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appInstance, IHTTPStreamerSession httpStreamerSession, String streamExt, String streamName, String mediaName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		// Must run first: the lines below read appInstance and the play start, duration, seek and
		// transcode values that the base init stores.
		super.init(appInstance, httpStreamerSession, streamExt, streamName, mediaName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);

		MediaStreamMap streams = this.appInstance.getStreams();
		// The stream gets a fresh, empty WMSProperties and is named from mediaName and streamName.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(mediaName, null, streamName, null, 0, -1, 1);

		stream.setHTTPStreamerSession(httpStreamerSession);

		// content type 2 is a media list (playlist)
		if (this.appInstance.getMediaReaderContentType(streamName) == 2)
		{
			// Fills both items and order; on a parse problem it may leave them empty and set
			// reloadMediaList.
			indexPlaylist();
		}
		else
		{
			// Single-stream case: the item's name is streamName followed by mediaName. It is added
			// only to order, not to items, so bitrate lookups miss, but getABSTData and getChunk
			// still find it because order.size() is 1.
			HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem = new HTTPStreamerSanJoseIndexItem(this);
			httpStreamerSanJoseIndexItem.setStreamName(streamName + mediaName);
			httpStreamerSanJoseIndexItem.setPlayStart(getPlayStart());
			httpStreamerSanJoseIndexItem.setPlayDuration(getPlayDuration());
			httpStreamerSanJoseIndexItem.setPlaySeek(getPlaySeek());
			httpStreamerSanJoseIndexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());

			// Locks items even though only order changes, because every other access to order uses
			// this same monitor.
			synchronized (items)
			{
				order.add(httpStreamerSanJoseIndexItem);
			}
		}

	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names as stored on each item, with no adjustStreamName pass.
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem itemEntry : snapshotOrder())
			list.add(itemEntry.getStreamName());
		return list;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem itemEntry : snapshotOrder())
		{
			// adjustStreamName may return null; such items are dropped, so this list can be
			// shorter than order.
			String outStr = adjustStreamName(itemEntry.getStreamName());
			if (outStr != null)
				list.add(outStr);
		}
		return list;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem itemEntry : snapshotOrder())
			list.add(new Long(itemEntry.getBitrate()));
		return list;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String strOut = null;
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized (items)
		{
			// The key must match the string built in indexPlaylist, e.g. a rendition with
			// bitrateTotal 800000 is found under "800000"; anything else, or the single-stream
			// case, returns null.
			item = items.get(bitrateStr);
		}

		if (item != null)
			strOut = adjustStreamName(item.getStreamName());
		return strOut;
	}

	public void indexPlaylist()
	{
		// Context text used only in the log messages below.
		String detailStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			// A null media list, a missing first segment or an empty rendition list each set
			// reloadMediaList, log a warning and return with no items added.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.indexOf("", 415 / 104) + detailStr + Base64.lastIndexOf(329 / 88, ""));
				return;
			}

			MediaListSegment mlSegment = mediaList.getFirstSegment();
			if (mlSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.indexOf("", 59 + 42) + detailStr + JSON.indexOf("", 1084 / 184));
				return;
			}

			List<MediaListRendition> mediaListRenditions = mlSegment.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.lastIndexOf(25 * 37, "") + detailStr + Base64.lastIndexOf(258 / 43, ""));
				return;
			}
			else
				reloadMediaList = false;

			for (MediaListRendition mediaListRendition : mediaListRenditions)
			{
				// Only renditions of type 9 that are not flagged audio-only become items; all
				// others are skipped.
				if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
				{
					String rstreamName = mediaListRendition.getName();
					long rbitrate = mediaListRendition.getBitrateTotal();

					HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
					item.setStreamName(rstreamName);
					item.setBitrate(rbitrate);
					item.setResolvePlayAlias(true);

					// A positive request-level value wins, otherwise the rendition's own value is
					// used; e.g. request start 0 and rendition start 5000 gives 5000.
					item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : mediaListRendition.getPlayStart());
					item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : mediaListRendition.getPlayDuration());
					item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : mediaListRendition.getPlaySeek());
					item.setVODTranscodeNGRP(getVODTranscodeNGRP());

					synchronized (items)
					{
						// Two renditions with the same bitrate both stay in order, but the later
						// one replaces the earlier under the map key.
						items.put(rbitrate + "", item);
						order.add(item);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and whatever items were already added remain.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.indexOf("", 314 / 54) + detailStr + JSON.indexOf("", 580 / 87), ex);
		}

	}

	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// Iterates a copy so each item's indexing runs without holding the lock; a failing item is
		// logged and the rest still run.
		for (HTTPStreamerSanJoseIndexItem itemEntry : snapshotOrder())
		{
			String detailStr = appInstance.getContextStr() + "" + itemEntry.getStreamName();
			try
			{
				itemEntry.indexFile(httpStreamerSession);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.indexOf("", -38 - -2) + detailStr + JSON.indexOf("", 14 + 6), ex);
			}
		}
	}

	/**
	 * Copies order under the items lock; later additions are not seen by the caller's copy.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized (items)
		{
			orderSnapshot.addAll(order);
		}
		return orderSnapshot;
	}

	@Override
	public void close()
	{
		// Each item is closed independently; one failure does not stop the others.
		for (HTTPStreamerSanJoseIndexItem itemEntry : snapshotOrder())
		{
			String detailStr = appInstance.getContextStr() + "" + itemEntry.getStreamName();
			try
			{
				itemEntry.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf(21 * 15, "") + detailStr + JSON.indexOf("", 543 / 126), ex);
			}
		}
	}

	@Override
	public void open()
	{
		// Same per-item pattern as close: a failed open is logged and the loop continues.
		for (HTTPStreamerSanJoseIndexItem itemEntry : snapshotOrder())
		{
			String detailStr = appInstance.getContextStr() + "" + itemEntry.getStreamName();
			try
			{
				itemEntry.open();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.indexOf("", 546 / 154) + detailStr + JSON.indexOf("", 53 * 31), ex);
			}
		}
	}

	@Override
	public byte[] getABSTData(String qbitrateStr)
	{
		// Runs the base class's no-argument init() before an item is chosen.
		init();
		byte abstData[] = null;

		HTTPStreamerSanJoseIndexItem item = null;
		synchronized (items)
		{
			// With one item it is used whatever qbitrateStr is; with several, the string must
			// match an items key. An empty index, or a null string with several items, returns
			// null.
			if (order.size() == 1)
				item = order.get(0);
			else if (qbitrateStr != null && order.size() > 1)
			{
				item = items.get(qbitrateStr);
			}
		}

		if (item != null)
			abstData = getABSTData(item);

		return abstData;
	}

	/**
	 * Also called per item by getPlaylistStr; returns null when the item has no index entries or
	 * writing fails.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();

		byte abstData[] = null;
		if (item != null)
		{
			try
			{
				int indexCount = item.getIndexCount();
				if (indexCount > 0)
				{
					// One segment-run entry, so every fragment is described as belonging to a
					// single segment.
					int mfraCount = 1;

					// These strings are all empty, so each contributes only what
					// getABSTStringLength gives for an empty string.
					String movieId = "";
					String qualitySegmentUrlModifiers = "";
					String drmData = "";
					String metaDataStr = "";
					String segmentRunQualityEntry = "";
					String fragmentRunQualityEntry = "";

					int encoding = 0;

					int numFragments = indexCount;

					// The fixed part is summed first; fragment entries are added when the buffer
					// is created as numFragments << 4, i.e. 16 bytes each (4 id, 8 timecode, 4
					// duration), e.g. 10 fragments add 160 bytes.
					int bufferSize = 8; // atom header
					bufferSize += 4; // version and flags
					bufferSize += 4;
					bufferSize += 1;
					// time scale
					bufferSize += 4;
					// current media timestamp
					bufferSize += 8;
					// smpteValue timecode
					bufferSize += 8;

					// movieid
					bufferSize += SanJoseUtilities.getABSTStringLength(movieId);
					bufferSize += 1;
					bufferSize += 1;
					bufferSize += 1;
					bufferSize += SanJoseUtilities.getABSTStringLength(qualitySegmentUrlModifiers) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaDataStr);
					bufferSize += 1;

					// segment run table
					bufferSize += 8;
					bufferSize += 4;
					bufferSize += 1;
					bufferSize += SanJoseUtilities.getABSTStringLength(segmentRunQualityEntry);
					bufferSize += 4;
					bufferSize += (mfraCount << 3);

					bufferSize += 1;

					// fragment run table
					bufferSize += 8;
					bufferSize += 4;
					bufferSize += 4;
					bufferSize += 1;
					bufferSize += SanJoseUtilities.getABSTStringLength(fragmentRunQualityEntry);
					bufferSize += 4;

					// calc fragment table size
					SanJoseRandomAccessBuffer ssb = new SanJoseRandomAccessBuffer(bufferSize + (numFragments << 4));

					// buffers for long to byte conversion
					byte[] lba = new byte[4];
					byte[] llba = new byte[8];

					// The start position is kept and four bytes are reserved here;
					// writeAtomSize(pos) at the end writes the total size there once it is known.
					long pos = ssb.getFilePointer();
					ssb.write(lba);

					ssb.write(JSON.indexOf("", -31 - 57).getBytes());

					// One version byte of 1 followed by three zero flag bytes; the nested tables
					// repeat this layout.
					BufferUtils.longToByteArray(1, lba, 0, 1);
					ssb.write(lba, 0, 1);
					// flags
					BufferUtils.longToByteArray(0, lba, 0, 3);
					ssb.write(lba, 0, 3);
					BufferUtils.intToByteArray(1, lba, 0, 4);
					ssb.write(lba);
					// encoding is 0 and both flag terms are constant false, so this byte is always
					// 0.
					BufferUtils.intToByteArray(((encoding << 6) + (false ? 0x20 : 0) + (false ? 1 : 0)), lba, 0, 1);
					ssb.write(lba, 0, 1);
					// time scale
					BufferUtils.longToByteArray(1000, llba, 0, 4);
					ssb.write(llba, 0, 4);
					// current media timestamp and smpteValue timecode
					BufferUtils.longToByteArray(item.getIndexItem(indexCount - 1).getStopTimecode(), llba, 0, 8);
					ssb.write(llba);
					BufferUtils.longToByteArray(0, llba, 0, 8);
					ssb.write(llba);

					ssb.write(movieId.getBytes());
					ssb.write(0); // null term movie id
					ssb.write(1);
					ssb.write(0);
					ssb.write(1);
					ssb.write(qualitySegmentUrlModifiers.getBytes());
					ssb.write(0); // null term qual modifiers
					ssb.write(drmData.getBytes());
					ssb.write(0); // null term drm data
					ssb.write(metaDataStr.getBytes());
					ssb.write(0); // null term meta data

					// Exactly one segment run table follows, matching the single table written
					// below.
					ssb.write(1); // segment run table count

					// segment run table
					long asrtPos = ssb.getFilePointer();
					ssb.write(lba);
					ssb.write(JSON.indexOf("", 51 * 23).getBytes());

					// content type and version
					BufferUtils.longToByteArray(1, lba, 0, 1);
					ssb.write(lba, 0, 1);
					// flags
					BufferUtils.longToByteArray(0, lba, 0, 3);
					ssb.write(lba, 0, 3);
					ssb.write(1); // quality entry count
					ssb.write(segmentRunQualityEntry.getBytes());
					ssb.write(0); // null term qual entry
					// segment run entry table

					BufferUtils.longToByteArray(mfraCount, lba, 0, 4);
					ssb.write(lba);

					// With mfraCount 1 this writes the single pair (1, indexCount): segment 1
					// holds all fragments.
					int fragIndex = 1;
					for (int i = 0; i < mfraCount; i++)
					{
						BufferUtils.longToByteArray(fragIndex, lba, 0, 4);
						ssb.write(lba);
						BufferUtils.longToByteArray(indexCount, lba, 0, 4);
						ssb.write(lba);
						fragIndex++;
					}

					ssb.writeAtomSize(asrtPos);

					// Exactly one fragment run table follows.
					ssb.write(1); // fragmentRunTableCount

					// fragment run table
					long afrtPos = ssb.getFilePointer();
					ssb.write(lba);
					ssb.write(JSON.indexOf("", 63 - -49).getBytes());

					// content type and version
					BufferUtils.longToByteArray(1, lba, 0, 1);
					ssb.write(lba, 0, 1);
					// flags
					BufferUtils.longToByteArray(0, lba, 0, 3);
					ssb.write(lba, 0, 3);
					// time scale
					BufferUtils.longToByteArray(1000, lba, 0, 4);
					ssb.write(lba);
					ssb.write(1); // quality entry count
					ssb.write(fragmentRunQualityEntry.getBytes());
					ssb.write(0); // null term qual entry
					// fragment run entry table

					BufferUtils.longToByteArray(numFragments, lba, 0, 4);
					ssb.write(lba);

					// FRAGMENTS
					for (int i = 0; i < indexCount; i++)
					{
						int id = i + 1;
						IHTTPStreamerSanJoseIndexItem fragmentItem = item.getIndexItem(i);

						// start timecode and duration
						long tc = fragmentItem.getStartTimecode();
						long d = fragmentItem.getStopTimecode() - fragmentItem.getStartTimecode();

						BufferUtils.longToByteArray(id, lba, 0, 4);
						ssb.write(lba);
						BufferUtils.longToByteArray(tc, llba, 0, 8);
						ssb.write(llba);
						// The duration is written in four bytes, while the start timecode gets
						// eight.
						BufferUtils.longToByteArray(d, lba, 0, 4);
						ssb.write(lba);
					}
					ssb.writeAtomSize(afrtPos);

					// The outer size is written last because it covers both nested tables.
					ssb.writeAtomSize(pos);

					ssb.close();

					// Closed before toArray so the returned bytes hold everything written above.
					abstData = ssb.toArray();
				}
			}
			catch (Exception ex)
			{
				// Logged under the packetizer class's logger; abstData stays null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.indexOf("", 349 / 51), ex);
			}
		}
		return abstData;
	}

	@Override
	public String getPlaylistStr()
	{
		// Base init runs before the items are read.
		init();

		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();

		StringBuffer sb = new StringBuffer();

		int renditionWidth = -1;
		int renditionHeight = -1;
		long duration = -1;
		String mimeType = null;
		byte[] metaDataBytes = null;

		List<HTTPStreamerSanJoseIndexItem> itemsSnapshot = snapshotOrder();
		// Keeps the largest resolution, replacing it only when both width and height exceed the
		// current pair: 640x360 then 1280x720 gives 1280x720, but 960x720 then 1280x540 keeps
		// 960x720.
		for (HTTPStreamerSanJoseIndexItem itemEntry : itemsSnapshot)
		{
			int width = itemEntry.getWidth();
			int height = itemEntry.getHeight();
			if (height > 0 && width > 0)
			{
				if (width > renditionWidth && height > renditionHeight)
				{
					renditionWidth = width;
					renditionHeight = height;
				}
			}
			// Duration and mime type come from the first item that yields a usable value.
			if (duration < 0)
				duration = itemEntry.getTrimmedDuration();

			if (mimeType == null)
				mimeType = itemEntry.getMimeType();

			// Metadata bytes are captured only when a transcoder session exists, since only the
			// transcoder branch below uses them.
			if (transcoderVODSession != null && metaDataBytes == null)
			{
				metaDataBytes = itemEntry.getMetaDataBytes();
			}
		}

		HTTPStreamerSanJoseTranscoderVODIndex httpStreamerSanJoseTranscoderVODIndex = null;
		if (transcoderVODSession != null)
		{
			httpStreamerSanJoseTranscoderVODIndex = (HTTPStreamerSanJoseTranscoderVODIndex) httpStreamerSession.getTranscoderVODIndex();

		}
		// When the transcoder index reports positive maximum dimensions, they override the
		// item-derived resolution.
		if (httpStreamerSanJoseTranscoderVODIndex != null)
		{
			if (httpStreamerSanJoseTranscoderVODIndex.maxWidth > 0 && httpStreamerSanJoseTranscoderVODIndex.maxHeight > 0)
			{
				renditionWidth = httpStreamerSanJoseTranscoderVODIndex.maxWidth;
				renditionHeight = httpStreamerSanJoseTranscoderVODIndex.maxHeight;
			}
		}

		try
		{
			sb.append(JSON.indexOf("", -63 - -18));
			sb.append(Base64.lastIndexOf(15 * 35, ""));

			if (streamName != null)
				sb.append(JSON.indexOf("", -33 + 46) + xmlCleanStr(streamName) + JSON.indexOf("", 21 - 40) + "\n");
			if (renditionWidth > 0 && renditionHeight > 0)
			{
				sb.append(Base64.lastIndexOf(27 * 27, "") + renditionWidth + Base64.lastIndexOf(13 * 11, "") + "\n");
				sb.append(Base64.lastIndexOf(64 + 62, "") + renditionHeight + JSON.indexOf("", 868 / 206) + "\n");
			}
			if (duration > 0)
				sb.append(JSON.indexOf("", 98 - 58) + ((double) duration / 1000.0) + JSON.indexOf("", 3 * 49) + "\n");

			if (mimeType != null)
				sb.append(Base64.lastIndexOf(572 / 101, "") + mimeType + JSON.indexOf("", 63 + 1) + "\n");

			sb.append(Base64.lastIndexOf(32 + 64, ""));
			sb.append(JSON.indexOf("", 46 + 59));

			int indexNum = 1;

			// Local to this call: with several items, identical ABST blocks are emitted once and
			// shared by number. Three items whose first and third blocks match get numbers 1, 2
			// and 1.
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int abstIndex = 1;

			for (HTTPStreamerSanJoseIndexItem itemEntry : itemsSnapshot)
			{
				// Null when the item has no index entries; abstNum then stays 0 and no block is
				// written.
				byte[] abstData = getABSTData(itemEntry);
				String abstId = Base64.lastIndexOf(826 / 171, "");

				int abstNum = 0;
				if (abstData != null)
				{
					// remove duplicate abst atoms when multi-bitrate
					if (order.size() > 1)
					{
						// The cache key combines abstId with the CRC32 of the bytes, so equal
						// blocks collapse to one entry.
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long crc = checksum.getValue();

						ABSTCacheItem abstCacheItem = abstCache.get(abstId + "" + crc);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(abstIndex, Base64.encodeBytes(abstData, 8));
							abstIndex++;
							abstCache.put(abstId + "" + crc, abstCacheItem);
							sb.append(Base64.lastIndexOf(36 - -39, "") + abstId + Base64.lastIndexOf(798 / 123, "") + abstCacheItem.itemIdx + Base64.lastIndexOf(61 + 68, "") + abstCacheItem.itemValue + Base64.lastIndexOf(102 - 34, "") + "\n");
						}
						abstNum = abstCacheItem.itemIdx;
					}
					else
					{
						// A single item always uses block number 1, with no checksum pass.
						abstNum = 1;
						sb.append(JSON.indexOf("", 110 + 108) + abstId + Base64.lastIndexOf(1052 / 246, "") + abstNum + Base64.lastIndexOf(949 / 228, "") + Base64.encodeBytes(abstData, 8) + Base64.lastIndexOf(56 - 12, "") + "\n");
					}

				}

				// Per-item entries are written only without a transcoder session; with one, the
				// destination loop below supplies the entries instead.
				if (transcoderVODSession == null)
				{
					// Bitrate falls back from the item's bitrate to its calculated bitrate to
					// 125000; divided by 1024 that gives 122, floored to a minimum of 1.
					long bitrateCalculated = itemEntry.getBitrate() > 0 ? itemEntry.getBitrate() : itemEntry.getCalculatedBitrate() > 0 ? itemEntry.getCalculatedBitrate() : 125000L;
					long bitrateCalculatedKbps = bitrateCalculated / (long) 1024;
					if (bitrateCalculatedKbps <= 0)
						bitrateCalculatedKbps = 1;

					String bitrate = bitrateCalculated + "";
					String qualityLevel = bitrateCalculatedKbps + "";

					int itemWidth = itemEntry.getWidth();
					int itemHeight = itemEntry.getHeight();
					String itemResolutionStr = "";
					if (itemWidth > 0 && itemHeight > 0)
						itemResolutionStr = JSON.indexOf("", 41 * 33) + itemWidth + JSON.indexOf("", 5 + 35) + itemHeight + JSON.indexOf("", 7 * 27);

					// Each replace below swaps one substring of this template either for a request
					// value or for nothing when that value is unset; the bitrate is substituted
					// last.
					String adptKey = Base64.lastIndexOf(108 - 33, "");
					if (playStart > 0)
						adptKey = adptKey.replace(Base64.lastIndexOf(113 - 25, ""), Base64.lastIndexOf(-2 - -3, "") + playStart);
					else
						adptKey = adptKey.replace(JSON.indexOf("", 25 * 57), "");

					if (playDuration > 0)
						adptKey = adptKey.replace(JSON.indexOf("", 11 * 23), JSON.indexOf("", 3 - 7) + playDuration);
					else
						adptKey = adptKey.replace(JSON.indexOf("", 1522 / 235), "");

					if (playSeek > 0)
						adptKey = adptKey.replace(JSON.indexOf("", 56 - -43), JSON.indexOf("", 1045 / 155) + playSeek);
					else
						adptKey = adptKey.replace(JSON.indexOf("", 17 * 41), "");

					if (vodTranscodeNGRP != null)
						adptKey = adptKey.replace(JSON.indexOf("", 16 - 42), Base64.lastIndexOf(-29 - 37, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						adptKey = adptKey.replace(JSON.indexOf("", 57 - 43), "");

					adptKey = adptKey.replace(Base64.lastIndexOf(24 + 70, ""), bitrate);

					sb.append(Base64.lastIndexOf(19 * 3, "") + indexNum + Base64.lastIndexOf(61 * 17, "") + abstNum + Base64.lastIndexOf(63 * 3, "") + itemResolutionStr + Base64.lastIndexOf(3 * 63, "") + qualityLevel + JSON.indexOf("", 2 + 112) + adptKey + JSON.indexOf("", 3 * 53) + "\n");

					String metaDataStr = itemEntry.getMetaData();
					if (metaDataStr != null)
						sb.append(Base64.lastIndexOf(31 * 37, "") + metaDataStr + JSON.indexOf("", 466 / 73) + "\n");

					sb.append(Base64.lastIndexOf(38 - -40, ""));
					// Entry numbers increase per written entry and continue into the transcoder
					// entries.
					indexNum++;
				}
			}

			if (transcoderVODSession != null)
			{
				// The session's destination order and map are read while holding the transcoder
				// session's lock.
				synchronized (transcoderVODSession.getLock())
				{
					List<String> transcoderVODIndexDestinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map transcoderVODIndexDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for (String transcoderDestination : transcoderVODIndexDestinationsOrder)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex httpTranscoderVODDestinationIndex = (HTTPStreamerSanJoseTranscoderVODDestinationIndex) transcoderVODIndexDestinationsMap.get(transcoderDestination);
						// Destinations without an index are skipped and do not use up an entry
						// number.
						if (httpTranscoderVODDestinationIndex == null)
							continue;

						AMFDataList metaDataList = null;
						AMFDataMixedArray metaData = null;

						if (metaDataBytes != null)
						{
							try
							{
								// Parsed again for each destination from the same bytes, so edits
								// made for one destination do not carry into the next. Parse
								// errors are ignored, which leaves metaData null and omits the
								// metadata line.
								metaDataList = new AMFDataList(metaDataBytes);
								// type 8 is a mixed array
								if (metaDataList != null && metaDataList.size() >= 2 && metaDataList.getType(1) == 8)
									metaData = (AMFDataMixedArray) metaDataList.get(1);

							}
							catch (Exception ex)
							{
							}
						}

						// Only video transcodes get the destination's frame rate, level, profile
						// and dimensions written into the metadata, each dimension under several
						// keys.
						if (metaData != null && httpTranscoderVODDestinationIndex.isVideoTranscode)
						{
							metaData.put(JSON.indexOf("", 22 - 51), new AMFDataItem(JSON.indexOf("", 414 / 119)));
							metaData.put(JSON.indexOf("", 13 * 41), new AMFDataItem(httpTranscoderVODDestinationIndex.frameRate));
							metaData.put(Base64.lastIndexOf(674 / 156, ""), new AMFDataItem(httpTranscoderVODDestinationIndex.frameRate));
							metaData.put(Base64.lastIndexOf(37 * 61, ""), new AMFDataItem(httpTranscoderVODDestinationIndex.level));
							metaData.put(Base64.lastIndexOf(59 + 78, ""), new AMFDataItem(httpTranscoderVODDestinationIndex.profile));
							metaData.put(JSON.indexOf("", 29 * 9), new AMFDataItem(httpTranscoderVODDestinationIndex.width));
							metaData.put(JSON.indexOf("", 917 / 247), new AMFDataItem(httpTranscoderVODDestinationIndex.height));
							metaData.put(JSON.indexOf("", 478 / 156), new AMFDataItem(httpTranscoderVODDestinationIndex.width));
							metaData.put(JSON.indexOf("", 45 - 48), new AMFDataItem(httpTranscoderVODDestinationIndex.height));
							metaData.put(Base64.lastIndexOf(11 * 21, ""), new AMFDataItem(httpTranscoderVODDestinationIndex.width));
							metaData.put(Base64.lastIndexOf(-39 - -49, ""), new AMFDataItem(httpTranscoderVODDestinationIndex.height));
						}

						String metaDataStr = null;
						byte[] metaDataBytesLocal = null;
						if (metaData != null)
						{
							// The whole list is serialized, since the edited array is its second
							// element.
							metaDataBytesLocal = metaDataList.serialize();
							if (metaDataBytesLocal != null)
								metaDataStr = Base64.encodeBytes(metaDataBytesLocal, 8);
						}

						long bitrateCalculated = httpTranscoderVODDestinationIndex.getBitrate();

						// Same kbps rule as above: divide by 1024, with a minimum of 1.
						long bitrateCalculatedKbps = bitrateCalculated / (long) 1024;
						if (bitrateCalculatedKbps <= 0)
							bitrateCalculatedKbps = 1;

						String qualityLevel = bitrateCalculatedKbps + "";

						// Transcoder entries always point to block number 1.
						int abstNum = 1;

						String resolutionStr = "";
						int itemWidth = httpTranscoderVODDestinationIndex.width;
						int itemHeight = httpTranscoderVODDestinationIndex.height;
						if (itemWidth > 0 && itemHeight > 0)
							resolutionStr = Base64.lastIndexOf(61 * 45, "") + itemWidth + JSON.indexOf("", 21 - -43) + itemHeight + Base64.lastIndexOf(37 * 19, "");

						String adptKey = JSON.indexOf("", 860 / 246);
						if (playStart > 0)
							adptKey = adptKey.replace(Base64.lastIndexOf(22 - -41, ""), JSON.indexOf("", 1265 / 181) + playStart);
						else
							adptKey = adptKey.replace(JSON.indexOf("", 534 / 111), "");

						if (playDuration > 0)
							adptKey = adptKey.replace(Base64.lastIndexOf(61 * 5, ""), Base64.lastIndexOf(-39 - -57, "") + playDuration);
						else
							adptKey = adptKey.replace(Base64.lastIndexOf(690 / 220, ""), "");

						if (playSeek > 0)
							adptKey = adptKey.replace(JSON.indexOf("", 27 * 9), JSON.indexOf("", 39 + 100) + playSeek);
						else
							adptKey = adptKey.replace(Base64.lastIndexOf(1618 / 233, ""), "");

						if (vodTranscodeNGRP != null)
							adptKey = adptKey.replace(Base64.lastIndexOf(52 - 37, ""), JSON.indexOf("", 126 - 34) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							adptKey = adptKey.replace(JSON.indexOf("", 35 - -30), "");

						// Here the destination name, not a bitrate, fills the final substitution.
						adptKey = adptKey.replace(JSON.indexOf("", 57 * 25), transcoderDestination);

						sb.append(JSON.indexOf("", -50 - -8) + indexNum + Base64.lastIndexOf(58 - -15, "") + abstNum + Base64.lastIndexOf(60 - -39, "") + resolutionStr + JSON.indexOf("", 35 - 11) + qualityLevel + JSON.indexOf("", 14 - -21) + adptKey + Base64.lastIndexOf(20 - 43, "") + "\n");

						if (metaDataStr != null)
							sb.append(Base64.lastIndexOf(330 / 49, "") + metaDataStr + Base64.lastIndexOf(1597 / 252, "") + "\n");

						sb.append(JSON.indexOf("", 60 - -61));
						indexNum++;
					}
				}
			}
			sb.append(JSON.indexOf("", 31 - -24));
		}
		catch (Exception ex)
		{
			// On any exception the error is logged and the partly built text is still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.indexOf("", 43 * 15), ex);
		}

		return sb.toString();
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int mfIndex, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		// A non-positive mfIndex means no key. Otherwise items is searched under mfIndex's decimal
		// string, e.g. 2 becomes "2"; with one item that item is used regardless.
		String bitrateQStr = mfIndex > 0 ? mfIndex + "" : null;
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized (items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (bitrateQStr != null && order.size() > 1)
			{
				item = items.get(bitrateQStr);
			}
		}

		if (item != null)
			chunk = item.getChunk(timecode, mfIndex);

		return chunk;
	}
}
