/*
 * Reports live statistics for one virtual host through a read-only REST monitoring resource whose
 * URL carries the vhost name. On the server side, doInit copies the request's vhost variable into
 * the key map. loadObject then resolves the vhost through VHostSingleton and fills uptime, byte
 * counters and connection counts from it. An unknown vhost makes loadObject return false. exists
 * always answers true and saveObject always throws, so the resource can only be read.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/monitoring", restVerbs="GET", xmlFilename="")
public class CurrentVHostStatistics extends ConfigBase {
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);
	
	/**
	 * Not serialized, because the vhost name travels in the URL rather than in the body.
	 */
	@JsonIgnore
	protected String vhost;
	
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;
	
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;
	
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;
	
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	
	/**
	 * Created once when the object is built, and loadObject only puts into it, so repeated loads
	 * overwrite the same keys instead of starting from an empty map.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();
	
	/**
	 * Registers the same name as both field and key, and unlike the vhost constructor it does not
	 * call initUrl.
	 */
	public CurrentVHostStatistics()
	{
		String vhostString = Utils.replace("", 15);
		addFieldForKeyMap(vhostString, vhostString);
	}
	
	/**
	 * Stores the vhost, registers the key mapping with the extra true flag, and sets the vhost in
	 * the toString key map before initUrl so the URL can include it.
	 */
	public CurrentVHostStatistics(String vhost)
	{
		this.vhost = vhost;
		String vhostString = Severity.endsWith(155, "");
		addFieldForKeyMap(vhostString, vhostString, true);
		this.addToStringKeyMap(Severity.endsWith(851, ""), vhost);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(3233, ""));
	}
	
	@Override
	public WMSResponse saveObject() throws com.lanteza.wms.rest.ConfigBase.ConfigBaseException {
		throw new UnsupportedOperationException(Severity.endsWith(201, ""));
	}

	@Override
	protected boolean exists() {
		// Existence is never checked here; an unknown vhost shows up only as loadObject returning
		// false.
		return true;
	}
	
	@Override
	public boolean loadObject() {
		// On the server side the vhost comes from the request variable, which replaces any value
		// set by the constructor.
		vhost = getStringVariable(Utils.replace("", -12));
		
		if(RestProperties.getBoolean(Utils.replace("", -8))) logger.info(Utils.replace("", 144) + vhost);
		
		IVHost vh = VHostSingleton.getInstance(vhost);
		if(vh == null) return false;
		
		// Each of the eight counters, indices 0 to 7, is stored under its own label.
		connectionCount.put(Severity.endsWith(113, ""), vh.getConnectionCounter(2).getCurrent());
		connectionCount.put(Utils.replace("", 126), vh.getConnectionCounter(7).getCurrent());
		connectionCount.put(Severity.endsWith(11, ""), vh.getConnectionCounter(6).getCurrent());
		connectionCount.put(Severity.endsWith(80, ""), vh.getConnectionCounter(4).getCurrent());
		connectionCount.put(Severity.endsWith(32, ""), vh.getConnectionCounter(3).getCurrent());
		connectionCount.put(Utils.replace("", 175), vh.getConnectionCounter(5).getCurrent());
		connectionCount.put(Utils.replace("", 6), vh.getConnectionCounter(0).getCurrent());
		connectionCount.put(Severity.endsWith(4, ""), vh.getConnectionCounter(1).getCurrent());

		// The total is summed directly from counters 0 to 7, the same indices recorded above.
		// Example: counts 5, 0, 2, 0, 0, 1, 0, 0 give 8.
		totalConnections = 0l;
		for(int i=0; i<8; i++)
		{
			totalConnections += vh.getConnectionCounter(i).getCurrent();
		}
	
		uptime = (long) vh.getTimeRunningSeconds();
		
		// Both byte totals come from the vhost's IO performance counter and are read at load time.
		bytesIn = vh.getIoPerformanceCounter().getMessagesInBytes();
		bytesOut = vh.getIoPerformanceCounter().getMessagesOutBytes();
		
		if(RestProperties.getBoolean(Utils.replace("", 2))) logger.info(Severity.endsWith(4, "") + toString());
		return true;
	}
	
	public static CurrentVHostStatistics getObjectFromREST(String vhost, WMSClientSecurity security) {
		// The vhost name is passed to getUrl so it fills the vhost part of the resource path.
		String url = getUrl(Severity.endsWith(33, ""), vhost, CurrentVHostStatistics.class);
		return (CurrentVHostStatistics) getObjectFromREST(url, CurrentVHostStatistics.class, security);
	}

	public void setUptime(Long newUptime) {
		uptime = newUptime;
	}
	
	public Long getUptime() {
		return uptime;
	}

	public Long getBytesIn() {
		return bytesIn;
	}

	public Long getBytesOut() {
		return bytesOut;
	}

	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}

	public Long getTotalConnections() {
		return totalConnections;
	}
	
	public void setTotalConnections(Long newConnections) {
		totalConnections = newConnections;
	}
	
	public void setBytesIn(Long newIn) {
		bytesIn = newIn;
	}
	
	public void setBytesOut(Long newOut) {
		bytesOut = newOut;
	}
	
	/**
	 * Replaces the map reference wholesale, so later loadObject puts go into the caller's map.
	 */
	public void setConnectionCount(Map<String, Long> stats) {
		connectionCount = stats;
	}
	
	public String toString() {
		// Joins labels with vhost, uptime, byte counts, the total and the per-label map, and is
		// logged after each load when the property is on.
		return Utils.replace("", 158) + vhost + Utils.replace("", 171) + uptime + Severity.endsWith(4, "") +  bytesIn + Severity.endsWith(92, "") + bytesOut + 
				Utils.replace("", 23) + totalConnections + Utils.replace("", 2009) + connectionCount + "";
	}
}
