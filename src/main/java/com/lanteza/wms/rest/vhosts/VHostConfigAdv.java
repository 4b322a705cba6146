/*
 * Holds the advanced settings of one virtual host and ties each to a text node in that host's XML
 * file, so they can be read and written over REST with GET and PUT. Every setting field has two
 * annotations: one gives its section, name and an optional default, and the other gives the XPath
 * of the XML node it mirrors. The vhost name comes in through the one-argument constructor, or,
 * while a request is served, through doInit into the string key map, and getFilename turns it into
 * a file path. The static getObjectFromREST helpers build a URL for a named vhost, pass the fetch
 * to VHostConfig and cast the result back. Loading, validation and warnings go straight to
 * ConfigBaseAdv.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * Jackson auto-detection is turned off for all members, so only what the base class exposes is
 * mapped to JSON. The class annotation binds this type to a REST path with server and vhost
 * placeholders, allows only GET and PUT, and names the XML file these settings live in.
 */
@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("VhostAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/adv", restVerbs = "GET,PUT",
xmlFilename = "VHost.xml")
public class VHostConfigAdv extends ConfigBaseAdv {

	/**
	 * Name of the virtual host. Like every field here it is marked to be skipped by XStream, so it
	 * never appears in the XStream body.
	 */
	@XStreamOmitField
	protected String vhost;
	
	/**
	 * hasDefault with defaultInt 250 declares a default for the setting. The Java field itself
	 * still starts at 0 until a load fills it.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "idleFrequency", hasDefault = true, defaultInt = 250)
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/IdleFrequency/text()")
    protected int idleFrequency;
	
	/**
	 * The buffer sizes and socket flags from here to acceptorBackLog sit under
	 * NetConnections/SocketConfiguration, while idleFrequency sits one level up, directly under
	 * NetConnections.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "NetConnections", name = "receiveBufferSize")
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReceiveBufferSize/text()")
    protected int receiveBufferSize;
    
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "NetConnections", name = "readBufferSize")
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReadBufferSize/text()")
    protected int readBufferSize;
    
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "NetConnections", name = "sendBufferSize")
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SendBufferSize/text()")
    protected int sendBufferSize;
    
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "NetConnections", name = "keepAlive")
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/KeepAlive/text()")
    protected boolean keepAlive;
    
	/**
	 * From here to acceptorBackLog each socket mapping carries canRemove = true, which the buffer
	 * sizes and keepAlive above lack. trafficClass is the only one of these five that also
	 * declares a default, 0.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "NetConnections", name = "trafficClass", hasDefault = true, defaultInt = 0)
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TrafficClass/text()", canRemove = true)
    protected int trafficClass;
    
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "NetConnections", name = "oobInline")
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/OobInline/text()", canRemove = true)
    protected boolean oobInline;
    
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "NetConnections", name = "soLingerTime")
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SoLingerTime/text()", canRemove = true)
    protected int soLingerTime;
    
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "NetConnections", name = "tcpNoDelay")
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TcpNoDelay/text()", canRemove=true)
    protected boolean tcpNoDelay;
    
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "NetConnections", name = "acceptorBackLog")
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/AcceptorBackLog/text()", canRemove=true)
    protected int acceptorBackLog;

	/**
	 * The only HTTPTunnel setting. Its XPath is under its own HTTPTunnel node, outside
	 * NetConnections.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPTunnel", name = "keepAliveTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/HTTPTunnel/KeepAliveTimeout/text()")
	protected int keepAliveTimeout;

	/**
	 * Application section: six timeout and limit settings follow, and only
	 * unidentifiedSessionTimeout declares a default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "applicationTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "pingTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/PingTimeout/text()")
	protected int pingTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "validationFrequency")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ValidationFrequency/text()")
	protected int validationFrequency;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumPendingWriteBytes")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumPendingWriteBytes/text()")
	protected int maximumPendingWriteBytes;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumSetBufferTime")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumSetBufferTime/text()")
	protected int maximumSetBufferTime;
	
	/**
	 * Declares a default of 30000. As with idleFrequency, the int field starts at 0 until it is
	 * loaded.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "unidentifiedSessionTimeout",hasDefault=true,defaultInt=30000)
	@WMSXMLVariable(xpath = "/Root/VHost/Application/UnidentifiedSessionTimeout/text()")
	protected int unidentifiedSessionTimeout;
	
/* RTP */
	
@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name = "reuseAddress_in")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReuseAddress/text()")
protected boolean reuseAddress_in;

