package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

// an MPD manifest as built by an index for one profile
public class MPEGDashProfileManifest
{
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
