/*
 * Collects a frame as a list of byte-range fragments with a running size. write then pushes it
 * into the track's IMediaStream under the stream lock: a header built from type, codec and
 * frameType goes first, and the fragments follow. H.264 frames can be rewritten from start codes
 * to 4-byte lengths and checked for IDR NAL units. clone copies the fragment list but shares the
 * fragments.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * One media frame put together from the payloads of RTP packets, and its writing into the track's stream as an
 * FLV style audio, video or data packet (header byte(s) followed by the payload).
 */
public class RTPPacket implements Cloneable
{
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * addFragment and clearFragments keep size in step with the fragments, but setSize and incSize
	 * change size alone. write announces header length plus size, not the summed fragment lengths.
	 */
	protected int size = 0;
	/**
	 * 9 is video and 8 is audio, as write's switch treats them; any other value is written as a
	 * data packet of that type.
	 */
	protected int type = 9;
	/**
	 * Only the low 4 bits go into the header byte; -1 stands until a codec is set.
	 */
	protected int codec = -1;
	/**
	 * 1 is the value that getHeader lowers to 2 for codec 7 frames with no IDR NAL unit.
	 */
	protected int frameType = 1;
	protected long timecode = 0;
	protected long timecodeMillis = -1;
	protected long timeoffset = 0;
	protected long bufferLength = 0;
	protected long sequence = -1;
	protected boolean debugLog = false;
	/**
	 * On by default, so every H.264 (codec 7) video frame passes through
	 * fixH264VideoNALLenStartcodeMix on write.
	 */
	protected boolean fixH264WrappingProblems = true;

	public RTPPacket()
	{
	}

	public RTPPacket(long bufferLength, long sequence)
	{
		this.bufferLength = bufferLength;
		this.sequence = sequence;
	}

	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getLastFragment()
	{
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int inc)
	{
		this.size += inc;
	}

	/**
	 * Sums the fragment lengths itself rather than using size, so the copy stays complete even
	 * after setSize or incSize.
	 */
	public byte[] toArray()
	{
		int len = 0;
		for (IPacketFragment fragment : fragments)
			len += fragment.getLen();
		byte[] ret = new byte[len];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}

	/**
	 * Replaces all fragments with one covering the whole array and resets size to match it.
	 */
	private final void setData(byte[] data)
	{
		fragments.clear();
		fragments.add(new PacketFragment(data, 0, data.length));
		size = data.length;
	}

	/**
	 * Rewrites Annex B NAL units (start code delimited) as NAL units with 4 byte sizes.
	 */
	public void h264StartCodesToLengths()
	{
		byte[] data = toArray();
		// Each entry holds an offset and a length into data. When null comes back, the frame is
		// left as it was.
		List<int[]> nalUnits = H264Utils.findNALUnits(data, 0, data.length, 0);
		if (nalUnits == null)
			return;
		int total = 0;
		for (int[] nalUnit : nalUnits)
			total += 4 + nalUnit[1];
		byte[] ret = new byte[total];
		int pos = 0;
		for (int[] nalUnit : nalUnits)
		{
			H264Utils.writeNALUnitSize(ret, pos, 4, nalUnit[1]);
			System.arraycopy(data, nalUnit[0], ret, pos + 4, nalUnit[1]);
			pos += 4 + nalUnit[1];
		}
		setData(ret);
	}

