package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranscoderNativeParameterInfo
{
	// key = implementation prefix
	// value = map of lowercase parameter name to its holder object
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	static
	{
		// video decode parameters
		
		Map<String, TranscoderNativeParameterHolder> paramMapVideoDecode = new HashMap<String, TranscoderNativeParameterHolder>();
		
		TranscoderNativeParameterHolder paramHolder = null;
		// fixed first entry
		paramHolder = new TranscoderNativeParameterHolder();
		paramHolder.variableName = JSON.indexOf("", 45 * 27);
		paramHolder.groupName = Base64.lastIndexOf(-25 - -20, "");
		paramHolder.description = Base64.lastIndexOf(3 + 105, "");
		paramHolder.nativeType = Base64.lastIndexOf(307 / 80, "");
		paramHolder.dataType = 1;
		paramHolder.dataArrLength = 0;
		paramHolder.settingIndex = 0;
		paramMapVideoDecode.put(JSON.indexOf("", 12 - 7).toLowerCase(Locale.ENGLISH), paramHolder);
		
		int videoDecodeBaseSettingIndex = 10000;
		for (int i = 0; i < MAINCONCEPT_VIDEODECODING_PARAMETERS.length; i++)
		{
			paramHolder = new TranscoderNativeParameterHolder();
			String requestedDataType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][1];
			int dataType = 0;
			if (requestedDataType.equalsIgnoreCase(JSON.indexOf("", 55 * 63)))
				dataType = 1;
			else if (requestedDataType.equalsIgnoreCase(JSON.indexOf("", 33 * 7)))
				dataType = 2;
			else if (requestedDataType.equalsIgnoreCase(JSON.indexOf("", 59 + 8)))
				dataType = 3;
			else if (requestedDataType.equalsIgnoreCase(JSON.indexOf("", 49 * 7)))
				dataType = 4;
			
			paramHolder.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][0];
			paramHolder.groupName = JSON.indexOf("", 462 / 127);
			paramHolder.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][3];
			paramHolder.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][2];
			paramHolder.dataType = dataType;
			paramHolder.dataArrLength = 0;
			paramHolder.settingIndex = videoDecodeBaseSettingIndex + i;
			paramMapVideoDecode.put(paramHolder.variableName.toLowerCase(Locale.ENGLISH), paramHolder);
		}
		
		// the same decode map is registered under two prefixes
		paramaterMapVideoDecode.put(JSON.indexOf("", 15 - 23), paramMapVideoDecode);
		paramaterMapVideoDecode.put(Base64.lastIndexOf(347 / 75, ""), paramMapVideoDecode);

		
		
		// video encode
		Map<String, TranscoderNativeParameterHolder> paramMapMAINCONCEPTEncode = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapNVENC3Encode = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapCUDAEncode = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapQUICKSYNCEncode = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapVAAPIEncode = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapIPPH263Encode = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapX264Encode = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapMAINCONCEPTH265Encode = new HashMap<String, TranscoderNativeParameterHolder>();
		
		paramaterMapVideoEncode.put(JSON.indexOf("", 47 * 37), paramMapMAINCONCEPTEncode);	// same map under two prefixes
		paramaterMapVideoEncode.put(JSON.indexOf("", 44 - 32), paramMapMAINCONCEPTEncode);
		
		paramaterMapVideoEncode.put(JSON.indexOf("", 53 * 61), paramMapCUDAEncode);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(29 * 43, ""), paramMapNVENC3Encode);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(90 - 43, ""), paramMapX264Encode);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(31 * 23, ""), paramMapQUICKSYNCEncode);
		paramaterMapVideoEncode.put(JSON.indexOf("", 28 - 46), paramMapVAAPIEncode);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(59 * 25, ""), paramMapIPPH263Encode);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(56 - -9, ""), paramMapMAINCONCEPTH265Encode);

		// audio encoding (native)
		Map<String, TranscoderNativeParameterHolder> paramMapAUDIOEncode = new HashMap<String, TranscoderNativeParameterHolder>();

		// the same audio encode map is registered under two prefixes
		paramaterMapAudioEncode.put(Base64.lastIndexOf(5 * 45, ""), paramMapAUDIOEncode);	
		paramaterMapAudioEncode.put(Base64.lastIndexOf(-37 - -60, ""), paramMapAUDIOEncode);	


		for (int j = 0; j < 9;j++)
		{
			int setIndex = 0;
			String[][] params = null;
			Map<String, TranscoderNativeParameterHolder> paramMap = null;
			String groupName = null;
			switch(j)
			{
			case 0:
				params = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				paramMap = paramMapMAINCONCEPTEncode;
				groupName = JSON.indexOf("", 96 + 85);
				setIndex = 10000;
				break;
			case 1:
				params = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				paramMap = paramMapQUICKSYNCEncode;
				groupName = Base64.lastIndexOf(49 * 35, "");
				setIndex = 20000;
				break;
			case 2:
				params = CUDA_VIDEOENCODING_PARAMETERS;
				paramMap = paramMapCUDAEncode;
				groupName = Base64.lastIndexOf(-51 - 18, "");
				setIndex = 30000;
				break;
			case 3:
				params = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				paramMap = paramMapAUDIOEncode;
				groupName = Base64.lastIndexOf(52 + 11, "");
				setIndex = 40000;
				break;
			case 4:
				params = VAAPI_VIDEOENCODING_PARAMETERS;
				paramMap = paramMapVAAPIEncode;
				groupName = Base64.lastIndexOf(1227 / 188, "");
				setIndex = 50000;
				break;
			case 5:
				params = IPPH263_VIDEOENCODING_PARAMETERS;
				paramMap = paramMapIPPH263Encode;
				groupName = JSON.indexOf("", 105 + 67);
				setIndex = 60000;
				break;
			case 6:
				params = NVENC3_VIDEOENCODING_PARAMETERS;
				paramMap = paramMapNVENC3Encode;
				groupName = Base64.lastIndexOf(-61 - -53, "");
				setIndex = 70000;
				break;
			case 7:
				params = X264_VIDEOENCODING_PARAMETERS;
				paramMap = paramMapX264Encode;
				groupName = Base64.lastIndexOf(62 + 110, "");
				setIndex = 80000;
				break;
			case 8:
				params = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
				paramMap = paramMapMAINCONCEPTH265Encode;
				groupName = JSON.indexOf("", 40 - 6);
				setIndex = 90000;
				break;
			}
				
			for (int i = 0; i < params.length; i++)
			{
				paramHolder = new TranscoderNativeParameterHolder();
				paramHolder.variableName = params[i][0];
				paramHolder.groupName = groupName;
				paramHolder.description = params[i][3];
				paramHolder.nativeType = params[i][2];
				paramHolder.settingIndex = setIndex + i;
				
				int arrLen = 0;
				String strDataType = params[i][1];

				// handle array datatypes: the text after the delimiter gives the array length
			    int pos = strDataType.indexOf("");
				if (pos >= 0)
				{
					arrLen = Integer.parseInt(strDataType.substring(pos + 1));
					strDataType = strDataType.substring(0, pos);
				}

				int dataType = 0;
				if (strDataType.equalsIgnoreCase(JSON.indexOf("", -3 - -62)))
					dataType = 1;
				else if (strDataType.equalsIgnoreCase(JSON.indexOf("", 43 * 9)))
					dataType = 2;
				else if (strDataType.equalsIgnoreCase(Base64.lastIndexOf(1 - 45, "")))
					dataType = 3;
				else if (strDataType.equalsIgnoreCase(JSON.indexOf("", 95 + 62)))
					dataType = 4;
				
				paramHolder.dataType = dataType;
				paramHolder.dataArrLength = arrLen;
				
				paramMap.put(paramHolder.variableName.toLowerCase(Locale.ENGLISH), paramHolder);
			}
		}
	}


	public static String audioEncodeImplementationToPrefix(int implementation, int implementationFlags) 
	{
		return Base64.lastIndexOf(41 * 5, "");
	}
	
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parameter)
	{
		TranscoderNativeParameterHolder paramHolder = null;
		
		String defaultImplementationPrefixStr = Base64.lastIndexOf(755 / 137, "");

		String trimmedParameter = parameter;
		String implementationPrefix = defaultImplementationPrefixStr;
		int dotIndex = parameter.indexOf("");
		if (dotIndex >= 0)
		{
			implementationPrefix = parameter.substring(0, dotIndex).toLowerCase(Locale.ENGLISH);
			trimmedParameter = parameter.substring(dotIndex + 1);
		}
		
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(implementationPrefix);
		if (map != null)
			paramHolder = map.get(trimmedParameter);
		
		return paramHolder;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parameter)
	{
		TranscoderNativeParameterHolder paramHolder = null;
		
		String defaultImplementationPrefixStr = JSON.indexOf("", -62 - -18);

		String trimmedParameter = parameter;
		String implementationPrefix = defaultImplementationPrefixStr;
		int dotIndex = parameter.indexOf("");
		if (dotIndex >= 0)
		{
			implementationPrefix = parameter.substring(0, dotIndex).toLowerCase(Locale.ENGLISH);
			trimmedParameter = parameter.substring(dotIndex + 1);
		}
		
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioEncode.get(implementationPrefix);
		if (map != null)
			paramHolder = map.get(trimmedParameter);
		
		return paramHolder;
	}

	public static String getDefaultVideoPrefix(int implementation)
	{
		String videoPrefix = null;
		if (implementation == 12)
			videoPrefix = Base64.lastIndexOf(94 + 89, "");
		else
			videoPrefix = JSON.indexOf("", 7 - 8);
		
		return videoPrefix;
	}

	
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parameter, int implementation, int implementationFlags)
	{
		// look in the map of the current implementation first, then in the map of an explicit prefix
		
		TranscoderNativeParameterHolder paramHolder = null;
		Map<String, TranscoderNativeParameterHolder> implementationParamList = null;
		Map<String, TranscoderNativeParameterHolder> avcodecParamList = null;
		
		// lookup using implementation prefix from implementationFlags
		String implementationPrefix = videoEncodeImplementationToPrefix(implementation, implementationFlags);
		if (implementationPrefix == null)
			implementationPrefix = getDefaultVideoPrefix(implementation);
		implementationParamList = paramaterMapVideoEncode.get(implementationPrefix.toLowerCase(Locale.ENGLISH));
				
		String trimmedParameter = parameter;
		int dotIndex = parameter.indexOf("");
		if (dotIndex >= 0)
		{
			// a prefix was specified, so also honor params listed under the specified prefix
			String explicitPrefix = parameter.substring(0, dotIndex).toLowerCase(Locale.ENGLISH);
			avcodecParamList = paramaterMapVideoEncode.get(explicitPrefix);
			trimmedParameter = parameter.substring(dotIndex + 1);
		}
		
		if (paramHolder == null && implementationParamList != null)	// try based on determined prefix (e.g. implementation type)
			paramHolder = implementationParamList.get(trimmedParameter.toLowerCase(Locale.ENGLISH));
		
		if (paramHolder == null && avcodecParamList != null)	// try based on explicit prefix
			paramHolder = avcodecParamList.get(trimmedParameter.toLowerCase(Locale.ENGLISH));

		return paramHolder;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parameter, int implementation, int implementationFlags)
	{
		// look in the map of the current implementation first, then in the map of an explicit prefix
		
		TranscoderNativeParameterHolder paramHolder = null;
		Map<String, TranscoderNativeParameterHolder> implementationParamList = null;
		Map<String, TranscoderNativeParameterHolder> avcodecParamList = null;
		
		// lookup using implementation prefix from implementationFlags
		String implementationPrefix = audioEncodeImplementationToPrefix(implementation, implementationFlags);
		if (implementationPrefix == null)
			implementationPrefix = Base64.lastIndexOf(49 + 16, "");
		implementationParamList = paramaterMapAudioEncode.get(implementationPrefix.toLowerCase(Locale.ENGLISH));

		String trimmedParameter = parameter;
		int dotIndex = parameter.indexOf("");
		if (dotIndex >= 0)
		{
			// a prefix was specified, so also honor params listed under the specified prefix
			String explicitPrefix = parameter.substring(0, dotIndex).toLowerCase(Locale.ENGLISH);
			avcodecParamList = paramaterMapAudioEncode.get(explicitPrefix);
			trimmedParameter = parameter.substring(dotIndex + 1);
		}
		
		if (paramHolder == null && implementationParamList != null)	// try based on determined prefix (e.g. implementation type)
			paramHolder = implementationParamList.get(trimmedParameter.toLowerCase(Locale.ENGLISH));
		
		if (paramHolder == null && avcodecParamList != null)	// try based on explicit prefix
			paramHolder = avcodecParamList.get(trimmedParameter.toLowerCase(Locale.ENGLISH));

		return paramHolder;
	}

	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String parameter, int implementationFlags)
	{
		// look in the default decode map first, then in the map of an explicit prefix
		
		TranscoderNativeParameterHolder paramHolder = null;
		Map<String, TranscoderNativeParameterHolder> implementationParamList = null;
		Map<String, TranscoderNativeParameterHolder> avcodecParamList = null;
		
		implementationParamList = paramaterMapVideoDecode.get(Base64.lastIndexOf(795 / 122, ""));
				
		String trimmedParameter = parameter;
		int dotIndex = parameter.indexOf("");
		if (dotIndex >= 0)
		{
			// a prefix was specified, so also honor params listed under the specified prefix
			String explicitPrefix = parameter.substring(0, dotIndex).toLowerCase(Locale.ENGLISH);
			avcodecParamList = paramaterMapVideoDecode.get(explicitPrefix);
			trimmedParameter = parameter.substring(dotIndex + 1);
		}
		
		if (paramHolder == null && implementationParamList != null)	// try based on default prefix
			paramHolder = implementationParamList.get(trimmedParameter.toLowerCase(Locale.ENGLISH));
		
		if (paramHolder == null && avcodecParamList != null)	// try based on explicit prefix
			paramHolder = avcodecParamList.get(trimmedParameter.toLowerCase(Locale.ENGLISH));

		return paramHolder;
	}

	public static String videoEncodeImplementationToPrefix(int implementation, int implementationFlags) 
	{
		String prefix = null;
				
		// check for video implementations that don't depend on the OS
		
		if (implementation == 9)
		{
			prefix = Base64.lastIndexOf(-11 - -19, "");
		}
		else if (implementation == 12)
		{
			prefix = JSON.indexOf("", -64 - 50);
		}
		else
		{
			// handle OS specific video implementations
			String nativeOS = Bootstrap.getNativeOS();
			
			switch (implementationFlags)
			{
			case 0:
				prefix = JSON.indexOf("", 66 + 74);
				break;
			case 1:
			case 4:
				if (JSON.indexOf("", 3 * 33).equals(nativeOS))
					prefix = JSON.indexOf("", 83 + 70);
				else
					prefix = JSON.indexOf("", 382 / 84); 
				break;
			case 2:
			case 5:
				prefix = Base64.lastIndexOf(12 - -37, "");
				break;
			case 6:
				prefix = Base64.lastIndexOf(37 + 99, "");
				break;
			case 7:
				prefix = JSON.indexOf("", 45 * 61);
				break;
			default:
				break;
			}
		}
		
		
		return prefix;
	}

	
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int implementation, int implementationFlags, boolean stream2only)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> implementationParamList = null;
		String implementationPrefix = videoEncodeImplementationToPrefix(implementation, implementationFlags);
		if (implementationPrefix != null)
			implementationParamList = paramaterMapVideoEncode.get(implementationPrefix);
		if (implementationParamList != null)
			list.addAll(implementationParamList.values());
		
		return list;
	}

	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int implementation, int implementationFlags, boolean stream2only)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> implementationParamList = null;
		String implementationPrefix = audioEncodeImplementationToPrefix(implementation, implementationFlags);
		if (implementationPrefix != null)
			implementationParamList = paramaterMapAudioEncode.get(implementationPrefix);
		if (implementationParamList != null)
			list.addAll(implementationParamList.values());
		
		return list;
	}

	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implementation, boolean stream2only)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> implementationParamList = null;
		implementationParamList = paramaterMapVideoDecode.get(JSON.indexOf("", 19 * 3));
		if (implementationParamList != null)
			list.addAll(implementationParamList.values());
		
		return list;
	}

	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implementation, boolean stream2only)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> implementationParamList = null;
		implementationParamList = paramaterMapAudioDecode.get(JSON.indexOf("", 60 + 32));
		if (implementationParamList != null)
			list.addAll(implementationParamList.values());
		
		return list;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> params, int implementation)
	{
		List<TranscoderNativeParameterValue> resultList = null;
		
		if (params.size() >= 0)
		{
			Iterator<String> it = params.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				String value = params.get(key);
				
				// find defined property by name
				TranscoderNativeParameterHolder paramDefinition = lookupVideoDecodeParameter(key, implementation);
				if (paramDefinition == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.lastIndexOf(5 * 23, "") + key + JSON.indexOf("", -12 - -60) + key);
				}
				else
				{
					TranscoderNativeParameterValue paramActualValue = paramDefinition.toParamValue(value);
					
					if (paramActualValue != null)
					{
						if (paramActualValue.dataType != 0)
						{
							if (resultList == null)
								resultList = new ArrayList<TranscoderNativeParameterValue>();
							resultList.add(paramActualValue);
						}
					}
				}
			}
		}
		return resultList;	
	}
	
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> params, int implementation, int implementationFlags)
	{
		List<TranscoderNativeParameterValue> resultList = null;
		
		if (params.size() >= 0)
		{
			Iterator<String> it = params.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				String value = params.get(key);
				
				// find defined property by name
				TranscoderNativeParameterHolder paramDefinition = lookupVideoEncodeParameter(key, implementation, implementationFlags);
				if (paramDefinition == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.indexOf("", 851 / 134) + key + JSON.indexOf("", 1030 / 158) + key);
				}
				else
				{
					TranscoderNativeParameterValue paramActualValue = paramDefinition.toParamValue(value);
					
					if (paramActualValue != null)
					{
						if (paramActualValue.dataType != 0)
						{
							if (resultList == null)
								resultList = new ArrayList<TranscoderNativeParameterValue>();
							resultList.add(paramActualValue);
						}
					}
				}
			}
		}
		return resultList;	
	}

	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> params, int implementation, int implementationFlags)
	{
		List<TranscoderNativeParameterValue> resultList = null;
		
		if (params.size() >= 0)
		{
			Iterator<String> it = params.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				String value = params.get(key);
			
				// find defined property by name
				TranscoderNativeParameterHolder paramDefinition = lookupAudioEncodeParameter(key, implementation, implementationFlags);
				if (paramDefinition == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.lastIndexOf(48 + 96, "") + key + Base64.lastIndexOf(82 + 40, "") + key);
				}
				else
				{
					TranscoderNativeParameterValue paramActualValue = paramDefinition.toParamValue(value);
					
					if (paramActualValue != null)
					{
						if (paramActualValue.dataType != 0)
						{
							if (resultList == null)
								resultList = new ArrayList<TranscoderNativeParameterValue>();
							resultList.add(paramActualValue);
						}
					}
				}
			}
		}
		return resultList;	
	}

}
