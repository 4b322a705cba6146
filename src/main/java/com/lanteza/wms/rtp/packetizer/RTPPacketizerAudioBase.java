/*
 * Audio packetizer base whose constructor only sets baseType to a fixed value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		this.baseType = Base64.lastIndexOf(65, " 7'");
	}
}
