/*
 * Turns Java values, including nested maps, collections and arrays, into AMF data by recursion
 * through convertParam, which checks types in a fixed order.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Converts plain Java values to AMF data.
 */
public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		if (params == null)
			return null;
		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	public static AMFData convertParam(Object param)
	{
		// Null becomes an AMFDataItem made with no value rather than null, so arrays from
		// convertParams hold no null slots.
		if (param == null)
			return new AMFDataItem();
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		// Smaller whole numbers go as int, Long as long, and any other Number, e.g. Float or
		// BigDecimal, as a double.
		if (param instanceof Integer || param instanceof Short || param instanceof Byte)
			return new AMFDataItem(((Number)param).intValue());
		if (param instanceof Long)
			return new AMFDataItem(((Long)param).longValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		if (param instanceof byte[])
			return new AMFDataByteArray((byte[])param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			// Keys become strings through String.valueOf, so a null key becomes the text null.
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)param).entrySet())
				obj.put(String.valueOf(entry.getKey()), convertParam(entry.getValue()));
			return obj;
		}
		if (param instanceof Collection || param instanceof Object[])
		{
			AMFDataArray array = new AMFDataArray();
			// Object arrays are used as they are and collections are copied with toArray; byte[]
			// was handled above, and other primitive arrays fall through to toString.
			Object[] items = param instanceof Object[] ? (Object[])param : ((Collection<?>)param).toArray();
			for (Object item : items)
				array.add(convertParam(item));
			return array;
		}
		return new AMFDataItem(param.toString());
	}
}
