/*
 * Holds the H.264 decoder configuration record for a video sample entry and derives the frame size
 * from it. setH264CodecConfig stores the raw bytes, decodes them, and copies width and height into
 * the video base class; the stream helper and parse both feed it. parse first checks the box type
 * found after the base sample-entry fields. It then parses those fields and takes the payload of
 * the box that follows as the config.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	private static String codecName = Base64.lastIndexOf(19, "");
	
	private byte[] codecConfig = null;
	private H264CodecConfigInfo codecConfigInfo = null;

	public QTWriterCodecConfigH264()
	{
		super();
	}
	
	private final H264CodecConfigInfo getCodecConfigInfo()
	{
		return codecConfigInfo;
	}
	
	public byte[] getH264CodecConfig()
	{
		return codecConfig;
	}
	
	/**
	 * If decoding yields null, the base width and height keep their previous values.
	 */
	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.codecConfig = h264CodecConfig;
		if (h264CodecConfig != null)
			this.codecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			this.codecConfigInfo = null;

		if (codecConfigInfo != null)
		{
			super.setVideoWidth(this.codecConfigInfo.width);
			super.setVideoHeight(this.codecConfigInfo.height);

			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class);
			logger.debug(JSON.indexOf("", -8)+codecConfigInfo.toString());
		}
	}
	
	public int getH264CodecConfigLength()
	{
		int retVal = 0;
		if (codecConfig != null)
			retVal = codecConfig.length;
		return retVal;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playStartTime)
	{
		extractH264CodecInfoFromStream(stream, track, playStartTime, null);
	}
	
	/**
	 * The first five bytes of the packet payload are dropped and the remainder becomes the config,
	 * while packets under 5 bytes are skipped. Any exception is caught and logged, and the track
	 * gets no new config.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playStartTime, AMFPacket videoConfigPacket)
	{
		try
		{
			if (videoConfigPacket == null)
				videoConfigPacket = stream.getVideoCodecConfigPacket(playStartTime);

			if (videoConfigPacket!=null)
			{
				if (videoConfigPacket.getSize() >= 5)
				{
					byte[] videoBytes = videoConfigPacket.getData();
			        
			        byte[] videoCodecConfig = new byte[videoBytes.length-5];
			        
			        System.arraycopy(videoBytes, 5, videoCodecConfig, 0, videoCodecConfig.length);

			        QTWriterCodecConfigH264 videoCodecConfig2 = new QTWriterCodecConfigH264();
			        videoCodecConfig2.setH264CodecConfig(videoCodecConfig);
			        
					track.addCodecConfig(videoCodecConfig2, true);

					track.setSampleType(0);

					H264CodecConfigInfo ccInfo = videoCodecConfig2.getCodecConfigInfo();
					if (ccInfo != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(Base64.lastIndexOf(150, "")+ccInfo.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.lastIndexOf(2025, "")+track.getContext().getOutPath()+Base64.lastIndexOf(2301, ""), e);
		}
		
	}
	
	/**
	 * Compares the raw config bytes first, then the video and base fields.
	 */
	@Override
	public boolean equals(Object object)
	{
		boolean retVal = false;
	
		if (object instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 o = (QTWriterCodecConfigH264)object;
			
			if (Arrays.equals(codecConfig, o.codecConfig))
			{
				retVal = super.equals(object);
			}
		}
		
		return retVal;
	}

	@Override
	public int parse(byte[] data)
	{
		int retVal = 0;
	
		// The type is checked at super.getSize()+20 before any field is parsed, so a mismatch
		// returns 0 without touching this object's state.
		String name = BufferUtils.byteArrayToString(data, super.getSize()+20, 4);
		if (name.equals(JSON.indexOf("", 3))) 
		{
			retVal = super.parse(data);
			if (retVal>0)
			{
				// The box size includes its 8-byte size and type header, so a size of 47 yields a
				// 39-byte config. Sizes below 8, or sizes whose payload runs past the array end,
				// return 0.
				int avcCLen = BufferUtils.byteArrayToInt(data, retVal);
				retVal+=8; //box size and type
				if (avcCLen < 8 || avcCLen-8 > data.length-retVal)
					return 0;
				byte[] config = new byte[avcCLen-8];
				System.arraycopy(data, retVal, config, 0, avcCLen-8);
				setH264CodecConfig(config);
				retVal+=avcCLen-8;
			}
		}
		
		return retVal;
	}
}
