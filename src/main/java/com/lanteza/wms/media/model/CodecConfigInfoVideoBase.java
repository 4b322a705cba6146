/*
 * Abstract video config info whose NAL unit length always defaults to zero.
 */
package com.lanteza.wms.media.model;

public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	public CodecConfigInfoVideoBase()
	{
	}

	@Override
	public int getNALUnitLen()
	{
		return 0;
	}

}
