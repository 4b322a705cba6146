/*
 * Loads RTP and RTSP stream settings into public holder fields from either a property map or a
 * JSON object, on top of whatever the parent stream context loads. Both loaders return at once on
 * null input and let the parent class read its settings first. They then check keys one by one,
 * set only the fields whose key is present, and finally pass the same input to the owned MPEG-TS
 * depacketizer context. When two keys feed one field, the second check runs later, so its value is
 * the one left set. Callers read the fields directly after a load.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

/**
 * Holds per-stream settings. Each public field starts as a fresh holder and is written only by the
 * two loadSettings methods when its key is found, so a field whose key never appears keeps its
 * constructed state.
 */
public class RTPStreamContext extends MediaCasterStreamContext
{	
	/**
	 * Address holders are filled from string values read by key. No format check is made here, so
	 * any text stored under the key is kept as given.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();

	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	
	/**
	 * The origin address and its type are loaded independently of the connection pair above, each
	 * from its own key.
	 */
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	
	/**
	 * Set through getInt from properties, or through getInt on the JSON object. Either of two keys
	 * may supply it, and when both are present the second one read wins.
	 */
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();

	/**
	 * Flag fields loaded from properties are cast straight to Boolean, so the stored value must
	 * already be a Boolean rather than a string.
	 */
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	
	/**
	 * Delivery delay and count each accept two keys, read in order inside one try block per field.
	 */
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
	
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
	
	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	
	/**
	 * The property loader reads this by casting to Integer, unlike rtspSessionTimeout, which goes
	 * through getInt, so here a value of another type is not converted.
	 */
	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
    
    /**
     * The two refuse flags come from separate keys and separate checks, so either may be set
     * without the other.
     */
    public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
    public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();
		
