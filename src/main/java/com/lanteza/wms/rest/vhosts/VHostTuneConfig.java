/*
 * Holds one virtual host's tuning settings, served over REST at the tune location for GET and PUT
 * and declared against that host's VHost.xml. Each string count field carries the XML path its
 * value maps to, and each paired AutoValue field has no path and is filled from the server's
 * tuning handler in loadObject, just before the base load runs. The int fields hold idle
 * frequencies and pool sizes. The constructor that takes a host name records the name in the key
 * map itself, while doInit takes that key from the request. getFilename finds the file through the
 * host-directory map kept by VHostsConfig.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/tune", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class VHostTuneConfig extends ConfigBase
{
	
	/**
	 * Carries no XML path, so it is not read from VHost.xml; only the named constructor assigns it
	 * here.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("netConnectionsProcessorCount")
	@XStreamAlias("NetConnectionsProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/ProcessorCount/text()")
	protected String netConnectionsProcessorCount;

	/**
	 * The AutoValue fields have no XML path: they hold the suggested counts computed in loadObject
	 * as decimal text, next to the configured value of the same setting.
	 */
	@JsonProperty("netConnectionsProcessorCountAutoValue")
	@XStreamAlias("NetConnectionsProcessorCountAutoValue")
	protected String netConnectionsProcessorCountAutoValue;

	@JsonProperty("mediaCasterProcessorCount")
	@XStreamAlias("MediaCasterProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/MediaCasters/ProcessorCount/text()")
	protected String mediaCasterProcessorCount;

	@JsonProperty("mediaCasterProcessorCountAutoValue")
	@XStreamAlias("MediaCasterProcessorCountAutoValue")
	protected String mediaCasterProcessorCountAutoValue;

	@JsonProperty("idleWorkerCount")
	@XStreamAlias("IdleWorkerCount")
	@WMSXMLVariable(xpath="/Root/VHost/IdleWorkers/WorkerCount/text()")
	protected String idleWorkerCount;

	@JsonProperty("idleWorkerCountAutoValue")
	@XStreamAlias("IdleWorkerCountAutoValue")
	protected String idleWorkerCountAutoValue;

	@JsonProperty("unicastIncomingProcessorCount")
	@XStreamAlias("UnicastIncomingProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/UnicastIncoming/ProcessorCount/text()")
	protected String unicastIncomingProcessorCount;

	@JsonProperty("unicastIncomingProcessorCountAutoValue")
	@XStreamAlias("UnicastIncomingProcessorCountAutoValue")
	protected String unicastIncomingProcessorCountAutoValue;

	@JsonProperty("unicastOutgoingProcessorCount")
	@XStreamAlias("UnicastOutgoingProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/UnicastOutgoing/ProcessorCount/text()")
	protected String unicastOutgoingProcessorCount;

	@JsonProperty("unicastOutgoingProcessorCountAutoValue")
	@XStreamAlias("UnicastOutgoingProcessorCountAutoValue")
	protected String unicastOutgoingProcessorCountAutoValue;

	@JsonProperty("multicastIncomingProcessorCount")
	@XStreamAlias("MulticastIncomingProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/MulticastIncoming/ProcessorCount/text()")
	protected String multicastIncomingProcessorCount;

	@JsonProperty("multicastIncomingProcessorCountAutoValue")
	@XStreamAlias("MulticastIncomingProcessorCountAutoValue")
	protected String multicastIncomingProcessorCountAutoValue;

	@JsonProperty("multicastOutgoingProcessorCount")
	@XStreamAlias("MulticastOutgoingProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/MulticastOutgoing/ProcessorCount/text()")
	protected String multicastOutgoingProcessorCount;

	@JsonProperty("multicastOutgoingProcessorCountAutoValue")
	@XStreamAlias("MulticastOutgoingProcessorCountAutoValue")
	protected String multicastOutgoingProcessorCountAutoValue;

	/**
	 * The int settings read 0 until something sets them, so unlike the string counts they cannot
	 * be left blank.
	 */
	@JsonProperty("clientIdleFrequency")
	@XStreamAlias("ClientIdleFrequency")
	@WMSXMLVariable(xpath="/Root/VHost/Client/IdleFrequency/text()")
	protected int clientIdleFrequency;

	@JsonProperty("rtpIdleFrequency")
	@XStreamAlias("RTPIdleFrequency")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/IdleFrequency/text()")
	protected int rtpIdleFrequency;

	@JsonProperty("handlerThreadPoolSize")
	@XStreamAlias("HandlerThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/VHost/HandlerThreadPool/PoolSize/text()")
	protected int handlerThreadPoolSize;

	@JsonProperty("transportThreadPoolSize")
	@XStreamAlias("TransportThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/VHost/TransportThreadPool/PoolSize/text()")
	protected int transportThreadPoolSize;


	/**
	 * Leaves the name and key map unset; when the object serves a request, doInit supplies the
	 * host key.
	 */
	public VHostTuneConfig()
	{
		super();
	}

	/**
	 * The host name is added to the key map before initUrl runs, so the key is already present
	 * when the URL is built.
	 */
	public VHostTuneConfig(String vHostName)
	{
		this.name = vHostName;
		// Registers the host name under the key produced by Severity.endsWith, the same key
		// getFilename later reads back.
		addToStringKeyMap(Severity.endsWith(95+42, "\u007fbd\u007fy"), vHostName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base initialization, then copies the host key from the incoming request
		// into the key map.
		addToStringKeyMapFromRequest(Severity.endsWith(63*21, "}db}{"));
	}

	public String getNetConnectionsProcessorCount()
	{
		return netConnectionsProcessorCount;
	}

	public void setNetConnectionsProcessorCount(String netConnectionsProcessorCount)
	{
		this.netConnectionsProcessorCount = netConnectionsProcessorCount;
	}

	public String getNetConnectionsProcessorCountAutoValue()
	{
		return netConnectionsProcessorCountAutoValue;
	}

	public void setNetConnectionsProcessorCountAutoValue(String netConnectionsProcessorCountAutoValue)
	{
		this.netConnectionsProcessorCountAutoValue = netConnectionsProcessorCountAutoValue;
	}

	public String getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(String mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public String getMediaCasterProcessorCountAutoValue()
	{
		return mediaCasterProcessorCountAutoValue;
	}

	public void setMediaCasterProcessorCountAutoValue(String mediaCasterProcessorCountAutoValue)
	{
		this.mediaCasterProcessorCountAutoValue = mediaCasterProcessorCountAutoValue;
	}

	public String getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(String idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public String getIdleWorkerCountAutoValue()
	{
		return idleWorkerCountAutoValue;
	}

	public void setIdleWorkerCountAutoValue(String idleWorkerCountAutoValue)
	{
		this.idleWorkerCountAutoValue = idleWorkerCountAutoValue;
	}

	public String getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(String unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public String getUnicastIncomingProcessorCountAutoValue()
	{
		return unicastIncomingProcessorCountAutoValue;
	}

	public void setUnicastIncomingProcessorCountAutoValue(String unicastIncomingProcessorCountAutoValue)
	{
		this.unicastIncomingProcessorCountAutoValue = unicastIncomingProcessorCountAutoValue;
	}

	public String getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(String unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public String getUnicastOutgoingProcessorCountAutoValue()
	{
		return unicastOutgoingProcessorCountAutoValue;
	}

	public void setUnicastOutgoingProcessorCountAutoValue(String unicastOutgoingProcessorCountAutoValue)
	{
		this.unicastOutgoingProcessorCountAutoValue = unicastOutgoingProcessorCountAutoValue;
	}

	public String getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(String multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public String getMulticastIncomingProcessorCountAutoValue()
	{
		return multicastIncomingProcessorCountAutoValue;
	}

	public void setMulticastIncomingProcessorCountAutoValue(String multicastIncomingProcessorCountAutoValue)
	{
		this.multicastIncomingProcessorCountAutoValue = multicastIncomingProcessorCountAutoValue;
	}

	public String getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(String multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	public String getMulticastOutgoingProcessorCountAutoValue()
	{
		return multicastOutgoingProcessorCountAutoValue;
	}

	public void setMulticastOutgoingProcessorCountAutoValue(String multicastOutgoingProcessorCountAutoValue)
	{
		this.multicastOutgoingProcessorCountAutoValue = multicastOutgoingProcessorCountAutoValue;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRtpIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRtpIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getHandlerThreadPoolSize()
	{
		return handlerThreadPoolSize;
	}

	public void setHandlerThreadPoolSize(int handlerThreadPoolSize)
	{
		this.handlerThreadPoolSize = handlerThreadPoolSize;
	}

	public int getTransportThreadPoolSize()
	{
		return transportThreadPoolSize;
	}

	public void setTransportThreadPoolSize(int transportThreadPoolSize)
	{
		this.transportThreadPoolSize = transportThreadPoolSize;
	}

	/**
	 * Combines the host's config directory, a fixed separator piece and the XML file name; if the
	 * host is unknown, getVHostDir returns null and string concatenation puts the text "null" at
	 * the start of the result.
	 */
	@Override
	public String getFilename()
	{
		// The host name comes from the key map; looking it up may make VHostsConfig reload its
		// directory map if the name is not yet known.
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Utils.replace("yx~ag", -33+80)));
		return vHostDir + Utils.replace("*ehfo%", 603/119) + getXMLFilename();
	}

	/**
	 * Adds no checks of its own; validity is exactly what the base class decides.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Never reports warnings, whatever the field values are.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	} 

	/**
	 * Fills the AutoValue fields first and then returns whatever the base loadObject returns.
	 */
	@Override
	public boolean loadObject()
	{
		try
		{
			// the auto values are only filled in when this class lookup succeeds
			Class.forName(Utils.replace("wz{9ovma}3irs/qfvscu&Zoyzh|[e\u007f{}s]wy|u\u007fi", 55-35));
			// Server.getInstance() supplies the running server, whose tuning handler computes the
			// suggestions.
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			// Appending "" turns the number into text, so a suggestion of 4 is stored as "4".
			netConnectionsProcessorCountAutoValue = tuningHandler.getSuggestedNetConnectionProcessorCount() + "";
			mediaCasterProcessorCountAutoValue = tuningHandler.getSuggestedMediaCasterProcessorCount() + "";
			idleWorkerCountAutoValue = tuningHandler.getSuggestedIdleWorkerCount() + "";
			unicastIncomingProcessorCountAutoValue = tuningHandler.getSuggestedRTPIncomingCount() + "";
			unicastOutgoingProcessorCountAutoValue = tuningHandler.getSuggestedRTPOutgoingCount() + "";
			// The multicast auto values use the same RTP incoming and outgoing suggestions as the
			// unicast ones, so each pair holds equal text.
			multicastIncomingProcessorCountAutoValue = tuningHandler.getSuggestedRTPIncomingCount() + "";
			multicastOutgoingProcessorCountAutoValue = tuningHandler.getSuggestedRTPOutgoingCount() + "";
		}
		catch (ClassNotFoundException e)
		{
		}
		// Reached both after the suggestions are set and after a ClassNotFoundException, when the
		// AutoValue fields keep their earlier values (null on a new object).
		return super.loadObject();
	} 

	/**
	 * Builds the tune URL by filling the host name into the template, fetches the object over REST
	 * with the given security and casts the result.
	 */
	public static VHostTuneConfig getObjectFromREST(String vHostName, WMSClientSecurity security)
	{
		return (VHostTuneConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(Severity.endsWith(959/174, "snh{}"), vHostName, VHostTuneConfig.class), VHostTuneConfig.class, security);
	}
	
	
}
