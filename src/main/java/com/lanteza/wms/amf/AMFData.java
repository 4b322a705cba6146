/*
 * Reads and writes values in AMF0 and AMF3. The value classes extend this base, and the static
 * deserializeInnerObject reads one marker byte and builds the matching subclass; for objects and
 * arrays it passes the remaining bytes to that subclass's deserialize with the same context. One
 * deserialize context is shared across a whole read, so objects, strings and traits read earlier
 * can be referred to later by index. For AMF3 objects and arrays, the dispatcher reads the U29
 * header itself and passes it on through setIntData. The serialize overloads that take no context
 * create a fresh AMF0 context, so their reference tables start empty on every call.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A value in Action Message Format, AMF0 or AMF3. getType() gives the AMF0 marker of the kind of
 * value (the AMF3 only kinds have types of their own above 32).
 */
public abstract class AMFData
{
	/**
	 * Codes 0 to 17 are also the AMF0 marker bytes: serializeAMF0 in AMFDataItem writes the type
	 * code straight out as the marker, for example 0 for a number.
	 */
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXEDARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_CUSTOM_CLASS = 16;
	public static final int DATA_TYPE_AMF3_SWITCH = 17;
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 33;
	public static final int DATA_TYPE_AMF3_XML = 34;

	// AMF3 markers
	public static final int AMF3_UNDEFINED = 0;
	public static final int AMF3_NULL = 1;
	public static final int AMF3_FALSE = 2;
	public static final int AMF3_TRUE = 3;
	public static final int AMF3_INTEGER = 4;
	public static final int AMF3_DOUBLE = 5;
	public static final int AMF3_STRING = 6;
	public static final int AMF3_XMLDOC = 7;
	public static final int AMF3_DATE = 8;
	public static final int AMF3_ARRAY = 9;
	public static final int AMF3_OBJECT = 10;
	public static final int AMF3_XML = 11;
	public static final int AMF3_BYTEARRAY = 12;

	/**
	 * A value stays undefined until a subclass constructor or createTyped sets its type.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream os, AMFDataContextSerialize ctx);

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx);

	/**
	 * Encoding 0 means the value is written as AMF0 and never switches to AMF3.
	 */
	public void serialize(DataOutputStream os)
	{
		serialize(os, createContextSerialize(0));
	}

