/*
 * Turns the packet holders of one chunk into DvrChunk objects for storage. The video, audio and
 * data entry points differ only in the FLV tag type they pass to createChunk (9, 8, 18), while an
 * onMetadata packet becomes a single uuid atom. createChunk flattens the holder tree into samples
 * with offsets from the chunk start, sizes one buffer, writes the atoms, trims it and copies
 * timing, bitrate, encryption and codec fields onto the chunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the packets of a chunk as one MP4 fragment (moof with the DVR header and codec info atoms, mdat with the
 * samples without their FLV headers), times in 100ns units relative to the chunk's DVR start, as
 * DvrChunkToAMFPacketParser reads it back.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	/**
	 * Factor from milliseconds to the fragment's 100ns units: 1 ms is 10,000 units, so a 2000 ms
	 * chunk is written with a duration of 20,000,000.
	 */
	private static final long TIMESCALE_ADJUST = 10000;

	public DvrChunk createDvrVideoChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrStartTime, duration, holder, 9);
	}

	public DvrChunk createDvrAudioChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrStartTime, duration, holder, 8);
	}

	public DvrChunk createDvrDataChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrStartTime, duration, holder, 18);
	}

	/**
	 * The buffer holds an 8-byte atom header, the GUID, a 4-byte gap and the payload, so a
	 * 100-byte packet needs 112 bytes plus the GUID length; this chunk gets no duration.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStartTime, long packetTime, AMFPacket metaPacket)
	{
		byte[] meta = new byte[metaPacket.getSize()];
		System.arraycopy(metaPacket.getData(), 0, meta, 0, meta.length);
		byte[] guid = DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES;
		byte[] bytes = new byte[8 + guid.length + 4 + meta.length];
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		int start = MP4FragmentWriter.startAtom(bytes, 0, ctx);
		System.arraycopy(guid, 0, bytes, start, guid.length);
		int pos = start + guid.length + 4;
		System.arraycopy(meta, 0, bytes, pos, meta.length);
		pos += meta.length;
		MP4FragmentWriter.stopAtom(bytes, pos, ctx, "uuid", start);

		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(bytes);
		chunk.setDvrStart(dvrStartTime);
		chunk.setPacketStart(packetTime);
		chunk.setUtcStart(metaPacket.getAbsTimecode());
		return chunk;
	}

	/**
	 * Depth-first, in list order, over a copy of each child list; codec-config leaves are left out
	 * and produce no sample, as codec info gets its own atom in createChunk.
	 */
	private static void collect(DvrPacketHolder holder, List<DvrPacketHolder> leaves)
	{
		if (!holder.isGroup())
		{
			if (!holder.isCodecConfig())
				leaves.add(holder);
			return;
		}
		for (DvrPacketHolder child : new ArrayList<DvrPacketHolder>(holder.getHolders()))
			collect(child, leaves);
	}

	// FLV tag body header bytes in front of the sample: video 5 (frame/codec, packet type, composition offset), AAC 2, other audio 1
	private static int headerSize(int type, AMFPacket packet)
	{
		// The codec id is the high four bits of the first byte: 0xAF gives 10 and a 2-byte header,
		// 0x2F gives 2 and a 1-byte header. Data packets strip nothing.
		if (type == 9)
			return 5;
		if (type == 8)
			return (packet.getSize() > 0 && ((packet.getData()[0] >> 4) & 0x0f) == 10) ? 2 : 1;
		return 0;
	}

	private DvrChunk createChunk(long dvrStartTime, int duration, DvrPacketHolder holder, int type)
	{
		List<DvrPacketHolder> leaves = new ArrayList<DvrPacketHolder>();
		collect(holder, leaves);
		// A holder with no leaves, or only codec-config ones, yields null.
		if (leaves.isEmpty())
			return null;
		try
		{
			// Offsets are taken from the holder's own timecode when set, else from the first leaf:
			// holder 5000 with leaves 5000 and 5040 gives samples 0 and 40.
			long chunkPacketStart = holder.getPacketTimecode() >= 0 ? holder.getPacketTimecode() : leaves.get(0).getPacketTimecode();
			List<IMP4MediaPacket> samples = new ArrayList<IMP4MediaPacket>();
			for (DvrPacketHolder leaf : leaves)
			{
				AMFPacket packet = leaf.getPacket();
				// Clamped so a packet shorter than its header becomes an empty sample, not a
				// negative length.
				int offset = Math.min(headerSize(type, packet), packet.getSize());
				MP4MediaPacket sample = new MP4MediaPacket();
				sample.setType(type);
				sample.setTimecode(leaf.getPacketTimecode() - chunkPacketStart);
				sample.setFrameType(type != 9 || leaf.isKey() ? 1 : 2);
				if (type == 9 && packet.getSize() >= 5)
					sample.setCTTS((int)(BufferUtils.byteArrayToLong(packet.getData(), 2, 3) << 40 >> 40));
				sample.getFragmentList().addPacketFragment(new PacketFragment(packet.getData(), offset, packet.getSize() - offset));
				samples.add(sample);
			}

			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = samples;
			media.trackType = type;
			media.timescaleAdjust = TIMESCALE_ADJUST;
			media.startTimecode = samples.get(0).getTimecode() * TIMESCALE_ADJUST;
			media.duration = duration * TIMESCALE_ADJUST;
			media.lastTimecode = duration;

			// Data chunks get no codec info; otherwise the holder's wins over the first leaf's.
			IMediaCodecInfo codecInfo = type == 18 ? null : holder.getCodecInfo() != null ? holder.getCodecInfo() : leaves.get(0).getCodecInfo();
			// Adds the codec info's serialized size only when it came from a leaf rather than from
			// the holder given to getFragmentSize.
			int size = DvrChunkCreator.getFragmentSize(media, holder, true) + (holder.getCodecInfo() == null && codecInfo != null ? codecInfo.getSerializeSize() : 0);
			// Bits per second from media bytes over duration in ms: 250,000 bytes over 2000 ms
			// gives 1,000,000. The 8000L keeps the product in long; no duration gives 0.
			int bitrate = duration > 0 ? (int)((MP4FragmentWriter.getMediaSize(media) * 8000L) / duration) : 0;
			byte[] bytes = new byte[size];
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			// Each writer returns the position after what it wrote; this order is the layout the
			// parser reads back.
			int pos = MP4FragmentWriter.writeStartMOOF(bytes, 0, ctx);
			pos = MP4FragmentWriter.writeAtomMFHD(bytes, pos, ctx, media);
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(bytes, pos, ctx, holder, dvrStartTime, duration, bitrate);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(bytes, pos, ctx, codecInfo, media.trackId, type);
			pos = MP4FragmentWriter.writeStartTRAF(bytes, pos, ctx);
			pos = MP4FragmentWriter.writeAtomTFHD(bytes, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomTRUN(bytes, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomSDTP(bytes, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomUUID(bytes, pos, ctx, media);
			pos = MP4FragmentWriter.writeStopTRAF(bytes, pos, ctx);
			pos = MP4FragmentWriter.writeStopMOOF(bytes, pos, ctx);
			pos = MP4FragmentWriter.writeStartMDAT(bytes, pos, ctx);
			for (IMP4MediaPacket sample : samples)
			{
				byte[] data = sample.getFragmentList().toByteArray();
				System.arraycopy(data, 0, bytes, pos, data.length);
				pos += data.length;
			}
			pos = MP4FragmentWriter.writeStopMDAT(bytes, pos, ctx);
			if (pos < size)
			{
				byte[] trimmed = new byte[pos];
				System.arraycopy(bytes, 0, trimmed, 0, pos);
				bytes = trimmed;
			}

			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(bytes);
			chunk.setDvrStart(dvrStartTime);
			chunk.setDuration(duration);
			chunk.setPacketStart(chunkPacketStart);
			chunk.setPacketStart90(holder.getPacketTimecode90());
			chunk.setUtcStart(holder.getUtcTimecode());
			chunk.setBitrate(bitrate);
			chunk.setEncrypts(holder.getEncryptions());
			if (codecInfo instanceof MediaCodecInfoVideo)
				chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
			else if (codecInfo instanceof MediaCodecInfoAudio)
				chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketConverter.class).error("DvrPacketConverter.createChunk: type " + type + " at " + dvrStartTime + ": " + e, e);
			return null;
		}
	}
}
