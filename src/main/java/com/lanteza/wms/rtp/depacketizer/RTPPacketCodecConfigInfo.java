package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * The parameter sets of an H.264/H.265 stream: VPS (H.265 only), SPS and PPSs.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
