/*
 * Bundles an outgoing RTMP connection's net connection and network session with the stream being
 * published and the streams waiting to publish. publishStream starts null and streamsToPublish
 * empty; setSession swaps the network session.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

public class PushPublishRTMPNetConnectionSession
{
	public INetConnection netConnection = null;
	public IoSession session = null;
	public IMediaStream publishStream = null;
	public List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	public PushPublishRTMPNetConnectionSession(INetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public IoSession getSession()
	{
		return session;
	}

	public void setSession(IoSession session)
	{
		this.session = session;
	}
}