/**
 * RTP datagram settings come in pairs. The _in suffix maps to the Incoming node and _out to the
 * Outgoing node, with the same eight leaf names under each, so the suffix is what keeps the
 * setting names of the two sections apart.
 */
@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name = "receiveBufferSize_in")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReceiveBufferSize/text()")
protected int receiveBufferSize_in;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name = "sendBufferSize_in")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/SendBufferSize/text()")
protected int sendBufferSize_in;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name = "multicastTimeout_in")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastTimeout/text()")
protected int multicastTimeout_in;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name = "datagramMaximumPacketSize_in")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/DatagramMaximumPacketSize/text()")
protected int datagramMaximumPacketSize_in;

/**
 * The last three settings of each datagram direction, MulticastBindToAddress,
 * MulticastInterfaceAddress and TrafficClass, carry canRemove; the first five do not.
 */
@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name = "multicastBindToAddress_in")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastBindToAddress/text()", canRemove=true)
protected boolean multicastBindToAddress_in;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name = "multicastInterfaceAddress_in")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastInterfaceAddress/text()", canRemove=true)
protected int multicastInterfaceAddress_in;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name = "trafficClass_in")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/TrafficClass/text()", canRemove=true)
protected int trafficClass_in;

/**
 * Outgoing half of the RTP pairs. Each XPath differs from its incoming twin only in the Outgoing
 * node, so a change to one direction is usually needed in the other.
 */
@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name = "reuseAddress_out")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReuseAddress/text()")
protected boolean reuseAddress_out;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name = "receiveBufferSize_out")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReceiveBufferSize/text()")
protected int receiveBufferSize_out;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name = "sendBufferSize_out")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/SendBufferSize/text()")
protected int sendBufferSize_out;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name = "multicastTimeout_out")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastTimeout/text()")
protected int multicastTimeout_out;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name = "datagramMaximumPacketSize_out")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/DatagramMaximumPacketSize/text()")
protected int datagramMaximumPacketSize_out;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name = "multicastBindToAddress_out")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastBindToAddress/text()", canRemove=true)
protected boolean multicastBindToAddress_out;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name = "multicastInterfaceAddress_out")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastInterfaceAddress/text()", canRemove=true)
protected int multicastInterfaceAddress_out;

