package com.lanteza.wms.httpstreamer.model;

/** A requested stream name and what it resolves to: alias applied, extension split off, media caster name. */
public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String resolvedName = null;
	public String repeaterName = null;
	public String streamExt = null;

	@Override
	public String toString()
	{
		return "{original: " + originalName + ", resolved: " + resolvedName + ", repeater: " + repeaterName + ", ext: " + streamExt + "}";
	}
}
