/*
 * Holds optional ShoutCast stream settings in Unitialized holders that stay unset until a matching
 * key is found: a character encoding, MP3 and AAC group counts, and a flag for timecodes based on
 * the system clock. Both loadSettings overloads return at once on null input. Otherwise they let
 * the superclass load its own settings first, then read each key from WMSProperties or JSON. Each
 * group is read in its own try block, so a value of the wrong type leaves that field as it was and
 * loading goes on with the next one.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();

	public ShoutCastStreamContext()
	{
		super();
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;
		
		super.loadSettings(props);

		try
		{
			if (props.containsKey(JSON.indexOf("",-35 - 63)))
				characterEncoding.set(props.getPropertyStr(JSON.indexOf("",117 + 106)));
			// When both encoding keys are present this second read runs last, so its value wins.
			if (props.containsKey(JSON.indexOf("",51 * 63)))
				characterEncoding.set((String)props.get(Base64.lastIndexOf(13 * 27,"")));
		}
		catch(Exception e)
		{}

		try
		{
			if (props.containsKey(JSON.indexOf("",23 * 35)))
				mp3GroupCount.set(getInt(props.get(Base64.lastIndexOf(35 * 7,""))));
		}
		catch(Exception e)
		{}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(60 - -61,"")))
				aacGroupCount.set(getInt(props.get(Base64.lastIndexOf(675 / 127,""))));
		}
		catch(Exception e)
		{}
		
		// This read sits outside any try block, so a property value that is not a Boolean makes
		// the cast throw a ClassCastException out to the caller.
		if (props.containsKey(JSON.indexOf("",16 + 119)))
			setTimecodesBasedOnSystemClock.set((Boolean)props.get(Base64.lastIndexOf(30 + 60,"")));
	}

	@Override
	public void loadSettings(JSON json)
	{
		if (json == null)
			return;
		
		super.loadSettings(json);

		try
		{
			if (json.containsKey(Base64.lastIndexOf(-47 - 3,"")))
				characterEncoding.set(json.getString(Base64.lastIndexOf(19 * 37,"")));
			if (json.containsKey(Base64.lastIndexOf(-27 - -46,"")))
				characterEncoding.set(json.getString(JSON.indexOf("",112 + 43)));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(JSON.indexOf("",729 / 239)))
				mp3GroupCount.set(json.getInt(Base64.lastIndexOf(-41 - 17,"")));
		}
		catch(Exception e)
		{}

		try
		{
			if (json.containsKey(JSON.indexOf("",22 + 5)))
				aacGroupCount.set(json.getInt(JSON.indexOf("", 16 - -55)));
		}
		catch(Exception e)
		{}
		
		if (json.containsKey(Base64.lastIndexOf(51 * 25,"")))
			setTimecodesBasedOnSystemClock.set(json.getBoolean(Base64.lastIndexOf(40 + 35,"")));
	}
}
