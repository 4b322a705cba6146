/*
 * Finds and parses MPEG-4 Part 2 visual start codes in byte arrays. extractCodecBytes copies the
 * configuration headers out of a packet or frame. decodeConfigBytes reads profile and level from a
 * VOS header and passes the bits after the first VOL start code to decodeVOL, which fills an
 * MPEG4CodecConfigInfo. formatPacket finds a packet's first VOP to set its frame type and rewraps
 * the whole array as one fragment.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

// MPEG-4 Part 2 visual (ISO/IEC 14496-2) configuration headers and VOPs
public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xb0;
	public static final int STARTCODE_GOV = 0xb3;
	public static final int STARTCODE_VOP = 0xb6;
	/**
	 * Indexed by aspect_ratio_info; entry 0 is 0:0, which the num/den check in decodeConfigBytes
	 * treats as no scaling.
	 */
	private static final int[][] PAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] b, int i)
	{
		// Reads b[i] to b[i+2] without bounds checks, so callers keep i+3 or i+4 below the end.
		return b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1;
	}

	public static byte[] extractCodecBytes(RTPPacket p)
	{
		byte[] b = p.toArray();
		if (b == null)
			return null;
		return extractCodecBytes(b);
	}

	// The configuration headers (VOS, VO, VOL, user data) in front of the first GOV or VOP; null if there is no VOL header
	public static byte[] extractCodecBytes(byte[] b)
	{
		if (b == null)
			return null;
		int start = -1;
		int end = b.length;
		boolean gotVOL = false;
		for (int i = 0; i + 3 < b.length; i++)
		{
			if (!isStartCode(b, i))
				continue;
			// The byte after 00 00 01 picks the header, e.g. 00 00 01 20 is a VOL start code.
			int code = b[i + 3] & 0xff;
			if (code == STARTCODE_VOP || code == STARTCODE_GOV)
			{
				// Headers end at the first GOV or VOP, so picture data is never copied; with
				// neither, everything up to the array end is kept.
				end = i;
				break;
			}
			// The copy starts at the first start code of any kind, so bytes before it are dropped.
			if (start < 0)
				start = i;
			if (code >= 0x20 && code <= 0x2f)
				gotVOL = true;
		}
		if (start < 0 || !gotVOL || end <= start)
			return null;
		byte[] ret = new byte[end - start];
		System.arraycopy(b, start, ret, 0, ret.length);
		return ret;
	}

	// Parses the profile and level of the VOS header and the VOL header
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] b, int offset, int len)
	{
		if (b == null)
			return null;
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		boolean gotVOL = false;
		int end = offset + len;
		// Stops once one VOL is parsed; i + 4 < end keeps b[i+4], the VOS profile byte, inside the
		// range.
		for (int i = offset; i + 4 < end && !gotVOL; i++)
		{
			if (!isStartCode(b, i))
				continue;
			int code = b[i + 3] & 0xff;
			if (code == STARTCODE_VOS)
			{
				info.profile_and_level_indication = b[i + 4] & 0xff;
				// The high nibble is the profile and the low nibble the level, e.g. 0xF5 gives 15
				// and 5.
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
			{
				try
				{
					decodeVOL(new BitReader(b, i + 4, end - (i + 4)), info);
					gotVOL = true;
				}
				catch (Exception e)
				{
					// Any reading error, such as running past the end, makes the whole result null
					// rather than half filled.
					return null;
				}
			}
		}
		if (!gotVOL)
			return null;
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
		return info;
	}

	private static void decodeVOL(BitReader br, MPEG4CodecConfigInfo info)
	{
		br.skip(1); // random_accessible_vol
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		if (br.getInt(1) == 1) // is_object_layer_identifier
		{
			info.vo_ver_id = br.getInt(4);
			br.skip(3);
		}
		info.aspect_ratio_info = br.getInt(4);
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PAR_TABLE.length)
		{
			info.aspect_ratio_info_num = PAR_TABLE[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PAR_TABLE[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			br.skip(3); // chroma_format, low_delay
			if (br.getInt(1) == 1) // vbv_parameters
			{
				// Skips the VBV parameters: 32 + 32 + 15 bits.
				br.skip(32);
				br.skip(32);
				br.skip(15);
			}
		}
		info.shape = br.getInt(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.skip(4);
		br.skip(1); // marker
		info.time_base_den = br.getInt(16); // vop_time_increment_resolution
		br.skip(1); // marker
		info.fixed_vop_rate = br.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			int bits = 1;
			// bits is the smallest count with 2^bits at least the resolution, e.g. 30000 gives 15,
			// and increment 1001 gives 29.97 fps.
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = br.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / info.time_base_num;
		}
		// Size fields are read only for rectangular shape; other shapes leave the frame size unset
		// here.
		if (info.shape == 0)
		{
			br.skip(1);
			info.frameWidth = br.getInt(13);
			br.skip(1);
			info.frameHeight = br.getInt(13);
			br.skip(1);
			info.progressive_frame = br.getInt(1) == 1 ? 0 : 1; // interlaced
		}
	}

	// Sets the frame type of the packet from its VOP coding type (I 1, P or S 2, B 3)
	public static boolean formatPacket(RTPPacket p, byte[] codecConfig)
	{
		int len = p.getSize();
		byte[] b = p.toArray();
		if (b == null)
			return false;
		// Stays 2 if no VOP start code is found.
		int frameType = 2;
		for (int i = 0; i + 4 < len; i++)
		{
			if (isStartCode(b, i) && (b[i + 3] & 0xff) == STARTCODE_VOP)
			{
				int codingType = (b[i + 4] >> 6) & 0x03;
				// vop_coding_type 0 (I) gives 1, 2 (B) gives 3, and 1 (P) or 3 (S) gives 2.
				frameType = codingType == 0 ? 1 : (codingType == 2 ? 3 : 2);
				break;
			}
		}
		p.setFrameType(frameType);
		p.clearFragments();
		p.addFragment(new PacketFragment(b, 0, len));
		return true;
	}
}
