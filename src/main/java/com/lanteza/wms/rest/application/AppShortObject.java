/*
 * A condensed view of one application: its name and URI through ShortObject, plus a type and three
 * feature flags, serialized under the JSON and XML names in the annotations. The config-based
 * constructor derives the flags once from an ApplicationConfig. DRM comes from the module list,
 * transcoding from the live stream transcoder setting, and DVR from the live stream packetizer
 * setting.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.drm.DRMConfig;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppShortObject extends ShortObject {
    @JsonProperty("appType")
	@XStreamAlias("AppType")
    protected String appType;
    @JsonProperty("dvrEnabled")
    @XStreamAlias("DVREnabled")
    protected Boolean dvrEnabled;
    @JsonProperty("drmEnabled")
    @XStreamAlias("DRMEnabled")
    protected Boolean drmEnabled;
    @JsonProperty("transcoderEnabled")
    @XStreamAlias("TranscoderEnabled")
    protected Boolean transcoderEnabled;
    
    /**
     * Leaves every field null, so the Boolean flags read as null rather than false until a setter
     * runs. The config-based constructor always sets all three flags.
     */
    public AppShortObject()
    {
    }
	
	public AppShortObject(String Name,ApplicationConfig appConfig,String uri)
	{
	    super(Name,uri);
	    appType = appConfig.appType;
	    drmEnabled = false;
	    if(appConfig.getModules()!=null){
	        // drmEnabled becomes true if the module list contains any of the three DRM module
	        // entries, and | keeps it true once set. Without a module list it stays false.
	        drmEnabled = drmEnabled |  appConfig.getModules().contains(DRMConfig.drmEZDRMMod);
	        drmEnabled = drmEnabled |  appConfig.getModules().contains(DRMConfig.drmBUYDRMMod);
	        drmEnabled = drmEnabled |  appConfig.getModules().contains(DRMConfig.drmVerimatrixMod);	        	    	
	    }
	    transcoderEnabled = false;
	    if(appConfig.transcoderConfig!=null && appConfig.transcoderConfig.getLiveStreamTranscoder()!=null){
	    	// Only the configured value is lower-cased before equals, so the match ignores its
	    	// case but compares against the fixed value exactly.
	    	transcoderEnabled = appConfig.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Severity.endsWith(41*13,""));
	    }
	    dvrEnabled = false;
	    if(appConfig.streamConfig!=null && appConfig.streamConfig.getLiveStreamPacketizer()!=null){
	        // DVR counts as enabled when the packetizer setting contains any of three substrings,
	        // so a setting naming several packetizers matches if one of them does.
	        dvrEnabled = dvrEnabled | appConfig.streamConfig.getLiveStreamPacketizer().contains(Severity.endsWith(15- -41,""));
	        dvrEnabled = dvrEnabled | appConfig.streamConfig.getLiveStreamPacketizer().contains(Utils.replace("",127+114));
	        dvrEnabled = dvrEnabled | appConfig.streamConfig.getLiveStreamPacketizer().contains(Severity.endsWith(601/124,""));
	    }
	}
	
	/**
	 * @return the appType
	 */
	public String getAppType()
	{
		return appType;
	}
	/**
	 * @param appType the appType to set
	 */
	public void setAppType(String appType)
	{
		this.appType = appType;
	}
	
	/**
     * @return the dvrEnabled
     */
    public Boolean getDvrEnabled()
    {
        return dvrEnabled;
    }

    /**
     * @param dvrEnabled the dvrEnabled to set
     */
    public void setDvrEnabled(Boolean dvrEnabled)
    {
        this.dvrEnabled = dvrEnabled;
    }
    /**
     * @return the drmEnabled
     */
    public Boolean getDrmEnabled()
    {
        return drmEnabled;
    }

    /**
     * @param drmEnabled the drmEnabled to set
     */
    public void setDrmEnabled(Boolean drmEnabled)
    {
        this.drmEnabled = drmEnabled;
    }
    /**
     * @return the transcoderEnabled
     */
    public Boolean getTranscoderEnabled()
    {
        return transcoderEnabled;
    }

    /**
     * @param transcoderEnabled the transcoderEnabled to set
     */
    public void setTranscoderEnabled(Boolean transcoderEnabled)
    {
        this.transcoderEnabled = transcoderEnabled;
    }

    
    @Override
    public boolean equals(Object o)
    {
    	// o is cast without a type check, so comparing with another type throws
    	// ClassCastException. & evaluates the appType comparison even when super.equals is false,
    	// so appType must be non-null.
    	return super.equals(o) & appType.equals(((AppShortObject)o).appType);
    }
}
