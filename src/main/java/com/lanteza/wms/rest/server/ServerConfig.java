/*
 * Maps the main settings of Server.xml onto a bean that can be read and updated over REST and
 * exchanged as JSON or XML. Most fields are bound to XPaths in that file. The two auto-value
 * fields have no XPath; loadObject fills them with suggested thread counts from the running
 * server's tuning handler before deferring to ConfigBase to load the rest. The constructor builds
 * the resource URL immediately.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig
(
	restLocation="/v1/{server}/server",
	restVerbs="GET,PUT",
	xmlFilename="Server.xml"
)
public class ServerConfig extends ConfigBase
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Server/Name/text()")
	protected String name;	
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Server/Description/text()")
	protected String description;	

	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath="/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;	
	
	// Marked for bean validation, which isValid reaches through super.isValid.
	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath="/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;
	
	// A primitive int, so an unset port reads as 0 rather than null.
	@JsonProperty("port")
	@XStreamAlias("Port")	
	@WMSXMLVariable(xpath="/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;

	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath="/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	// Not bound to Server.xml; it is computed in loadObject, so it is reported but not stored in
	// the file.
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath="/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("TransportThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;

	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath="/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	// Bound to the DatagramStartingPort element, next to the sharing flag above.
	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath="/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;

	// Starts as an empty instance, so getServerListeners returns non-null unless a caller sets
	// null.
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();

	public ServerConfig()
	{
		initUrl();	
	}
	
	///////////////////////////////////////////////////////////////////////////
	//Getters/Setters
	///////////////////////////////////////////////////////////////////////////
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	// version is inherited from ConfigBase, and this class offers no setter for it.
	public String getVersion()
	{
		return version;
	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(String handlerThreadPool)
	{
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue() {
		return handlerThreadPoolAutoValue;
	}

	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue) {
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public void setTransportThreadPool(String transportThreadPool)
	{
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue() {
		return transportThreadPoolAutoValue;
	}

	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue) {
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}

	
	public boolean isRtpDataPortSharing()
	{
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing)
	{
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort()
	{
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort)
	{
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners)
	{
		this.serverListeners = serverListeners;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Adds no checks of its own; the result is whatever ConfigBase's validation decides.
		boolean isValid = super.isValid(context);

		return isValid;
	}

	@Override
	public boolean hasWarnings()
	{
		// Always false, so this configuration never reports warnings.
		return false;
	}
	
	@Override
	public boolean loadObject()
	{
		try
		{
			// Loads a class by name first; if that throws ClassNotFoundException the catch leaves
			// both auto values unchanged (null on a new object), and loading still continues.
			Class.forName(Utils.replace("", 1));
			ServerTuningHandler s = com.lanteza.wms.server.Server.getInstance().getTuningHandler();
			// The suggested counts are turned into strings by concatenation with "", for example 8
			// becomes "8".
			handlerThreadPoolAutoValue = s.getSuggestedServerHandlerThreadCount()+"";
			transportThreadPoolAutoValue = s.getSuggestedServerTransportThreadCount()+"";
		} catch (ClassNotFoundException e)
		{
		}

		// The base loader runs after the auto values are filled, and its result is what this
		// method returns.
		return super.loadObject();
	}

	public static ServerConfig getObjectFromREST(WMSClientSecurity sec)
	{
		// No key map is needed because the server resource URL has no per-object placeholder of
		// its own.
		return (ServerConfig)getObjectFromREST(getUrl(ServerConfig.class),ServerConfig.class,sec);
	}
}