	public void serialize(DataOutputStream os, int targetEncoding)
	{
		serialize(os, createContextSerialize(targetEncoding));
	}

	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	/**
	 * The serialize methods of the subclasses catch and log write errors, so a failed write
	 * returns whatever bytes were written before the error.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bout));
		return bout.toByteArray();
	}

	/**
	 * A context that writes in the given encoding (0: AMF0, 3: AMF3) and switches to it from AMF0.
	 */
	public static AMFDataContextSerialize createContextSerialize(int encoding)
	{
		AMFDataContextSerialize ctx = new AMFDataContextSerialize();
		// Writing starts in AMF0 whatever the target, so isAMF0() is true on a new context.
		ctx.setObjectEncoding(0);
		ctx.setTargetEncoding(encoding);
		return ctx;
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * Whether data, written in an AMF0 stream whose target is AMF3, goes after an AMF3 switch marker:
	 * objects, arrays, byte arrays and AMF3 XML do.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// A null value never triggers a switch.
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXEDARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_AMF3_BYTEARRAY:
			case DATA_TYPE_AMF3_XML:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Reads one value in the context's encoding; an AMF0 switch marker reads the next value as AMF3.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			// Any runtime failure here, such as a buffer underflow, an unknown marker or a
			// reference index out of range, is logged with the buffer position and turned into
			// null; the AMF0 reader in AMFDataObj stops at a null member.
			return ctx.isAMF0() ? deserializeAMF0(buffer, ctx) : deserializeAMF3(buffer, ctx);
		}
		catch (RuntimeException e)
		{
			WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: at " + buffer.position() + " of " + buffer.limit(), e);
			return null;
		}
	}

	private static AMFData deserializeAMF0(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		// The mask reads the marker as unsigned, so bytes above 127 reach the default case and not
		// a negative number.
		int marker = buffer.get() & 0xFF;
		AMFData data = null;
		switch (marker)
		{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(buffer.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(buffer.get() != 0);
			case DATA_TYPE_STRING:
				// The AMF0 short string has an unsigned 16 bit length, so it holds up to 65535
				// bytes.
				return new AMFDataItem(readAMF0String(buffer, buffer.getShort() & 0xFFFF));
			case DATA_TYPE_LONG_STRING:
				// A negative 32 bit length makes the array allocation throw, and that failure ends
				// up as null in deserializeInnerObject.
				return new AMFDataItem(readAMF0String(buffer, buffer.getInt()));
			case DATA_TYPE_XML:
				return AMFDataItem.createTyped(DATA_TYPE_XML, readAMF0String(buffer, buffer.getInt()));
			case DATA_TYPE_NULL:
				return AMFDataItem.createTyped(DATA_TYPE_NULL, null);
			case DATA_TYPE_UNDEFINED:
			// The unsupported marker is read as undefined, so it is written back as undefined.
			case DATA_TYPE_UNSUPPORTED:
				return AMFDataItem.createTyped(DATA_TYPE_UNDEFINED, null);
			case DATA_TYPE_DATE:
			{
				// The milliseconds come as a double and are cut to a long for Date.
				double millis = buffer.getDouble();
				buffer.getShort(); // time zone, not used
				return new AMFDataItem(new Date((long)millis));
			}
			case DATA_TYPE_REFERENCE:
				// A reference returns the instance already read, not a copy, so two members can
				// share one object.
				return ctx.getObject(buffer.getShort() & 0xFFFF);
			case DATA_TYPE_OBJECT:
				data = new AMFDataObj();
				break;
			case DATA_TYPE_CUSTOM_CLASS:
			{
				AMFDataObj obj = new AMFDataObj();
				// In AMF0 the class name comes before the members that follow.
				obj.setClassName(readAMF0String(buffer, buffer.getShort() & 0xFFFF));
				data = obj;
				break;
			}
			case DATA_TYPE_MIXEDARRAY:
				data = new AMFDataMixedArray();
				break;
			case DATA_TYPE_ARRAY:
				data = new AMFDataArray();
				break;
			case DATA_TYPE_AMF3_SWITCH:
			{
				// The earlier encoding is put back in finally, so the next value is read as AMF0
				// again even when the AMF3 read throws.
				int prev = ctx.getObjectEncoding();
				ctx.setObjectEncoding(3);
				try
				{
					return deserializeAMF3(buffer, ctx);
				}
				finally
				{
					ctx.setObjectEncoding(prev);
				}
			}
			default:
				throw new IllegalArgumentException("AMFData: unknown AMF0 marker: " + marker);
		}
		// Each container's deserialize adds the container to the object table before its members
		// are read.
		data.deserialize(buffer, ctx);
		return data;
	}

	private static AMFData deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		int marker = buffer.get() & 0xFF;
		switch (marker)
		{
			case AMF3_UNDEFINED:
				return AMFDataItem.createTyped(DATA_TYPE_UNDEFINED, null);
			case AMF3_NULL:
				return AMFDataItem.createTyped(DATA_TYPE_NULL, null);
			case AMF3_FALSE:
				return new AMFDataItem(false);
			case AMF3_TRUE:
				return new AMFDataItem(true);
			case AMF3_INTEGER:
			{
				int value = AMF3Utils.deserializeInt(buffer);
				// AMF3 integers have 29 bits; for example, 0x1FFFFFFF has bit 28 set, becomes
				// 0xFFFFFFFF and reads as -1.
				if ((value & 0x10000000) != 0)
					value |= 0xE0000000; // sign of a 29 bit integer
				return new AMFDataItem(value);
			}
			case AMF3_DOUBLE:
				return new AMFDataItem(buffer.getDouble());
			case AMF3_STRING:
				return new AMFDataItem(AMF3Utils.deserializeString(buffer, ctx));
			case AMF3_XMLDOC:
			case AMF3_XML:
			case AMF3_DATE:
			case AMF3_BYTEARRAY:
			{
				// The low bit of the U29 header marks the value as inline; without it the rest is
				// a table index. For example, header 4 refers to object 2, and header 7 is inline
				// with length 3.
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return ctx.getObject(header >> 1);
				AMFData data;
				if (marker == AMF3_DATE)
					data = new AMFDataItem(new Date((long)buffer.getDouble()));
				else if (marker == AMF3_BYTEARRAY)
				{
					// The byte count comes from the header; if fewer bytes remain, the buffer
					// throws an underflow error.
					byte[] bytes = new byte[header >> 1];
					buffer.get(bytes);
					data = new AMFDataByteArray(bytes);
				}
				else
					data = AMFDataItem.createTyped(marker == AMF3_XML ? DATA_TYPE_AMF3_XML : DATA_TYPE_XML, readAMF0String(buffer, header >> 1));
				// Only inline values go into the table, and in the order they are read, so later
				// references count them the same way.
				ctx.addObject(data);
				return data;
			}
			case AMF3_ARRAY:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return ctx.getObject(header >> 1);
				// The header is passed on through the context so that the array's own deserialize
				// does not read it again.
				ctx.setIntData(header);
				// an array with named members reads as a mixed array, a dense one as an array
				AMFData data = (buffer.get(buffer.position()) & 0xFF) == 0x01 ? new AMFDataArray() : new AMFDataMixedArray();
				data.deserialize(buffer, ctx);
				return data;
			}
			case AMF3_OBJECT:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return ctx.getObject(header >> 1);
				// The object keeps the trait bits of the header, which its own AMF3 reader
				// decodes.
				ctx.setIntData(header);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(buffer, ctx);
				return obj;
			}
			default:
				throw new IllegalArgumentException("AMFData: unknown AMF3 marker: " + marker);
		}
	}

	/**
	 * The length is counted in bytes, not characters, and the bytes are decoded as UTF-8.
	 */
	protected static String readAMF0String(ByteBuffer buffer, int len)
	{
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Writes an AMF0 string body: a 16 bit length and UTF-8, or with a long marker a 32 bit length.
	 */
	protected static void writeAMF0String(DataOutputStream os, String str, boolean withMarker) throws IOException
	{
		// The limit is in UTF-8 bytes, so 70000 bytes of text get the long marker and a 4 byte
		// length, while 65535 bytes still fit in a 2 byte length.
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0xFFFF)
		{
			if (withMarker)
				os.write(DATA_TYPE_LONG_STRING);
			os.writeInt(bytes.length);
		}
		else
		{
			if (withMarker)
				os.write(DATA_TYPE_STRING);
			os.writeShort(bytes.length);
		}
		os.write(bytes);
	}
}
