/*
 * Holds one step of a live HLS packetizer so it can be sent to repeater edges, and turns it into a
 * header byte array plus a reference to segment bytes. Each constructor fixes the step's type and
 * the fields that type needs. setRepeaterType moves a start, end or bytes step to its rendition
 * variant, and the codec info setters fill type 5 and 6 steps. serialize writes a 24-byte common
 * head and then the fields of that type; types with no case there, such as 2, 4, 12 and 15, carry
 * only the common head.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * One step of a live HLS packetizer kept for repeater edges. repeaterType: 1 start segment, 2 end segment,
 * 3 segment bytes, 4 reset, 5 video codec info, 6 audio codec info (11-13 and 14-16: start, end and bytes
 * of the audio-only and video-only renditions), 100 message. Sent as a packet of that type whose header
 * is [sequence][chunkId][timecode] and the fields of its type, and whose data is the segment bytes.
 */
public class CupertinoRepeaterHolder
{
	public static final int TYPE_MESSAGE = 100;

	private long sequence;
	/**
	 * Stays -1 for steps made with the sequence-only constructor, such as reset and message steps.
	 */
	private long chunkId = -1;
	/**
	 * A step made with the sequence-only constructor stays type 4 (reset) unless the type is
	 * changed afterwards.
	 */
	private int repeaterType = 4;
	/**
	 * Holds the segment start time, the end time or the bytes' timecode, depending on the type; it
	 * is 0 for the other types.
	 */
	private long timecode = 0;
	private int streamMode = 0;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private int keyMethod = 0;
	private String keyURL = null;
	private byte[] keyRepeaterBytes = null;
	private byte[] keyIVBytes = null;
	private String keyFormat = null;
	private String keyFormatVersion = null;
	private String keyPlayReadyHeader = null;
	private String repeaterContext = null;
	/**
	 * Segment bytes of a type 3, 13 or 16 step; serialize points at its block instead of copying
	 * it into the header.
	 */
	private CupertinoTSHolder tsHolder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String message = null;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public CupertinoRepeaterHolder(long sequence, long chunkId, int streamMode, int videoCodec, int audioCodec, long chunkStartTime, int keyMethod, String keyURL, byte[] keyRepeaterBytes, byte[] keyIVBytes, String keyFormat, String keyFormatVersion, String keyPlayReadyHeader, String repeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.repeaterType = 1;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = chunkStartTime;
		this.keyMethod = keyMethod;
		this.keyURL = keyURL;
		this.keyRepeaterBytes = keyRepeaterBytes;
		this.keyIVBytes = keyIVBytes;
		this.keyFormat = keyFormat;
		this.keyFormatVersion = keyFormatVersion;
		this.keyPlayReadyHeader = keyPlayReadyHeader;
		this.repeaterContext = repeaterContext;
	}

	public CupertinoRepeaterHolder(long sequence, long chunkId, long endTime)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.repeaterType = 2;
		this.timecode = endTime;
	}

	public CupertinoRepeaterHolder(long sequence, long chunkId, CupertinoTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.repeaterType = 3;
		this.tsHolder = tsHolder;
		// The step takes the holder's timecode, while the holder's 90kHz time is written
		// separately among the type fields.
		this.timecode = tsHolder.getTimecode();
	}

	/** A message to the edge (sequence -1), such as that the origin's packetizer restarted. */
	public static CupertinoRepeaterHolder createRepeaterMessage(String message)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(-1);
		holder.repeaterType = TYPE_MESSAGE;
		holder.message = message;
		return holder;
	}

	private static void writeString(DataOutputStream dos, String str) throws Exception
	{
		// A presence flag comes before each string, so null and empty stay distinct. writeUTF
		// accepts at most 65535 encoded bytes and throws beyond that, which makes serialize return
		// null.
		dos.writeBoolean(str != null);
		if (str != null)
			dos.writeUTF(str);
	}

	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws Exception
	{
		// A length of -1 marks null, so an empty array (length 0) stays distinct on the edge.
		dos.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null)
			dos.write(bytes);
	}

	public CupertinoRepeaterHolderSerialized serialize()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Common head of 24 bytes: sequence, chunk id and timecode, each written as a
			// big-endian long.
			dos.writeLong(sequence);
			dos.writeLong(chunkId);
			dos.writeLong(timecode);
			byte[] data = null;
			int doffset = 0;
			int dlen = 0;
			switch (repeaterType)
			{
			case 1:
			case 11:
			case 14:
				// Start steps add four ints, then the key and context fields as flagged strings
				// and length-prefixed bytes, always in this fixed order.
				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				dos.writeInt(keyMethod);
				writeString(dos, keyURL);
				writeBytes(dos, keyRepeaterBytes);
				writeBytes(dos, keyIVBytes);
				writeString(dos, keyFormat);
				writeString(dos, keyFormatVersion);
				writeString(dos, keyPlayReadyHeader);
				writeString(dos, repeaterContext);
				break;
			case 3:
			case 13:
			case 16:
				// Bytes steps add 21 bytes (type, codec, 90kHz time, payload length, key flag),
				// for a 45-byte header. The segment bytes themselves go out as the data part, from
				// offset for len.
				dos.writeInt(tsHolder.getType());
				dos.writeInt(tsHolder.getCodec());
				dos.writeLong(tsHolder.getTimecode90());
				dos.writeInt(tsHolder.getDataLen());
				dos.writeBoolean(tsHolder.isKey());
				data = tsHolder.getBlock();
				doffset = tsHolder.getOffset();
				dlen = tsHolder.getLen();
				break;
			case 5:
				// A missing codec info is sent as length -1.
				writeBytes(dos, codecInfoVideo == null ? null : codecInfoVideo.serialize());
				break;
			case 6:
				writeBytes(dos, codecInfoAudio == null ? null : codecInfoAudio.serialize());
				break;
			case TYPE_MESSAGE:
				writeString(dos, message);
				break;
			}
			dos.flush();
			// For every type except the bytes steps, data is null with offset and length 0.
			return new CupertinoRepeaterHolderSerialized(bos.toByteArray(), data, doffset, dlen, timecode, repeaterType);
		}
		catch (Exception e)
		{
			// Any write failure, such as an over-long string, is logged with the type and gives
			// null, so callers have to handle a null result.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: " + repeaterType, e);
		}
		return null;
	}

	public long getSequence()
	{
		return sequence;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Switches a start, end or bytes step to its audio-only or video-only variant; serialize picks
	 * its branch from this value.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
