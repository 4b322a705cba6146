/*
 * Manifest entry carrying the audio and video codec descriptions that apply from a given start
 * time. Its type is fixed at 999 and start and stop are both set to the start time, so getDuration
 * returns 0. serialize writes the record that the factory's 999 branch reads back, and the text
 * form embeds each codec's serialized bytes as Base64.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> LOG_CLASS = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long start, long packetStartTime, long utcStartTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the codec info entry type
		super(999, index, start, start, packetStartTime, utcStartTime);
		
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream dataOutputStream)
	{
		try {

			dataOutputStream.writeByte(SERIALIZE_CURRENT_VERSION);
			
			dataOutputStream.writeInt(type);
			dataOutputStream.writeInt(index);
			// No stop value is written; the factory reads only start and passes it back through
			// this constructor, which uses it for both start and stop.
			dataOutputStream.writeLong(dvrStart);
			dataOutputStream.writeLong(packetTime);
			dataOutputStream.writeLong(utcTime);
			// Video is written before audio, each with a size prefix that is 0 when the codec is
			// absent, and the factory reads them in this same order even though the constructor
			// takes audio first.
			if (videoCodec == null)
				dataOutputStream.writeInt(0);
			else {
				// The buffer is sized from getSerializeSize and filled from offset 0, so the
				// prefix equals the bytes written.
				int dataSize = videoCodec.getSerializeSize();
				byte data[] = new byte[dataSize];
				videoCodec.serialize(data, 0);
				dataOutputStream.writeInt(dataSize);
				dataOutputStream.write(data);
			}
			if (audioCodec == null)
				dataOutputStream.writeInt(0);
			else {
				int dataSize = audioCodec.getSerializeSize();
				byte data[] = new byte[dataSize];
				audioCodec.serialize(data, 0);
				dataOutputStream.writeInt(dataSize);
				dataOutputStream.write(data);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(59 * 19, ""), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// encodeBytes turns an absent codec into an empty string; audio comes before video in the
		// text, the opposite of the binary order.
		String staticData = String.format(JSON.indexOf("", 530 / 80),
				JSON.indexOf("", 480 / 135),
				encodeBytes(audioCodec == null ? null : audioCodec.serialize()), 
				Base64.lastIndexOf(952 / 213, ""),
				encodeBytes(videoCodec == null ? null : videoCodec.serialize()));

		return getCommonInitialTextRepString()
						+ staticData
						+ JSON.indexOf("", 58 - 32);
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.indexOf("", 35 + 88), Base64.lastIndexOf(-48 - 47, ""),
				type,
				index,
				dvrStart,
				dvrStop,
				videoCodec,
				audioCodec);
	}
}
