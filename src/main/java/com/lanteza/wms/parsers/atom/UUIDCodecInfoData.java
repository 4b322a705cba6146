/*
 * Holds one track's id, type and codec info, plus the codec id read from that info; toString
 * prints all four fields.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int trackId = 0;
	public int type = 0; // 9 video, 8 audio
	public int codec = -1;
	public IMediaCodecInfo codecInfo = null;

	public UUIDCodecInfoData(int trackId, int type, IMediaCodecInfo codecInfo)
	{
		this.trackId = trackId;
		this.type = type;
		this.codecInfo = codecInfo;
		// With null codec info, codec stays at -1, which marks that no codec is known.
		if (codecInfo != null)
			this.codec = codecInfo.getCodecId();
	}

	@Override
	public String toString()
	{
		return "{UUIDCodecInfoData: trackId:" + trackId + " type:" + type + " codec:" + codec + " codecInfo:" + codecInfo + "}";
	}
}
