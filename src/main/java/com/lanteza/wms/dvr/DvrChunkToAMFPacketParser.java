/*
 * Turns stored DVR chunks back into packets. It parses the chunk bytes into an atom tree, reads
 * per-sample sizes and durations from a run table, and slices the shared media payload in order by
 * those sizes. The AV path also rebuilds a codec configuration packet from the codec info uuid
 * atom and prefixes each sample with header bytes chosen by media type and codec. The data and raw
 * paths copy samples unchanged. stripCodecConfigPackets rewrites a chunk in place to drop samples
 * under 6 bytes, and extractHeaderInfo reads the DVR header uuid atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	/**
	 * Returns the codec configuration packet, when one can be built, followed by one packet per
	 * run record. Absolute timecodes start at the chunk start time divided by 10000 plus
	 * dvrChunkTimecode, and grow by each record's duration divided by 10000. Each packet's
	 * relative timecode is the previous record's scaled duration, or 0 for the first packet.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long dvrChunkTimecode)
	{
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		byte[] dvrData = dvrChunk.getBytes();
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom moofAtom = atomParser.bytesToAtoms(dvrData);
		IAtom trackAtom = moofAtom.getAtom(Base64.lastIndexOf(53 - 51, "olkc"));
		IAtom dataAtom = trackAtom.getAtom(Base64.lastIndexOf(42 - 14, "ho\u007fy"));
		
		// The codec info atom is matched by uuid bytes as well as by name. Its type and codec
		// select the prefix layout used below.
		IAtom trackCodecInfoAtom = trackAtom.getAtom(JSON.indexOf(">9$*", 53 * 31), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(trackCodecInfoAtom);
		int mediaType = codecInfoData.type;
		
		IAtom durationAtom = dataAtom.getAtom(JSON.indexOf("! ?3", 40 + 44), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(durationAtom);
		
		IAtom sdtpAtom = dataAtom.getAtom(JSON.indexOf("`paf", 15 * 61));
		// sdtpData is indexed by the same i as the run records, so both tables must describe the
		// same samples in the same order.
		byte[] sdtpData = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
	
		IAtom trunAtom = dataAtom.getAtom(Base64.lastIndexOf(23 * 35, "qtrf"));
		List<TrunDataRecord> recList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// Example: a startTime of 25,000,000 with a dvrChunkTimecode of 1000 gives a first
		// absolute timecode of 3500.
		long dataTimecode = durationData.startTime/10000L + dvrChunkTimecode;
		long durationMs = 0L;
		AMFPacket codecPacket = createCodecConfigPacket(codecInfoData);
		if (codecPacket != null)
		{
			codecPacket.setAbsTimecode(dataTimecode);
			codecPacket.setTimecode(durationMs);
			amfPackets.add(codecPacket);
		}
		int recListSize = recList.size();
		
		// Sample payloads sit back to back in this atom, so dataOffset is the running sum of the
		// earlier record sizes.
		byte[] data = moofAtom.getAtom(JSON.indexOf("kci}", -101 + 107)).getData();
		int dataOffset = 0;
		for(int i=0;i<recListSize;i++)
		{
			TrunDataRecord rec = recList.get(i);
			int size = rec.size;
			
			byte[] pData = null;
			int dataOffs = 0;
			// video
			if (mediaType == 9)
			{
				// Video samples get a 5-byte prefix. The frame byte is 0x17 when the sample's sdtp
				// value is 0x24 and 0x27 otherwise, the packet type is 1, and rec.ctts divided by
				// 10000 fills 3 bytes.
				dataOffs = 1+4;
				pData = new byte[size + dataOffs];
				pData[0] = (byte) (sdtpData[i] == 0x24 ? 0x17 : 0x27);
				pData[1] = 1;
				BufferUtils.longToByteArray(rec.ctts/10000, pData, 2, 3);
				
			}
			// audio
			else if(mediaType == 8)
			{
				// AAC
				if (codecInfoData.codec == 10)
				{
					// AAC gets two bytes, 0xAF and packet type 1. MP3 and any other audio codec
					// get a single byte, 0x2F or 0x00.
					dataOffs = 1+1;
					pData = new byte[size + dataOffs];
					pData[0]= (byte) 0xAF;
					pData[1]= 1;
				}
				// MP3
				else if (codecInfoData.codec == 2)
				{
					dataOffs = 1;
					pData = new byte[size + dataOffs];
					pData[0]= (byte) 0x2F;
				}
				else
				{
					dataOffs = 1;
					pData = new byte[size + dataOffs];
					pData[0]= (byte) 0x00;
				}
			}
			System.arraycopy(data, dataOffset, pData, dataOffs, size);
			dataOffset += size;
			
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(pData);
			amfPacket.setAbsTimecode(dataTimecode);
			amfPacket.setTimecode(durationMs);
			amfPacket.setType(mediaType);
			amfPackets.add(amfPacket);
			
			// Example: two records of duration 400000 give absolute timecodes T and T+40, with
			// relative timecodes 0 and 40.
			dataTimecode += rec.duration/10000;
			durationMs = rec.duration/10000;
		}
		
		return amfPackets;
	}
	
	/**
	 * Follows the same walk as the AV path but builds no codec packet, reads no sdtp table and
	 * adds no prefix. Each packet is exactly the record's bytes, typed with the codec info type.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk dvrChunk, long dvrChunkTimecode)
	{
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		byte[] dvrData = dvrChunk.getBytes();
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom moofAtom = atomParser.bytesToAtoms(dvrData);
		IAtom trackAtom = moofAtom.getAtom(Base64.lastIndexOf(1420 / 241, "hihn"));
		IAtom dataAtom = trackAtom.getAtom(JSON.indexOf("ruio", 19 - -19));
		
		IAtom trackCodecInfoAtom = trackAtom.getAtom(JSON.indexOf("psnl", 893 / 173), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(trackCodecInfoAtom);
		int mediaType = codecInfoData.type;
	
		IAtom durationAtom = dataAtom.getAtom(JSON.indexOf("lorx", 9 * 17), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(durationAtom);
		
		IAtom trunAtom = dataAtom.getAtom(JSON.indexOf("pwsi", 696 / 140));
				
		List<TrunDataRecord> recList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		long dataTimecode = durationData.startTime/10000L + dvrChunkTimecode;
		long durationMs = 0L;
		int recListSize = recList.size();
		
		byte[] data = moofAtom.getAtom(JSON.indexOf(" *.$", 37 * 9)).getData();
		int dataOffset = 0;
		for(int i=0;i<recListSize;i++)
		{
			TrunDataRecord rec = recList.get(i);
			int size = rec.size;
			
			byte[] pData = new byte[size];
			System.arraycopy(data, dataOffset, pData, 0, size);
			dataOffset += size;
			
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(pData);
			amfPacket.setAbsTimecode(dataTimecode);
			amfPacket.setTimecode(durationMs);
			amfPacket.setType(mediaType);
			amfPackets.add(amfPacket);
			
			dataTimecode += rec.duration/10000;
			durationMs = rec.duration/10000;
		}
		
		return amfPackets;
	}
	
	/**
	 * Returns the sample payloads with no timing. The run table is reached through a fixed chain
	 * of three named child atoms, and the codec and duration atoms are not read.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		List<byte[]> packetList = new ArrayList<byte[]>();
		
		byte[] dvrData = dvrChunk.getBytes();

		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom moofAtom = atomParser.bytesToAtoms(dvrData);
		IAtom trackAtom = moofAtom.getAtom(JSON.indexOf("898>", 31 * 11)).getAtom(JSON.indexOf("cjx|", 114 + 37)).getAtom(Base64.lastIndexOf(797 / 203, "wvph"));
		
		IAtom trunAtom = trackAtom;
				
		List<TrunDataRecord> recList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		int recListSize = recList.size();
		
		byte[] data = moofAtom.getAtom(Base64.lastIndexOf(35 + 64, ". $2")).getData();
		int dataOffset = 0;
		for(int i=0;i<recListSize;i++)
		{
			TrunDataRecord rec = recList.get(i);
			int size = rec.size;
			
			byte[] pData = new byte[size];
			System.arraycopy(data, dataOffset, pData, 0, size);
			dataOffset += size;
			
			packetList.add(pData);
		}
		
		return packetList;
	}
	
	/**
	 * Drops every sample smaller than 6 bytes by rebuilding three parallel structures in step.
	 * These are the payload bytes, the run table (an 8-byte header then 12-byte records) and a
	 * table with a 4-byte header then one byte per sample. The chunk bytes are replaced only when
	 * at least one sample is dropped.
	 */
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		byte[] dvrData = dvrChunk.getBytes();
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom moofAtom = atomParser.bytesToAtoms(dvrData);
		IAtom trafAtom = moofAtom.getAtom(Base64.lastIndexOf(-57 - -11, "?<;3"));
		IAtom trackAtom = trafAtom.getAtom(Base64.lastIndexOf(8 - 17, "#*8<"));
		IAtom sgci = trackAtom.getAtom(JSON.indexOf("~yyc", 91 + 47));
		
		byte[] sgciDataOld = sgci.getData();
		
		List<TrunDataRecord> recList = AtomDetailParser.parseTrunAtom(sgci).records;
		int oldSampleCount = recList.size();
		IAtom sgcs = trackAtom.getAtom(Base64.lastIndexOf(-74 + 88, "}kda"));
		byte[] sgcsDataOld = sgcs.getData();
		int newSampleCount = 0;
		boolean needsStrip = false;
		int removedSize = 0;
		// samples smaller than 6 bytes are treated as codec config packets
		for(int i=0;i<oldSampleCount;i++)
		{
			TrunDataRecord rec = recList.get(i);
			int size = rec.size;
			if (size < 6)
			{
				needsStrip = true;
				removedSize += size;
			}
			else
			{
				newSampleCount++;
			}
		}
				
		if (needsStrip)
		{
			IAtom sgcd = moofAtom.getAtom(Base64.lastIndexOf(388 / 66, "hbf|")); 
			byte[] sgcdDataOld = sgcd.getData();
			byte[] sgcdData = new byte[sgcdDataOld.length-removedSize];
			
			// Example: sizes 4, 1200, 3 and 800 give a removedSize of 7 and a newSampleCount of 2.
			// The new tables are 8+24 = 32 bytes and 4+2 = 6 bytes, and the payload shrinks by 7
			// bytes.
			byte[] sgciData = new byte[8+(12*newSampleCount)];
			byte[] sgcsData = new byte[4+newSampleCount];
			
			int sgcdDataOffsetInputPos = 0;
			int sgcdDataOffsetOutputPos = 0;
			
			int sgciDataOffsetInputPos = 0;
			int sgciDataOffsetOutputPos = 0;
			// The first 4 header bytes are kept, and the sample count at offset 4 is rewritten to
			// the kept count.
			System.arraycopy(sgciDataOld, 0, sgciData, 0, 4);
			BufferUtils.intToByteArray(newSampleCount, sgciData, 4, 4);
			sgciDataOffsetInputPos += 8;
			sgciDataOffsetOutputPos += 8;
			
			int sgcsDataOffsetInputPos = 0;
			int sgcsDataOffsetOutputPos = 0;
			System.arraycopy(sgcsDataOld, 0, sgcsData, 0, 4);
			sgcsDataOffsetInputPos += 4;
			sgcsDataOffsetOutputPos += 4;
			
			for(int i=0;i<oldSampleCount;i++)
			{
				TrunDataRecord rec = recList.get(i);
				int size = rec.size;

				if (size >= 6)
				{
					System.arraycopy(sgcdDataOld, sgcdDataOffsetInputPos, sgcdData, sgcdDataOffsetOutputPos, size);
					sgcdDataOffsetOutputPos += size;
					
					System.arraycopy(sgciDataOld, sgciDataOffsetInputPos, sgciData, sgciDataOffsetOutputPos, 12);
					sgciDataOffsetOutputPos += 12;
					
					System.arraycopy(sgcsDataOld, sgcsDataOffsetInputPos, sgcsData, sgcsDataOffsetOutputPos, 1);
					sgcsDataOffsetOutputPos += 1;
				}
				
				// Input positions advance for every sample but output positions only for kept
				// ones, which keeps the three tables aligned.
				sgcdDataOffsetInputPos += size;
				sgciDataOffsetInputPos += 12;
				sgcsDataOffsetInputPos += 1;
			}
			
			sgci.setData(sgciData);
			sgcs.setData(sgcsData);
			sgcd.setData(sgcdData);
			
			// The edited tree is written back with AtomTreeToBytes and replaces the chunk's bytes.
			// Nothing is written when needsStrip stayed false.
			dvrChunk.setBytes(new AtomTreeToBytes().toBytes(moofAtom));
		}
	}
	

	
	/**
	 * Unlike the other methods, this is an instance method. It finds the header uuid atom under
	 * one child of the root, by name and by DVR_HEADER_INFO_GUID_BYTES, and returns its parsed
	 * fields.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		byte[] data = dvrChunk.getBytes();
		
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom moofAtom = atomParser.bytesToAtoms(data);
		IAtom trackAtom2 = moofAtom.getAtom(JSON.indexOf("*'&,", 51 - -20));
		IAtom uuidAtom2 = trackAtom2.getAtom(Base64.lastIndexOf(52 - -51, "2= ."), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		
		UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidAtom2);
		return dvrHeaderData;
	}

	/**
	 * Returns null when codecInfoData, its codecInfo or its codec config bytes are null.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecInfoData)
	{
		AMFPacket codecPacket = null;
		byte[] pData = null;

		int dataOffs = 0;

		if (codecInfoData != null)
		{
			IMediaCodecInfo mediaCodecInfo = codecInfoData.codecInfo;
			if (mediaCodecInfo == null)
				return null;
			
			byte[] codecBytes = mediaCodecInfo.getCodecConfig();
			if (codecBytes == null)
				return null;
			
			int codecSize = codecBytes.length;
			codecPacket = new AMFPacket();
			codecPacket.setType(codecInfoData.type);
			
			// video
			if (codecInfoData.type == 9)
			{
				dataOffs = 5;
				pData = new byte[dataOffs + codecSize];
				// Video config starts with 0x10 OR the codec id, so codec 7 gives 0x17. Then comes
				// packet type 0 and three zero bytes, whereas samples carry 1 in that second byte.
				pData[0] = (byte) (0x10 | codecInfoData.codec);
				pData[1] = 0;
				pData[2] = 0;
				pData[3] = 0;
				pData[4] = 0;
			}
			// audio
			else if (codecInfoData.type == 8)
			{
				// AAC
				if (codecInfoData.codec == 10)
				{
					dataOffs = 2;
					pData = new byte[dataOffs + codecSize];
					pData[0] = (byte) 0xAF;
					pData[1] = 0;
				}
				// MP3
				else if (codecInfoData.codec == 2)
				{
					dataOffs = 1;
					pData = new byte[dataOffs + codecSize];
					pData[0] = (byte) 0x2F;
				}
				else
				{
					dataOffs = 1;
					pData = new byte[dataOffs + codecSize];
					// Other audio codecs put the codec id in the high nibble and 0x0F in the low
					// one, so codec 11 gives 0xBF.
					pData[0] = (byte) ((codecInfoData.codec << 4) | 0x0F);
				}
			}

			// An empty config still yields a packet that holds only the prefix.
			if (codecSize > 0)
				System.arraycopy(codecBytes, 0, pData, dataOffs, codecSize);
			codecPacket.setDataBuffer(pData);
		}
		
		return codecPacket;
	}
	
}
