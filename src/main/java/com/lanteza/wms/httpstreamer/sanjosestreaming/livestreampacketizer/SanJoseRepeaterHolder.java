/*
 * Records one event of a live HDS packetizer as a sequence-numbered entry whose kind is
 * repeaterType. Each public constructor fixes the kind. The sequence-only one keeps the default
 * reset (4). The long one makes a fragment start (1) with stream mode, codec ids and key data. The
 * endTime one makes a fragment end (2), and the SanJoseTSHolder one a data entry (3). All but the
 * first chain through the private constructor. No constructor makes types 5 to 7; those need
 * setRepeaterType. toString prints the fields for logging.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * One step of a live HDS packetizer kept for repeater edges. repeaterType: 1 start fragment, 2 end
 * fragment, 3 fragment bytes, 4 reset, 5 video codec info, 6 audio codec info, 7 metadata.
 */
public class SanJoseRepeaterHolder
{
	private long sequence;
	private int chunkId = -1;
	/**
	 * The sequence-only constructor keeps this reset default, and its chunkId stays -1.
	 */
	private int repeaterType = 4;
	private long timecode = 0;
	private int streamMode = 0;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private String encRepeaterContext = null;
	private SanJoseTSHolder tsHolder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodecId, int audioCodecId, String encUrl, long timecode, byte[] encRepeaterBytes, String encRepeaterContext)
	{
		this(sequence, chunkId, 1, timecode);
		this.streamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encRepeaterContext = encRepeaterContext;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long endTime)
	{
		this(sequence, chunkId, 2, endTime);
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder tsHolder)
	{
		// The timecode is read from tsHolder, so a null tsHolder throws NullPointerException here.
		this(sequence, chunkId, 3, tsHolder.getTimecode());
		this.tsHolder = tsHolder;
	}

	private SanJoseRepeaterHolder(long sequence, int chunkId, int repeaterType, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.repeaterType = repeaterType;
		this.timecode = timecode;
	}

	/**
	 * Unknown values render as text rather than failing; for example, 9 gives unknown(9).
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		switch (repeaterType)
		{
		case 1:
			return "start";
		case 2:
			return "end";
		case 3:
			return "data";
		case 4:
			return "reset";
		case 5:
			return "codecinfo-video";
		case 6:
			return "codecinfo-audio";
		case 7:
			return "metadata";
		default:
			return "unknown(" + repeaterType + ")";
		}
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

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

	public String toString()
	{
		// The key bytes themselves are never printed, only their context string, and only when
		// bytes are present. A null tsHolder and null codec infos are left out.
		return "{" + sequence + " " + repeaterTypeToString(repeaterType) + " chunk:" + chunkId + " time:" + timecode + " mode:" + streamMode + " codecs:" + videoCodecId + "/" + audioCodecId
			+ " key:" + encUrl + (encRepeaterBytes != null ? "(" + encRepeaterContext + ")" : "") + (tsHolder != null ? " bytes:" + tsHolder.getLen() : "")
			+ (codecInfoVideo != null ? " " + codecInfoVideo : "") + (codecInfoAudio != null ? " " + codecInfoAudio : "") + "}";
	}
}
