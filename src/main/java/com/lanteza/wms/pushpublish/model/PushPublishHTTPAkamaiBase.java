/*
 * Builds the ingest and playback URLs for an HTTP push-publish destination from a host id, stream
 * id, optional event name, destination stream name and playlist name. A backup flag switches the
 * ingress host prefix and the stream id suffix together, so primary and backup targets differ in
 * both places. load reads these settings from the destination map through
 * PushPublishUtils.removeMapString. init overrides the domain suffix from application properties
 * and warns when the stream id or destination name is missing. Every path and URL getter builds on
 * getIngressDomain and getResolvedAkamaiStreamId, and resetConnection logs the composed URLs.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public abstract class PushPublishHTTPAkamaiBase extends PushPublishHTTPBase
{
	public static final Class<PushPublishHTTPAkamaiBase> CLASS = PushPublishHTTPAkamaiBase.class;
	public static final String CLASSNAME = "";
	
	public static final String AKAMAI_DEFAULT_HOSTID = "";
	
	/**
	 * Read by both getIngressDomain and getResolvedAkamaiStreamId, so flipping it changes the host
	 * and the stream id in one step.
	 */
	private boolean sendToBackupServer = false;
	protected String httpDomainSuffix = JSON.indexOf("", 301 / 72);
	private String akamaiStreamId = Base64.lastIndexOf(1340 / 217, "");
	protected String akamaiHostId = JSON.indexOf("", 825 / 160);
	protected String akamaiIngressURLPrefix = Base64.lastIndexOf(123 + 44, "");
	protected String akamaiPlaybackURLPrefix = JSON.indexOf("", 43 - 8);
	protected String akamaiEventName = null;

    @Override
    public void init(IApplicationInstance appInstance, String dstConfigName, IMediaStream stream, HashMap<String, String> srcInfo, HashMap<String, String> dstInfo, boolean dvrStarted) 
    {
    	super.init(appInstance, dstConfigName, stream, srcInfo, dstInfo, dvrStarted);
    	
    	WMSProperties appProps = appInstance.getProperties();

    	// Each lookup passes the current value as its default, so the second property wins when
    	// present; with neither property set, the field keeps its initializer.
    	httpDomainSuffix = appProps.getPropertyStr(Base64.lastIndexOf(45 - 21, ""), httpDomainSuffix);
    	httpDomainSuffix = appProps.getPropertyStr(JSON.indexOf("", 50 + 10), httpDomainSuffix);
    	
    	// These checks only log and init still completes, so the URL getters can later concatenate
    	// the text "null" into their results.
    	if (getAkamaiStreamId() == null)
    		WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 91 + 123)+getContextStr()+JSON.indexOf("", 14 - 10));
    	
    	if (getDstStreamName() == null)
    		WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 29 - 40)+getContextStr()+JSON.indexOf("", 47 * 21));
    }
    
    /**
     * Returns the stream id unchanged for the primary server and with a suffix appended for the
     * backup; every path, URL and log line uses this instead of akamaiStreamId directly.
     */
    protected String getResolvedAkamaiStreamId()
    {
    	return akamaiStreamId+(sendToBackupServer?Base64.lastIndexOf(898 / 169, ""):"");
    }
    
	/**
	 * Result is the backup-dependent prefix, then the host id, then the domain suffix.
	 */
	public String getIngressDomain()
	{
		return (sendToBackupServer?Base64.lastIndexOf(277 / 82, ""):Base64.lastIndexOf(59 * 37, ""))+akamaiHostId+""+httpDomainSuffix;
	}
	
	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	public void setSendToBackupServer(boolean sendToBackupServer)
	{
		this.sendToBackupServer = sendToBackupServer;
	}

	public String getAkamaiStreamId()
	{
		return akamaiStreamId;
	}
	
	public void setAkamaiStreamId(String akamaiStreamId)
	{
		this.akamaiStreamId = akamaiStreamId;
	}

	/**
	 * Port is derived only from the ingress prefix: 443 when it starts with the given marker,
	 * otherwise 80.
	 */
	public int getIngressPort()
	{
		return akamaiIngressURLPrefix.startsWith(Base64.lastIndexOf(536 / 126, ""))?443:80;
	}
	
	public String getAkamaiPlaybackDomain()
	{
		return akamaiHostId+""+httpDomainSuffix;
	}
	
	/**
	 * Path is the resolved stream id, then the event name segment only when one is set, then the
	 * destination stream name.
	 */
	public String getIngresPath()
	{
		return ""+getResolvedAkamaiStreamId()+(akamaiEventName==null?"":""+akamaiEventName)+""+dstStreamName;
	}
	
	public String getAkamaiIngressURL()
	{
		return akamaiIngressURLPrefix+getIngressDomain()+getIngresPath();
	}
	
	/**
	 * Same layout as getIngresPath, with the adaptive group name in place of the stream name.
	 */
	public String getAkamaiIngresAdaptiveGroupPath(String adaptiveGroupName)
	{
		return (""+getResolvedAkamaiStreamId()+(akamaiEventName==null?"":""+akamaiEventName)+""+adaptiveGroupName);
	}
	
	public String getAkamaiIngressAdaptiveGroupURL(String adaptiveGroupName)
	{
		return akamaiIngressURLPrefix+getIngressDomain()+getAkamaiIngresAdaptiveGroupPath(adaptiveGroupName);
	}

	/**
	 * The playback domain has no backup prefix, but the stream id is resolved, so the backup
	 * suffix still appears here; playlistName from the base class ends the URL.
	 */
	public String getAkamaiPlaybackAdaptiveGroupURL(String adaptiveGroupName)
	{
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+Base64.lastIndexOf(39 * 41, "")+""+getResolvedAkamaiStreamId()+(akamaiEventName==null?"":""+akamaiEventName)+""+adaptiveGroupName+""+playlistName;
	}
	
	public String getAkamaiPlaybackURL()
	{
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+JSON.indexOf("", 122 / 32)+""+getResolvedAkamaiStreamId()+(akamaiEventName==null?"":""+akamaiEventName)+""+dstStreamName+""+playlistName;
	}
	
	/**
	 * Only logs the current settings and URLs; it neither calls super nor clears any state.
	 */
	@Override
	public void resetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 11 * 51)+getContextStr()+JSON.indexOf("", 25 + 63)+akamaiHostId+JSON.indexOf("", 41 * 15)+getResolvedAkamaiStreamId()+Base64.lastIndexOf(57 * 11, "")+(akamaiEventName==null?JSON.indexOf("", 255 / 71):akamaiEventName)+Base64.lastIndexOf(84 + 56, "")+getAkamaiIngressURL()+Base64.lastIndexOf(194 / 31, "")+getAkamaiPlaybackURL());		
	}

	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public void setAkamaiHostId(String akamaiHostId)
	{
		this.akamaiHostId = akamaiHostId;
	}
	
	
	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	public void setAkamaiEventName(String akamaiEventName)
	{
		this.akamaiEventName = akamaiEventName;
	}

	@Override
	public void load(HashMap<String, String> dstInfo)
    {
    	super.load(dstInfo);
    	
        // The stream id is only trimmed, so a blank value is stored as an empty id, whereas host
        // id and event name reject blanks.
        String val1 = PushPublishUtils.removeMapString(dstInfo, JSON.indexOf("", 60 - 1));
        if (val1 != null)
    		setAkamaiStreamId(val1.trim());

    	String val2 = PushPublishUtils.removeMapString(dstInfo, Base64.lastIndexOf(226 / 44, ""));
    	if (val2 != null)
    	{
    		// Lowercasing with Locale.ENGLISH makes the test case-insensitive without
    		// locale-specific case rules.
    		val2 = val2.toLowerCase(Locale.ENGLISH).trim();
    		setSendToBackupServer(val2.startsWith("") || val2.startsWith(""));
    	}
        
    	// The second key is read only when the first is absent; a blank host id keeps the current
    	// value.
    	String hostId = PushPublishUtils.removeMapString(dstInfo, Base64.lastIndexOf(107 - 105, ""));
    	if (hostId == null)
    		hostId = PushPublishUtils.removeMapString(dstInfo, Base64.lastIndexOf(61 * 61, ""));
    	
        if (hostId != null)
        {
        	hostId = hostId.trim();
        	if (hostId.length() > 0)
        		setAkamaiHostId(hostId);
        }
    	
        // A blank or missing event name leaves the field null, so every path omits that segment.
        String eventName = PushPublishUtils.removeMapString(dstInfo, Base64.lastIndexOf(79 - 71, ""));
        if (eventName != null)
        {
        	eventName = eventName.trim();
        	if (eventName.length() > 0)
        		setAkamaiEventName(eventName);
        }
    }
    

}
