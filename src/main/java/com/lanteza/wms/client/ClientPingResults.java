package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pings sent to a client that wait for their answer, by ping id.
 */
public class ClientPingResults
{
	public static final long PINGTIMEOUT = 12000L;

	class PingItem
	{
		long startTime;
		IModulePingResult pingResult;

		PingItem(long startTime, IModulePingResult pingResult)
		{
			this.startTime = startTime;
			this.pingResult = pingResult;
		}
	}

	private Map<Integer, PingItem> pingResults = new HashMap<Integer, PingItem>();

	/**
	 * @param startTime time of the ping in ms since the client connected
	 */
	public synchronized void add(long startTime, int pingId, IModulePingResult pingResult)
	{
		pingResults.put(Integer.valueOf(pingId), new PingItem(startTime, pingResult));
	}

	/**
	 * A ping answered (valid) or timed out: hands it to its handler.
	 */
	public void handleResult(Client client, int pingId, boolean valid)
	{
		PingItem item = null;
		synchronized(this)
		{
			item = pingResults.remove(Integer.valueOf(pingId));
		}
		if (item == null)
			return;
		if (valid)
			client.setPingRoundTripTime((System.currentTimeMillis() - client.getConnectTime()) - item.startTime);
		if (item.pingResult != null)
			item.pingResult.onResult(client, item.startTime, pingId, valid);
	}

	/**
	 * Times out the pings older than PINGTIMEOUT.
	 * @param currentTime ms since the client connected
	 */
	public void checkPingTimeout(Client client, long currentTime)
	{
		List<Integer> timedOut = new ArrayList<Integer>();
		synchronized(this)
		{
			for(Map.Entry<Integer, PingItem> entry : pingResults.entrySet())
			{
				if ((currentTime - entry.getValue().startTime) > PINGTIMEOUT)
					timedOut.add(entry.getKey());
			}
		}
		for(Integer pingId : timedOut)
			handleResult(client, pingId.intValue(), false);
	}
}
