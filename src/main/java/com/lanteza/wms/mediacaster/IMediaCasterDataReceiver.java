/*
 * Callback handed each MINA ByteBuffer of data a media caster connection receives.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer data);
}
