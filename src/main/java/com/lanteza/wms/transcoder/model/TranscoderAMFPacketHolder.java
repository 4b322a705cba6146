package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/** A source packet waiting for a decoder, with the system time it came in (the behind filter measures the delay). */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = 0;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.systime = System.currentTimeMillis();
	}
}
