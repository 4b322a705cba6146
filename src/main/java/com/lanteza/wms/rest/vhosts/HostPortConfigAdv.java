/*
 * Binds the advanced settings of one host port in a virtual host's XML file to a GET/PUT REST
 * resource. Each annotated field maps to an XPath under the HostPort element whose Name matches
 * the {portname} key, and most of them also belong to the AdvHostPort advanced-settings section.
 * Key-map entries come from the two-argument constructor or, when the instance was built by the
 * default constructor, from the request in doInit. loadObject lets the base class fill the fields
 * and then derives processorCountAutoValue from the server tuning handler according to type.
 * getFilename and getDefaultConfigBaseAdv read values back through getStringVariable, so the key
 * map must be filled before either runs.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/hostports/{portname}/adv", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
@XStreamAlias("HostPortAdv")
@JsonAutoDetect(JsonMethod.NONE)
public class HostPortConfigAdv extends ConfigBaseAdv
{
	/**
	 * Not written by XStream; it is set by the two-argument constructor, by setVhost, or by
	 * getDefaultConfigBaseAdv.
	 */
	@XStreamOmitField
	protected String vhost;
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "type", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "ipAddress", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String IPAddress;
	/**
	 * Stored as text, like the other identity fields, because it is read from and written to the
	 * Port element's text.
	 */
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "processorCount", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;
	@JsonProperty("processorCount")
	@XStreamAlias("ProcessorCount")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()")
	protected String processorCount;
	/**
	 * Has no XML mapping; loadObject computes it and it is serialized only as an output value.
	 */
	@JsonProperty("processorCountAutoValue")
	@XStreamAlias("ProcessorCountAutoValue")
	protected int processorCountAutoValue;
	
	
	/**
	 * The socket fields below have no JsonProperty, and JsonAutoDetect(NONE) stops Jackson from
	 * finding them through their getters, so they travel only through their AdvHostPort setting
	 * and XPath annotations.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "reuseAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()")
	protected boolean reuseAddress;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "receiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "readBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "sendBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "keepAlive")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "acceptorBackLog")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()")
	protected int acceptorBackLog;
	/**
	 * This field and the three after it carry canRemove = true on their XPath mapping; the socket
	 * fields above do not.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "trafficClass")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()", canRemove = true)
	protected int trafficClass;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "oobInline")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()", canRemove = true)
	protected boolean oobInline;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "soLingerTime")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()", canRemove = true)
	protected int soLingerTime;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "tcpNoDelay")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()", canRemove = true)
	protected boolean tcpNoDelay;

	/**
	 * Only type gets a value here, so vhost and name stay null until a setter runs.
	 */
	public HostPortConfigAdv()
	{
		this.type = Severity.endsWith(49 * 45, "");
	}
	
	/**
	 * Fills the string key map with name and vhost before initUrl, the last step, so the URL for
	 * this port is built once both keys are present.
	 */
	public HostPortConfigAdv(String vhost, String name)
	{
		this.type = Severity.endsWith(37 * 35, "");
		this.vhost = vhost;
		this.name = name;
		
		// Registers a field key with an empty value, unlike the two key-map entries below, which
		// carry the constructor arguments.
		addFieldForKeyMap(Severity.endsWith(98 + 101, ""), "");

		addToStringKeyMap(Utils.replace("", 4 + 101), name);
		addToStringKeyMap(Severity.endsWith(10 - 3, ""), vhost);

        initUrl();
	}
	
	/**
	 * Runs the base initialisation first, then copies two path variables from the request into the
	 * key map.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.endsWith(58 + 99, ""));
		this.addToStringKeyMapFromRequest(Severity.endsWith(615 / 116, ""));
	}
	
	public String getVhost()
	{
		return vhost;
	}

	public void setVhost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIPAddress()
	{
		return IPAddress;
	}

	public void setIPAddress(String iPAddress)
	{
		IPAddress = iPAddress;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(String processorCount)
	{
		this.processorCount = processorCount;
	}

	public int getProcessorCountAutoValue()
	{
		return processorCountAutoValue;
	}

	public void setProcessorCountAutoValue(int processorCountAutoValue)
	{
		this.processorCountAutoValue = processorCountAutoValue;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLingerTime()
	{
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime)
	{
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	/**
	 * The path is the vhost's directory, a separator string and the XML file name, with the vhost
	 * name taken from the key map rather than from the vhost field.
	 */
	public String getFilename()
	{
		String vHostName = this.getStringVariable(Severity.endsWith(42 + 92, ""));
		String vhostDir = VHostsConfig.getVHostDir(vHostName);
		return vhostDir+Severity.endsWith(32 - 45, "")+getXMLFilename();					
	}	
	
	/**
	 * Builds a two-entry key map from the vhost and host-port names, resolves this class's REST
	 * URL from it, and casts the generic fetch result.
	 */
	public static HostPortConfigAdv getObjectFromREST(String vhostName, String hostPortName, WMSClientSecurity cs)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.endsWith(17 + 76, ""), vhostName);
		keyMap.put(Severity.endsWith(19 * 59, ""), hostPortName);
		String url = getUrl(keyMap, HostPortConfigAdv.class);
		HostPortConfigAdv obj = (HostPortConfigAdv)getObjectFromREST(url, HostPortConfigAdv.class, cs);   	
		return obj;
	}
	
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}	
	
	/**
	 * Starts from the base default and replaces it when type equals either of two constants. In
	 * that case it returns a new HostPortConfigAdv for this vhost with a fixed port name, whose
	 * constructor fills its key map and URL. For any other type the base result is returned
	 * unchanged. The call on type assumes it is non-null, as both constructors make it.
	 */
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv adv = super.getDefaultConfigBaseAdv();
		// Refreshes vhost from the key map before it is passed to the replacement default object.
		this.vhost = this.getStringVariable(Severity.endsWith(-25 - -12, ""));
		if(this.type.equals(Severity.endsWith(1008 / 146, "")))
		{
			adv = new HostPortConfigAdv(this.vhost, Severity.endsWith(62 + 28, ""));		
		}
		else if(this.type.equals(Severity.endsWith(-31 - 16, "")))
		{
			adv = new HostPortConfigAdv(this.vhost, Severity.endsWith(741 / 137, ""));							
		}
		return adv;
	}
	
	/**
	 * Returns a fixed name; getFilename appends getXMLFilename, not this value.
	 */
	@Override
	protected String getDefalutXMLFilename()
	{
		return Severity.endsWith(-12 - -2, "");
	}
	
	/**
	 * super.loadObject must run first so type holds the loaded value before the comparisons. The
	 * return value comes only from the base load and is not changed by the tuning step.
	 */
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		{
			try
			{
				// If this class cannot be loaded, the ClassNotFoundException skips the whole
				// tuning block and processorCountAutoValue keeps its previous value, which is 0 on
				// a new object.
				Class.forName(Severity.endsWith(1322 / 247, ""));
				ServerTuningHandler tuning = Server.getInstance().getTuningHandler();
				
				// type is lowercased before the comparison. Streaming-like and admin-like types
				// get the tuning handler's suggestions, and any other type gets a fixed 2.
				if(type.toLowerCase().equals(Utils.replace("", 989 / 164)))
					processorCountAutoValue = tuning.getSuggestedHostPortStreamingProcessorCount();
				else if(type.toLowerCase().equals(Severity.endsWith(21 * 49, "")))
					processorCountAutoValue = tuning.getSuggestedHostPortAdminProcessorCount();
				else
					processorCountAutoValue = 2;
			}
			catch (ClassNotFoundException e)
			{
			}			
		}
				
		return ret;
	}
	
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveObject();
	}
}
