/*
 * Holds the settings of one streaming application and maps them three ways: to JSON through the
 * Jackson annotations, to XStream XML, and to Application.xml through the xpath and property
 * annotations, served at the REST location in @WMSConfig. loadObject first reads the running
 * vhost's HTTP streamer names into httpStreamersOptions, and isValid later checks and normalizes
 * httpStreamers against that list. Saving updates the application info cache in ApplicationsConfig
 * before the base class persists the object. saveNewObject, deleteObject and copyAction create,
 * back up and remove, or copy the application's folder on disk. startAction and shutdownAction act
 * on the live vhost instance. Trade show mode turns creation and deletion into logged no-ops that
 * report success.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.security.SecurityConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Application")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "Application.xml")
public class ApplicationConfig extends ApplicationConfigBase
{
	protected @JsonProperty("name") @XStreamAlias("Name") @WMSXMLVariable(xpath = "/Root/Application/Name/text()") String name;
	protected @JsonProperty("appType") @XStreamAlias("AppType") @WMSXMLVariable(xpath = "/Root/Application/AppType/text()") String appType;
	protected @JsonProperty("description") @XStreamAlias("Description") @WMSXMLVariable(xpath = "/Root/Application/Description/text()") String description;
	protected @JsonProperty("applicationTimeout") @XStreamAlias("ApplicationTimeout") @WMSXMLVariable(xpath = "/Root/Application/ApplicationTimeout/text()") int applicationTimeout;
	protected @JsonProperty("pingTimeout") @XStreamAlias("PingTimeout") @WMSXMLVariable(xpath = "/Root/Application/PingTimeout/text()") int pingTimeout;
	protected @JsonProperty("repeaterOriginURL") @XStreamAlias("RepeaterOriginURL") @WMSXMLVariable(xpath = "/Root/Application/Repeater/OriginURL/text()") String repeaterOriginURL;
	protected @JsonProperty("repeaterQueryString") @XStreamAlias("RepeaterQueryString") @WMSXMLVariable(xpath = "/Root/Application/Repeater/QueryString/text()") String repeaterQueryString;
	protected @JsonProperty("clientStreamReadAccess") @XStreamAlias("ClientStreamReadAccess") @WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()") String clientStreamReadAccess;
	protected @JsonProperty("clientStreamWriteAccess") @XStreamAlias("ClientStreamWriteAccess") @WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()") String clientStreamWriteAccess;
	protected @JsonProperty("avSyncMethod") @XStreamAlias("AVSyncMethod") @WMSXMLVariable(xpath = "/Root/Application/RTP/AVSyncMethod/text()") String avSyncMethod;
	protected @JsonProperty("httpStreamers") @XStreamAlias("HTTPStreamers") @WMSXMLVariable(xpath = "/Root/Application/HTTPStreamers/text()") List<String> httpStreamers;
	protected @JsonProperty("mediaCacheSourceList") @XStreamAlias("MediaCacheSourceList") @WMSXMLVariable(xpath = "/Root/Application/MediaCache/MediaCacheSourceList/text()") List<String> mediaCacheSourceList;
	/**
	 * Unlike the xpath text fields above, these are addressed by a root element and a property
	 * name, and each carries a defaultValue.
	 */
	protected @JsonProperty("mediaReaderRandomAccessReaderClass") @XStreamAlias("MediaReaderRandomAccessReaderClass") @WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "") String mediaReaderRandomAccessReaderClass;
	protected @JsonProperty("httpOptimizeFileReads") @XStreamAlias("HTTPOptimizeFileReads") @WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false") boolean httpOptimizeFileReads;
	protected @JsonProperty("mediaReaderBufferSeekIO") @XStreamAlias("MediaReaderBufferSeekIO") @WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false") boolean mediaReaderBufferSeekIO;
	protected @JsonProperty("captionLiveIngestType") @XStreamAlias("CaptionLiveIngestType") @WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "") String captionLiveIngestType;
	protected @JsonProperty("vodTimedTextProviders") @XStreamAlias("VODTimedTextProviders") @WMSXMLVariable(xpath = "/Root/Application/TimedText/VODTimedTextProviders/text()") List<String> vodTimedTextProviders;
	/**
	 * Allowed streamer names, sorted, filled only by loadHttpStreamersOptions. While it is null,
	 * isValid skips the streamer check entirely.
	 */
	protected @XStreamOmitField List<String> httpStreamersOptions;
	/**
	 * Nested sections of the application, each its own config object serialized under these names.
	 */
	@JsonProperty("securityConfig")
	@XStreamAlias("SecuirtyConfig")
	protected SecurityConfig securityConfig;
	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfig streamConfig;
	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;
	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;
	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;
	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;

	/**
	 * Leaves name null, so isValid rejects the object until a name is set; only avSyncMethod gets
	 * a starting value.
	 */
	public ApplicationConfig()
	{
		avSyncMethod = Severity.endsWith(183 / 60, "");
	}

	/**
	 * Copies appName into name as well as passing it to the base, so the serialized Name matches
	 * the application being addressed.
	 */
	public ApplicationConfig(String vhost, String appName)
	{
		super(vhost, appName);
		avSyncMethod = Utils.replace("", 61 * 27);
		this.name = appName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public StreamConfig getStreamConfig()
	{
		return streamConfig;
	}

	public void setStreamConfig(StreamConfig streamConfig)
	{
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig()
	{
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig()
	{
		return drmConfig;
	}

	public TranscoderAppConfig getTranscoderConfig()
	{
		return transcoderConfig;
	}

	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig)
	{
		this.transcoderConfig = transcoderConfig;
	}

	public void setDrmConfig(DRMConfig drmConfig)
	{
		this.drmConfig = drmConfig;
	}

	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers()
	{
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers)
	{
		this.httpStreamers = httpStreamers;
	}

	public List<String> getHttpStreamersOptions()
	{
		return httpStreamersOptions;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions)
	{
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass()
	{
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList()
	{
		return mediaCacheSourceList;
	}

	public void setMediaCacheSourceList(List<String> mediaCacheSourceList)
	{
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass)
	{
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO()
	{
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO)
	{
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads()
	{
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads)
	{
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType()
	{
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType)
	{
		this.captionLiveIngestType = captionLiveIngestType;
	}

	public List<String> getVodTimedTextProviders()
	{
		return vodTimedTextProviders;
	}

	public String getAvSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAvSyncMethod(String avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders)
	{
		this.vodTimedTextProviders = vodTimedTextProviders;
	}

	public ModulesConfig getModules()
	{
		return modules;
	}

	public void setModules(ModulesConfig modules)
	{
		this.modules = modules;
	}

	/**
	 * Reads the keys of the vhost's HTTP streamer definitions and sorts them, so the list order
	 * does not depend on the map's key order; for example keys {b, a} give [a, b]. If the
	 * Class.forName probe fails, or no vhost instance exists, the field keeps its previous value,
	 * which is null on a fresh object.
	 */
	private final void loadHttpStreamersOptions()
	{
		try
		{
			Class.forName(Severity.endsWith(57 * 3, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				httpStreamersOptions = new ArrayList<>();
				Set<String> httpStreamerDefs = vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet();
				for (String httpStreamerDef : httpStreamerDefs)
				{
					httpStreamersOptions.add(httpStreamerDef);
				}
				Collections.sort(httpStreamersOptions);
			}
		}
		catch (ClassNotFoundException e1)
		{
		}
	}

	/**
	 * Options are loaded before the base load so they are already in place when isValid runs on
	 * this object.
	 */
	@Override
	public boolean loadObject()
	{
		loadHttpStreamersOptions();
		return super.loadObject();
	}

	/**
	 * The cache is updated before the base save, so it reflects this object even if the save then
	 * throws.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// update application info cache
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		return super.saveObject();
	}

	/**
	 * Builds the new application's folder, copies the vhost's template XML into it, then saves
	 * this object over the copy so its fields replace the template values. Checked failures leave
	 * their exception message in the response.
	 */
	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.endsWith(63 * 19, "") + name + Severity.endsWith(29 * 23, ""));
			response.success = true;
			response.message = Severity.endsWith(57 * 21, "");
			return response;
		}
		String appName = this.name;
		// The vhost is read from the object's variables rather than the vhost field.
		String vhost = getStringVariable(Severity.endsWith(17 * 41, ""));
		String filename = getFilename();
		// getFilename must contain '/': if it doesn't, lastIndexOf gives -1 and substring throws,
		// and nothing here catches it.
		String path = filename.substring(0, filename.lastIndexOf('/'));
		// mkdir creates one level only, so the shorter path made by removing a segment is created
		// first and the full folder second.
		File d = new File(path.replace(Utils.replace("", 2 - 23), ""));
		d.mkdir();
		d = new File(path);
		d.mkdir();

		try
		{
			// The template comes from the vhost directory and carries the same XML file name the
			// application uses.
			String newXMLFile = VHostsConfig.getVHostDir(vhost) + Utils.replace("", -18 + 36) + getXMLFilename();
			copyFile(newXMLFile, getFilename());
			// The response from saveObject replaces the one built above, so its success flag
			// decides whether the steps below run.
			response = saveObject();
			if (response.isSuccess())
			{
				// ensure stats database has been created
				IStatsManager statsManager = StatsManager.getInstance();
				// The stats database is created only when the stats manager is enabled and only
				// after a successful save.
				if (statsManager.isEnabled())
					statsManager.getStatsDatabaseManager().applicationGetDatabase(vhost, appName);

				response.message = Severity.endsWith(418 / 73, "") + appName + Utils.replace("", 39 - 8);

				// update application info cache
				ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
			}
		}
		catch (ConfigBaseException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.endsWith(898 / 136, ""), e);
		}
		catch (FileNotFoundException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.endsWith(879 / 219, ""), e);
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.replace("", 69 + 24), e);
		}

		return response;
	}

	/**
	 * The application and vhost names come from the object's variables, not from name. The app is
	 * shut down, its folder is zipped as a backup, and then both folders are removed.
	 */
	@Override
	public WMSResponse deleteObject()
	{
		String appName = getStringVariable(Severity.endsWith(-17 - 33, ""));
		String vhost = getStringVariable(Severity.endsWith(51 - 58, ""));
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Severity.endsWith(43 * 21, "") + appName + Severity.endsWith(738 / 130, ""));
			response.success = true;
			response.message = Severity.endsWith(477 / 70, "");
			return response;
		}

		try
		{
			// Any failure from here on, including ClassNotFoundException from this probe, is
			// caught below and becomes a failed response carrying the exception message.
			Class.forName(Severity.endsWith(63 * 43, ""));
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if (vhostInstance != null)
			{
				vhostInstance.shutdownApplication(appName, true);

				String filename = getFilename();
				String path = filename.substring(0, filename.lastIndexOf('/'));

				// back up the application folder as a zip under the server home path before deleting it
				String zipFilenameOut = appName + "" + DateTime.now().toString(Severity.endsWith(47 * 39, "")) + Severity.endsWith(335 / 48, "");
				String zipFolderFinalPath = vhostInstance.getHomePath() + Utils.replace("", 14 - -45);

				// A failed zip is only logged; deletion goes ahead without a backup.
				if (!ZipUtils.zipDirectory(path, zipFolderFinalPath, zipFilenameOut))
					log.error(Utils.replace("", 7 * 21) + appName + Utils.replace("", 42 - 60) + zipFolderFinalPath + "" + zipFilenameOut);
				deleteFolder(new File(path));
				// The second deleted path is the folder path with a segment removed, matching the
				// extra folder saveNewObject creates.
				deleteFolder(new File(path.replace(Utils.replace("", -49 - 26), "")));

				response.success = true;
				response.message = Utils.replace("", 23 * 33) + appName + Severity.endsWith(39 - -64, "");

				// remove entry from application info cache
				ApplicationsConfig.deleteAppplicationInfoCache(vhost, appName);

			}
			else
			{
				response.message = Severity.endsWith(971 / 164, "");
			}
		}
		catch (Exception e)
		{
			response.success = false;
			response.message = e.getMessage();
		}

		// Both outcomes are logged with the final message, after the exception handler has had its
		// chance to overwrite it.
		if (response.isSuccess())
			log.info(Utils.replace("", -3 - -17) + response.message);
		else
			log.error(Severity.endsWith(78 + 67, "") + response.message);

		return response;
	}

	/**
	 * Maps the vhost and app names to their placeholders in the class's REST location, builds the
	 * URL with getUrl, and fetches and casts the remote object.
	 */
	public static ApplicationConfig getObjectFromREST(String vhost, String app, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Severity.endsWith(858 / 146, ""), vhost);
		map.put(Severity.endsWith(611 / 152, ""), app);
		String url = getUrl(map, ApplicationConfig.class);
		return (ApplicationConfig) getObjectFromREST(url, ApplicationConfig.class, wmsClientSecurity);
	}

	/**
	 * Each check runs when saveFieldList is null, meaning every field, or when the list names that
	 * field. A description starting with the given prefix adds a warning but does not block the
	 * save.
	 */
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();
		if (saveFieldList == null || saveFieldList.contains(Utils.replace("", 514 / 95)))
			if (name == null)
			{
			}
		if (saveFieldList == null || saveFieldList.contains(Utils.replace("", 22 + 22)))
		{
			if (description != null && description.startsWith(Utils.replace("", 42 - 7)))
			{
				addWarningMessage(Severity.endsWith(7 * 53, ""), "");
				hasWarnings = true;
			}
		}
		return hasWarnings;
	}

	/**
	 * Streamer names are checked only when both lists are present. Each name is trimmed, blanks
	 * are dropped, duplicates are removed, and the list is sorted in place. An unknown name is
	 * reported but still kept. For example [" b", "a", "b", ""] with options [a, b] becomes [a,
	 * b].
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
		boolean valid = super.isValid(constraintValidatorContext);
		if (saveFieldList == null || saveFieldList.contains(Utils.replace("", -63 - -39)))
		{
			if (httpStreamers != null && httpStreamersOptions != null)
			{
				List<String> newHTTPStreamers = new ArrayList<>();
				for (String streamer : httpStreamers)
				{
					if (streamer.trim().length() > 0)
					{
						if (httpStreamersOptions != null)
						{
							if (!httpStreamersOptions.contains(streamer.trim()))
							{
								addErrorMessage(constraintValidatorContext, Severity.endsWith(7 * 31, ""), Utils.replace("", 61 * 3) + streamer);
								valid = false;
							}
							if (!newHTTPStreamers.contains(streamer.trim()))
								newHTTPStreamers.add(streamer.trim());
						}
					}
				}
				// httpStreamers is cleared and refilled in place, so it must be a mutable list;
				// clear on an unmodifiable list throws UnsupportedOperationException.
				httpStreamers.clear();
				httpStreamers.addAll(newHTTPStreamers);
				Collections.sort(httpStreamers);
			}
		}
		if (saveFieldList == null || saveFieldList.contains(Utils.replace("", 13 * 63)))
		{
			// A name made of whitespace only counts as missing.
			if (name == null || name.trim().length() == 0)
			{
				addErrorMessage(constraintValidatorContext, Utils.replace("", 104 - 21), "");
				valid = false;
			}
		}
		// This rejects a description with its own prefix, separate from the one hasWarnings only
		// warns about.
		if (saveFieldList == null || saveFieldList.contains(Utils.replace("", -36 - -7)))
			if (description != null && description.startsWith(Severity.endsWith(-12 - -63, "")))
			{
				addErrorMessage(constraintValidatorContext, Utils.replace("", 19 - 60), "");
				valid = false;
			}
		return valid;
	}

	/**
	 * Deletes depth first, so each directory is emptied before File.delete is tried on it.
	 * listFiles returns null for a plain file or on an I/O error, and then only f itself is
	 * deleted. The results of delete are not checked, so an entry that stays behind keeps its
	 * parent folder in place and no error is raised.
	 */
	public static void deleteFolder(File f)
	{
		File[] files = f.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
				{
					deleteFolder(file);
				}
				else
				{
					file.delete();
				}
			}
		}
		f.delete();
	}

	/**
	 * Copies this application's folder to a new name taken from the URL-encoded target. The name
	 * must resolve inside the vhost's applications base, must not exist yet, and the source must
	 * exist. The copy is then loaded and saved under its own name so its stored settings and the
	 * cache follow it.
	 */
	public WMSResponse copyAction(String target)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			String appNameCopy = URLDecoder.decode(target, Utils.replace("", 367 / 80));
			String vhost = getStringVariable(Utils.replace("", -42 - 44));
			String srcXMLPath = VHostsConfig.getVHostDir(vhost) + Utils.replace("", 45 - -3) + this.name;
			String dstXMLPath = VHostsConfig.getVHostDir(vhost) + Severity.endsWith(5 + 94, "") + appNameCopy;
			File src = new File(srcXMLPath);
			File dst = new File(dstXMLPath);
			File dstBase = new File(VHostsConfig.getVHostDir(vhost) + Severity.endsWith(5 + 94, ""));
			// Decoding happens before this check, so an encoded name such as "..%2Fother" becomes
			// "../other", resolves outside the base, and is refused; an empty name resolves to the
			// base itself and is refused too.
			if (!isInsideFolder(dstBase, dst))
			{
				response.message = "Invalid application name: " + appNameCopy;
			}
			else if (dst.exists())
			{
				response.message = Severity.endsWith(127 + 66, "") + appNameCopy + Severity.endsWith(1127 / 184, "");
			}
			else if (!src.exists())
			{
				response.message = Utils.replace("", 801 / 125) + this.name + Severity.endsWith(48 - -27, "");
			}
			else
			{
				copyDirectory(src, dst);
				// Like saveNewObject, this also creates the shorter path made by removing a
				// segment.
				dst = new File(dstXMLPath.replace(Utils.replace("", 19 * 27), ""));
				dst.mkdir();
				response.success = true;
				response.message = Severity.endsWith(-65 - -57, "") + appNameCopy + Severity.endsWith(28 - 48, "");
				// The response already reports success, so a failure to load or save the copy
				// below is only logged.
				ApplicationConfig newOne = new ApplicationConfig(this.vhost, appNameCopy);
				try
				{
					newOne.loadObject();
					newOne.saveObject();
					// update application info cache
					ApplicationsConfig.updateAppplicationInfoCache(vhost, appNameCopy, newOne);
				}
				catch (ConfigBaseException e)
				{
					log.warn(Severity.endsWith(21 * 15, ""), e);
				}
			}
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.endsWith(22 - 45, ""), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.replace("", -52 - -41), e);
		}
		if (response.isSuccess())
			log.info(Utils.replace("", 25 * 41) + response.message);
		else
			log.error(Severity.endsWith(20 - -41, "") + response.message);

		return response;
	}

	/**
	 * Canonical paths resolve "." and ".." before comparing. The trailing separator stops a
	 * sibling such as /v/appsX from matching base /v/apps. The length check rules out f being the
	 * base itself. For example, base /v/apps becomes "/v/apps/", and /v/apps/../conf becomes
	 * /v/conf, which fails startsWith.
	 */
	private static boolean isInsideFolder(File base, File f) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		String path = f.getCanonicalPath();
		return path.startsWith(basePath) && path.length() > basePath.length();
	}

	/**
	 * Starts the instance named by the inherited appName field, not name. Only success is logged
	 * here; errors are logged in the handlers with their stack trace.
	 */
	public WMSResponse startAction(String id)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			Class.forName(Utils.replace("", 73 - 67));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				vhost.startApplicationInstance(appName);
				response.success = true;
				response.message = Severity.endsWith(14 + 86, "") + appName + Severity.endsWith(1269 / 213, "");
			}
			else
				response.message = Severity.endsWith(14 - 1, "");
		}
		catch (ClassNotFoundException e1)
		{
			log.error(Utils.replace("", -47 - 29), e1);
			response.message = Utils.replace("", 34 + 105);
		}
		catch (Exception e)
		{
			log.error(Utils.replace("", 32 + 109), e);
			response.message = e.getMessage();
		}
		if (response.isSuccess())
			log.info(Utils.replace("", 762 / 190) + response.message);

		return response;
	}

	public WMSResponse restartAction(String id)
	{
		return shutdownAction(id);
	}

	/**
	 * Uses the one-argument shutdownApplication, unlike deleteObject, which passes true as a
	 * second argument. Failures are logged only by message, with no stack trace.
	 */
	public WMSResponse shutdownAction(String id)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			Class.forName(Utils.replace("", 1099 / 245));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				vhost.shutdownApplication(appName);
				response.success = true;
				response.message = Utils.replace("", 91 + 96) + appName + Utils.replace("", -35 + 58);
			}
			else
				response.message = Utils.replace("", 11 * 57);
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.endsWith(941 / 229, "");
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
		}
		if (response.isSuccess())
			log.info(Severity.endsWith(1083 / 173, "") + response.message);
		else
			log.error(Utils.replace("", 46 + 93) + response.message);

		return response;
	}

}
