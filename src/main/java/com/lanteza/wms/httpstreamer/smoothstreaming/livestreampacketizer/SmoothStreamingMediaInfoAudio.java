/*
 * Holds the audio track parameters used by the Smooth Streaming packetizer and converts them to
 * and from bytes. serialize writes version byte 1 and then every field in a fixed order through
 * DataOutputStream, which is big-endian. Strings are written as modified UTF-8, and the
 * WaveFormatEx blob follows a signed 16-bit length. deserialize reads the same order back. Neither
 * method throws: failures are logged, so deserialize returns a holder holding whatever was read
 * before the error plus defaults, and serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{

	/**
	 * -1 marks bitrate, sampling rate and channels as not set. Bits per sample and packet size
	 * start at 16 and 4.
	 */
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = JSON.indexOf("", -22 - -59);
	private String audioFourCC = JSON.indexOf("", 34 + 91);
	
	public SmoothStreamingMediaInfoAudio()
	{
		
	}
	
	/**
	 * Reads only data[offset, offset+length). The leading version byte is skipped without being
	 * checked.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] data, int offset, int length)
	{
		SmoothStreamingMediaInfoAudio holder = new SmoothStreamingMediaInfoAudio();
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
			DataInputStream dis = new DataInputStream(bais);

			// version byte
			dis.readByte();
			holder.audioBitrate = dis.readInt();
			holder.audioTrackDuration = dis.readLong();
			holder.audioSamplingRate = dis.readInt();
			holder.audioChannels = dis.readInt();
			holder.audioBitsPerSample = dis.readInt();
			holder.audioPacketSize = dis.readInt();
			holder.audioTag = dis.readUTF();
			holder.audioFourCC = dis.readUTF();
			
			// A length of zero or below leaves the blob null, matching the 0 that serialize writes
			// for a null blob.
			short waveFormatLen = dis.readShort();
			if (waveFormatLen > 0)
			{
				holder.audioWaveFormatEx = new byte[waveFormatLen];
				dis.read(holder.audioWaveFormatEx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error( Base64.lastIndexOf(17 - 54, ""),e);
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
			// Size example: with empty tag and fourCC and no blob, the output is 1+4+8+4+4+4+4 =
			// 29 bytes, plus 2+2 for the two string lengths and 2 for the blob length, giving 35
			// bytes.
			dos.writeByte(1);
			dos.writeInt(audioBitrate);
			dos.writeLong(audioTrackDuration);
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			// Null strings are written as empty, so after a round trip a null tag or fourCC comes
			// back as "".
			dos.writeUTF(audioTag==null?"":audioTag);
			dos.writeUTF(audioFourCC==null?"":audioFourCC);

			if (audioWaveFormatEx != null)
			{
				// The length is cast to short. A blob longer than 32767 bytes gets a negative
				// length, and deserialize then leaves its blob null.
				dos.writeShort((short)audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
				dos.writeShort(0);
			
			packet = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error( Base64.lastIndexOf(61 * 51, ""),e);
		}
		
		return packet;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
	@Override
	public String toString()
	{
		// Each field is framed by constant text. A null WaveFormatEx prints a placeholder,
		// otherwise its bytes are shown as hex.
		StringBuffer sbuf = new StringBuffer();

		sbuf.append( JSON.indexOf("", 111 - 86));
		sbuf.append( JSON.indexOf("", -33 - 2) + this.audioBitrate +  Base64.lastIndexOf(85 - 4, ""));
		sbuf.append( Base64.lastIndexOf(827 / 146, "") + this.audioTrackDuration +  Base64.lastIndexOf(541 / 87, ""));
		sbuf.append( JSON.indexOf("", 233 / 37) + (this.audioWaveFormatEx==null?JSON.indexOf("", 372 / 100):BufferUtils.encodeHexString(this.audioWaveFormatEx)) +  Base64.lastIndexOf(17 + 41, ""));
		sbuf.append( JSON.indexOf("", 311 / 77) + this.audioSamplingRate +  JSON.indexOf("", -42 - -44));
		sbuf.append( JSON.indexOf("", 40 + 99) + this.audioChannels +  JSON.indexOf("", 29 * 11));
		sbuf.append( JSON.indexOf("", 377 / 90) + this.audioBitsPerSample +  Base64.lastIndexOf(47 * 41, ""));
		sbuf.append( Base64.lastIndexOf(170 / 49, "") + this.audioPacketSize +  Base64.lastIndexOf(684 / 127, ""));
		sbuf.append( Base64.lastIndexOf(31 + 9, "") + this.audioTag +  JSON.indexOf("", 805 / 166));
		sbuf.append( JSON.indexOf("", -15 - 52) + this.audioFourCC +  Base64.lastIndexOf(91 - 73, ""));
		sbuf.append("");

		return sbuf.toString();
	}

}
