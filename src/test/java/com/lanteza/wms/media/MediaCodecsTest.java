/*
 * Checks the codec helpers on small, hand-built inputs: config boxes, frame and picture headers,
 * SEI injection, transport stream tables and MPEG-2 picture splitting. Each test decodes bytes
 * into frame or config values, builds bytes from values and compares them, or round-trips a value
 * through both directions. The tests share no state.
 */
package com.lanteza.wms.media;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MediaCodecsTest
{
	// avcC of a High profile level 4.0 SPS: 1440x1088 coded, cropped to 1440x1080, SAR 4:3, 25 fps (with emulation prevention bytes)
	private static final String AVCC = "01640028ffe1001867640028acca50168089f970e1000003000100000300328401000468ee3c80";

	@Test
	public void h264ConfigGivesFrameSizeAspectAndRate()
	{
		byte[] avcc = BufferUtils.decodeHexString(AVCC);
		// decodeAVCC reads the parameter set that follows the avcC header, starting at offset 0.
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc, 0);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(1440, info.width);
		assertEquals(1080, info.height);
		// The display width is the cropped width scaled by the SAR: 1440 * 4 / 3 = 1920.
		assertEquals(1920, info.displayWidth);
		assertEquals(25.0, info.frameRate, 0.001);
		assertEquals(4, info.getNALUnitLen());

		// breakApartAVCC keeps the raw parameter sets, so the profile-level-id and sprop string
		// can be built from them.
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertEquals("640028", parts.getProfileLevelIdStr());
		assertEquals(1, parts.ppss.size());
		assertTrue(parts.getSpropParameterSetsStr().endsWith(",aO48gA=="));
		// The declared SPS length of 30 has only one byte behind it, so decoding fails with null
		// instead of reading past the end.
		assertNull(H264Utils.decodeAVCC(new byte[] {1, 0x64, 0, 0x28, (byte)0xff, (byte)0xe1, 0, 30, 0x67}, 0));
	}

	@Test
	public void h263PictureHeadersGiveFrameSizeTypeAndQuantizer()
	{
		// QCIF intra picture, quantizer 10 (the payload starts after the two zero bytes of the start code)
		H263Frame frame = H263Utils.decodeH263Header(BufferUtils.decodeHexString("8002080a00"), 0, 5);
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(1, frame.frameType);
		assertEquals(10, frame.qscale);

		// extended type: custom 320x240 with square pixels, standard clock of 30000/1001 Hz
		frame = H263Utils.decodeH263Header(BufferUtils.decodeHexString("80021ce001001093e3c500"), 0, 11);
		assertEquals(320, frame.width);
		assertEquals(240, frame.height);
		assertEquals(1, frame.aspect_ratio_num);
		assertEquals(1, frame.aspect_ratio_den);
		assertEquals(30000.0 / 1001, (double)frame.time_base_den / frame.time_base_num, 0.001);
		assertEquals(10, frame.qscale);
	}

	@Test
	public void h265ConfigGivesTheVUIFrameRate()
	{
		// hvcC with one SPS: 640x480, VUI timing of 1 unit per tick at a time scale of 30
		byte[] hvcc = BufferUtils.decodeHexString("0101600000000000000000005df000fcfdf8f800000f0121000100284201010160000003000003000003000003005da0050201e16595e4930880400000030040000007a0");
		// The hvcC is decoded twice, once for each value, so the two asserts do not share a
		// decoded object.
		assertEquals(640, H265Utils.decodeHVCC(hvcc).getFrameWidth());
		// The frame rate is time scale / units per tick, so 30 / 1 = 30.
		assertEquals(30.0, H265Utils.decodeHVCC(hvcc).getFrameRate(), 0.001);
	}

	@Test
	public void seiCaptionMessageIsInjectedIntoAFrameAndReadBack()
	{
		// a key frame: one IDR slice NAL unit with a 4 byte length
		byte[] frame = {0, 0, 0, 4, 0x65, (byte)0x88, 0, 0};
		// Payload type 4 is the registered user data SEI that carries the caption bytes.
		byte[] payload = {(byte)0xb5, 0, 0x31, 'G', 'A', '9', '4', 3, (byte)0xc1, (byte)0xff, (byte)0xfc, (byte)0x94, 0x20, (byte)0xff};
		H264SEIMessages messages = new H264SEIMessages();
		messages.addMessage(new H264SEIMessage(4, payload, 0, payload.length));
		// The SEI NAL unit is written with the same 4-byte length prefix as the frame, so the
		// reader and getSEINALUnits must be given 4 too.
		byte[] withSEI = messages.injectSEIMessages(frame, 0, frame.length, 4).toByteArray();

		H264SEIMessages read = H264SEIMessages.extractSEIMessages(withSEI, 0, withSEI.length, 4);
		assertEquals(1, read.getMessageCount());
		assertEquals(4, read.getMessage(0).getPayloadType());
		assertArrayEquals(payload, read.getMessage(0).getPayload());
		// Adding the SEI unit in front must not hide the IDR slice from frame-type detection,
		// which reports 1 for a key frame.
		assertEquals(1, H264Utils.extractFrameType(withSEI, 0, withSEI.length, 4));
		List<Object> seiUnits = new ArrayList<Object>();
		H264Utils.getSEINALUnits(withSEI, 0, withSEI.length, seiUnits, 4);
		assertEquals(1, seiUnits.size());

		// a non-reference slice is a disposable frame; a size past the end does not parse
		assertEquals(3, H264Utils.extractFrameType(new byte[] {0, 0, 0, 2, 0x01, 0x00}, 0, 6, 4));
		assertNull(H264SEIMessages.extractSEIMessages(new byte[] {0, 0, 0, 9, 0x06}, 0, 5, 4));
	}

	@Test
	public void mp3FrameHeadersGiveBitrateRateAndSize()
	{
		MP3HeaderData header = new MP3HeaderData();
		byte[] mpeg1 = {(byte)0xff, (byte)0xfb, (byte)0x90, 0x64};
		int value = MP3BufferedDecoder.syncHeader((byte)0, mpeg1, header);
		MP3BufferedDecoder.decodeHeader(value, 0, header);
		// The frame size follows 144 * bitrate / rate, so 144 * 128000 / 44100 = 417.96, which
		// truncates to 417.
		assertEquals(128000, header.bitrate_instant());
		assertEquals(44100, MP3BufferedDecoder.frequency(header));
		assertEquals(1152, MP3BufferedDecoder.samples_per_frame(header));
		// calculateFrameSize leaves out the 4 header bytes, which is why 4 is taken off the
		// whole-frame size.
		assertEquals(417 - 4, MP3BufferedDecoder.calculateFrameSize(header));

		byte[] mpeg2 = {(byte)0xff, (byte)0xf3, (byte)0x86, (byte)0xc4};
		MP3BufferedDecoder.decodeHeader(MP3BufferedDecoder.syncHeader((byte)0, mpeg2, header), 0, header);
		assertEquals(24000, MP3BufferedDecoder.frequency(header));
		assertEquals(576, MP3BufferedDecoder.samples_per_frame(header));
		assertEquals(193 - 4, MP3BufferedDecoder.calculateFrameSize(header));
		// syncHeader returns 0 for a header the decoder rejects.
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[] {(byte)0xff, (byte)0xfb, (byte)0xf0, 0}, header));

		// the WAVEFORMATEX the Smooth Streaming manifest uses: layer 3, mono, 24 kHz
		byte[] wfx = MP3Utils.mp3FrameToWaveFormatEX(mpeg2);
		// 0x55 is the MPEG layer 3 format tag, and offset 2 holds the channel count.
		assertEquals(0x55, wfx[0]);
		assertEquals(1, wfx[2]);
		// nSamplesPerSec is stored little-endian at offset 4, so its bytes are reversed for
		// byteArrayToInt.
		assertEquals(24000, BufferUtils.byteArrayToInt(new byte[] {wfx[7], wfx[6], wfx[5], wfx[4]}, 0, 4));
	}

	@Test
	public void aacConfigAndADTSHeaders()
	{
		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[] {0x12, 0x10}, 0);
		assertEquals(2, config.getProfileObjectType());
		assertEquals(44100, config.getSampleRate());
		assertEquals(2, config.getChannels());

		AACFrame frame = new AACFrame();
		// Rate index 3 is read back below as 48000, and channel index 2 as stereo.
		frame.setRateIndex(3);
		frame.setChannelIndex(2);
		frame.setSize(107);
		byte[] adts = new byte[7];
		// frameToDTSBuffer writes the 7-byte ADTS header with no CRC.
		AACUtils.frameToDTSBuffer(frame, adts, 0);
		assertArrayEquals(new byte[] {(byte)0xff, (byte)0xf1, 0x4c, (byte)0x80, 0x0d, 0x7f, (byte)0xfc}, adts);
		AACFrame read = AACUtils.decodeFrame(adts, 0);
		assertEquals(48000, read.getSampleRate());
		assertEquals(107, read.getSize());
		byte[] asc = new byte[2];
		// Re-encoding the frame read from ADTS gives a two-byte AudioSpecificConfig, so the rate
		// and channels survive both conversions.
		AACUtils.encodeAACCodecConfig(read, asc, 0);
		assertArrayEquals(new byte[] {0x11, (byte)0x90}, asc);
		// Changing only the third header byte makes decodeFrame return null.
		assertNull(AACUtils.decodeFrame(new byte[] {(byte)0xff, (byte)0xf1, 0x7c, (byte)0x80, 0, 0, 0}, 0));
	}

	@Test
	public void ac3AndEAC3SyncFramesAndTheirBoxes()
	{
		// AC-3 448 kbit/s 48 kHz 3/2 + LFE
		AC3Frame ac3 = AC3Utils.decodeAC3Frame(new byte[] {0x0b, 0x77, 0, 0, 0x1e, 0x40, (byte)0xe1, 0}, 0, 8);
		// The frame size is 448000 * 1536 samples / 48000 / 8 = 1792 bytes.
		assertEquals(1792, ac3.getFrameSize());
		assertEquals(6, ac3.getChannels());
		assertEquals(0xf801, ac3.channelLayout);
		// getCodecConfig builds the box from the frame, and codecConfigToAC3Frame reads it back,
		// keeping the bitrate and channels.
		AC3Frame fromBox = AC3Utils.codecConfigToAC3Frame(AC3Utils.getCodecConfig(ac3));
		assertFalse(fromBox.isEAC3());
		assertEquals(448, fromBox.getBitrate());
		assertEquals(6, fromBox.getChannels());

		// E-AC-3 48 kHz stereo, 6 blocks, 1536 byte frames
		AC3Frame eac3 = AC3Utils.decodeAC3Frame(new byte[] {0x0b, 0x77, 0x02, (byte)0xff, 0x34, (byte)0x80, 0, 0}, 0, 8);
		assertTrue(eac3.isEAC3());
		assertEquals(1536, eac3.getFrameSize());
		assertEquals(1536, eac3.getSamplesPerFrame());
		// The bitrate comes from the frame size: 1536 bytes * 8 * 48000 / 1536 samples = 384000
		// bit/s.
		assertEquals(384, eac3.getBitrate());
		byte[] dec3 = AC3Utils.getCodecConfig(eac3);
		assertTrue(AC3Utils.isCodecConfigEAC3(dec3));
		assertEquals(2, AC3Utils.codecConfigToAC3Frame(dec3).getChannels());
	}

	@Test
	public void transportStreamTablesCarryAValidCRC()
	{
		byte[] block = new byte[2 * 188];
		TransportStreamUtils.fillPAT(block, 0, 0);
		TransportStreamUtils.fillPMT(block, 188, 0, false, 0x100, 0x101, TransportStreamUtils.videoCodecToStreamType(7), TransportStreamUtils.audioCodecToStreamType(10, 2));
		// The section starts after the 4-byte packet header and the pointer field, at offset 5.
		// Its length is the 12-bit section_length plus the 3 bytes before it, so the span includes
		// the trailing CRC.
		int patLength = ((block[6] & 0x0f) << 8 | (block[7] & 0xff)) + 3;
		// A CRC-32 taken over a section that includes its own correct CRC comes out to 0.
		assertEquals(0, TransportStreamUtils.crc32(block, 5, patLength));
		int pmtLength = ((block[188 + 6] & 0x0f) << 8 | (block[188 + 7] & 0xff)) + 3;
		assertEquals(0, TransportStreamUtils.crc32(block, 188 + 5, pmtLength));
		// The first elementary stream entry starts at offset 17, and each entry is 5 bytes, so the
		// second stream type sits at 22. 0x1b marks H.264 and 0x0f marks ADTS AAC.
		assertEquals(0x1b, block[188 + 17]);
		assertEquals(0x0f, block[188 + 22]);
	}

	@Test
	public void mpeg2PacketIsSplitIntoItsPictures()
	{
		// sequence header (25 fps), I picture, P picture, sequence header, I picture
		String seq = "000001b31400f013ffffe018", picture = "0000010000%02xfff855555555";
		// Each hex piece is 12 bytes, and the four 0x55 bytes after the P picture are padding.
		byte[] b = BufferUtils.decodeHexString(seq + String.format(picture, 0x08) + String.format(picture, 0x10) + "55555555" + seq + String.format(picture, 0x08));
		RTPPacket p = new RTPPacket();
		p.addFragment(new PacketFragment(b, 0, b.length));
		List<RTPPacket> pictures = MPEG2Utils.formatPacket(p, 0);
		assertEquals(3, pictures.size());
		// A sequence header is joined to the picture after it, so the first part is 12 + 12 = 24
		// bytes.
		assertEquals(24, pictures.get(0).getSize());
		// The stray bytes stay with the picture before them, giving 12 + 4 = 16 bytes.
		assertEquals(16, pictures.get(1).getSize());
		assertEquals(2, pictures.get(1).getFrameType());
		// Byte 3 is the picture start code's last byte, so the part begins at that start code.
		assertEquals(0, pictures.get(1).toArray()[3]);
		assertEquals(24, pictures.get(2).getSize());
		assertEquals(1, pictures.get(2).getFrameType());
	}
}
