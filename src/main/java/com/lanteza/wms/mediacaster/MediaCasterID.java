package com.lanteza.wms.mediacaster;

/** Hands out the ids of a vhost's media casters, counting up from a start value. */
public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterId = start;
	}

	public int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
