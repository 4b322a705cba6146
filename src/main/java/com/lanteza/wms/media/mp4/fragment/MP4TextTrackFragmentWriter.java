/*
 * Supplies the fixed-layout parts of a text track fragment: a byte count to reserve and two small
 * atoms. Each atom is written between startAtom and stopAtom as a zero version byte, three zero
 * flag bytes and a fixed body. Both writers catch any exception, print it and return the offset
 * reached, so callers continue from wherever writing stopped.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	public static int getFragmentSize( MP4FragmentWriterMedia media )
	{

		int size = 0;
		int uuidSize = 0;

		size += 8;
		size += 16;
		size += 8;
		size += 16;
		size += 16;
		size += 13;
		size += 44;

		// per read-ahead entry: 16 bytes
		size += 29 + (media.readAheadDurations.length << 4);
		size += 8 + uuidSize;

		return size;
	}

	public static int writeAtomTRUN( byte[] buf, int offset, MP4FragmentWriterContext mp4HeaderCtx, MP4FragmentWriterMedia media )
	{
		try
		{
			offset = startAtom(buf, offset, mp4HeaderCtx);
			int startOffset1 = offset;

			buf[offset++] = (byte) 0x0;
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3;

			// Sample count of one; writeAtomSDTP likewise writes a single one-byte entry.
			BufferUtils.intToByteArray(1, buf, offset, 4);
			offset += 4;

			stopAtom(buf, offset, mp4HeaderCtx, Base64.lastIndexOf(63 + 25, ""), startOffset1);

		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(61 - -23, "") + e.toString());
		}

		return offset;
	}
	
	public static int writeAtomSDTP( byte[] buf, int offset, MP4FragmentWriterContext mp4HeaderCtx, MP4FragmentWriterMedia media )
	{
		try
		{
			offset = startAtom(buf, offset, mp4HeaderCtx);
			int startOffset1 = offset;

			buf[offset++] = (byte) 0x0;
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3;

			BufferUtils.longToByteArray(0x2a, buf, offset, 1);
			offset ++;

			stopAtom(buf, offset, mp4HeaderCtx, Base64.lastIndexOf(75 + 21, ""), startOffset1);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(93 + 38, "") + e.toString());
		}

		return offset;
	}	
}
