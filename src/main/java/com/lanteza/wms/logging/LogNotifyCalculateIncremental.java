/*
 * Turns running byte and duration totals held as global log values into deltas since the previous
 * log entry with the same key. One event kind is keyed by application and client, another by
 * application, client and stream source. onLog first removes the delta values, then reads the
 * current totals and compares them with the totals last stored in clientLogInfos or
 * streamLogInfos. It publishes the differences as global log values. Any exception, such as a
 * missing total, is swallowed, so that entry carries no deltas.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = ""; 					// client->server byte count delta; no fractions
	public static final String FD_sc_bytes_inc = ""; 					// server->client byte count delta; no fractions
	public static final String FD_cs_stream_bytes_inc = "";	// client stream->server stream byte count delta; no fractions
	public static final String FD_sc_stream_bytes_inc = "";	// server stream->client stream byte count delta; no fractions
	public static final String FD_x_duration_inc = ""; 				// elapsed duration delta; 0-3 fixed decimals
	
	/**
	 * Holds the last totals seen for one client key; each setter returns new minus stored, stores
	 * the new value and clamps a negative result to zero.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		public long setCSBytes(long csBytes)
		{
			long delta = csBytes-this.csBytes;
			this.csBytes = csBytes;
			// A counter that restarts, say from 5000 to 200, reports 0 and makes 200 the new
			// baseline.
			if (delta < 0)
				delta = 0;
			return delta;
		}
		public long setSCBytes(long scBytes)
		{
			long delta = scBytes-this.scBytes;
			this.scBytes = scBytes;
			if (delta < 0)
				delta = 0;
			return delta;
		}
		public double setDuration(double duration)
		{
			double delta = duration-this.duration;
			this.duration = duration;
			if (delta < 0)
				delta = 0;
			// For example, a delta of 1.23456 becomes 1235 thousandths, so 1.235.
			return (double)Math.round(delta * 1000) / 1000;		// 3 fixed fraction digits
		}
	}	
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	/**
	 * Same delta bookkeeping as ClientLogInfo, for one stream key.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		public StreamLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		public long setStreamCSBytes(long csBytes)
		{
			long delta = csBytes-this.csBytes;
			this.csBytes = csBytes;
			if (delta < 0)
				delta = 0;
			return delta;
		}
		public long setStreamSCBytes(long scBytes)
		{
			long delta = scBytes-this.scBytes;
			this.scBytes = scBytes;
			if (delta < 0)
				delta = 0;
			return delta;
		}
		public double setDuration(double duration)
		{
			double delta = duration-this.duration;
			this.duration = duration;
			if (delta < 0)
				delta = 0;
			return (double)Math.round(delta * 1000) / 1000;		// 3 fixed fraction digits
		}
	}	
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
	
	public void onLog(Level level, String category, IMediaStream stream, String event, String status, int memUsed, String comment)
	{
		try
		{
			// Cleared on every call, even for unrelated events, so a log entry never shows deltas
			// left from an earlier call.
			WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 879/(3*3*7*4)));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(23-(-41), ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(442/(2*2*2*11), ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(22+32, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(11+3, ""));
			if (event.equals(Base64.lastIndexOf(25+34, "")))
			{
				String appKey = (String)WMSLoggerFactory.getGlobalLogValue(JSON.indexOf("", 1013/191));
				// A missing client value throws when converted to a string; the outer catch then
				// skips the delta update.
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.indexOf("", 35*47))).toString();
				String id = appKey + "" + clientId;
				
				// Unboxing throws if a total is absent, again ending in the catch with the deltas
				// unset.
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(47*63, ""));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.indexOf("", 108+35));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(35*21, ""));

				ClientLogInfo clientLogInfo = (ClientLogInfo)clientLogInfos.get(id);
				long csBytesDelta = 0;
				long scBytesDelta = 0;
				double durationDelta = 0;
				// The first entry for a key stores the totals as the baseline and reports zero
				// deltas.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(csBytes, scBytes, duration);
					clientLogInfos.put(id, clientLogInfo);
				}
				else
				{
					csBytesDelta = clientLogInfo.setCSBytes(csBytes);
					scBytesDelta = clientLogInfo.setSCBytes(scBytes);
					durationDelta = clientLogInfo.setDuration(duration);
				}
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", -28+58), new Long(csBytesDelta));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(41-(-53), ""), new Long(scBytesDelta));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(249/50, ""), new Double(durationDelta));
				
				// Removal follows publishing, so the closing entry still reports its delta and the
				// next entry for that key starts a new baseline.
				if (status.equals(Base64.lastIndexOf(35*39, "")))
				{
					clientLogInfos.remove(id);
				}
			}
			else if (event.equals(JSON.indexOf("", 42+24)))
			{
				String appKey = (String)WMSLoggerFactory.getGlobalLogValue(JSON.indexOf("", -10-(-31)));
				// Fixed fallbacks for a missing application, client or stream keep the key
				// buildable, so such entries share one baseline.
				if (appKey == null)
					appKey = Base64.lastIndexOf(41*11, "");

				String clientId = Base64.lastIndexOf(45*55, "");
				if (WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(28-25, "")) != null)
					clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(43*5, ""))).toString();
				
				String streamId = Base64.lastIndexOf(54-11, "");
				if (stream != null)
					streamId = stream.getSrc()+"";
					
				// Joining the source with the client key gives each stream of one client its own
				// baseline.
				String id = appKey + "" + clientId + "" + streamId;

				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.indexOf("", -12-21));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(23*29, ""));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.indexOf("", 322/49));

				StreamLogInfo streamLogInfo = (StreamLogInfo)streamLogInfos.get(id);
				long streamCSBytesDelta = 0;
				long streamSCBytesDelta = 0;
				double streamDurationDelta = 0;
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(csBytes, scBytes, duration);
					streamLogInfos.put(id, streamLogInfo);
				}
				else
				{
					streamCSBytesDelta = streamLogInfo.setStreamCSBytes(csBytes);
					streamSCBytesDelta = streamLogInfo.setStreamSCBytes(scBytes);
					streamDurationDelta = streamLogInfo.setDuration(duration);
				}
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(5-(-59), ""), new Long(streamCSBytesDelta));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1611/247, ""), new Long(streamSCBytesDelta));
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 23*45), new Double(streamDurationDelta));
				
				// As in the client branch, this status ends the stream's baseline after its final
				// delta is published.
				if (status.equals(JSON.indexOf("", 10-25)))
				{
					streamLogInfos.remove(id);
				}
							
			}
		}
		catch(Exception e) {}
	}
}
