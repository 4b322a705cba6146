/*
 * Base for video packetizers; it only sets the inherited baseType to video.
 */
package com.lanteza.wms.rtp.packetizer;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		this.baseType = "video";
	}
}