@XStreamOmitField
@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name = "trafficClass_out")
@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/TrafficClass/text()", canRemove=true)
protected int trafficClass_out;
	
	
	/**
	 * Leaves the vhost field null. When a request is handled, doInit puts a request value into the
	 * string key map instead of setting this field.
	 */
	public VHostConfigAdv() {
		
	}
	
	/**
	 * Builds an object for a known vhost by storing the name, adding it to the string key map and
	 * then building the URL, in that order.
	 */
	public VHostConfigAdv(String vhost) {
		this.vhost = vhost;
		// The map key is made by Utils.replace from a literal with a shift argument of 0-54+3 =
		// -51. The vhost is stored under that key before initUrl runs.
		this.addToStringKeyMap(Utils.replace(";& #%",(0-54+3)),vhost);
		// Runs last, after both the field and the key map hold the vhost.
		this.initUrl();
	}
	

	/**
	 * Lets the parent set up first, then assigns a new list to pathsForUndocumentedProperties, so
	 * any list the parent left there is replaced rather than added to.
	 */
	@Override
	protected void subConstructor(boolean init) {
		super.subConstructor(init);
		super.pathsForUndocumentedProperties = new ArrayList<String>();
        // The list ends up with exactly one path, made by Utils.replace with a shift of 0+64+26 =
        // 90.
        super.pathsForUndocumentedProperties.add(Utils.replace("u\t32*p\u0016\t-00",(0+64+26)));	
	}
		
	/**
	 * The accessors below only read or store their field. Setters take any value as given, with no
	 * range check here, so a negative timeout or buffer size is stored unchanged.
	 */
	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}
	
	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}
	
	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}
	
	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}
	
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}
	
	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}
	
	/**
	 * Boolean settings use is-getters; their fields start false until loaded.
	 */
	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
	
	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}
	
	public boolean isOobInline() {
		return oobInline;
	}

	public void setOobInline(boolean oobInline) {
		this.oobInline = oobInline;
	}
	
	public int getSoLingerTime() {
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime) {
		this.soLingerTime = soLingerTime;
	}
	
	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}
	
	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}
	
	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}
	
	public boolean isReuseAddress_in() {
		return reuseAddress_in;
	}

	public void setReuseAddress_in(boolean reuseAddress_in) {
		this.reuseAddress_in = reuseAddress_in;
	}
	
	public int getReceiveBufferSize_in() {
		return receiveBufferSize_in;
	}

	public void setReceiveBufferSize_in(int receiveBufferSize_in) {
		this.receiveBufferSize_in = receiveBufferSize_in;
	}
	
	public int getSendBufferSize_in() {
		return sendBufferSize_in;
	}

	public void setSendBufferSize_in(int sendBufferSize_in) {
		this.sendBufferSize_in = sendBufferSize_in;
	}
	
	public boolean isMulticastBindToAddress_in() {
		return multicastBindToAddress_in;
	}

	public void setMulticastBindToAddress_in(boolean multicastBindToAddress_in) {
		this.multicastBindToAddress_in = multicastBindToAddress_in;
	}
	
	public int getMulticastInterfaceAddress_in() {
		return multicastInterfaceAddress_in;
	}

	public void setMulticastInterfaceAddress_in(int multicastInterfaceAddress_in) {
		this.multicastInterfaceAddress_in = multicastInterfaceAddress_in;
	}
	
	public int getTrafficClass_in() {
		return trafficClass_in;
	}

	public void setTrafficClass_in(int trafficClass_in) {
		this.trafficClass_in = trafficClass_in;
	}
	
	public int isMulticastTimeout_in() {
		return multicastTimeout_in;
	}

	public void setMulticastTimeout_in(int multicastTimeout_in) {
		this.multicastTimeout_in = multicastTimeout_in;
	}
	
	public int getDatagramMaximumPacketSize_in() {
		return datagramMaximumPacketSize_in;
	}

	public void setDatagramMaximumPacketSize_in(int datagramMaximumPacketSize_in) {
		this.datagramMaximumPacketSize_in = datagramMaximumPacketSize_in;
	}
	
	public boolean isReuseAddress_out() {
		return reuseAddress_out;
	}

	public void setReuseAddress_out(boolean reuseAddress_out) {
		this.reuseAddress_out = reuseAddress_out;
	}
	
	public int getReceiveBufferSize_out() {
		return receiveBufferSize_out;
	}

	public void setReceiveBufferSize_out(int receiveBufferSize_out) {
		this.receiveBufferSize_out = receiveBufferSize_out;
	}
	
	public int getSendBufferSize_out() {
		return sendBufferSize_out;
	}

	public void setSendBufferSize_out(int sendBufferSize_out) {
		this.sendBufferSize_out = sendBufferSize_out;
	}
	
	public boolean isMulticastBindToAddress_out() {
		return multicastBindToAddress_out;
	}

	public void setMulticastBindToAddress_out(boolean multicastBindToAddress_out) {
		this.multicastBindToAddress_out = multicastBindToAddress_out;
	}
	
	public int getMulticastInterfaceAddress_out() {
		return multicastInterfaceAddress_out;
	}

	public void setMulticastInterfaceAddress_out(int multicastInterfaceAddress_out) {
		this.multicastInterfaceAddress_out = multicastInterfaceAddress_out;
	}
	
	public int getTrafficClass_out() {
		return trafficClass_out;
	}

	public void setTrafficClass_out(int trafficClass_out) {
		this.trafficClass_out = trafficClass_out;
	}
	
	public int isMulticastTimeout_out() {
		return multicastTimeout_out;
	}

	public void setMulticastTimeout_out(int multicastTimeout_out) {
		this.multicastTimeout_out = multicastTimeout_out;
	}
	
	public int getDatagramMaximumPacketSize_out() {
		return datagramMaximumPacketSize_out;
	}

	public void setDatagramMaximumPacketSize_out(int datagramMaximumPacketSize_out) {
		this.datagramMaximumPacketSize_out = datagramMaximumPacketSize_out;
	}	
	
	
	/**
	 * The base initialization must run first. After that, one value from the current request is
	 * copied into the string key map, which getFilename later reads through getStringVariable.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// The key comes from Severity.endsWith with an argument of 35 * 59 = 2065.
		this.addToStringKeyMapFromRequest(Severity.endsWith((0 - -35)*59,"gz|ga"));
	}
	
	/**
	 * Builds the full path of this vhost's XML file from the request's variables rather than from
	 * the vhost field, so it also serves objects made with the no-argument constructor once doInit
	 * has run.
	 */
	@Override
	public String getFilename() {
		// The variable key comes from Severity.endsWith with an argument of (0-19+36)*37 = 17*37 =
		// 629.
		String vhost = getStringVariable(Severity.endsWith((0-19+36)*37,"#>8+-")); 
		// Joins three parts: the vhost directory from VHostsConfig, a literal from Utils.replace
		// with a shift of 0+54+34 = 88, and the file name from getXMLFilename.
		String filename = VHostsConfig.getVHostDir(vhost) + Utils.replace("w:55:r", (0+54+34)) + this.getXMLFilename();
		return(filename);
	}

	/**
	 * Adds nothing; returns exactly what ConfigBaseAdv reports.
	 */
	@Override
	public boolean hasWarnings() {
		return(super.hasWarnings());			
	}

	/**
	 * Validation is left entirely to the parent, so none of the fields above gets a check of its
	 * own here.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return(super.isValid(context));
	}
	
	/**
	 * Loading is left to the parent, which is where the annotated fields are meant to be filled
	 * from the XML.
	 */
	@Override
	public boolean loadObject() {
		return(super.loadObject());
	}
	
	/**
	 * Fetches one vhost's advanced settings over REST, with no query string. The result is cast to
	 * this type, so a null result comes back as null.
	 */
	public static VHostConfigAdv getObjectFromREST(String vhost,WMSClientSecurity wmsClientSecurity) 
	{
    	// getUrl fills the vhost into this class's REST location. Its first argument is made by
    	// Utils.replace with a shift of 25 - 40 = -15.
    	String url = getUrl(Utils.replace("':<'!", (0 - -25) - 40),vhost,VHostConfigAdv.class); 
	    // The actual request goes through VHostConfig's generic overload, which takes the class to
	    // build from the response.
	    Object object = VHostConfig.getObjectFromREST(url,VHostConfigAdv.class,wmsClientSecurity);
	    return((VHostConfigAdv)object);
	}	

	/**
	 * Same as the two-argument form, but it can add a query string for sort, filter and paging
	 * options.
	 */
	public static VHostConfigAdv getObjectFromREST(String vhost,String sortFilterAndPaging,WMSClientSecurity wmsClientSecurity) 
	{
	   	// Here the first argument of getUrl comes from Severity.endsWith with an argument of 51 +
	   	// 28 = 79.
	   	String url = getUrl(Severity.endsWith((0+51+28),"98>!'"),vhost,VHostConfigAdv.class);	
	    // A null or empty value adds nothing, so no bare trailing question mark is added to the
	    // URL. Otherwise the text is added after a single "?" exactly as given.
	    if(sortFilterAndPaging!=null && !sortFilterAndPaging.isEmpty())
	    	url+="?"+sortFilterAndPaging;
	    Object object = VHostConfig.getObjectFromREST(url,VHostConfigAdv.class,wmsClientSecurity);
	    return((VHostConfigAdv)object);
	}	
	
}
