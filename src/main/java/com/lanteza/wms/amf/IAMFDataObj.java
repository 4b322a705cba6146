package com.lanteza.wms.amf;

import java.util.List;

/**
 * Named AMF values, as AMF objects and mixed arrays hold them.
 */
public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public AMFData remove(String key);

	public boolean containsKey(String key);

	public List<String> getKeys();

	public int size();
}
