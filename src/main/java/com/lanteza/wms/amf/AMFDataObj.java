/*
 * Holds named AMF values in the order they were first put, with an optional class name, and reads
 * and writes them as AMF0 objects or AMF3 dynamic objects. Members are kept in a map, and a list
 * keeps the key order for output and indexed access. In AMF0, reading runs key by key until an
 * empty key followed by the end marker. In AMF3, the traits from the header decide which sealed
 * and dynamic members follow. Members are read and written through the same context, so nested
 * values share its reference tables.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named values in the order they were put, with an optional class name.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * AMF3 traits: class name, sealed member names, and whether the object is dynamic or externalizable.
	 */
	public static class Traits
	{
		/**
		 * A new traits object is dynamic, not externalizable, with no class name and no sealed
		 * members.
		 */
		public String className = "";
		public boolean dynamic = true;
		public boolean externalizable = false;
		public List<String> sealedNames = new ArrayList<String>();
	}

	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * A key goes into order only the first time it is put, so putting it again replaces the value
	 * and keeps its position.
	 */
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte[] b)
	{
		this();
		deserialize(ByteBuffer.wrap(b));
	}

	public AMFDataObj(ByteBuffer buffer)
	{
		this();
		deserialize(buffer);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public Object getValue()
	{
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		// A copy is returned, so callers cannot change the order list.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return index >= 0 && index < order.size() ? order.get(index) : null;
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public AMFData remove(String key)
	{
		// The key is removed from both the order list and the map, so they keep the same keys.
		order.remove(key);
		return members.remove(key);
	}

	public void put(String key, AMFData value)
	{
		if (!members.containsKey(key))
			order.add(key);
		// A null value is stored as a null item, so serialize can call members.get(key).serialize
		// without a check.
		members.put(key, value == null ? new AMFDataItem() : value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, long value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, Date value)
	{
		put(key, new AMFDataItem(value));
	}

	private AMFDataItem getItem(String key)
	{
		AMFData data = members.get(key);
		// The typed getters accept only simple items, so getInt on a nested object or array gives
		// 0.
		return data instanceof AMFDataItem ? (AMFDataItem)data : null;
	}

	public String getString(String key)
	{
		AMFData data = members.get(key);
		return data == null ? null : data.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.doubleValue();
	}

	public boolean getBoolean(String key)
	{
		AMFDataItem item = getItem(key);
		return item != null && item.booleanValue();
	}

	public Date getDate(String key)
	{
		AMFDataItem item = getItem(key);
		return item != null && item.getValue() instanceof Date ? (Date)item.getValue() : null;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataArray ? (AMFDataArray)data : null;
	}

	/**
	 * After an AMF0 empty key: true, and the end marker read, when the object ends here.
	 */
	protected boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		// The byte is read at an absolute index; an empty key not followed by the end marker is
		// read as a normal member named "".
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == DATA_TYPE_OBJECT_END)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				// The object is added to the table before its members, so a member can refer back
				// to it.
				ctx.addObject(this);
				// A member needs at least a 2 byte key length and a marker; when fewer than 3
				// bytes remain, the loop ends without an end marker.
				while (buffer.remaining() >= 3)
				{
					int len = buffer.getShort() & 0xFFFF;
					if (len == 0 && isObjEnd(buffer, ctx))
						break;
					String key = readAMF0String(buffer, len);
					AMFData value = AMFData.deserializeInnerObject(buffer, ctx);
					// A null value means the inner read failed, so reading stops here and keeps
					// the members read so far.
					if (value == null)
						break;
					put(key, value);
				}
			}
			else
				deserializeAMF3(buffer, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: at " + buffer.position() + " of " + buffer.limit(), e);
		}
	}

	private void deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		int header = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(buffer);
		Traits traits;
		// Bit 2 marks inline traits; without it the rest is a traits index, so header 0x05 uses
		// traits 1. Bit 4 marks externalizable, bit 8 dynamic, and the bits above 4 hold the
		// sealed count; 0x1B is dynamic with one sealed name.
		if ((header & 2) == 0)
			traits = ctx.getTraits(header >> 2);
		else
		{
			traits = new Traits();
			traits.externalizable = (header & 4) != 0;
			traits.dynamic = (header & 8) != 0;
			traits.className = AMF3Utils.deserializeString(buffer, ctx);
			for (int i = 0; i < (header >> 4); i++)
				traits.sealedNames.add(AMF3Utils.deserializeString(buffer, ctx));
			ctx.addTraits(traits);
		}
		// The object is added after its traits and before its members, the order in which
		// references count it.
		ctx.addObject(this);
		if (traits.className.length() > 0)
			className = traits.className;
		// The throw is caught and logged by deserialize, so the object keeps its class name and no
		// members.
		if (traits.externalizable)
			throw new IllegalArgumentException("AMFDataObj: externalizable class not supported: " + traits.className);
		for (String name : traits.sealedNames)
			put(name, AMFData.deserializeInnerObject(buffer, ctx));
		if (traits.dynamic)
		{
			while (true)
			{
				String key = AMF3Utils.deserializeString(buffer, ctx);
				if (key.length() == 0)
					break;
				put(key, AMFData.deserializeInnerObject(buffer, ctx));
			}
		}
	}

	public void serialize(DataOutputStream os, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				// A class name turns the AMF0 object into a custom class value, with the name
				// written after the marker.
				if (className != null && className.length() > 0)
				{
					os.write(DATA_TYPE_CUSTOM_CLASS);
					writeAMF0String(os, className, false);
				}
				else
					os.write(DATA_TYPE_OBJECT);
				for (String key : order)
				{
					writeAMF0Key(os, key);
					members.get(key).serialize(os, ctx);
				}
				// The object ends with an empty key and the end marker, which isObjEnd looks for
				// when reading.
				os.writeShort(0);
				os.write(DATA_TYPE_OBJECT_END);
			}
			else
			{
				os.write(AMF3_OBJECT);
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(os, ref << 1);
					return;
				}
				AMF3Utils.serializeInt(os, 0x0B); // inline object, inline traits, dynamic, no sealed members
				// The class name goes through the string table; an empty name marks an anonymous
				// object.
				ctx.writeString(os, className == null ? "" : className);
				for (String key : order)
				{
					// An empty key would read as the end of the dynamic members, so it is not
					// written in AMF3.
					if (key.length() == 0)
						continue;
					ctx.writeString(os, key);
					members.get(key).serialize(os, ctx);
				}
				AMF3Utils.serializeZeroLengthString(os);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize", e);
		}
	}

	protected static void writeAMF0Key(DataOutputStream os, String key) throws IOException
	{
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		// A key has a 16 bit length and no type marker.
		os.writeShort(bytes.length);
		os.write(bytes);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < order.size(); i++)
		{
			String key = order.get(i);
			if (i > 0)
				sb.append(", ");
			// Each member is printed with its own toString, so null items print as "null".
			sb.append(key).append(": ").append(members.get(key));
		}
		return sb.append("}").toString();
	}
}
