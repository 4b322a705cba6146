package com.lanteza.wms.rtp.depacketizer;

/**
 * A depacketizer that hands the packets on to another one.
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