	/**
	 * Created with this context and never replaced, so the getter returns the same object that
	 * both loaders forward their input to last.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		return dePacketizerMPEGTSContext;
	}
	
	/**
	 * Integer conversions in this loader sit inside try blocks that ignore failures, but the
	 * Boolean and Integer casts do not. A value of the wrong type therefore throws out of this
	 * method and leaves every later field, and the depacketizer context, unloaded.
	 */
	@Override
	public void loadSettings(WMSProperties streamProperties)
	{
		// A null map loads nothing, not even the parent settings.
		if(streamProperties == null)
				return;
	
		// Parent settings load first, so whatever the parent reads is already set before the
		// stream-specific keys here.
		super.loadSettings(streamProperties);
		
		//	BIND IP ADDRESS
		if(streamProperties.containsKey(Base64.lastIndexOf(349/54, "")))
			rtspBindIpAddress.set(streamProperties.getPropertyStr(Base64.lastIndexOf(55*3, "")));
			
		//CONNECTION ADDRESS
		if(streamProperties.containsKey(Base64.lastIndexOf(871/126, "")))
			rtspConnectionIpAddress.set(streamProperties.getPropertyStr(JSON.indexOf("", 718/220)));
		if(streamProperties.containsKey(JSON.indexOf("", 61*63)))
			rtspConnectionAddressType.set(streamProperties.getPropertyStr(JSON.indexOf("", -19-24)));

		//ORIGIN ADDRESS
		if(streamProperties.containsKey(Base64.lastIndexOf(1379/234, "")))
			rtspOriginIpAddress.set(streamProperties.getPropertyStr(Base64.lastIndexOf(53-(-34), "")));
		if(streamProperties.containsKey(Base64.lastIndexOf(44-24, "")))
			rtspOriginAddressType.set(streamProperties.getPropertyStr(JSON.indexOf("", 20-(-32))));
	
		// If getInt fails on the first key, the exception jumps to the empty catch and the second
		// key is never checked. If both keys convert, for example 5000 then 8000, the field ends
		// at 8000.
		try
		{
			if(streamProperties.containsKey(Base64.lastIndexOf(5*63, "")))
				streamReadyTimeout.set(getInt(streamProperties.get(Base64.lastIndexOf(717/185, ""))));
			if(streamProperties.containsKey(JSON.indexOf("", 57*39)))
				streamReadyTimeout.set(getInt(streamProperties.get(JSON.indexOf("", 35*33))));
		}
		catch(Exception e) {}
		
		//	METADATA PROVIDER PATH
		if(streamProperties.containsKey(JSON.indexOf("", 53*11)))
		{
			rtpMetadataProviderPath.set(streamProperties.getPropertyStr(JSON.indexOf("", 616/147)));
		}

		//FORCE MPEG-TS OUTPUT
		if (streamProperties.containsKey(Base64.lastIndexOf(548/106, "")))
			isForceMPEGTSOut.set((Boolean) streamProperties.get(Base64.lastIndexOf(9-(-60), "")));
		// Runs after the check above, so when both keys are present this value replaces the
		// earlier one.
		if (streamProperties.containsKey(Base64.lastIndexOf(49*39, "")))
			isForceMPEGTSOut.set((Boolean) streamProperties.get(Base64.lastIndexOf(27*13, "")));
		
		if (streamProperties.containsKey(Base64.lastIndexOf(34+113, "")))
			refuseIncomingUDPConnections.set((Boolean) streamProperties.get(Base64.lastIndexOf(3*35, "")));
		if (streamProperties.containsKey(Base64.lastIndexOf(47*33, "")))
			refuseOutgoingUDPConnections.set((Boolean) streamProperties.get(JSON.indexOf("", 38+119)));
		
		//RTSP Interleaved
		if (streamProperties.containsKey(Base64.lastIndexOf(39+7, "")))
			isForceRTSPInterleaved.set((Boolean) streamProperties.get(JSON.indexOf("", 8+73)));
		if (streamProperties.containsKey(Base64.lastIndexOf(12-(-29), "")))
			isForceRTSPInterleaved.set((Boolean) streamProperties.get(JSON.indexOf("", 940/252)));
		
		
		// Delay and count use separate try blocks, so a bad delay value does not stop the count
		// from loading.
		try
		{
			//UDP MANAGED DELIVERY
			if (streamProperties.containsKey(JSON.indexOf("", -13-(-32))))
				udpManagedDeliveryDelay.set(getInt(streamProperties.get(JSON.indexOf("", -58-(-49)))));
			if (streamProperties.containsKey(JSON.indexOf("", 74+91)))
				udpManagedDeliveryDelay.set(getInt(streamProperties.get(Base64.lastIndexOf(2-62, ""))));
		}
		catch(Exception e) {}
		
		try
		{
			if (streamProperties.containsKey(Base64.lastIndexOf(32+120, "")))
				udpManagedDeliveryCount.set(getInt(streamProperties.get(Base64.lastIndexOf(60-43, ""))));
			if (streamProperties.containsKey(Base64.lastIndexOf(-48-56, "")))
				udpManagedDeliveryCount.set(getInt(streamProperties.get(JSON.indexOf("", 82+88))));
		}
		catch(Exception e) {}
		
		
		// Session name and description are plain strings read with getPropertyStr, so they sit
		// outside any try.
		if (streamProperties.containsKey(JSON.indexOf("", 41*39)))
			rtspSessionName.set(streamProperties.getPropertyStr(Base64.lastIndexOf(105+116, "")));
		if (streamProperties.containsKey(JSON.indexOf("", 49*57)))
			rtspSessionDescription.set(streamProperties.getPropertyStr(Base64.lastIndexOf(18+77, "")));

		
		//SEND SDES EVENTS
		if(streamProperties.containsKey(JSON.indexOf("", 13+33)))
			sendSDESEvents.set((Boolean)streamProperties.get(Base64.lastIndexOf(61*39, "")));
		// Second key for the SDES flag. Like the first, its value is cast to Boolean with no try
		// around it.
		if(streamProperties.containsKey(JSON.indexOf("", 1087/198)))
			sendSDESEvents.set((Boolean)streamProperties.get(Base64.lastIndexOf(66+78, "")));
		
		//ENABLE RTSP VOD
		if(streamProperties.containsKey(Base64.lastIndexOf(5*33, "")))
			enableRTSPVOD.set((Boolean)streamProperties.get(Base64.lastIndexOf(43-3, "")));
		if(streamProperties.containsKey(Base64.lastIndexOf(29*21, "")))
			enableRTSPVOD.set((Boolean)streamProperties.get(Base64.lastIndexOf(81+99, "")));

		//ALWAYS USE SDP PORTS
		if(streamProperties.containsKey(Base64.lastIndexOf(-51-8, "")))
			rtspAlwaysUseSDPPorts.set((Boolean)streamProperties.get(JSON.indexOf("", 92-42)));

		//IGNORE PROFILE LEVEL ID
		if(streamProperties.containsKey(JSON.indexOf("", 28+112)))
			rtpIgnoreProfileLevelId.set((Boolean)streamProperties.get(JSON.indexOf("", 332/110)));

		//IGNORE SPROP PARAMETER SETS
		if(streamProperties.containsKey(JSON.indexOf("", 1391/199)))
			rtpIgnoreSPropParameterSets.set((Boolean)streamProperties.get(JSON.indexOf("", 748/130)));
		
		//RESYNC AUDIO VIDEO ON SENDER REPORTS
		if(streamProperties.containsKey(JSON.indexOf("", 20+9)))
			resyncAudioVideoOnSR.set((Boolean)streamProperties.get(JSON.indexOf("", 680/167)));
		
		//BLOCK UDP OUT
		if(streamProperties.containsKey(Base64.lastIndexOf(5*45, "")))
			blockUDPOut.set((Boolean)streamProperties.get(Base64.lastIndexOf(61-(-21), "")));
		
		// Cast with no try, so a value stored here as a string throws ClassCastException rather
		// than being parsed.
		if(streamProperties.containsKey(Base64.lastIndexOf(61*43, "")))
			rtspMaximumPendingWriteBytes.set((Integer)streamProperties.get(Base64.lastIndexOf(64-46, "")));
		
		// A failed conversion leaves the session timeout as it was and moves on to the
		// depacketizer step.
		try
		{
			if(streamProperties.containsKey(JSON.indexOf("", 23*17)))
				rtspSessionTimeout.set(getInt(streamProperties.get(Base64.lastIndexOf(-41-44, ""))));
		}
		catch(Exception e){}
		
		// Handed the same property map last, after every field here is set. It is skipped if any
		// earlier cast has thrown.
		dePacketizerMPEGTSContext.loadSettings(streamProperties);
	}
	
