/*
 * Holds one application sample, identified by vhost and application name, as ten int counters in
 * the inherited data array. Slots 0 and 1 hold bandwidth in and out, and slots 2 to 9 hold
 * connection counts for RTMP, RTSP, SanJose, Cupertino, Smooth, WebRTC, WebM and MPEG-DASH in that
 * order. Each accessor reads or writes one fixed slot, so the mapping between names and indexes
 * lives only in these methods. toString prints the inherited dateTime followed by every counter.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * With JsonMethod.NONE Jackson auto-detects no fields or getters, so only members annotated
 * elsewhere are serialized.
 */
@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry
{
	protected String vhost = null;
	protected String applicationName = null;
			
	public StatsEntryApplication()
	{
		super();
		
		// Replaces whatever data array the superclass constructor set up, giving exactly the ten
		// slots the accessors below index.
		data = new int[10];
		for(int i = 0; i < data.length; i++)
			data[i] = 0;
	}
	
	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getVHost()
	{
		return vhost;
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}
	
	/**
	 * Connection counts start at slot 2, because slots 0 and 1 belong to the bandwidth accessors
	 * near the end of the class.
	 */
	public void setRTMPConnectionCount(int rtmpConnCount)
	{
		data[2] = rtmpConnCount;
	}
	
	public int getRTMPConnectionCount()
	{
		return data[2];
	}
	
	public void setRTSPConnectionCount(int rtspConnCount)
	{
		data[3] = rtspConnCount;
	}
	
	public int getRTSPConnectionCount()
	{
		return data[3];
	}
	
	public void setSanJoseConnectionCount(int sanJoseConnCount)
	{
		data[4] = sanJoseConnCount;
	}
	
	public int getSanJoseConnectionCount()
	{
		return data[4];
	}
	
	public void setCupertinoConnectionCount(int cupertinoConnCount)
	{
		data[5] = cupertinoConnCount;
	}
	
	public int getCupertinoConnectionCount()
	{
		return data[5];
	}
	

	public void setSmoothConnectionCount(int smoothConnCount)
	{
		data[6] = smoothConnCount;
	}
	
	public int getSmoothConnectionCount()
	{
		return data[6];
	}
	
	public void setWebRTCConnectionCount(int webRTCConnCount)
	{
		data[7] = webRTCConnCount;
	}
	
	public int getWebRTCConnectionCount()
	{
		return data[7];
	}

	public void setWebMConnectionCount(int webMConnCount)
	{
		data[8] = webMConnCount;
	}
	
	public int getWebMConnectionCount()
	{
		return data[8];
	}

	public void setMPEGDashConnectionCount(int dashConnCount)
	{
		data[9] = dashConnCount;
	}
	
	public int getMPEGDashCConnectionCount()
	{
		return data[9];
	}

	public void setBandwidthIn(int bandwidthIn)
	{
		data[0] = bandwidthIn;
	}
	
	public int getBandwidthIn()
	{
		return data[0];
	}
	
	public void setBandwidthOut(int bandwidthOut)
	{
		data[1] = bandwidthOut;
	}
	
	public int getBandwidthOut()
	{
		return data[1];
	}

	/**
	 * The output order is bandwidth first, then the connection counts in slot order from 2 to 9.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.replace("",42+34) + dateTime);
		sb.append(Utils.replace("",-25-18) + getBandwidthIn() + Severity.endsWith(59*59, "") + getBandwidthOut());
		sb.append(Utils.replace("",19*57) + getRTMPConnectionCount() + Severity.endsWith(59*29, "") + getRTSPConnectionCount());
		sb.append(Utils.replace("",29+59) + getSanJoseConnectionCount() + Severity.endsWith(17-34, "") + getCupertinoConnectionCount());
		sb.append(Utils.replace("",727/158) + getSmoothConnectionCount() + Severity.endsWith(53*37, "") + getWebRTCConnectionCount());
		sb.append(Utils.replace("",48+118) + getWebMConnectionCount() + Utils.replace("", 25*27) + getMPEGDashCConnectionCount());
		return sb.toString();
	}

}
