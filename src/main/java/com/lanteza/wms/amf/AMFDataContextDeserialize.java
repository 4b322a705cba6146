package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * What one message's deserialisation keeps: the encoding read now, and the objects, strings and
 * AMF3 traits read so far, which later values may refer to.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<AMFDataObj.Traits> traits = new ArrayList<AMFDataObj.Traits>();
	private int intData = 0;
	private boolean hasIntData = false;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public void addObject(AMFData obj)
	{
		objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		return objects.get(index);
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return strings.get(index);
	}

	public void addTraits(AMFDataObj.Traits t)
	{
		traits.add(t);
	}

	public AMFDataObj.Traits getTraits(int index)
	{
		return traits.get(index);
	}

	/**
	 * The U29 header of an AMF3 object or array, read before the value's own deserialize.
	 */
	public void setIntData(int intData)
	{
		this.intData = intData;
		this.hasIntData = true;
	}

	public boolean isIntData()
	{
		return hasIntData;
	}

	public int clearIntData()
	{
		hasIntData = false;
		return intData;
	}
}
