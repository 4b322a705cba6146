/*
 * Reads bytes one at a time across a list of fragments, each a buffer with offset and length, as
 * if they were one stream of totalLength bytes. Only getByte moves between fragments, and skip and
 * get build on it and the shared cursor fields. trim is a separate static step that cuts a
 * fragment list to a byte count.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means nothing is loaded yet, which forces getByte to load the first fragment.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] currentBuffer = null;
	private int currentOffset = 0;
	private int currentLen = 0;
	private int totalLength = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}
	
	// trim the fragment list so it holds no more than totalLength bytes
	public static void trim(List<IPacketFragment> fragments, int totalLength)
	{

		List<IPacketFragment> toRemoveList = null;
		
		int bytesLeft = 0;
		for(IPacketFragment fragment : fragments)
		{
			if (bytesLeft >= totalLength)
			{
				if (toRemoveList == null)
					toRemoveList = new ArrayList<IPacketFragment>();
				toRemoveList.add(fragment);
				
				continue;
			}
				
			int fragLen = fragment.getLen();

			if (bytesLeft+fragLen <= totalLength)
			{
				bytesLeft += fragLen;
				continue;
			}
			
			fragment.setLen(totalLength-bytesLeft);
			bytesLeft += totalLength-bytesLeft;
		}
		
		// Removal waits until after the loop because removing during the for-each would break its
		// iteration. Example: lengths 4, 4, 4 with totalLength 6 keep the first, shorten the
		// second to 2 and drop the third.
		if (toRemoveList != null)
		{
			fragments.removeAll(toRemoveList);
		}
	}
	
	public int remaining()
	{
		return totalLength-bytesRead;
	}

	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		int ret = 0;
		
		// advance to the next non-empty fragment when the current one is exhausted
		if (fragmentIndex == -1 || fragmentPos >= currentLen)
		{
			while (true)
			{
				fragmentIndex++;
				currentBuffer = null;
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					
					currentBuffer = fragment.getBuffer();
					currentOffset = fragment.getOffset();
					currentLen = fragment.getLen();

					// Fragments with a buffer but no length are passed over; past the last
					// fragment currentBuffer stays null and getByte returns 0 without counting.
					if (currentBuffer != null && currentLen<=0)
						continue;
				}
				fragmentPos = 0;
				break;
			}
		}

		if (currentBuffer != null)
		{
			ret = (int)currentBuffer[currentOffset+fragmentPos]&0xff;
			fragmentPos++;
			bytesRead++;
		}
		return ret;
	}
	
	public void skip()
	{
		getByte();
	}
	
	public void skip(int bytesToSkip)
	{
		if (bytesToSkip <= 0)
		{
			if (bytesToSkip < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.lastIndexOf(825 / 236, "") + bytesToSkip);
			return;
		}
		
		int bytesSkipped = 0;
		
		getByte();
		bytesSkipped++;

		while (true)
		{
			int stillToSkip = bytesToSkip - bytesSkipped;
			if (stillToSkip == 0)
				break;
			
			// Spans inside the current fragment are jumped by moving fragmentPos and bytesRead
			// directly, and getByte runs only to cross into the next fragment. Example, skip 5
			// over fragments of 3 and 4: one byte read, 2 jumped, one read entering the next
			// fragment, 1 jumped.
			if (stillToSkip > currentLen-fragmentPos)
			{
				stillToSkip = currentLen-fragmentPos;
				bytesSkipped+=stillToSkip;
				fragmentPos+=stillToSkip;
				bytesRead+=stillToSkip;

				getByte();
				bytesSkipped++;
			}
			else
			{
				bytesSkipped+=stillToSkip;
				fragmentPos+=stillToSkip;
				bytesRead+=stillToSkip;
			}

			if (bytesSkipped == bytesToSkip)
				break;
		}
	}
	
	public void get(byte[] b)
	{
		get(b, 0, b.length);
	}	
	
	public void get(byte[] b, int offset, int len)
	{
		for(int i = 0; i < len;i++)
			b[offset+i] = (byte)getByte();
	}
	
}
