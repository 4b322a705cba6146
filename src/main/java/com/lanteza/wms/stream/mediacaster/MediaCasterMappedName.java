package com.lanteza.wms.stream.mediacaster;

/** A play request whose stream name was mapped to a media caster's name, with the rest of the request beside it. */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