	/**
	 * @return the SPS and PPSs among the (size prefixed) NAL units of this frame, null when there is no SPS
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		byte[] data = toArray();
		return H264Utils.extractCodecConfigFromFrame(data, 0, data.length);
	}

	private final boolean hasH264IDR()
	{
		byte[] data = toArray();
		// Walks size-prefixed NAL units and tests the low 5 bits of each unit's first byte. Each
		// step skips the 4-byte size plus the unit length, and a negative size counts as 0. With
		// units of 5 and 8 bytes, pos goes 0, 9, 21.
		for (int pos = 0; pos + 4 < data.length; pos += 4 + Math.max(0, H264Utils.readNALUnitSize(data, pos, 4)))
			if ((data[pos + 4] & 0x1F) == H264Utils.NALTYPE_IDR)
				return true;
		return false;
	}

	private final byte[] getHeader()
	{
		if (type == 9)
		{
			// the H.264 depacketizers start every frame as a key frame: one without an IDR NAL unit is an inter frame
			int frameType = this.frameType == 1 && codec == 7 && !hasH264IDR() ? 2 : this.frameType;
			// The frame type goes in the high nibble and the codec in the low one: frame type 1
			// with codec 7 gives 0x17.
			byte first = (byte)(((frameType & 0x0f) << 4) | (codec & 0x0f));
			// Codecs 7 and 12 add a byte 1 and the low 24 bits of timeoffset, big-endian: an
			// offset of 40 ms gives 0, 0, 40.
			if (codec == 7 || codec == 12)
			{
				int cts = (int)timeoffset;
				return new byte[] {first, 1, (byte)(cts >> 16), (byte)(cts >> 8), (byte)cts};
			}
			return new byte[] {first};
		}
		if (type == 8)
		{
			// Audio swaps the nibbles, codec high and frameType low: codec 10 with frameType 15
			// gives 0xAF. Codec 10 then adds a second byte, 1.
			byte first = (byte)(((codec & 0x0f) << 4) | (frameType & 0x0f));
			if (codec == 10)
				return new byte[] {first, 1};
			return new byte[] {first};
		}
		// Any other type gets no header, so data packets carry only the fragments.
		return new byte[0];
	}

	public void write(RTPTrack track, long timecode)
	{
		write(track, timecode, true);
	}

	/**
	 * Writes the frame to the track's stream at the given timecode (ms).
	 */
	public void write(RTPTrack track, long timecode, boolean mark)
	{
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream == null ? null : rtpStream.getStream();
		// With no RTP stream or no media stream attached, the frame is dropped without notice.
		if (stream == null)
			return;

		if (type == 9 && codec == 7 && fixH264WrappingProblems)
		{
			byte[] data = toArray();
			byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(data, 0, data.length, 3);
			// The reference check rebuilds the fragments only when the fix hands back a different
			// array from the one it was given.
			if (fixed != data)
				setData(fixed);
		}

		track.checkSendMetadata(timecode);

		// The header is built after the H.264 fix, so the IDR test sees the rewritten data;
		// totalSize adds the header length to size.
		byte[] header = getHeader();
		int totalSize = header.length + size;
		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("RTPPacket.write[" + track.getTrackId() + "]: " + this + " timecode:" + timecode + " mark:" + mark);

		// Holding the stream's lock keeps the set, start and add calls of this packet from
		// interleaving with other writers that take the same lock.
		synchronized (rtpStream.getStreamLock())
		{
			switch (type)
			{
				case 8:
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(totalSize);
					stream.startAudioPacket();
					if (header.length > 0)
						stream.addAudioData(header, 0, header.length);
					for (IPacketFragment fragment : fragments)
						stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					break;
				case 9:
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(totalSize);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
					for (IPacketFragment fragment : fragments)
						stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					break;
				default:
					// Data packets pass their own type as the data type and carry no header bytes.
					stream.setDataType(type);
					stream.setDataTC(timecode, true);
					stream.setDataSize(totalSize);
					stream.startDataPacket();
					for (IPacketFragment fragment : fragments)
						stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					break;
			}
		}
	}

	@Override
	public RTPPacket clone()
	{
		try
		{
			RTPPacket ret = (RTPPacket)super.clone();
			// Copies the list so that fragments added to the clone or the original stay apart; the
			// fragment objects themselves remain shared.
			ret.fragments = new ArrayList<IPacketFragment>(fragments);
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * @return the RTP timestamp of the frame (in the track's timescale)
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

	/**
	 * @return the presentation time minus the decode time (ms)
	 */
	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	@Override
	public String toString()
	{
		return "RTPPacket{type:" + type + " codec:" + codec + " frameType:" + frameType + " timecode:" + timecode + " offset:" + timeoffset + " size:" + size + " fragments:" + fragments.size() + "}";
	}
}
