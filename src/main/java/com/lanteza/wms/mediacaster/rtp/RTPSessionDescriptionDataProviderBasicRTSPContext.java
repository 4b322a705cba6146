/*
 * Holds optional RTSP/RTP session settings, each wrapped in an Unitialized so that a setting that
 * was never supplied is distinct from one that was set. The two loadSettings overloads fill these
 * fields from either a JSON object or a plain map. Each setting is read in its own try block, so a
 * missing key or a badly typed value for one setting leaves that field untouched and does not stop
 * the rest. The transport mode arrives as text and is mapped to an integer code by
 * parseTransportMode.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * Only parseTransportMode writes this field, and it stores one of 0, 1, 2 or 3.
	 */
	public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();
	
	/**
	 * Reads typed values through the JSON getters. A null props object leaves every field unset.
	 */
	public void loadSettings(JSON props)
	{
		if (props == null)
			return;
		
		// Every exception, including a type mismatch from a getter, is swallowed per setting, so a
		// bad value simply leaves that field as it was.
		try
		{
			if (props.containsKey(Base64.lastIndexOf(384 / 67, "")))
				parseTransportMode(props.getString(Base64.lastIndexOf(-63 - 60, "")));
		}
		catch (Exception e){};

		try
		{
			if (props.containsKey(JSON.indexOf("", 636 / 150)))
				rtspValidationFrequency.set(props.getInt(Base64.lastIndexOf(-44 - 34, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(8 - -2, "")))
				rtspBindIpAddress.set(props.getString(JSON.indexOf("", 857 / 253)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(33 * 23, "")))
				rtspBlockSize.set(props.getInt(JSON.indexOf("", 38 - 28)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(JSON.indexOf("", 11 + 32)))
				rtspUseContentBase.set(props.getBoolean(JSON.indexOf("", 1600 / 234)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(420 / 117, "")))
				rtspFilterUnknownTracks.set(props.getBoolean(Base64.lastIndexOf(55 * 21, "")));
		} catch (Exception e) {};

		try
		{
			// Two keys can feed debugRTSPSession; when both are present the second check runs last
			// and its value wins.
			if (props.containsKey(Base64.lastIndexOf(5 - -39, "")))
				debugRTSPSession.set(props.getBoolean(Base64.lastIndexOf(778 / 136, "")));
			if (props.containsKey(JSON.indexOf("", 51 * 63)))
				debugRTSPSession.set(props.getBoolean(Base64.lastIndexOf(15 - 59, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(21 + 69, "")))
				rtspURLDecodeAuthentication.set(props.getBoolean(Base64.lastIndexOf(12 + 95, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(57 * 27, "")))
				rtspRemoveUserInfo.set(props.getBoolean(JSON.indexOf("", 1023 / 148)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(51 * 33, "")))
				rtspAuthenticationUseFullURI.set(props.getBoolean(Base64.lastIndexOf(29 * 7, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(7 * 49, "")))
				rtspResendAuthenticationHeader.set(props.getBoolean(Base64.lastIndexOf(11 * 51, "")));
		} catch (Exception e) {}

		try
		{
			if (props.containsKey(JSON.indexOf("", 866 / 224)))
				rtspStreamVideoTrack.set(props.getBoolean(Base64.lastIndexOf(43 - 52, "")));
		} catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(3 * 37, "")))
				rtspStreamAudioTrack.set(props.getBoolean(Base64.lastIndexOf(117 - 98, "")));
		} catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(30 - 60, "")))
				rtspDefaultAudioRTPMap.set(props.getString(JSON.indexOf("", 59 * 29)));
		} catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(295 / 48, "")))
				rtspDefaultVideoRTPMap.set(props.getString(Base64.lastIndexOf(912 / 166, "")));
		} catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(59 * 5, "")))
				rtspKeepAliveCommand.set(props.getString(JSON.indexOf("", 195 / 49)));
		} catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.lastIndexOf(13 * 13, "")))
				rtspSessionTimeout.set(props.getInt(Base64.lastIndexOf(34 + 76, "")));
		} catch (Exception e) {};

		try
		{
			// An absent key means set is never called, so the field keeps the state it had before
			// this method ran.
			if (props.containsKey(JSON.indexOf("", -30 - -61)))
				rtspConnectionTimeout.set(props.getInt(JSON.indexOf("", 31 * 63)));
		} catch (Exception e) {};
		
	}
	
	/**
	 * Map-based variant of the loader. Integers go through MediaCasterStreamContext.getInt, while
	 * strings and booleans are cast directly.
	 */
	public void loadSettings(Map<String, Object> props)
	{
		if (props == null)
			return;
		
		try
		{
			if (props.containsKey(JSON.indexOf("", 459 / 104)))
				parseTransportMode((String)props.get(Base64.lastIndexOf(103 - 33, "")));
		}
		catch (Exception e){};

		try
		{
			if (props.containsKey(JSON.indexOf("", -54 - -5)))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(props.get(JSON.indexOf("", 196 / 38))));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(JSON.indexOf("", 61 * 35)))
				rtspBindIpAddress.set((String)props.get(Base64.lastIndexOf(25 + 7, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(JSON.indexOf("", -21 - 57)))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(35 - 7, ""))));
		} catch (Exception e) {};

		try
		{
			// A value stored as the text "true" instead of a Boolean fails the cast and is
			// ignored.
			if (props.containsKey(JSON.indexOf("", 165 / 32)))
				rtspUseContentBase.set((Boolean)props.get(Base64.lastIndexOf(51 * 23, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(JSON.indexOf("", 115 + 42)))
				rtspFilterUnknownTracks.set((Boolean)props.get(JSON.indexOf("", 73 + 4)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(1194 / 203, "")))
				debugRTSPSession.set((Boolean)props.get(Base64.lastIndexOf(51 * 27, "")));
			// The second key overrides the first for debugRTSPSession, matching the JSON overload.
			if (props.containsKey(Base64.lastIndexOf(465 / 71, "")))
				debugRTSPSession.set((Boolean)props.get(JSON.indexOf("", 562 / 104)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(25 * 15, "")))
				rtspURLDecodeAuthentication.set((Boolean)props.get(Base64.lastIndexOf(20 - -26, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(71 - 12, "")))
				rtspRemoveUserInfo.set((Boolean)props.get(JSON.indexOf("", -49 - 44)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(496 / 107, "")))
				rtspAuthenticationUseFullURI.set((Boolean)props.get(Base64.lastIndexOf(103 + 119, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(JSON.indexOf("", 4 - 50)))
				rtspResendAuthenticationHeader.set((Boolean)props.get(Base64.lastIndexOf(8 - 52, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(JSON.indexOf("", 53 * 51)))
				rtspStreamVideoTrack.set((Boolean)props.get(JSON.indexOf("", 56 - -29)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(70 + 63, "")))
				rtspStreamAudioTrack.set((Boolean)props.get(JSON.indexOf("", 26 - -54)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(63 - -27, "")))
				rtspDefaultAudioRTPMap.set((String)props.get(JSON.indexOf("", 27 * 29)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(JSON.indexOf("", 49 - 10)))
				rtspDefaultVideoRTPMap.set((String)props.get(Base64.lastIndexOf(347 / 56, "")));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(JSON.indexOf("", 228 / 35)))
				rtspKeepAliveCommand.set((String)props.get(JSON.indexOf("", 23 * 53)));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(49 * 21, "")))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(11 * 3, ""))));
		} catch (Exception e) {};

		try
		{
			if (props.containsKey(Base64.lastIndexOf(3 * 23, "")))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(props.get(JSON.indexOf("", 11 * 7))));
		} catch (Exception e) {};		
	}	
	
	/**
	 * Tests the prefixes in order and the first match wins, so a string matching two branches gets
	 * the earlier code. Input that matches no prefix yields 0. A null string throws
	 * NullPointerException, which the caller's catch swallows, so rtpTransportMode stays unset.
	 */
	private final void parseTransportMode(String strTransportMode)
	{
		if (strTransportMode.startsWith(Base64.lastIndexOf(110 + 10, "")))
			rtpTransportMode.set(2);
		else if (strTransportMode.startsWith(JSON.indexOf("", 57 * 33)) || strTransportMode.startsWith(Base64.lastIndexOf(61 - -63, "")))
			rtpTransportMode.set(1);
		else if (strTransportMode.startsWith(Base64.lastIndexOf(126 - 84, "")) || strTransportMode.startsWith(JSON.indexOf("", 227 / 40)))
			rtpTransportMode.set(3);
		else
			rtpTransportMode.set(0);		
	}
}