	/**
	 * Unlike the property version, each setting here sits in its own try block, so a missing or
	 * mistyped value skips only that one setting and the rest still load.
	 */
	@Override
	public void loadSettings(JSON obj)
	{
		// Null returns before the parent loader runs, so a null object changes nothing.
		if(obj == null)
			return;
		
		super.loadSettings(obj);
		
		// Exceptions from getString are swallowed, leaving the bind address as it was.
		try
		{
			if (obj.containsKey(JSON.indexOf("", 753/140)))
				rtspBindIpAddress.set(obj.getString(Base64.lastIndexOf(109+67, "")));
		}
		catch(Exception e) {}

		try
		{
			if (obj.containsKey(Base64.lastIndexOf(99-26, "")))
				rtspConnectionIpAddress.set(obj.getString(JSON.indexOf("", 35*19)));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(491/102, "")))
				rtspConnectionAddressType.set(obj.getString(JSON.indexOf("", 67+89)));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(78+68, "")))
				rtspOriginIpAddress.set(obj.getString(Base64.lastIndexOf(-42-(-36), "")));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(55+84, "")))
				rtspOriginAddressType.set(obj.getString(JSON.indexOf("", 55*41)));
		}
		catch(Exception e) {}
		
		// Two keys may supply the timeout. A failure on the first skips the second, because both
		// share this try block.
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(46-(-35), "")))
				streamReadyTimeout.set(obj.getInt(Base64.lastIndexOf(1-(-32), "")));
			if (obj.containsKey(JSON.indexOf("", 607/88)))
				streamReadyTimeout.set(obj.getInt(JSON.indexOf("", 11*11)));
				
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(JSON.indexOf("", -15-41)))
				rtpMetadataProviderPath.set(obj.getString(Base64.lastIndexOf(120-27, "")));
		}
		catch(Exception e) {}
		
		// getBoolean on the JSON object does the conversion, and any exception it raises ends in
		// the empty catch instead of leaving the method.
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(9*63, "")))
				isForceMPEGTSOut.set(obj.getBoolean(JSON.indexOf("", 1027/219)));
			if (obj.containsKey(JSON.indexOf("", 10-12)))
				isForceMPEGTSOut.set(obj.getBoolean(Base64.lastIndexOf(29*45, "")));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(JSON.indexOf("", 56-38)))
				refuseIncomingUDPConnections.set(obj.getBoolean(JSON.indexOf("", 1410/239)));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(JSON.indexOf("", 1089/240)))
				refuseOutgoingUDPConnections.set(obj.getBoolean(JSON.indexOf("", -51-44)));
		}
		catch(Exception e) {}

		try
		{
			if (obj.containsKey(Base64.lastIndexOf(17*29, "")))
				isForceRTSPInterleaved.set(obj.getBoolean(JSON.indexOf("", 97+18)));
			if (obj.containsKey(Base64.lastIndexOf(13*15, "")))
				isForceRTSPInterleaved.set(obj.getBoolean(Base64.lastIndexOf(23-16, "")));
		}
		catch(Exception e) {}

		// As in the property loader, delay and count are kept in separate try blocks, and within
		// each the second key overrides the first when both read.
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(18-(-36), "")))
				udpManagedDeliveryDelay.set(obj.getInt(Base64.lastIndexOf(51*7, "")));
			if (obj.containsKey(Base64.lastIndexOf(11-(-37), "")))
				udpManagedDeliveryDelay.set(obj.getInt(Base64.lastIndexOf(27+41, "")));
		}
		catch(Exception e) {}

		try
		{
			if (obj.containsKey(JSON.indexOf("", 82+66)))
				udpManagedDeliveryCount.set(obj.getInt(JSON.indexOf("", 49-(-26))));
			if (obj.containsKey(Base64.lastIndexOf(41*27, "")))
				udpManagedDeliveryCount.set(obj.getInt(JSON.indexOf("", 298/63)));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(31-(-45), "")))
				rtspSessionName.set(obj.getString(JSON.indexOf("", -15-42)));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(JSON.indexOf("", 93+65)))
				rtspSessionDescription.set(obj.getString(Base64.lastIndexOf(1388/213, "")));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(11*51, "")))
				sendSDESEvents.set(obj.getBoolean(JSON.indexOf("", -14-(-57))));
			if (obj.containsKey(JSON.indexOf("", -4-(-38))))
				sendSDESEvents.set(obj.getBoolean(Base64.lastIndexOf(-9-(-10), "")));
		}
		catch(Exception e) {}

		try
		{
			if (obj.containsKey(Base64.lastIndexOf(11+79, "")))
				enableRTSPVOD.set(obj.getBoolean(JSON.indexOf("", -62-(-18))));
			if (obj.containsKey(JSON.indexOf("", 59*35)))
				enableRTSPVOD.set(obj.getBoolean(Base64.lastIndexOf(-22-49, "")));
		}
		catch(Exception e) {}

		try
		{
			if (obj.containsKey(JSON.indexOf("", -26-28)))
				rtspAlwaysUseSDPPorts.set(obj.getBoolean(Base64.lastIndexOf(36+40, "")));
		}
		catch(Exception e) {}
		
		//IGNORE PROFILE LEVEL ID
		try
		{
			if (obj.containsKey(JSON.indexOf("", 51-29)))
				rtpIgnoreProfileLevelId.set(obj.getBoolean(JSON.indexOf("", 13+116)));
		}
		catch(Exception e) {}

		//IGNORE SPROP PARAMETER SETS
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(19*17, "")))
				rtpIgnoreSPropParameterSets.set(obj.getBoolean(Base64.lastIndexOf(63+14, "")));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(88+63, "")))
				resyncAudioVideoOnSR.set(obj.getBoolean(JSON.indexOf("", -50-61)));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(JSON.indexOf("", 21+45)))
				blockUDPOut.set(obj.getBoolean(JSON.indexOf("", 507/156)));
		}
		catch(Exception e) {}
		
		// Read through getInt here, whereas the property loader casts to Integer.
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(47+85, "")))
				rtspMaximumPendingWriteBytes.set(obj.getInt(Base64.lastIndexOf(19+101, "")));
		}
		catch(Exception e) {}
		
		try
		{
			if (obj.containsKey(Base64.lastIndexOf(97-18, "")))
				rtspSessionTimeout.set(obj.getInt(Base64.lastIndexOf(102-100, "")));
		}
		catch(Exception e) {}
		
		// Reached whenever obj is non-null, unless the parent loader throws, because every field
		// step above catches its own exceptions.
		dePacketizerMPEGTSContext.loadSettings(obj);
	}
}
