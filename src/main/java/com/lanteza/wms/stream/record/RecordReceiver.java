/*
 * Reassembles audio, video and data packets that arrive in fragments for one stream, queues each
 * complete packet on its own channel, and passes batches to a MediaStreamRecordWriter that runs on
 * a single-thread executor. A finished packet goes through an onXComplete step, which stores its
 * time as a gap from the previous packet on that channel and then calls commitReady. commitReady
 * moves packets that have waited long enough into a CommitData batch, and writeCommit converts the
 * batch into lists, hands them to the writer and starts the writer if it is idle. publish flushes
 * everything through commitAll, waits for the writer to finish and resets all state. packetLock
 * guards the three queues, and codecLock guards the two codec ids.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * One complete packet. It carries its raw timecode, its normalized time, and the wall-clock
	 * time it arrived; commitReady uses the arrival time to judge the packet's age.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		long sourceTime = -1L;
		/**
		 * For raw timecodes 1000, 1040 and 1080 on one channel, onXComplete stores 1000, 40 and
		 * 40.
		 */
		long time = -1L;		// normalized Time
		long arrivalTime = -1L;
		
		public RecordPacket(ByteBuffer buffer, long sourceTime, long time)
		{
			// A type of -1 marks audio and video packets; only data packets are built with a real
			// type.
			this(buffer, sourceTime, time, -1);
		}

		public RecordPacket(ByteBuffer buffer, long sourceTime, long time, int packetType)
		{
			super();
			this.buffer = buffer;
			this.sourceTime = sourceTime;
			this.time = time;
			this.type = packetType;
			// The arrival time is stamped here, so a packet's age counts from when it was
			// completed, not from its first fragment.
			arrivalTime = System.currentTimeMillis();
		}
	}	
	
	/**
	 * A batch of packets taken from the queues in one commit pass. Its lists are created lazily,
	 * so isInited stays false when nothing was taken, and callers then skip writeCommit.
	 */
	class CommitData
	{
		List<RecordPacket> audioPackets = null;
		List<RecordPacket> videoPackets = null;
		List<RecordPacket> dataPackets = null;
		boolean initialized = false;
		long firstTime = -1L;
		
		public void init()
		{
			// The guard makes repeated add calls cheap and keeps the first set of lists.
			if(!initialized)
			{			
				audioPackets = new ArrayList<RecordPacket>();
				videoPackets = new ArrayList<RecordPacket>();
				dataPackets = new ArrayList<RecordPacket>();
				
				initialized = true;
			}
		}
		
		public void addAudio(RecordPacket packet)
		{
			init();
			audioPackets.add(packet);
			// firstTime is the sourceTime of the first packet added to this batch on any channel;
			// writeCommit uses it only to set startTime once per recording.
			if (firstTime < 0L)
				firstTime = packet.sourceTime;
		}
		
		public void addVideo(RecordPacket packet)
		{
			init();
			videoPackets.add(packet);
			if (firstTime < 0L)
				firstTime = packet.sourceTime;
		}
		
		public void addData(RecordPacket packet)
		{
			init();
			dataPackets.add(packet);
			if (firstTime < 0L)
				firstTime = packet.sourceTime;
		}

		public boolean isInited()
		{
			return initialized;
		}
	}

	IMediaStream stream = null;
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * This is a per-channel cap on queued packets; a value of zero or below turns the check off.
	 */
	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	/**
	 * This is the minimum time in ms a packet waits before commitReady takes it; the real
	 * threshold is the larger of this and the stream's buffer time.
	 */
	private int chunkTime = RECORD_CHUNKTIME;
	
	/**
	 * These per-channel queues hold complete packets that are waiting to be committed. resetRecord
	 * replaces them with new lists under packetLock.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	
	private Object packetLock = new Object();	
	/**
	 * These hold the previous raw timecode per channel. A value of -1 means no packet yet, so the
	 * next packet keeps its raw timecode as its normalized time.
	 */
	private long lastAudioTime = -1L;
	private long lastVideoTime = -1L;
	private long lastDataTime = -1L;
	/**
	 * This stays true until the first writeCommit after a reset, and its value is passed to the
	 * writer as the first flag.
	 */
	private boolean firstCommit = true;
	
	/**
	 * Each of these turns true once the first packet of its channel has had startTime subtracted
	 * in writeCommit.
	 */
	private boolean audioBaseSet = false;
	private boolean videoBaseSet = false;
	private boolean dataBaseSet = false;
	/**
	 * Set from the first committed batch's firstTime; -1 means nothing has been committed yet.
	 */
	private long startTime = -1L;
	/**
	 * This is reset to zero when a new writer is made and set from the writer at the end of
	 * publish, so getDuration keeps the last value after a reset.
	 */
	private long duration = 0L;
	
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	
	/**
	 * When false, completed packets still update their channel's last time but are not queued.
	 */
	private boolean recording = true;
	private boolean publishing = false;	
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean debugLog = false;
	
	/**
	 * A single flag is shared by the three channels, so only one queue-full warning is logged
	 * between resets.
	 */
	private boolean logQueueFull = true;
	
	public static final int RECORD_CHUNKTIME = 5000;
	public static final int MAX_WAITING_PACKETS = 100000;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * The current values serve as defaults, so any property that is missing keeps the constant.
	 */
	public void init()
	{
		recording = true;
		
		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			debugLog = props.getPropertyBoolean(Base64.lastIndexOf(41 + 106, ""), debugLog);
			maxWaitingPackets = props.getPropertyInt(JSON.indexOf("", 73 + 17), maxWaitingPackets);
			chunkTime = props.getPropertyInt(JSON.indexOf("", 152 / 39), chunkTime);
		}
	}
	
	/**
	 * Built lazily with one worker thread and an unbounded queue; after shutdownExecutor sets the
	 * field to null, the next call builds a fresh pool.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}
	
	/**
	 * shutdown lets tasks that are already queued finish. The field is set to null so the next
	 * commit after a reset gets a new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor == null)
			return;
		try
		{
			executor.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", 41 * 39) + e.toString());
		}
		executor = null;
	}
	
	/**
	 * The writer is picked by the lowercased stream extension from the virtual host's media
	 * writers. It copies versionFile and waitForVideoKeyFrame now, so setting either later affects
	 * only writers made after the next reset.
	 */
	private final IMediaWriter createWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		
		return mediaWriter;
	}
	
	/**
	 * If a previous publish ended recording, state is cleared before capture restarts.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}

	
	/**
	 * Setting both writers to null makes the next ensureWriter build new ones. duration is left
	 * alone here, so it still reports the finished recording.
	 */
	public void resetRecord()
	{
		synchronized (packetLock)
		{
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}
		logQueueFull = true;
		
		lastAudioTime = -1L;
		lastVideoTime = -1L;
		lastDataTime = -1L;
		firstCommit = true;
		
		audioBaseSet = false;
		videoBaseSet = false;
		dataBaseSet = false;
		startTime = -1L;		
		
		mediaWriter = null;
		recordWriter = null;
	}
		

	/**
	 * If creation fails, the error is logged and mediaWriter stays null, so the next call tries
	 * again; the commit methods return early while recordWriter is null.
	 */
	private final void ensureWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", 54 - -36), e);
		}			
	}
	
	/**
	 * Drops a partial buffer left from a packet that never completed, so the next fragment starts
	 * a fresh buffer.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-20 - 47, ""));
			videoBuffer = null;
		}
	}
	
	/**
	 * Fragments are appended until the buffer position equals packetLength. For example,
	 * packetLength 300 with fragments of 128, 128 and 44 completes on the third. The buffer is
	 * sized from the first fragment's packetLength; a fragment that does not fit throws, and the
	 * error is caught and logged.
	 */
	public void addVideoData(byte[] data, int offset, int length, int packetLength, long timecode)
	{
		ensureWriter();
		
		try
		{			
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetLength);
			videoBuffer.put(data, offset, length);
			if (videoBuffer.position() == packetLength)
			{
				if (packetLength > 0)
				{
					// The codec id is the low four bits of the first byte; a first byte of 0x17
					// gives 7.
					int videoCodecId = videoBuffer.get(0);
					videoCodecId &= 0xf;
					synchronized (codecLock)
					{
						this.videoCodecId = videoCodecId;
					}					
				}
				
				onVideoComplete(timecode);					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(237 / 68, ""), e);
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(43 * 11, ""));
			dataBuffer = null;
		}
	}

	/**
	 * Reassembly works as in addVideoData. A completed data packet that carries a metadata command
	 * is applied to the media writer instead of being queued.
	 */
	public void addDataData(byte[] data, int offset, int length, int packetLength, long timecode)
	{
		ensureWriter();
		
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetLength);
			dataBuffer.put(data, offset, length);
			if (dataBuffer.position() == packetLength)
			{
				boolean doDataRecord = true;
				try
				{
					// array() returns the whole backing array whatever the position is; since the
					// buffer was allocated at packetLength and is full, that array is exactly the
					// packet.
					dataBuffer.flip();
					
					byte[] dataBufferArray = dataBuffer.array();
					if (dataBufferArray != null && dataBufferArray.length > 0)
					{
						int pos = 0;
						if (dataBufferArray[0] == 0) // skip leading zero byte
							pos++;
						AMFDataList dataList = new AMFDataList(dataBufferArray, pos, dataBufferArray.length-pos);
						// A packet counts as metadata only if the parsed list has at least three
						// items, the first two are strings, and those strings match one particular
						// command and namespace.
						if (dataList.size() >= 3 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.get(1).getType() == AMFData.DATA_TYPE_STRING)
						{
							String command = dataList.getString(0);
							String namespace = dataList.getString(1);						
							if (command.equals(JSON.indexOf("", 51 + 3)) && namespace.equals(JSON.indexOf("", 8 + 20)))
							{
								// Once the command matches, the packet is not queued, even when
								// the third item is neither an object nor a mixed array.
								doDataRecord = false;
								if (dataList.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
								{
									AMFDataObj amfData = (AMFDataObj)dataList.get(2);
									List<String> dataList2 = amfData.getKeys();
									Iterator<String> keys = dataList2.iterator();
									while(keys.hasNext())
									{
										String key = keys.next();
										AMFData value = amfData.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
								else if (dataList.get(2).getType() == AMFData.DATA_TYPE_MIXEDARRAY)
								{
									AMFDataMixedArray amfData = (AMFDataMixedArray)dataList.get(2);
									List<String> dataList2 = amfData.getKeys();
									Iterator<String> keys = dataList2.iterator();
									while(keys.hasNext())
									{
										String key = keys.next();
										AMFData value = amfData.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}								
							}
						}
					}	
				}catch (Exception e){
					// If parsing fails before the command matches, doDataRecord stays true and the
					// packet is still recorded.
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.indexOf("", 1641 / 252), e);
				}

				if (doDataRecord)
					onDataComplete(timecode, stream.getDataType());					
				else
				{
					// onDataComplete is skipped here, so the buffer has to be cleared here to let
					// the next fragment start a new packet.
					dataBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(19 * 19, ""), e);
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(37 - -55, ""));
			audioBuffer = null;
		}
	}

	/**
	 * This works like addVideoData, except that empty fragments are skipped. A packetLength of 0
	 * therefore completes at once with an empty buffer and no codec update.
	 */
	public void addAudioData(byte[] data, int offset, int length, int packetLength, long timecode)
	{
		ensureWriter();
		
		try
		{
			if(audioBuffer==null)
				audioBuffer = ByteBuffer.allocate(packetLength);
			if (length > 0)
				audioBuffer.put(data, offset, length);
			if(audioBuffer.position() == packetLength)
			{
				if (packetLength > 0)
				{
					int audioCodecId = audioBuffer.get(0);
					// The audio codec id is the high four bits of the first byte; a first byte of
					// 0xAF gives 10.
					audioCodecId = (audioCodecId >> 4) & 0xf;
					synchronized (codecLock)
					{
						this.audioCodecId = audioCodecId;
					}
				}				
				onAudioComplete(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(580 / 87, ""), e);
		}
	}
	
	/**
	 * The normalized time is the raw timecode for the channel's first packet and the gap from the
	 * previous packet after that. When the queue is full the packet is dropped, but commitReady
	 * still runs so older packets can drain.
	 */
	private final void onVideoComplete(long timecode)
	{
		boolean first = lastVideoTime==-1;
		long duration = lastVideoTime==-1?0:timecode-lastVideoTime;	
		long normalizedTime = (first)?timecode:duration;
		lastVideoTime = timecode;
		
		if (recording)
		{			
			// Rewinding resets the position from the end of the packet to 0, so the writer reads
			// from the start.
			videoBuffer.rewind();
			if (maxWaitingPackets>0 && videoPackets.size()>= maxWaitingPackets)
			{
				if (maxWaitingPackets>0 && logQueueFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.indexOf("", -45 - 52) + stream.getContextStr() + Base64.lastIndexOf(-37 - 18, "") + maxWaitingPackets + "" + videoPackets.size());
					logQueueFull = false;
				}
			}
			else
			{
				RecordPacket pkt = new RecordPacket(videoBuffer, timecode, normalizedTime);
				videoPackets.add(pkt);
			}
			commitReady(-1, normalizedTime, -1L);
		}
		
		// The buffer is set to null whether the packet was queued or not. A queued packet keeps
		// its own reference, and the next fragment gets a new buffer.
		videoBuffer = null;
	}
	
	private final void onDataComplete(long timecode, int type)
	{
		boolean first = lastDataTime==-1;
		long duration = lastDataTime==-1?0:timecode-lastDataTime;	
		long normalizedTime = (first)?timecode:duration;
		lastDataTime = timecode;
			
		if (recording)
		{
			dataBuffer.rewind();
			if (maxWaitingPackets>0 && dataPackets.size()>= maxWaitingPackets)
			{
				if (maxWaitingPackets>0 && logQueueFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.lastIndexOf(636 / 147, "") + stream.getContextStr() + JSON.indexOf("", 619 / 111) + maxWaitingPackets + "" + dataPackets.size());
					logQueueFull = false;
				}
			}
			else
			{
				RecordPacket pkt = new RecordPacket(dataBuffer, timecode, normalizedTime, type);
				dataPackets.add(pkt);
			}
			commitReady(-1, -1L, normalizedTime);
		}
		
		dataBuffer = null;
	}

	
	/**
	 * This follows onVideoComplete, but the size check and the add both run under packetLock.
	 */
	private final void onAudioComplete(long timecode)
	{
		boolean first = lastAudioTime==-1;
		long duration = lastAudioTime==-1?0:timecode-lastAudioTime;	
		long normalizedTime = (first)?timecode:duration;
		lastAudioTime = timecode;
		
		if (recording)		
		{
			audioBuffer.rewind();
			synchronized (packetLock)
			{
				if (maxWaitingPackets>0 && audioPackets.size()>= maxWaitingPackets)
				{
					if (maxWaitingPackets>0 && logQueueFull)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.indexOf("", 45 * 49) + stream.getContextStr() + Base64.lastIndexOf(55 - 24, "") + maxWaitingPackets + "" + audioPackets.size());
						logQueueFull = false;
					}
				}
				else
				{
					RecordPacket pkt = new RecordPacket(audioBuffer, timecode, normalizedTime);
					audioPackets.add(pkt);
				}
			}			
			commitReady(normalizedTime, -1L, -1L);
		}
		
		audioBuffer = null;
	}
	
	/**
	 * Drains all three queues in timecode order, whatever the packets' age, and marks the batch as
	 * forced; publish uses it to flush before stopping.
	 */
	private final void commitAll()
	{
		ensureWriter();
		
		MediaStreamRecordWriter mediaWriter = this.recordWriter;
		
		synchronized (packetLock)
		{
			int audioLength = audioPackets.size();
			int videoLength = videoPackets.size();
			int dataLength = dataPackets.size();
			
			// Both early returns leave the queues as they are.
			if (!publishing || mediaWriter == null)
				return;
			if (audioLength <= 0 && videoLength <= 0 && dataLength <= 0)
				return;
		}		

		CommitData commitData = new CommitData();		
		
		synchronized (packetLock)
		{
			try
			{
				int audioLength = audioPackets.size();
				int videoLength = videoPackets.size();
				int dataLength = dataPackets.size();
				while(audioLength > 0 || videoLength > 0 || dataLength > 0)
				{
					// An empty channel reports Long.MAX_VALUE, so it never wins. On equal
					// timecodes data is taken first, then audio, then video; for example, audio
					// 1000, video 1000 and empty data takes the audio packet.
					long audioTimecode = audioLength > 0 ? audioPackets.get(0).sourceTime : Long.MAX_VALUE;
					long videoTimecode = videoLength > 0 ? videoPackets.get(0).sourceTime : Long.MAX_VALUE;
					long dataTimecode = dataLength > 0 ? dataPackets.get(0).sourceTime : Long.MAX_VALUE;
			
					if (dataLength > 0 && (dataTimecode <= videoTimecode && dataTimecode <= audioTimecode))
					{
						RecordPacket pkt = dataPackets.remove(0);
						dataLength--;
						commitData.addData(pkt);
					}
					else if (audioLength > 0 && (audioTimecode <= videoTimecode && audioTimecode <= dataTimecode))
					{
						RecordPacket pkt = audioPackets.remove(0);
						audioLength--;
						commitData.addAudio(pkt);
					}
					else if (videoLength > 0 && (videoTimecode <= audioTimecode && videoTimecode <= dataTimecode))
					{
						RecordPacket pkt = videoPackets.remove(0);
						videoLength--;
						commitData.addVideo(pkt);				
					}
					else
						break;
				}	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", 548 / 118), e);
			}
		}	
		
		if (commitData.isInited())
		{
			// forced set to true tells the writer this batch comes from the final flush.
			boolean forced = true;
			boolean first = firstCommit;
			firstCommit = false;
			writeCommit(mediaWriter, commitData, first, forced);
		}
	}
	
	/**
	 * Runs two passes over the queue heads. The first takes packets in timecode order while the
	 * chosen head is older than the buffer time. The second forces out packets, oldest arrival
	 * first, while any head has waited more than one and a half times that long.
	 */
	private final void commitReady(long duration, long duration2, long duration3)
	{
		ensureWriter();
		
		MediaStreamRecordWriter mediaWriter = this.recordWriter;
		
		synchronized (packetLock)
		{
			int audioLength = audioPackets.size();
			int videoLength = videoPackets.size();
			int dataLength = dataPackets.size();
			
			if (!publishing || mediaWriter == null)
				return;
			if (audioLength <= 0 && videoLength <= 0 && dataLength <= 0)
				return;
		}		
		
		// For example, chunkTime 5000 and a stream buffer time of 3000 give a bufferTime of 5000
		// and a forcing threshold of 7500 ms.
		int bufferTime = Math.max(chunkTime, stream.getBufferTime());
		int bufferTime2Check = (bufferTime*3)/2;
		
		long currentTime = System.currentTimeMillis();
		CommitData commitData = new CommitData();		
		
		
		synchronized (packetLock)
		{
			try
			{
				int audioLength = audioPackets.size();
				int videoLength = videoPackets.size();
				int dataLength = dataPackets.size();
				
				while(audioLength > 0 || videoLength > 0 || dataLength > 0)
				{
					// An empty channel counts as age 0.
					long audioDiff = audioLength > 0 ? currentTime-audioPackets.get(0).arrivalTime : 0;
					long videoDiff = videoLength > 0 ? currentTime-videoPackets.get(0).arrivalTime : 0;
					long dataDiff = dataLength > 0 ? currentTime-dataPackets.get(0).arrivalTime : 0;
	
					long audioTimecode = audioLength > 0 ? audioPackets.get(0).sourceTime : Long.MAX_VALUE;
					long videoTimecode = videoLength > 0 ? videoPackets.get(0).sourceTime : Long.MAX_VALUE;
					long dataTimecode = dataLength > 0 ? dataPackets.get(0).sourceTime : Long.MAX_VALUE;
					
					if (dataLength > 0 && (dataTimecode <= videoTimecode && dataTimecode <= audioTimecode))
					{
						// The break ends the whole pass, not only this channel. A fresh packet
						// with the lowest timecode therefore holds back older packets on other
						// channels, which keeps the batch in timecode order.
						if(dataDiff>bufferTime)
						{
							RecordPacket pkt = dataPackets.remove(0);
							dataLength--;
							commitData.addData(pkt);
						}
						else
							break;
					}
					else if (audioLength > 0 && (audioTimecode <= videoTimecode && audioTimecode <= dataTimecode))
					{
						if(audioDiff>bufferTime)
						{
							RecordPacket pkt = audioPackets.remove(0);
							audioLength--;
							commitData.addAudio(pkt);
						}
						else
							break;
					}
					else if (videoLength > 0 && (videoTimecode <= audioTimecode && videoTimecode <= dataTimecode))
					{
						if(videoDiff>bufferTime)
						{					
							RecordPacket pkt = videoPackets.remove(0);
							videoLength--;
							commitData.addVideo(pkt);
						}
						else
							break;
					}
					else
						break;
				}	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", -13 - 6), e);
			}
		}

		
		/**
		 * 
		 * Check if output exceeds max buffer time. If so force snapshot
		 */
		synchronized (packetLock)
		{
			try
			{
				int audioLength = audioPackets.size();
				int videoLength = videoPackets.size();
				int dataLength = dataPackets.size();
				
				while(audioLength > 0 || videoLength > 0 || dataLength > 0)
				{				
					long audioDiff = audioLength > 0 ? currentTime-audioPackets.get(0).arrivalTime : 0;
					long videoDiff = videoLength > 0 ? currentTime-videoPackets.get(0).arrivalTime : 0;
					long dataDiff = dataLength > 0 ? currentTime-dataPackets.get(0).arrivalTime : 0;

					// For example, an audio head waiting 8000 ms against a threshold of 7500 keeps
					// this pass going. Each step takes the head with the largest age, and ties go
					// to data, then audio, then video.
					if (audioDiff > bufferTime2Check || videoDiff > bufferTime2Check || dataDiff > bufferTime2Check)
					{	
						if (dataLength > 0 && (dataDiff>=videoDiff && dataDiff>=audioDiff))
						{
							RecordPacket pkt = dataPackets.remove(0);
							dataLength--;
							commitData.addData(pkt);
						}
						else if (audioLength > 0 && (audioDiff>=videoDiff && audioDiff>=dataDiff))
						{
							RecordPacket pkt = audioPackets.remove(0);
							audioLength--;
							commitData.addAudio(pkt);
						}
						else if (videoLength > 0 && (videoDiff>=audioDiff && videoDiff>=dataDiff))
						{					
							RecordPacket pkt = videoPackets.remove(0);
							videoLength--;
							commitData.addVideo(pkt);
						}
						else
							break;
					}
					else
						break;
				}	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(-30 - 3, ""), e);
			}
		}		
		
		if (commitData.isInited())
		{
			// forced set to false marks a normal timed commit.
			boolean forced = false;
			boolean first = firstCommit;
			firstCommit = false;
			writeCommit(mediaWriter, commitData, first, forced);
		}
	}

	
	/**
	 * Splits a batch into per-channel lists of buffers and times, plus data types. Only the first
	 * packet ever committed on each channel has startTime subtracted, clamped at 0; later packets
	 * keep their gaps. For example, with startTime 1000 a first video time of 1200 becomes 200,
	 * and a following gap of 40 stays 40.
	 */
	private final void writeCommit(MediaStreamRecordWriter mediaWriter, CommitData commitData, boolean first, boolean forced)
	{
		try
		{
			// startTime is set once per recording, from the first batch written.
			if(startTime<0)
				startTime = commitData.firstTime;

			List<ByteBuffer> audioData = new ArrayList<ByteBuffer>();
			List<ByteBuffer> videoData = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dataData = new ArrayList<ByteBuffer>();
			List<Long> audioGranuleList = new ArrayList<Long>();
			List<Long> videoGranuleList = new ArrayList<Long>();
			List<Long> dataGranuleList = new ArrayList<Long>();
			List<Integer> dataTypeList = new ArrayList<Integer>();

			// The channels are always processed in the order audio, video, data; index i picks the
			// list.
			for (int i = 0; i < 3; i++)
			{
				List<RecordPacket> packets = null;
				switch (i)
				{
					case 0:
						packets = commitData.audioPackets;
						break;
					case 1:
						packets = commitData.videoPackets;
						break;
					case 2:
						packets = commitData.dataPackets;
						break;
					default:
						break;
				}

				// The lists are never null here, because callers write only batches whose isInited
				// is true.
				if (packets.size() > 0)
				{
					for (RecordPacket packet : packets)
					{
						long bufferTime = packet.time;

						switch (i)
						{
							case 0: // AUDIO_CHANNEL:
								if (!audioBaseSet)
								{
									bufferTime -= startTime;
									if (bufferTime < 0)
										bufferTime = 0;
									audioBaseSet = true;
								}
								audioData.add(packet.buffer);
								audioGranuleList.add(new Long(bufferTime));
								break;
							case 1: // VIDEO_CHANNEL:
								if (!videoBaseSet)
								{
									bufferTime -= startTime;
									if (bufferTime < 0)
										bufferTime = 0;
									videoBaseSet = true;
								}
								videoData.add(packet.buffer);
								videoGranuleList.add(new Long(bufferTime));
								break;
							case 2: // DATA_CHANNEL:
								if (!dataBaseSet)
								{
									bufferTime -= startTime;
									if (bufferTime < 0)
										bufferTime = 0;
									dataBaseSet = true;
								}
								dataData.add(packet.buffer);
								dataGranuleList.add(new Long(bufferTime));
								dataTypeList.add(new Integer(packet.type));
								break;
							default:
								break;
						}

					}
				}
			}
			
			// The debug line reads the queue sizes under packetLock so the three counts come from
			// one moment.
			synchronized (packetLock)
			{
				if (debugLog)
				{
					int bufferTime = Math.max(chunkTime, stream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.indexOf("", 41 * 47) + first + "" + forced + JSON.indexOf("", -36 - -13) + bufferTime + "" + stream.getBufferTime() + JSON.indexOf("", 34 - 10) + audioData.size() + "" + audioGranuleList.size() + "" + videoData.size() + "" + videoGranuleList.size()
								+ "" + dataData.size() + "" + dataGranuleList.size() + "" + dataTypeList.size() + JSON.indexOf("", 580 / 115) + audioPackets.size() + "" + videoPackets.size() + "" + dataPackets.size());
				}
			}

			
			// This locks the writer's monitor, the same one publish waits on. setRunning is called
			// before execute, so a later commit sees the writer as running and does not submit it
			// a second time.
			synchronized (mediaWriter)
			{
				mediaWriter.add(audioData, videoData, dataData, audioGranuleList, videoGranuleList, dataGranuleList, dataTypeList, first, forced);
				if (!mediaWriter.isRunning())
				{
					mediaWriter.setRunning(true);
					getExecutor().execute(mediaWriter);
				}
			}			
		}		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", 645 / 139), e);
		}		
	}
	
	/**
	 * Returns how many bytes the current audio packet still needs; with count 300 and 128 bytes
	 * buffered it returns 172, and with no buffer it returns count unchanged.
	 */
	public int getAudioMissing(int count)
	{
		if(audioBuffer!=null)
			count -= audioBuffer.position();
		return count;
	}

	public int getVideoMissing(int count)
	{
		if(videoBuffer!=null)
			count -= videoBuffer.position();
		return count;
	}

	public int getDataMissing(int count)
	{
		if(dataBuffer!=null)
			count -= dataBuffer.position();
		return count;
	}
	
	/**
	 * Commits all pending packets, waits for the record writer to finish
	 * and resets the record state.
	 */
	public void publish()
	{
		try
		{
			MediaStreamRecordWriter mediaWriter = this.recordWriter;
			// Queued packets are flushed only while recording is still on.
			if(recording)
				commitAll();
		
			if(mediaWriter!=null)
			{
				synchronized (mediaWriter)
				{
					// wait() blocks on the writer's monitor until another thread calls notify on
					// the same object.
					if(mediaWriter.isRunning())
						mediaWriter.wait();
				}
	
				// The executor is shut down only after the writer has finished, and duration is
				// then taken from the writer.
				shutdownExecutor();
				duration = mediaWriter.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", 46 + 67), e);
		}
		finally
		{
			// Clearing both flags and resetting means later packets are not queued until
			// startPublishing runs again.
			recording = false;
			publishing = false;
			
			resetRecord();
		}
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * When a named global log value equals one particular string, this publishes the stream file's
	 * path, its last path segment, its size and its duration in seconds; for any other value it
	 * publishes zero size and zero duration.
	 */
	public void updateLoggingValues()
	{
		String measure = (String)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(15 + 4, ""));
		if (measure != null)
		{
			if (measure.equals(Base64.lastIndexOf(-28 - 54, "")))
			{
				File _file = stream.getStreamFileForRead();
				
				String filePath = _file.getPath();
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 53 * 15), filePath);
				// The file name is the last part after splitting the path; an empty last part
				// leaves the name value unset.
				String parts[] = filePath.split(JSON.indexOf("", 126 + 27));
				String fileName = "";
				if(parts.length>0)
					fileName = parts[parts.length - 1];
				if(fileName.length()>0)
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 71 - 21), fileName);
				
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(8 + 15, ""), new Long(_file.exists() ? _file.length() : 0));
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", -15 - -26), new Double(duration / 1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(939 / 218, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 5 + 30), new Double(0));
			}
		}
	}
	
	/**
	 * Converts duration from ms to seconds; 2500 ms gives 2.5.
	 */
	public double length()
	{
		return duration / 1000.0;
	}
	
	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size()
	{
		File _file = null;
		long _size = 0;
		if ((_file = stream.getStreamFileForRead()) != null)
			_size = _file.exists() ? _file.length() : 0;
		return _size;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * The codec ids are written by the packet-receiving path and may be read from other threads,
	 * so all access goes through codecLock.
	 */
	public int getVideoCodecId()
	{
		synchronized (codecLock)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized (codecLock)
		{
			return audioCodecId;
		}
	}	
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}	
}
