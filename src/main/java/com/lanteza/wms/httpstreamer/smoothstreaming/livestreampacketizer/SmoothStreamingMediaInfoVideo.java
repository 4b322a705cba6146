/*
 * Holds the video track parameters used by the Smooth Streaming packetizer and converts them to
 * and from bytes. serialize always writes version 2, with the display width and height placed
 * after the codec private data. deserialize accepts version 1 input without those trailing fields,
 * and in that case the display size defaults to the coded width and height. Errors are logged
 * rather than thrown: deserialize returns the partly filled holder and serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	/**
	 * -1 means not set for the bitrate and all four dimensions.
	 */
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	public SmoothStreamingMediaInfoVideo()
	{
		
	}
	
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int length)
	{
		SmoothStreamingMediaInfoVideo holder = new SmoothStreamingMediaInfoVideo();
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
			DataInputStream dis = new DataInputStream(bais);

			// The version is kept because it decides whether the display size fields follow.
			byte version = dis.readByte();

			holder.videoBitrate = dis.readInt();
			// The display size starts equal to the coded size, so version 1 input without display
			// fields still gets usable values.
			holder.displayWidth = holder.videoWidth = dis.readInt();
			holder.displayHeight = holder.videoHeight = dis.readInt();
			holder.videoTrackDuration = dis.readLong();
			holder.videoFourCC = dis.readUTF();
			
			// A length of zero or below leaves the private data null, matching the 0 that
			// serialize writes when it is absent.
			short privateDataLen = dis.readShort();
			if (privateDataLen > 0)
			{
				holder.videoCodecPrivateData = new byte[privateDataLen];
				dis.read(holder.videoCodecPrivateData);
			}
			
			// display size is only present from version 2 on
			if (version > 1)
			{
				holder.displayWidth = dis.readInt();
				holder.displayHeight = dis.readInt();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error( JSON.indexOf("", 53 * 55),e);
		}

		return holder;
	}
	
	public byte[] serialize()
	{
		byte[] packet = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Size example: with an empty fourCC and no private data, the output is 1+4+4+4+8 = 21
			// bytes, plus 2 for the string length, 2 for the data length and 8 for the display
			// size, giving 33 bytes.
			dos.writeByte(2);
			dos.writeInt(videoBitrate);
			dos.writeInt(videoWidth);
			dos.writeInt(videoHeight);
			dos.writeLong(videoTrackDuration);
			dos.writeUTF(videoFourCC==null?"":videoFourCC);
			if (videoCodecPrivateData != null)
			{
				// The length is cast to short, so private data longer than 32767 bytes gets a
				// negative length, which deserialize reads as none.
				dos.writeShort((short)videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
				dos.writeShort(0);
			
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);

			packet = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.lastIndexOf(23 + 23, ""),e);
		}
		
		return packet;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	
	
}
