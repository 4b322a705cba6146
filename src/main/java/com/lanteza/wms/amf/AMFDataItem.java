/*
 * Holds one simple AMF value with its type code and converts it on request to numbers, booleans or
 * text. Reading goes through AMFData.deserializeInnerObject and copies the result into this item.
 * Writing chooses the AMF0 or AMF3 form from the context's current encoding; in AMF3, dates and
 * XML go into the context's object table and strings into its string table.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A simple AMF value: number (held as a Double), boolean, string, date, XML, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * Numbers are held as Double, booleans as Boolean, dates as Date, and XML and strings as
	 * String; null and undefined hold null.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		// Integers are widened to double, so they keep the number type and are written as AMF0
		// numbers.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	/**
	 * This sets any type code, including the XML and null codes that the public constructors do
	 * not give.
	 */
	static AMFDataItem createTyped(int type, Object value)
	{
		AMFDataItem item = new AMFDataItem();
		item.type = type;
		item.value = value;
		return item;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	public double doubleValue()
	{
		// The value is converted by its runtime class; for example, a Date gives its milliseconds
		// and true gives 1.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				// A string that does not parse falls through to 0.
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public long longValue()
	{
		if (value instanceof String)
		{
			try
			{
				// A string is first parsed as a long, so large whole numbers keep every digit;
				// "2.7" fails this step and gives 2 through doubleValue.
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)longValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		// For a string, only "true" gives true, in any case and after trimming; any other non-null
		// value, such as a Date, gives true.
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return value != null;
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		// The marker is read too, and the value is taken only if the result is a simple item;
		// otherwise this item stays as it was.
		AMFData data = AMFData.deserializeInnerObject(buffer, ctx);
		if (data instanceof AMFDataItem)
		{
			this.type = data.type;
			this.value = ((AMFDataItem)data).value;
		}
	}

	public void serialize(DataOutputStream os, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
				serializeAMF0(os);
			else
				serializeAMF3(os, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize", e);
		}
	}

	private void serializeAMF0(DataOutputStream os) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				os.write(DATA_TYPE_NUMBER);
				os.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				os.write(DATA_TYPE_BOOLEAN);
				os.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
				writeAMF0String(os, (String)value, true);
				break;
			case DATA_TYPE_DATE:
				os.write(DATA_TYPE_DATE);
				os.writeDouble(((Date)value).getTime());
				// The time zone field is written as 0.
				os.writeShort(0);
				break;
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			{
				// Both XML types are written with the AMF0 XML marker and a 32 bit byte length.
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				os.write(DATA_TYPE_XML);
				os.writeInt(bytes.length);
				os.write(bytes);
				break;
			}
			case DATA_TYPE_UNDEFINED:
				os.write(DATA_TYPE_UNDEFINED);
				break;
			// Null, and any type that is not handled above, is written as null.
			default:
				os.write(DATA_TYPE_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream os, AMFDataContextSerialize ctx) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = doubleValue();
				// Whole numbers from -268435456 to 268435455 fit the 29 bit integer form; 5.0 is
				// written as an integer, while 268435456, 2.5 and -0.0 are written as doubles, the
				// last so that the sign is kept.
				if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0FFFFFFF && !(d == 0 && 1 / d < 0))
				{
					os.write(AMF3_INTEGER);
					AMF3Utils.serializeInt(os, (int)d);
				}
				else
				{
					os.write(AMF3_DOUBLE);
					os.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				os.write(booleanValue() ? AMF3_TRUE : AMF3_FALSE);
				break;
			case DATA_TYPE_STRING:
				os.write(AMF3_STRING);
				ctx.writeString(os, (String)value);
				break;
			case DATA_TYPE_DATE:
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			{
				os.write(type == DATA_TYPE_DATE ? AMF3_DATE : (type == DATA_TYPE_XML ? AMF3_XMLDOC : AMF3_XML));
				// Dates and XML go into the object table, so writing the same item again gives a
				// reference.
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(os, ref << 1);
				}
				else if (type == DATA_TYPE_DATE)
				{
					// A date header is 1: inline, with no length, followed by the milliseconds.
					AMF3Utils.serializeInt(os, 1);
					os.writeDouble(((Date)value).getTime());
				}
				else
				{
					byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
					AMF3Utils.serializeInt(os, (bytes.length << 1) | 1);
					os.write(bytes);
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				os.write(AMF3_UNDEFINED);
				break;
			default:
				os.write(AMF3_NULL);
				break;
		}
	}

	/**
	 * The value as text; null for null and undefined, whole numbers without a fraction.
	 */
	public String toString()
	{
		if (value == null)
			return null;
		if (value instanceof Double)
		{
			double d = ((Double)value).doubleValue();
			// A whole number below 1e15 prints without a fraction, so 3.0 gives "3", while 3.5 and
			// NaN use Double's own text.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
		}
		return value.toString();
	}
}
