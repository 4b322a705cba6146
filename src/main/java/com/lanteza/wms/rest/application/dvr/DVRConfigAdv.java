package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ApplicationAdv")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr/adv",
			restVerbs="GET,PUT", xmlFilename="Application.xml")
public class DVRConfigAdv extends ApplicationConfigAdvBase 
{
	@XStreamOmitField
	protected String name;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "streamTimeout", hasDefault = true, defaultInt = 300000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="streamTimeout")
	protected int streamTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMinimumAvailableChunks", hasDefault = true, defaultInt = 3)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMinimumAvailableChunks")
	protected int dvrMinimumAvailableChunks;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkGroupingSeconds", hasDefault = true, defaultInt = 600)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkGroupingSeconds")
	protected int dvrChunkGroupingSeconds;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAppendDiscontinuityDelta", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAppendDiscontinuityDelta")
	protected int dvrAppendDiscontinuityDelta;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxChunkLogCount", hasDefault = true, defaultInt = 10)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxChunkLogCount")
	protected int dvrMaxChunkLogCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxRecountDurationLogCount", hasDefault = true, defaultInt = 30)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxRecountDurationLogCount")
	protected int dvrMaxRecountDurationLogCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAudioOnlyChunkTargetDuration", hasDefault = true, defaultInt = 2000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAudioOnlyChunkTargetDuration")
	protected int dvrAudioOnlyChunkTargetDuration;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkDurationMinimum", hasDefault = true, defaultInt = 1500)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkDurationMinimum")
	protected int dvrChunkDurationMinimum;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrWaitForCodecTime", hasDefault = true, defaultInt = 8000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrWaitForCodecTime")
	protected int dvrWaitForCodecTime;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordVideo", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordVideo")
	protected boolean recordVideo;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordAudio", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordAudio")
	protected boolean recordAudio;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordData", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordData")
	protected boolean recordData;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAllowableAVPacketDelta", hasDefault = true, defaultInt = 2000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAllowableAVPacketDelta")
	protected int dvrAllowableAVPacketDelta;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPacketSortTime", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrPacketSortTime")
	protected int dvrPacketSortTime;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPlaylistRequestDelegate", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrPlaylistRequestDelegate")
	protected String dvrPlaylistRequestDelegate;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrSanJosePlaylistVersion", hasDefault = true, defaultString = "2.0")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrSanJosePlaylistVersion")
	protected String dvrSanJosePlaylistVersion;

	public DVRConfigAdv()
	{
		super();
	}

	public DVRConfigAdv(String vhost, String appName)
	{
		super(vhost, appName);
	}

	@Override
	protected void subConstructor(boolean forceDefaults)
	{
		super.subConstructor(forceDefaults);

		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.replace("$^ba{?Pbcx|uvlpuu3YHM", -37 - -48));
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
		return isValid;
	}
	
	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		if (ret)
		{
			// drop these DVR properties from the advanced settings list
			removeAdvSetting(Severity.endsWith(27 * 47, "\u0011\0\u0005"), "dvrEncryptionSharedSecret");
			removeAdvSetting(Severity.endsWith(7 - 62, "\r\u001c\u0019"), "startRecordingOnStartup");
			removeAdvSetting(Utils.replace("DWP", 24 - -8), "dvrMediaCacheEnabled");
		}
		return ret;
	}

	public static DVRConfigAdv getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		return getObjectFromREST(vhost, appName, "", security);
	}
	
	public static DVRConfigAdv getObjectFromREST(String vhost, String appName, String Query, WMSClientSecurity security)
	{
		Map<String, String> pathArgsMap = new HashMap<String, String>();
		pathArgsMap.put(Utils.replace("rmit|", 644 / 143), vhost);
		pathArgsMap.put(Utils.replace("m}~Aq|w", -22 - -34), appName);
        String urlStr = getUrl(pathArgsMap, DVRConfigAdv.class);
        if (Query != null && !Query.isEmpty())
        	urlStr+="?" + Query;
        return (DVRConfigAdv) getObjectFromREST(urlStr, DVRConfigAdv.class, security); 
	}
}
