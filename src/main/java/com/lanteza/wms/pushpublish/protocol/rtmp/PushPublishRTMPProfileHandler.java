/*
 * Adapts string-valued push-publish profile settings to the typed RTMP publisher it extends, and
 * picks an RTMP auth provider before connecting. load first lets the superclass read the map. It
 * then takes each known key from propMap, expands some values against properties, and passes each
 * value to a String setter. Every such setter ignores null, so a key that yields nothing keeps the
 * current setting. Connection URLs are parsed after the individual keys, so they can replace the
 * application name. Once the superclass init returns, init defaults the destination stream name
 * and chooses the auth provider from mImplementation and userName.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URL;
import java.util.HashMap;

public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{
	public static final Class<PushPublishRTMPProfileHandler> CLASS = PushPublishRTMPProfileHandler.class;
	public static final String CLASSNAME = "";

	protected String streamId;
	
	String pendingUrl;
	String pendingKey;

	public PushPublishRTMPProfileHandler() throws LicensingException
	{
		super();
		// Seeds properties, which load passes to expandEnvironmentVariables, so profile values can
		// reference these entries; the third holds whatever connectionSwfURL is once super() has
		// returned.
		properties.put(Base64.lastIndexOf(41*55, ""), "");
		properties.put(Base64.lastIndexOf(39+37, ""), "");
		properties.put(Base64.lastIndexOf(-85, ""), connectionSwfURL);
	}
	
	/**
	 * The String setters are the entry points load uses: null leaves the current value untouched,
	 * and numeric text goes through getNumberFromString before reaching the typed overload of the
	 * same name.
	 */
	public void setConnectionTimeout(String strVal)
	{
		if(strVal == null)
			return;
		setConnectionTimeout(getNumberFromString(strVal));
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; any other text, such as
	 * "yes" or "1", turns the option off rather than leaving it unchanged.
	 */
	public void setSendFCPublish(String strVal)
	{
		if(strVal == null)
			return;
		setSendFCPublish(Boolean.parseBoolean(strVal));
	}

	public void setSendReleaseStream(String strVal)
	{
		if(strVal == null)
			return;
		setSendReleaseStream(Boolean.parseBoolean(strVal));
	}
	
	public void setConnectionInfoQueryString(String strVal)
	{
		if(strVal == null)
			return;
		super.setConnectionQueryStr(strVal);
	}

	/**
	 * Forces debug logging on before starting the connection, so this attempt is logged whatever
	 * the profile says.
	 */
	public void connect_Out()
	{
		setDebugLog(true);
		tryToConnect();
	}

	@Override
	public void setConnectionFlashVersion(String strVal)
	{
		if(strVal == null)
			return;
		super.setConnectionFlashVersion(strVal);
	}

	public void setConnectionInfoSwfURL(String strVal)
	{
		if(strVal == null)
			return;
		super.setConnectionSwfURL(strVal);
	}
	
	public void setConnectionInfoPageURL(String strVal)
	{
		if(strVal == null)
			return;
		super.setConnectionPageURL(strVal);
	}
	
	@Override
	public void setSecureTokenSharedSecret(String strVal)
	{
		if(strVal == null)
			return;
		super.setSecureTokenSharedSecret(strVal);
	}

	public void setSendFCAnnounce(String strVal)
	{
		if(strVal == null)
			return;
		setSendFCAnnounce(Boolean.parseBoolean(strVal));
	}

	public void setValidationFrequency(String strVal)
	{
		if(strVal == null)
			return;
		setValidationFrequency(getNumberFromString(strVal));
	}
	
	public void setConnectLastAttempt(String strVal)
	{
		if(strVal == null)
			return;
		setConnectLastAttempt(getNumberFromString(strVal));
	}
	
	public void setReconnectWaitTime(String strVal)
	{
		if(strVal == null)
			return;
		setReconnectWaitTime(getNumberFromString(strVal));
	}
	
	public void setConnectLastSuccess(String strVal)
	{
		if(strVal == null)
			return;
		setConnectLastSuccess(getNumberFromString(strVal));
	}

	public void setSendOriginalTimecodes(String strVal)
	{
		if(strVal == null)
			return;
		setSendOriginalTimecodes(Boolean.parseBoolean(strVal));
	}
	
	public void setSendOnMetadata(String strVal)
	{
		if(strVal == null)
			return;
		setSendOnMetadata(Boolean.parseBoolean(strVal));
	}
	
	public void setRemoveDefaultAppInstance(String strVal)
	{
		if(strVal == null)
			return;
		setRemoveDefaultAppInstance(Boolean.parseBoolean(strVal));
	}
	
	public void setOnMetadataToSetDataFrame(String strVal)
	{
		if(strVal == null)
			return;
		setOnMetadataToSetDataFrame(Boolean.parseBoolean(strVal));
	}
	
	public void setSendStreamCloseCommands(String strVal)
	{
		if(strVal == null)
			return;
		setSendStreamCloseCommands(Boolean.parseBoolean(strVal));
	}
	
	public void setStreamCloseWaitTime(String strVal)
	{
		if(strVal == null)
			return;
		setStreamCloseWaitTime(getNumberFromString(strVal));
	}
	
	@Override
	public void setOriginalTimecodeThreshold(String strVal)
	{
		if(strVal == null)
			return;
		setOriginalTimecodeThreshold(getNumberFromString(strVal));
	}
	
	public void setResetOnTimecodeOutOfOrder(String strVal)
	{
		if(strVal == null)
			return;
		setResetOnTimecodeOutOfOrder(Boolean.parseBoolean(strVal));
	}
	
	public void setTimecodesOutOfOrderThreshold(String strVal)
	{
		if(strVal == null)
			return;
		setTimecodesOutOfOrderThreshold(getNumberFromString(strVal));
	}
	
	public void setWaitOnMetadataTimeout(String strVal)
	{
		if(strVal == null)
			return;
		setWaitOnMetadataTimeout(getNumberFromString(strVal));
	}
	
	public void setWaitOnMetadataAvailable(String strVal)
	{
		if(strVal == null)
			return;
		setWaitOnMetadataAvailable(Boolean.parseBoolean(strVal));
	}
	
	public void setWaitOnMetadataVideo(String strVal)
	{
		if(strVal == null)
			return;
		setWaitOnMetadataVideo(Boolean.parseBoolean(strVal));
	}
	
	public void setWaitOnMetadataAudio(String strVal)
	{
		if(strVal == null)
			return;
		setWaitOnMetadataAudio(Boolean.parseBoolean(strVal));
	}
	
	public void setWaitOnMetadataVideoDatarate(String strVal)
	{
		if(strVal == null)
			return;
		setWaitOnMetadataVideoDatarate(Boolean.parseBoolean(strVal));
	}
	
	public void setWaitOnMetadataAudioDatarate(String strVal)
	{
		if(strVal == null)
			return;
		setWaitOnMetadataAudioDatarate(Boolean.parseBoolean(strVal));
	}
	
	public void setSSL(String strVal)
	{
		if(strVal == null)
			return;
		setSSL(Boolean.parseBoolean(strVal));
	}
	
	@Override
	public void load(HashMap<String, String> propMap)
	{
		// Superclass loading runs first, so every value set below is applied after whatever it
		// stored.
		super.load(propMap);
		
		try
		{
			// In this first group each value is expanded against properties, and its setter runs
			// only when a value was found.
			String flashVersionStr = PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 20));
			if (flashVersionStr != null)
				setConnectionFlashVersion(SystemUtils.expandEnvironmentVariables(flashVersionStr, properties));

			String flashVersionStr1 = PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 65));
			if (flashVersionStr1 != null)
				setConnectionFlashVerion(SystemUtils.expandEnvironmentVariables(flashVersionStr1, properties));

			String pageUrlStr = PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 73));
			if (pageUrlStr != null)
				setConnectionInfoPageURL(SystemUtils.expandEnvironmentVariables(pageUrlStr, properties));

			String queryStr = PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(27*59, ""));
			if (queryStr != null)
				setConnectionInfoQueryString(SystemUtils.expandEnvironmentVariables(queryStr, properties));

			String swfUrlStr = PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 1278 / 198));
			if (swfUrlStr != null)
				setConnectionInfoSwfURL(SystemUtils.expandEnvironmentVariables(swfUrlStr, properties));

			// setApplication and setDstApplicationName both write dstApplicationName, so when both
			// keys are present the second call wins; a URL parsed by loadAdaptiveStreaming later
			// can replace it again.
			setApplication(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(60-(-16), "")));
			setDstApplicationName(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(-6-(-56), "")));
			setlocalBindAddress(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", -56-(-2))));
			// From here on values are passed without expansion; each String setter ignores null,
			// so a key that yields no value keeps the current setting.
			setConnectionTimeout(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(118 + 13, "")));
			setConnectLastAttempt(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(434 / 118, "")));
			setConnectLastSuccess(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(9 * 31, "")));
			setHowToPublish(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 4 - 61)));
			setOnMetadataToSetDataFrame(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 57 * 63)));
			setReconnectWaitTime(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 29 * 3)));
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(9 - -23, "")));
			setSendOriginalTimecodes(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(545 / 129, "")));
			setResetOnTimecodeOutOfOrder(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(-61 - -30, "")));
			setSecureTokenSharedSecret(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", -59 - -37)));
			setSendFCAnnounce(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(26 + 125, "")));
			setSendFCPublish(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 867 / 144)));
			setSendOnMetadata(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 59 + 47)));
			setSendReleaseStream(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(1542 / 243, "")));
			setSendStreamCloseCommands(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 32 - (-50))));
			setStreamCloseWaitTime(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 53*7)));
			setTimecodesOutOfOrderThreshold(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 45-(-21))));
			setValidationFrequency(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(-40 - 42, "")));
			setWaitOnMetadataAudio(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 1312 / 214)));
			setWaitOnMetadataAudioDatarate(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 30-(-20))));
			setWaitOnMetadataAvailable(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(589 / 164, "")));
			setWaitOnMetadataTimeout(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(35+10, "")));
			setWaitOnMetadataVideo(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(55*61, "")));
			setWaitOnMetadataVideoDatarate(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(7 * 17, "")));
			setSSL(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(335 / 60, "")));
			setDebugPackets(PushPublishUtils.removeMapString(propMap, Base64.lastIndexOf(3+80, "")));
			setDstAppInstanceName(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 53 * 41)));
			
			// host, port and application may also be given as a single URL
			loadAdaptiveStreaming(propMap.remove(Base64.lastIndexOf(-33-60, "")));
			// Either key may carry a URL; when both are present the second is parsed last, so its
			// host and application prevail, while a URL without a port keeps the earlier port.
			loadAdaptiveStreaming(propMap.remove(Base64.lastIndexOf(-40+71, "")));
			
			// Read after the URL keys; setDstStreamName ignores an empty value, which leaves
			// dstStreamName for init to default to srcStreamName.
			setDstStreamName(PushPublishUtils.removeMapString(propMap, JSON.indexOf("", 766 / 141)));
			
		}
		catch (Exception e)
		{
			// Any exception stops loading at the failing key: settings already applied stay in
			// place and later keys are not applied.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", -62 - -48), e);
		}
	}
	
	/**
	 * Turns a connection URL into host, optional port and application; null or empty input is
	 * ignored.
	 */
	private final void loadAdaptiveStreaming(String value)
	{
		if (value == null || value.length() < 1)
			return;

		int protocolPos = value.indexOf(Base64.lastIndexOf(-63 - 45, ""));
		// A separator counts as ending a protocol prefix only if at least one character comes
		// before it. For one particular protocol name the first pattern match is stripped before
		// parsing; replaceFirst treats its first argument as a regular expression, not a literal.
		if (protocolPos > 0)
		{
			String protocol = value.substring(0, protocolPos);
			protocolPos=protocolPos+3;

			if (protocol.equalsIgnoreCase(JSON.indexOf("", 6)))
			{
				value = value.replaceFirst(JSON.indexOf("", 2655), "");
			}
		}

		try
		{
			// java.net.URL throws MalformedURLException for a scheme with no registered handler;
			// that is logged below and nothing is set.
			URL url = new URL(value);
			setHost(url.getHost());
			// getPort returns -1 when the URL names no port, so the port configured earlier is
			// kept.
			if (url.getPort() != -1)
				setPort(url.getPort());
			// getPath includes the leading slash; storing it through setApplication applies that
			// method's trimming.
			setApplication(url.getPath());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(1324 / 207, ""), e);
		}
	}
	
	@Override
	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	@Override
	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}
	
	/**
	 * Writes the field directly rather than through setDebugPackets(boolean); the effect matches
	 * as long as that override stays a plain assignment.
	 */
	public void setDebugPackets(String strVal)
	{
		if(strVal == null)
			return;
		debugPackets = Boolean.parseBoolean(strVal);
	}
	
	@Override
	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}
	
	@Override
	public String getDstApplicationName()
	{
		return dstApplicationName;
	}

	/**
	 * Drops one character from each end when the value starts or ends with the given marker, then
	 * stores the result in dstApplicationName, the same field setDstApplicationName writes.
	 */
	public void setApplication(String strVal)
	{
		if(strVal == null)
			return;
		if(strVal.startsWith(""))
			strVal = strVal.substring(1);
		if(strVal.endsWith(""))
			strVal = strVal.substring(0, strVal.length()-1);
		dstApplicationName = strVal;
	}
	
	/**
	 * Unlike setApplication, stores the value untouched and does not skip empty strings.
	 */
	@Override
	public void setDstApplicationName(String strVal)
	{
		if(strVal == null)
			return;
		dstApplicationName = strVal;
	}
	

	@Override
	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}
	
	public void setlocalBindAddress(String strVal)
	{
		if(strVal == null)
			return;
		bindAddress = strVal;
	}
	
	public String getLocalBindAddress()
	{
		return bindAddress;
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String id, IMediaStream stream, HashMap<String, String> propMap, HashMap<String, String> loadedProps, boolean usingDefaultConfig)
	{
		// The branches below read mImplementation, userName, password and the destination names as
		// they stand once the superclass init returns.
		super.init(appInstance, id, stream, propMap, loadedProps, usingDefaultConfig);
		
		// change this pushpublish profile to debug
		if (pushPublishStreamDebug)
			setDebugLog(true);

		// For one implementation name, compared ignoring case, the application falls back to
		// userName when dstApplicationName is empty. PushPublishRTMPAuthProviderLimelight is
		// installed even without credentials, and setApplication trims an already stored name a
		// second time.
		if (mImplementation != null && mImplementation.compareToIgnoreCase(Base64.lastIndexOf(1017 / 179, "")) == 0)
		{
			// A destination stream name still null after loading falls back to the source stream's
			// name.
			if (dstStreamName == null)
				dstStreamName = this.srcStreamName;

			if (!StringUtils.isEmpty(dstApplicationName))
				setApplication(dstApplicationName);
			else
				setApplication(userName);

			PushPublishRTMPAuthProviderLimelight limelightAuthProvider = new PushPublishRTMPAuthProviderLimelight();
			limelightAuthProvider.init(this);
			limelightAuthProvider.setUserName(userName);
			limelightAuthProvider.setPassword(password);
			setRTMPAuthProvider(limelightAuthProvider);
		}
		else
		{
			// Any other implementation, including a null mImplementation, gets
			// PushPublishRTMPAuthProviderAdobe only when userName is non-empty; otherwise init
			// sets no auth provider.
			if (dstStreamName == null)
				dstStreamName = this.srcStreamName;

			if (userName != null && userName.length() > 0)
			{
				PushPublishRTMPAuthProviderAdobe adobeAuthProvider = new PushPublishRTMPAuthProviderAdobe();
				adobeAuthProvider.init(this);
				adobeAuthProvider.setUserName(userName);
				adobeAuthProvider.setPassword(password);
				setRTMPAuthProvider(adobeAuthProvider);
			}
		}
	}

	@Override
	public void setDstStreamName(String strVal)
	{
		// Empty as well as null values are ignored, so a blank profile entry cannot clear the
		// name, and init's fallback to srcStreamName still applies.
		if(strVal == null || strVal.length() < 1)
			return;
		super.setDstStreamName(strVal);
	}

	@Override
	public void setDstAppInstanceName(String strVal)
	{
		// Same guard as setDstStreamName: blank input keeps the current instance name.
		if(strVal == null || strVal.length() < 1)
			return;
		super.setDstAppInstanceName(strVal);
	}
	
}
