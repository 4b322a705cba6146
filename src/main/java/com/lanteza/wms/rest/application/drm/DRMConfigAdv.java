/*
 * Describes the advanced DRM settings of one application as a configuration object that is read
 * and written over REST at the application's drm/adv location with GET and PUT, and stored in
 * Application.xml. Each setting field carries annotations giving its settings section, its
 * property name under /Root/Application and a default value. Every field is excluded from XStream
 * output. The two getObjectFromREST methods build the request URL from the virtual host and
 * application names and return the fetched object cast to this class.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@XStreamAlias("ApplicationAdv")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DRMConfigAdv extends ApplicationConfigAdvBase {
	/**
	 * Application name kept here as well as passed to the superclass constructor; excluded from
	 * XStream output like the settings below.
	 */
	@XStreamOmitField
	protected String name;

	/**
	 * Debug logging switch in the DRM-EZDRM section, declared as false by default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-EZDRM",
		    name = "",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "")
	protected boolean drmEZDRMDebugLog;

	/**
	 * The BuyDRM group follows: two logging switches, both false by default, and a stream name map
	 * file path whose default is an empty string.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-BuyDRM",
		    name = "drmBuyDRMDebugLog",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMDebugLog")
	protected boolean drmBuyDRMDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-BuyDRM",
		    name = "drmBuyDRMActionLog",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMActionLog")
	protected boolean drmBuyDRMActionLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-BuyDRM",
		    name = "drmBuyDRMStreamNameMapFile",
			hasDefault = true,
			defaultString = "")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile")
	protected String drmBuyDRMStreamNameMapFile;

	/**
	 * Verimatrix settings shared by every output type start here.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-Common",
		    name = "drmVerimatrixDebugLog",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixDebugLog")
	protected boolean drmVerimatrixDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-Common",
		    name = "drmVerimatrixUseBackdoorURL",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixUseBackdoorURL")
	protected boolean drmVerimatrixUseBackdoorURL;

	/**
	 * Its annotations declare 4000 as the default; the unit is not stated in this class.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-Common",
		    name = "drmVerimatrixPingInterval",
			hasDefault = true,
			defaultInt = 4000)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingInterval")
	protected int drmVerimatrixPingInterval;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-Common",
		    name = "drmVerimatrixPingTimeout",
			hasDefault = true,
			defaultInt = 4000)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingTimeout")
	protected int drmVerimatrixPingTimeout;

	/**
	 * Its default contains a ${...} placeholder for the virtual host configuration home.
	 * VerimatrixStreamMapsConfig maps the same Application.xml property and expands such
	 * placeholders with SystemUtils.expandEnvironmentVariables before opening the file.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-Common",
		    name = "drmVerimatrixStreamToResourceMapperPath",
			hasDefault = true,
			defaultString = "${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath")
	protected String drmVerimatrixStreamToResourceMapperPath;

	/**
	 * The Verimatrix Apple HLS group follows, with its own secure-key-server switch, request
	 * timeout (default 5000) and fallback options for a failed key request.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-AppleHLS",
		    name = "drmVerimatrixCupertinoCallCreate",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoCallCreate")
	protected boolean drmVerimatrixCupertinoCallCreate;

	/**
	 * Its annotations declare a default of 0, where the position count below defaults to 1.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-AppleHLS",
		    name = "drmVerimatrixCupertinoKeyRotateInterval",
			hasDefault = true,
			defaultInt = 0)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyRotateInterval")
	protected int drmVerimatrixCupertinoKeyRotateInterval;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-AppleHLS",
		    name = "drmVerimatrixCupertinoDefaultPositionCount",
			hasDefault = true,
			defaultInt = 1)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoDefaultPositionCount")
	protected int drmVerimatrixCupertinoDefaultPositionCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-AppleHLS",
		    name = "drmVerimatrixCupertinoLiveStreamPacketizer",
			hasDefault = true,
			defaultString = "cupertinostreamingpacketizer")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoLiveStreamPacketizer")
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-AppleHLS",
		    name = "drmVerimatrixCupertinoKeyServerSecure",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerSecure")
	protected boolean drmVerimatrixCupertinoKeyServerSecure;


	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-AppleHLS",
		    name = "drmVerimatrixCupertinoRequestTimeout",
			hasDefault = true,
			defaultInt = 5000)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoRequestTimeout")
	protected int drmVerimatrixCupertinoRequestTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-AppleHLS",
		    name = "drmVerimatrixCupertinoIfFailFakeKey",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoIfFailFakeKey")
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;

	/**
	 * Fallback license URL for HLS, declared with a local host URL as the default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-AppleHLS",
		    name = "drmVerimatrixCupertinoFailLicenseURL",
			hasDefault = true,
			defaultString = "http://localhost")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoFailLicenseURL")
	protected String drmVerimatrixCupertinoFailLicenseURL;

	/**
	 * The Verimatrix Smooth group repeats the HLS key server, timeout and fallback options with
	 * the same defaults but separate property names.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-Smooth",
		    name = "drmVerimatrixSmoothKeyServerSecure",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerSecure")
	protected boolean drmVerimatrixSmoothKeyServerSecure;


	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-Smooth",
		    name = "drmVerimatrixSmoothRequestTimeout",
			hasDefault = true,
			defaultInt = 5000)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothRequestTimeout")
	protected int drmVerimatrixSmoothRequestTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-Smooth",
		    name = "drmVerimatrixSmoothIfFailFakeKey",
			hasDefault = true,
			defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothIfFailFakeKey")
	protected boolean drmVerimatrixSmoothIfFailFakeKey;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName = "DRM-Verimatrix-Smooth",
		    name = "drmVerimatrixSmoothFailLicenseURL",
			hasDefault = true,
			defaultString = "http://localhost")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothFailLicenseURL")
	protected String drmVerimatrixSmoothFailLicenseURL;


    /**
     * Leaves every field at its Java default (false, 0 or null); the defaults declared in the
     * annotations are not applied here.
     */
    public DRMConfigAdv() {
	}

	/**
	 * Passes both names to the superclass and also keeps the application name in the local field.
	 */
	public DRMConfigAdv(String vhostName, String name) {
		super(vhostName, name);
		this.name = name;
	}

	/**
	 * Adds nothing to the superclass warning check.
	 */
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Validation is left entirely to the superclass; this class adds no rules for its fields.
	 */
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

    /**
     * Passes an empty stream name, which the overload below treats as absent, so the URL is just
     * the filled-in template.
     */
    public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity restSecurity) {
    	return getObjectFromREST(vhostName, appName, "", restSecurity);
    }
    
    /**
     * Fills the restLocation template from the WMSConfig annotation with the virtual host and
     * application names, optionally appends the stream name, then fetches the object from that
     * URL.
     */
    public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, String streamName, WMSClientSecurity restSecurity) {
		HashMap<String, String> args = new HashMap<>();
		args.put(Severity.endsWith(1525, ""), vhostName);
		args.put(Severity.endsWith(49, ""), appName);

		String uriStr = getUrl(args, DRMConfigAdv.class);
		
		// A null or empty stream name leaves the URL unchanged.
		if(streamName != null && !streamName.isEmpty())
			uriStr += "" + streamName;
		
		// The inherited fetch is asked for this class, so the result is cast back to it.
		return (DRMConfigAdv)getObjectFromREST(uriStr,DRMConfigAdv.class, restSecurity);
    }

}
