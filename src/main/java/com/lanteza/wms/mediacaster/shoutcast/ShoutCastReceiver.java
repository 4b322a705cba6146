/*
 * Pulls an audio stream from a remote server over a network session and republishes it as a live
 * stream inside the application. onData passes the raw bytes to a ShoutCastDecoder, which calls
 * back into FrameReceiver for MP3 frames, AAC frames, AAC codec config and metadata; FrameReceiver
 * derives timecodes from sample counts and writes audio and data packets into the IMediaStream.
 * init publishes the stream and calls setStreamUrl, which resolves and parses the source and
 * schedules a Reconnector on the vhost thread pool to open the connection; sessionClosed,
 * resetConnection and the watchdog schedule it again. Stream and connection state is guarded by
 * the inherited lock, the reconnectPending and watchdogBusy flags by stateLock, and the listener
 * set by its own monitor.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private final static Class<?> logClass = ShoutCastReceiver.class;

	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 4;
	public static final String DEFAULT_CHARACTERENCODING = "";
	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;

	/**
	 * Keeps the low 40 bits of the system clock in milliseconds, a range of 2^40 ms, about 34.8
	 * years, before the value wraps.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0xffffffffffL;

	/**
	 * Gives each player that starts playing the header packet first, then the newest stored
	 * metadata packet whose timecode is at or before the player's start timecode. It also prunes
	 * old entries from the stored list.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		@Override
		public void onStreamStart(List list, long timecode)
		{
			AMFPacket header = headerPacket.get();
			if (header != null)
				list.add(header);

			synchronized(lock)
			{
				AMFPacket lastMetadata = null;
				long trimTimecode = -1;
				// Relies on metaDataPackets being in ascending timecode order and stops at the
				// first packet newer than the start. Example: packets at 1000, 5000 and 9000 with
				// a start of 6000 select the one at 5000.
				for (AMFPacket metaData : metaDataPackets)
				{
					if (timecode < metaData.getAbsTimecode())
						break;

					lastMetadata = metaData;
					trimTimecode = metaData.getAbsTimecode();
				}

				if (lastMetadata != null)
				{
					list.add(lastMetadata);
					// Removes entries from the front of the list while they are more than 600000
					// ms older than the start, but never the packet just chosen, and stops at the
					// first entry it keeps. Example: a start of 700000 with packets at 50000,
					// 90000 and 650000 removes the first two (skews 650000 and 610000) and breaks
					// at 650000.
					Iterator<AMFPacket> it = metaDataPackets.iterator();
					while(it.hasNext())
					{
						AMFPacket metaData = it.next();
						long tcSkew = timecode - metaData.getAbsTimecode();
						if (metaData.getAbsTimecode() != trimTimecode && tcSkew > 600000)
							it.remove();
						else
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Records the format of the last frame added to the MP3 group so that a format change can
	 * flush the group before a frame of the new format joins it; -1 means nothing has been
	 * recorded yet.
	 */
	class PacketInfo
	{
		int mp3frequency = -1;
		int mp3samplesPerFrame = -1;
		int mp3channels = -1;
		int aacfrequency = -1;
		int aacsamplesPerFrame = -1;
		int aacchannels = -1;

		public boolean isSet()
		{
			// True once a frequency has been recorded for either codec, so the first grouped frame
			// never triggers a flush.
			return (mp3frequency != -1 || aacfrequency != -1);
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return (aacfrequency == frequency && aacsamplesPerFrame == samplesPerFrame && aacchannels == channels);
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return (mp3frequency == frequency && mp3samplesPerFrame == samplesPerFrame && mp3channels == channels);
		}

		public int getMP3frequency()
		{
			return mp3frequency;
		}

		public void setMP3frequency(int mp3frequency)
		{
			this.mp3frequency = mp3frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3samplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3samplesPerFrame)
		{
			this.mp3samplesPerFrame = mp3samplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3channels;
		}

		public void setMP3channels(int mp3channels)
		{
			this.mp3channels = mp3channels;
		}

		public int getAACfrequency()
		{
			return aacfrequency;
		}

		public void setAACfrequency(int aacfrequency)
		{
			this.aacfrequency = aacfrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacsamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacsamplesPerFrame)
		{
			this.aacsamplesPerFrame = aacsamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacchannels;
		}

		public void setAACchannels(int aacchannels)
		{
			this.aacchannels = aacchannels;
		}
		
	}
	
	/**
	 * Gathers several MP3 frames into one audio packet; bufferSize holds the group count. The
	 * storage is allocated once, as max(size, 512) * groupCount * 2 bytes, so a first frame of 418
	 * bytes with a group of 4 gives 4096 bytes.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int len = 0;
		int pkts = 0;
		long timecodeBase = 0;
		int bufferSize = 0;
		long tc = -1;
		long lastTC = -1;

		public PacketBuffer(int bufferSize)
		{
			this.bufferSize = bufferSize;
		}
		
		/**
		 * Writes the gathered frames as one packet prefixed with the given header. The first flush
		 * sends an absolute timecode of 0, and later flushes send the difference between this
		 * group's first timecode and the previous group's. len and pkts are reset even when
		 * nothing was written.
		 */
		public void flush(IMediaStream stream, byte[] mp3PacketHeader)
		{
			if (buffer != null && len > 0)
			{
				// Example: groups whose first frames carry 0, 104 and 209 are sent as absolute 0,
				// then deltas of 104 and 105.
				if (lastTC < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(tc-lastTC, false);
				
				lastTC = tc;
				tc = -1;
				
				stream.setAudioSize(mp3PacketHeader.length+ len);
				stream.startAudioPacket();
				stream.addAudioData(mp3PacketHeader, 0, mp3PacketHeader.length);
				stream.addAudioData(buffer, 0, len);
			}
			len = 0;
			pkts = 0;
		}
		
		/**
		 * Keeps only the first frame's timecode for the group; flush sets tc back to -1 so the
		 * next group records its own.
		 */
		public void setTimecode(long tc)
		{
			if (this.tc < 0)
				this.tc = tc;
		}

		/**
		 * Allocates only on the first call; later calls keep the existing array whatever size they
		 * pass.
		 */
		public void setSize(int size)
		{
			if (buffer == null)
				buffer = new byte[Math.max(size, 512) * bufferSize *2];
		}
		
		public void inc()
		{
			pkts++;
		}
		
		/**
		 * Lazily allocates with the same formula when add is called before setSize.
		 */
		public void add(byte bytes[], int offset, int size)
		{
			if (buffer == null)
				buffer = new byte[Math.max(size, 512) * bufferSize *2];

			System.arraycopy(bytes, offset, buffer, len, size);
			len += size;
		}
	}
	
	/**
	 * Holds the per-connection decoding state. resetStream drops this object, so the next decoder
	 * created in onData gets a fresh one with firstPacket true and timecodes counted from the
	 * start again. Timecodes are derived from the total samples since a base, and each packet is
	 * sent as the difference from the previous timecode, so rounding never builds up.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstPacket = true;

		long baseTimecode = 0;
		/**
		 * Shared by the MP3 and AAC paths; reset when the audio format changes and preset on the
		 * first packet.
		 */
		long samplesElapsed = 0;
		long timecode = 0;
		int frameCount = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3TimecodeBase = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacTimecodeBase = 0;

		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{
		}

		/**
		 * Integer division truncates, so 1152 samples at 44100 Hz give 26 ms, not 26.12. A
		 * frequency of 0 throws ArithmeticException.
		 */
		private final long samplesToMillis(long samples, int frequency)
		{
			return (samples * 1000) / frequency;
		}

		/**
		 * Builds an AMF data message whose first item is the event name and whose second is a
		 * mixed array of the metadata entries, then wraps the serialized bytes in a packet of type
		 * 18, the data message type, for the given stream.
		 */
		private final AMFPacket buildAmfPacket(Map<String, String> metaData, String event, int mediaId)
		{
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray dataArray = new AMFDataMixedArray();

			WMSLogger logger = null;
			// The logger is kept only when debug is enabled, so the per-key debug lines below cost
			// nothing otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

			if (logger != null)
				logger.debug(Base64.lastIndexOf(31 * 43, ""));

			Iterator<String> keys = metaData.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				String value = metaData.get(key);

				if (logger != null)
					logger.debug(JSON.indexOf("", 685 / 135) + key + Base64.lastIndexOf(-48 - -57, "") + value);

				// For keys that match the constants in this and the next three branches, the value
				// is parsed as an integer, and 0 is stored when parsing fails; the number is
				// stored as a double because AMF numbers are doubles.
				if (key.equals(Base64.lastIndexOf(51 - 23, "")))
				{
					int width = 0;
					try
					{
						width = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					dataArray.put(key, new AMFDataItem((double) width));
				}
				else if (key.equals(Base64.lastIndexOf(202 / 52, "")))
				{
					int height = 0;
					try
					{
						height = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					dataArray.put(key, new AMFDataItem((double) height));
				}
				else if (key.equals(Base64.lastIndexOf(-22 - -6, "")))
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					dataArray.put(key, new AMFDataItem((double) bitrate));
				}
				else if (key.equals(Base64.lastIndexOf(33 * 7, "")))
				{
					int frame_rate = 0;
					try
					{
						frame_rate = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					dataArray.put(key, new AMFDataItem((double) frame_rate));
				}
				else
				{
					// Every other key keeps its value as a string.
					dataArray.put(key, new AMFDataItem(value));
				}
			}

			dataList.add(new AMFDataItem(event));
			dataList.add(dataArray);
			
			byte[] data = dataList.serialize();
			int size = data.length;
			AMFPacket amfPacket = new AMFPacket(18, mediaId, size);
			amfPacket.addData(data, 0, size);
			
			return amfPacket;
		}
		
		/**
		 * Listeners are notified first; an exception from one is logged so that it cannot stop the
		 * metadata reaching the stream. Two packets are then built: one is stored with the current
		 * timecode so that players joining later receive it through MetaDataProvider, and the
		 * other is written to the live stream at once.
		 */
		@Override
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
    			notifyMetaDataMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(28 - 11, ""), JSON.indexOf("", 62 - 57), getContextStr(), e.toString()), e);
			}
			
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				// With onMetaData events turned off, or before a stream exists, only the listeners
				// see the metadata.
				if (!sendOnMetaDataEvents || stream == null)
					return;
			
				AMFPacket amfPacket = buildAmfPacket(metaData, Base64.lastIndexOf(51 * 35, ""), stream.getSrc());
				// Stamped with the receiver's running audio timecode, which MetaDataProvider
				// compares with a player's start timecode.
				amfPacket.setAbsTimecode(timecode);
				metaDataPackets.add(amfPacket);

				AMFPacket amfPacket2 = buildAmfPacket(metaData, Base64.lastIndexOf(1395 / 247, ""), stream.getSrc());
				
				AMFDataList newDataList = new AMFDataList(amfPacket2.getData()); 
	
				stream.setDataType(18);
				// Sent as an absolute timecode so that the data packet lines up with the audio
				// timecode computed by the frame methods.
				stream.setDataTC(timecode, true);
				stream.setDataSize(amfPacket2.getSize());
				stream.startDataPacket();
				stream.addDataData(amfPacket2.getData(), 0, amfPacket2.getSize());
			}
		}

		/**
		 * Notifies listeners, then replaces the stored header packet. The header is not written to
		 * the live stream; MetaDataProvider hands it to each player when that player starts.
		 */
		@Override
		public void onHeaderData(Map<String, String> metaData)
		{
			try
			{
    			notifyMetaDataHeaderData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(39 * 63, ""), Base64.lastIndexOf(-56 - 18, ""), getContextStr(), e.toString()), e);
			}

			synchronized (lock)
			{
    			IMediaStream stream = getStream();
    			if (!sendOnMetaDataEvents || stream == null)
    				return;
    
    			AMFPacket amfPacket = buildAmfPacket(metaData, Base64.lastIndexOf(88 + 70, ""), stream.getSrc());
    			headerPacket.set(amfPacket);
			}
		}

		/**
		 * Writes the AAC sequence header. 0xaf is the FLV audio tag byte for AAC (format 10), rate
		 * index 3, 16-bit, stereo, and the next byte 0 marks codec config. The array has room for
		 * two config bytes after these two. The audio timecode is reset to absolute 0 beforehand.
		 */
		@Override
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] buffer, long offset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream == null)
					return;
	
				stream.setAudioTC(0, true);
				
				int aacSampleRateIndex = aacFrame.getRateIndex();				
				int aacSampleChannelIndex = aacFrame.getChannelIndex();				
	
				// AAC header: 1 byte for SoundFormat,SoundRate,SoundSize,SoundType and 1 byte for AACPacketType=0 (codec config), followed by the codec config
				byte[] aacPacketHeader = new byte[4];
				aacPacketHeader[0] = (byte)0xaf;
				aacPacketHeader[1] = 0;
	
				AACUtils.encodeAACCodecConfig(aacFrame, aacPacketHeader, 2);
				
				stream.setAudioSize(aacPacketHeader.length);
				stream.startAudioPacket();
				stream.addAudioData(aacPacketHeader, 0, aacPacketHeader.length);
			}
		}
		
		@Override
		public void onFrameAAC(AACFrame aacFrame, byte[] buffer, long offset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream == null)
					return;
				
				int sampleCount = aacFrame.getSampleCount();			
				int sampleRate = aacFrame.getSampleRate();				
				int channels = aacFrame.getChannels();
				
				// The first AAC frame records its format and reports it to listeners.
				if (aacFrequency == -1)
				{
					aacFrequency = sampleRate;
					aacChannels = channels;
					aacSamplesPerFrame = sampleCount;
					notifyAACEncodeInfo(sampleRate,channels,sampleCount);
				}
				
				// A change of sample rate, frame size or channel count rebases the timecode:
				// counting starts again from the current timecode with samplesElapsed at 0, so
				// later timecodes continue from the current value rather than jumping.
				if (aacFrequency != sampleRate || aacSamplesPerFrame != sampleCount || aacChannels != channels)
				{
					aacFrequency = sampleRate;
					aacSamplesPerFrame = sampleCount;
					aacChannels = channels;
					notifyAACEncodeInfo(sampleRate,channels,sampleCount);
					aacTimecodeBase = timecode; 
					samplesElapsed = 0;
				}

				long tcstart = 0;
				// On the first packet the timecode starts at 0, or at the masked system clock when
				// that option is set, and samplesElapsed is preset to the matching sample count so
				// the formula below continues from it. Example: a start of 1000 ms at 44100 Hz
				// presets 44100 samples.
				if (firstPacket)
				{
					if (timecodesBasedOnSystemClock)
						tcstart = (System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK); // calculate timecodes based on system clock
					samplesElapsed = (tcstart * aacFrequency)/1000;
					timecode = tcstart;
				}
				else
				{
					// Example: with timecode 1000 and 44100 samples, a 1024-sample frame gives
					// 45124 samples, which is 1023 ms, so tcstart is 23 and timecode becomes 1023;
					// the next frame gives 46148 samples, 1046 ms, and again a delta of 23.
					samplesElapsed += sampleCount;
					tcstart = aacTimecodeBase + samplesToMillis(samplesElapsed, sampleRate) - timecode;
					timecode += tcstart;
				}
				
				// The first packet carries an absolute timecode and every later one a delta from
				// the one before it.
				stream.setAudioTC(tcstart, firstPacket);
				
				// AAC header: 1 byte for SoundFormat,SoundRate,SoundSize,SoundType and 1 byte for AACPacketType=1 (raw)
				byte[] aacPacketHeader = new byte[2];
				aacPacketHeader[0] = (byte)0xaf;
				aacPacketHeader[1] = 0x01;
				
				// The size counts the 2 header bytes plus the frame without its 7-byte header,
				// which is skipped below.
				stream.setAudioSize(aacPacketHeader.length + aacFrame.getSize()- 7);
				stream.startAudioPacket();
				stream.addAudioData(aacPacketHeader, 0, aacPacketHeader.length);

				// skip the 7 byte ADTS header
				stream.addAudioData(buffer, (int)(offset + 7), aacFrame.getSize() - 7);
				
				// firstPacket is shared with the MP3 path, so whichever codec arrives first sets
				// the starting timecode.
				firstPacket = false;
			}
		}
		
		/**
		 * Follows the same format tracking and timecode scheme as onFrameAAC. Here the format is
		 * tracked before the stream check, and when mp3GroupCount is above 1 the frames are
		 * grouped into larger packets.
		 */
		@Override
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] buffer, byte[] mp3PacketHeader, byte[] trailer)
		{
			synchronized (lock)
			{
    			if (mp3Frequency == -1)
    			{
    				mp3Frequency = frequency;
    				mp3SamplesPerFrame = samplesPerFrame;
    				mp3Channels = channels;
    				notifyMP3EncodeInfo(frequency,channels,samplesPerFrame);
    			}
    			
    			if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
    			{
    				mp3Frequency = frequency;
    				mp3SamplesPerFrame = samplesPerFrame;
    				mp3Channels = channels;
    				notifyMP3EncodeInfo(frequency,channels,samplesPerFrame);
    				mp3TimecodeBase = timecode; 
    				samplesElapsed = 0;
    			}
    			
    			IMediaStream stream = getStream();
    			if (stream == null)
    				return;
    			
    			long tcstart = 0;
    			if (firstPacket)
    			{
    				// Same starting rule as the AAC path: 0, or the masked system clock when that
    				// option is set.
    				if (timecodesBasedOnSystemClock)
    					tcstart = (System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK); // calculate timecodes based on system clock
    				samplesElapsed = (tcstart * mp3Frequency)/1000;
    				timecode = tcstart;
    			}
    			else
    			{
    				samplesElapsed += samplesPerFrame;
    				tcstart = mp3TimecodeBase + samplesToMillis(samplesElapsed, frequency) - timecode;
    				timecode += tcstart;
    			}
    			
    			// With the default group count of 4, four consecutive frames become one audio
    			// packet; a count of 1 or less sends each frame as its own packet.
    			if (mp3GroupCount > 1)
    			{
        			if (packetBuffer == null)
        				packetBuffer = new PacketBuffer(mp3GroupCount);
        			
        			// packetInfo is updated only after the frame is added, so this compares the
        			// incoming format with the previous frame's format and flushes the earlier
        			// frames before the new format joins them.
        			if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
        				packetBuffer.flush(stream, mp3PacketHeader);
        			
        			// Uses the running timecode rather than tcstart, because the buffer computes
        			// its own deltas between groups when it flushes.
        			packetBuffer.setTimecode(timecode);
        			packetBuffer.setSize(buffer.length + trailer.length);
        			packetBuffer.add(buffer, 0, buffer.length);
        			packetBuffer.add(trailer, 0, trailer.length);
        			packetBuffer.inc();
        			
        			// Example with a group of 4: frames 1 to 3 only accumulate, and frame 4
        			// triggers the flush and empties the buffer for frame 5.
        			if (packetBuffer.pkts >= mp3GroupCount)
        				packetBuffer.flush(stream, mp3PacketHeader);
        			
        			packetInfo.setMP3channels(mp3Channels);
        			packetInfo.setMP3frequency(mp3Frequency);
        			packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
    			}
    			else
    			{
    				// Ungrouped path: each frame is written as header, frame bytes and trailer
    				// with its own delta timecode.
    				stream.setAudioTC(tcstart, firstPacket);
    				stream.setAudioSize(buffer.length + mp3PacketHeader.length + trailer.length);
    				stream.startAudioPacket();
    				stream.addAudioData(mp3PacketHeader, 0, mp3PacketHeader.length);
    				stream.addAudioData(buffer, 0, buffer.length);
    				stream.addAudioData(trailer, 0, trailer.length);
    			}
    
    			firstPacket = false;
			}
		}

		/**
		 * Reads the stream outside the lock and trims it while holding the lock.
		 */
		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
				synchronized (lock)
				{
    				stream.trim();
				}
		}
	}


	/**
	 * Runs on the vhost thread pool and repeats connection attempts until one succeeds or
	 * reconnecting no longer applies. Each way out clears reconnectPending, so that
	 * scheduleReconnect can start a new Reconnector later.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver streamReceiver = null;
		
		public Reconnector(ShoutCastReceiver streamReceiver)
		{
			this.streamReceiver = streamReceiver;
		}

		@Override
		public void run()
		{
			try
			{
    			// Clears the decoder state and the stream timecodes before reconnecting, so data
    			// from the new connection starts a fresh timeline.
    			resetStream();
    			
    			resetStreamTimecodes();
    			
    			synchronized(lock)
    			{
    				setStreamRunning(false);
    			}
    
    			while (true)
    			{
    				long now = System.currentTimeMillis();
    				int waitTime = getReconnectDelay(now);
    				// Waits at least 100 ms between attempts, whatever delay getReconnectDelay
    				// returns.
    				waitTime = Math.max(waitTime, 100);
    
    				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 53 * 39)+waitTime);
    				if (waitTime > 0)
    					Thread.sleep(waitTime);
    
    				synchronized (stateLock)
    				{
    					// While the watchdog is running, no attempt is made; the loop sleeps again
    					// and retries.
    					if (watchdogBusy)
    						continue;
    				}
    
    				boolean scheduled = getMediaCasterStreamItem().isValid();
    
    				long timeNow = System.currentTimeMillis();
    				setConnectLastAttempt(timeNow);
    				resetStreamTimeout();
    				
    				synchronized (lock)
    				{
    					// Gives up when stopStream has cleared the URL, the stream has been
    					// disabled, or the stream item reports that it is not valid.
    					if (url == null || !streamEnabled || !scheduled)
    					{
    						synchronized (stateLock)
    						{
    							reconnectPending = false;
    						}
    						return;
    					}
    
    					((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(streamReceiver);
    
    					// A null session means the connection failed; the loop then reports the
    					// failure and tries again after the next delay.
    					IoSession ioSession = openConnection();
    					if (ioSession != null)
    					{
    						setConnectLastSuccess(timeNow);
    						// Registers the session before clearing reconnectPending, so
    						// sessionClosed and the watchdog can see it as the current session.
    						addSession(ioSession);
    						synchronized (stateLock)
    						{
    							reconnectPending = false;
    						}
    						((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(streamReceiver);
    						return;
    					}
    					else
    						((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(streamReceiver);
    				}
    			}
			}
			catch (Exception e)
			{
				// Clearing the flag here keeps an exception from blocking every future reconnect.
				synchronized (stateLock)
				{
					reconnectPending = false;
				}
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 561 / 120), Base64.lastIndexOf(17 * 27, ""), getContextStr(), e.toString()), e);
			}
		}
	}

	/**
	 * Set to null by openConnection and rebuilt by onData on the first bytes of each connection.
	 */
	private ShoutCastDecoder decoder = null;
	private FrameReceiver frameReceiver = null;

	private ShoutCastURL url = null;
	/**
	 * When set, openConnection connects to this address instead of url; stopStream clears both.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;

	private boolean streamEnabled = false;
	private boolean reconnectPending = false;
	private boolean watchdogBusy = false;
	/**
	 * A separate monitor for the reconnect and watchdog flags, so they can be checked and set
	 * without taking the main lock.
	 */
	private Object stateLock = new Object();
	
	/**
	 * Read by MetaDataProvider without the main lock, hence the atomic holder.
	 */
	private AtomicReference<AMFPacket> headerPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Guarded by lock and kept in ascending timecode order for MetaDataProvider.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	
	private String characterEncoding = JSON.indexOf("", 58 - 2);
	private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
	private int aacGroupCount = 1;
	/**
	 * Guarded by synchronizing on the set itself; the notify methods copy it before calling out.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	private boolean sendOnMetaDataEvents = true;
	private boolean timecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;
	
	private boolean icyMetadataEnabled = true;
	
	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.indexOf("", 1650 / 245));
	}

	/**
	 * The order matters: settings come from the properties, then a clientless stream is created,
	 * opened for publishing without recording and given the MetaDataProvider, then published and
	 * stored with setStream. setStreamUrl comes last because scheduleReconnect reaches the thread
	 * pool through getStream().
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamType)
	{
		super.init(streamItem, mediaCasterItem, appInstance, streamName, streamType);

		ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
		streamContext.loadSettings(getProperties());
		applySettings(streamContext);
		icyMetadataEnabled = getProperties().getPropertyBoolean(JSON.indexOf("", 39 * 31), icyMetadataEnabled);
		
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		IMediaStream stream = mediaStreamMap.getStreamClientless(mediaStreamMap.getNextStreamIndex(), mediaCasterItem.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.indexOf("", 27 - -37), "", 200, null);
		String mediaName = mediaCasterItem.idStringToName(streamName);

		boolean streamRecord = false;
		// The append flag is taken from the stream's own value and passed on to the publish
		// notification.
		boolean streamAppend = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(streamRecord);
		stream.setAppend(streamAppend);
		stream.setName(streamName);
		stream.setExt(streamType);
		stream.setQueryStr("");
		
		stream.setMetaDataProvider(new MetaDataProvider());
		
		mediaStreamMap.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(46 - -39, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 35 - 22), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(37 * 35, ""), appInstance.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 82 + 1), "", 200, streamName);
		stream.notifyActionPublish(streamName, streamRecord, streamAppend);

		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.indexOf("", 1517 / 246)+mp3GroupCount);
		
		setStreamUrl(mediaName);
	}

	/**
	 * Called from init with the stream properties and again from setStreamUrl with settings parsed
	 * from a resolved alias; each read is given the current field value as its argument.
	 */
	private final void applySettings(ShoutCastStreamContext streamContext)
	{
		setCharacterEncoding(streamContext.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = streamContext.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = streamContext.aacGroupCount.get(aacGroupCount);
		timecodesBasedOnSystemClock = streamContext.setTimecodesBasedOnSystemClock.get(timecodesBasedOnSystemClock);
		setStreamTimeout(streamContext.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime));
	}
		
	/**
	 * Connects to the redirect address when one is set, otherwise to url. Stored header and
	 * metadata packets are cleared first so that players do not get packets from the previous
	 * connection. The session handler is configured before connecting, and the decoder is dropped
	 * so the first data from the new session builds a new one.
	 */
	private final IoSession openConnection()
	{
		synchronized (lock)
		{
			if (url == null)
				return null;
	
			ShoutCastURL useUrl = (redirectUrl == null ? url : redirectUrl);
	
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.indexOf("", 20 + 26)+useUrl.toLogString());
			
			headerPacket.set(null);
			metaDataPackets.clear();
	
			MediaCasterConnection mediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
	
			sessionHandler.setICYMetadata(icyMetadataEnabled);
			sessionHandler.setPath(useUrl.getPathWithQuery());
			sessionHandler.setAuthority(useUrl.getAuthority());
			
			decoder = null;
	
			IoSession ioSession = null;
			
			int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
	
			try
			{
				// A failed connect is logged and null is returned, which Reconnector treats as a
				// failed attempt.
				ioSession = mediaCasterConnection.connect(sessionHandler, useUrl.getIp(), useUrl.getPort(), connectionTimeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 61 * 55), JSON.indexOf("", 435 / 143), contextStr, e.toString()), e);
			}
	
			return ioSession;
		}
	}
	
	/**
	 * Splits a URL into host, port, path, query and authority with java.net.URI. An unparsable
	 * string, or one without a host, returns null. A missing port defaults to 80, so a URL with
	 * host h, no port and path /live gives h, 80, /live.
	 */
	private final ShoutCastURL parseUrl(String metaDataURL)
	{
		String ip = null;
		int port = -1;
		String path = null;
		String query = null;
		String authority = null;
		
		try
		{
			URI uri = new URI(metaDataURL);
			ip = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
			String auth = uri.getAuthority();
			if (auth != null)
			{
				int i = auth.indexOf("");
				if (i >= 0)
					authority = auth.substring(0, i);
			}
		}
		catch (Exception e)
		{
			ip = null;
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", -1 - 51), JSON.indexOf("", 87 + 78), contextStr, metaDataURL, e.toString()), e);
		}
		if (port == -1)
			port = 80;
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.indexOf("", 41 * 39)+metaDataURL+JSON.indexOf("", 13 * 3)+ip+Base64.lastIndexOf(1137 / 192, "")+port+JSON.indexOf("", 257 / 56)+path);
		
		if (ip != null)
		{
			ShoutCastURL shoutCastURL = new ShoutCastURL(ip, port, path, authority);
			if (query != null)
				shoutCastURL.setQuery(query);
			return shoutCastURL;
		}
		return null;
	}

	/**
	 * Test-and-set under stateLock, so at most one Reconnector is pending at a time; the task is
	 * submitted outside the lock.
	 */
	private final void scheduleReconnect()
	{
		boolean schedule = false;

		synchronized (stateLock)
		{
			if (!reconnectPending)
			{
				schedule = true;
				reconnectPending = true;
			}
		}

		if (schedule)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Resolves the stream name through the application's alias resolution. A result that passes
	 * the JSON check is parsed for its URI and its settings are applied, and any parse error drops
	 * the result. A parsed URL enables the stream and schedules a connection; an unparsable one
	 * disables it; an unresolved name leaves the stream enabled without scheduling anything.
	 * Returns true only when a URL was parsed.
	 */
	private final boolean setStreamUrl(String streamUrl)
	{
		boolean changed = false;
		synchronized (lock)
		{
			String unresolvedUrl = streamUrl;
			String resolvedUrl = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamUrl, this);
			
			if (resolvedUrl != null && resolvedUrl.trim().startsWith(""))
			{
				try
				{
					String jsonString = resolvedUrl;
					JSON jsonSettings = new JSON(resolvedUrl);
					resolvedUrl = ShoutCastStreamContext.getURI(jsonSettings);
					if (resolvedUrl == null)
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", -5 - -34), JSON.indexOf("", 7 * 63), contextStr, jsonString));
					else
					{
						ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
						streamContext.loadSettings(jsonSettings);
						applySettings(streamContext);
					}
				}
				catch (Exception e)
				{
					resolvedUrl = null;
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 173 / 41), JSON.indexOf("", 40 + 24), contextStr, e.toString()), e);
				}
			}
				
			if (resolvedUrl != null)
			{
				url = parseUrl(resolvedUrl);
    			if (url != null)
    			{
    				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.indexOf("", 252 / 49)+url.toLogString());
    				streamEnabled = true;
    				changed = true;
    				scheduleReconnect();
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf(505 / 80, ""));
    				streamEnabled = false;
    			}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.lastIndexOf(727 / 221, "")+unresolvedUrl);
				streamEnabled = true;
			}
		}
		
		return changed;
	}

	/**
	 * Clearing url and streamEnabled first makes a running Reconnector give up and keeps
	 * sessionClosed from scheduling another attempt. The session is removed before it is closed.
	 * Then the stream is unpublished; an error there is logged, and the stream is still removed
	 * from the map and cleared.
	 */
	private final void stopStream()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf(-17 - 44, "")+url);
	
			url = null;
			redirectUrl = null;
			streamEnabled = false;
			setStreamRunning(false);
			
			IoSession lastSession = getLastSession();
			if (lastSession != null)
			{
				removeSession(lastSession);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.indexOf("", 2 - 59));
				lastSession.close();
			}
	
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamId = getStream().getSrc();
	
				try
				{
					IApplicationInstance appInstance = getAppInstance();
	
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(31 * 51, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(50 - 45, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(78 - 60, ""), appInstance.getName());
					}
	
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 5 * 51), "", 200, stream.getName());
					stream.close();
					stream.publish();
					stream.stopPublishing();
	
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-33 - 37, ""), JSON.indexOf("", 31 * 15), contextStr, e.toString()), e);
				}
	
				streams.removeStream(streamId);
	
				setStream(null);
			}
		}
	}

	/**
	 * Creates the decoder and frame receiver lazily, hands the received bytes to the decoder and
	 * counts them on the stream's and the application's counters.
	 */
	@Override
	public void onData(ByteBuffer data)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
	
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
	
			int limit = data.limit();
	
			byte[] b = null;
	
			try
			{
				// Uses the backing array when the buffer has one, passing its bytes from 0 to
				// limit; when array() throws, the bytes are copied out below.
				b = data.array();
			}
			catch (Exception e)
			{}
	
			if (b == null)
			{
				b = new byte[data.limit()];
				data.get(b);
			}
	
			decoder.addData(b, 0, limit);
	
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(limit, 1);
	
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(limit, 1);
		}
	}

	@Override
	public void sessionOpened(IoSession session)
	{
	}

	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream == null)
			return;
		
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.indexOf("", 791 / 143));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(JSON.indexOf("", 162 / 52));
		}
	}

	/**
	 * Dropping frameReceiver makes the next connection start with firstPacket set. Resetting the
	 * missing time and the last sequence makes the watchdog begin its stall detection anew.
	 */
	public void resetStream()
	{
		if (decoder != null)
		{
			decoder.reset();
		}

		frameReceiver = null;
		
		streamMissingTime = -1L;
		streamLastSeq = -1L;
	}

	/**
	 * Checks whether the session is current before removing it, so only the loss of the active
	 * session while the stream is enabled leads to a reconnect; closing an older session is
	 * ignored.
	 */
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.indexOf("", 26 + 83));

		synchronized (lock)
		{
			boolean isCurrentSession = isCurrentSession(session);

			removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.indexOf("", 628 / 171) + isCurrentSession + Base64.lastIndexOf(49 * 59, "")+streamEnabled);
			if (isCurrentSession && streamEnabled)
				scheduleReconnect();
		}
	}

	@Override
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.indexOf("", 30 + 46)+url);
		stopStream();
	}

	@Override
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Drops and closes the current session and schedules a reconnect when the stream is enabled.
	 * If sessionClosed also schedules one, reconnectPending lets only one Reconnector run.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			setStreamRunning(false);
			IoSession lastSession = getLastSession();

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.indexOf("", 101 - 24)+lastSession);

			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}

			if (streamEnabled)
				scheduleReconnect();
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * The redirect takes effect at the next openConnection. A location that cannot be parsed
	 * leaves redirectUrl null, which makes connections fall back to url.
	 */
	public void doRedirect(String location)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(location);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.indexOf("", 57 * 63)+redirectUrl);
	}

	/**
	 * Skipped while a reconnect is pending. watchdogBusy holds Reconnector off during the check.
	 * Always returns false, because doWatchdogInternal does.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized (stateLock)
		{
			if (reconnectPending)
				return false;
			watchdogBusy = true;
		}

		boolean activateReconnect = false;
		try
		{
			activateReconnect = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(17 + 43, ""), JSON.indexOf("", 17 * 15), contextStr, e.toString()), e);
		}

		synchronized (stateLock)
		{
			watchdogBusy = false;
		}
		
		return activateReconnect;
	}

	/**
	 * Detects a stall from the sequence number of the newest play packet. The first check without
	 * progress records the time, and a reset follows once more than streamTimeout ms have passed.
	 * Reason codes: 1 timeout disabled, 2 no session, 4 no stream, 100 packets arriving, 101 no
	 * new packets.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			boolean streamTimedout = false;
			int timeoutReason = 0;

			long now = System.currentTimeMillis();

			if (streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					if (getLastSession() == null)
					{
						timeoutReason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							timeoutReason = 4;
						}
						else
						{
							timeoutReason = 100;
							
							boolean noPackets = false;
		
							List playPackets = stream.getPlayPackets();
							if (playPackets.size() == 0)
								noPackets = true;
							else
							{
								AMFPacket lastPacket = (AMFPacket) playPackets.get(playPackets.size()-1);
								long newSeq = lastPacket.getSeq();
								// Progress means the newest packet's sequence changed since the
								// last check; an empty packet list counts as no progress.
								if (newSeq != streamLastSeq)
									streamLastSeq = newSeq;
								else
									noPackets = true;
							}
		
							if (noPackets)
							{
								timeoutReason = 101;
								
								if (streamMissingTime == -1L)
									streamMissingTime = now;
								else
								{
									long elapseTime = now - streamMissingTime;
									// Example: with streamTimeout 12000, a stall first seen at
									// time 0 triggers the reset at the first check after 12000 ms.
									if (elapseTime > streamTimeout)
										streamTimedout = true;
								}
							}
							else
								streamMissingTime = -1L;
		
							if (streamTimedout)
							{
								setStreamRunning(false);
								
								resetStreamTimeout();
								
								if (resetMediaCaster())
								{
									setStreamTimeoutLastReset(now);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.indexOf("", 814 / 160)+url+JSON.indexOf("", 21 - 12));
									
									// forceReset closes the session and schedules a Reconnector,
									// which waits for watchdogBusy to clear before connecting.
									forceReset();
								}
							}
							else if (!noPackets)
								setStreamRunning(true);
						}
					}
				}
			}
					
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(now);
		}

		return false;
	}


	public String getCharacterEncoding()
	{
		return characterEncoding;
	}


	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	@Override
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	@Override
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied under the set's lock and called outside it, so a listener can add or
	 * remove listeners without disturbing the iteration. An exception from a listener stops the
	 * loop and reaches the caller.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> metaData)
	{
		// clone/copy listeners
		List<IShoutCastMetaDataNotify> clonedListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			clonedListeners.addAll(metaDataListeners);
		}

		Iterator<IShoutCastMetaDataNotify> it = clonedListeners.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify listener = it.next();
			listener.onHeaderData(this, metaData);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		// clone/copy listeners
		List<IShoutCastMetaDataNotify> clonedListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			clonedListeners.addAll(metaDataListeners);
		}

		Iterator<IShoutCastMetaDataNotify> it = clonedListeners.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify listener = it.next();
			listener.onMetaData(this, metaData);
		}
	}
	
	/**
	 * Called from onFrameAAC while the main lock is held, so listeners run while holding it.
	 */
	public void notifyAACEncodeInfo(int sampleRate, int channels, int samplesPerFrame)
	{
		// clone/copy listeners
		List<IShoutCastMetaDataNotify> clonedListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			clonedListeners.addAll(metaDataListeners);
		}

		Iterator<IShoutCastMetaDataNotify> it = clonedListeners.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify listener = it.next();
			listener.onAACEncodeInfo(this, sampleRate, channels, samplesPerFrame);
		}
	}
	
	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		// clone/copy listeners
		List<IShoutCastMetaDataNotify> clonedListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			clonedListeners.addAll(metaDataListeners);
		}

		Iterator<IShoutCastMetaDataNotify> it = clonedListeners.iterator();
		while(it.hasNext())
		{
			IShoutCastMetaDataNotify listener = it.next();
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}
	
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Appends at the end; MetaDataProvider expects ascending timecodes, so a caller should add
	 * packets in that order.
	 */
	public void addPacketToMetaDataPackets(AMFPacket newMetaData)
	{
		synchronized(lock)
		{
			metaDataPackets.add(newMetaData);
		}		
	}

	public void setHeaderMetaDataPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			headerPacket.set(amfPacket);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return timecodesBasedOnSystemClock;
	}

	/**
	 * Only affects the starting timecode chosen for the next first packet after a reset.
	 */
	public void setSetTimecodesBasedOnSystemClock(boolean timecodesBasedOnSystemClock)
	{
		this.timecodesBasedOnSystemClock = timecodesBasedOnSystemClock;
	}

}
