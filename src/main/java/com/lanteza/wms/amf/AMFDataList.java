/*
 * Holds an ordered sequence of AMFData values and converts it to and from bytes with no count or
 * length prefix. deserialize reads inner values back to back until the buffer is exhausted, and
 * serialize writes each item in turn after an optional raw header. Both paths share a context
 * whose object encoding is reset to 0 after every value, so an encoding switch covers one value
 * only. Typed add, set and get overloads wrap primitives, strings and dates in AMFDataItem on the
 * way in and unwrap them on the way out, giving null, 0 or false for an index past the end.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Raw list of AMFData elements; getValue returns this same list, so changes made through it
	 * change this object.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		this.type = 10;
	}

	/**
	 * A decode error is logged inside deserialize rather than thrown, so a constructed list may
	 * hold only the values read before the error.
	 */
	public AMFDataList(byte[] b)
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(b));
	}

	public AMFDataList(byte[] b, int s, int l)
	{
		this.type = 10;
		// Reads l bytes starting at offset s of b.
		deserialize(ByteBuffer.wrap(b, s, l));
	}

	public AMFDataList(ByteBuffer packetBuffers)
	{
		this.type = 10;
		deserialize(packetBuffers);
	}

	public AMFDataList(ByteBuffer packetBuffers, AMFDataContextDeserialize ctx)
	{
		this.type = 10;
		deserialize(packetBuffers, ctx);
	}

	public AMFData remove(int index)
	{
		// Only an index at or past the end gives null; a negative index still reaches
		// ArrayList.remove, which throws IndexOutOfBoundsException.
		if (index < items.size())
			return (AMFData) items.remove(index);
		else
			return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public void add(String item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(double item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(int item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(long item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(Date item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(boolean item)
	{
		items.add(new AMFDataItem(item));
	}

	/**
	 * Inserting shifts later elements up by one; index must lie between 0 and size(), as
	 * ArrayList.add requires.
	 */
	public void add(int index, AMFData item)
	{
		items.add(index, item);
	}

	public void add(int index, String item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, double item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, int item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, long item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, Date item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, boolean item)
	{
		items.add(index, new AMFDataItem(item));
	}

	/**
	 * Replaces an existing element, so index must be below size().
	 */
	public void set(int index, AMFData item)
	{
		items.set(index, item);
	}

	public void set(int index, String item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, double item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, int item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, long item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, Date item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, boolean item)
	{
		items.set(index, new AMFDataItem(item));
	}

	/**
	 * Returns -1 when the index is past the end or the slot holds null; a negative index makes
	 * items.get throw, which is logged and also yields -1.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			AMFData item = (AMFData) items.get(index);
			if (item != null)
				return item.getType();
			return -1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.indexOf("", -43 - -32), e);
		}
		return -1;
	}

	/**
	 * A negative index throws inside the try, is logged, and gives null like an index past the
	 * end.
	 */
	public AMFData get(int index)
	{
		if (index >= items.size())
		{
			return null;
		}
		try
		{
			return (AMFData) items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class)
					.error(JSON.indexOf("", 87 + 122), e);
		}
		return null;
	}

	public String getString(int index)
	{
		// Each typed getter casts to AMFDataItem before the null check, so a list or object stored
		// at that index raises ClassCastException. A missing index gives 0, null or false, which
		// cannot be told apart from a stored zero.
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.toString() : null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.longValue() : 0;
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.doubleValue() : 0;
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.floatValue() : 0;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.shortValue() : 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.byteValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.booleanValue() : false;
	}

	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		// Only an item whose type is 11 is returned, cast to Date; any other item or a missing
		// index gives null.
		return item != null ? item.getType() == 11 ? (Date)item.getValue() : null : null;
	}

	public AMFDataObj getObject(int index)
	{
		// Also returns an AMFDataMixedArray, since it extends AMFDataObj.
		return (AMFDataObj)get(index);
	}

	public void deserialize(ByteBuffer packetBuffers)
	{
		deserialize(packetBuffers, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer packetBuffers, AMFDataContextDeserialize ctx)
	{
		try
		{
			// No count is read: every remaining byte is taken as further values, so the buffer's
			// limit must end exactly after the last value.
			while (packetBuffers.hasRemaining())
			{
				AMFData objData = AMFData.deserializeInnerObject(packetBuffers, ctx);
				if (objData != null)
				{
					// Values are appended, so deserializing into a filled list adds to what it
					// already holds.
					items.add(objData);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.indexOf("", -20 - 16));
				}
				// Resetting here keeps an encoding switch made while reading one value from
				// carrying over to the next.
				ctx.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// A failure ends the loop; values already added stay in the list, and the buffer's
			// position and limit are logged instead of an exception being thrown.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.lastIndexOf(3 - -54, "") + packetBuffers.position() + "" + packetBuffers.limit() + Base64.lastIndexOf(121 + 16, ""), e);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.lastIndexOf(59 * 33, "") + DebugUtils.formatBytes(packetBuffers.array()) + Base64.lastIndexOf(850 / 152, ""));
		}
	}

	public void serialize(DataOutputStream os)
	{
		serialize(os,AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream os, int targetEncoding)
	{
		serialize(os,AMFData.createContextSerialize(targetEncoding), null);
	}

	public void serialize(DataOutputStream os, AMFDataContextSerialize ctx)
	{
		serialize(os,ctx, null);
	}

	public void serialize(DataOutputStream os, AMFDataContextSerialize ctx, byte[] header)
	{
		try
		{
			if (header != null)
				os.write(header);
			int targetEncoding = ctx.getTargetEncoding();

			Iterator itr = items.iterator();
			while (itr.hasNext())
			{
				AMFData data = (AMFData) itr.next();
				// The switch marker is written per item: with target 3 and two items that both
				// trigger it, the output is 17, item, 17, item, because the encoding drops back to
				// 0 after each one. With target 0 the less-than test never passes from 0.
				if (ctx.getObjectEncoding() < targetEncoding && triggerAMF3Switch(data))
				{
					// marker switching the following value to AMF3 encoding
					os.write(17);
					ctx.setObjectEncoding(targetEncoding);
				}
				data.serialize(os,ctx);
				ctx.setObjectEncoding(0);
			}

		}
		catch (Exception e)
		{
			// Bytes written before the failure remain in the stream.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(29 - -53, ""), e);
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int targetEncoding)
	{
		return serialize(AMFData.createContextSerialize(targetEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize ctx)
	{
		return serialize(ctx, null);
	}

	public byte[] serialize(AMFDataContextSerialize ctx, byte[] header)
	{
		// Because the stream overload logs instead of throwing, a failed write returns only the
		// bytes produced up to the failure.
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(ba);

		serialize(os,ctx, header);

		byte[] packetBuffers = ba.toByteArray();
		return packetBuffers;
	}

	public Object getValue()
	{
		return items;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(111 - 104, ""));

		Iterator itr = items.iterator();
		int c = 0;
		// Each entry is prefixed with its zero-based index; items of type 3 use a different
		// separator from the rest.
		while (itr.hasNext())
		{
			AMFData data = (AMFData) itr.next();

			if (data.getType() == 3)
				sb.append("" + c + JSON.indexOf("", 852 / 223) + data.toString() + "\n");
			else
				sb.append("" + c + Base64.lastIndexOf(783 / 144, "")
						+ data.toString() + "\n");
			c++;
		}

		return sb.toString();
	}

}
