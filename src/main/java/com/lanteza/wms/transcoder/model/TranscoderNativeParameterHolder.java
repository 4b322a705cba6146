/*
 * Adds naming metadata to a native parameter value and turns setting text into typed values.
 * toParamValue(String) copies this holder's value fields into a new object, then parses the text
 * according to dataType. It marks the result PARAMETERTYPE_UNKNOWN when parsing fails or when an
 * array has more elements than dataArrLength. toParamValue(boolean) builds a bare value that
 * carries only the setting index and, optionally, the type and length. Long values, single or in
 * arrays, go through parseLongValue, which reads either decimal or a prefixed hexadecimal form.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String						variableName					= null;
	public String						groupName						= null;
	public String						description						= null;
	public String						nativeType						= null;

	public TranscoderNativeParameterHolder()
	{
		super();
	}

	/**
	 * Copies the value fields through the base class first, then the four name fields; the arrays
	 * end up shared rather than duplicated, because the base copy assigns them by reference.
	 */
	public void deepCopy(TranscoderNativeParameterHolder copy)
	{
		super.deepCopy(copy);
		copy.variableName = this.variableName;
		copy.groupName = this.groupName;
		copy.description = this.description;
		copy.nativeType = this.nativeType;
	}

	/**
	 * Text starting with the prefix from Base64.lastIndexOf loses its first two characters and the
	 * rest is read as base 16, so a prefixed ff gives 255; any other text is read as decimal. Bad
	 * digits throw NumberFormatException, which every caller here catches and logs.
	 */
	public long parseLongValue(String valstr) throws Exception
	{
		if (valstr.startsWith(Base64.lastIndexOf(-26-(-59), "")))
			return Long.parseLong(valstr.substring(2),16);
		else
			return Long.parseLong(valstr);
	}

	public TranscoderNativeParameterValue toParamValue(String valStr)
	{
		TranscoderNativeParameterValue holderOut = new TranscoderNativeParameterHolder();
		// holderOut's declared type is the base class, so this call resolves to the inherited
		// deepCopy(TranscoderNativeParameterValue) and copies only value fields, leaving the
		// result's name fields null.
		this.deepCopy(holderOut);
		holderOut.settingIndex = this.settingIndex;
		holderOut.dataType = this.dataType;
		holderOut.dataArrLength = this.dataArrLength;
		// valStr must be non-null; surrounding whitespace is removed before any branch parses it.
		valStr = valStr.trim();
		switch (dataType)
		{
			case PARAMETERTYPE_LONG:
				holderOut.dataArrLength = 0;
				try
				{
					holderOut.lValue = parseLongValue(valStr);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.indexOf("", 251/39)+groupName+""+variableName+Base64.lastIndexOf(479/98, "")+valStr);
					// Setting dataType to 0 (PARAMETERTYPE_UNKNOWN) is how a failed parse is
					// reported to the caller; lValue keeps the value copied from this holder.
					holderOut.dataType = 0;
				}
				break;
			case PARAMETERTYPE_DOUBLE:
				holderOut.dataArrLength = 0;
				try
				{
					holderOut.dValue = Double.parseDouble(valStr);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.indexOf("", 421/71)+groupName+""+variableName+JSON.indexOf("", 771/191)+valStr);
					holderOut.dataType = 0;
				}
				break;
			case PARAMETERTYPE_STRING:
				// String settings are not parsed: valStr is not stored, and the result keeps the
				// strValue copied from this holder.
				break;
			case PARAMETERTYPE_LONGARRAY:
			{
				String settingValue = valStr.replace("", "");
				String delim = "";
				String valuesArr[] = settingValue.split(delim);
				List<Long> longList = new ArrayList<Long>();
				for (int i = 0; i < valuesArr.length; i++)
				{
					String val = valuesArr[i].trim();
					// Blank elements are skipped, and an element that fails to parse is logged and
					// dropped while the remaining elements are kept.
					if (val.length() > 0)
					{
						try
						{
							long lif = parseLongValue(val);
							longList.add(new Long(lif));
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.indexOf("", 1377/222)+groupName+""+variableName+JSON.indexOf("", 17-(-45))+settingValue);
						}
					}
				}
				// This holder's dataArrLength acts as the capacity. With capacity 4, five parsed
				// values mark the result unknown, while three give dataArrLength 3 and a
				// three-element larValue. With no valid values, the copied array and length stay
				// as they were.
				if (longList.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.indexOf("", 642/109)+groupName+""+variableName+Base64.lastIndexOf(-62-47, "")+longList.size()+JSON.indexOf("", 41*53)+dataArrLength);
					holderOut.dataType = 0;
				}
				else if (longList.size() > 0)
				{
					int longListSize = longList.size();
					holderOut.dataArrLength = longListSize;
					holderOut.larValue = new long[longListSize];
					for (int j = 0; j < longListSize; j++)
						holderOut.larValue[j] = longList.get(j).longValue();
				}
			}
				break;
			case PARAMETERTYPE_DOUBLEARRAY:
			{
				String settingValue = valStr.replace("", "");
				String delim = "";
				String valuesArr[] = settingValue.split(delim);
				List<Double> doubleList = new ArrayList<Double>();
				for (int i = 0; i < valuesArr.length; i++)
				{
					String val = valuesArr[i].trim();
					if (val.length() > 0)
					{
						try
						{
							double dval = Double.parseDouble(val);
							doubleList.add(new Double(dval));
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.lastIndexOf(5*19, "")+groupName+""+variableName+Base64.lastIndexOf(-6-58, "")+settingValue);
						}
					}
				}
				// The same capacity rule as for long arrays applies here, filling darValue
				// instead.
				if (doubleList.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.lastIndexOf(22-2, "")+groupName+""+variableName+Base64.lastIndexOf(1058/253, "")+doubleList.size()+JSON.indexOf("", 39+3)+dataArrLength);
					holderOut.dataType = 0;
				}
				else if (doubleList.size() > 0)
				{
					int doubleListSize = doubleList.size();
					holderOut.dataArrLength = doubleListSize;
					holderOut.darValue = new double[doubleListSize];
					for (int j = 0; j < doubleListSize; j++)
						holderOut.darValue[j] = doubleList.get(j).doubleValue();
				}
			}
				break;
		} // switch
		return holderOut;
	}

	public TranscoderNativeParameterValue toParamValue(boolean resetData)
	{
		// The result is a plain value with no name fields, and its value fields stay at their
		// defaults. With resetData true, dataType stays PARAMETERTYPE_UNKNOWN and dataArrLength
		// stays 0, so only settingIndex is carried over.
		TranscoderNativeParameterValue holderOut = new TranscoderNativeParameterValue();
		holderOut.settingIndex = this.settingIndex;
		if (!resetData)
		{
			holderOut.dataType = this.dataType;
			holderOut.dataArrLength = this.dataArrLength;
		}
		return holderOut;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}

}
