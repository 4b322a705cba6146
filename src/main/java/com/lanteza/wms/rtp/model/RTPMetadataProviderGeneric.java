/*
 * Builds a serialized AMF metadata packet for an RTPStream. The packet is a data list holding a
 * fixed name item followed by a mixed array that carries per-track descriptions, top-level audio
 * and video properties taken from the tracks, and the stream's info and attribute maps. Any
 * exception during the build is logged and the method returns null instead of a partial buffer.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	
	public RTPMetadataProviderGeneric()
	{}
	
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] encodedBuffer = null;
		try
		{
			AMFDataMixedArray onMetaData = new AMFDataMixedArray();
			AMFDataArray trackArray = new AMFDataArray();
			for(String trackName : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				// Each track gets its own object with its timescale, a fixed string, and a
				// one-element sample description array holding the sample type.
				AMFDataObj trackData = new AMFDataObj();
				trackData.put(Base64.lastIndexOf(401 / 73, ""), new AMFDataItem(track.getTimescale()));
				trackData.put(Base64.lastIndexOf(43 * 5, ""), new AMFDataItem(JSON.indexOf("", 18 + 93)));
								
				AMFDataArray sampleDescArray = new AMFDataArray();
				AMFDataObj sampleInfo = new AMFDataObj();
				
				sampleInfo.put(Base64.lastIndexOf(51 - -26, ""), new AMFDataItem(track.getSampleType()));
				
				sampleDescArray.add(sampleInfo);
				
				trackData.put(JSON.indexOf("", 14 + 52), sampleDescArray);
				
				int bitrate = track.getBitrate();
				
				// Audio and video values are put at the top level under fixed keys, not per track,
				// so tracks of the same kind write to the same keys.
				if (track.isAudio())
				{	
					onMetaData.put(Base64.lastIndexOf(-37 - 6, ""), new AMFDataItem(track.getChannelCount()));
					onMetaData.put(Base64.lastIndexOf(1160 / 211, ""), new AMFDataItem(track.getTimescale()));
					onMetaData.put(Base64.lastIndexOf(110 - 55, ""), new AMFDataItem(JSON.indexOf("", 52 - 35)));
					
					// Bitrate is written only when positive and is divided with integer division,
					// e.g. 131072 gives 128, while 1000 gives 0.
					if (bitrate > 0)					
						onMetaData.put(Base64.lastIndexOf(-23 - 5, ""), new AMFDataItem(bitrate/1024));
				}
				
				if (track.isVideo())
				{	
					onMetaData.put(Base64.lastIndexOf(18 - -43, ""), new AMFDataItem(track.getDisplayWidth()));
					onMetaData.put(JSON.indexOf("", 912 / 169), new AMFDataItem(track.getDisplayHeight()));
					// Display width and height are each written under two different keys; the
					// frame size is written separately.
					onMetaData.put(Base64.lastIndexOf(-19 - -64, ""), new AMFDataItem(track.getDisplayWidth()));
					onMetaData.put(Base64.lastIndexOf(47 + 93, ""), new AMFDataItem(track.getDisplayHeight()));
					onMetaData.put(JSON.indexOf("", 41 * 53), new AMFDataItem(track.getFrameWidth()));
					onMetaData.put(JSON.indexOf("", 102 - 15), new AMFDataItem(track.getFrameHeight()));
					onMetaData.put(Base64.lastIndexOf(243 / 44, ""), new AMFDataItem(Base64.lastIndexOf(1624 / 247, "")));
					
					if (bitrate > 0)
						onMetaData.put(Base64.lastIndexOf(85 + 65, ""), new AMFDataItem(bitrate/1024));					
				}
				

				trackArray.add(trackData);
			}
			
			onMetaData.put(JSON.indexOf("", -26 - 31), trackArray);

			AMFDataObj rtpStreamInfo = new AMFDataObj();
			Map streamInfo = rtpStream.getStreamInfo();
			Set<String> okeys = streamInfo.keySet();
			Iterator<String> keys = okeys.iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				// Values are cast to String, so a non-String value throws and sends the whole
				// build to the catch, returning null; null values are skipped.
				String val = (String)streamInfo.get(key);
				if (val == null)
					continue;
				rtpStreamInfo.put(key, new AMFDataItem(val));
			}
			
			AMFDataObj rtpStreamAttributes = new AMFDataObj();
			Map streamAttributes = rtpStream.getStreamAttributes();
			okeys = streamAttributes.keySet();
			keys = okeys.iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				String val = (String)streamAttributes.get(key);
				if (val == null)
					continue;
				rtpStreamAttributes.put(key, new AMFDataItem(val));
			}
			// The attributes object is nested inside the stream info object, which is then added
			// to the metadata under its own key.
			rtpStreamInfo.put(JSON.indexOf("", -7 - 33), rtpStreamAttributes);
			
			onMetaData.put(JSON.indexOf("", 39 * 59), rtpStreamInfo);
				
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(JSON.indexOf("", 25 * 41)));
			dataList.add(onMetaData);
			encodedBuffer = dataList.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(952 / 238, ""), e);
		}
		
		return encodedBuffer;
	}

}
