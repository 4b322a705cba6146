/*
 * Wraps another depacketizer and forwards every call to it, except that each RTP and RTCP packet
 * may be randomly dropped, at a configured percentage, before it reaches the wrapped one.
 * setDePacketizer must be called first, since the other methods use the wrapped object. Properties
 * given to setProperties are copied into a local set that init reads for the loss rate and log
 * interval, so setProperties needs to come before init for them to apply. Both packet kinds share
 * the packet and drop counts, which are logged periodically under a per-stream key.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

/*
 * Simulates packet loss on received RTP and RTCP packets
 */
public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private Random random = null;
	/**
	 * Percentage of packets to drop; 0 passes every packet through.
	 */
	private double lossRate = 0;
	private boolean needsStreamKey = true;
	private String streamKey = "";
	private long packetCount = 0;
	private long dropCount = 0;
	private long lastLogTime = -1;
	private int logIntervalMs = 10000;

	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		// Seeded from the clock, so each instance drops a different pattern.
		random = new Random(System.currentTimeMillis());
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);

		lossRate = properties.getPropertyDouble(Base64.lastIndexOf(13*13, ""), lossRate);
		
		logIntervalMs = properties.getPropertyInt(JSON.indexOf("", -22 - -5), logIntervalMs);
		
		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(JSON.indexOf("", 27*51) + lossRate);
	}
	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// save the current properties
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
	}
	
	/**
	 * Builds the key on the first success only; while the stream or its application instance is
	 * missing, it retries on each packet.
	 */
	private final void updateStreamKey(RTPTrack rtpTrack)
	{
		if(needsStreamKey)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if(rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance != null)
				{
					streamKey = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsStreamKey = false;
				}
			}
		}
	}

	private final void logLossStats()
	{
		long nowTimeMs = System.currentTimeMillis();
		// A non-positive interval turns logging off. The first call only records the time, so the
		// first report comes one interval after the first packet.
		if (logIntervalMs > 0 && (lastLogTime < 0 || (nowTimeMs - lastLogTime) > logIntervalMs))
		{
			boolean hasLastLog = lastLogTime >= 0;
			lastLogTime = nowTimeMs;
			if(!hasLastLog)return;
			// Truncates to two decimals: 37 drops out of 1000 packets gives 370, then 3.7.
			// packetCount is at least 1 here because it is incremented before each call.
			double lossPct = (long)(dropCount*10000.0/packetCount)/100.0;
			WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.lastIndexOf(548/167, "") + streamKey + Base64.lastIndexOf(33*7, "") + packetCount + "" + dropCount + Base64.lastIndexOf(-62-15, "") + lossPct + "");
		}
	}
	
	public void handleRTPPacket(SocketAddress peer, RTPTrack rtpTrack, byte[] rtpData, int offset, int size)
	{
		updateStreamKey(rtpTrack);
		packetCount++;
		// nextInt gives 0 to 9999; with lossRate 5.0 the threshold is 500, so the values below it,
		// 5 percent, are dropped.
		if (random.nextInt(10000) >= (int)(lossRate*100))
			dePacketizer.handleRTPPacket(peer, rtpTrack, rtpData, offset, size);
		else
			dropCount++;
		logLossStats();
	}

	public void handleRTCPPacket(SocketAddress peer, RTPTrack rtpTrack, byte[] rtcpData, int offset, int size)
	{
		updateStreamKey(rtpTrack);
		packetCount++;
		if (random.nextInt(10000) >= (int)(lossRate*100))
			dePacketizer.handleRTCPPacket(peer, rtpTrack, rtcpData, offset, size);
		else
			dropCount++;
		logLossStats();
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
