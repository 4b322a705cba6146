/*
 * Decodes one repeater step from bytes and carries its fields on either side. deserialize checks
 * the length prefix and the format id, reads the fixed header fields, then reads a body whose
 * layout depends on repeaterType: a media packet, a fragment header with optional audio and video
 * info, PlayReady key info, or a UTF message. Other types carry no body. A sender can also build a
 * holder field by field through the setters. Read failures are logged and turned into a null
 * result rather than thrown.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

/*
 * One step of a live Smooth Streaming packetizer sent from the origin to a repeater edge.
 * repeaterType: 1 start fragment, 2 media packet, 3 fragment header, 4 end fragment, 5 clear, 6 PlayReady key info, 100 message.
 * Wire form: [4 bytes length of the rest][1 format id (3 = smooth)][1 repeaterType][1 type][8 sequence][8 fragmentId][8 startTime][8 endTime][body].
 */
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Must match the first byte after the length prefix; deserialize returns null for any other
	 * value.
	 */
	public static final int FORMAT_ID = 3;

	private int type = 0;
	private int repeaterType = 0;
	private long sequence = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * Reads a 4-byte length and then that many bytes. A length of zero or less marks an absent
	 * block and gives null, which is how the optional audio, video and key-info blocks are left
	 * out.
	 */
	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	// reads a holder in the wire form above; null when the data is short, of another format or broken
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		try
		{
			// Six bytes is the least accepted: 4 for the prefix plus the format and type bytes. A
			// buffer that passes but is too short for the longs below ends in an exception, caught
			// below.
			if (len < 6)
				return null;
			int dataLen = BufferUtils.byteArrayToInt(data, offset, 4);
			// The declared length must fit in what follows the prefix. For example, with len 50,
			// dataLen may be at most 46; a negative or larger value gives null.
			if (dataLen < 0 || dataLen > len - 4)
				return null;
			// The stream covers only the declared dataLen bytes, so a body that runs longer hits
			// end of stream and is caught below.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset + 4, dataLen));
			if (dis.readByte() != FORMAT_ID)
				return null;
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			// repeaterType is read unsigned (0..255), while type below keeps the byte's sign, so a
			// type byte of 0xFF reads as -1.
			holder.repeaterType = dis.readByte() & 0xff;
			holder.type = dis.readByte();
			// Header fields must be read in exactly the writer's order, since nothing in the data
			// marks where one field ends.
			holder.sequence = dis.readLong();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();
			// Types 1, 4 and 5, and any unknown value, carry no body and leave the holder with
			// only its header fields.
			switch (holder.repeaterType)
			{
				case 2:
					// Media packet body: an 8-byte timecode, then type, frame type and CTTS (4
					// bytes each), then a 4-byte length and the sample bytes, which become the
					// packet's single fragment.
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setTimecode(dis.readLong());
					packet.setType(dis.readInt());
					packet.setFrameType(dis.readInt());
					packet.setCTTS(dis.readInt());
					// A negative length throws NegativeArraySizeException, which the catch turns
					// into a null result.
					byte[] body = new byte[dis.readInt()];
					dis.readFully(body);
					packet.getFragmentList().addPacketFragment(new PacketFragment(body, 0, body.length));
					holder.mediaPacket = packet;
					break;
				case 3:
					// Fragment header body: the header bytes with a required length, then the
					// audio and video info blocks in readBytes form, each decoded only when
					// present.
					byte[] header = new byte[dis.readInt()];
					dis.readFully(header);
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(header, 0, header.length));
					byte[] audio = readBytes(dis);
					if (audio != null)
						holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audio, 0, audio.length);
					byte[] video = readBytes(dis);
					if (video != null)
						holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(video, 0, video.length);
					break;
				case 6:
					// When the key info length is zero or less, the holder keeps a null
					// playReadyKeyInfo.
					byte[] keyInfo = readBytes(dis);
					if (keyInfo != null)
						holder.playReadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(keyInfo));
					break;
				case 100:
					// readUTF expects a 2-byte length followed by modified UTF-8, the form
					// DataOutputStream.writeUTF writes.
					holder.repeaterMessage = dis.readUTF();
					break;
			}
			return holder;
		}
		catch (Exception e)
		{
			// Any read error, including running past the declared data, is logged and gives null
			// instead of propagating.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize", e);
		}
		return null;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
