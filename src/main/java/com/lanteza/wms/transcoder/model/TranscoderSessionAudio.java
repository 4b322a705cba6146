/*
 * Source audio packets queue here under a cap taken from the session, and are read with peekPacket
 * and popPacket. Decoding runs in a window: decoderSentFrames counts frames handed to the decoder
 * and decoderCurrentFrame counts frames every encoder has finished. New decoder work is allowed
 * only while their difference is below decoderTotalFrames. addEncoderFrameCounter registers how
 * many encoders use a frame; markEncoderFrameDone counts that down and moves the window on at
 * zero. All state is guarded by the one lock object that getLock hands out.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The audio side of a transcoder session: source packets waiting for the decoder, the ring of decoder buffers
 * (a buffer is free again once every encoder is done with it) and the encode sessions of the destinations.
 */
public class TranscoderSessionAudio
{
	/**
	 * Values for decoderFilter; AUDIO_SEND_ALL is its starting value.
	 */
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;

	private Object lock = new Object();
	private TranscoderSession session = null;

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoAudio codecInfo = null;
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private boolean packetsFullWarned = false;
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Starts at 1, so until setDecoderTotalFrames changes it only one frame may be out at a time:
	 * with 5 sent and 4 done, the difference 1 is not below 1 and no new work is given.
	 */
	private long decoderTotalFrames = 1;
	private int decoderFilter = AUDIO_SEND_ALL;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	private Map<String, TranscoderSessionAudioEncode> encodes = new HashMap<String, TranscoderSessionAudioEncode>();

	public TranscoderSessionAudio(TranscoderSession session)
	{
		this.session = session;
	}

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
		synchronized(lock)
		{
			encodes.put(name, encode);
		}
		return encode;
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}


	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			int packetCount = packets.size();
			// Once the queue holds getMaxPacketsWaiting packets, new ones are dropped.
			// packetsFullWarned makes the warning log once per run of drops and is cleared as soon
			// as a packet fits again.
			if (packetCount < session.getMaxPacketsWaiting())
			{
				packetsFullWarned = false;
				packets.add(packet);
			}
			else if (!packetsFullWarned)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn("TranscoderSessionAudio.addPacket[" + session.getContextStr() + "]: audio packets waiting reached the limit, dropping: " + packetCount);
				packetsFullWarned = true;
			}
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.get(0) : null;
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.remove(0) : null;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work waits only if a packet is queued and the window still has room.
			return packets.size() > 0 && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
	}

	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Returns -1 when the window is full; otherwise the number the next frame takes. This
			// does not advance the counter, incDecoderSentFrames does.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++decoderSentFrames;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			encoderFrameCounters.put(new Long(frame), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			Long key = new Long(frame);
			Integer remaining = encoderFrameCounters.get(key);
			// A frame with no counter, never registered or already finished, is ignored, so a
			// repeated done call cannot move the window twice.
			if (remaining == null)
				return;
			// A count of 1 or less means this was the last encoder, so the counter is dropped and
			// the window moves on by one. Example: registered with 3, the third call removes it
			// and raises decoderCurrentFrame.
			if (remaining.intValue() <= 1)
			{
				encoderFrameCounters.remove(key);
				decoderCurrentFrame++;
			}
			else
				encoderFrameCounters.put(key, new Integer(remaining.intValue() - 1));
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Moves the window on by one frame without consulting or changing any per-frame
			// counter.
			decoderCurrentFrame++;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}


}
