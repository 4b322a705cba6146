/*
 * Records a live stream into FLV files, one file per segment. startRecording picks the target
 * file, either appending to an existing file and continuing its timeline or writing a fresh header
 * with metadata, then starts a daemon LiveStreamRecorderWorker. work() runs under writeLock and
 * reads the stream's play packets. It resumes after the last sequence number it handled and, on a
 * new segment, picks a start packet. Each accepted packet is written at a timecode relative to
 * that start, plus timecodeBase. Packets that go backwards in time are dropped, and size,
 * duration, splitNow or repeated drops trigger splitSegment. splitSegment closes the file, patches
 * its duration and header flags, then opens the next file.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	/**
	 * Current output stream, or null when no file is open; work() returns early while it is null.
	 */
	private FileOutputStream		out						= null;
	/**
	 * Offset added to every relative timecode so appended or continued output carries on the
	 * existing timeline, e.g. base 5000 plus a packet 200 ms after the segment start is written at
	 * 5200.
	 */
	private long					timecodeBase 			= 0;

	/**
	 * Absolute timecode of the packet that began the current segment; -1 means work() must first
	 * search the packet list for a start.
	 */
	private long					segmentStartTimecode 	= -1;
	private boolean					waitingForKeyFrame 		= true;
	/**
	 * Sequence number of the last packet examined, so the next pass of work() resumes just after
	 * it.
	 */
	private long					lastSeq					= -1;
	/**
	 * Last timecode written, in file scale (relative plus base); closeOutput turns it into the
	 * duration it patches into the file.
	 */
	private long					lastTimecode			= -1;
	/**
	 * Counts gathered while searching for a start packet; they persist across passes until
	 * resetState, so the more-than-20 audio fallback can accumulate over several passes.
	 */
	private int						videoFrameCount			= 0;
	private int						mediaPacketCount		= 0;
	/**
	 * Each codec config packet is written once per segment ahead of the first media packet of its
	 * kind; clearing the flag also sets that media bit in the header at close.
	 */
	private boolean					audioConfigPending 		= true; 
	private boolean					videoConfigPending 		= true; 
	private boolean					hasVideo 				= false;
	/**
	 * Ensures the write-complete and segment-end notifications fire only once per opened segment,
	 * even if closeOutput runs twice.
	 */
	private boolean					segmentActive			= true;

	private static final Class<LiveStreamRecorderFLV> logClass = LiveStreamRecorderFLV.class;
	
	/**
	 * Kept so that rotated segment files get the same header metadata as the first file.
	 */
	private Map<String, Object> metadata = null;
	
	/**
	 * Last absolute timecodes accepted per kind; a later packet with a smaller value is treated as
	 * out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	
	/**
	 * Drops since the last accepted packet of each kind; the log flags limit the warning to the
	 * first drop until a reset.
	 */
	private int dropCountAudio = 0;
	private int dropCountVideo = 0;
	private boolean logDropAudio = true;
	private boolean logDropVideo = true;
	
	/**
	 * Header flags read from an existing file when appending; closeOutput ORs them with the media
	 * bits it computes.
	 */
	private byte headerFlags = 0;
	
	/**
	 * Result of the most recent writeChunk, checked after each packet to stop the worker on
	 * failure.
	 */
	private MediaWriterStatus lastWriteStatus = null;
	
	/**
	 * Closes the file under writeLock, then works outside the lock. If the close succeeded, it
	 * patches duration and FLV header flags into the file on disk and fires the end-of-segment
	 * notifications. A failed close sets state -1 and skips the patching.
	 */
	private final void closeOutput()
	{
		boolean iClosed = false;
			
		synchronized(writeLock)
		{
			if (out != null)
			{
				try
				{
					out.close();		

					iClosed = true;
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.lastIndexOf(5*59, ""), e);
				}
			}
			// Cleared even if close threw, so work() stops writing to a broken stream.
			out = null;
		}

		if (iClosed)
		{
			File fileObj = new File(this.getFilePath());
			if (lastTimecode != -1)
			{
				// Milliseconds to seconds for the FLV duration field, e.g. lastTimecode 12500
				// gives 12.5.
				double duration = (double) lastTimecode / (double) 1000;
				if (fileObj.exists())
				{
					FLVUtils.writeDuration(fileObj, duration);
					
					// Sets 4 when an audio config was handled and 1 when a video config was
					// handled; these are the standard audio and video bits of the FLV header.
					byte mediaFlags = 0;
					if (!audioConfigPending)
						mediaFlags |= 4;
					if (!videoConfigPending)
						mediaFlags |= 1;
					
					FLVUtils.writeHeaderFlags(fileObj, (byte)(headerFlags | mediaFlags));


				}
			}
			
			if (this.stream != null && segmentActive)
			{	
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.stream, fileObj);
				
				this.notifySegmentEnd(this);
				
				segmentActive = false;
			}
			
		}

	}

	/**
	 * When appending, the file's last timecode becomes timecodeBase before the stream opens, so
	 * new tags continue after the existing ones. On an exception the state becomes -1 and out is
	 * not assigned here.
	 */
	private final void openOutput(File fileObj, boolean append)
	{
		try
		{
			if (append)
			{
				timecodeBase = FLVUtils.getLastTC(fileObj);
			}
			out = new FileOutputStream(fileObj, append);
			
			currentOutputFile = fileObj.getAbsolutePath();

			this.notifySegmentStart(this);

			segmentActive = true;
		}
		catch(Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.indexOf("", 334 / 51) + fileObj + Base64.lastIndexOf(23*43, ""), e);
		}

	}

	/**
	 * Asks the worker to quit under the lock. With waitForStop it polls every millisecond until
	 * the worker reports it is no longer running. The state is set to 0 afterwards in every case.
	 */
	private final void stopWorker(boolean waitForStop)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && waitForStop)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.indexOf("", 42 - 12), e);
				}
			}
		}
		setRecorderState(0);
	}
	
	/**
	 * Called only when a segment schedule cannot be set up. It records the error as state -1 and
	 * resolves the path, using the stream's default file when filePath is null. It also sets
	 * versioning, append and split mode, but opens no file and starts no worker.
	 */
	private final void prepareFilePath(String filePath, boolean append, int splitMode, String state)
	{
		setRecorderState(-1, state);
		if (filePath == null)
		{
			File fileObj = stream.getStreamFileForWrite(stream.getName(), Base64.lastIndexOf(3 * 17, ""), stream.getQueryStr());
			filePath = fileObj.getAbsolutePath();
			
			setFilePath(filePath);
		}
		else
			setFilePath(filePath);
	    
	    File fileObj = new File(this.getFilePath());
	    currentOutputFile = fileObj.getName();
	    baseFilePath = currentOutputFile;
		setVersionFile(true);

	    setAppendFile(append);
	    
	    // Split mode 1 turns splitting on timecode discontinuity on, 2 turns it off, and any other
	    // value leaves the current setting.
	    if (splitMode == 1)
	    {
	    	setSplitOnTcDiscontinuity(true);
	    }
	    else if (splitMode == 2)
	    {
	    	setSplitOnTcDiscontinuity(false);
	    }
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		// Delegates with a default path and no metadata; no split mode change (0).
		startRecording(stream, null, append, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append)
	{
		startRecording(stream, filePath, append, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> metaData, long maxSize)
	{
		// Split type 2 makes work() rotate once file length plus the next packet would exceed
		// maxSize.
		setSegmentSize(maxSize);
		splitType = 2;
		setVersionFile(true);
		startRecording(stream, filePath, false, metaData, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentSize)
	{
		// Split type 3 makes work() rotate once a packet's timecode relative to the segment start
		// reaches segmentSize, in packet timecode units.
		setSegmentDuration(segmentSize);
		splitType = 3;
		setVersionFile(true);
		startRecording(stream, filePath, false, metaData, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> metaData, String segmentSchedule)
	{
		// Split type 1 is not handled by work()'s size or duration switch; scheduled splits arrive
		// only through splitNow.
		splitType = 1;
		setVersionFile(true);

		if (!StringUtils.isEmpty(segmentSchedule))
		{
			CrontabEvent cronEvent = this.createSegmentSchedule(segmentSchedule, this, this.isDebug());
			// An error field above -1 means the schedule could not be parsed, so recording is not
			// started and only the path and error state are prepared.
			if (cronEvent.getErrorField() > -1)
			{
				WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.indexOf("", 1 + 116)+cronEvent.getError());
				prepareFilePath(filePath, false, 1, contextStr+Base64.lastIndexOf(8 - 7, "")+cronEvent.getError());
			}
			else
			{
				cronEvent.setLastRun();
				cronEvent.start();
				startRecording(stream, filePath, false, metaData, 1);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.lastIndexOf(-36 - 45, "")+segmentSchedule+JSON.indexOf("", -35 + 92));
			prepareFilePath(filePath, false, 1, contextStr+Base64.lastIndexOf(914 / 135, "")+segmentSchedule+Base64.lastIndexOf(20 + 16, ""));
		}
	}

	
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData)
	{
		startRecording(stream, filePath, append, metaData, 0);
	}

	
	/**
	 * Stops any previous worker without waiting and closes its file before reusing the fields. It
	 * then resets segment state, chooses append or new file, opens output, writes the header for
	 * new files and starts a fresh worker.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData, int splitMode)
	{
		try
		{
			stopWorker(false);
			worker = null;

			closeOutput();
			
		    this.stream = stream;
		    
		    setAppendFile(append);
		    
		    if (filePath == null)
		    {
		    	File fileObj = stream.getStreamFileForWrite(stream.getName(), JSON.indexOf("", 1132 / 235), stream.getQueryStr());
		    	filePath = fileObj.getAbsolutePath();
		    	
		    	setFilePath(filePath);
		    }
		    else
		    	setFilePath(filePath);

		    baseFilePath = getFilePath();

		    recordStartTime = DateTime.now();
		    segmentNumber = 0;

		    // A client listener is registered only when this recorder has no streamRecorder owner;
		    // workStop removes it.
		    if (streamRecorder == null)
		    {
			    streamNotifier = new LiveStreamRecordActionNotifier(this);        	
	    		this.stream.addClientListener(streamNotifier);
		    }
			
			segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			
			timecodeBase = 0;
			videoFrameCount = 0;
			mediaPacketCount = 0;
			
			if (splitMode == 1)
			{
				setSplitOnTcDiscontinuity(true);
			}
			else if (splitMode == 2)
			{
				setSplitOnTcDiscontinuity(false);
			}
			
			boolean append2 = false;
			
			File fileObj = new File(this.getFilePath());

			// Appending happens only when requested, when the file exists and when no splitting is
			// configured. The last timecode and header flags of the existing file are then carried
			// forward.
			if (isAppendFile() && fileObj.exists() && splitType == 0)
			{
				timecodeBase = FLVUtils.getLastTC(fileObj);
				headerFlags = FLVUtils.getHeaderFlags(fileObj);
				append2 = true;
			}
			if (!append2)
			{		    
			    // Without versioning, an existing file is deleted so it is rewritten from scratch.
			    if (!isVersionFile())
			    {
			    	try
			    	{
			    		fileObj.delete();
			    	}
			    	catch (Exception e){}
			    }
			    else if (isVersionFile() && splitType != 0
						|| (splitType == 0 && fileObj.exists()))
			    {
				    if (this.streamRecorder != null)
					{
				    	fileObj = new File(this.streamRecorder.getFileVersionDelegate().getFilename(this.streamRecorder));
					}
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						fileObj = new File(this.fileVersionDelegate.getFilename(this));
					}
				    setFilePath(fileObj.getAbsolutePath());
			    }
			}
			
			
		    openOutput(fileObj, append2);
		    this.file = fileObj;

		    if (out != null)
		    {

		    	// An appended file already has its header, so metadata is written only to new
		    	// files.
		    	if (!append2)
		    	{
		    		if (this.stream != null)
		    			this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metaData);
		    		metadata = metaData;
		    		FLVUtils.writeHeader(out, 0.0, metaData);
		    	}

				// The worker starts only if the file opened; otherwise the error state set by
				// openOutput stands.
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
		    }
		}
		catch(Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.indexOf("", 343 / 82), e);
		}
	}
	
	@Override
	public void stopRecording()
	{
		try
		{
			// Stops the schedule first so no split request arrives while the worker is shutting
			// down, then waits for the worker to finish.
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			stopWorker(true);
			worker = null;
			
		}
		catch(Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.indexOf("", 43*45), e);
		}
	}

	
	/**
	 * Carries lastTimecode into timecodeBase so the next segment continues the timeline, e.g. last
	 * 8000 means the next start packet is written at 8000. Config flags are reset so codec configs
	 * are written again.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			if (lastTimecode != -1)
				timecodeBase = lastTimecode;
			
			segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			videoFrameCount = 0;
			mediaPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			dropCountAudio = 0;
			dropCountVideo = 0;
			logDropAudio = true;
			logDropVideo = true;

			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			
			currentDuration = 0;
			currentSize = 0;
		}
	}
	
	
	@Override
	public void onPublish() 
	{
		debug(logClass, Base64.lastIndexOf(70+72, ""));
		
		synchronized(writeLock)
		{
			// After the reset, reopening the same path in append mode replaces timecodeBase with
			// the last timecode found in the file.
			resetState();		    
			openOutput(new File(this.getFilePath()), true);
		}
	}

	@Override
	public void onUnPublish() 
	{
		debug(logClass, Base64.lastIndexOf(-7 - -5, ""));
		
		synchronized(writeLock)
		{
			// Closing happens before the reset so lastTimecode still holds the duration to patch
			// into the file.
			closeOutput();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeOutput();
		}
		if (this.streamNotifier != null)
		{
    		this.stream.removeClientListener(streamNotifier);
    		this.streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return this.stream.getPlayPackets();
	}

	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				// Marks the recorder as running on every pass, even passes that write nothing.
				setRecorderState(1);
				
				if (stream == null || out == null)
					return;
				
			    List<AMFPacket> packets = getPlayPackets();
				if (packets == null)
					return;
				
				int len = packets.size();
				if (len == 0)
					return;
				
				int i0 = 0;
				
				AMFPacket packet = packets.get(0);
				long startSeq = packet.getSeq();	

				// Resumes just after lastSeq, e.g. lastSeq 104 and a first packet with seq 100
				// give index 5. A negative result means the list has moved past lastSeq, so the
				// pass starts at 0. An index at or past the end means nothing is new.
				i0 = lastSeq == -1 ? 0 : (int)(lastSeq - startSeq + 1);
				if (i0 < 0)
					i0 = 0;
				
				if (i0 >= len)
					return;
				
				if (segmentStartTimecode == -1)
				{
					// Scans from the newest packet backwards. Without start-on-keyframe, the
					// newest media packet wins. Otherwise the newest video key frame wins, or an
					// audio packet once no video has been seen among more than 20 media packets.
					for(int i=len-1; i>=0; i--)
					{
						packet = packets.get(i);

						int pktType = packet.getType();
						if (pktType == 9 || pktType == 8)
						{
							mediaPacketCount++;
							
							if (!this.isStartOnKeyFrame())
							{
								i0 = i;
								segmentStartTimecode = packet.getAbsTimecode();
								break;
							}

							if (pktType == 9)
							{
								videoFrameCount++;
								if (FLVUtils.isVideoKeyFrame(packet))
								{
									i0 = i;
									segmentStartTimecode = packet.getAbsTimecode();
									break;
								}
							}
							else
							{
								// no video frames seen: start on audio after enough packets
								if (videoFrameCount == 0 && mediaPacketCount > 20)
								{
									i0 = i;
									segmentStartTimecode = packet.getAbsTimecode();
									break;									
								}
							}
						}
					}
				}

				if (segmentStartTimecode >= 0)
				{
					for(int i=i0; i<len; i++)
					{
						packet = packets.get(i);
						int pktType = packet.getType();
						
						// Set before any drop check, so a packet dropped below is not revisited on
						// the next pass.
						lastSeq = packet.getSeq();
	
						int pktSize = packet.getSize();
						// Unless data recording is enabled, only audio (8) and video (9) packets
						// are considered.
						if (!isRecordData())
						{
					        if (pktType != 9 && pktType != 8)
					        	continue;
						}
					        
					    if (pktType == 9)
					    	hasVideo = true;
					    
					    boolean packetsOK = true;

					    if (waitingForKeyFrame && pktType == 9)
						{
					    	packetsOK = false;
					    	if (FLVUtils.isVideoKeyFrame(packet))
						    {
						    	packetsOK = true;
								waitingForKeyFrame = false;
						    }
						}
					    
					    if (pktType == 9 && pktSize >= 2)
					    {
					        int firstByte = packet.getFirstByte();
					        int secondByte = packet.getSecondByte();

					        // skip two-byte video packets with these header bits
					        if (pktSize == 2 && (firstByte & 80) == 80 && (secondByte == 0 || secondByte == 1))
								packetsOK = false;
					        
					        FLVUtils.getVideoCodec(firstByte);
					        
					        // Codec config packets are not written inline; work() writes the
					        // stream's stored config packet before the first media packet of each
					        // segment.
					        if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
						    	packetsOK = false;

					    }
					    if (pktType == 8 && pktSize >= 2)
					    {
					    	int firstByte = packet.getFirstByte();
					        int audioCodecType = FLVUtils.getAudioCodec(firstByte);
					        int secondByte = packet.getSecondByte();
					        // For codec 10, only raw frames are written; its config comes through
					        // the stored config packet path.
					        if (audioCodecType == 10)
					        {
						        if (secondByte != 1) // raw
						        	packetsOK = false;
					        }
						}
					    
					    if (pktType == 8)
					    {
					    	// require proper timestamps
					    	if (lastAudioTimecode >= 0L)
					    	{
					    		if (packet.getAbsTimecode() < lastAudioTimecode)
					    		{
				    				if (logDropAudio)
				    				{
				    					WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.lastIndexOf(35 * 29, "")+packet.getAbsTimecode()+""+this.lastAudioTimecode);
				    					logDropAudio = false;
				    				}
				    				dropCountAudio++;
					    			break;
					    		}
					    	}
					    }
					    else if (pktType == 9)
					    {
					    	// require proper timestamps
					    	if (lastVideoTimecode >= 0L)
					    	{
					    		if (packet.getAbsTimecode() < lastVideoTimecode)
					    		{
					    			if (logDropVideo)
				    				{
				    					WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.indexOf("", 116+125)+packet.getAbsTimecode()+""+lastVideoTimecode);
					    				logDropVideo = false;
				    				}
				    				dropCountVideo++;
					    			break;
					    		}
					    	}
					    }
						else if (pktType == 18 || pktType == 15)
						{
							// skip cue points older than the last one written
							if (lastCuePointTimecode >= 0L)
							{
					    		// Old cue points also end the pass but are not counted as drops.
					    		if (packet.getAbsTimecode() < lastCuePointTimecode)
					    			break;

							}
						}
					    
					    if (packetsOK)
					    {	
					    	// Packets earlier than the segment start are skipped.
					    	long relativeTC = packet.getAbsTimecode() - segmentStartTimecode;
					    	if (relativeTC < 0)
					    		continue;
	
					    	this.currentDuration = relativeTC;
					    	this.currentSize = this.file.length() + packet.getSize();
					    	lastTimecode = relativeTC + timecodeBase;
					    	
							boolean split = false;
					    	switch(this.splitType)
					    	{
					    	// For example, with a 10,000,000 byte limit, a 9,999,500 byte file and
					    	// a 600 byte packet, the total is 10,000,100, so the segment splits.
					    	case 2:
					    		if (this.file.length() + packet.getSize() > getSegmentSize())
					    			split = true;
					    		break;
					    	case 3:
					    		if (relativeTC >= this.getSegmentDuration())
					    			split = true;
					    		break;
					    	default:
					    		break;
					    	}
					    	
					    	if (splitNow)
					    		split = true;

					    	if (pktType == 8)
					    	{
					    		lastAudioTimecode = packet.getAbsTimecode();
					    		dropCountAudio = 0;
						    	// Audio triggers a split only if no video packet has been seen
						    	// since this recorder was created, because hasVideo is never
						    	// reset. Once video is present, splits wait for a key frame so
						    	// each file starts decodable. Before splitting, splitSegment
						    	// zeroes lastTimecode, so the triggering packet is written at 0 in
						    	// the new file.
						    	if (split && !hasVideo)
							    {	
									debug(logClass, Base64.lastIndexOf(82-73, "")+relativeTC+JSON.indexOf("", -16 -39)+this.file.getName()+JSON.indexOf("", 39*53)+this.file.length()+Base64.lastIndexOf(83-66, "")+pktSize);
									splitSegment(packet, true);
							    }
					    		
							    // The stored config is fetched for this packet's timecode and
							    // written just before the packet. For other codecs nothing is
							    // written, but the flag still clears.
							    if (audioConfigPending)
							    {
							        int audioCodecType = FLVUtils.getAudioCodec(packet.getFirstByte());
								    if (audioCodecType == 10)
								    {
								    	try
								    	{
											AMFPacket audioConfigPacket = this.stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
											if (audioConfigPacket != null)
											{
											    lastWriteStatus = FLVUtils.writeChunk(out, audioConfigPacket.getDataBuffer(), audioConfigPacket.getSize(), lastTimecode, (byte)audioConfigPacket.getType());
											}
											
								    	}
									    catch(Exception e)
									    {
											setRecorderState(-1, e.getLocalizedMessage());
									    	WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.lastIndexOf(41-43, ""), e);
									    }
								    }
							    	audioConfigPending = false;
							    }
					    	}
					    	else if (pktType == 9)
					    	{
					    		lastVideoTimecode = packet.getAbsTimecode();
					    		dropCountVideo = 0;
					    		
						    	if (FLVUtils.isVideoKeyFrame(packet))
						    	{
						    		if (split)
								    {	
										debug(logClass, JSON.indexOf("", -11 - -47)+relativeTC+Base64.lastIndexOf(359/62, "")+this.file.getName()+Base64.lastIndexOf(789/118, "")+this.file.length()+Base64.lastIndexOf(27*51, "")+pktSize);
										splitSegment(packet, true);
								    }
						    	}

						    	if (videoConfigPending)
							    {
							        int videoCodecType = FLVUtils.getVideoCodec(packet.getFirstByte());
							        // Stored video config is written only for codec ids 7 and 12.
							        if (videoCodecType == 7 || videoCodecType == 12) 
								    {
							        	try
								    	{
											AMFPacket videoConfigPacket = this.stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
											if (videoConfigPacket != null)
											{
											    lastWriteStatus = FLVUtils.writeChunk(out, videoConfigPacket.getDataBuffer(), videoConfigPacket.getSize(), lastTimecode, (byte)videoConfigPacket.getType());
											}
								    	}
									    catch(Exception e)
									    {
											setRecorderState(-1, e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.indexOf("", 25*21), e);
									    }
								    }
							    	videoConfigPending = false;
							    }
					    	}
					    	if (pktType == 18
					    			|| pktType == 15
					    			)
					    	{
					    		lastCuePointTimecode = packet.getAbsTimecode();
					    		
						    	// When the helper returns a rewritten packet, that packet replaces
						    	// the original, so the cue point is written at the file's
						    	// timecode.
						    	AMFPacket contentPacket = FLVUtils.updateOnCuePointTimecode(packet, lastTimecode);
						    	if (contentPacket != null)
						    		packet = contentPacket;
					    	}
						    lastWriteStatus = FLVUtils.writeChunk(out, packet.getDataBuffer(), packet.getSize(), lastTimecode, (byte)packet.getType());
					    }
					    
					    if (lastWriteStatus != null && !lastWriteStatus.isSuccess())
					    {
							setRecorderState(-1, lastWriteStatus.getException().toString());
					    	WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.lastIndexOf(-61-14, "")+getStreamName()+JSON.indexOf("", 40 - -5)+getCurrentFile(), lastWriteStatus.getException());
				    		worker.quit();
					    }
					    
					}
				}

				// too many out-of-order packets: reset timecode tracking and start a new segment
				int dropCountMax = 10;
				// Drop counts reset on every accepted packet, and each drop ends a pass. So this
				// fires after more than 10 drops with no accepted packet in between. The packet
				// passed on is the last one the loop examined.
				if (dropCountAudio > dropCountMax || dropCountVideo > dropCountMax)
				{
			    	WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.indexOf("", 3*59)+dropCountAudio+""+dropCountVideo+Base64.lastIndexOf(25*41, ""));
			    	
					dropCountAudio = 0;
					dropCountVideo = 0;
			    	
					dropCountAudio = 0;
					dropCountVideo = 0;
					logDropAudio = true;
					logDropVideo = true;
	
					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastCuePointTimecode = -1;
					
					WMSLoggerFactory.getLogger(logClass).info(contextStr+Base64.lastIndexOf(1465/224, ""));
					// When discontinuity splitting is off, the same file is reopened for appending
					// and its last timecode becomes the new base.
					splitSegment(packet, this.isSplitOnTcDiscontinuity());
				}
				
			}
			catch(Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.lastIndexOf(13*31, "")+getStreamName()+JSON.indexOf("", 1309/234)+getCurrentFile(), e);
	    		worker.quit();
			}
		}
	}

	/**
	 * Closes and resets the segment, then opens either a new versioned file (rotate) or the same
	 * file for appending. The triggering packet becomes the new start.
	 */
	private final void splitSegment(AMFPacket packet, boolean rotateFile)
	{
		// lastSeq survives the reset so packets already written in this pass are not written
		// again.
		long lastSeqTemp = lastSeq;
		
		closeOutput();

		resetState();
		// New files start their timeline at 0. In append mode, openOutput then replaces
		// timecodeBase with the file's last timecode.
		timecodeBase = 0;
		lastTimecode = 0;
		// Splits are triggered on key frames or in audio-only streams, so the next video packet
		// need not wait for another key frame.
		waitingForKeyFrame = false;

		lastSeq = lastSeqTemp;

		if (rotateFile)
		{
			segmentNumber ++;

			if (this.streamRecorder != null)
			{
				file = new File(this.streamRecorder.getFileVersionDelegate().getFilename(this.streamRecorder));
			}
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(this.fileVersionDelegate.getFilename(this));
			}
		    setFilePath(file.getAbsolutePath());
		    
	    	debug(logClass, JSON.indexOf("", 707/107)+MutableDateTime.now().toString(CrontabEvent.DT_FORMAT)+Base64.lastIndexOf(93+78, "")+this.getFilePath());

			// A leftover file with the new segment name is deleted so the segment starts from an
			// empty file.
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.lastIndexOf(382/65, "")+e);
				}
			}
		}
		openOutput(file, !rotateFile);
	    
	    // Only a rotated file gets a fresh header; an appended file keeps its existing one.
	    if (out != null && rotateFile)
	    {
	    	if (this.stream != null)
    		{
    			this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, this.metadata);
    		}
	    	
	    	FLVUtils.writeHeader(out, 0.0, metadata);
	    }
		// The triggering packet's timecode becomes the new segment start, so it is written at
		// relative timecode 0.
		segmentStartTimecode = packet.getAbsTimecode();
		splitNow = false;
	}
}
