/*
 * Builds the DVR-specific parts of a fragmented MP4 chunk. getFragmentSize adds room for two uuid
 * atoms and their variable payloads to the base writer's fragment size. The two write methods lay
 * those atoms into a caller-supplied byte array. Each one opens an atom with startAtom, copies a
 * fixed uuid, writes fixed-width fields at a running position, closes the atom with stopAtom and
 * returns the position after its last byte, so calls can be chained on one buffer.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String CODEC_INFO_GUID = "1704AB2824B511E0800D4032DFD72085";
	/**
	 * Both byte constants are built at class load by decoding a hex string.
	 * DvrChunkToAMFPacketParser matches CODEC_INFO_GUID_BYTES, together with an atom name, to find
	 * the codec info atom.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(JSON.indexOf("417<HH94?:M% #V$-&'\\-*(.YX[732;1", 837 / 149));

	public static final String DVR_HEADER_INFO_GUID = "19708513EA2E42EFBEEB7341E65E7BDC";
	/**
	 * DvrChunkToAMFPacketParser.extractHeaderInfo matches these bytes to find the header uuid
	 * atom.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf(46 - 44, "3:35>29:OJ>H:=UWPVQW!$,(_-)X)]DB"));

	/**
	 * Adds fixed amounts of 68, 4 and 36 bytes to the base fragment size, plus the serialized
	 * sizes of the encryption info and the codec info when they are present. A holder with neither
	 * adds 108 bytes.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia mediaTrack, DvrPacketHolder dvrPacketHolder, boolean isFlex)
	{
		int chunkSize = MP4FragmentWriter.getFragmentSize(mediaTrack,isFlex);
		//uuid
		chunkSize += 68;
		chunkSize += 4;
		
		DvrEncryptionInfoHolder encryptionInfoHolder = dvrPacketHolder.getEncryptions();
		if (encryptionInfoHolder!=null)
			chunkSize += encryptionInfoHolder.getSerializeSize();
		
		chunkSize += 36;
		
		IMediaCodecInfo mediaCodecInfo = dvrPacketHolder.getCodecInfo();
		if (mediaCodecInfo!=null)
			chunkSize += mediaCodecInfo.getSerializeSize();

		return chunkSize;
	}

	public static int writeAtomUUIDDvrChunkHeader(byte[] buffer, int pos, MP4FragmentWriterContext ctx, DvrPacketHolder dvrPacketHolder, long dvrSessionId, int tsSegmentIndex, int tsSegmentNumber)
	{
		int startPos = startAtom(buffer, pos, ctx);
		byte[] uuidBytes = BufferUtils.decodeHexString(Base64.lastIndexOf(63 * 41, "&!.*#),-ZA3G76@@EMLH<?9?J&$W$VQU"));
		System.arraycopy(uuidBytes, 0, buffer, startPos, uuidBytes.length);
		pos = startPos + uuidBytes.length;
		// Version byte 3. After the uuid, the fixed fields take 1+3+8+8+8+8+4+4+4 = 48 bytes
		// before any encryption info.
		buffer[pos] = 3;
		pos += 1;
		//flags
		BufferUtils.intToByteArray(0, buffer, pos, 3);
		pos += 3;
		//dvr_session_id
		BufferUtils.longToByteArray(dvrSessionId, buffer, pos, 8);
		pos += 8;
		//start_utc_timecode
		BufferUtils.longToByteArray(dvrPacketHolder.getUtcTimecode(), buffer, pos, 8);
		pos += 8;
		//start_timecode 	
		BufferUtils.longToByteArray(dvrPacketHolder.getPacketTimecode(), buffer, pos, 8);
		pos += 8;
		//start_timecode_90khz
		BufferUtils.longToByteArray(dvrPacketHolder.getPacketTimecode90(), buffer, pos, 8);
		pos += 8;
		//dvr_chunk_index
		BufferUtils.intToByteArray(tsSegmentIndex, buffer, pos, 4);
		pos += 4;
		//last_dvr_chunk
		BufferUtils.intToByteArray(tsSegmentNumber, buffer, pos, 4);
		pos += 4;
		//encryption_info_length
		int encLen = 0;
		
		byte[] encryptionInfoBytes = null;
		DvrEncryptionInfoHolder encryptionInfoHolder = dvrPacketHolder.getEncryptions();
		// Encryption info is serialized only when the holder exists and is not empty. Otherwise
		// the length field is written as 0 and no payload follows it.
		if (encryptionInfoHolder!=null && !encryptionInfoHolder.isEmpty())
		{
			encryptionInfoBytes = encryptionInfoHolder.serialize();
			encLen = encryptionInfoBytes.length;
		}
	
		BufferUtils.intToByteArray(encLen, buffer, pos, 4);
		pos += 4;
		
		if (encLen > 0)
		{
			//encryption_info
			System.arraycopy(encryptionInfoBytes, 0, buffer, pos, encLen);
			pos += encLen;
		}
		// stopAtom is called after the last field, so the atom spans everything written since
		// startPos. The returned pos is where the next write can begin.
		stopAtom(buffer, pos, ctx, Base64.lastIndexOf(758 / 214, "vqlb"), startPos);
		return pos;
	}
	
	public static int writeAtomUUIDCodecInfo(byte[] buffer, int pos, MP4FragmentWriterContext ctx, IMediaCodecInfo mediaCodecInfo, int trackId, int codecType)
	{
		int startPos = startAtom(buffer, pos, ctx);
		byte[] uuidBytes = BufferUtils.decodeHexString(Base64.lastIndexOf(798 / 139, "417<HH94?:M% #V$-&'\\-*(.YX[732;1"));
		System.arraycopy(uuidBytes, 0, buffer, startPos, uuidBytes.length);
		pos = startPos + uuidBytes.length;
		// Version byte 1, followed by 12 bytes of fixed fields (1+3+2+4+2): flags, a 2-byte
		// trackId, a 4-byte codecType and a 2-byte size.
		buffer[pos] = 1;
		pos += 1;
		//flags
		BufferUtils.intToByteArray(0, buffer, pos, 3);
		pos += 3;
		
		BufferUtils.intToByteArray(trackId, buffer, pos, 2);
		pos += 2;
		
		BufferUtils.intToByteArray(codecType, buffer, pos, 4);
		pos += 4;
		
		int codecInfoSize = 0;
		if (mediaCodecInfo!=null)
			codecInfoSize = mediaCodecInfo.getSerializeSize();
		
		BufferUtils.intToByteArray(codecInfoSize, buffer, pos, 2);
		pos += 2;
		
		// serialize returns the position after the codec info, so pos moves past whatever it
		// wrote. With no codec info the size field is 0 and the atom ends right after it.
		if (codecInfoSize > 0 && mediaCodecInfo!=null)
			pos = mediaCodecInfo.serialize(buffer, pos);
		
		stopAtom(buffer, pos, ctx, JSON.indexOf("a`\u007fs", -13 - -33), startPos);
		return pos;
	}

}
