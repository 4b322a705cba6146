/*
 * Defines the setting keys plus two loaders that fill streamTimeout and reconectWaitTime from
 * WMSProperties or from JSON, and only when the key is present. Each key is parsed in its own try
 * block, so a bad value for one key logs a warning and leaves that setting untouched without
 * affecting the other. getURI reads the uri key from JSON.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Per stream settings of a media caster, read from its properties or from the JSON a stream name alias resolves to
 * (for example {"uri": "...", "streamTimeout": 12000}); a setting left unset keeps the caster's own value.
 */
public abstract class MediaCasterStreamContext
{
	public static final String KEY_URI = "uri";
	public static final String KEY_STREAMTIMEOUT = "streamTimeout";
	public static final String KEY_RECONNECTWAITTIME = "reconnectWaitTime";

	/**
	 * Unitialized wrappers keep "not given" apart from any number; set is called only when a key
	 * is present and its value parses.
	 */
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();

	public static String getURI(JSON json)
	{
		// A null json or a missing key gives null rather than an exception.
		if (json == null || !json.containsKey(KEY_URI))
			return null;
		return json.getString(KEY_URI);
	}

	public static int getInt(Object value)
	{
		// A Number is narrowed with intValue, so 12000.7 becomes 12000. Anything else goes through
		// toString and trim, so " 5000 " gives 5000, while "5s" throws NumberFormatException and a
		// null value throws NullPointerException; loadSettings catches both.
		if (value instanceof Number)
			return ((Number)value).intValue();
		return Integer.parseInt(value.toString().trim());
	}

	public void loadSettings(WMSProperties props)
	{
		// A null props leaves both settings as they were.
		if (props == null)
			return;
		try
		{
			// A call with the key present overwrites an earlier value, while a call without the
			// key keeps it.
			if (props.containsKey(KEY_STREAMTIMEOUT))
				streamTimeout.set(getInt(props.get(KEY_STREAMTIMEOUT)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamContext.class).warn("MediaCasterStreamContext.loadSettings: invalid " + KEY_STREAMTIMEOUT + ": " + e.toString());
		}
		try
		{
			if (props.containsKey(KEY_RECONNECTWAITTIME))
				reconectWaitTime.set(getInt(props.get(KEY_RECONNECTWAITTIME)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamContext.class).warn("MediaCasterStreamContext.loadSettings: invalid " + KEY_RECONNECTWAITTIME + ": " + e.toString());
		}
	}

	public void loadSettings(JSON json)
	{
		if (json == null)
			return;
		try
		{
			// Conversion here is left to json.getInt, so the accepted forms follow that library
			// rather than getInt above.
			if (json.containsKey(KEY_STREAMTIMEOUT))
				streamTimeout.set(json.getInt(KEY_STREAMTIMEOUT));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamContext.class).warn("MediaCasterStreamContext.loadSettings: invalid " + KEY_STREAMTIMEOUT + ": " + e.toString());
		}
		try
		{
			if (json.containsKey(KEY_RECONNECTWAITTIME))
				reconectWaitTime.set(json.getInt(KEY_RECONNECTWAITTIME));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamContext.class).warn("MediaCasterStreamContext.loadSettings: invalid " + KEY_RECONNECTWAITTIME + ": " + e.toString());
		}
	}
}
