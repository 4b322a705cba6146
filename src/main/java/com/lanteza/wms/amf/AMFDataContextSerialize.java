package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * What one message's serialisation keeps: the encoding written now (objectEncoding), the one to
 * switch to (targetEncoding), and the AMF3 objects and strings written so far.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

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

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * The reference index of obj if it was written before; else it is noted as written and -1 returned.
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string, as a reference when the same string was written before.
	 */
	public void writeString(DataOutputStream os, String str) throws IOException
	{
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(os);
			return;
		}
		Integer index = strings.get(str);
		if (index != null)
		{
			AMF3Utils.serializeInt(os, index.intValue() << 1);
			return;
		}
		strings.put(str, Integer.valueOf(strings.size()));
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		AMF3Utils.serializeInt(os, (bytes.length << 1) | 1);
		os.write(bytes);
	}
}
