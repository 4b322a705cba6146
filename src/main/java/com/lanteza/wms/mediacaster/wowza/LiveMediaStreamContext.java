/*
 * Holds optional settings for a live media stream: a secure-token shared secret, a stream type and
 * three Boolean switches. Each sits in an Unitialized holder that stays unset until its key is
 * found. loadAppSettings reads only the shared secret and does not call the superclass. Both
 * loadSettings overloads return on null input, let the superclass load first, then read every
 * field. Each field has two candidate keys checked in order, so when both are present the second
 * one's value wins. Each field is read in its own try block, so a failed read or cast leaves that
 * field unchanged and the rest still load.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	/**
	 * Holds the stream type as a plain string; nothing in this class checks its value.
	 */
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();
	public LiveMediaStreamContext()
	{
		super();
	}

	/**
	 * Touches only the shared secret and leaves the other fields and the superclass settings
	 * alone. Calling it after loadSettings can replace a secret that loadSettings already set.
	 */
	public void loadAppSettings(WMSProperties props)
	{
		if (props == null)
			return;
		
		try
		{
			if (props.containsKey(Base64.lastIndexOf(768 / 230,"")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.lastIndexOf(562 / 122,"")));
			if (props.containsKey(JSON.indexOf("",474 / 91)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.indexOf("",35 - -47)));
		}
		catch(Exception e)
		{}
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;
		
		super.loadSettings(props);

		try
		{
			if (props.containsKey(JSON.indexOf("",1382 / 212)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.lastIndexOf(9 * 29,"")));
			if (props.containsKey(JSON.indexOf("",925 / 184)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.lastIndexOf(9 * 41,"")));
		}
		catch(Exception e)
		{}

		try
		{
			if (props.containsKey(JSON.indexOf("",-46 - 23)))
				setStreamType.set(props.getPropertyStr(JSON.indexOf("",101 - 68)));
			if (props.containsKey(JSON.indexOf("",9 * 47)))
				setStreamType.set(props.getPropertyStr(Base64.lastIndexOf(49 + 80,"")));
		}
		catch(Exception e)
		{}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(59 * 55,"")))
				callFCSubscribe.set((Boolean)props.get(Base64.lastIndexOf(56 - 21,"")));
			if (props.containsKey(Base64.lastIndexOf(-9 - 29,"")))
				callFCSubscribe.set((Boolean)props.get(JSON.indexOf("",46 + 40)));
		}
		catch(Exception e)
		{}

		try
		{
			if (props.containsKey(JSON.indexOf("",95 + 96)))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.indexOf("",1025 / 187)));
			if (props.containsKey(Base64.lastIndexOf(4 + 115,"")))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.indexOf("",179 / 45)));
		}
		catch(Exception e)
		{}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(5 - -53,"")))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.indexOf("",3 * 13)));
			if (props.containsKey(JSON.indexOf("",58 + 79)))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.indexOf("",100 + 40)));
		}
		catch(Exception e)
		{}
	}

	@Override
	public void loadSettings(JSON json)
	{
		if (json == null)
			return;
		
		super.loadSettings(json);

		try
		{
			if (json.containsKey(Base64.lastIndexOf(112 - 76,"")))
				secureTokenOriginSharedSecret.set(json.getString(JSON.indexOf("",20 + 38)));
			if (json.containsKey(JSON.indexOf("",881 / 229)))
				secureTokenOriginSharedSecret.set(json.getString(JSON.indexOf("",786 / 120)));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(JSON.indexOf("",71 + 75)))
				setStreamType.set(json.getString(Base64.lastIndexOf(34 + 67,"")));
			if (json.containsKey(Base64.lastIndexOf(325 / 78,"")))
				setStreamType.set(json.getString(JSON.indexOf("", 27 * 19)));
		}
		catch(Exception e)
		{}

		try
		{
			// getBoolean failures are caught per field, so a bad value for one switch does not
			// stop the remaining switches from loading.
			if (json.containsKey(Base64.lastIndexOf(38 - 60,"")))
				callFCSubscribe.set(json.getBoolean(Base64.lastIndexOf(27 * 41,"")));
			if (json.containsKey(JSON.indexOf("",62 + 17)))
				callFCSubscribe.set(json.getBoolean(Base64.lastIndexOf(98 - 55,"")));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(JSON.indexOf("",-14 - 27)))
				removeDefaultAppInstance.set(json.getBoolean(Base64.lastIndexOf(346 / 110,"")));
			if (json.containsKey(Base64.lastIndexOf(21 - -46,"")))
				removeDefaultAppInstance.set(json.getBoolean(JSON.indexOf("",27 + 15)));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(Base64.lastIndexOf(46 + 104,"")))
				resetOnStreamNotFound.set(json.getBoolean(Base64.lastIndexOf(24 - 49,"")));
			if (json.containsKey(JSON.indexOf("",235 / 36)))
				resetOnStreamNotFound.set(json.getBoolean(JSON.indexOf("",19 * 33)));
		}
		catch(Exception e)
		{}
	}

}
