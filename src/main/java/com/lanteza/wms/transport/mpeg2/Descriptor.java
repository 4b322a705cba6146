package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;

import java.nio.ByteBuffer;

/**
 * A descriptor of an MPEG-2 table (tag, length, data); subclasses decode the data of the tags they know.
 */
public class Descriptor
{
	public int tag = -1;
	public int length = 0;
	public byte[] data = new byte[0];

	public Descriptor()
	{
	}

	/**
	 * Reads the tag, the length and the data of a descriptor; decodeDescriptor then decodes the data.
	 */
	public Descriptor(ByteBuffer buffer)
	{
		tag = buffer.get() & 0xff;
		length = buffer.get() & 0xff;
		data = new byte[Math.min(length, buffer.remaining())];
		buffer.get(data);
	}

	/**
	 * Reads the descriptor at the buffer's position, as the class its tag calls for in a program map table.
	 */
	public static Descriptor decodeDescriptor(ByteBuffer buffer)
	{
		if (buffer.remaining() < 2)
		{
			buffer.position(buffer.limit());
			return null;
		}
		Descriptor descriptor;
		switch (buffer.get(buffer.position()) & 0xff)
		{
			case 2:
				descriptor = new VideoStreamDescriptor(buffer);
				break;
			case 5:
				descriptor = new RegistrationDescriptor(buffer);
				break;
			case 10:
				descriptor = new LanguageDescriptor(buffer);
				break;
			case 82:
				descriptor = new StreamIdentifierDescriptor(buffer);
				break;
			case 138:
				descriptor = new CUEIdentifierDescriptor(buffer);
				break;
			default:
				descriptor = new Descriptor(buffer);
				break;
		}
		try
		{
			descriptor.decodeDescriptorData(ByteBuffer.wrap(descriptor.data));
		}
		catch (RuntimeException e)
		{
			// a descriptor shorter than its tag calls for keeps its raw data only
		}
		return descriptor;
	}

	public void decodeDescriptorData(ByteBuffer buffer)
	{
	}

	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte)tag);
		buffer.put((byte)data.length);
		buffer.put(data);
	}

	public int binarySize()
	{
		return 2 + data.length;
	}

	public String getShortClassName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public String toString()
	{
		return getShortClassName() + "{tag:" + tag + " length:" + length + "}";
	}
}
