package com.lanteza.wms.rtp.model;

/**
 * Makes the onMetaData packet (AMF0 data) of an RTP stream.
 */
public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
