/*
 * Passes outgoing ByteBuffer messages through to the session unchanged, logging on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements org.apache.mina.filter.codec.demux.MessageEncoder
{

	/**
	 * Holds only ByteBuffer, so the demuxing codec hands this encoder ByteBuffer messages; the set
	 * is unmodifiable and shared by all instances.
	 */
	private static final Set messageTypes;

	static
	{
		Set types = new HashSet();
		types.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(types);
	}
	
	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.indexOf("", 60 - 3));
	}
	
	/**
	 * The object is cast to ByteBuffer and written as is, with no framing added.
	 */
	@Override
	public void encode(IoSession session, Object obj, ProtocolEncoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.indexOf("", 1249 / 187));
		ByteBuffer bb = (ByteBuffer)obj;
	    out.write(bb);
	}
	
	@Override
	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(805 / 166, ""));
		return messageTypes;
	}
}
