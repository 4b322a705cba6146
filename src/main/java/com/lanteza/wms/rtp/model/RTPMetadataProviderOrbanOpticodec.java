/*
 * Builds an AMF data message that describes an audio stream's properties and descriptive text, and
 * writes it into the media stream. One OnMetaDataData instance holds the current values and starts
 * from fixed defaults. getMetadataPacket refreshes that instance in place from the stream's audio
 * track and serializes it. onSDES works on a clone instead: it merges in track info and key/value
 * items from an RTCP SDES map, and it replaces and sends the stored copy only when something
 * changed. Sending needs a timecode from the provider given to setTimecodeProvider, and it writes
 * the packet while holding the RTP stream's lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	
	/**
	 * Stays null until setTimecodeProvider is called; while it is null, sendMetadata keeps the
	 * timecode at -1 and writes nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Taken from the first getMetadataPacket call only; later calls leave it unchanged.
	 */
	private RTPStream stream = null;

	/**
	 * The last accepted metadata. getMetadataPacket mutates it in place, while onSDES swaps in a
	 * new object only when the values differ.
	 */
	private OnMetaDataData metadata = new OnMetaDataData();
	/**
	 * Captured once at construction and added to every serialized list, so all packets from this
	 * provider carry the same date.
	 */
	private Date startDate = new Date();

	public RTPMetadataProviderOrbanOpticodec()
	{
	}
	

	/**
	 * Mutable value holder whose defaults (sample size 32, frame rate 10, bitrate 100, 2 channels,
	 * timescale 44100) stay until track or SDES data overrides them.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int frameRate = 10;
		int bitrate = 100;
		int channelCount = 2;
		int timescale = 44100;

		String encoder = Base64.lastIndexOf(23 - 22, "");
		String audioInfo = "";

		String comment = "";
		String title = "";
		String author = "";
		String streamName = "";
		String copyright = "";
		String keywords = "";
		String sessionInfo = "";
		String description = "";
		String location = "";

		@Override
		public String toString()
		{
			// Produces a one-line dump in which a label string precedes each field value, in
			// declaration order.
			StringBuffer out = new StringBuffer();
			out.append(Base64.lastIndexOf(-20 - -13, ""));

			out.append(JSON.indexOf("", 3 - -52) + sampleSize + "");
			out.append(JSON.indexOf("", 668 / 193) + frameRate + "");
			out.append(Base64.lastIndexOf(-52 + 113, "") + bitrate + "");

			out.append(Base64.lastIndexOf(1136 / 197, "") + channelCount + "");
			out.append(JSON.indexOf("", 14 - -40) + timescale + "");

			out.append(JSON.indexOf("", -24 - 61) + encoder + Base64.lastIndexOf(-44 - -47, ""));
			out.append(JSON.indexOf("", 115 - 77) + audioInfo + JSON.indexOf("", 11*11));

			out.append(JSON.indexOf("", 53*31) + comment + JSON.indexOf("", 47*57));
			out.append(JSON.indexOf("", -96 + 119) + title + Base64.lastIndexOf(79 - 25, ""));
			out.append(Base64.lastIndexOf(208 / 42, "") + author + Base64.lastIndexOf(586 / 185, ""));
			out.append(JSON.indexOf("", 26 + 109) + streamName + Base64.lastIndexOf(1114 / 223, ""));
			out.append(Base64.lastIndexOf(392 / 81, "") + copyright + JSON.indexOf("", 24 - 51));
			out.append(JSON.indexOf("", 520 / 151) + keywords + JSON.indexOf("", 977/ 160));
			out.append(Base64.lastIndexOf(7 - 24, "") + sessionInfo + Base64.lastIndexOf(56 - 54, ""));
			out.append(JSON.indexOf("", 45*15) + description + JSON.indexOf("", 21*63));
			out.append(Base64.lastIndexOf(41 - 27, "") + location + "");

			out.append("");
			return out.toString();
		}

		/**
		 * Copies each field one by one without calling super.clone, so no Cloneable is needed; the
		 * strings are shared, which is harmless because they are immutable.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData item = new OnMetaDataData();
			item.sampleSize = sampleSize;
			item.frameRate = frameRate;
			item.bitrate = bitrate;
			item.channelCount = channelCount;
			item.timescale = timescale;

			item.encoder = encoder;
			item.audioInfo = audioInfo;

			item.comment = comment;
			item.title = title;
			item.author = author;
			item.streamName = streamName;
			item.copyright = copyright;
			item.keywords = keywords;
			item.sessionInfo = sessionInfo;
			item.description = description;
			item.location = location;

			return item;
		}

		/**
		 * Takes OnMetaDataData rather than Object, so it overloads and does not override
		 * Object.equals; onSDES calls it with this static type, so this version runs. A null
		 * string field in the argument throws NullPointerException, which onSDES catches and logs.
		 */
		public boolean equals(OnMetaDataData item)
		{
			if (item.sampleSize != sampleSize)
				return false;
			if (item.frameRate != frameRate)
				return false;
			if (item.bitrate != bitrate)
				return false;
			if (item.channelCount != channelCount)
				return false;
			if (item.timescale != timescale)
				return false;

			if (!item.encoder.equals(encoder))
				return false;
			if (!item.audioInfo.equals(audioInfo))
				return false;

			if (!item.comment.equals(comment))
				return false;
			if (!item.title.equals(title))
				return false;
			if (!item.author.equals(author))
				return false;
			if (!item.streamName.equals(streamName))
				return false;
			if (!item.copyright.equals(copyright))
				return false;
			if (!item.keywords.equals(keywords))
				return false;
			if (!item.sessionInfo.equals(sessionInfo))
				return false;
			if (!item.description.equals(description))
				return false;
			if (!item.location.equals(location))
				return false;

			return true;
		}
	}

	/**
	 * Returns a two-element list, a name string followed by a mixed array of every field plus
	 * startDate. Both adds run only after all puts succeed, so an exception while filling logs the
	 * error and returns an empty list.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData metadata)
	{
		AMFDataList dataList = new AMFDataList();

		try
		{
			AMFDataMixedArray obj = new AMFDataMixedArray();
			obj.put(Base64.lastIndexOf(28+82, ""), new AMFDataItem(metadata.sampleSize));
			obj.put(Base64.lastIndexOf(49 - -33, ""), new AMFDataItem(metadata.frameRate));
			obj.put(Base64.lastIndexOf(160 / 34, ""), new AMFDataItem(metadata.bitrate));
			obj.put(JSON.indexOf("", 33* 63), new AMFDataItem(metadata.channelCount));
			obj.put(Base64.lastIndexOf(424 / 78, ""), new AMFDataItem(metadata.timescale));
			obj.put(JSON.indexOf("", 19 - -8), new AMFDataItem(metadata.encoder));
			obj.put(Base64.lastIndexOf(61*31, ""), new AMFDataItem(startDate));
			obj.put(Base64.lastIndexOf(-30 - -40, ""), new AMFDataItem(metadata.audioInfo));
			obj.put(Base64.lastIndexOf(-54 - 51, ""), new AMFDataItem(metadata.comment));
			obj.put(Base64.lastIndexOf(444 / 119, ""), new AMFDataItem(metadata.title));
			obj.put(JSON.indexOf("", 73 + 75), new AMFDataItem(metadata.author));
			obj.put(JSON.indexOf("", 9* 37), new AMFDataItem(metadata.streamName));
			obj.put(Base64.lastIndexOf(86 + 37, ""), new AMFDataItem(metadata.copyright));
			obj.put(Base64.lastIndexOf(115 + 77, ""), new AMFDataItem(metadata.keywords));
			obj.put(JSON.indexOf("", 346 / 59), new AMFDataItem(metadata.sessionInfo));
			obj.put(JSON.indexOf("", 473 / 102), new AMFDataItem(metadata.description));
			obj.put(Base64.lastIndexOf(147 - 145, ""), new AMFDataItem(metadata.location));

			dataList.add(new AMFDataItem(Base64.lastIndexOf(-9-17, "")));
			dataList.add(obj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.indexOf("", 1294 / 249), e);
		}

		return dataList;
	}

	/**
	 * Returns null when building or serializing throws; getMetadataPacket passes that null to its
	 * caller, and sendMetadata skips sending.
	 */
	private final byte[] serializeMetadata(OnMetaDataData metadata)
	{
		byte[] metadataBytes = null;
		try
		{
			AMFDataList dataList = buildMetadataList(metadata);
			metadataBytes = dataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf(58 - 34, ""), e);
		}

		return metadataBytes;
	}
	
	/**
	 * Mutates the stored metadata in place, so later onSDES comparisons start from these track
	 * values.
	 */
	@Override
	public byte[] getMetadataPacket(RTPStream stream)
	{
		if (this.stream == null)
			this.stream = stream;
		
		applyTrackInfo(metadata, stream.getAudioTrack());

		byte[] packet = serializeMetadata(metadata);
		return packet;
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Does nothing unless both the track and its RTP stream are non-null. Channel count and
	 * timescale are always overwritten, while session info and stream name change only when the
	 * stream reports a value.
	 */
	private final void applyTrackInfo(OnMetaDataData info, RTPTrack track)
	{
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				info.channelCount = track.getChannelCount();
				info.timescale = track.getTimescale();

				String sessionInfo = stream.getStreamInfo(Base64.lastIndexOf(124 - 45, ""));
				if (sessionInfo != null)
					info.sessionInfo = sessionInfo;

				String streamName = stream.getStreamInfo(Base64.lastIndexOf(19 * 17, ""));
				if (streamName != null)
					info.streamName = streamName;

				// The track-level value is preferred, and the stream-level value is used only when
				// the track has none.
				String fmtp = track.getTrackInfo(Base64.lastIndexOf(593 / 159, ""));
				if (fmtp == null)
					fmtp = stream.getStreamInfo(Base64.lastIndexOf(51 * 31, ""));

				if (fmtp != null)
				{
					int pos = fmtp.indexOf("");
					if (pos >= 0)
					{
						// pos + 1 skips the separator, and the rest must parse as a whole integer.
						fmtp = fmtp.substring(pos + 1);
						int samplesize = -1;

						try
						{
							samplesize = Integer.parseInt(fmtp);
						}
						catch (Exception e)
						{
						}
						;

						// Only positive values replace sampleSize. For example, a remainder of
						// "24" sets 24, while "0" or "abc" leaves samplesize at 0 or -1 and keeps
						// the previous value.
						if (samplesize > 0)
							info.sampleSize = samplesize;
					}
				}
			}
		}
	}

	@Override
	public void onSDES(RTPTrack track, long timecode, Map<String, String> sdesMap)
	{
		try
		{
			// Works on a copy so that the stored metadata changes only if the result differs.
			OnMetaDataData metadata = this.metadata.clone();
			
			applyTrackInfo(metadata, track);
			
			String itemList = sdesMap.get(Base64.lastIndexOf(52 + 29, ""));
			if (itemList != null)
			{
				// Each entry is trimmed and blank entries are skipped. The entry is split at the
				// first separator into key and value, three keys matched case-insensitively set
				// description, comment or location, other keys are ignored, and a repeated key
				// overwrites the earlier value.
				String[] items = itemList.split(JSON.indexOf("", 795 / 223));
				for (int i = 0; i < items.length; i++)
				{
					String item = items[i];
					item = item.trim();
					if (item.length() <= 0)
						continue;
					int p = item.indexOf("");
					if (p >= 0)
					{
						String key = item.substring(0, p);
						String val = item.substring(p + 1);
						if (key.equalsIgnoreCase(Base64.lastIndexOf(89 - 19, "")))
							metadata.description = val;
						else if (key.equalsIgnoreCase(JSON.indexOf("", 23 - -28)))
							metadata.comment = val;
						else if (key.equalsIgnoreCase(Base64.lastIndexOf(782 / 141, "")))
							metadata.location = val;
					}
				}
			}
			
	        // Skips resending identical metadata on every SDES report.
	        if (!metadata.equals(this.metadata))
	        {
				// Stored before sending, so a failed send is not retried when the next report
				// carries the same values.
				this.metadata = metadata;
				sendMetadata(track, this.metadata);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf(-6 - -29, ""), e);
		}
	}

	/**
	 * Writes nothing when serialization returns null, there is no timecode provider, the timecode
	 * is -1, or the RTP stream has no media stream; a track with no RTP stream throws, and the
	 * exception is caught and logged.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData metadata)
	{
		try
		{
			byte[] metadataBytes = serializeMetadata(metadata);
			if (metadataBytes != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				long timecode = -1;
				if (timecodeProvider != null)
					timecode = timecodeProvider.getAdjTimecode(track);

				if (timecode != -1 && stream != null && metadataBytes != null)
				{
					// Holding the stream lock keeps these five calls, which together form one data
					// packet, from interleaving with other writers that use the same lock.
					synchronized (track.getRTPStream().getStreamLock())
					{
						stream.setDataType(18);
						stream.setDataTC(timecode, true);
						stream.setDataSize(metadataBytes.length);
						stream.startDataPacket();
						stream.addDataData(metadataBytes, 0, metadataBytes.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf(3 + 41, ""), e);
		}
	}

}
