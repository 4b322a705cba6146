/*
 * Parses MPEG-1/MPEG-2 video bytes by scanning for 00 00 01 start codes. decodeConfigBytes reads
 * picture size, aspect, frame rate and profile/level from a sequence header and its extension.
 * extractCodecBytes keeps only the sequence header and the extension right after it, as a
 * codec-config blob. The formatPacket overloads tag RTPPacket payloads with a frame type, and the
 * list version also splits them per picture and sets timing. Both, and debugPacket, map
 * picture_coding_type 1 (I) to 1, 3 or 4 (B, D) to 3, and anything else to 2.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/**
	 * Rows are read as {numerator, denominator} by aspect_ratio_info; decodeConfigBytes reads a
	 * row only when the index is below the table length.
	 */
	public static final int[][] ff_mpeg2_aspect = new int[][]
	{
	};

	public static final double[] ff_mpeg1_aspect = new double[]
	{
			0.0, 
			1.0, 
			0.6735, 
			0.7031, 
			0.7615, 
			0.8055, 
			0.8437, 
			0.8935, 
			0.9157, 
			0.9815, 
			1.0255, 
			1.0695, 
			1.0950, 
			1.1575, 
			1.2015 
	};

	// frame rates as {numerator, denominator}, indexed by frame_rate_code
	public static final  int[][] ff_frame_rate_tab = new int[][]
	{
	};

	public static MPEG2CodecConfigInfo 
		decodeConfigBytes(byte[] b, int offset, int len)
	{
		MPEG2CodecConfigInfo mpeg2CodecInfo = new MPEG2CodecConfigInfo();

		// Stopping five bytes short keeps the four-byte start code test inside the buffer. The
		// scan does not stop at the first header, so a later sequence header overwrites the fields
		// set by an earlier one.
		int len2 = len-5;
		for(int i=0;i<len2;i++)
		{
				// sequence header start code
				if (b[i+offset+0]==0 && b[i+offset+1]==0 && b[i+offset+2]==1 
						&& b[i+offset+3]==(byte)0xB3)
				{
					int l = len-(i+4);
					if (l <= 0)
						break;

					// Copies everything after the 00 00 01 B3 code so that the BitReader starts at
					// horizontal_size_value.
					byte[] headerBytes = new byte[l];
					System.arraycopy(b, i+offset+4, headerBytes, 0, headerBytes.length);


					BitReader bitReader = new BitReader(headerBytes);

					mpeg2CodecInfo.frameWidth = bitReader.getInt(12);
					mpeg2CodecInfo.frameHeight = bitReader.getInt(12);

					mpeg2CodecInfo.aspect_ratio_info = bitReader.getInt(4);
					if (mpeg2CodecInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
					{
						mpeg2CodecInfo.aspect_num = ff_mpeg2_aspect[mpeg2CodecInfo.aspect_ratio_info][0];
						mpeg2CodecInfo.aspect_den = ff_mpeg2_aspect[mpeg2CodecInfo.aspect_ratio_info][1];
					}
					mpeg2CodecInfo.frame_rate_index = bitReader.getInt(4);
					if (mpeg2CodecInfo.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[mpeg2CodecInfo.frame_rate_index][1] > 0)
						mpeg2CodecInfo.frameRate = (double)ff_frame_rate_tab[mpeg2CodecInfo.frame_rate_index][0]/(double)ff_frame_rate_tab[mpeg2CodecInfo.frame_rate_index][1];

					// Under the MPEG-2 standard these are bit_rate_value (18), marker (1),
					// vbv_buffer_size_value (10) and then constrained_parameters_flag.
					bitReader.skip(29);
					bitReader.skip(1);

					// Each load-matrix flag that is set is followed by 64 eight-bit coefficients,
					// which must be skipped to reach the next start code.
					int intra_quant_matrix = bitReader.getInt(1);
					if (intra_quant_matrix > 0)
						bitReader.skip(8 * 64);
					int nonintra_quant_matrix = bitReader.getInt(1);
					if (nonintra_quant_matrix > 0)
						bitReader.skip(8 * 64);
					// With no bits left after the matrices, there is no room for an extension and
					// the whole scan ends.
					if (bitReader.remaining() <= 0)
						break;
					// The next start code is read as two 16-bit halves: the zero prefix, which is
					// discarded, then 0x01B5.
					bitReader.getInt(16);
					int extMark = bitReader.getInt(16);
					// extension start code (0x1B5) followed by sequence extension id 1
					if (extMark == 437 && bitReader.getInt(4) == 1)
					{
						// These reads follow the sequence extension layout: escape bit and 3-bit
						// profile, 4-bit level, progressive_sequence, then chroma_format.
						mpeg2CodecInfo.escx = bitReader.getInt(1);
						mpeg2CodecInfo.profile = bitReader.getInt(3);
						mpeg2CodecInfo.level = bitReader.getInt(4);
						mpeg2CodecInfo.progressive = (bitReader.getInt(1) > 0);
						bitReader.skip(2); // chroma_format
						
						int ext_horizontal_size_value = bitReader.getInt(2);
						if (ext_horizontal_size_value > 0)
							mpeg2CodecInfo.frameWidth	= mpeg2CodecInfo.frameWidth | (ext_horizontal_size_value << 12);
						int ext_vertical_size_value = bitReader.getInt(2);
						if (ext_vertical_size_value > 0)
							mpeg2CodecInfo.frameHeight = mpeg2CodecInfo.frameHeight | (ext_vertical_size_value << 12);
						
						// Skips bit_rate_extension, marker, vbv_buffer_size_extension and
						// low_delay to reach the frame-rate extension fields.
						bitReader.skip(12); 
						bitReader.skip(1); 
						bitReader.skip(8); bitReader.skip(1);
						// Stored plus one, so that an extension of 0/0 gives the ratio 1/1.
						mpeg2CodecInfo.ext_frame_num =bitReader.getInt(2) + 1;
						mpeg2CodecInfo.ext_frame_den =bitReader.getInt(5) + 1;
					}
				}
		}
		mpeg2CodecInfo.displayWidth = mpeg2CodecInfo.frameWidth;
		mpeg2CodecInfo.displayHeight = mpeg2CodecInfo.frameHeight;

		if (mpeg2CodecInfo.aspect_num > 0 && mpeg2CodecInfo.aspect_den > 0)
		{
			// Only the width is scaled, in integer math; for example, height 1080 with aspect 16/9
			// gives display width 1920.
			mpeg2CodecInfo.displayWidth = mpeg2CodecInfo.displayHeight * mpeg2CodecInfo.aspect_num / mpeg2CodecInfo.aspect_den;
		}
		return mpeg2CodecInfo;
	}

	public static byte[] extractCodecBytes(RTPPacket p)
	{
		p.getSize();

		byte[] b = p.toArray();
		if (b == null)
			return null;

		return extractCodecBytes(b);
	}

	/**
	 * Keeps the sequence header (B3) and the one extension (B5) right after it, joined in stream
	 * order. Returns null when no sequence header is found.
	 */
	public static byte[] extractCodecBytes(byte[] b)
	{
		if(b == null)
			return null;
		
		int len = b.length;
		boolean gotInfoPacket = false;
		boolean gotSeqHeader = false;
		int fstart = -1;
		List<PacketFragment> fragmentList = new ArrayList<PacketFragment>();
		int outputLength = 0;
		for (int i = 0; i < (len-5); i++)
		{
			// Start codes 0xB0–0xBF, picture (00), slice 01 and 0xAF each end the unit before
			// them. Other slice codes do not, so slices stay inside the picture unit.
			if (	b[i+0] == 0x00 && b[i+1] == 0x00 && b[i+2] == 0x01
				&&	((b[i+3] & 0xf0) == 0xb0 || b[i+3] == 0x00 || b[i+3] == 0x01 || b[i+3]==(byte)0xaf )
				)
			{
				if (fstart >= 0)
				{
					if (b[fstart+0] == 0x00 && b[fstart+1] == 0x00 && b[fstart+2] == 0x01
							&& (b[fstart+3] == (byte)0xb3 || b[fstart+3] == (byte)0xb5))
					{
						if (b[fstart+3] == (byte)0xb3)
							gotSeqHeader = true;
	
						// A B5 unit is kept only when the unit just before it was a B3.
						// gotInfoPacket then turns false, so for B3 B5 B5 only the first B5 is
						// kept.
						if (gotInfoPacket || b[fstart+3] == (byte)0xb3)
						{
							fragmentList.add(new PacketFragment(b, fstart, i-fstart));
							outputLength += i - fstart;
						}
						
						gotInfoPacket = (b[fstart+3] == (byte)0xb3);
					}
					else
					{
						gotInfoPacket = false;						
					}
				}
				
				fstart = i;
			}
		}
		
		// The last unit has no following start code, so it runs to the end of the buffer.
		if (fstart >= 0)
		{
			if (b[fstart+0] == 0x00 && b[fstart+1] == 0x00 && b[fstart+2] == 0x01
							&& (b[fstart+3] == (byte)0xb3 || b[fstart+3] == (byte)0xb5))
			{
				if (b[fstart+3] == (byte)0xb3)
					gotSeqHeader = true;

				if (gotInfoPacket || b[fstart+3] == (byte)0xb3)
				{
					fragmentList.add(new PacketFragment(b, fstart, len-fstart));
					outputLength += len - fstart;
				}
			}
		}
		
		if (gotSeqHeader && fragmentList.size() >= 1)
		{
			// outputLength is the sum of the kept fragment lengths, so the copies fill the buffer
			// exactly.
			byte[] outBuffer = new byte[outputLength];
			int pos = 0;
			Iterator<PacketFragment> fragmentIter = fragmentList.iterator();
			while (fragmentIter.hasNext())
			{
				PacketFragment fragment = fragmentIter.next();
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), outBuffer, pos, fragment.getLen());								
				pos += fragment.getLen();
			}
			
			return outBuffer;			
		}
		
		return null;
	}
	
	static long lastTimecode = -1L;
	public static void debugPacket(RTPPacket p)
	{
		int len = p.getSize();

		byte[] b = p.toArray();
		if (b == null)
			return;

		// Keys are 32-bit start code values; each maps to a string that is printed with the offset
		// wherever that value occurs.
		Map<Long,String> hexCodeMap = new HashMap<Long,String>();
		hexCodeMap.put((long)0x000001B7, Base64.lastIndexOf(-50 + 58, ""));
		hexCodeMap.put((long)0x000001B3, Base64.lastIndexOf(5 - 60, ""));
		hexCodeMap.put((long)0x000001B8, JSON.indexOf("", 51 + 43));
		hexCodeMap.put((long)0x00000100, Base64.lastIndexOf(-54 - 23, ""));
		hexCodeMap.put((long)0x00000101, JSON.indexOf("", -19 - -24));
		hexCodeMap.put((long)0x000001AF, JSON.indexOf("", 1041 / 233));
		hexCodeMap.put((long)0x000001B5, Base64.lastIndexOf(-28 - 10, ""));
		hexCodeMap.put((long)0x000001B2, JSON.indexOf("", 104 + 112));
		
		StringBuffer messageStr = new StringBuffer();

		messageStr.append(JSON.indexOf("", 29 * 19)+p.getTimecode()+Base64.lastIndexOf(333 / 73, "")+p.getTimeoffset()+Base64.lastIndexOf(116 + 36, ""));
		
		int frameType = 2;
		
		for(int i=0; i<(len-3); i++)
		{
			// Every byte offset is tested, so overlapping matches are also reported.
			long longPos = BufferUtils.byteArrayToLong(b, i, 4);
			String hexCodeStr = hexCodeMap.get(longPos);
			if (hexCodeStr != null)
				messageStr.append(hexCodeStr + JSON.indexOf("", 21 * 19) + i + "\n");
			
			// picture start code
			if (b[i+0] == 0x00 && b[i+1] == 0x00 && b[i+2] == 0x01 && b[i+3] == 0x00)
			{
				// Inside the picture header, temporal_reference comes first and
				// picture_coding_type follows. The last picture in the packet decides the printed
				// type.
				BitReader bitReader = new BitReader(b, i+4, b.length-(i+4));
				
				// skip temporal_reference (10 bits)
				bitReader.skip(10);
				
				int pictureType = bitReader.getInt(3);
				if (pictureType == 1)
					frameType = 1;
				else if (pictureType == 3 || pictureType == 4)
					frameType = 3;
				
			}
		}
		
		
		messageStr.append(JSON.indexOf("", 9 + 39));
		
		// The final string has a substring from JSON.indexOf replaced by FLVUtils' name for the
		// frame type.
		System.out.println(messageStr.toString().replace(JSON.indexOf("", 49 * 27), FLVUtils.frameTypeToString(frameType)));
	}
	
	// Splits a packet into one packet per picture (both fields of a field-coded picture
	// stay together) and assigns decode timecodes and presentation offsets from the frame rate.
	public static List<RTPPacket> formatPacket(RTPPacket p, long timecodeMillis)
	{
		// When the payload cannot be read as an array, an empty list is returned and p is left
		// unchanged.
		List<RTPPacket> packets = new ArrayList<RTPPacket>();
		
		int len = p.getSize();

		byte[] b = p.toArray();
		if (b == null)
			return packets;

		int frameRateNum = 0;
		int frameRateDen = 0;
		
		int timeoffset = 0;
		
		int frameType = 2;
		int pictureCount = 0;
		int frameStart = 0;
		int seqHeaderPos = -1;

		boolean gotTopField = false;
		boolean gotBottomField = false;
		boolean gotFrame = false;
		
		int startCodeSize = 3;
		
		// A 00 00 01 prefix takes three bytes, so a stride of 3 always lands on one of its bytes,
		// and that byte is 0 or 1. The backward check then moves i onto the first 00.
		for(int i=0; i<(len-3); i+=startCodeSize)
		{
			if ((b[i+0] & 0xff) <= 1)
			{
				boolean foundStartCode = false;
				for(int x=0; x<=2; x++)
					if ( i >= x )
						if (b[i-x+0] == 0x00 && b[i-x+1] == 0x00 && b[i-x+2] == 0x01)
						{
							foundStartCode = true;
							i -= x;
							break;					
						}
				if (!foundStartCode)
					continue;
				
				// sequence header
				if (b[i+0] == 0x00 && b[i+1] == 0x00 && b[i+2] == 0x01 && b[i+3] == (byte)0xb3)
				{
					if (len-i >= 8)
					{
						// Bytes 4–6 hold the two 12-bit sizes; byte 7 holds aspect in its high
						// nibble and frame_rate_code in its low nibble.
						int frameRateCode = (b[i+7] & 0x0f);
						if (frameRateCode < ff_frame_rate_tab.length)
						{
							frameRateNum = ff_frame_rate_tab[frameRateCode][0];
							frameRateDen = ff_frame_rate_tab[frameRateCode][1];
						}
					}
					seqHeaderPos = i;
				}
				
				// extension
				if (b[i+0] == 0x00 && b[i+1] == 0x00 && b[i+2] == 0x01 && b[i+3] == (byte)0xb5)
				{
					byte startCodeID = 0;
					// The extension id is the high nibble of the first byte after the start code:
					// 1 is a sequence extension, 8 a picture coding extension.
					if (len-i >= 5)
						startCodeID = (byte)((b[i+4] >> 4) & 0x0f);
	
					if (startCodeID == 1)
					{
						// sequence extension
						if (len-i >= 6)
						{
							byte escapeBit = (byte)((b[i+4] >> 3) & 0x01);
							byte profile = (byte)(b[i+4] & 0x07);
							byte level = (byte)((b[i+5] >> 4) & 0x0f);
							byte progressiveSequence = (byte)((b[i+5] >> 3) & 0x01);
						}
					}
					else if (startCodeID == 8 && len-i >= 9)
					{
						// picture coding extension
						int bytePos = 4;
						bytePos++;
						bytePos++;
						// Byte 6 ends with the 2-bit picture_structure: 1 is the top field, 2 the
						// bottom field, and anything else counts as a frame.
						byte pictureStructure = (byte)(b[i+bytePos] & 0x03);
						bytePos++;
						bytePos++;
						byte progressiveFrame = (byte)((b[i+bytePos] >> 7) & 0x01);
						if (pictureStructure == 1)
							gotTopField = true;
						else if (pictureStructure == 2)
							gotBottomField = true;
						else
							gotFrame = true;
					}
				}
				
				// picture start
				if (b[i+0] == 0x00 && b[i+1] == 0x00 && b[i+2] == 0x01 && b[i+3] == (byte)0x00)
				{
					int pictureFrameType = 2;
					if (len-i >= 6)
					{
						int pictureCodingType = (b[i+5] >> 3) & 0x07;
						if (pictureCodingType == 1)
							pictureFrameType = 1;
						else if (pictureCodingType == 3 || pictureCodingType == 4)
							pictureFrameType = 3;
					}

					// only one field of a field picture seen so far: wait for the other field
					if (!gotFrame && (!gotTopField || !gotBottomField) && (gotTopField || gotBottomField))
						continue;

					// Picture coding extensions follow their picture header, so these flags
					// describe the previous picture. A skipped second field keeps the first
					// field's frameType, and its bytes stay in the same packet.
					if (++pictureCount > 1)
					{
						RTPPacket framePacket = p.clone();
						// a sequence header after the previous picture starts this picture's packet
						int frameEnd = seqHeaderPos >= 0 ? seqHeaderPos : i;
						framePacket.setFrameType(frameType);
						framePacket.clearFragments();
						framePacket.addFragment(new PacketFragment(b, frameStart, frameEnd-frameStart));
						packets.add(framePacket);
					}

					gotFrame = false;
					gotTopField = false;
					gotBottomField = false;
					frameType = pictureFrameType;
					// Bytes before the first picture, or before its preceding sequence header, go
					// into no packet when more than one picture is found.
					frameStart = seqHeaderPos >= 0 ? seqHeaderPos : i;
					seqHeaderPos = -1;
				}
							
			}
		}
		
		// A single picture keeps p itself with the whole buffer, and its timing is not changed.
		if (pictureCount == 1)
		{
			p.setFrameType(frameType);
			p.clearFragments();
			p.addFragment(new PacketFragment(b, 0, len));
			packets.add(p);
		}
		else if (pictureCount > 1)
		{
			RTPPacket framePacket = p.clone();
			framePacket.setFrameType(frameType);
			framePacket.clearFragments();
			framePacket.addFragment(new PacketFragment(b, frameStart, len-frameStart));
			packets.add(framePacket);

			// 25 fps is the fallback when no sequence header gave a usable frame rate.
			if (frameRateNum <= 0 || frameRateDen <= 0)
			{
				frameRateNum = 25;
				frameRateDen = 1;
			}

			// walk backwards: B frames keep their decode time, reference frames are presented after the B frames that follow them
			int bFrameCount = 0;
			for(int index=packets.size()-1; index>=1; index--)
			{
				RTPPacket packet = packets.get(index);
				int packetFrameType = packet.getFrameType();
				// Packet 0 is never visited and keeps the timing copied from p. At 25/1 each index
				// adds 40 ms.
				long presentationTime = timecodeMillis + index * frameRateDen * 1000 / frameRateNum;
				long decodeTime = presentationTime;
				if (packetFrameType == 3)
					bFrameCount++;
				else
				{
					// For I P B B at 25 fps, index 1 (P) has two B frames after it, so it decodes
					// at t+40 and is presented at t+(1+3)*40 = t+160, an offset of 120.
					presentationTime = timecodeMillis + (index + (bFrameCount > 0 ? bFrameCount + 1 : 0)) * frameRateDen * 1000 / frameRateNum;
					bFrameCount = 0;
				}
				packet.setTimecodeMillis(decodeTime);
				packet.setTimeoffset(presentationTime - decodeTime);
			}
		}

		return packets;
	}
	
	/**
	 * Classifies only the first picture header found and keeps the whole buffer as one fragment.
	 * Returns false only when the payload cannot be read as an array.
	 */
	public static boolean formatPacket(RTPPacket p, byte[] fbody)
	{
		int len = p.getSize();

		byte[] b = p.toArray();
		if (b == null)
			return false;
		
		int frameType = 2;
		for(int i=0; i<(len-5); i++)
		{
			if (b[i+0] == 0x00 && b[i+1] == 0x00 && b[i+2] == 0x01 && b[i+3] == (byte)0x00)
			{
				// The 3-bit picture_coding_type sits in bits 5–3 of the second byte after the
				// start code, right after the 10-bit temporal_reference.
				if ( len-i >= 6 && ((byte)(b[i+5] >> 3) & (byte)0x07) == 1)
					frameType = 1;
				else if (  len-i >= 6 && (((byte)(b[i+5] >> 3) & (byte)0x07) == 3 || ((byte)(b[i+5] >> 3) & (byte)0x07) == 4))
					frameType = 3;
				break;
			}
		}
		
		p.setFrameType(frameType);
		
		p.clearFragments();
		p.addFragment(new PacketFragment(b,0,len));
			
		return true;
	}
	
}
