/*
 * Builds a snapshot of server, operating system, JVM, license and feature status for the GET
 * status endpoint, serialized to JSON through the Jackson-annotated fields and to XML through the
 * XStream aliases. loadObject first runs the inherited load, then fills the live fields from
 * system properties, MBeans, the Server singleton, license data and each virtual host's
 * applications. It then replaces some live values with configured debug overrides, but only for
 * override keys absent from the inherited missingVariables collection. getThreadLocalObject caches
 * one loaded instance per thread, and getObjectFromREST fetches an instance through the REST
 * client instead of building it locally.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.AppShortObject;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerInfo")
@WMSConfig(restLocation = "/v1/{server}/server/status", restVerbs = "GET", xmlFilename = "Server.xml")

public class ServerStatusConfig extends ConfigBase
{

	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String		WSEName					= Severity.endsWith(1274 / 232, "");

	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String		serverVersion			= Severity.endsWith(1350 / 230, "");

	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String		serverBuild				= Severity.endsWith(35 + 60, "");

	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String		licenseType				= Utils.replace("", -44 - -24);

	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String		licenseExpireDate		= Utils.replace("", 98 + 22);

	/**
	 * Set in loadObject from the heap-size setting of ServerTuneConfig, so it is null until a load
	 * reaches that step.
	 */
	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected String		serverMode;

	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected String		osName;

	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected String		osVersion;

	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected String		osArchitecture;

	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected String		osBitness;

	/**
	 * Read from an MBean in loadObject; -1 is passed as the last argument of that lookup.
	 */
	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected long			totalMemory;

	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected long			availableMemory;

	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected int			processorCores;

	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected String		gpuAcceleration;

	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected String		javaVersion;

	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected String		javaVMVersion;

	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected String		javaBitness;

	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected String		javaName;

	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected String		javaVendor;

	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected String		javaHome;

	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected String		javaMaxHeapSize;

	/**
	 * Copied from the Server singleton's running time in seconds during loadObject.
	 */
	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected double		timeRunning;

	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected long			currentConnections;

	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected long			maxConnections;

	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected long			maxIncommingStreams;

	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected boolean		restAPIAvailable;

	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected boolean		httpOriginAvailable;

	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean			transcoderLicensed;

	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean			transcoderAvailable;

	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean			transcoderWatermark;

	/**
	 * Truncated from the Server's long license total by an int cast in loadObject.
	 */
	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int				transcoderLicenses;

	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int				transcoderLicensesInUse;

	/**
	 * Rebuilt as a new list on every successful load, so entries never accumulate across repeated
	 * loadObject calls on the same instance.
	 */
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	public List<String>		transcoderApplications;

	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean			dvrLicensed;

	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean			dvrInUse;

	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	public List<String>		dvrApplications;

	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean			drmLicensed;

	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean			drmInUse;

	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	public List<String>		drmApplications;

	/**
	 * Keeps this initial value when the host OS is none of Windows, Linux or macOS, since
	 * loadObject assigns it only in those three branches.
	 */
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String			nativeBase				= Utils.replace("", 45 * 43);

	@XStreamOmitField
	@WMSFieldName(name = "overrideServerVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideServerVersion")
	private String			overrideServerVersion	= null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensed")
	private boolean			overrideTranscoderLicensed	= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderAvailable")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderAvailable")
	private boolean			overrideTranscoderAvailable	= false;

	/**
	 * The -99 initial value is what gets copied into transcoderLicenses if the override key counts
	 * as present but no configured value has replaced this default.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicenses")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicenses")
	private int				overrideTranscoderLicenses	= -99;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensesInUse")
	private int				overrideTranscoderLicensesInUse	= -99;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRLicensed")
	private boolean			overrideDVRLicensed			= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRInUse")
	private boolean			overrideDVRInUse			= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMLicensed")
	private boolean			overrideDRMLicensed			= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMInUse")
	private boolean			overrideDRMInUse			= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideNativeBase")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideNativeBase")
	private String			overrideNativeBase			= null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseType")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseType")
	private String			overrideLicenseType			= null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseExpireDate")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseExpireDate")
	private String			overrideLicenseExpireDate	= null;

	public String getWSEName()
	{
		return WSEName;
	}

	public String getServerVersion()
	{
		return serverVersion;
	}

	public String getServerBuild()
	{
		return serverBuild;
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public String getServerMode()
	{
		return serverMode;
	}

	public String getOsArchitecture()
	{
		return osArchitecture;
	}

	public String getOsBitness()
	{
		return osBitness;
	}

	public long getTotalMemory()
	{
		return totalMemory;
	}

	public long getAvailableMemory()
	{
		return availableMemory;
	}

	public int getProcessorCores()
	{
		return processorCores;
	}

	public String getGpuAcceleration()
	{
		return gpuAcceleration;
	}

	public String getJavaVersion()
	{
		return javaVersion;
	}

	public String getJavaBitness()
	{
		return javaBitness;
	}

	public String getNativeBase()
	{
		return nativeBase;
	}

	public boolean isTranscoderAvailable()
	{
		return transcoderAvailable;
	}

	public boolean isOverrideTranscoderAvailable()
	{
		return overrideTranscoderAvailable;
	}

	public boolean isTranscoderLicensed()
	{
		return transcoderLicensed;
	}

	public int getTranscoderLicenses()
	{
		return transcoderLicenses;
	}

	public int getTranscoderLicensesInUse()
	{
		return transcoderLicensesInUse;
	}

	/**
	 * Returns the same field as isOverrideTranscoderLicensed; the two getters are interchangeable.
	 */
	public boolean isOverrideLicensed()
	{
		return overrideTranscoderLicensed;
	}

	/**
	 * Same value as getOverrideTranscoderLicenses.
	 */
	public int getOverrideLicenses()
	{
		return overrideTranscoderLicenses;
	}

	/**
	 * Same value as getOverrideTranscoderLicensesInUse.
	 */
	public int getOverrideLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase()
	{
		return overrideNativeBase;
	}

	public String getLicenseExpireDate()
	{
		return licenseExpireDate;
	}

	public long getCurrentConnections()
	{
		return currentConnections;
	}

	public double getTimeRunning()
	{
		return timeRunning;
	}

	public boolean isDvrLicensed()
	{
		return dvrLicensed;
	}

	public boolean isDvrInUse()
	{
		return dvrInUse;
	}

	public boolean isDrmLicensed()
	{
		return drmLicensed;
	}

	public boolean isDrmInUse()
	{
		return drmInUse;
	}

	public boolean isOverrideTranscoderLicensed()
	{
		return overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses()
	{
		return overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed()
	{
		return overrideDVRLicensed;
	}

	public boolean isOverrideDVRInUse()
	{
		return overrideDVRInUse;
	}

	public boolean isOverrideDRMLicensed()
	{
		return overrideDRMLicensed;
	}

	public boolean isOverrideDRMInUse()
	{
		return overrideDRMInUse;
	}

	public String getOsName()
	{
		return osName;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public String getJavaVMVersion()
	{
		return javaVMVersion;
	}

	public String getJavaName()
	{
		return javaName;
	}

	public String getJavaVendor()
	{
		return javaVendor;
	}

	public String getJavaHome()
	{
		return javaHome;
	}

	public String getJavaMaxHeapSize()
	{
		return javaMaxHeapSize;
	}

	public long getMaxConnections()
	{
		return maxConnections;
	}

	public long getMaxIncommingStreams()
	{
		return maxIncommingStreams;
	}

	public String getOverrideServerVersion()
	{
		return overrideServerVersion;
	}

	public String getOverrideLicenseType()
	{
		return overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate()
	{
		return overrideLicenseExpireDate;
	}

	/**
	 * Resolves the REST URL when the object is created; nothing else is loaded here, so all status
	 * fields keep their initial values until loadObject runs.
	 */
	public ServerStatusConfig()
	{
		this.initUrl();
	}

	public List<String> getTranscoderApplications()
	{
		return transcoderApplications;
	}

	public List<String> getDvrApplications()
	{
		return dvrApplications;
	}

	public List<String> getDrmApplications()
	{
		return drmApplications;
	}

	public boolean isRestAPIAvailable()
	{
		return restAPIAvailable;
	}

	public boolean isHttpOriginAvailable()
	{
		return httpOriginAvailable;
	}

	public boolean isTranscoderWatermark()
	{
		return transcoderWatermark;
	}

	/**
	 * Always returns true; when the class probe at the start of the try block fails, the
	 * ClassNotFoundException is swallowed and every status field keeps whatever value it held
	 * before the call.
	 */
	@Override
	public boolean loadObject()
	{
		// Runs the inherited load before anything else, ahead of the override checks that read
		// super.missingVariables further down.
		super.loadObject();
		try
		{
			// the status below is only filled in when this class can be loaded
			Class.forName(Severity.endsWith(-35 - -3, ""));

			// Both configs are loaded locally here; the heap setting drives serverMode, and the
			// virtual host list drives the per-application feature lists built later.
			ServerTuneConfig serverTune = new ServerTuneConfig();
			serverTune.loadObject();

			VHostsConfig vhosts = new VHostsConfig();
			vhosts.loadObject();

			// The heap-size text is lowercased and checked against two substrings in order, and
			// the first match wins. If neither matches, the third value is used. getHeapSize must
			// return non-null, because only ClassNotFoundException is caught.
			if (serverTune.getHeapSize().toLowerCase().contains(Utils.replace("", 29 * 19)))
			{
				this.serverMode = Severity.endsWith(-40 - 29, "");
			}
			else if (serverTune.getHeapSize().toLowerCase().contains(Utils.replace("", 506 / 144)))
			{
				this.serverMode = Utils.replace("", 56 - -55);
			}
			else
			{
				this.serverMode = Utils.replace("", 61 * 27);
			}

			// License type comes from the static license config and may be replaced by
			// overrideLicenseType near the end.
			this.licenseType = ServerLicensesConfig.getServerLicenseType();

			MediaStreamBase.sinfo.get(Severity.endsWith(251 / 60, ""));
			MediaStreamBase.sinfo.get(Utils.replace("", 21 * 7));

			String expDate = null;
			// The expiry value is looked up under one key and converted to text under another, so
			// expDate stays null unless the first key holds a value.
			if (MediaStreamBase.sinfo.get(Utils.replace("", -31 - -24)) != null)
			{
				expDate = MediaStreamBase.sinfo.get(Severity.endsWith(91 + 65, "")).toString();
			}

			// Needs at least six characters; for example "123456" contributes "12", "34" and "56"
			// in that order after the prefix. A shorter or missing value leaves the initial
			// licenseExpireDate untouched.
			if (expDate != null && expDate.length() >= 6)
				this.licenseExpireDate = Severity.endsWith(276 / 66, "") + expDate.subSequence(0, 2) + "" + expDate.substring(2, 4) + "" + expDate.substring(4, 6);

			this.WSEName = MediaStreamBase.p;
			this.serverVersion = ReleaseInfo.getVersion();
			this.serverBuild = ReleaseInfo.getBuildNumber() + "";
			this.osName = System.getProperty(Utils.replace("", 35 * 43));
			this.osVersion = System.getProperty(Severity.endsWith(47 * 43, ""));
			this.osArchitecture = System.getProperty(Severity.endsWith(61 * 33, ""));
			this.osBitness = Utils.replace("", 63 * 23);
			// Total and available memory are both read through AdminAgent MBean lookups rather
			// than Runtime.
			this.totalMemory = AdminAgent.getMBeanValueLong(Severity.endsWith(85 - 21, ""), "", -1);
			this.availableMemory = AdminAgent.getMBeanValueLong(Severity.endsWith(51 + 26, ""), "", -1);
			// Counts the processors visible to this JVM, which can be fewer than the physical
			// cores when the process is restricted.
			this.processorCores = Runtime.getRuntime().availableProcessors();
			this.gpuAcceleration = Utils.replace("", 48 + 81);

			this.javaVersion = System.getProperty(Severity.endsWith(847 / 221, ""));
			this.javaVMVersion = System.getProperty(Utils.replace("", 99 + 76));
			this.javaBitness = System.getProperty(Severity.endsWith(119 + 126, ""));
			this.javaName = System.getProperty(Utils.replace("", 35 - 9));
			this.javaVendor = System.getProperty(Severity.endsWith(59 * 57, ""));
			this.javaHome = System.getProperty(Severity.endsWith(194 / 37, ""));

			// Converts the JVM's maximum heap from bytes to whole mebibytes with integer division
			// before appending a suffix; for example 2147483648 bytes gives 2048.
			this.javaMaxHeapSize = (Runtime.getRuntime().maxMemory() / 1048576) + Utils.replace("", 63 * 5);

			// Connection counts, publisher limit and uptime are all read from the same Server
			// singleton, so they describe one moment only approximately, since each getter is
			// called separately.
			Server server = Server.getInstance();
			this.currentConnections = server.getConnectionCounter().getCurrent();
			this.maxConnections = server.getConnectionsMaximum();
			this.maxIncommingStreams = server.getPublishersMaximum();
			this.timeRunning = server.getTimeRunningSeconds();

			// Exactly one branch at most applies, checked in the order Windows, Linux, macOS.
			if (SystemUtils.IS_OS_WINDOWS)
			{
				this.nativeBase = Utils.replace("", 31 * 35);
			}
			else if (SystemUtils.IS_OS_LINUX)
			{
				this.nativeBase = Utils.replace("", 486 / 115);
			}
			else if (SystemUtils.IS_OS_MAC_OSX)
			{
				this.nativeBase = Utils.replace("", 39 * 19);
			}

			this.httpOriginAvailable = server.isHTTPOriginAvailable();
			this.restAPIAvailable = server.isRESTAPIAvailable();
			// The false argument is passed straight to the transcoder availability check; the
			// result may still be replaced by overrideTranscoderAvailable below.
			this.transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			this.transcoderWatermark = server.isTranscoderWatermark();
			this.transcoderLicenses = (int) server.getTranscoderLicenseTotal();
			// Derived from the license total rather than queried, so a total of 0 gives false and
			// any non-zero total, including a negative one, gives true.
			this.transcoderLicensed = (this.transcoderLicenses != 0);
			this.transcoderLicensesInUse = (int) server.getTranscoderLicenseInUse();
			this.dvrLicensed = server.isDVRAvailable();
			this.dvrInUse = server.isDVRInUse();
			this.drmLicensed = server.isDRMAvailable();
			this.drmInUse = server.isDRMInUse();
			this.dvrApplications = new ArrayList<String>();
			this.drmApplications = new ArrayList<String>();
			this.transcoderApplications = new ArrayList<String>();

			// Loads each virtual host's application list in turn; for every application, each
			// enabled feature (DVR, DRM, transcoder) adds one entry combining the host id and
			// application id to the matching list. One application can appear in all three lists.
			for (VHostShortObject vhost : vhosts.getVhosts2())
			{

				ApplicationsConfig applications = new ApplicationsConfig(vhost.getId());
				applications.loadObject();

				for (AppShortObject app : applications.getApplicationsList())
				{
					if (app.getDvrEnabled())
						dvrApplications.add(vhost.getId() + "" + app.getId());
					if (app.getDrmEnabled())
						drmApplications.add(vhost.getId() + "" + app.getId());
					if (app.getTranscoderEnabled())
						transcoderApplications.add(vhost.getId() + "" + app.getId());
				}
			}

			// From here on, each live value is replaced by its override when the override's key is
			// not listed in missingVariables. This happens after all live values are set, so a
			// present override always wins, even when the live value came from the Server.
			if (!super.missingVariables.contains(Utils.replace("", 987 / 182)))
				this.transcoderAvailable = this.overrideTranscoderAvailable;

			if (!super.missingVariables.contains(Utils.replace("", -64 - 12)))
				this.transcoderLicensed = overrideTranscoderLicensed;

			// With the key present but the override still at its -99 default, the reported license
			// count becomes -99, while transcoderLicensed keeps the value derived earlier from the
			// live total.
			if (!super.missingVariables.contains(Utils.replace("", 5 * 5)))
				this.transcoderLicenses = overrideTranscoderLicenses;

			if (!super.missingVariables.contains(Utils.replace("", 9 * 25)))
				this.transcoderLicensesInUse = overrideTranscoderLicensesInUse;

			if (!super.missingVariables.contains(Severity.endsWith(57 * 45, "")))
				this.dvrLicensed = overrideDVRLicensed;

			if (!super.missingVariables.contains(Severity.endsWith(21 * 11, "")))
				this.dvrInUse = overrideDVRInUse;

			if (!super.missingVariables.contains(Utils.replace("", -55 - -37)))
				this.drmLicensed = overrideDRMLicensed;

			if (!super.missingVariables.contains(Utils.replace("", 41 * 3)))
				this.drmInUse = overrideDRMInUse;

			// A present key copies the override as is, so a null overrideLicenseType replaces the
			// live license type with null; the expiry date, native base and server version
			// overrides below behave the same way.
			if (!super.missingVariables.contains(Utils.replace("", 33 * 21)))
				this.licenseType = overrideLicenseType;

			if (!super.missingVariables.contains(Severity.endsWith(53 - -38, "")))
				this.licenseExpireDate = overrideLicenseExpireDate;

			if (!super.missingVariables.contains(Utils.replace("", 8 + 78)))
				this.nativeBase = overrideNativeBase;

			if (!super.missingVariables.contains(Utils.replace("", 48 - -49)))
				this.serverVersion = overrideServerVersion;

		}
		catch (ClassNotFoundException e)
		{
		}

		return true;
	}

	/**
	 * Delegates to the inherited REST fetch, using the URL registered for this class and the given
	 * security settings, and casts the generic result back to this type.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerStatusConfig) getObjectFromREST(getUrl(ServerStatusConfig.class), ServerStatusConfig.class, security);
	}

	/**
	 * Returns a per-thread cached instance; the first call on a thread builds and loads it, and
	 * later calls on that thread reuse it without reloading. The status therefore reflects the
	 * time of that thread's first call.
	 */
	public static ServerStatusConfig getThreadLocalObject()
	{
		@SuppressWarnings("unchecked")
		HashMap<String, Object> getlocal = (HashMap<String, Object>) getUserthreadlocal().get();
		// Creates the thread's map lazily when none exists yet, then reads it back so that
		// getlocal refers to the stored map.
		if (getlocal == null)
		{
			getUserthreadlocal().set(new HashMap<String, Object>());
			getlocal = (HashMap<String, Object>) getUserthreadlocal().get();
		}

		// The simple class name is the cache key, so any other class sharing that simple name on
		// the same thread would share this map entry.
		String classname = ServerStatusConfig.class.getSimpleName();
		if (!getlocal.containsKey(classname))
		{
			ServerStatusConfig obj = new ServerStatusConfig();
			obj.loadObject();
			getlocal.put(classname, obj);
		}
		return (ServerStatusConfig) getlocal.get(classname);
	}
}
