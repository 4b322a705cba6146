/*
 * Turns FLV-style audio, video and data packets into HLS segment bytes, either as 188-byte MPEG-2
 * transport stream packets or as packed audio with an ID3 timestamp tag. getTSHeader writes the
 * PAT and PMT and picks the PID that carries the PCR, so it runs before a segment's media. The
 * video, audio and data methods each build one PES packet and pass it to pesToTS, which cuts it
 * into TS packets. Per-PID continuity counters run on across calls until resetCounters. The last
 * H.264 and AAC configuration seen is kept for later packets, as is the encryptor that switches
 * slices and AAC frames to sample encryption.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;

/**
 * MPEG-2 transport stream muxing (ISO/IEC 13818-1) of FLV-style packets for HLS: PAT and PMT, H.264 in
 * Annex B PES packets, AAC as ADTS, MP3 and AC-3 as is, timed ID3 metadata; and packed audio with the
 * ID3 timestamp tag of the HLS spec.
 */
public class CupertinoTSPacketizer
{
	/**
	 * Every TS packet has this size: a 4-byte header plus 184 bytes of adaptation field and
	 * payload.
	 */
	public static final int TS_PACKET_SIZE = 188;
	public static final int PID_PAT = 0;
	/**
	 * The PAT built in getTSHeader points at this PID for the PMT.
	 */
	public static final int PID_PMT = 0x1000;

	private static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";
	private static final String ID3_AUDIO_DESCRIPTION_OWNER = "com.apple.streaming.audioDescription";

	/**
	 * PIDs are written as 13-bit fields, so their values must stay below 0x2000.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	/**
	 * Starts on the video PID and is set again by every getTSHeader call: to the video PID when
	 * there is video, otherwise to the audio PID.
	 */
	private int pcrPID = 0x100;
	/**
	 * A value of 0 or less keeps the profile from the configuration or codec info; a positive
	 * value replaces it in every ADTS header and in the encryption descriptor.
	 */
	private int forceAACProfile = -1;
	/**
	 * When on, the PMT lists the ID3 metadata stream on the data PID.
	 */
	private boolean enableDataEvents = true;
	/**
	 * When on, video PES packets carry a length of 0 (unbounded) even when their size fits the
	 * 16-bit field.
	 */
	private boolean cupertinoAlwaysSendZeroPacketLen = false;
	/**
	 * When on, SPS units with profile_idc 77 are written out as 66.
	 */
	private boolean forceH264BaselineProfile = false;

	/**
	 * Continuity counter of each PID, shared by the header tables and the media on that PID; a PID
	 * with no entry starts at 0.
	 */
	private Map<Integer, Integer> continuityCounters = new HashMap<Integer, Integer>();
	/**
	 * The last SPS and PPS taken by videoCodecConfigIngest. They are inserted before key frames
	 * that carry no SPS of their own.
	 */
	private H264CodecConfigParts videoConfig = null;
	/**
	 * Size of the length prefix before each NAL unit in the packet data; it is 4 until a
	 * configuration sets another value.
	 */
	private int nalUnitLen = 4;
	/**
	 * The last AAC configuration decoded from an AAC sequence header; in adtsFrame it takes
	 * precedence over a holder's codec info.
	 */
	private AACFrame aacConfig = null;
	private ICupertinoEncryptor encryptor = null;

	public void resetCounters()
	{
		// After clearing, the next packet on every PID starts its counter at 0.
		continuityCounters.clear();
	}

	private int nextCounter(int pid)
	{
		// Returns the counter for this packet and stores the next one in 4 bits. A PID used for
		// the first time gets 0, and the value after 15 is 0 again.
		Integer counter = continuityCounters.get(pid);
		int value = counter == null ? 0 : counter.intValue();
		continuityCounters.put(pid, (value + 1) & 0x0f);
		return value;
	}

