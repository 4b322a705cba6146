package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

// ATSC A/53 caption data (cc_data) in SEI messages of type 4 (user data registered by ITU-T T.35)
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_T35 = 4;
	public static final int USER_DATA_TYPE_CC = 3;

	// The cc_data triplets (flags/type byte and two data bytes each) of a T.35 payload, or null if it holds no caption data
	public static byte[] getCCData(byte[] payload, int offset, int len)
	{
		byte[] header = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		if (payload == null || len < header.length + 3)
			return null;
		for (int i = 0; i < header.length; i++)
			if (payload[offset + i] != header[i])
				return null;
		int pos = offset + header.length;
		if (payload[pos] != USER_DATA_TYPE_CC || (payload[pos + 1] & 0x40) == 0)
			return null;
		int ccCount = payload[pos + 1] & 0x1f;
		pos += 3;
		int size = Math.min(ccCount * 3, (offset + len - pos) / 3 * 3);
		byte[] ret = new byte[size];
		System.arraycopy(payload, pos, ret, 0, size);
		return ret;
	}

	public static byte[] getCCData(H264SEIMessage message)
	{
		if (message.getPayloadType() != SEI_PAYLOADTYPE_T35)
			return null;
		return getCCData(message.getPayload(), 0, message.getPayloadSize());
	}

	// Removes the messages that carry caption data
	public static void removeCEA608Captions(H264SEIMessages seiMessages)
	{
		if (seiMessages == null)
			return;
		for (int i = seiMessages.getMessageCount() - 1; i >= 0; i--)
		{
			if (getCCData(seiMessages.getMessage(i)) != null)
			{
				seiMessages.removeMessage(i);
				seiMessages.setModified(true);
			}
		}
	}
}
