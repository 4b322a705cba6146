package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;

public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public H264CodecConfigParts()
	{
	}

	// SDP profile-level-id (RFC 6184): profile_idc, constraint flags and level_idc as hex
	public String getProfileLevelIdStr()
	{
		if (profileLevel == null)
			return null;
		return BufferUtils.encodeHexString(profileLevel);
	}

	// SDP sprop-parameter-sets (RFC 6184): base64 SPS and PPSs, comma separated
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
		StringBuilder ret = new StringBuilder(encoder.encodeToString(sps));
		for (byte[] pps : ppss)
			ret.append(',').append(encoder.encodeToString(pps));
		return ret.toString();
	}
}
