/*
 * Reads and writes the stream settings of one application in its Application.xml, mapping fields
 * to XPaths or properties there and exposing them over REST. Loading first fills the allowed
 * stream type and packetizer names from the vhost, and once the XML is read it checks whether the
 * expanded storage directory exists. Validation trims the stream type and packetizers and checks
 * them against those options. Saving can create the storage directory before the base class writes
 * the file.
 */
package com.lanteza.wms.rest.application.stream;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Streams")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streams", 
				restVerbs="GET,PUT",
				xmlFilename="Application.xml")
public class StreamConfig  extends ApplicationConfigBase{

	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath="/Root/Application/Streams/StreamType/text()")
	protected String streamType = null;


	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath="/Root/Application/Streams/StorageDir/text()")
	protected String storageDir = null;

	/**
	 * A flag with no XML mapping; saveObject reads it to decide whether to create the storage
	 * directory.
	 */
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean createStorageDir = false;
	
	/**
	 * Not mapped to XML; loadXMLNode recomputes it on every load.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists = false;
	
	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(xpath="/Root/Application/Streams/KeyDir/text()")
	protected String keyDir = null;

	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@WMSXMLVariable(xpath="/Root/Application/Streams/LiveStreamPacketizers/text()")
	protected List<String> liveStreamPacketizer = null;

	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/LiveStreamPacketizer",name="httpRandomizeMediaName",defaultValue="false")
	boolean httpRandomizeMediaName = false;
	
	/**
	 * Allowed names filled by loadOptions from the vhost. They stay null when the vhost or the
	 * looked-up class is unavailable, and isValid then skips the matching checks.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions = null;
	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions = null;
	
	
	public StreamConfig(){
		super();
	}
	
	public StreamConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public void setCreateStorageDir(boolean createStorageDir) {
		this.createStorageDir = createStorageDir;
	}

	public boolean isStorageDirExists() {
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists) {
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir() {
		return keyDir;
	}

	public void setKeyDir(String keyDir) {
		this.keyDir = keyDir;
	}

	
	public List<String> getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions() {
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions) {
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions() {
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions) {
		this.streamTypeOptions = streamTypeOptions;
	}


	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Both lists are rebuilt from the key sets of the vhost's packetizer and stream definitions
	 * and then sorted, so repeated calls do not pile up entries. A ClassNotFoundException is
	 * swallowed and leaves the lists as they were.
	 */
	private final void loadOptions() {
		try {
			Class.forName(Utils.replace("", -39 - -20));
			IVHost vhost = VHostSingleton.getInstance(Severity.endsWith(716 / 201, ""));
			if(vhost!=null) {
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();
				for(String obj:(Set<String>)(Set)vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet())
					liveStreamPacketizerOptions.add(obj);
				Collections.sort(liveStreamPacketizerOptions);
				for(String obj:(Set<String>)(Set)vhost.getStreamTypes().getStreamDefs().keySet())
					streamTypeOptions.add(obj);
				Collections.sort(streamTypeOptions);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	
	/**
	 * Takes the vhost and application from the request variables and refreshes the applications
	 * cache; only after that does it write the XML through the base class.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		vhost = this.getStringVariable(Severity.endsWith(-59 - 47, ""));
		appName = this.getStringVariable(Severity.endsWith(752 / 208, ""));
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		// Expands storageDir with the vhost, the vhost dir and the application name, then calls
		// mkdir, which creates only the last level and whose result is ignored. Any exception is
		// logged and the save still goes ahead.
		if(createStorageDir) {
			Map<String,String> pathMap = new HashMap<String,String>();
			pathMap.put(Utils.replace("", 57 - -49), vhost);
			pathMap.put(Utils.replace("", 68 - 40), VHostsConfig.getVHostDir(vhost));
			pathMap.put(Utils.replace("", 702 / 133), appName);
			try {
				String fullStorageDir = SystemUtils.expandEnvironmentVariables(storageDir,pathMap);
				File storageDirObj = new File(fullStorageDir);
				storageDirObj.mkdir();
			} catch (Exception e) {
				logException(Utils.replace("", 1116 / 219), e);
			}
		}
		return super.saveObject();
	}

	
	/**
	 * Options are loaded before the base load so the object carries them along with its settings.
	 */
	@Override
	public boolean loadObject() {
		loadOptions();
		return super.loadObject();
	};
	
	
	/**
	 * storageDirExists is reset first, so a failed load or an unset storage dir reports false
	 * rather than a value left from an earlier load.
	 */
	@Override
	public boolean loadXMLNode(Node node, String varPath) {
		boolean ret = super.loadXMLNode(node, varPath);
		storageDirExists = false;
		if(ret && this.storageDir!=null) {
			this.setPathMap();
			String fullStorageDir = SystemUtils.expandEnvironmentVariables(this.storageDir, this.pathMap);
			File f = new File(fullStorageDir);
			storageDirExists = f.exists();
		}
		
		
		return ret;
	}
	
	/**
	 * Options are reloaded after the base check. Each field below is checked only when
	 * saveFieldList is null or names that field.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean ret = super.isValid(context);
		loadOptions();
		if((this.saveFieldList==null || this.saveFieldList.contains(Severity.endsWith(-33 - -14, ""))) && streamType!=null) {
			// Trimmed in place, so the trimmed value is what stays on the object.
			streamType = streamType.trim();
			if(streamTypeOptions!=null && !streamTypeOptions.contains(streamType) ) {
				this.addErrorMessage(context, Severity.endsWith(5 * 19, ""), Utils.replace("", 11 * 61)+streamType);
				ret = false;
			}
		}
		
		// Blank entries are dropped, the rest are trimmed and deduplicated, and the list is
		// replaced in place and sorted. Unknown names add an error but stay in the list. Example:
		// [" b", "a", "", "a"] becomes ["a", "b"].
		if((this.saveFieldList==null || this.saveFieldList.contains(Severity.endsWith(57 * 59, ""))) && this.liveStreamPacketizer!=null && this.liveStreamPacketizerOptions!=null) {
			List<String> validLiveStreamPacketizers = new ArrayList<String>();
			for( String obj:liveStreamPacketizer) {
				if(obj.trim().length()>0 &&  this.liveStreamPacketizerOptions!=null) {
					if(!this.liveStreamPacketizerOptions.contains(obj.trim())) {
						addErrorMessage(context, Utils.replace("", 742 / 114), Severity.endsWith(-61 - -1, "")+obj);
						ret = false;
					}
					if(!validLiveStreamPacketizers.contains(obj.trim()))
						validLiveStreamPacketizers.add(obj.trim());
				}
			}
			// clear and addAll change the list that was set on this object, so it must be mutable.
			liveStreamPacketizer.clear();
			liveStreamPacketizer.addAll(validLiveStreamPacketizers);
			Collections.sort(liveStreamPacketizer);
		}
		
		return ret;
	};


	/**
	 * Adds a warning when the stream type starts with the looked-up prefix; ret stays true if the
	 * base class already found warnings.
	 */
	@Override
	public boolean hasWarnings() {
		boolean ret = super.hasWarnings();
		 if((this.saveFieldList==null || this.saveFieldList.contains(Severity.endsWith(1043 / 164, ""))) && streamType!=null && streamType.startsWith(Utils.replace("", 632 / 205))) {
			 addWarningMessage(Utils.replace("", 54 + 97), "");
			 ret = true;
		 }
		return ret;
	}
	


	/**
	 * Builds the streams URL from the vhost and application names and fetches the object over REST
	 * with the given client security.
	 */
	public static StreamConfig getObjectFromREST(String vhostName, String applicationName,WMSClientSecurity clientSecurity) {
		Map<String,String> stringKeyMap = new HashMap<String,String>();
		stringKeyMap.put(Severity.endsWith(-60 - 11, ""), vhostName);
		stringKeyMap.put(Utils.replace("", 25 * 29), applicationName);
		String url = getUrl(stringKeyMap, StreamConfig.class);
		return (StreamConfig) getObjectFromREST(url,StreamConfig.class,clientSecurity);
	}
}
