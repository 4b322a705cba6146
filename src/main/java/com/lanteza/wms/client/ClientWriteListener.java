package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Follows the writes of a client's responses: the tracker being filled now becomes the last tracker when
 * its response starts to be written, and counts as sent when the write stops.
 */
public class ClientWriteListener implements IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = new ClientResponseTracker();
	private ClientResponseTracker lastTracker = null;

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	public Client getClient()
	{
		return client;
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
		pendingTracker.setSize(response.getBodyLength());
		lastTracker = pendingTracker;
		pendingTracker = new ClientResponseTracker();
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		if (lastTracker != null)
			lastTracker.setSent(lastTracker.getSize());
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}
}
