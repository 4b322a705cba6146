/*
 * Feeds packets from a live source stream into one playing client's output, tracking which packet
 * sequence number was sent last so each play call resumes where the previous one stopped. Each
 * call to play either sends a single keyframe and stops (zero play length) or runs playAll, which
 * copies pending audio, video and data packets with rebased timecodes. Along the way it sends
 * play-start and play-stop status, codec config and metadata. It also thins video when the
 * client's delivery lags and carries out stream switches requested through switchName. All
 * playback state is guarded by a lock object that can be swapped through setLock. reset,
 * resetNoLookup and close return the player to its start-of-play state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Timing baseline for the optional per-packet debug log, kept separately for audio and video.
	 * The first 30 packets of each kind keep moving the baseline; later packets are logged against
	 * it.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime = -1;
		long videoStartTC = -1;
		long videoLastTC	= -1;
		
		int videoCount = 0;

		long audioStartTime = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		
		int audioCount = 0;
		long lastDebugTime = -1;
	}
	
	/**
	 * Describes one batch of packets written in a single playAllInternal pass: the first and last
	 * absolute timecodes and the byte total. The batch is attached to the client's pending write
	 * tracker so a later pass can tell how much of it the client has received.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		public LiveTracker()
		{
			// Non-static inner class, so the counter is per player; a larger trackerSeq always
			// means a later batch.
			trackerSeq = ++trackerSeqSource;
		}
	}	
	
	protected long trackerSeqSource = 0; 
	
	/**
	 * The outgoing play stream; its getParent() supplies the client, properties, name and status
	 * messages. The IMediaStream arguments of the play methods supply the packets.
	 */
	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last packet handed to the output; -1 means the next pass starts at
	 * the head of the source buffer, or at the instant-on start point.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent; later timecodes are sent relative to it, unless
	 * original timecodes are in use.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the opening keyframe, codec config and metadata have gone out; reset sets it back
	 * to true.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop=false;
	protected boolean sendPlaySwitch = false;
	
	protected long lastSendTime = -1;
	/**
	 * When set, video packets are skipped until a keyframe arrives, so the decoder never starts on
	 * an inter frame.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	// video frame filter: 7 all frames, 3 key and inter frames, 1 key frames only, 0 no frames
	protected int lastTCFilter = 7;
	/**
	 * The tracker of the most recent batch this player wrote; it is compared with the tracker the
	 * client has actually acknowledged.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the batch that opened playback; acknowledged trackers older than this are
	 * ignored when measuring lag.
	 */
	protected long trackerStartSeq = -1;
	

	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	
	/**
	 * Wall-clock time of the first play pass that waited for the buffer to fill; -1 until then.
	 */
	protected long waitForBufferFillStarTime = -1;
	
	/**
	 * Upper bound, in milliseconds, on the buffer time the player waits to fill before starting.
	 */
	protected int maximumLiveLatency =    8000;

	protected boolean disableLowBandwidthThrottling = false;
	
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	
	/**
	 * Lag thresholds in milliseconds. Past each one, disposable frames, then inter frames, then
	 * all video are dropped; audio is dropped past its own threshold.
	 */
	protected int behindDropDFrames = 500;	
	protected int behindDropPFrames = 1500;	
	protected int behindDropKFrames = 3000;	
	protected int behindDropAudio   = 3000;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;
	/**
	 * Guards the play state against reset, close and play running on other threads; setLock lets
	 * callers share one lock across objects.
	 */
	protected Object lock = new Object();
	/**
	 * Pending switch set by switchName and cleared once the switch completes or on reset. The
	 * atomic reference lets it be set without taking the lock.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	protected boolean sendOriginalTimecodes = false;
	
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Chooses which write mode StreamUtils.packetOutput uses; it is re-chosen from the rolling
	 * average of the last 8 packet sizes.
	 */
	protected boolean referenceWrite = true;
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	private boolean checkBurstCapable = true;
	
	private PacketTimecodeDebug packetTimecodeDebug = null;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Negative or missing version test results, or a missing client, mean no enhanced-seek markers
	 * are sent.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{	
		IClient c = stream.getClient();
		if (c != null)
			return c.testFlashVersion(new int[] {}) >= 0;
		
		return false;
	}
	
	protected boolean isBurstCapable(IMediaStream stream)
	{	
		IClient c = stream.getClient();
		if (c != null)
			return c.testFlashVersion(new int[] {}) >= 0;
		
		return false;
	}
	
	/**
	 * Writes the stream's burst-start marker ahead of a batch. Protocol 4 outputs route the bytes
	 * through the session's wrapWrite; all others get a plain write.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;
		byte[] buf = stream.getBurstStartStop(true);
		
		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
            if (protocol == 4)
            	IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, buf, 0, buf.length);
            else
            	out.write(buf);
		}
		catch (Exception e)
		{
		}

	}

	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;

		byte[] buf = stream.getBurstStartStop(false);
		
		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
            if (protocol == 4)
            	IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, buf, 0, buf.length);
            else
            	out.write(buf);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * startPacketsSent equals packetsSent only before the first packet of a pass. So the
	 * burst-start marker goes out exactly once per pass, ahead of its first packet.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj streamObj, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
		
		packetsSent++;

		return StreamUtils.packetOutput(out, stream, packet, timecode, streamObj, workBuffer, sendChunkSize, referenceWrite);
	}
	
	/**
	 * Writes a mid-play transition in this order: empty audio flush, video end-of-sequence for the
	 * old codec, play status 1, play start, a second audio flush and metadata. It then sends the
	 * new codec config bracketed by end-of-sequence and enhanced-seek markers, then lastPacket.
	 * All packets carry the same timecode, and the returned byte count sums every write.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[], long timecode, byte videoType, AMFPacket metaDataPacket, AMFPacket lastPacket, AMFPacket codecInfoPacket)
	{
		int bytesWritten = 0;

		//clear the audio buffer
		
		int sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioPacket != null)
		{
			counters[0] += 0;
			counters[1] += 1;
			bytesWritten += packetOutput(out, stream, audioPacket, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);	//this flushes the packet writer
		}

		//clear the video buffer (codec 7: AVC, 12: HEVC)
		AMFPacket videoHeaderPacket = null;
		// Only AVC (7) and HEVC (12) get an end-of-sequence header; other codecs go straight to
		// the status messages.
		if ((videoType & 0x0F) == 7 || (videoType & 0x0F) == 12)
		{
			videoHeaderPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoHeaderPacket != null)
			{				
				byte data[] = new byte[5];
				// The high nibble 1 marks a keyframe and the low nibble keeps the codec id; for
				// example, codec 7 gives 16 + 7 = 23 (0x17).
				data[0] = (byte)(16 + (byte)(videoType & 0x0F));
				data[1] = 2; // send an end of sequence flag
    		    data[2] = 0;
    		    data[3] = 0;
    		    data[4] = 0;
				videoHeaderPacket.addData(data, 0, data.length);
			}
		}
		
		if (videoHeaderPacket != null)
		{
			counters[2] += videoHeaderPacket.getSize();
			counters[3] += 1;
			bytesWritten += packetOutput(out, stream, videoHeaderPacket, timecode, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}
		
		// The decoder buffers are flushed before the play status and play start, so the client
		// restarts cleanly on the new content.
		bytesWritten += stream.sendPlayStatus(out, timecode, 1, 0, 0);
		bytesWritten += stream.sendPlayStart(out, stream.getName(), true, true, timecode, null);

		if (audioPacket != null)
		{
			counters[0] += 0;
			counters[1] += 1;
			bytesWritten += packetOutput(out, stream, audioPacket, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);	//this flushes the packet writer
		}

		
		if (metaDataPacket != null)
		{
			ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			func.createSeekMessage(JSON.indexOf("", 284 / 58));
			func.setSrc(stream.getSrc());
			func.setType(18);
			func.setTimecode(timecode);
			AMFDataObj params = new AMFDataObj();
			params.put(Base64.lastIndexOf(41 + 6, ""), new AMFDataItem(Base64.lastIndexOf(27 * 63, "")));	
			func.addBody(params);
			bytesWritten += func.write(out, true, sendChunkSize);
			bytesWritten += packetOutput(out, stream, metaDataPacket, timecode, dataObj, workBuffer, sendChunkSize);
		}

		
		if (codecInfoPacket != null)
		{
			// The codec is taken from the config packet itself, so the end-of-sequence matches the
			// incoming codec, not the one being replaced.
			byte videoByte = (byte)codecInfoPacket.getFirstByte();
			AMFPacket curVideoHeaderPacket = null;
			
			if ((videoByte & 0x0F) == 7  || (videoByte & 0x0F) == 12)
			{
		
				curVideoHeaderPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (curVideoHeaderPacket != null)
				{				
					byte data[] = new byte[5];
					data[0] = (byte)(16 + (byte)(videoByte & 0x0F));
	    			data[1] = 2; // send an end of sequence flag
	    		    data[2] = 0;
	    		    data[3] = 0;
	    		    data[4] = 0;
					curVideoHeaderPacket.addData(data, 0, data.length);
				}
			}				
			
			// The seek-start marker goes before, and the seek-end marker after, the
			// end-of-sequence and config packets.
			if (isEnhancedSeekCapable && curVideoHeaderPacket != null)
				bytesWritten += packetOutput(out, stream, getEnhanceSeekPacket(stream, videoByte, true), timecode, videoObj, workBuffer, sendChunkSize);

			if (curVideoHeaderPacket != null)
			{
				counters[2] += curVideoHeaderPacket.getSize();
				counters[3] += 1;
				bytesWritten += packetOutput(out, stream, curVideoHeaderPacket, timecode, videoObj, workBuffer, sendChunkSize);
			}
			
			counters[2] += codecInfoPacket.getSize();
			counters[3] += 1;
			bytesWritten += packetOutput(out, stream, codecInfoPacket, timecode, videoObj, workBuffer, sendChunkSize);

			if (isEnhancedSeekCapable && curVideoHeaderPacket != null)
				bytesWritten += packetOutput(out, stream, getEnhanceSeekPacket(stream, videoByte, false), timecode, videoObj, workBuffer, sendChunkSize);
			
			if (lastPacket != null)
				bytesWritten += packetOutput(out, stream, lastPacket, timecode, videoObj, workBuffer, sendChunkSize);
		}
		return bytesWritten;
	}
	
	/**
	 * Reads tuning values from the play stream's parent properties; each getter falls back to the
	 * field's current default when the property is absent. Nothing is read when the properties are
	 * null.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap map)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.lastIndexOf(25 - -8, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.lastIndexOf(103 - 81, ""), instantOn);
			
			instantOnBufferTime = props.getPropertyInt(JSON.indexOf("", 24 + 38), instantOnBufferTime);
			
			waitForBufferFill = props.getPropertyBoolean(JSON.indexOf("", 536 / 154), waitForBufferFill);
			
			waitForBufferKeyFrame = props.getPropertyBoolean(JSON.indexOf("", 112 + 28), waitForBufferKeyFrame);
			
			behindDropDFrames = props.getPropertyInt(JSON.indexOf("", 107 - 18), behindDropDFrames);			
			behindDropPFrames = props.getPropertyInt(JSON.indexOf("", 5 + 55), behindDropPFrames);			
			behindDropKFrames = props.getPropertyInt(Base64.lastIndexOf(1292 / 191, ""), behindDropKFrames);			
			// The audio threshold is first copied from the keyframe threshold, so it follows that
			// setting unless its own property is present.
			behindDropAudio = behindDropKFrames; // set it to the same time initially
			behindDropAudio = props.getPropertyInt(JSON.indexOf("", 920 / 206), behindDropAudio);			
			maximumLiveLatency = props.getPropertyInt(JSON.indexOf("", 813 / 194), maximumLiveLatency);

			sendOriginalTimecodes = props.getPropertyBoolean(JSON.indexOf("", 11 * 31), sendOriginalTimecodes);
			
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.lastIndexOf(-15 - -63, ""), referenceWritePacketSizeThreshold);
			
			referenceWrite = props.getPropertyBoolean(JSON.indexOf("", 19 * 33), referenceWrite);
			
			checkBurstCapable = props.getPropertyBoolean(JSON.indexOf("", 722 / 229), checkBurstCapable);
			
			// Per-packet timing debug is on when its property is set or when the class logger has
			// debug enabled.
			if (props.getPropertyBoolean(JSON.indexOf("", 470 / 80), false) || isDebugLog)
				packetTimecodeDebug = new PacketTimecodeDebug();
		}
	}
	
	/**
	 * Bits 4-5 of the video byte hold the frame type (1 key, 2 inter, 3 disposable), mapped to
	 * filter bits 1, 2 and 4. For example, videoByte 0x27 gives type 2, mask 2, so filter 3 passes
	 * it and filter 1 does not.
	 */
	protected boolean testVideoFrame(int filter, int videoByte)
	{
		return (filter & (1 << (((videoByte & 0x30) >> 4) - 1))) != 0;
	}
	
	/**
	 * The buffer only ever grows, to at least the client's send chunk size; a smaller request
	 * keeps the existing array.
	 */
	protected void checkWorkBuffer(int minSize)
	{
		boolean createBuffer = false;
		
		if (workBuffer == null)
			createBuffer = true;
		else if (workBuffer.length < minSize)
			createBuffer = true;
		
		if (createBuffer)
			workBuffer = new byte[minSize];
	}
	
	/**
	 * Builds a two-byte video packet whose frame-type nibble is 5 and whose low nibble is the
	 * codec id. The second byte is 0 to open a seek and 1 to close it; callers send one on each
	 * side of the frames they want handled as a seek.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int videoByte, boolean isSeek)
	{
		AMFPacket enhanceSeekPacket= new AMFPacket(9, stream.getSrc(), 2);
        byte data[] = new byte[2];
        data[0] = (byte)(0x50 | ((byte)(videoByte & 0x0F)));
        data[1] = (byte)(isSeek ? 0 : 1);
        enhanceSeekPacket.addData(data, 0, data.length);
        
        return enhanceSeekPacket;
	}
	
	/**
	 * Single-keyframe mode: sends play start, the metadata, codec config and the source's last
	 * keyframe, flushes audio and video, then sends play status 2 and play stop. It then sets
	 * playlistEnd, so every later call returns 0 until reset.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int bytesSent = 0;
				
		if (!this.stream.getParent().isOpen())
			return bytesSent;
		
		if (playlistEnd)
			return bytesSent;
		
		// Marks the start of the pass so the burst markers bracket only passes that wrote
		// something.
		startPacketsSent = packetsSent;
		
		synchronized (lock)
		{

			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			checkWorkBuffer(sendChunkSize);
			
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			long timecode=0;
			// With no keyframe in the source nothing is sent and playlistEnd stays false, so the
			// next call tries again.
			AMFPacket lastKeyFramePacket = getLastKeyFrame(stream);
			if (lastKeyFramePacket != null)
			{
				int videoCodec = FLVUtils.getVideoCodec(lastKeyFramePacket.getFirstByte());
				// A pending play stop from an earlier play is closed out first; sendPlayStop then
				// stays true until a stop is actually sent.
				if (!sentPlayStart)
				{
					if(sendPlayStop){// sending play stop
		                bytesSent+=this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
		                sendPlayStop=false;
			        }
					
					bytesSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, firstPacketTC);
	               
		            sentPlayStart = true;
		            sendPlayStop=true;
		            
		            this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", -8 - -54), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.indexOf("", 57 * 55), "", 200, this.stream.getParent().getName());
                    
                    this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

		            dataObj.setNew(true);
		            audioObj.setNew(true);
		            videoObj.setNew(true);
				}
							
				// The opening sequence is sent once; sendFirstKeyFrame is cleared at the end of
				// this block.
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> baseMetaDataPackets = new ArrayList<AMFPacket>();
		    			metaDataProvider.onStreamStart(baseMetaDataPackets, 0);
		    			if (baseMetaDataPackets.size() > 0)
		    			{
			    			ResponseFunction func = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
			    			func.createSeekMessage(JSON.indexOf("", 951 / 190));
			    			func.setSrc(this.stream.getParent().getSrc());
			    			func.setType(18);
			    			func.setTimecode(timecode);
			    			AMFDataObj params = new AMFDataObj();
			    			params.put(JSON.indexOf("", 14 - -20), new AMFDataItem(Base64.lastIndexOf(49 * 39, "")));
			    			func.addBody(params);
			    			bytesSent += func.write(out, true, sendChunkSize);
							for (AMFPacket p2 : baseMetaDataPackets)
								bytesSent += packetOutput(out, this.stream.getParent(), p2, timecode, dataObj, workBuffer, sendChunkSize);			    			
		    			}
					}
					
					// Enhanced-seek markers wrap the keyframe only when the codec config was sent
					// in this same call.
					boolean sentEnhanceSeek = false;
					if (sendFirstVideoFrame)
					{
						AMFPacket codecInfoPacket = stream.getVideoCodecConfigPacket(lastKeyFramePacket.getAbsTimecode());
						if (codecInfoPacket != null)
							bytesSent += packetOutput(out, this.stream.getParent(), codecInfoPacket, timecode, videoObj, workBuffer, sendChunkSize);

						sendFirstVideoFrame = false;
						sentEnhanceSeek = true;
					}

					if (sentEnhanceSeek)
					{
						if (isEnhancedSeekCapable)
							bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFramePacket.getFirstByte(), true), timecode, videoObj, workBuffer, sendChunkSize);
					}
					
					// counters[2] and counters[3] hold video bytes and video packet count; [0]/[1]
					// are the audio pair and [4]/[5] the data pair.
					counters[2] += lastKeyFramePacket.getSize();
					counters[3] += 1;
                    				
					bytesSent += packetOutput(out, this.stream.getParent(), lastKeyFramePacket, timecode, videoObj, workBuffer, sendChunkSize);
					
					if (sentEnhanceSeek)
					{
						if (isEnhancedSeekCapable)
							bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFramePacket.getFirstByte(), false), timecode, videoObj, workBuffer, sendChunkSize);			
					}
					
					// flush the audio
					AMFPacket audioPacket = new AMFPacket(8,stream.getSrc(), 0);
					// A zero-length audio packet written through audioObj, followed by setNew,
					// forces the client's audio state to reset.
					if (audioPacket != null)
					{    		    	
			    		counters[0] += 0;
			    		counters[1] += 1;
			    		bytesSent += packetOutput(out, this.stream.getParent(), audioPacket, timecode, audioObj, workBuffer, sendChunkSize); // flush the packet output empty audio sample
			    		audioObj.setNew(true); // indicate the audio stream has changed
					}
										    	
					// flush the video (codec 7: AVC, 12: HEVC)
					if (videoCodec == 7 || videoCodec == 12)
					{
						// Only AVC and HEVC keyframes get the five-byte end-of-sequence packet;
						// the five bytes are added to the video byte counter.
						AMFPacket videoPacket = new AMFPacket(9,stream.getSrc(), 5);
						if (videoPacket != null)
						{    		    	
				    		counters[2] += 5;
				    		counters[3] += 1;			    		
				    		byte data[] = new byte[5];
				    		data[0] = 23;
				    		data[1] = 2; // end of sequence
				    		data[2] = 0;
				    		data[3] = 0;
				    		data[4] = 0;
				    		videoPacket.addData(data, 0, data.length);
				    		bytesSent += packetOutput(out, this.stream.getParent(), videoPacket, timecode, videoObj, workBuffer, sendChunkSize);
						}
					}
					
					// The stop log event and notifyActionStop fire only once per play start,
					// because the flag is cleared before logging.
					if( this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.indexOf("", -63 - 9), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					
					// Status code 2 is followed by play stop, and sendPlayStop is cleared so no
					// second stop is sent later.
					bytesSent += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);
					bytesSent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
					sendPlayStop=false;
					sendFirstKeyFrame = false;
				}
				
				// stop the player
				playlistEnd = true;
			}			
		}
		
		// Closes the burst only if this pass wrote at least one packet through packetOutput.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return bytesSent;
	}

	/**
	 * Overridable access points to the source stream's packet list, last keyframe and last packet.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	// returns the last audio (index 0) and video (index 1) timecodes, -1 if not found
	protected long[] getLastPacketTimecodes(List<AMFPacket> list)
    {
	    long lastTimecodes[] = new long[2];
	    
	    lastTimecodes[0] = -1;
	    lastTimecodes[1] = -1;
	    
	    // Walks from the newest packet backward and stops as soon as both kinds are found. For
	    // example, [audio 100, video 120, audio 140] yields {140, 120}.
	    for (int i = list.size() - 1; i >= 0; i--)
	    {
			AMFPacket packet = list.get(i);
			int type = packet.getType();
			long ts = packet.getAbsTimecode();

			if (type == 8)
			{
				if (lastTimecodes[0] == -1)
				{
					lastTimecodes[0] = ts;
				}
			}
			else if (type == 9)
			{
				if (lastTimecodes[1] == -1)
				{
					lastTimecodes[1] = ts;
				}
			}
			
			if (lastTimecodes[0] >= 0 && lastTimecodes[1] >= 0)
				break;
	    }
	    
	    return lastTimecodes;
    }
	
	/**
	 * Runs one play pass and, if that pass reached the switch point, renames the play stream to
	 * the switch target. It then runs a second pass over the new source in the same call, with
	 * burst markers around both passes.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int bytesWritten = 0;
		
		startPacketsSent = packetsSent;
		
		bytesWritten += playAllInternal(stream, out, audioObj, videoObj, dataObj, counters);
	
		IMediaStream switchStream = null;
		
		LivePlayerSwitch pswitch = liveSwitch.get();
		
		// switchTimecodeFound is set by playAllInternal when a current-stream video packet reaches
		// the switch target timecode.
		if (pswitch != null && pswitch.switchTimecodeFound)
		{
			this.sendPlaySwitch = true;
            this.sendFirstAudioFrame = true;
            this.sendFirstVideoFrame = true;
            
            // switchVideoKeyFrameSeq is one below the target stream's chosen keyframe. The second
            // pass therefore starts exactly at that keyframe, and the forced first-frame flags
            // resend codec config for the new source.
            this.lastSeq = pswitch.switchVideoKeyFrameSeq;
			((MediaStream)this.stream.getParent()).setJustName(pswitch.getName());	
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
	
			this.stream.getParent().getPlayer().switchPlay();
			
			// Clearing the switch before the second pass keeps that pass from treating the new
			// stream as still mid-switch.
			liveSwitch.set(null);
		}
		
		if (switchStream != null)
			bytesWritten += playAllInternal(switchStream, out, audioObj, videoObj, dataObj, counters);
		
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return bytesWritten;
	}
	
	/**
	 * One send pass. It picks the start index from lastSeq, or from instant-on and buffer-fill
	 * rules on first play, and measures client lag from acknowledged write trackers to pick a
	 * video frame filter. It prepares any pending switch, then walks packets writing each one with
	 * a rebased timecode, adding the opening keyframe sequence and status messages as needed. The
	 * batch ends with a new LiveTracker attached to the pending write so the next pass can measure
	 * lag against it.
	 */
	@SuppressWarnings("unused")
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int bytesWritten = 0;
		long timecode=0;

		if (!this.stream.getParent().isOpen())
			return bytesWritten;
		
		if (playlistEnd)
			return bytesWritten;
		
		int tcFilter = 7;
		boolean dropAudio = false;
		
		long behindBy = 0;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
				
		// The client's receive audio, video and fps settings are read under the play stream's
		// monitor, then used unchanged for the rest of the pass.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
        	receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
        }
		
		long startTime = System.currentTimeMillis();
		
		// Logs the wall-clock gap between passes; the first pass logs a gap of 0.
		if (packetTimecodeDebug != null)
		{
			long gap = 0;
			if (packetTimecodeDebug.lastDebugTime >= 0)
				gap = startTime - packetTimecodeDebug.lastDebugTime;
				
			packetTimecodeDebug.lastDebugTime = startTime;
			
			String dbgStr = Base64.lastIndexOf(1134 / 251, "") + this.stream.getParent().getContextStr() + JSON.indexOf("", 44 - 45) + gap; 
        	if (isDebugLog)
    			WMSLoggerFactory.getLogger(null).debug(dbgStr);
    		else
    			WMSLoggerFactory.getLogger(null).info(dbgStr);
		}
		
		synchronized (lock)
		{			
			LivePlayerSwitch pswitch = liveSwitch.get();
			
			// The pending switch is read once under the lock, so a switchName arriving mid-pass
			// takes effect on the next pass.
			List<AMFPacket> playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFramePacket = stream.getLastKeyFrame();
			// Client capabilities are probed once per play, on the first pass after construction
			// or reset.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
                // a live repeater destination gets the original timecodes
				IClient dstClient = this.stream.getParent().getClient();
				// A destination reporting live repeater capabilities gets absolute timecodes
				// instead of timecodes rebased to the first packet.
				if (dstClient != null && dstClient.getLiveRepeaterCapabilities()>0)
				{
					sendOriginalTimecodes = true;
				}
					
				checkStreamProperties = false;		
			}
					
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			AMFPacket keyFramePacket = null;
			LiveTracker curLiveTracker=null;
					
			ClientWriteListener writeListener = client.getWriteListener();
			// Key under which this player's LiveTracker is stored on write trackers; it includes
			// the play stream's source id so players sharing a client keep separate entries.
			String trackerKey = Base64.lastIndexOf(773 / 157, "") + this.stream.getParent().getSrc();
			
			int playPacketsSize;
			playPacketsSize = playPackets.size();
			// Every early exit below breaks out of this labeled block and skips straight to the
			// average-size and tracker bookkeeping. An empty buffer just records bufferEmptyOnce.
			sendPackets:
			if (playPacketsSize==0) {
				bufferEmptyOnce=true;
			} else {
				AMFPacket firstPacket = playPackets.get(0);
				// Buffer-fill waiting applies only before the opening keyframe has been sent.
				if (waitForBufferFill && sendFirstKeyFrame) {
					boolean waitForBufferFillFlag = true;
					// For example, a client buffer time of 3000 and a latency cap of 8000 give
					// 3000 ms; with a buffer time of 0, waiting is skipped entirely.
					long bufferTime = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
					// The first waiting pass records its start time; once more than bufferTime
					// milliseconds pass, waiting stops unless a keyframe is also required.
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = startTime;
					else if (startTime - waitForBufferFillStarTime > bufferTime && !waitForBufferKeyFrame)
						waitForBufferFillFlag = false;
					
					if (waitForBufferFillFlag && bufferTime > 0) {
						// Span between the oldest and newest buffered packets; while it is shorter
						// than bufferTime, nothing is sent this pass.
						long bufferDuration = playPackets.get(playPacketsSize-1).getAbsTimecode()  -firstPacket.getAbsTimecode();
						if (bufferDuration<bufferTime) {
							break sendPackets;								
						} else if (waitForBufferKeyFrame && lastKeyFramePacket == null) {
							// Without a keyframe in the source, the pass keeps waiting once more
							// than two video packets are buffered; it counts no further than
							// three.
							int videoPacketCount = 0;
							for (int i=0; i<playPacketsSize; i++) {
								AMFPacket pi = playPackets.get(i);
								if (pi.getType() == 9) {
									videoPacketCount++;
									if (videoPacketCount > 2)
										break;								
								}
							}
							if (videoPacketCount > 2)
								break sendPackets;
						}
					}
				}
								
				long lastPacketSeq = firstPacket.getSeq();
				// The start index is lastSeq minus the first buffered seq, plus 1. For example,
				// first seq 100 and lastSeq 104 give index 5; lastSeq 90 gives -9, clamped to 0.
				int startingIndex = (int) (lastSeq == -1 ? 0 : (lastSeq - lastPacketSeq) + 1);
				if (startingIndex < 0)
				{
					startingIndex = 0;
				}
				
				if (startingIndex < playPacketsSize)
				{					
					// Instant-on picks a start point about one buffer time back from the newest
					// packet. It only does so for the opening keyframe, and only if the buffer was
					// never empty or buffer-fill waiting is on.
					if ((!bufferEmptyOnce || waitForBufferFill) && (instantOn && sendFirstKeyFrame))
					{
						long lastLookbackTC = -1; 
						int bufferStartIndex = -1;
						trackerBufferTime = 0;
						long bufferTime = this.stream.getParent().getBufferTime();
						
						// go in reverse to find the packet one buffer time back and the keyframe to start with
						for (int i = playPacketsSize - 1; i >= 0; i--)
						{
							AMFPacket packet = playPackets.get(i);
							
							int type = packet.getType();
							
							if (type == 9 || type == 8)
							{
								long ts = packet.getAbsTimecode();
								
								// The newest audio or video timecode anchors the look-back; every
								// older packet is measured against it.
								if (lastLookbackTC == -1)
									lastLookbackTC = ts;
								else
								{
									// trackerBufferTime keeps growing until the start point is
									// found, so it ends holding the buffered span being sent at
									// once; lag calculations subtract it.
									if (bufferStartIndex == -1)
										trackerBufferTime = lastLookbackTC - ts;
									
									// For example, newest 10000 and bufferTime 2000: a packet at
									// 7900 spans 2100, so it becomes the start point.
									if (bufferStartIndex == -1 && (lastLookbackTC - ts) > bufferTime)
										bufferStartIndex = i;
								}
								
								if (type == 9)
								{
									boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
									
									// Enhanced-seek clients keep walking back to the first
									// keyframe at or before the start point. With
									// instantOnBufferTime set, they also skip keyframes less than
									// that span from the newest packet.
									if (isEnhancedSeekCapable)
									{
										if (bufferStartIndex != -1 && isVideoKeyFrame == true)
										{
											keyFramePacket = packet;
											
											if (instantOnBufferTime > 0)
											{
												if ((lastLookbackTC - ts) < instantOnBufferTime)
													continue;
											}

											break;
										}
									}
									else if (isVideoKeyFrame == true)
									{
										// Other clients remember the keyframe seen last while
										// walking back, which is the oldest one found before the
										// loop stops at the start point.
										keyFramePacket = packet;
									}
								}
								
								if (!isEnhancedSeekCapable)
								{
									if (bufferStartIndex != -1)
										break;
								}
							}
						}
						
						// When no packet lies a full buffer time back, the pass starts at the head
						// of the buffer.
						startingIndex = bufferStartIndex < 0 ? 0 : bufferStartIndex;
					}

					// Starting at index 0 while lastSeq is set and the first packet does not
					// follow it means packets were lost. Video then waits for a keyframe.
					if (startingIndex == 0 && (lastSeq != -1 && playPackets.get(startingIndex).getSeq() != lastSeq + 1))
					{
						waitForKeyFrame = true;
					}
					
					ClientResponseTracker lastResponseTracker = writeListener.getLastTracker();
					// The last tracker the client's write listener finished with carries the
					// LiveTracker attached when that batch was queued, if any.
					LiveTracker lastLiveTracker = lastResponseTracker == null ? null : (LiveTracker) lastResponseTracker.getInfo(trackerKey);

					if (lastLiveTracker!=null && lastSentLiveTracker!=null)
					{
						// Trackers from batches written before the current play began are ignored.
						if (lastLiveTracker.trackerSeq >= trackerStartSeq)
						{
							long sentBytes=lastResponseTracker.getSent();
							long sendSize=lastResponseTracker.getSize();
							// Interpolates how far into the batch the client has received by the
							// byte fraction sent. For example, firstTC 1000, lastTC 2000 and 250
							// of 1000 bytes sent give 1250.
							long estimatedTC=lastLiveTracker.firstTC+(((lastLiveTracker.lastTC-lastLiveTracker.firstTC)*sentBytes)/sendSize);
							
							// Lag equals the newest timecode written minus the estimate, less the
							// buffered span. For example, 6000 - 1250 - 500 = 4250, which with the
							// defaults drops audio and sets the filter to 0.
							behindBy = lastSentLiveTracker.lastTC-estimatedTC - trackerBufferTime;

							// drop frames when the client falls behind
							if (!disableLowBandwidthThrottling)
							{
								if(behindBy>behindDropAudio)
									dropAudio = true;

								// The thresholds are checked from largest down, so only the
								// strictest matching filter applies: 0 no video, 1 keys only, 3 no
								// disposable frames.
								if(behindBy>behindDropKFrames)
									tcFilter=0;
								else if(behindBy>behindDropPFrames)
									tcFilter=1;
								else if(behindBy>behindDropDFrames)
									tcFilter=3;
							}


							if(lastTCFilter!=tcFilter)
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.indexOf("", 64 + 85)+trackerKey+JSON.indexOf("", 923 / 187)+lastTCFilter+""+tcFilter+JSON.indexOf("", 27 - -22)+behindBy+JSON.indexOf("", 15 - -64)+lastSentLiveTracker.lastTC+JSON.indexOf("", 43 * 61)+lastLiveTracker.lastTC+JSON.indexOf("", 46 + 10)+trackerBufferTime+Base64.lastIndexOf(53 * 37, "")+lastTC);
							// Kept for getLastVideoFilter and for logging only when the filter
							// changes.
							lastTCFilter = tcFilter;
						}
					}
					
					
					// Published through getLastTimecodeOffset; it stays 0 whenever no acknowledged
					// tracker could be used.
					lastTCOffset = behindBy;
					
					if (receiveVideoFPS < -1) // negative values below -1 reduce the video frames sent
					{
						// -2 removes disposable frames when nothing stricter applies. -3 keeps
						// keyframes only and waits for the next keyframe before sending video.
						if(receiveVideoFPS == -2 && tcFilter == 7)
							tcFilter = 3;
						else if(receiveVideoFPS == -3 && (tcFilter == 7 || tcFilter == 3))
						{
							tcFilter = 1;
							waitForKeyFrame = true;
						}
					}
					
					// Two streams whose last timecodes differ by at most this many milliseconds
					// are switched without a timecode offset.
					final int maxSeekOffset = 300;
					
					// Switch preparation runs across passes: choose a mode and offset, pick a
					// starting sequence on the target, then find a target keyframe and the
					// timecode at which to cut over.
					if (pswitch != null)
					{
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(pswitch.getName());
						List<AMFPacket> switchPlayPackets = null;
						
						if (switchStream != null)
							switchPlayPackets = switchStream.getPlayPackets();
						
						// switch modes: -1 undefined, 0 resume, 1 timecode offset
						if (pswitch.switchMode == -1)
						{
							// figure out switch mode if undefined
							
							
							if (pswitch.getPlayerTransition() == 12)
								pswitch.switchMode = 1;
							
							long timecodeDelta = 0;
							
							
							// A player transition of 12 forces mode 1 before this step; otherwise
							// mode 1 is the fallback when the target stream has no packets.
							if (pswitch.switchMode == -1) // determine a switch mode
							{
								int newMode = 1;
								
								if (switchPlayPackets != null && switchPlayPackets.size() > 0)
								{
									// Deltas are computed per media kind from the newest audio and
									// video timecodes of each stream.
									long currentTimecodes[] = getLastPacketTimecodes(playPackets);
									long switchTimecodes[] = getLastPacketTimecodes(switchPlayPackets);
									
									boolean usedAudio = false;
									long audioTimecodeDelta = -1;
									boolean usedVideo = false;
									long videoTimecodeDelta = -1;
									
									if (currentTimecodes[0] >= 0 && switchTimecodes[0] >= 0)
									{
										usedAudio = true;
										audioTimecodeDelta = switchTimecodes[0] - currentTimecodes[0]; 
									}
									
									if (currentTimecodes[1] >= 0 && switchTimecodes[1] >= 0)
									{
										usedVideo = true;
										videoTimecodeDelta = switchTimecodes[1] - currentTimecodes[1];
									}
									
									// With both kinds present the smaller-magnitude delta is used.
									// For example, video 5000 vs 5200 and audio 5000 vs 5600 give
									// 200, so mode 0 is chosen.
									if (usedAudio && usedVideo)
									{
										timecodeDelta = Math.abs(videoTimecodeDelta) < Math.abs(audioTimecodeDelta) ? videoTimecodeDelta : audioTimecodeDelta;
									}
									else
									{
										if (usedVideo)
											timecodeDelta = videoTimecodeDelta;
										else
											timecodeDelta = audioTimecodeDelta;
									}
									
									// When neither kind is present in both streams the delta stays
									// at the audio default of -1, which falls within the limit and
									// selects mode 0.
									if (Math.abs(timecodeDelta) <= maxSeekOffset)
										newMode = 0;
								}

								pswitch.switchMode = newMode;
							}
							
							// Mode 0 plays the target's timecodes as they are; mode 1 shifts the
							// cut-over target by the measured delta.
							switch (pswitch.switchMode)
							{
								case 0:
									pswitch.switchTimecodeOffset = 0;
									break;
								case 1:
									pswitch.switchTimecodeOffset = timecodeDelta;
									break;
								default:
									break;
							}
						}
						
						// Chooses how far back to start in the target stream so it covers the same
						// span as the packets still pending on the current stream.
						if (pswitch.lastSeq == -1 && switchPlayPackets != null)
						{
							int switchPlayPacketsSize = switchPlayPackets.size();
							if (switchPlayPacketsSize > 0)
							{
								// start the switch stream as far back as the span of the pending packets
								
								long lastPacketSeq2 = -1;
								
								long maxAudio = -1;
								long minAudio = -1;
								
								long maxVideo = -1;
								long minVideo = -1;
								
								AMFPacket packet;
								// Measures the audio and video timecode spans of the pending
								// packets from startingIndex on; the larger span is used.
								for (int i = startingIndex; i < playPacketsSize; i++)
								{
									packet = playPackets.get(i);
									
									int type = packet.getType();
									long ts = packet.getAbsTimecode();
									
									if (type == 8)
									{
										if (minAudio == -1)
											minAudio = ts;
										
										maxAudio = ts;
									}
									else if (type == 9)
									{
										if (minVideo == -1)
											minVideo = ts;
										
										maxVideo = ts;
									}
								}
								
								long timecompSpan = Math.max(maxVideo - minVideo, maxAudio - minAudio);
								
								long maxVideo2 = -1;
								long minVideo2 = -1;
								
								long maxAudio2 = -1;
								long minAudio2 = -1;
							
								int startIndex2 = -1;
							
								// Walks the target stream backward until either kind spans at
								// least that much. For example, a 400 ms span starts at the first
								// target packet 400 ms older than the newest one of its kind.
								for (int i = switchPlayPacketsSize - 1; i >= 0; i--)
								{
									packet = switchPlayPackets.get(i);
									
									int type = packet.getType();
									long ts = packet.getAbsTimecode();
									
									if (type == 8)
									{
										if (maxAudio2 == -1)
											maxAudio2 = ts;
										else if ((maxAudio2 - ts) >= timecompSpan)
										{
											startIndex2 = i;
											break;
										}
									}
									else if (type == 9)
									{
										if (maxVideo2 == -1)
											maxVideo2 = ts;
										else if ((maxVideo2 - ts) >= timecompSpan)
										{
											startIndex2 = i;
											break;
										}
									}
								}
								
								// If no packet is old enough the target starts at its oldest
								// buffered packet.
								if (startIndex2 < 0)
									startIndex2 = 0;
								
								packet = switchPlayPackets.get(startIndex2);
								lastPacketSeq2 = packet.getSeq();
								pswitch.lastSeq = lastPacketSeq2;
							}
						}
						
						// Scans target packets after pswitch.lastSeq for a keyframe, advancing
						// lastSeq so later passes scan only new packets.
						if (pswitch.lastSeq >= 0 && pswitch.switchVideoKeyFrameSeq < 0 && switchPlayPackets != null)
						{
							int switchPlayPacketsSize = switchPlayPackets.size();
								
							if (switchPlayPacketsSize > 0)
							{
								long lastPacketSeq2 = switchPlayPackets.get(0).getSeq();
								int startingIndex2; 

								// Same start-index arithmetic as the main stream: sequence
								// distance from the first buffered packet, plus 1, clamped at 0.
								startingIndex2 = (int) (pswitch.lastSeq == -1 ? 0 : (pswitch.lastSeq - lastPacketSeq2) + 1);
								if (startingIndex2 < 0)
								{
									startingIndex2 = 0;
								}
								
								if (startingIndex2 < switchPlayPacketsSize)
								{			
									for (int i = startingIndex2; i < switchPlayPacketsSize; i++)
									{
										AMFPacket packet = switchPlayPackets.get(i);
										
										long seq = packet.getSeq();
										int type = packet.getType();
										
										pswitch.lastSeq = seq;
										
										if (type == 9)
										{
											if (FLVUtils.isVideoKeyFrame(packet))
											{
												int videoByte = packet.getFirstByte();
												
												long ts = packet.getAbsTimecode();
												
												// The loop does not stop at a keyframe, so the last
												// keyframe in the scanned range wins. Storing seq -
												// 1 makes the second pass in playAll begin on the
												// keyframe itself.
												pswitch.switchVideoKeyFrameSeq = seq - 1;
												
												pswitch.switchTimecodeTarget = ts + pswitch.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}
					}
				
					// Once playing, turning video back on forces a wait for a keyframe.
					if (!sendFirstKeyFrame)
					{
						if (lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
							{
								waitForKeyFrame = true;
							}
							lastReceiveVideo = receiveVideo;
						}
					}
					
					checkWorkBuffer(sendChunkSize);
					
					// packet types: 8 audio, 9 video, 15/18 data; video codecs: 7 AVC, 12 HEVC
					long lastSentPacketSeq = -1; 
					// Main send loop. writeObj stays null for packets that are skipped, and only
					// packets with a writeObj are written.
					for (int i = startingIndex; i < playPacketsSize; i++)
					{
						AMFPacket packet = playPackets.get(i);
						AMFObj writeObj = null;
						
						long ts = packet.getAbsTimecode();
						timecode = 0;
						int packetSize = 0;
													
						int type = packet.getType();
						if (pswitch != null)
						{
							if (type == 9 && pswitch.switchVideoKeyFrameSeq >= 0)
							{
								// The current stream is played until one of its video packets
								// reaches the switch target timecode; that packet and everything
								// after it are left for the target stream.
								if (ts >= pswitch.switchTimecodeTarget)
								{
									if (!pswitch.switchTimecodeFound)
									{
										pswitch.switchTimecodeFound = true;
										break;
									}
								}
							}
							
							if (pswitch.switchTimecodeFound)
								break;
						}

						
						switch (type)
						{
							case 8:
								// Audio is skipped entirely when the client has audio off or lag
								// exceeds the audio threshold; skipped packets still advance
								// lastSeq.
								if (receiveAudio)
								{
									if (!dropAudio)
									{
										// The first packet of any kind fixes the zero point. For
										// example, firstPacketTC 50000 and ts 50040 send timecode
										// 40.
										if (firstPacketTC == -1)
										{
											firstPacketTC = ts;
											timecode = 0;
										}
										else
										{
											timecode = ts - firstPacketTC;
										}
										
										if (sendOriginalTimecodes)
											timecode = ts;
										
										// Packets older than the zero point are not sent.
										if (timecode < 0)
											break;
										
										writeObj = audioObj;
										
										lastTC = timecode;
										lastAudioTC = timecode;
										
										packetSize = packet.getSize();
										
										counters[0] += packetSize;
										counters[1] += 1;
									}
								}
								break;
							case 9:
								int videoByte = packet.getFirstByte();
								int videoCodec = FLVUtils.getVideoCodec(videoByte);
								
								// AVC and HEVC packets pass even with video off, so they can be
								// cut down to their header below; other codecs are dropped.
								if (receiveVideo || videoCodec == 7 || videoCodec == 12)
								{
									// Filter 7 passes every frame; otherwise testVideoFrame checks
									// the frame type against the filter bits.
									boolean isTCFilterChange = tcFilter == 7;
									if (!isTCFilterChange)
										isTCFilterChange = testVideoFrame(tcFilter, videoByte);
									
									if (isTCFilterChange)
									{
										// After a gap, reset or filter change, inter frames are
										// dropped until a keyframe restarts decoding.
										if (waitForKeyFrame)
										{
											if (FLVUtils.isVideoKeyFrame(packet))
											{
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.indexOf("", 3 * 5));
												waitForKeyFrame = false;
											}
											else
											{
												break;
											}
										}
										
										if (firstPacketTC == -1)
										{
											firstPacketTC = ts;
											timecode = 0;
										}
										else
										{
											timecode = ts - firstPacketTC;
										}
										
										if (sendOriginalTimecodes)
											timecode = ts;
										
										if (timecode < 0)
											break;
										
										writeObj = videoObj;
										lastTC = timecode;
										lastVideoTC = timecode;
		    							
										// With video off, AVC and HEVC packets are cloned and cut
										// to at most 5 bytes, so the source packet is never
										// altered.
										if (!receiveVideo)
										{
											if (videoCodec == 7 || videoCodec == 12)
											{
												int packetPayloadSize = Math.min(packet.getSize(), 5);
    											packet = packet.clone();
    											packet.truncatePacket(packetPayloadSize);
											}
										}
										
										packetSize = packet.getSize();
										counters[2] += packetSize;
										counters[3] += 1;
									}
									else
									{
										// Frames removed by the filter are counted in counters[6]
										// and counters[7] but not written.
										packetSize = packet.getSize();
										counters[6] += packetSize;
										counters[7] += 1;
									}
								}
								break;
							case 15:
							case 18:
								if (firstPacketTC == -1)
								{
									firstPacketTC = ts;
									timecode = 0;
								}
								else
								{
									timecode = ts - firstPacketTC;
								}
								
								if (sendOriginalTimecodes)
									timecode = ts;
								
								// Data packets older than the zero point are sent at timecode 0
								// instead of being dropped.
								if (timecode < 0)
									timecode = 0;
								
								writeObj = dataObj;
								lastTC = timecode;
								lastDataTC = timecode;
								
								packetSize = packet.getSize();
								
								counters[4] += packetSize;
								counters[5] += 1;
								break;
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.lastIndexOf(-20 - -7, "")+packet.getType());
								break;
						}
						
						// A ring of 8 sizes with a running total; for each new size the slot's old
						// value is subtracted and the new one added.
						if (packetSize > 0)
						{													
							int avgPacketSizeIndex = (int) (avgPacketSizeCount % avgPacketSizes.length);
							int lastPacketSize = avgPacketSizes[avgPacketSizeIndex];
							
							avgPacketSizeTotal -= lastPacketSize;
							avgPacketSizeTotal += packetSize;
							avgPacketSizes[avgPacketSizeIndex] = packetSize;
							avgPacketSizeCount++;
						}
						
						// Everything below runs only for packets chosen to be sent, in this order:
						// play start, switch notice, opening sequence, first-frame config,
						// optional debug line, then the packet.
						if (writeObj != null)
						{
							
							// send the play status if we haven't yet
							if (!sentPlayStart)
							{
								// close out a pending play stop before the play start
								if(sendPlayStop){
									bytesWritten+=this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
									sendPlayStop=false;
								}
								
								// Play start goes out before the first packet; the first packet
								// timecode is passed as 0 when absolute timecodes are sent.
								bytesWritten += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, sendOriginalTimecodes ? 0 : firstPacketTC);
			                    sentPlayStart = true;
			                    sendPlayStop=true;
			                    
			                    this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 45 * 61), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.indexOf("", 102 + 29), "", 200, this.stream.getParent().getName());
		                    
			                    this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

			                    dataObj.setNew(true);
			                    audioObj.setNew(true);
			                    videoObj.setNew(true);
			                }
								    		

				    		// Set by playAll for the pass that begins on the switch target; sends
				    		// the switch notice and the target's start metadata.
				    		if (sendPlaySwitch)
				    		{
								sendPlaySwitch = false;
								
				    			bytesWritten += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), timecode);
								
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> baseMetaDataPackets = new ArrayList<AMFPacket>();
					    			metaDataProvider.onStreamStart(baseMetaDataPackets, packet.getAbsTimecode());
					    			if (baseMetaDataPackets.size() > 0)
					    			{
										for (AMFPacket p2 : baseMetaDataPackets)
											bytesWritten += packetOutput(out, this.stream.getParent(), p2, timecode, dataObj, workBuffer, sendChunkSize);			    			
					    			}
								}
				    			
				    		}
							
							// The batch tracker records absolute timecodes, matching the estimate
							// computed from acknowledged trackers.
							if (curLiveTracker == null)
							{
								curLiveTracker = new LiveTracker();
								curLiveTracker.firstTC = ts;
							}
							curLiveTracker.lastTC=ts;
						
							boolean sentEnhanceSeek = false;
			    			// The opening sequence: metadata, then a keyframe taken from the
			    			// instant-on search or, failing that, the source's last keyframe. The
			    			// keyframe gets codec config and enhanced-seek markers around it.
			    			if (sendFirstKeyFrame)
			    			{
			    				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
			    				if (metaDataProvider != null)
			    				{
			    					List<AMFPacket> baseMetaDataPackets = new ArrayList<AMFPacket>();
			    	    			metaDataProvider.onStreamStart(baseMetaDataPackets, packet.getAbsTimecode());
			    	    			if (baseMetaDataPackets.size() > 0)
			    	    			{
			    		    			ResponseFunction func = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
			    		    			func.createSeekMessage(Base64.lastIndexOf(336 / 96, ""));
			    		    			func.setSrc(this.stream.getParent().getSrc());
			    		    			func.setType(18);
			    		    			func.setTimecode(timecode);
			    		    			AMFDataObj params = new AMFDataObj();
			    		    			params.put(Base64.lastIndexOf(-40 - -16, ""), new AMFDataItem(Base64.lastIndexOf(618 / 181, "")));
			    		    			func.addBody(params);
			    		    			bytesWritten += func.write(out, true, sendChunkSize);
			    						for (AMFPacket p2 : baseMetaDataPackets)
			    							bytesWritten += packetOutput(out, this.stream.getParent(), p2, timecode, dataObj, workBuffer, sendChunkSize);			    			
			    	    			}
			    				}
									
				    			boolean keyframeFromBuffer = true;
				    			if (keyFramePacket == null)
				    			{
				    				keyFramePacket = getLastKeyFrame(stream);
				    				keyframeFromBuffer=false;
				    			}

				    			// With video off no opening keyframe is sent, though the metadata
				    			// above still is.
				    			if (!receiveVideo)
	    							keyFramePacket = null;

				    			if (keyFramePacket != null)
								{
								
				    				// The codec config is looked up for the keyframe's own
				    				// timecode so it matches that keyframe.
				    				if (sendFirstVideoFrame)
									{
										AMFPacket codecInfoPacket = stream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
										if (codecInfoPacket != null)
											bytesWritten += packetOutput(out, this.stream.getParent(), codecInfoPacket, timecode, writeObj, workBuffer, sendChunkSize);
									
										sendFirstVideoFrame = false;
										sentEnhanceSeek = true;
									}

									if (sentEnhanceSeek)
									{
										if (isEnhancedSeekCapable)
											bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), true), timecode, writeObj, workBuffer, sendChunkSize);
									}
									
									counters[2] += keyFramePacket.getSize();
									counters[3] += 1;
			                    				
									// The keyframe goes out with the current packet's timecode,
									// not its own, so playback starts at the current position.
									bytesWritten += packetOutput(out, this.stream.getParent(), keyFramePacket, timecode, videoObj, workBuffer, sendChunkSize);
									videoObj.setNew(true);
									int videoCodec = FLVUtils.getVideoCodec(keyFramePacket);
										
									// resend the video frames between the keyframe and the current packet
									
									if (isEnhancedSeekCapable)
									{
										int sentFrames = 0;
										// Index just after the keyframe in the buffer. For
										// example, keyframe seq 105 with the first buffered seq
										// 100 gives 6; the keyframe itself was just sent.
										int pbPacketStartIndex = (int) (keyFramePacket.getSeq() - lastPacketSeq + 1);
										if (keyframeFromBuffer)
											waitForKeyFrame = false;
										
										if (keyframeFromBuffer)
										{
											
											if (pbPacketStartIndex >= 0 && pbPacketStartIndex < playPacketsSize)
											{
												// Replays the video between the keyframe and the
												// current packet at the current timecode, so the
												// decoder catches up to the current frame before
												// normal sending resumes.
												for (int j = pbPacketStartIndex; j < i; j++)
												{
													AMFPacket p2 = playPackets.get(j);
													
													if (p2.getType() == 9)
													{
														// Frames of other codecs, and packets under 5 bytes,
														// are sent unchanged except disposable frames, which
														// are skipped.
														if ((videoCodec != 7 && videoCodec != 12) || p2.getSize() < 5)
														{
															// skip disposable inter frames
															if (FLVUtils.getFrameType(p2.getFirstByte()) == 3)
																continue;
														}
														else
														{
															p2 = p2.clone(true);
															byte data[] = p2.getData();
															
															// Shifts the composition offset by the frame's
															// distance from the current packet. For example,
															// offset 40 for a frame at 9800 with the current
															// packet at 10000 becomes -160, written to bytes 2
															// to 4 of the clone.
															long timecodeRelative = FLVUtils.getVideoTimecodeOffset(data) + (p2.getAbsTimecode() - packet.getAbsTimecode());
															// rewrite the composition time offset in place
															BufferUtils.intToByteArray((int)timecodeRelative, data, 2, 3);
														}
														
														counters[2] += p2.getSize();
														counters[3] += 1;
			
														bytesWritten += packetOutput(out, this.stream.getParent(), p2, timecode, videoObj, workBuffer, sendChunkSize);
							    			    		sentFrames++;
													}
												}
											
											}												
										}
									}
									
									if (sentEnhanceSeek)
									{
										if (isEnhancedSeekCapable)
											bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), false), timecode, writeObj, workBuffer, sendChunkSize);
									}
									sentEnhanceSeek = false;
								}
				    			
					    		//Adjust tracker seq number
					    		trackerStartSeq = curLiveTracker.trackerSeq;
				    			
				    			// From here on lag measurement only trusts trackers from this
				    			// batch or later, and the receive settings seen now become the
				    			// baseline.
				    			sendFirstKeyFrame = false;
				    			lastReceiveAudio = receiveAudio;
				    			lastReceiveVideo = receiveVideo;
				    			lastReceiveVideoFPS = receiveVideoFPS;
			    			}
			    			else if (lastReceiveAudio != receiveAudio)
			    			{
			    				// When audio is re-enabled a live seek notice goes first; either
			    				// way an empty audio packet flushes the client's audio state.
			    				if (receiveAudio)
			    					bytesWritten += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), timecode);
	
			    				// flush the audio
								AMFPacket flushPacket = new AMFPacket(8,stream.getSrc(), 0);
								if (flushPacket != null)
								{	
								
									counters[0] += 0;
									counters[1] += 1;
									bytesWritten += packetOutput(out, this.stream.getParent(), flushPacket, timecode, audioObj, workBuffer, sendChunkSize);
			    				}
			                    lastReceiveAudio = receiveAudio;
			    			}
			    			
			    			// check for the first audio or video frame
			    			if (sendFirstAudioFrame || sendFirstVideoFrame)
				    		{
				    			// The first audio packet after start or switch is preceded by an
				    			// audio flush and that codec's config.
				    			if (type == 8 && sendFirstAudioFrame)
				    			{
				    				AMFPacket audioPacket = new AMFPacket(8,stream.getSrc(), 0);
									if (audioPacket != null)
									{    		    	
										counters[0] += 0;
										counters[1] += 1;
				    		    		
			    		    			bytesWritten += packetOutput(out, this.stream.getParent(), audioPacket, timecode, audioObj, workBuffer, sendChunkSize); // flush the packet output empty audio sample
				    		    		audioObj.setNew(true); // indicate the audio stream has changed
			    		    		}
			    		    		
				    				// Codec config goes out with the same timecode as the packet
				    				// it precedes.
				    				AMFPacket codecInfoPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (codecInfoPacket != null)
										bytesWritten += packetOutput(out, this.stream.getParent(), codecInfoPacket, timecode, writeObj, workBuffer, sendChunkSize);

									sendFirstAudioFrame = false;
								}
				    			else if (type == 9 && sendFirstVideoFrame)
				    			{
				    				AMFPacket codecInfoPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (codecInfoPacket != null)
										bytesWritten += packetOutput(out, this.stream.getParent(), codecInfoPacket, timecode, writeObj, workBuffer, sendChunkSize);

									sendFirstVideoFrame = false;
									sentEnhanceSeek = true;
								}
				    		}

							if (packetTimecodeDebug != null)
							{   
								long currentTC = System.currentTimeMillis();

						        if (type == 8)
						        {   
						        	// The first 30 packets of each kind only reset the baseline,
						        	// so start-up jitter is excluded from the drift numbers.
						        	if (packetTimecodeDebug.audioCount < 30)
						        	{
						        		packetTimecodeDebug.audioStartTime = currentTC;
						        		packetTimecodeDebug.audioStartTC = timecode;
						        		packetTimecodeDebug.audioCount++;
						        		packetTimecodeDebug.audioLastTC = timecode;
						        	}
						        	else
						        	{
							        	String indicator = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
							        	String sizeStr = StringUtils.intToStr(packet.getSize(), 5);
							        	// Wall-clock time expected for this timecode minus the
							        	// current time; positive means the packet is ahead of real
							        	// time.
							        	long averageTicks = packetTimecodeDebug.audioStartTime + (timecode - packetTimecodeDebug.audioStartTC) - currentTC;
							        	String aheadStr = averageTicks + "";
							        	if (averageTicks > 0)
							        		aheadStr = " " + averageTicks;

							        	long tcDiff = timecode - packetTimecodeDebug.audioLastTC;
							        	
							        	String dbgStr = Base64.lastIndexOf(-8 - -26, "") + this.stream.getParent().getContextStr() + Base64.lastIndexOf(183 / 41, "") + indicator + JSON.indexOf("", 106 + 86) + sizeStr + Base64.lastIndexOf(151 / 33, "") + timecode + "" + tcDiff + "" + currentTC + "" + aheadStr; 
							        	if (isDebugLog)
							    			WMSLoggerFactory.getLogger(null).debug(dbgStr);
							    		else
							    			WMSLoggerFactory.getLogger(null).info(dbgStr);
							        	
							        	packetTimecodeDebug.audioLastTC = timecode;
						        	}
						        }
						        else if (type == 9)
						        {   
						        	if (packetTimecodeDebug.videoCount < 30)
						        	{
						        		packetTimecodeDebug.videoStartTime = currentTC;
						        		packetTimecodeDebug.videoStartTC = timecode;
						        		packetTimecodeDebug.videoLastTC = timecode;
						        		packetTimecodeDebug.videoCount++;
						        	}
						        	else
						        	{
						        		
							        	String indicator = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
							        	String sizeStr = StringUtils.intToStr(packet.getSize(), 5);

							        	long averageTicks = packetTimecodeDebug.videoStartTime + (timecode - packetTimecodeDebug.videoStartTC) - currentTC;
							        	String aheadStr = averageTicks + "";

							        	if (averageTicks > 0)
							        		aheadStr = " " + averageTicks;
							        	
							        	long tcDiff = timecode - packetTimecodeDebug.videoLastTC;
							        	
							        	String dbgStr = Base64.lastIndexOf(1025 / 154, "") + this.stream.getParent().getContextStr() + Base64.lastIndexOf(-41 - -22, "") + indicator + Base64.lastIndexOf(17 * 53, "") + sizeStr + Base64.lastIndexOf(1161 / 205, "") + timecode + "" + tcDiff + "" + currentTC + "" + aheadStr; 
							        	if (isDebugLog)
							    			WMSLoggerFactory.getLogger(null).debug(dbgStr);
							    		else
							    			WMSLoggerFactory.getLogger(null).info(dbgStr);
							        	
							        	packetTimecodeDebug.videoLastTC = timecode;
						        	}
						        }

							}

			    			// The enhanced-seek markers wrap the packet only when video codec
			    			// config was sent for it in this pass.
			    			if (sentEnhanceSeek)
								if (isEnhancedSeekCapable)
									bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), timecode, writeObj, workBuffer, sendChunkSize);

				    		bytesWritten += packetOutput(out, this.stream.getParent(), packet, timecode, writeObj, workBuffer, sendChunkSize);

			    			if (sentEnhanceSeek)
								if (isEnhancedSeekCapable)
									bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), timecode, writeObj, workBuffer, sendChunkSize);
							
						}
						
						// Recorded even for skipped packets, so lastSeq moves past them.
						lastSentPacketSeq = packet.getSeq();

						// A positive play length ends playback at the first packet whose timecode
						// reaches it. For example, 5000.4 rounds to 5000.
						if (playLen > 0 && timecode >= Math.round(playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.lastIndexOf(109 - 87, ""), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							
							bytesWritten += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);				
							bytesWritten += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());

							playlistEnd = true;
							break;
						}
					}
					
					// After passes that sent only keyframes or no video, the next pass waits for a
					// keyframe again.
					if (tcFilter == 0 || tcFilter == 1)
						waitForKeyFrame = true;
					
					// lastSeq only moves when the loop reached a packet, so a pass that sent
					// nothing resumes from the same place.
					if (lastSentPacketSeq != -1)
						lastSeq = lastSentPacketSeq;
				}
			}
	
			long avgPacketSize = 0;
	
			// More than 16 samples are required before the average is used. For example, a total
			// of 9600 gives 1200, which is above the default threshold of 500, so reference writes
			// are used.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;	// use reference write for "large packetds" and regular write for "small packets"
			}
	
			if (isDebugLog)
			{
				long sendDiff=0;
				long curTime=System.currentTimeMillis();
				if (lastSendTime==-1)
					sendDiff=0;
				else
					sendDiff=curTime-lastSendTime;
				
				lastSendTime=curTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf(63 * 51, "")+ this.stream.getParent().getClientId()+Base64.lastIndexOf(116 + 54, "")+bytesWritten+""+avgPacketSize+Base64.lastIndexOf(879 / 140, "")+tcFilter+Base64.lastIndexOf(395 / 75, "")+sendDiff+JSON.indexOf("", 92 - 86)+behindBy + Base64.lastIndexOf(-16 + 28, "") + referenceWrite);
			}
	
			// The tracker is stored on the listener's pending tracker, to be read back from
			// getLastTracker once the client has taken this batch.
			if (curLiveTracker!=null)
			{
				curLiveTracker.totalLen=bytesWritten;
				lastSentLiveTracker=curLiveTracker;
				writeListener.getPendingTracker().putInfo(trackerKey, curLiveTracker);
				
			}
		}
		
		return bytesWritten;
	}
	
	@Override
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		// A play length of exactly 0 selects single-keyframe mode; any other value plays
		// continuously.
		if (playLen == 0)
        	return playKeyFrame(stream, out, audioObj, videoObj, dataObj, counters);
		
		return playAll(stream, out, audioObj, videoObj, dataObj, counters);
	}
	
	@Override
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int bytesWritten = 0;
		
		if (!this.stream.getParent().isOpen())
			return bytesWritten;
			
		// The source is looked up by the play stream's current name each call, so a rename after a
		// switch takes effect here.
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
			bytesWritten += play(stream, out, audioObj, videoObj, dataObj, counters);
		
		return bytesWritten;
	}
	
	@Override
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		
		return true;
	}
	
	@Override
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null)
		{
			// The not-found notice is sent at most once until the next reset, however often play()
			// is polled.
			if (sendStreamNotFound)
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;

		return (stream != null);
	}
	
	@Override
	public void close()
	{
		
		synchronized (lock)
		{
			// Only the position is cleared; the next pass starts from the head of the buffer.
			lastSeq = -1;
		}
	}
	
	/**
	 * Restores every per-play flag so the next pass repeats the whole opening sequence. With
	 * getLastSequence, lastSeq is set to the source's newest packet, so playback resumes at the
	 * live edge instead of replaying the buffer.
	 */
	protected void resetInternal(boolean waitForKeyframe, boolean getLastSequence)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq=-1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			
			waitForBufferFillStarTime = -1;

			liveSwitch.set(null);
			
			sendPlaySwitch = false;
	
			if (getLastSequence)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lastPacket = getLastPacket(stream);
					if (lastPacket != null)
					{
						lastSeq = lastPacket.getSeq();
					}
				}
			}
		}
	}
	
	@Override
	public void resetNoLookup()
	{
        // A play that had started logs its stop, with the last sent timecode as a global log
        // value, before the state is cleared.
        if(stream.getParent().isSendPlayStopLogEvent()){
            stream.getParent().setSendPlayStopLogEvent(false);
            WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 437 / 88), new Long(lastTC));
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.indexOf("", 428 / 74), "", 200, stream.getParent().getName());
            stream.getParent().notifyActionStop();
        }
        // No last-sequence lookup, so the next pass may start from the buffer head or the
        // instant-on point.
        resetInternal(true,false);
	}
	
	@Override
	public void reset(boolean waitForKeyframe)
	{
        if(stream.getParent().isSendPlayStopLogEvent()){
            stream.getParent().setSendPlayStopLogEvent(false);
            WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(3 * 13, ""), new Long(lastTC));
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.indexOf("", 47 * 11), "", 200, stream.getParent().getName());    
            stream.getParent().notifyActionStop();
        }
        // Resumes at the source's newest packet instead of replaying the buffer.
        resetInternal(waitForKeyframe,true);
	}
	
	@Override
	public void pause(int pause, long pauseLen)
	{
		
	}
	
	@Override
	public void pauseRaw(int pause, long pauseLen)
	{
		
	}
	
	@Override
	public void setBufferTime(int bufferTime)
	{
		
	}
	
	@Override
	public void seek(int position)
	{
		
	}

	@Override
	public double length()
	{
		return 0;
	}

	@Override
	public void setName(String name, String slist, String sublist, String sexclude, double start, double len, int transition)
	{
		// Only start, length and transition are kept; play uses the length to choose keyframe mode
		// or to end continuous playback.
		playStart = start;
		playLen = len;
		playTransition = transition;		
	}

	@Override
	public void stopName(String name, String slist, String sublist, String sexclude, double start, double len, int transition) 
	{
	}

	@Override
	public void switchName(String switchName, String redirectToName, String slist, String sublist, double start, double len, int transition) 
	{
		IMediaStream parentStream = stream.getParent();
		IApplicationInstance appInstance = parentStream.getStreams().getAppInstance();

		String streamType = stream.getParent().getStreamType();
		
		boolean isMapName=false;
		
		// When the stream type's definition enables the mapping property, the switch name is
		// mapped through the media caster helper before it is stored.
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (si!=null)
		{
			isMapName=si.getProperties().getPropertyBoolean(Base64.lastIndexOf(15 * 41, ""), isMapName);
		}

		if (isMapName)
			switchName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, parentStream.getClient(), switchName); 
		
		// Replacing the reference abandons any switch still in preparation; the next play pass
		// starts the new one from an undefined mode.
		liveSwitch.set(new LivePlayerSwitch(switchName, redirectToName, transition));
	}

	@Override
	public void startPlay()
	{
		
	}

	@Override
	public void switchPlay()
	{
		
	}

	@Override
	public void updateLoggingValues()
	{
		long value = lastTC; 
		// Before anything is sent lastTC is -1, which is logged as 0.
		if (value < 0)
			value = 0;

		// An existing global value is left as is; for example, the one reset puts there takes
		// precedence.
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.indexOf("", 3 * 59)))
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(27 * 49, ""), new Long(value));		
	}

	@Override
	public void interruptPlay()
	{
		
	}

	@Override
	public void shutdown()
	{
		
	}

	@Override
	public long size()
	{
		return 0;
	}

	@Override
	public long getLastTimecodeOffset()
	{ 
		// The lag in milliseconds measured on the last pass that computed it, or 0 if none.
		return lastTCOffset;
	}
	
	@Override
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	@Override
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	@Override
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	@Override
	public int getLastVideoFilter()
	{
		// The video filter from the last lag measurement, before any receive-fps narrowing.
		return lastTCFilter;
	}
}
