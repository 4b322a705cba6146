package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample descriptions of a data track: one entry a data type, each only the entry header.
 */
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	@Override
	public int parse(byte[] data)
	{
		return (data == null || data.length < ENTRYHEADERSIZE) ? 0 : ENTRYHEADERSIZE;
	}

	@Override
	public boolean equals(Object object)
	{
		return object instanceof QTWriterTrackCodecConfigData && dataTypes.equals(((QTWriterTrackCodecConfigData)object).dataTypes);
	}
}
