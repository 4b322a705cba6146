/*
 * Registers itself as an H.264 SEI listener of the stream it is built for. Then, for each video
 * packet, it pulls cc_data out of every SEI message and hands it to decodeCCData with the packet's
 * absolute timecode.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

// Decodes the captions in the SEI messages of a live H.264 stream
public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{
	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		// Registration happens in the constructor, so packets start arriving once the stream
		// delivers its next SEI-bearing video packet.
		stream.addVideoH264SEIListener(this);
	}

	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages)
	{
		for (int i = 0; i < seiMessages.getMessageCount(); i++)
		{
			// A message that is not a T.35 caption payload gives null and is skipped, so one
			// packet can feed several cc_data blocks in message order.
			byte[] ccData = CEA608SEIMessageUtils.getCCData(seiMessages.getMessage(i));
			if (ccData != null)
				decodeCCData(packet.getAbsTimecode(), ccData, 0, ccData.length);
		}
	}
}
