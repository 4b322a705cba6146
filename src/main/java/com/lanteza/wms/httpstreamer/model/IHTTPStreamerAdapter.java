/*
 * Contract of the adapter serving one HTTP streamer definition: it is given properties, the
 * definition, a vhost and an id, and canHandle decides whether a request string belongs to it.
 * service then handles the connection's request and response. It also ends a session within an
 * application instance, and reports its idle frequency and session protocol.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();
	public WMSProperties getProperties();
	public void setProperties(WMSProperties prop);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public String getAdapterName();
	public String getID();
	public void setID(String id);
	public boolean canHandle(String httpRequest);
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	public int getIdleFrequency();
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
}