	/** The PAT and PMT of a segment; a codec of -1 leaves that stream out. */
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, boolean isEncrypted)
	{
		// The PCR goes on the video PID when there is video, otherwise on audio. pesToTS reads
		// this field, so the header has to be built before the segment's media.
		pcrPID = videoCodec != -1 ? videoPID : audioPID;

		// PAT body: program number 1, then the 13-bit PMT PID 0x1000 with its three reserved bits
		// set, which gives the bytes 0xf0 0x00.
		byte[] pat = new byte[] {0x00, 0x01, (byte)(0xe0 | (PID_PMT >> 8)), (byte)(PID_PMT & 0xff)};
		byte[] patSection = section(0x00, 0x0001, pat);

		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		// The PMT body starts with the PCR PID and a program info length of 0.
		pmt.write(0xe0 | (pcrPID >> 8));
		pmt.write(pcrPID & 0xff);
		pmt.write(0xf0);
		pmt.write(0x00);
		// SAMPLE-AES (HLS sample encryption): H.264 and AAC under their encrypted stream types and descriptors
		if (videoCodec != -1)
			writeStreamInfo(pmt, isEncrypted ? 0xdb : 0x1b, videoPID, isEncrypted ? new byte[] {0x0f, 4, 'z', 'a', 'v', 'c'} : null);
		// Only AAC (codec 10) gets its own encrypted stream type and descriptors; any other audio
		// codec keeps its plain stream type even when the segment is encrypted.
		if (audioCodec != -1)
			writeStreamInfo(pmt, isEncrypted && audioCodec == 10 ? 0xcf : TransportStreamUtils.audioCodecToStreamType(audioCodec, 0), audioPID, isEncrypted && audioCodec == 10 ? aacEncryptionDescriptors(audioInfo) : null);
		if (enableDataEvents)
		{
			// Timed ID3 is announced as stream type 0x15 with a 13-byte descriptor that names the
			// 'ID3 ' format twice.
			byte[] id3 = "ID3 ".getBytes();
			byte[] descriptor = new byte[] {0x26, 13, (byte)0xff, (byte)0xff, id3[0], id3[1], id3[2], id3[3], (byte)0xff, id3[0], id3[1], id3[2], id3[3], 0x00, 0x0f};
			writeStreamInfo(pmt, 0x15, dataPID, descriptor);
		}
		// Table id 2 is the PMT; both tables use 1 as their table id extension.
		byte[] pmtSection = section(0x02, 0x0001, pmt.toByteArray());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PAT is written before the PMT, each in its own TS packet, and each advances the
		// continuity counter of its own PID.
		writeSection(out, PID_PAT, patSection);
		writeSection(out, PID_PMT, pmtSection);
		return out.toByteArray();
	}

	/** Private data indicator 'aacd', then registration 'apad' with the audio setup information: 'zaac', no priming, version 1, the AudioSpecificConfig. */
	private byte[] aacEncryptionDescriptors(MediaCodecInfoAudio audioInfo)
	{
		// A bare holder carrying only the codec info, so adtsFrame uses aacConfig first and then
		// falls back to that info.
		CupertinoPacketHolder holder = new CupertinoPacketHolder();
		holder.setCodecInfo(audioInfo);
		AACFrame frame = adtsFrame(holder);
		// 22 bytes: two 6-byte descriptor heads, then 10 bytes of setup info. The last 2 bytes
		// receive the AudioSpecificConfig, and the byte before them gives that config's length of
		// 2.
		byte[] descriptors = new byte[] {0x0f, 4, 'a', 'a', 'c', 'd', 0x05, 14, 'a', 'p', 'a', 'd', 'z', 'a', 'a', 'c', 0, 0, 1, 2, 0, 0};
		// When no configuration or known sample rate is available, the two config bytes stay 0.
		if (frame != null)
			AACUtils.encodeAACCodecConfig(frame, descriptors, descriptors.length - 2);
		return descriptors;
	}

	private static void writeStreamInfo(ByteArrayOutputStream out, int streamType, int pid, byte[] descriptor)
	{
		// Each entry holds the stream type, the 13-bit PID, a 12-bit descriptor length and then
		// the descriptors.
		int len = descriptor == null ? 0 : descriptor.length;
		out.write(streamType);
		out.write(0xe0 | (pid >> 8));
		out.write(pid & 0xff);
		out.write(0xf0 | (len >> 8));
		out.write(len & 0xff);
		if (descriptor != null)
			out.write(descriptor, 0, len);
	}

	/** A PSI section with its header and CRC-32. */
	private static byte[] section(int tableId, int tableIdExtension, byte[] body)
	{
		// The section length counts the 5 bytes after the length field, the body and the 4-byte
		// CRC. A 4-byte PAT body gives 13 and a 16-byte section.
		int sectionLength = 5 + body.length + 4;
		byte[] section = new byte[3 + sectionLength];
		section[0] = (byte)tableId;
		section[1] = (byte)(0xb0 | (sectionLength >> 8));
		section[2] = (byte)(sectionLength & 0xff);
		section[3] = (byte)(tableIdExtension >> 8);
		section[4] = (byte)(tableIdExtension & 0xff);
		// Version 0 with current_next set; the section number and last section number are both 0.
		section[5] = (byte)0xc1;
		section[6] = 0;
		section[7] = 0;
		System.arraycopy(body, 0, section, 8, body.length);
		// The CRC-32 covers every byte from the table id up to the CRC itself, and is written
		// big-endian at the end.
		int crc = TransportStreamUtils.crc32(section, 0, section.length - 4);
		section[section.length - 4] = (byte)(crc >>> 24);
		section[section.length - 3] = (byte)(crc >>> 16);
		section[section.length - 2] = (byte)(crc >>> 8);
		section[section.length - 1] = (byte)crc;
		return section;
	}

	private void writeSection(ByteArrayOutputStream out, int pid, byte[] section)
	{
		byte[] packet = new byte[TS_PACKET_SIZE];
		// Bytes after the section stay 0xff as stuffing. The section must fit in the 183 bytes
		// after the pointer field.
		java.util.Arrays.fill(packet, (byte)0xff);
		packet[0] = 0x47;
		packet[1] = (byte)(0x40 | (pid >> 8));
		packet[2] = (byte)(pid & 0xff);
		// A payload-only packet with payload unit start set. Byte 4 is the pointer field 0, so the
		// section begins right after it.
		packet[3] = (byte)(0x10 | nextCounter(pid));
		packet[4] = 0;
		System.arraycopy(section, 0, packet, 5, section.length);
		out.write(packet, 0, TS_PACKET_SIZE);
	}

	/** Takes SPS and PPS from an AVC decoder configuration packet. */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// A packet too short to reach the length-size byte is ignored, and any earlier
		// configuration is kept.
		if (packet == null || packet.getSize() < 12)
			return;
		byte[] data = packet.getData();
		// Byte 0 is the FLV video header and bytes 1-4 are the packet type and composition time,
		// so the decoder configuration record starts at byte 5.
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(data, 5, packet.getSize() - 5);
		if (parts != null)
		{
			videoConfig = parts;
			// The low two bits of the record's fifth byte give the prefix size minus one: 0xff
			// gives 4 and 0xfd gives 2.
			nalUnitLen = (data[9] & 0x03) + 1;
		}
	}

	/** A video packet as TS packets of one PES: access unit delimiter, SPS/PPS before key frames, then its NAL units. */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getSize() <= 5)
			return null;
		byte[] data = packet.getData();
		// Only AVC packet type 1 (NAL units) is muxed; any other type gives null.
		if ((data[1] & 0xff) != 1)
			return null;
		// A packet counts as a key frame if either the holder flag or the packet's own frame type
		// marks it as one.
		boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);

		ByteArrayOutputStream es = new ByteArrayOutputStream();
		// Every access unit starts with this delimiter; any delimiter inside the packet is dropped
		// below, so only one is written.
		writeNAL(es, new byte[] {0x09, (byte)0xf0}, 0, 2);
		List<int[]> nals = H264Utils.findNALUnits(data, 5, packet.getSize() - 5, nalUnitLen);
		boolean hasSPS = false;
		if (nals != null)
		{
			for (int[] nal : nals)
			{
				if (nal[1] > 0 && (data[nal[0]] & 0x1f) == H264Utils.NALTYPE_SPS)
					hasSPS = true;
			}
		}
		// Parameter sets from the last configuration go before a key frame only when the packet
		// has no SPS of its own.
		if (isKey && !hasSPS && videoConfig != null && videoConfig.sps != null)
		{
			writeSPS(es, videoConfig.sps, 0, videoConfig.sps.length);
			for (byte[] pps : videoConfig.ppss)
				writeNAL(es, pps, 0, pps.length);
		}
		if (nals != null)
		{
			for (int[] nal : nals)
			{
				// A NAL unit with no length counts as a delimiter and is skipped.
				int nalType = nal[1] <= 0 ? H264Utils.NALTYPE_AUD : data[nal[0]] & 0x1f;
				if (nalType == H264Utils.NALTYPE_SPS)
					writeSPS(es, data, nal[0], nal[1]);
				else if (encryptor != null && (nalType == H264Utils.NALTYPE_SLICE || nalType == H264Utils.NALTYPE_IDR) && nal[1] > 48)
				{
					// Only slice and IDR units longer than 48 bytes are encrypted; all other units
					// go out in the clear.
					byte[] encrypted = encryptNAL(data, nal[0], nal[1]);
					writeNAL(es, encrypted, 0, encrypted.length);
				}
				else if (nalType != H264Utils.NALTYPE_AUD)
					writeNAL(es, data, nal[0], nal[1]);
			}
		}

		long dts90 = holder.getTimecode90();
		// The composition offset in milliseconds times 90 gives the PTS: a DTS of 900000 with an
		// offset of 40 gives a PTS of 903600.
		long pts90 = dts90 + FLVUtils.getVideoTimecodeOffset(packet) * 90L;
		// Stream id 0xe0 is the first video stream; a key frame sets random access in the first TS
		// packet.
		return pesToTS(videoPID, 0xe0, es.toByteArray(), pts90, dts90, isKey, true);
	}

	/**
	 * A slice NAL unit of more than 48 bytes as HLS sample encryption has it: without its emulation prevention bytes, past a clear leader of
	 * 32 bytes one 16-byte block of each 160 encrypted (one CBC chain from the IV a NAL unit), then emulation prevention again.
	 */
	private byte[] encryptNAL(byte[] data, int offset, int len)
	{
		// The clear leader, the block positions and the 48-byte limit all count bytes without
		// emulation prevention.
		byte[] nal = H264Utils.removeEmulationPrevention(data, offset, len);
		// Blocks start at 32, 192, 352 and so on, as long as more than 16 bytes remain from the
		// start position. A 400-byte unit gets blocks at 32, 192 and 352; a 200-byte unit gets
		// only the one at 32.
		for (int pos = 32; nal.length - pos > 16; pos += 160)
			System.arraycopy(encryptor.encryptChunk(nal, pos, 16, false), 0, nal, pos, 16);
		encryptor.encryptChunk(nal, 0, 0, true);
		// Emulation prevention is added back after encryption, so the unit may come out longer
		// than it went in.
		return H264Utils.addEmulationPrevention(nal, 0, nal.length);
	}

	/** An SPS, labelled Baseline (profile_idc 66) when so forced and its syntax allows (Main, 77). */
	private void writeSPS(ByteArrayOutputStream out, byte[] data, int offset, int len)
	{
		// Byte offset+1 is profile_idc, the byte after the NAL header. The change is made on a
		// copy, so the packet data is left as it was.
		if (forceH264BaselineProfile && len > 1 && (data[offset + 1] & 0xff) == 77)
		{
			byte[] sps = new byte[len];
			System.arraycopy(data, offset, sps, 0, len);
			sps[1] = 66;
			writeNAL(out, sps, 0, len);
		}
		else
			writeNAL(out, data, offset, len);
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] data, int offset, int len)
	{
		// Writes a four-byte Annex B start code in place of the length prefix.
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(data, offset, len);
	}

	/** Audio packets as TS packets of one PES, timed by the first one. */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		byte[] es = audioPacketsToES(holders);
		// When there is no writable audio, including an empty list, null is returned before the
		// first holder is read.
		if (es == null || es.length == 0)
			return null;
		long pts90 = holders.get(0).getTimecode90();
		// Stream id 0xc0 with PTS only and no random access flag. The whole PES is timed by the
		// first holder even when it holds several frames.
		return pesToTS(audioPID, 0xc0, es, pts90, -1, false, false);
	}

	/** AAC packets as ADTS frames (packed audio). */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		// Gives the same ADTS bytes as the TS path, without PES or TS framing.
		return audioPacketsToES(holders);
	}

	/**
	 * MP3 and AC-3 packets are written as their raw bytes after the one-byte FLV audio header.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders);
	}

	private byte[] audioPacketsToES(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// A packet under 2 bytes has no payload after the FLV audio header and is skipped.
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			// The codec comes from the FLV audio header byte; 10 is AAC, and any other codec is
			// copied from byte 1 on.
			int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
			if (codec == 10)
			{
				// An AAC sequence header (AAC packet type 0) only updates aacConfig and writes
				// nothing; later frames, in this call and later ones, use it.
				if (holder.isCodecConfig() || (data[1] & 0xff) == 0)
				{
					AACFrame config = AACUtils.decodeAACCodecConfig(data, 2);
					if (config != null)
						aacConfig = config;
					continue;
				}
				AACFrame frame = adtsFrame(holder);
				if (frame == null)
					continue;
				// The ADTS frame length includes its 7-byte header, so a 300-byte payload gives
				// 307.
				int payloadLen = packet.getSize() - 2;
				frame.setSize(payloadLen + 7);
				byte[] header = new byte[7];
				AACUtils.frameToDTSBuffer(frame, header, 0);
				es.write(header, 0, 7);
				// Only the payload is encrypted; the ADTS header stays in the clear.
				if (encryptor != null)
					es.writeBytes(encryptAAC(data, 2, payloadLen));
				else
					es.write(data, 2, payloadLen);
			}
			else
				es.write(data, 1, packet.getSize() - 1);
		}
		return es.toByteArray();
	}

	/** An AAC frame as HLS sample encryption has it: 16 bytes clear, then its whole 16-byte blocks encrypted (one CBC chain from the IV a frame), the rest clear. */
	private byte[] encryptAAC(byte[] data, int offset, int len)
	{
		// The frame is copied, so the packet data is not changed.
		byte[] frame = java.util.Arrays.copyOfRange(data, offset, offset + len);
		// Only whole blocks after the 16-byte leader are encrypted. A 100-byte frame has 80 bytes
		// encrypted (16-95) and 4 left clear; a frame under 32 bytes stays entirely clear.
		int blocksLen = len > 16 ? (len - 16) / 16 * 16 : 0;
		if (blocksLen > 0)
			System.arraycopy(encryptor.encryptChunk(frame, 16, blocksLen, true), 0, frame, 16, blocksLen);
		return frame;
	}

	private AACFrame adtsFrame(CupertinoPacketHolder holder)
	{
		AACFrame frame = new AACFrame();
		// A configuration decoded from the stream wins; the holder's codec info is only the
		// fallback.
		if (aacConfig != null)
		{
			frame.setProfileObjectType(aacConfig.getProfileObjectType());
			frame.setRateIndex(aacConfig.getRateIndex());
			frame.setChannelIndex(aacConfig.getChannelIndex());
		}
		else if (holder.getCodecInfo() instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio info = (MediaCodecInfoAudio)holder.getCodecInfo();
			int rateIndex = -1;
			// Finds the sample rate's index in the ADTS table. With no match, null is returned and
			// the frame is dropped, or the descriptor is left without a config.
			for (int i = 0; i < AACUtils.AAC_SAMPLERATES.length; i++)
			{
				if (AACUtils.AAC_SAMPLERATES[i] == info.getAudioSampleFrequency())
					rateIndex = i;
			}
			if (rateIndex < 0)
				return null;
			// An object type of 0 or less falls back to 2.
			frame.setProfileObjectType(info.getAudioObjectType() > 0 ? info.getAudioObjectType() : 2);
			frame.setRateIndex(rateIndex);
			// Eight channels map to channel configuration 7; any other count is used as the
			// configuration directly.
			frame.setChannelIndex(info.getAudioChannels() == 8 ? 7 : info.getAudioChannels());
		}
		else
			return null;
		// A forced profile overrides the profile from either source.
		if (forceAACProfile > 0)
			frame.setProfileObjectType(forceAACProfile);
		return frame;
	}

	/** Timed ID3 metadata as TS packets of one PES on the data PID. */
	public byte[] dataPacketsToTS(ID3Frames frames, long timecode90)
	{
		// An empty tag gives null, so no PES is made.
		byte[] tag = frames.serialize();
		if (tag == null || tag.length == 0)
			return null;
		// Stream id 0xbd (private stream 1), with PTS only at the given 90kHz time.
		return pesToTS(dataPID, 0xbd, tag, timecode90, -1, false, false);
	}

	/**
	 * In packed audio the serialized ID3 tag goes into the stream as is, with no framing.
	 */
	public byte[] dataPacketsToAAC(ID3Frames frames)
	{
		return frames.serialize();
	}

	public byte[] dataPacketsToMP3(ID3Frames frames)
	{
		return frames.serialize();
	}

	public byte[] dataPacketsToAC3(ID3Frames frames)
	{
		return frames.serialize();
	}

	/**
	 * The ID3 tag that starts a packed audio segment: a PRIV frame holding the segment's 33-bit MPEG-2 timestamp; under SAMPLE-AES, for AAC,
	 * a PRIV frame with the audio setup information of the PMT's registration descriptor.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio audioInfo, boolean isEncrypted)
	{
		byte[] ts = new byte[8];
		// Eight bytes big-endian of the low 33 bits. The top three bytes are always 0 and the
		// fourth holds only bit 32, so 2^33 + 5 is written as 5.
		for (int i = 0; i < 8; i++)
			ts[7 - i] = (byte)((timecode90 & 0x1ffffffffL) >>> (8 * i));
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// ID3v2.4 header with flags 0; its size is filled in once the frames are written.
		tag.writeBytes(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
		writePrivFrame(tag, ID3_TIMESTAMP_OWNER, ts);
		if (isEncrypted && audioCodec == 10)
		{
			// A fresh packetizer has no AAC config and no forced profile, so the descriptor comes
			// from audioInfo alone.
			byte[] descriptors = new CupertinoTSPacketizer().aacEncryptionDescriptors(audioInfo);
			// Starting at byte 12 skips the two 6-byte descriptor heads and leaves the 10 bytes of
			// setup info.
			writePrivFrame(tag, ID3_AUDIO_DESCRIPTION_OWNER, java.util.Arrays.copyOfRange(descriptors, 12, descriptors.length));
		}
		byte[] bytes = tag.toByteArray();
		// The tag size leaves out the 10-byte header and is synchsafe. With a 44-character owner
		// and an 8-byte timestamp, the frame is 63 bytes, the tag 73 bytes and the size field 63.
		ID3V2Utils.intToByteArraySafeSync(bytes.length - 10, bytes, 6, 4);
		return bytes;
	}

	private static void writePrivFrame(ByteArrayOutputStream out, String owner, byte[] data)
	{
		byte[] header = new byte[] {'P', 'R', 'I', 'V', 0, 0, 0, 0, 0, 0};
		// The frame size counts the owner, its NUL terminator and the data, but not the 10-byte
		// frame header; it is synchsafe as well.
		ID3V2Utils.intToByteArraySafeSync(owner.length() + 1 + data.length, header, 4, 4);
		out.writeBytes(header);
		out.writeBytes(owner.getBytes());
		out.write(0);
		out.writeBytes(data);
	}

	private static void writeTimestamp(ByteArrayOutputStream out, int prefix, long ts)
	{
		// Five bytes: a prefix nibble with bits 32-30, then bits 29-15 and 14-0, each group closed
		// by a marker bit of 1. Prefix 2 marks PTS only, 3 marks PTS with DTS, and 1 marks the
		// DTS.
		out.write((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		out.write((int)((ts >> 22) & 0xff));
		out.write((int)(((ts >> 15) & 0x7f) << 1) | 1);
		out.write((int)((ts >> 7) & 0xff));
		out.write((int)((ts & 0x7f) << 1) | 1);
	}

	/** One PES packet cut into TS packets; the first carries the PCR when on the PCR PID. */
	private byte[] pesToTS(int pid, int streamId, byte[] payload, long pts90, long dts90, boolean randomAccess, boolean isVideo)
	{
		// PTS and DTS wrap at 33 bits.
		pts90 &= 0x1ffffffffL;
		// A DTS is written only when one is given (not negative) and it differs from the PTS;
		// audio and data pass -1.
		boolean hasDTS = dts90 >= 0 && (dts90 & 0x1ffffffffL) != pts90;
		ByteArrayOutputStream pes = new ByteArrayOutputStream();
		int headerDataLen = hasDTS ? 10 : 5;
		// The PES length counts the bytes after the length field: 3 flag and length bytes, the
		// timestamps and the payload. It becomes 0 (unbounded) when it would exceed 0xffff, or for
		// video when the zero-length option is set.
		int pesLen = 3 + headerDataLen + payload.length;
		if ((isVideo && cupertinoAlwaysSendZeroPacketLen) || pesLen > 0xffff)
			pesLen = 0;
		pes.write(0);
		pes.write(0);
		pes.write(1);
		pes.write(streamId);
		pes.write(pesLen >> 8);
		pes.write(pesLen & 0xff);
		// Sets the '10' marker bits with no scrambling or other flags; the next byte selects PTS
		// only or PTS with DTS.
		pes.write(0x80);
		pes.write(hasDTS ? 0xc0 : 0x80);
		pes.write(headerDataLen);
		writeTimestamp(pes, hasDTS ? 3 : 2, pts90);
		if (hasDTS)
			writeTimestamp(pes, 1, dts90 & 0x1ffffffffL);
		pes.write(payload, 0, payload.length);
		byte[] data = pes.toByteArray();

		// The PCR base is the DTS, or the PTS when there is no DTS, with an extension of 0.
		long pcr = hasDTS ? (dts90 & 0x1ffffffffL) : pts90;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		boolean first = true;
		while (pos < data.length)
		{
			byte[] packet = new byte[TS_PACKET_SIZE];
			packet[0] = 0x47;
			packet[1] = (byte)((first ? 0x40 : 0) | (pid >> 8));
			packet[2] = (byte)(pid & 0xff);
			// Only the first TS packet of the PES on the PCR PID carries the PCR. adaptationLen
			// includes its own length byte, so a PCR gives 1+1+6=8 and random access alone gives
			// 2.
			boolean withPCR = first && pid == pcrPID;
			int adaptationLen = withPCR ? 8 : (first && randomAccess ? 2 : 0);
			int room = TS_PACKET_SIZE - 4 - adaptationLen;
			int remaining = data.length - pos;
			// The last packet is padded by growing the adaptation field. With 100 bytes left and
			// no field, it becomes 84: length byte 83, a flags byte and 82 bytes of 0xff. With a
			// PCR and 50 bytes left on the first packet, it becomes 8+176-50=134.
			if (remaining < room)
				adaptationLen = adaptationLen == 0 ? TS_PACKET_SIZE - 4 - remaining : adaptationLen + room - remaining;
			// Every packet here carries payload, so every packet advances the PID's counter.
			int counter = nextCounter(pid);
			int index = 4;
			if (adaptationLen > 0)
			{
				packet[3] = (byte)(0x30 | counter);
				packet[index++] = (byte)(adaptationLen - 1);
				// With exactly 183 bytes left, the field is a single length byte of 0 and has no
				// flags byte.
				if (adaptationLen > 1)
				{
					packet[index++] = (byte)((first && randomAccess ? 0x40 : 0) | (withPCR ? 0x10 : 0));
					if (withPCR)
					{
						// The 33-bit PCR base spans 4 bytes and the top bit of the fifth, followed
						// by 6 reserved bits set to 1 and a 9-bit extension of 0.
						packet[index++] = (byte)(pcr >>> 25);
						packet[index++] = (byte)(pcr >>> 17);
						packet[index++] = (byte)(pcr >>> 9);
						packet[index++] = (byte)(pcr >>> 1);
						packet[index++] = (byte)(((pcr & 1) << 7) | 0x7e);
						packet[index++] = 0;
					}
					while (index < 4 + adaptationLen)
						packet[index++] = (byte)0xff;
				}
			}
			else
				packet[3] = (byte)(0x10 | counter);
			// The payload fills the rest of the packet; the adaptation sizing above makes that
			// exactly what remains on the last packet.
			int len = TS_PACKET_SIZE - index;
			System.arraycopy(data, pos, packet, index, len);
			pos += len;
			out.write(packet, 0, TS_PACKET_SIZE);
			first = false;
		}
		return out.toByteArray();
	}

	/** The sample encryptor (SAMPLE-AES) the H.264 slices and AAC frames are encrypted with from here on; null for none. */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	/**
	 * A new PID only affects headers built after it is set; getTSHeader also takes the PCR PID
	 * from these values.
	 */
	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return cupertinoAlwaysSendZeroPacketLen;
	}

	public void setCupertinoAlwaysSendZeroPacketLen(boolean cupertinoAlwaysSendZeroPacketLen)
	{
		this.cupertinoAlwaysSendZeroPacketLen = cupertinoAlwaysSendZeroPacketLen;
	}
}
