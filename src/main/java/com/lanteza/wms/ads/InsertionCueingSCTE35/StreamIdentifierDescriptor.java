/*
 * Reads and writes a descriptor with tag 82 whose one data byte is a component tag. A componentTag
 * of -1 means it is not yet set.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag; //8 bit value

	public StreamIdentifierDescriptor()
	{
		tag = 82;
		length = 1;
		componentTag = -1;
	}

	public StreamIdentifierDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer bb)
	{
		// The & 0xFF keeps the value unsigned, so a byte of 0x85 becomes 133.
		componentTag = bb.get() & 0xFF;
	}

	@Override
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte) 82);
		bb.put((byte) 1);
		bb.put((byte) componentTag);
	}

	@Override
	public int binarySize()
	{
		// One byte each for the tag, the length and the component tag, matching toBin.
		return 3;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf(103, ""), getShortClassName(), tag, componentTag);
	}
}
