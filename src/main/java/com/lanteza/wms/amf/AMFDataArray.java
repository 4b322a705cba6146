/*
 * Holds an ordered list of AMF values and reads or writes it as an AMF0 strict array or an AMF3
 * dense array, using the encoding that the shared context has at that moment. Items are read one
 * by one through AMFData.deserializeInnerObject, and each is written with its own serialize, so
 * nested values share this array's context and reference tables.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An AMF array of values by index (AMF0 strict array, AMF3 dense array).
 */
public class AMFDataArray extends AMFData
{
	/**
	 * Null items are stored as null AMFDataItems, so serialize does not meet a null element.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item == null ? new AMFDataItem() : item);
	}

	public void add(String item)
	{
		add(new AMFDataItem(item));
	}

	public void add(int index, AMFData item)
	{
		items.add(index, item == null ? new AMFDataItem() : item);
	}

	public void set(int index, AMFData item)
	{
		items.set(index, item == null ? new AMFDataItem() : item);
	}

	public AMFData get(int index)
	{
		// An index out of range gives null, not an exception.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return index >= 0 && index < items.size() ? items.remove(index) : null;
	}

	public String getString(int index)
	{
		AMFData item = get(index);
		return item == null ? null : item.toString();
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			int count;
			if (ctx.isAMF0())
				count = buffer.getInt();
			else
			{
				// The header comes from the context when the AMFData dispatcher has already read
				// it. The shift drops the inline flag, so header 7 gives 3 items.
				count = (ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(buffer)) >> 1;
				// named members are not kept by this type; AMFData reads arrays that have them as mixed arrays
				while (AMF3Utils.deserializeString(buffer, ctx).length() > 0)
					AMFData.deserializeInnerObject(buffer, ctx);
			}
			// The array is added to the object table before its items, so an item that refers back
			// to this array resolves.
			ctx.addObject(this);
			for (int i = 0; i < count; i++)
				add(AMFData.deserializeInnerObject(buffer, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: at " + buffer.position() + " of " + buffer.limit(), e);
		}
	}

	public void serialize(DataOutputStream os, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				os.write(DATA_TYPE_ARRAY);
				os.writeInt(items.size());
			}
			else
			{
				os.write(AMF3_ARRAY);
				// On the first write this returns -1 and records the array, so a second write of
				// the same instance becomes a reference.
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(os, ref << 1);
					return;
				}
				// For three items the header is 7: the count shifted left, with the inline bit
				// set.
				AMF3Utils.serializeInt(os, (items.size() << 1) | 1);
				// The empty string ends the named part, which this type writes as empty.
				AMF3Utils.serializeZeroLengthString(os);
			}
			for (AMFData item : items)
				item.serialize(os, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize", e);
		}
	}

	public String toString()
	{
		return items.toString();
	}
}
