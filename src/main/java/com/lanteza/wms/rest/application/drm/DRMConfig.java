/*
 * Holds an application's DRM settings (EZDRM credentials, BuyDRM and Verimatrix protection flags,
 * key server addresses and ports, stream maps) and moves them between JSON at the REST path in
 * @WMSConfig, XStream XML, and the Application.xml properties named by @WMSXMLProperty. The
 * constructors lazily build three static Module descriptors that all instances share. On load,
 * loadXMLNode fills licenseType and inUse from the thread's ServerStatusConfig before the
 * inherited XML loading runs. On save, isValid checks the Verimatrix key server settings, and
 * saveObject refreshes the applications cache before the inherited save. getObjectFromREST is the
 * static entry point that fetches an instance by vhost and application name.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.application.modules.Module;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DRMConfig extends ApplicationConfigBase {
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	/**
	 * Copied from ServerStatusConfig.isDrmInUse in loadXMLNode rather than read from the
	 * application XML.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "", name = "")
	protected String drmEZDRMUsername;

	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "", name = "")
	protected String drmEZDRMPassword;

	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "", name = "drmBuyDRMUserKey")
	protected String drmBuyDRMUserKey;

	@JsonProperty("buyDRMProtectSmoothStreaming")
	@XStreamAlias("BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "false", name = "drmBuyDRMProtectSmoothStreaming")
	protected boolean drmBuyDRMProtectSmoothStreaming;

	@JsonProperty("buyDRMProtectCupertinoStreaming")
	@XStreamAlias("BuyDRMProtectCupertinoStreaming")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "false", name = "drmBuyDRMProtectCupertinoStreaming")
	protected boolean drmBuyDRMProtectCupertinoStreaming;

	@JsonProperty("buyDRMProtectMpegDashStreaming")
	@XStreamAlias("BuyDRMProtectMpegDashStreaming")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "false", name = "drmBuyDRMProtectMpegDashStreaming")
	protected boolean drmBuyDRMProtectMpegDashStreaming;
	
	@JsonProperty("verimatrixProtectCupertinoStreaming")
	@XStreamAlias("VerimatrixProtectCupertinoStreaming")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "false", name = "drmVerimatrixProtectCupertinoStreaming")
	protected boolean drmVerimatrixProtectCupertinoStreaming;

	@JsonProperty("verimatrixCupertinoKeyServerIpAddress")
	@XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "", name = "drmVerimatrixCupertinoKeyServerIpAddress")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;
	
	/**
	 * Defaults to 0, which isValid rejects when Cupertino protection is on. Turning that
	 * protection on therefore also needs a port of 1 or more and a non-empty address.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerPort")
	@XStreamAlias("VerimatrixCupertinoKeyServerPort")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "0", name = "drmVerimatrixCupertinoKeyServerPort")
	protected int drmVerimatrixCupertinoKeyServerPort;
	
	@JsonProperty("verimatrixCupertinoVODPerSessionKeys")
	@XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "false", name = "drmVerimatrixCupertinoVODPerSessionKeys")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;
	
	@JsonProperty("verimatrixProtectSmoothStreaming")
	@XStreamAlias("VerimatrixProtectSmoothStreaming")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "false", name = "drmVerimatrixProtectSmoothStreaming")
	protected boolean drmVerimatrixProtectSmoothStreaming;
	
	@JsonProperty("verimatrixSmoothKeyServerIpAddress")
	@XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "", name = "drmVerimatrixSmoothKeyServerIpAddress")
	protected String drmVerimatrixSmoothKeyServerIpAddress;
	
	/**
	 * Follows the same rule as the Cupertino port: with Smooth protection on, isValid fails for
	 * the default 0 or any value below 1.
	 */
	@JsonProperty("verimatrixSmoothKeyServerPort")
	@XStreamAlias("VerimatrixSmoothKeyServerPort")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "0", name = "drmVerimatrixSmoothKeyServerPort")
	protected int drmVerimatrixSmoothKeyServerPort;
	
	@JsonProperty("cupertinoEncryptionAPIBased")
	@XStreamAlias("CupertinoEncryptionAPIBased")
	@WMSXMLProperty(root = "/Root/Application", defaultValue = "false", name = "cupertinoEncryptionAPIBased")
	protected boolean cupertinoEncryptionAPIBased;
	
	@JsonProperty("buyDRMStreamMaps")
	@XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;
	
	@JsonProperty("verimatrixStreamMaps")
	@XStreamAlias("VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

	@XStreamOmitField
	public static Module drmEZDRMMod = null;

	@XStreamOmitField
	public static Module drmBUYDRMMod = null;

	@XStreamOmitField
	public static Module drmVerimatrixMod = null;


	/**
	 * Each constructor calls initModules, so the static module descriptors exist once any
	 * DRMConfig has been created. Later calls leave them untouched.
	 */
	public DRMConfig() {
		initModules();
	}

	/**
	 * Passes the vhost and application config names to ApplicationConfigBase, then makes sure the
	 * shared modules exist.
	 */
	public DRMConfig(String vhostConfigName, String appConfigName) {
		super(vhostConfigName, appConfigName);
		initModules();
	}

	public String getLicenseType() {
		return licenseType;
	}
	
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	
	public boolean isInUse() {
		return inUse;
	}
	
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
	
	public String getDrmEZDRMUsername() {
		return drmEZDRMUsername;
	}

	public void setDrmEZDRMUsername(String drmEZDRMUsername) {
		this.drmEZDRMUsername = drmEZDRMUsername;
	}

	public String getDrmEZDRMPassword() {
		return drmEZDRMPassword;
	}

	public void setDrmEZDRMPassword(String drmEZDRMPassword) {
		this.drmEZDRMPassword = drmEZDRMPassword;
	}

	public String getDrmBuyDRMUserKey() {
		return drmBuyDRMUserKey;
	}

	public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey) {
		this.drmBuyDRMUserKey = drmBuyDRMUserKey;
	}

	public boolean isDrmBuyDRMProtectSmoothStreaming() {
		return drmBuyDRMProtectSmoothStreaming;
	}

	public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming) {
		this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
	}

	public boolean isDrmBuyDRMProtectCupertinoStreaming() {
		return drmBuyDRMProtectCupertinoStreaming;
	}

	public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming) {
		this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
	}

	public boolean isDrmBuyDRMProtectMpegDashStreaming() {
		return drmBuyDRMProtectMpegDashStreaming;
	}

	public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming) {
		this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
	}

	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject() {
		return buyDRMStreamMapObject;
	}

	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject) {
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}

	public boolean isDrmVerimatrixProtectCupertinoStreaming() {
		return drmVerimatrixProtectCupertinoStreaming;
	}

	public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming) {
		this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
	}

	public String getDrmVerimatrixCupertinoKeyServerIpAddress() {
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress) {
		this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public int getDrmVerimatrixCupertinoKeyServerPort() {
		return drmVerimatrixCupertinoKeyServerPort;
	}

	public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort) {
		this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
	}

	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys() {
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys) {
		this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public boolean isDrmVerimatrixProtectSmoothStreaming() {
		return drmVerimatrixProtectSmoothStreaming;
	}

	public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming) {
		this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
	}

	public String getDrmVerimatrixSmoothKeyServerIpAddress() {
		return drmVerimatrixSmoothKeyServerIpAddress;
	}

	public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress) {
		this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
	}

	public int getDrmVerimatrixSmoothKeyServerPort() {
		return drmVerimatrixSmoothKeyServerPort;
	}

	public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort) {
		this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
	}

	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject() {
		return verimatrixStreamMapObject;
	}

	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject) {
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}

	public boolean isCupertinoEncryptionAPIBased() {
		return cupertinoEncryptionAPIBased;
	}

	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}
	
	@Override
	protected Field[] getDeclaredFields() {
		// getClass() returns the runtime class, so a subclass instance lists only that subclass's
		// own fields. Inherited fields are never included, because getDeclaredFields ignores
		// superclasses.
		Field[] fields = this.getClass().getDeclaredFields();
		List<Field> fieldList = Arrays.asList(fields);

		List<Field> finalList = new ArrayList<Field>();

		for (Field f : fieldList) {
			// Skips a field only when its name both starts with the first computed marker and ends
			// with the second; matching just one test keeps the field.
			if (f.getName().startsWith(Utils.replace("", 63 * 63)) && f.getName().endsWith(Severity.endsWith(-24 - 44, "")))
				continue;
			finalList.add(f);
		}

		// Copies the kept fields into an array of exactly the right size, so the override returns
		// the same Field[] type as the base method.
		Field[] finalFields = new Field[finalList.size()];
		finalList.toArray(finalFields);
		return finalFields;
	}

	/**
	 * Each module is built only while its static field is still null, so repeated calls from the
	 * constructors create no new objects. All three get order 999; their name, description and
	 * class name come from the Severity and Utils string helpers.
	 */
	public static void initModules() {
		if (drmEZDRMMod == null) {
			drmEZDRMMod = new Module();
			drmEZDRMMod.setName(Severity.endsWith(28 - 47, ""));
			drmEZDRMMod.setOrder(999);
			drmEZDRMMod.setDescription(Utils.replace("", 121 - 73));
			drmEZDRMMod.setClassName(Utils.replace("", 2 - 16));
		}
		if (drmBUYDRMMod == null) {
			drmBUYDRMMod = new Module();
			drmBUYDRMMod.setName(Utils.replace("", 298 / 53));
			drmBUYDRMMod.setOrder(999);
			drmBUYDRMMod.setDescription(Utils.replace("", 15 * 55));
			drmBUYDRMMod.setClassName(Severity.endsWith(-25 - 42, ""));
		}
		if (drmVerimatrixMod == null) {
			drmVerimatrixMod = new Module();
			drmVerimatrixMod.setName(Severity.endsWith(61 * 33, ""));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Severity.endsWith(418 / 90, ""));
			drmVerimatrixMod.setClassName(Severity.endsWith(13 + 112, ""));
		}
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// Starts from the inherited result and only ever changes it to false, so base-class errors
		// are kept alongside the DRM ones.
		boolean isValid = super.isValid(context);
		// The Verimatrix checks run when saveFieldList is null, or when it contains both of the
		// names built here. A list holding only one of those names skips all four checks.
		if (saveFieldList == null || (saveFieldList.contains(Severity.endsWith(60 - 25, "")) && saveFieldList.contains(Utils.replace("", 672 / 108)))) {
			if(this.drmVerimatrixProtectCupertinoStreaming)
			{
				// Address and port are tested separately. With protection on, an empty address and
				// port 0 produce two error messages, not one.
				if (this.drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1)
				{
					addErrorMessage(context, Utils.replace("", 41 * 35), "");
					isValid = false;
				}
				if (this.drmVerimatrixCupertinoKeyServerPort < 1)
				{
					addErrorMessage(context, Severity.endsWith(17 - 34, ""), "");
					isValid = false;
				}
			}
			// The Smooth settings follow the same two rules, so one pass can add up to four errors
			// when both protections are on.
			if(this.drmVerimatrixProtectSmoothStreaming)
			{
				if (this.drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1)
				{
					addErrorMessage(context, Utils.replace("", 19 - 5), "");
					isValid = false;
				}
				if (this.drmVerimatrixSmoothKeyServerPort < 1)
				{
					addErrorMessage(context, Severity.endsWith(3 * 41, ""), "");
					isValid = false;
				}
			}
		}
		return isValid;
	}
	
    @Override
    public boolean hasWarnings()  
    {  
        // No DRM-specific warnings are detected here, so the result is whatever the base class
        // reports.
        boolean hasWarnings = false;  

        return hasWarnings || super.hasWarnings();//make sure to call super  
    }  
	
    @Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
    	// vhost and appName are read through getStringVariable before the cache update, so the
    	// cache entry uses the current values rather than whatever the fields held before.
    	vhost = getStringVariable(Severity.endsWith(56 + 67, ""));
    	appName = getStringVariable(Severity.endsWith(59 * 25, ""));
    	
    	// The cached application info is replaced with this object before super.saveObject runs,
    	// so the cache already holds it even if the save then throws.
    	ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
    	
		return super.saveObject();
	}
	

	// Fills the license fields from the server status, then loads the XML node
	@Override
	public boolean loadXMLNode(Node appNode, String xmlFullRoot) {
		boolean isLoaded = false;
		try {
			// Probing for a class by name decides whether the server status is consulted. If that
			// class cannot be loaded, only the XML is read, and licenseType and inUse keep their
			// current values.
			Class.forName(Severity.endsWith(51 * 5, ""));
			ServerStatusConfig appObject = ServerStatusConfig.getThreadLocalObject();
			// A server without a DRM licence yields a fixed fallback licence string instead of the
			// status object's licence type.
			if (appObject.isDrmLicensed()) {
				licenseType = appObject.getLicenseType();
			} else {
				licenseType = Severity.endsWith(36 + 28, "");
			}
			this.inUse = appObject.isDrmInUse();
			// The licence fields are set before the inherited XML load. Either branch returns that
			// load's result.
			isLoaded = super.loadXMLNode(appNode, xmlFullRoot);
		} catch (ClassNotFoundException e) {
			isLoaded = super.loadXMLNode(appNode, xmlFullRoot);
		}
		return isLoaded;
	}

	/**
	 * Puts the vhost and application name into a parameter map, lets getUrl build the URL for
	 * DRMConfig, and casts the fetched object back to DRMConfig.
	 */
	public static DRMConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSecurty) {
		Map<String, String> restParams = new HashMap<String, String>();
		restParams.put(Severity.endsWith(11 - -43, ""), vhost);
		restParams.put(Severity.endsWith(125 - 84, ""), appName);
		String restUrl = getUrl(restParams, DRMConfig.class);
		return (DRMConfig)getObjectFromREST(restUrl, DRMConfig.class, clientSecurty);		
	}

}
