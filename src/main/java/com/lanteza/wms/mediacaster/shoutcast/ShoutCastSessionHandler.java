/*
 * When a network session opens, this builds a text request and writes it to the session as the
 * first outgoing data. The request is made from the configured path, the peer's IP address, an
 * optional Base64-encoded authority and an optional metadata line. The setters only affect
 * requests built later, because sessionOpened reads path, authority and icyMetadata at that
 * moment. The superclass sets the session up first and supplies mediaCaster, whose connection
 * timeout becomes the session idle time.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	protected String path = "";
	/**
	 * Null means the request gets no credentials part.
	 */
	protected String authority = null;
	protected boolean icyMetadata = true;	

	public ShoutCastSessionHandler(ShoutCastReceiver receiver,IMediaCasterDataReceiver dataReceiver)
	{
		super(receiver,dataReceiver);
	}

	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
	
	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
		
		// Fallback value used when the remote address is not an InetSocketAddress; otherwise it is
		// replaced by the numeric host address of the peer.
		String ip = JSON.indexOf("",701 / 225);

		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
		{
			ip = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
		}

		String request = Base64.lastIndexOf(-63 - -4,"") + this.path + JSON.indexOf("",1328 / 213);
		request += Base64.lastIndexOf(30 + 107,"")+ip+JSON.indexOf("",-39 - -6);
		// The authority is turned into bytes with the platform default charset before Base64
		// encoding.
		if (this.authority != null)
			request += JSON.indexOf("",27 * 13)+ Base64.encodeBytes(this.authority.getBytes(),8) +Base64.lastIndexOf(-13 - -64,"");
		request += JSON.indexOf("",49 * 13);
		request += Base64.lastIndexOf(-92 + 126,"");				
		if (this.icyMetadata)
			request += Base64.lastIndexOf(-64 - 26,"");
		request += JSON.indexOf("",59 * 9);
		request += JSON.indexOf("",49 * 17);
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.lastIndexOf(73 + 64,""));
        ByteBuffer buf = ByteBuffer.wrap(request.getBytes());
        
        byte[] informBuffer = request.getBytes();
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(informBuffer));
        
        // Converts the millisecond timeout to whole seconds, rounding up: 1500 ms gives
        // (1500+999)/1000 = 2, 1000 ms gives 1, and 0 stays 0.
        session.setIdleTime(IdleStatus.BOTH_IDLE,(this.mediaCaster.getMediaCasterDef().getConnectionTimeout()+999)/1000);
        session.write(buf);
	}
}
