/*
 * Holds a VPS, an SPS and a list of PPS NAL units, as H265Utils.breakApartHVCC splits them out.
 */
package com.lanteza.wms.media.h265;

import java.util.ArrayList;
import java.util.List;

public class H265CodecConfigParts
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public H265CodecConfigParts()
	{
	}
}
