/*
 * Turns received bytes into MediaCasterMessage objects for MINA's demuxing decoder, logging on
 * every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{

	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(105 + 84, ""));
	}

	/**
	 * Accepts every buffer regardless of content, so this decoder handles all incoming data.
	 */
	@Override
	public MessageDecoderResult decodable(IoSession session,org.apache.mina.common.ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(431 / 118, ""));
		return MessageDecoderResult.OK;
	}
	
	/**
	 * Copies in.limit() bytes into a new array, wraps them in one message and emits it, so each
	 * call yields exactly one message.
	 */
	@Override
	public MessageDecoderResult decode(IoSession session,org.apache.mina.common.ByteBuffer in, ProtocolDecoderOutput out) throws Exception 
	{	
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(1120 / 198, ""));
		MediaCasterMessage msg = new MediaCasterMessage();
		byte[] msgData = new byte[in.limit()];
		in.get(msgData);
		msg.setMessage(msgData);
		out.write(msg);
		return MessageDecoderResult.OK;
	}
	}
