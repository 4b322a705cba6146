package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

// Decodes the caption data of onCaptionInfo data messages: cc_data triplets, alone or in a T.35 payload
public class CEA608LiveAMFDecoder extends CEA608DecoderBase
{
	public CEA608LiveAMFDecoder(IMediaStream stream)
	{
		super(stream);
	}

	public void parseCaption(long timecode, byte[] captionData)
	{
		if (captionData == null)
			return;
		byte[] ccData = CEA608SEIMessageUtils.getCCData(captionData, 0, captionData.length);
		if (ccData == null)
			ccData = captionData;
		decodeCCData(timecode, ccData, 0, ccData.length);
	}
}
