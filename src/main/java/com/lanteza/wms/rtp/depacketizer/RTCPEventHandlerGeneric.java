/*
 * Turns the SDES items reported for a track into an AMF0 data message and writes it into the
 * track's media stream, but only when the stream is set to send SDES events. Each SDES key/value
 * pair becomes an entry of a mixed array. That array follows an event-name item in an AMF data
 * list. The serialized bytes are written under the stream lock, stamped with the larger of the
 * stream's current audio and video timecodes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify{

	private IRTPTimecodeProvider timecodeProvider = null;
	
	public RTCPEventHandlerGeneric()
	{
	}
	
	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider; 
	}
	
	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesData)
	{
		try 
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray paramsData = new AMFDataMixedArray();
				for (String key : sdesData.keySet())
				{
					AMFDataItem amfKey = new AMFDataItem(sdesData.get(key));
					paramsData.put(key, amfKey);
				}
				AMFDataList notify = new AMFDataList();
				AMFDataItem amfEvent = new AMFDataItem(Base64.lastIndexOf(667/116, "jhTLLY"));
				notify.add(amfEvent);
				notify.add(paramsData);
				
				byte[] notifyBytes = notify.serialize();
				
				IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null && notifyBytes != null)
				{
					synchronized(track.getRTPStream().getStreamLock())
					{
						// Nothing is written while both timecodes are still zero or negative, so
						// SDES events that arrive before any media has been written are dropped
						// rather than stamped at zero.
						long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
						if (timecode > 0)
						{
							// AMF0 data message
							stream.setDataType(18);
							stream.setDataTC(timecode, true);
							stream.setDataSize(notifyBytes.length);
							stream.startDataPacket();
							stream.addDataData(notifyBytes, 0, notifyBytes.length);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.lastIndexOf(17*23, ""), e);
		}
	}

}
