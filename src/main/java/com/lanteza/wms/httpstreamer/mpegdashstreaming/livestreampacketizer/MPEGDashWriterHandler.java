/*
 * Collects FLV-style audio (type 8) and video (type 9) packets for each live chunk and, when the
 * chunk ends, turns them into fragmented MP4 segments and init segments for DASH, optionally
 * CENC-encrypted. These segments are kept in chunk sets so they can be looked up by chunk id or
 * time. The packet handler is wired in init to use this object as its chunk writer, and drives the
 * calls startChunk, then addToChunk for each packet, then endChunk. endChunk builds the per-chunk
 * encryptor, calls createChunkM4S and advances chunkId. Every codec change, chunk start, queued
 * packet, reset and chunk end is also recorded as an MPEGDashRepeaterHolder with a running
 * sequence number, so repeater clients can replay the stream, and old holders are trimmed per
 * chunk. Shared state is guarded by one lock object that the chunk sets also use, and indexStream
 * reads the stored chunks to fill a live index item.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Packages live stream packets into mpeg-dash fmp4 fragments <br>.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	/**
	 * Class key passed to WMSLoggerFactory for every log call in this class.
	 */
	protected static final Class<MPEGDashWriterHandler> CLASS=MPEGDashWriterHandler.class;
	protected static final String CLASSNAME="";
	protected IApplicationInstance					appInstance=null;
		
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;

	protected LiveStreamPacketizerMPEGDash	liveStreamPacketizer = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Created eagerly so handlePacket and startStream can forward to it; init gives it this object
	 * as its chunk writer and its chunk duration target.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	protected IMediaStream stream = null;
	protected String streamName = Base64.lastIndexOf(20 - 1, "");

	/**
	 * Single monitor for all mutable writer state; createChunkSet hands it to each chunk set, so
	 * chunk storage and writer fields serialize on the same object.
	 */
	protected Object lock = new Object();
	/**
	 * Chunk start timecode from startChunk, handed to createChunkM4S by endChunk; -1 until a chunk
	 * starts and again after doReset.
	 */
	protected long startTimecode = -1;
	/**
	 * Codec ids recorded by startChunk; endChunk only builds segments when at least one of them is
	 * an id accepted by isAudioCodecId or isVideoCodecId.
	 */
	protected int audioCodecId  = -1;
	protected int videoCodecId  = -1;
	/**
	 * Packets queued for the current chunk in arrival order, one list per media type;
	 * getSortedPackets drains both into one timecode-ordered list.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Id of the chunk being built; starts at 1 and is incremented once per endChunk, and is used
	 * as the segment sequence number and as the chunk id stamped on repeater holders.
	 */
	protected long chunkId = 1;
	/**
	 * Four slots addressed by resolveChunkSetIndex; this class only ever calls createChunkSet(0),
	 * so slots 1 to 3 stay null here.
	 */
	protected MPEGDashChunkSet chunkSets[] = new MPEGDashChunkSet[4];
	
	// configurable attributes
	private int maxChunks = 5;				// max number of chunks to keep in memory
	/**
	 * While chunkId is at most this value createChunkM4S logs at level 1; a value of 0 keeps that
	 * level for every chunk.
	 */
	private int warmupChunks = 10;		// number of initial chunks that are logged (0 logs all)
	private boolean verboseLogging = false;			// log verbose chunk generation
	private boolean indexLogging = false;			// log verbose segment indexing
	/**
	 * indexStream lists at most this many of the newest chunks.
	 */
	private int indexChunkWindow = 5;		// number of most recent chunks added to the index
	/**
	 * trimRepeaterHolders keeps holders whose chunk id is within this many chunks of the chunk
	 * just ended.
	 */
	private int repeaterRetainChunks = 5;	// number of chunks of repeater information to retain
	
	// stream information
	private long bitrateAudio = -1;
	private long bitrateVideo = -1;
	/**
	 * Units per second of the end timecode passed to endChunk; used to convert it into the 90 kHz
	 * video timescale.
	 */
	private int timebase = 1000;
	/**
	 * Frames per second, measured once from the first video chunk; -1 until then.
	 */
	private double frameRate = -1;						

	// attributes driven by / generated for mpd file
	private boolean mpdPublishTime = false;		// was the server configured to create publishTime on updates
	/**
	 * Target chunk length read from configuration and passed to the packet handler, which decides
	 * where chunks split.
	 */
	private int chunkDurationTarget = 10000;	// target chunk duration
	private long minimumUpdatePeriod = -1;
	private boolean strictSpecComplianceForAST = false;

	// drm attributes
	private CencInfo encInfo = null;				// the current encryption information
	/**
	 * Built fresh from encInfo at the start of each endChunk; when non-null, createChunkM4S
	 * encrypts sample data with it.
	 */
	private ICencEncryptor encryptor = null;		// the current encryption method
	/**
	 * Key id last written to the log, so startChunk logs only when the key id changes.
	 */
	private String lastKid = null;					// the last key id that was logged
	
	/**
	 * Sequence number the next repeater holder receives; bumped once per holder, so holder
	 * sequences are consecutive.
	 */
	private long repeaterSequence = 0;
	private List<MPEGDashRepeaterHolder> repeaterHolders = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * Largest number of holders retained after any trim, kept for monitoring.
	 */
	private int repeaterHighWater = 0;   						// information for monitoring
	private String liveRepeaterSharedSecret = null;
	protected String originRepeaterContext = null;

	
	/**
	 * Delegates to the packetizer, so init must have run before any method that logs.
	 */
	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}
	
	/**
	 * Reports the unmeasured value -1 as 0.
	 */
	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio >=0 ? bitrateAudio :0;
		}
	}
	
	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo >=0 ? bitrateVideo :0;
		}
	}
	
	/**
	 * The lock is reentrant, so taking it again inside the two getters is allowed.
	 */
	public long getBitrate()
	{
		synchronized(lock)
		{
			return getBitrateAudio() + getBitrateVideo();
		}		
	}
	
	/**
	 * Replaces whatever set was in the slot, which drops its stored chunks; only slot 0 gets its
	 * audio, video and combined mime types filled in here.
	 */
	private final MPEGDashChunkSet createChunkSet(int chunkSetIndex)
	{
		MPEGDashChunkSet chunkSet = new MPEGDashChunkSet();
		chunkSet.setLock(lock);

		chunkSets[chunkSetIndex] = chunkSet;
		switch(chunkSetIndex)
		{
			case 0:
				chunkSet.setAudioMimeType(JSON.indexOf("", 6 - -46));
				chunkSet.setVideoMimeType(Base64.lastIndexOf(-56 - 33, ""));
				chunkSet.setMediaMimeType(Base64.lastIndexOf(-13 - -47, ""));
				break;
			default:
				break;
		}
		
		return chunkSet;
	}
	
	/**
	 * Starts a fresh chunk set 0 and clears per-chunk state, which discards all stored segments;
	 * repeater holders, measured bitrates and the repeater sequence are kept.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();
			chunkId = 1;
			createChunkSet(0);
		}
	}
	
	/**
	 * Must run before any packet arrives: it reads configuration, copies the repeater secret and
	 * context, sets the stream name and encryption info, wires the packet handler, and creates
	 * chunk set 0.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacket, String streamName, CencInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacket;
		
		// Each property lookup uses the field's current value as its default, so unset properties
		// keep the initial values declared above.
		this.maxChunks = 	this.liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(19 * 43, ""), this.maxChunks);
		this.indexChunkWindow = this.liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(1146 / 200, ""), this.indexChunkWindow);
		this.repeaterRetainChunks = this.liveStreamPacketizer.props.getPropertyInt(JSON.indexOf("", 8 + 73), this.repeaterRetainChunks);
		this.chunkDurationTarget = this.liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(2 - 48, ""), this.chunkDurationTarget); 
		this.minimumUpdatePeriod = this.liveStreamPacketizer.props.getPropertyLong(Base64.lastIndexOf(882 / 220, ""), this.minimumUpdatePeriod);
		this.mpdPublishTime = this.liveStreamPacketizer.props.getPropertyBoolean(Base64.lastIndexOf(1363 / 236, ""), this.mpdPublishTime);
		this.strictSpecComplianceForAST = this.liveStreamPacketizer.props.getPropertyBoolean(Base64.lastIndexOf(49 * 3, ""), this.strictSpecComplianceForAST);

		// Two property lookups feed warmupChunks; the second one wins when both properties are
		// present.
		this.warmupChunks = this.liveStreamPacketizer.props.getPropertyInt(JSON.indexOf("", 57 - 45), this.warmupChunks);
		this.warmupChunks = this.liveStreamPacketizer.props.getPropertyInt(JSON.indexOf("", 1601 / 233), this.warmupChunks);
		this.verboseLogging = this.liveStreamPacketizer.props.getPropertyBoolean(Base64.lastIndexOf(196 / 37, ""), this.verboseLogging);
		this.indexLogging = this.liveStreamPacketizer.props.getPropertyBoolean(JSON.indexOf("", 23 * 39), this.indexLogging);
		
		// Shared secret used in startChunk to turn repeater key bytes from an origin into the
		// encryption key.
		this.liveRepeaterSharedSecret = this.liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		this.originRepeaterContext = this.liveStreamPacketizer.originRepeaterContext;

		this.encInfo = encInfo;
				
		this.appInstance = this.liveStreamPacketizer.getApplicationInstance();
		this.streamName = streamName;
		
		// Registers this object as the handler's chunk writer and passes it a fixed packet sort
		// time and the configured chunk duration target.
		this.packetHandler.setChunkWriter(this);
		this.packetHandler.setPacketSortTime(600); 
		this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);

		createChunkSet(0);
	}
	
	/**
	 * Passes the packet to the packet handler, which holds this object as its chunk writer.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{	
		if (this.packetHandler != null)
			this.packetHandler.handlePacket(stream, amfPacket);			
	}
	
	/**
	 * Takes the stream and its name under the lock, replacing the name given to init, then lets
	 * the packet handler start its own tracking.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			this.streamName = stream.getName();
		}
		if (this.packetHandler != null)
			this.packetHandler.startStream(stream);				
	}

	/**
	 * Stores the new audio codec info and records a repeater holder of type 6 carrying it, stamped
	 * with the current sequence and chunk id.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		
       	// The holder takes the current repeaterSequence, and addRepeaterHolder then increments it,
       	// so each holder gets the next consecutive number.
       	MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(this.repeaterSequence, this.chunkId);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		this.addRepeaterHolder(repeaterHolder);		
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return this.codecInfoAudio;
		}
	}
	
	/**
	 * Stores the new video codec info and records a repeater holder of type 5 carrying it, in the
	 * same way as the audio variant.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		
       	MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(this.repeaterSequence, this.chunkId);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		this.addRepeaterHolder(repeaterHolder);		
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return this.codecInfoVideo;
		}
	}
	
	/**
	 * The stored info is read by endChunk to build the encryptor; startChunk may replace it for
	 * each chunk.
	 */
	public void setEncInfo(CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.encInfo = encInfo;
		}
	}

	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return this.encInfo;
		}
	}

	/**
	 * Audio, video and data are all accepted by this writer.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}

	/**
	 * The caller has already put the current sequence into the holder; this bumps the counter and
	 * appends the holder under the lock.
	 */
	private final void addRepeaterHolder(MPEGDashRepeaterHolder repeaterHolder)
	{
		this.repeaterSequence += 1;
		
		synchronized(lock)
		{
			this.repeaterHolders.add(repeaterHolder);			
		}
	}
	
	/**
	 * Returns the sequence of the newest retained holder, or -1 when none are held.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			long sequence = -1;
			int count = this.repeaterHolders.size();
			if (count > 0)
				sequence = this.repeaterHolders.get(count - 1).getSequence();
			return sequence;
		}
	}
	
	/**
	 * Appends retained holders to the caller's list: all of them when sequence is negative,
	 * otherwise those from the given sequence onward. Sequences are consecutive, so the position
	 * is the difference from the oldest; for example, with the oldest at 40, a request for 43
	 * starts at the fourth holder. A sequence already trimmed gives a negative index and adds
	 * nothing, and one beyond the newest also adds nothing.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterHolders, long sequence)
	{
		synchronized(lock)
		{
			if (sequence < 0)
				repeaterHolders.addAll(this.repeaterHolders);
			else
			{
				int count = this.repeaterHolders.size();				
				if (count > 0)
				{
					int index = (int)(sequence - this.repeaterHolders.get(0).getSequence());
					if (index >= 0)
					{
						for(int i = index; i < count; i++)
							repeaterHolders.add(this.repeaterHolders.get(i));
					}
				}
			}
		}
	}

	/**
	 * Removes holders from the front while their chunk id is older than the retain window, then
	 * updates the high-water mark. For example, with chunkId 12 and repeaterRetainChunks 5,
	 * holders from chunks below 7 are dropped; the loop is bounded by the starting size.
	 */
	private final void trimRepeaterHolders(long chunkId)
	{
		// NOTE: already synchronized with lock by caller
		for(int i=this.repeaterHolders.size(); i > 0; i--)
		{
			if (this.repeaterHolders.get(0).getChunkId() < chunkId - this.repeaterRetainChunks)
				this.repeaterHolders.remove(0);
			else
				break;
		}
		if (this.repeaterHolders.size() > this.repeaterHighWater)
			this.repeaterHighWater = this.repeaterHolders.size();
	}
	
	/**
	 * Records a holder with only sequence and chunk id, marking a stream reset in the repeater
	 * history.
	 */
	public void resetStream()
	{
       	MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(this.repeaterSequence, this.chunkId);
		this.addRepeaterHolder(repeaterHolder);					
	}

	/**
	 * Begins a chunk: it records the start timecode and codec ids, empties the packet queues,
	 * settles the encryption info for this chunk, and records a chunk-start repeater holder with
	 * those values.
	 */
	public void startChunk(int chunkType, int videoCodecId, int audioCodecId, long timecode, String originRepeaterContext, CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.startTimecode = timecode;
			this.audioPackets.clear();
			this.videoPackets.clear();
			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;

			if (encInfo != null)
			{
				// Info passed in (for example from an origin repeater) replaces the stored info;
				// when it carries repeater key bytes, the real key is derived with the shared
				// secret and context.
				this.encInfo = encInfo;
				
				// update the encryption key if we are getting it from the origin repeater
				byte[] encRepeaterBytes = this.encInfo.getEncRepeaterBytes();
				if (encRepeaterBytes != null)
				{
					byte[] encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, this.liveRepeaterSharedSecret, originRepeaterContext);
					// If no key can be derived, the key bytes already in the info are left as they
					// are.
					if (encKeyBytes != null)
					{
						this.encInfo.setEncKeyBytes(encKeyBytes);
					}
				}
	
				// log the change of the key 
				String kidStr = encInfo.getKID();
				// Logs only when the key id differs from the one last logged, so a constant key is
				// logged once.
				if (kidStr.equals(this.lastKid) == false)
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(Base64.lastIndexOf(15 * 63, "")+getContextStr()+Base64.lastIndexOf(41 * 27, "")+chunkId+JSON.indexOf("", 17 * 53) + kidStr);
					this.lastKid = kidStr;
				}
			} 
			else 
			{
				// refresh the cenc information for this chunk
				this.encInfo = this.liveStreamPacketizer.updateCencInfo(this.chunkId);
			}
			// The fallback to the configured context only affects the repeater holder built below,
			// not the key derived above.
			if (originRepeaterContext == null)
				originRepeaterContext = this.originRepeaterContext;
		}
		
       	MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(this.repeaterSequence, this.chunkId, chunkType, videoCodecId, audioCodecId, timecode, originRepeaterContext, this.encInfo);
		this.addRepeaterHolder(repeaterHolder);			
	}

	/**
	 * Queues audio (8) and video (9) packets for the current chunk, but leaves out codec config
	 * packets, because codec config reaches this class through setCodecInfoAudio and
	 * setCodecInfoVideo. Other types are not queued but still get a repeater holder.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		int type = packetHolder.getType();
		AMFPacket amfPacket = packetHolder.getPacket();
		boolean flvCodecConfig = false;
		synchronized(lock)
		{
			switch(type)
			{
				case 8:
					flvCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					if (flvCodecConfig == false)
						this.audioPackets.add(packetHolder);
					break;
				case 9:
					flvCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					if (flvCodecConfig == false)
						this.videoPackets.add(packetHolder);
					break;
				default:
					break;
			}
		}

		// codec config packets are not added to the repeater
		if (flvCodecConfig == false)
			this.addRepeaterHolder(new MPEGDashRepeaterHolder(this.repeaterSequence, this.chunkId, packetHolder));
	}
	
	/**
	 * Drains both queues into one list ordered by timecode, taking audio on ties. For example,
	 * audio at 0, 23, 46 and video at 0, 33 yields a0, v0, a23, v33, a46. The counters track how
	 * many are left in each queue, and an empty queue reads as Long.MAX_VALUE so the other queue
	 * is always chosen.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		int audioIdx, videoIdx;

		List<LiveStreamPacketizerPacketHolder> packetHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		
		synchronized(lock)
		{
			audioIdx = this.audioPackets.size();
			videoIdx = this.videoPackets.size();
			while(true)
			{
				if (audioIdx == 0 && videoIdx == 0)
					break;

				long audioTimecode = Long.MAX_VALUE;
				if (audioIdx > 0)
					audioTimecode = this.audioPackets.get(0).getTimecode();

				long videoTimecode = Long.MAX_VALUE;
				if (videoIdx > 0)
					videoTimecode = this.videoPackets.get(0).getTimecode();

				LiveStreamPacketizerPacketHolder phNext = null;
				if (audioTimecode <= videoTimecode)
				{
					phNext = this.audioPackets.remove(0);
					audioIdx -= 1;
				}
				else
				{
					phNext = this.videoPackets.remove(0);
					videoIdx -= 1;
				}
				packetHolders.add(phNext);
			}
		}

		return packetHolders;
	}
	
	/**
	 * In createChunkM4S, id 7 takes the H.264 avcC path and id 12 the H.265 hvcC path.
	 */
	private final boolean isVideoCodecId(int videoCodecId)
	{
		return (videoCodecId == 7 || videoCodecId == 12);
	}

	/**
	 * Id 10 takes the AAC path in createChunkM4S, while ids 1 and 2 are written with a one-byte
	 * tag header.
	 */
	private final boolean isAudioCodecId(int audioCodecId)
	{
		return (audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1);
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		return isAudioCodecId(audioCodecId);
	}

	public boolean isValidVideoCodec(int videoCodecId)
	{
		return isVideoCodecId(videoCodecId);
	}

	/**
	 * Closes the current chunk: it builds an encryptor from the current encryption info, writes
	 * the segments, records a chunk-end holder, trims old holders, advances chunkId and empties
	 * the queues.
	 */
	public void endChunk(long timecode)
	{
		if (this.encInfo != null)
			this.encryptor = CencEncryptorFactory.createEncryptor(this.encInfo);
		
		// When neither codec id is recognised, no segment is built, but the chunk id still
		// advances and the end holder is still recorded.
		if (this.isVideoCodecId(this.videoCodecId) || this.isAudioCodecId(this.audioCodecId))
		{
			createChunkM4S(this.startTimecode, timecode);
		}
		
       	// The holder is created with the current sequence and the counter is bumped here, because
       	// this holder is appended inside the lock together with the trim.
       	MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(this.repeaterSequence, this.chunkId, timecode);
		this.repeaterSequence += 1;
		
		synchronized(lock)
		{
			this.repeaterHolders.add(repeaterHolder);			
			this.trimRepeaterHolders(this.chunkId);
			this.chunkId++;
			this.audioPackets.clear();
			this.videoPackets.clear();
		}
	}

	/**
	 * Last AAC config decoded from the audio codec info; its sample count drives the audio sync
	 * prediction.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Audio sync state that persists from chunk to chunk, so the predicted audio position
	 * continues across chunk boundaries.
	 */
	private int lastAudioSampleRate = -1;
	private long expectedAudioTimecode = -1;
	private int lastAudioSampleCount = -1;

	// vars used for debugging only
	private boolean debugTrace = false;

	/**
	 * Packages the media packets into one audio, one video and
	 * one audio/video MP4 file containing mdat, moof, moov atoms, initialization and segment files
	 * for use with DASH <br>
	 *
	 * @param startTimecode the start timecode of the chunk
	 * @param endTimecode the end timecode of the chunk
	 */
	public void createChunkM4S(long startTimecode, long endTimecode)
	{
		// Video time is written in 90 kHz ticks; the audio timescale is replaced below by the
		// stream's sample rate.
		int videoTimescale = 90000;
		int audioTimescale = 48000;
		
		List<LiveStreamPacketizerPacketHolder> packetHolders = null;
		
		// Drains the queued packets; after this call the queues are empty.
		packetHolders = this.getSortedPackets();
			
		MPEGDashDashChunk mediaChunkM4S = null;
		MPEGDashDashChunk audioChunkM4S = null;
		MPEGDashDashChunk videoChunkM4S = null;
		MPEGDashDashChunk audioInitChunk = null;
		MPEGDashDashChunk videoInitChunk = null;
		PacketFragmentList mediaM4S = null;
		PacketFragmentList audioM4S = null;
		PacketFragmentList videoM4S = null;
		PacketFragmentList mediaXml = null;
		PacketFragmentList audioXml = null;
		PacketFragmentList videoXml = null;
		MediaCodecInfoAudio codecInfoAudio = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		long chunkId = -1;

		// Takes one consistent snapshot of chunk id and codec info under the lock, so the rest of
		// the build does not change if these are updated mid-chunk.
		synchronized(lock)
		{
			chunkId = this.chunkId;
			codecInfoAudio = this.codecInfoAudio;
			codecInfoVideo = this.codecInfoVideo;			
		}
		Long chunkIdObj = new Long(chunkId);
		
		// Level 1 enables chunk logging; it drops to 0 after the warmup chunks unless warmupChunks
		// is 0.
		int logLevel = 1;
		if (warmupChunks > 0 && chunkId > warmupChunks)
			logLevel = 0;

		// For every chunk this creates a combined, an audio-only and a video-only media segment,
		// plus one init segment of each kind, all numbered with this chunk id.
		if (packetHolders.size() > 0)
		{
			// one segment for the audio/video chunk
			mediaChunkM4S = new MPEGDashDashChunk(0, chunkId);
			mediaM4S = mediaChunkM4S.getFragments();
			
			// one segment for the audio only chunk
			audioChunkM4S = new MPEGDashDashChunk(2, chunkId);
			audioM4S = audioChunkM4S.getFragments();

			// one segment for the video only chunk
			videoChunkM4S = new MPEGDashDashChunk(1, chunkId);
			videoM4S = videoChunkM4S.getFragments();
			
			// one init segment for the audio/video chunk
			mediaXml = (new MPEGDashDashChunk(0, chunkId)).getFragments();

			// one init segment for the audio only chunk
			audioInitChunk = new MPEGDashDashChunk(2, chunkId);
			audioXml = audioInitChunk.getFragments();

			// one init segment for the video only chunk
			videoInitChunk = new MPEGDashDashChunk(1, chunkId);
			videoXml = videoInitChunk.getFragments();
		}
		else
		{
			// A chunk with no packets produces nothing and is not stored.
			if (logLevel > 0)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(1742 / 252, "")+getContextStr()+Base64.lastIndexOf(126 - 73, "")+chunkId+JSON.indexOf("", 69 + 71));
			return;
		}

		HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();
		long videoLastFrameTimecode = -1;
		long videoFrameDurationLast = -1;
		long audioLastFrameTimecode = -1;
		long audioFrameDurationLast = -1;
		int audioFrameCount = 0;
		int videoFrameCount = 0;
		int videoKeyFrameCount = 0;
		int audioBytes = 0;
		int videoBytes = 0;
		int audioSampleRate = 48000;
		int audioCodecId = -1;
		int videoCodecId = -1;
		
		// The sample rate comes from the AAC config when one decodes; otherwise it stays at 48000.
		if (codecInfoAudio != null)
		{
			byte[] aacConfig = codecInfoAudio.getCodecConfig(); 
			if (aacConfig != null)
			{
				audioCodecId = codecInfoAudio.getCodecId();
				if (audioCodecId == 10)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(aacConfig, 0);
					if (aacFrame != null)
					{
						audioSampleRate = aacFrame.getSampleRate();
					}
				}
			}
		}

		if (codecInfoVideo != null)
		{
			byte[] avccBytesLoc = codecInfoVideo.getCodecConfig(); 
			if (avccBytesLoc != null)
			{
				videoCodecId = codecInfoVideo.getCodecId();
			}
		}

		// Audio time is counted in samples, so a packet at 1000 ms with a 44100 Hz rate gets
		// timecode 44100.
		audioTimescale = audioSampleRate;
		List<MPEGDashSampleAuxiliaryData> videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		
		for (LiveStreamPacketizerPacketHolder packetHolder : packetHolders)
		{
			AMFPacket amfPacket = packetHolder.getPacket();

			int packetType = amfPacket.getType();
			int packetSize = amfPacket.getSize();
			byte[] packetBytesLoc = amfPacket.getData();
			long packetTimecodeMS = amfPacket.getAbsTimecode();
			// Converts milliseconds to ticks with integer math; for example, 1000 ms becomes 90000
			// video ticks.
			long videoTimecode = packetTimecodeMS * videoTimescale / 1000;
			long audioTimecode = packetTimecodeMS * audioTimescale / 1000;

			if (packetType == 8)
			{
				// audio sync compensation
				if (FLVUtils.getAudioCodec(amfPacket) == 10 && FLVUtils.isAudioCodecConfig(amfPacket) == false && aacFrame != null)
				{
					if (lastAudioSampleRate == -1 || lastAudioSampleRate != audioSampleRate)
					{
						lastAudioSampleRate = audioSampleRate;
						expectedAudioTimecode = Math.round((audioTimecode * audioSampleRate)/1000.0);
					}
					else
					{
						long expectedTimecode = expectedAudioTimecode + lastAudioSampleCount;
						long expectedTimecodeMS = Math.round((expectedTimecode * 1000.0)/lastAudioSampleRate);

						int delta = (int)Math.abs(expectedTimecodeMS - packetTimecodeMS);
						if (debugTrace == true)
							System.out.println(JSON.indexOf("", 23 * 9)+delta+Base64.lastIndexOf(87 + 106, "")+expectedTimecodeMS+""+packetTimecodeMS+""+lastAudioSampleRate);
						if (delta > 1)
						{
							expectedAudioTimecode = Math.round((audioTimecode * audioSampleRate)/1000.0);
							if (debugTrace == true)
								System.out.println(JSON.indexOf("", 69 + 94)+expectedAudioTimecode);
						}
						else
						{
							videoTimecode = Math.round((double)(expectedTimecode * 90000L)/lastAudioSampleRate);
							expectedAudioTimecode = expectedTimecode;
						}
					}

					// The sample count of the last AAC frame is added to the position at the next
					// audio packet.
					lastAudioSampleCount = aacFrame.getSampleCount();
				}
			}

			if (packetType == 9)
			{
				if (FLVUtils.isVideoCodecConfig(amfPacket))
					continue;
				
				// Skips the five-byte FLV video tag header (codec byte, packet type and three-byte
				// composition time), leaving NAL units, each with a four-byte length prefix.
				int headerSize = 5;
				// Composition time offset converted from milliseconds to 90 kHz ticks for the
				// sample's CTTS.
				int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket) * videoTimescale/1000;

				int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
				PacketFragmentList videoDataFragments = new PacketFragmentList();
				
				// Subsample encryption: every NAL unit becomes one subsample with a clear size and
				// an encrypted size, and one auxiliary record with a fresh IV is kept per video
				// sample.
				if (this.encryptor != null)
				{
					// skip over the avc header
					int nalOffset = headerSize;
					
					// encrypt the nal units
					MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
					sampleAuxData.iv = this.encryptor.startEncryption();
					int nalLenSize = 4;
					while(true)
					{
						MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxData.new MPEGDashSubSample();
						// Stops when no full length prefix fits before the end of the packet.
						if (nalOffset >= packetSize || (nalOffset + nalLenSize) > packetSize)
						{
							// stop encryption at the first bad nal
							videoSampleAuxData.add(sampleAuxData);
							break;
						}
						
						int nalLen = BufferUtils.byteArrayToInt(packetBytesLoc, nalOffset, nalLenSize);
						int cipherBlockSize = this.encryptor.getBlockSize();
						int initBlockSize = 12; 
						// A zero, negative or overrunning NAL length ends the walk; the remaining
						// bytes are counted as clear in the final subsample.
						if (nalLen <= 0 || (nalOffset + nalLen + nalLenSize) > packetSize)
						{
							// stop encryption at the first bad nal
							subSample.clearDataSize = packetSize - nalOffset;
							subSample.encryptedDataSize = 0;
							sampleAuxData.subSamples.add(subSample);
							videoSampleAuxData.add(sampleAuxData);
							break;
						}
						
						// determine the type of nal we have
						int nalType = 0x1f & packetBytesLoc[nalOffset + nalLenSize];
						switch(nalType)
						{
							case 1:
							case 5:
								// A slice no bigger than 12 bytes plus one cipher block stays
								// clear; with 16-byte blocks, any NAL of 28 bytes or fewer,
								// including the prefix, is not encrypted.
								if ((nalLenSize + nalLen) <= (initBlockSize + cipherBlockSize))
								{
									// nal unit too small to encrypt, keep it in the clear
									subSample.clearDataSize = nalLenSize + nalLen;
									subSample.encryptedDataSize = 0;
									videoDataFragments.addPacketFragment(new PacketFragment(packetBytesLoc, nalOffset, subSample.clearDataSize));
									nalOffset += subSample.clearDataSize;
								}
								else
								{
									// calculate the size of the data we will encrypt
									subSample.encryptedDataSize = ((nalLenSize + nalLen) - initBlockSize) / cipherBlockSize * cipherBlockSize;
									subSample.clearDataSize = (nalLenSize + nalLen) - subSample.encryptedDataSize; 
									
									// write out the clear portion
									videoDataFragments.addPacketFragment(new PacketFragment(packetBytesLoc, nalOffset, subSample.clearDataSize));

									// write out the encrypted portion
									nalOffset += subSample.clearDataSize;
									// The cipher output is a separate array, added as its own
									// fragment after the clear part.
									byte[] encryptedDataBytes = this.encryptor.encryptData(packetBytesLoc, nalOffset, subSample.encryptedDataSize);
									videoDataFragments.addPacketFragment(new PacketFragment(encryptedDataBytes, 0, subSample.encryptedDataSize));
									nalOffset += subSample.encryptedDataSize;
								}
								break;
							default:
								// write out the whole nal unit in the clear
								subSample.clearDataSize = nalLenSize + nalLen;
								subSample.encryptedDataSize = 0;
								videoDataFragments.addPacketFragment(new PacketFragment(packetBytesLoc, nalOffset, subSample.clearDataSize));
								nalOffset += subSample.clearDataSize;
								break;
						}
						
						sampleAuxData.subSamples.add(subSample);
					}					
				}
				else
					videoDataFragments.addPacketFragment(new PacketFragment(packetBytesLoc, headerSize, packetSize - headerSize));
				
				MP4MediaPacket mediaPacket = new MP4MediaPacket();
				mediaPacket.setType(9);
				mediaPacket.getFragmentList().addPacketFragments(videoDataFragments);
				mediaPacket.setTimecode(videoTimecode);
				mediaPacket.setCTTS(videoTimecodeOffset);
				mediaPacket.setFrameType(frameType);
				// An FLV frame type of 1 marks a key frame, counted for the log summary.
				if (frameType == 1)
				{
					videoKeyFrameCount++;
				}
			
				videoFragment.frames.add(mediaPacket);
				// The fragment size sums payload bytes only; it decides whether video is present
				// and becomes the track's media size in the mdat.
				videoFragment.size += videoDataFragments.size();
				if (videoFragment.startTime == -1)
				{
					videoFragment.startTime = videoTimecode;

					if (logLevel > 0 && verboseLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 228 / 44)+getContextStr()+JSON.indexOf("", 61 * 35)+chunkId+JSON.indexOf("", 17 * 31)+packetTimecodeMS+Base64.lastIndexOf(1060 / 174, "")+videoFragment.startTime);
				}
				if (videoLastFrameTimecode >= 0)
				{
					if (videoTimecode > videoFrameDurationLast)
						videoFrameDurationLast = videoTimecode - videoLastFrameTimecode;
				}
		
				// The last frame's timecode is what the duration is computed from after the loop.
				videoLastFrameTimecode = videoTimecode;
				videoFrameCount++;
				// Byte totals exclude tag headers and are used for the bitrate measured below.
				videoBytes += packetSize - headerSize;
				continue;
			}

			if (packetType == 8)
			{
				if (FLVUtils.isAudioCodecConfig(amfPacket))
					continue;
				
				// AAC tags have a two-byte header (format byte plus AAC packet type); codecs 1 and
				// 2 have only the format byte.
				int headerSize = 2;

				if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
					headerSize = 1;

				MP4MediaPacket mediaPacket = new MP4MediaPacket();
				mediaPacket.setType(8);
				mediaPacket.setTimecode(audioTimecode);
				mediaPacket.setFrameType(0);

				// Audio frames are encrypted whole with one IV per frame and no subsamples.
				if (this.encryptor != null)
				{
					MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
					sampleAuxData.iv = this.encryptor.startEncryption();
					byte[] encryptedPacketBytes = this.encryptor.encryptData(packetBytesLoc, headerSize, packetSize - headerSize);
					if (encryptedPacketBytes != null)
						audioSampleAuxData.add(sampleAuxData);
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(encryptedPacketBytes, 0, encryptedPacketBytes.length));
				} else
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetBytesLoc, headerSize, packetSize - headerSize));

				audioFragment.frames.add(mediaPacket);
				audioFragment.size += mediaPacket.getSize();
				if (audioFragment.startTime == -1)
				{
					audioFragment.startTime = audioTimecode;

					if (logLevel > 0 && verboseLogging)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(193 / 42, "")+getContextStr()+JSON.indexOf("", -54 - 25)+chunkId+Base64.lastIndexOf(1523 / 242, "")+packetTimecodeMS+Base64.lastIndexOf(17 * 37, "")+audioFragment.startTime);
				}
				if (audioLastFrameTimecode >= 0)
				{
					// The last positive gap between audio frames is kept as the duration given to
					// the final frame.
					if (audioTimecode > audioLastFrameTimecode)
						audioFrameDurationLast = audioTimecode - audioLastFrameTimecode; 
				}
		
				audioLastFrameTimecode = audioTimecode;
				audioFrameCount++;
				audioBytes += packetSize - headerSize;
				continue;
			}
		}

		int trackId = 1;
		
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();

		boolean hasAudio = false;
		boolean hasVideo = false;

		if (videoFragment.size > 0)
			hasVideo = true;
		
		if (audioFragment.size > 0)
			hasAudio = true;

		// Warns when audio and video start more than 1.021 s apart; for example, video starting at
		// 90000 ticks (1.0 s) and audio at 96000 samples at 48000 Hz (2.0 s) differ by exactly 1.0
		// s, so no warning.
		if (logLevel > 0 && verboseLogging)
		{
			double delta = Math.abs(videoFragment.startTime / (double)videoTimescale - audioFragment.startTime / (double)audioTimescale);
			delta = (Math.round(delta * 1000.0)/1000.0);
			
			if (delta > 1.021)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 533 / 171)+getContextStr()+Base64.lastIndexOf(345 / 69, "")+chunkId+Base64.lastIndexOf(30 + 19, "") + delta);
			}
		}
			
		// handle the video part first
		MP4FragmentWriterMedia videoWriterMedia = null;
		
		if (hasVideo)
		{
			if (videoFrameDurationLast >= 0)
			{
				// The end of the video track is taken from the chunk end, converted into ticks;
				// with timebase 1000, an end of 12000 ms becomes 1080000 ticks.
				videoLastFrameTimecode = endTimecode * videoTimescale / timebase;
			}
			videoFragment.duration = videoLastFrameTimecode - videoFragment.startTime;

			if (logLevel > 0 && verboseLogging)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 27 * 27)+getContextStr()+Base64.lastIndexOf(43 * 27, "")+chunkId+Base64.lastIndexOf(424 / 132, "")+videoFragment.duration);

			videoWriterMedia = new MP4FragmentWriterMedia();
			videoWriterMedia.cencInfo = this.encInfo; 
			videoWriterMedia.sampleAuxData = videoSampleAuxData; 
			videoWriterMedia.packets = videoFragment.frames;
			videoWriterMedia.lastTimecode = videoLastFrameTimecode;
			videoWriterMedia.writeUUID = false;
			videoWriterMedia.timescaleAdjust = 1;
			videoWriterMedia.timescale = videoTimescale;
			videoWriterMedia.sequenceNumber = (int)chunkId;
			videoWriterMedia.playReadySampleData = null;

			videoWriterMedia.startTimecode = videoFragment.startTime;
			videoWriterMedia.duration = videoFragment.duration;
			// The trun and tfhd flag words are fixed per track type; the extra tfhd bit set below
			// is added only when the encryption info is valid.
			videoWriterMedia.trunFlags = 2821;

			// This track id is provisional; both write loops below reassign it on every pass.
			videoWriterMedia.trackId = trackId++;
			videoWriterMedia.trackType = 9;
			// Falls back to codec 7 when the codec info has no config.
			videoWriterMedia.trackCodec = videoCodecId != -1 ? videoCodecId :  7;
			videoWriterMedia.trackTimescale = videoTimescale;
			videoWriterMedia.trackDuration = videoFragment.duration;
			videoWriterMedia.trackWidth = 0;
			videoWriterMedia.trackHeight = 0;
			videoWriterMedia.trackAVCCBytes = null;
			videoWriterMedia.tfhdFlags = 58;
			if (this.encInfo != null && this.encInfo.isValid())
				videoWriterMedia.tfhdFlags |= 0x20000;
			
			videoWriterMedia.tfhdSampleDescriptionIndex = 1;
			videoWriterMedia.tfhdDefaultSampleDuration = 0;
			videoWriterMedia.tfhdDefaultSampleSize = 0;
			videoWriterMedia.tfhdDefaultSampleFlags = 0;
			
			videoWriterMedia.mediaSize = videoFragment.size;
				
			// Rebuilds the avcC or hvcC from the parameter sets in the codec config, then decodes
			// it for display width and height; if any step returns null, the box is omitted and
			// the size stays 0 x 0.
			if (codecInfoVideo != null)
			{
				byte[] avccBytesLoc = codecInfoVideo.getCodecConfig(); 
				if (avccBytesLoc != null)
				{
					switch(videoCodecId)
					{
						case 7:
						{
							H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(avccBytesLoc, 0, avccBytesLoc.length);
							if (codecConfigParts != null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.sps = codecConfigParts.sps;
								codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.addAll(codecConfigParts.ppss);
								
								byte[] avccBytesAdjusted = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, codecConfigParts.profileLevel);
								if (avccBytesAdjusted != null)
								{
									videoWriterMedia.trackAVCCBytes = avccBytesAdjusted;
									H264CodecConfigInfo suppInfo = H264Utils.decodeAVCC(videoWriterMedia.trackAVCCBytes);
									if (suppInfo != null)
									{
										videoWriterMedia.trackWidth = suppInfo.getDisplayWidth();
										videoWriterMedia.trackHeight = suppInfo.getDisplayHeight();										
									}
								}
							}
						}
						break;
						case 12:
						{
							H265CodecConfigParts codecConfigParts = H265Utils.breakApartHVCC(avccBytesLoc, 0, avccBytesLoc.length);
							if (codecConfigParts != null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.vps = codecConfigParts.vps;
								codecConfigInfo.sps = codecConfigParts.sps;			
								codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.addAll(codecConfigParts.ppss);
								
								byte[] hvccBytesAdjusted = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
								if (hvccBytesAdjusted != null)
								{
									videoWriterMedia.trackHVCCBytes = hvccBytesAdjusted;
									H265CodecConfigInfo suppInfo = H265Utils.decodeHVCC(videoWriterMedia.trackHVCCBytes);
									if (suppInfo != null)
									{
										videoWriterMedia.trackWidth = suppInfo.getDisplayWidth();
										videoWriterMedia.trackHeight = suppInfo.getDisplayHeight();
									}
								}
							}
						}
						break;
						default:
							break;
					}
				}
			}
		}
		
		// handle the audio part
		MP4FragmentWriterMedia audioWriterMedia = null;
		
		if (hasAudio)
		{
			// Extends the last audio timecode by the last frame gap, so the final frame has a
			// length. For example, frames at 0, 1024 and 2048 give a duration of 3072.
			if (audioFrameDurationLast >= 0)
			{
				audioLastFrameTimecode += audioFrameDurationLast; 
			}
			
			audioFragment.duration = audioLastFrameTimecode - audioFragment.startTime;

			if (logLevel > 0 && verboseLogging)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", -35 - -39)+getContextStr()+Base64.lastIndexOf(79 + 5, "")+chunkId+JSON.indexOf("", 62 - -31)+audioFragment.duration);

			audioWriterMedia = new MP4FragmentWriterMedia();
			audioWriterMedia.cencInfo = this.encInfo;
			audioWriterMedia.sampleAuxData = audioSampleAuxData;
			audioWriterMedia.packets = audioFragment.frames;
			audioWriterMedia.lastTimecode = audioLastFrameTimecode;
			audioWriterMedia.writeUUID = false;
			audioWriterMedia.timescaleAdjust = 1;
			audioWriterMedia.timescale = audioTimescale;
			audioWriterMedia.sequenceNumber = (int)chunkId;
			audioWriterMedia.playReadySampleData = null;

			audioWriterMedia.startTimecode = audioFragment.startTime;
			audioWriterMedia.duration = audioFragment.duration;
			audioWriterMedia.trunFlags = 769; 

			audioWriterMedia.trackId = trackId++;
			audioWriterMedia.trackType = 8;
			// Falls back to AAC (10) when the codec info has no config.
			audioWriterMedia.trackCodec = audioCodecId != -1 ? audioCodecId :  10; 
			audioWriterMedia.trackTimescale = audioTimescale;
			audioWriterMedia.trackAudioSampleRate = audioSampleRate; 
			audioWriterMedia.trackDuration = audioFragment.duration;
			audioWriterMedia.trackWidth = 0;
			audioWriterMedia.trackHeight = 0;
			audioWriterMedia.trackAVCCBytes = null;
			audioWriterMedia.tfhdFlags = 58; 
			if (this.encInfo != null && this.encInfo.isValid())
				audioWriterMedia.tfhdFlags |= 0x20000;

			audioWriterMedia.tfhdSampleDescriptionIndex = 1;
			audioWriterMedia.tfhdDefaultSampleDuration = 0;
			audioWriterMedia.tfhdDefaultSampleSize = 0;
			audioWriterMedia.tfhdDefaultSampleFlags = 0;
			
			audioWriterMedia.mediaSize = audioFragment.size;
			
			// Channel count and the raw codec config come straight from the audio codec info for
			// the init segment's sample entry.
			if (codecInfoAudio != null) 
			{
				audioWriterMedia.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
				byte[] aacConfig = codecInfoAudio.getCodecConfig(); 
				if (aacConfig != null)
				{
					audioWriterMedia.trackAudioCodecConfigBytes = aacConfig;
				}
			}
		}
		
		// Brands for the media segments are set here, and after the segment loop they are replaced
		// with init-segment brands, so this order must be kept.
		if (hasAudio)
		{
			audioWriterMedia.majorBrand = JSON.indexOf("", 23 * 7);
			audioWriterMedia.compatibleBrands = new String[2];
			audioWriterMedia.compatibleBrands[0] = Base64.lastIndexOf(20 - 39, "");
			audioWriterMedia.compatibleBrands[1] = JSON.indexOf("", 489 / 79);
		}
		
		if (hasVideo)
		{
			videoWriterMedia.majorBrand = JSON.indexOf("", 604 / 106);
			videoWriterMedia.compatibleBrands = new String[2];
			videoWriterMedia.compatibleBrands[0] = JSON.indexOf("", 47 * 25);
			videoWriterMedia.compatibleBrands[1] = Base64.lastIndexOf(691 / 179, "");
		}
		
		// Pass 0 writes the combined segment with video as track 1 and audio after it, pass 1
		// writes audio only and pass 2 video only; passes whose media is missing are skipped. The
		// passes rewrite track ids on the shared media objects, so each pass must set them before
		// writing.
		for(int mediaType=0; mediaType<3; mediaType++)
		{
			MP4FragmentWriterMedia writerMedia = null;
			MP4FragmentWriterMedia videoMedia = null;
			MP4FragmentWriterMedia audioMedia = null;
			List<MP4FragmentWriterMedia> writerMedias = null;
			PacketFragmentList m4s = null;
			int nextTrackId = 1;
		
			switch(mediaType)
			{
				case 0:
					if (hasVideo || hasAudio)
					{
						writerMedias = new ArrayList<MP4FragmentWriterMedia>();
						if (hasVideo)
						{
							videoMedia = videoWriterMedia;
							videoWriterMedia.trackId = nextTrackId++;
							writerMedias.add(videoWriterMedia);
						}

						if (hasAudio)
						{
							audioMedia = audioWriterMedia;
							audioWriterMedia.trackId = nextTrackId++;
							writerMedias.add(audioWriterMedia);
						}
						m4s = mediaM4S;
					} else
						continue;
					break;
				case 1:
					if (hasAudio)
					{
						videoMedia = null;
						audioMedia = audioWriterMedia;
						audioWriterMedia.trackId = nextTrackId++;
						writerMedias = new ArrayList<MP4FragmentWriterMedia>();
						writerMedias.add(audioWriterMedia);
						m4s = audioM4S;
					} else
						continue;
					break;
				case 2:
					if (hasVideo)
					{
						videoMedia = videoWriterMedia;
						audioMedia = null;
						videoWriterMedia.trackId = nextTrackId++;
						writerMedias = new ArrayList<MP4FragmentWriterMedia>();
						writerMedias.add(videoWriterMedia);	
						m4s = videoM4S;
					} else
						continue;
					break;
				default:
					break;
			}

			writerMedia = videoMedia;
			if (writerMedia == null)
				writerMedia = audioMedia;

			// One buffer holds the file header and the moof; the write calls below must fill
			// exactly what these size helpers predict.
			int fileHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(audioMedia, videoMedia);
			int fileHeaderMoofSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioMedia, videoMedia);
			byte[] fileHeader = new byte[fileHeaderSize + fileHeaderMoofSize];
			int offset = 0;
			
			offset = MP4FragmentWriter.writeAtomSTYP(fileHeader, offset, context, audioMedia, videoMedia);
			// The sidx writer is given the moof size, so it can describe the fragment that follows
			// it.
			offset = MP4FragmentWriter.writeAtomSIDX(fileHeader, offset, context, audioMedia, videoMedia, fileHeaderMoofSize);
			
			//
			// begin the moof
			//
			int moofOffset = offset;
			offset = MP4FragmentWriter.writeStartMOOF(fileHeader, offset, context);
			offset = MP4FragmentWriter.writeAtomMFHD(fileHeader, offset, context, writerMedia);
			
			// One pssh box per DRM system goes into the moof, but only when the encryption info is
			// valid.
			if (writerMedia.cencInfo != null && writerMedia.cencInfo.isValid())
			{
				Collection<CencDRMInfo> drmInfos = writerMedia.cencInfo.getDRMs().values();
				for(CencDRMInfo drmInfo : drmInfos)
				{
					offset = MP4FragmentWriter.writeAtomPSSH(fileHeader, offset, context, writerMedia.cencInfo, drmInfo);
				}
			}
			
			// now write out traf information for each track in the moof box
			long dataOffset = fileHeaderMoofSize;

			for(MP4FragmentWriterMedia writerMediaLoc : writerMedias)
			{
				offset = MP4FragmentWriter.writeStartTRAF(fileHeader, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(fileHeader, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeAtomTFDT(fileHeader, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeAtomTRUNDASH(fileHeader, offset, context, writerMediaLoc, dataOffset);
	
				if (writerMediaLoc.writeUUID)
					offset = MP4FragmentWriter.writeAtomUUID(fileHeader, offset, context, writerMediaLoc);
		
				// Sample auxiliary boxes are written whenever encryption info exists, and
				// sample-group boxes are written only for rotating keys.
				if (this.encInfo != null)
				{
					offset = MP4FragmentWriter.writeAtomSAIZ(fileHeader, offset, context, writerMediaLoc);
					// The position just past the saio box, where senc begins, is passed so saio
					// can point at the senc data.
					offset = MP4FragmentWriter.writeAtomSAIO(fileHeader, offset, context, writerMediaLoc, moofOffset, offset + MP4FragmentWriter.getSAIOSize(writerMediaLoc));
					offset = MP4FragmentWriter.writeAtomSENC(fileHeader, offset, context, writerMediaLoc);
					if (this.encInfo.getIsRotatingKeys())
					{
						offset = MP4FragmentWriter.writeAtomSBGP(fileHeader, offset, context, writerMediaLoc);
						offset = MP4FragmentWriter.writeAtomSGPD(fileHeader, offset, context, writerMediaLoc);
					}
				}
				
				offset = MP4FragmentWriter.writeStopTRAF(fileHeader, offset, context);
				
				dataOffset += writerMediaLoc.mediaSize;
			}
			offset = MP4FragmentWriter.writeStopMOOF(fileHeader, offset, context);
			
			//
			// begin the mdat
			//
			offset = MP4FragmentWriter.writeStartMDAT(fileHeader, offset, context);
			
			//
			// add the packet data to the file
			//
			m4s.addPacketFragment(new PacketFragment(fileHeader, 0, fileHeader.length));
			// After the header, every fragment of every packet is appended by reference in track
			// order. The offset counts these payload bytes as well, so the value handed to
			// writeStopMDAT covers the whole mdat.
			for(MP4FragmentWriterMedia writerMediaLoc : writerMedias)
			{
				int frameCount = writerMediaLoc.packets.size();
				for(int f=0; f<frameCount; f++)
				{
					IMP4MediaPacket mp4Packet = writerMediaLoc.packets.get(f);
					List<IPacketFragment> mp4Fragments = mp4Packet.getFragmentList().getFragments(); 
					for(IPacketFragment mp4Fragment : mp4Fragments)
					{
						m4s.addPacketFragment(new PacketFragment(mp4Fragment.getBuffer(), mp4Fragment.getOffset(), mp4Fragment.getLen()));
						offset += mp4Fragment.getLen();
					}
				}
			}
			MP4FragmentWriter.writeStopMDAT(fileHeader, offset, context);
		}
		
		// Brands for the init segments replace the segment brands; the first compatible brand
		// depends on whether encryption is valid, and the second on the audio codec, later
		// overwritten per pass.
		if (hasAudio)
		{
			audioWriterMedia.majorBrand = Base64.lastIndexOf(80 + 78, "");
			audioWriterMedia.compatibleBrands = new String[4];
			audioWriterMedia.compatibleBrands = new String[4];
			audioWriterMedia.compatibleBrands[0] = (this.encInfo != null && this.encInfo.isValid()) ? JSON.indexOf("", 77 + 52) : JSON.indexOf("", 54 - 57);
			if (audioCodecId == 10)
				audioWriterMedia.compatibleBrands[1] = JSON.indexOf("", 19 - -51);
			else if (audioCodecId == 1)
				audioWriterMedia.compatibleBrands[1] = JSON.indexOf("", 39 + 70);
			audioWriterMedia.compatibleBrands[2] = Base64.lastIndexOf(446 / 96, "");
			audioWriterMedia.compatibleBrands[3] = Base64.lastIndexOf(906 / 162, "");
			audioWriterMedia.componentName = JSON.indexOf("", 53 - -13);
		}
		
		if (hasVideo)
		{
			videoWriterMedia.majorBrand = JSON.indexOf("", 32 - 9);
			videoWriterMedia.compatibleBrands = new String[4];
			videoWriterMedia.compatibleBrands[0] = (this.encInfo != null && this.encInfo.isValid()) ? Base64.lastIndexOf(46 + 84, "") : Base64.lastIndexOf(25 * 43, "");
			videoWriterMedia.compatibleBrands[1] = Base64.lastIndexOf(269 / 57, "");
			videoWriterMedia.compatibleBrands[2] = JSON.indexOf("", 98 + 95);
			videoWriterMedia.compatibleBrands[3] = JSON.indexOf("", 130 / 43);
			videoWriterMedia.componentName = Base64.lastIndexOf(33 + 73, "");
		}
		
		long mediaSizeSum = 0;
		// Same three passes as for the segments, now writing ftyp and moov into an init buffer
		// sized in advance; each pass sets its own second compatible brand and track ids.
		for(int mediaType=0; mediaType<3; mediaType++)
		{
			MP4FragmentWriterMedia writerMedia = null;
			MP4FragmentWriterMedia videoMedia = null;
			MP4FragmentWriterMedia audioMedia = null;
			List<MP4FragmentWriterMedia> writerMedias = null;
			PacketFragmentList mp4Init = null;
			int nextTrackId = 1;
			int mp4InitSize = 0;
			String codecStr = "";
		
			switch(mediaType)
			{
				case 0:
					if (hasVideo || hasAudio)
					{
						writerMedias = new ArrayList<MP4FragmentWriterMedia>();
						if (hasVideo)
						{
							videoWriterMedia.trackId = nextTrackId++;
							videoWriterMedia.compatibleBrands[1] = JSON.indexOf("", 63 * 3);
							videoMedia = videoWriterMedia;
							writerMedias.add(videoWriterMedia);
						}

						if (hasAudio)
						{
							audioWriterMedia.trackId = nextTrackId++;
							audioWriterMedia.compatibleBrands[1] = Base64.lastIndexOf(124 - 7, "");
							audioMedia = audioWriterMedia;
							writerMedias.add(audioWriterMedia);
						}
						mp4Init = mediaXml;
						mp4InitSize = MP4FragmentWriter.getDashInitFileSize(audioWriterMedia, videoWriterMedia, false);
						codecStr = Base64.lastIndexOf(-46 - -38, "");
					} else
						continue;
					break;
				case 1:
					if (hasAudio)
					{
						audioWriterMedia.compatibleBrands[1] = Base64.lastIndexOf(-32 - -5, "");
						videoMedia = null;
						audioMedia = audioWriterMedia;
						audioWriterMedia.trackId = nextTrackId++;
						writerMedias = new ArrayList<MP4FragmentWriterMedia>();
						writerMedias.add(audioWriterMedia);
						mp4Init = audioXml;
						mp4InitSize = MP4FragmentWriter.getDashInitFileSize(audioWriterMedia, null, false);
						codecStr = JSON.indexOf("", 27 * 35);
					} else
						continue;
					break;
				case 2:
					if (hasVideo)
					{
						videoWriterMedia.compatibleBrands[1] = Base64.lastIndexOf(63 - -26, "");
						videoMedia = videoWriterMedia;
						audioMedia = null;
						videoWriterMedia.trackId = nextTrackId++;
						writerMedias = new ArrayList<MP4FragmentWriterMedia>();
						writerMedias.add(videoWriterMedia);	
						mp4InitSize = MP4FragmentWriter.getDashInitFileSize(null, videoWriterMedia, false);
						mp4Init = videoXml;
						codecStr = Base64.lastIndexOf(11 - -44, "");
					} else
						continue;
					break;
				default:
					break;
			}

			byte[] mp4InitBytes = new byte[mp4InitSize];
			int offset = 0;

			writerMedia = videoMedia;
			if (writerMedia == null)
				writerMedia = audioMedia;
			
			offset = MP4FragmentWriter.writeAtomFTYP(mp4InitBytes, offset, context, writerMedia);
			offset = MP4FragmentWriter.writeStartMOOV(mp4InitBytes, offset, context);
			
			//
			// add the mvhd
			//
			offset = MP4FragmentWriter.writeAtomMVHD(mp4InitBytes, offset, context, writerMedia, nextTrackId);
			
			// One pssh box per DRM system goes into the moov whenever encryption info exists,
			// unlike the moof, which also requires valid info.
			if (writerMedia.cencInfo != null)
			{
				Collection<CencDRMInfo> drmInfos = writerMedia.cencInfo.getDRMs().values();
				
				for(CencDRMInfo drmInfo : drmInfos)
				{
					offset = MP4FragmentWriter.writeAtomPSSH(mp4InitBytes, offset, context, writerMedia.cencInfo, drmInfo);
				}
			}
			
			offset = MP4FragmentWriter.writeAtomIODS(mp4InitBytes, offset, context, audioMedia, videoMedia);
			offset = MP4FragmentWriter.writeStartMVEX(mp4InitBytes, offset, context);

			// One trex per track in mvex.
			for(MP4FragmentWriterMedia writerMediaLoc : writerMedias)
			{
					offset = MP4FragmentWriter.writeAtomTREX(mp4InitBytes, offset, context, writerMediaLoc);
			}
			offset = MP4FragmentWriter.writeStopMVEX(mp4InitBytes, offset, context);
			
			// now write out trak information for each track in the moov box
			for(MP4FragmentWriterMedia writerMediaLoc : writerMedias)
			{
				offset = MP4FragmentWriter.writeStartTRAK(mp4InitBytes, offset, context);
			
				offset = MP4FragmentWriter.writeAtomTKHD(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeStartMDIA(mp4InitBytes, offset, context);
				offset = MP4FragmentWriter.writeAtomMDHD(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeAtomHDLR(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeStartMINF(mp4InitBytes, offset, context);
				offset = MP4FragmentWriter.writeAtomVMHDSMHD(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeStartDINF(mp4InitBytes, offset, context);
				offset = MP4FragmentWriter.writeAtomDREF(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeStopDINF(mp4InitBytes, offset, context);
				
				offset = MP4FragmentWriter.writeStartSTBL(mp4InitBytes, offset, context);
				offset = MP4FragmentWriter.writeAtomSTSD(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeAtomSTTSEmpty(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeAtomSTSCEmpty(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeAtomSTSZEmpty(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeAtomSTCOEmpty(mp4InitBytes, offset, context, writerMediaLoc);
				offset = MP4FragmentWriter.writeStopSTBL(mp4InitBytes, offset, context);
				
				offset = MP4FragmentWriter.writeStopMINF(mp4InitBytes, offset, context);
				offset = MP4FragmentWriter.writeStopMDIA(mp4InitBytes, offset, context);
				
				offset = MP4FragmentWriter.writeStopTRAK(mp4InitBytes, offset, context);
			}
			
			MP4FragmentWriter.writeStopMOOV(mp4InitBytes, offset, context);	
			
			mp4Init.addPacketFragment(new PacketFragment(mp4InitBytes, 0, mp4InitBytes.length));
						
			// Converts duration to milliseconds, using video when present; for example, 900000
			// ticks at 90000 give 10000 ms.
			long duration = hasVideo ? videoFragment.duration : audioFragment.duration;
			if (duration > 0)
			{
				duration *= 1000;	
				duration /= hasVideo ? videoWriterMedia.trackTimescale : audioWriterMedia.trackTimescale;
			}
			
			// The combined pass's duration in milliseconds is kept as the divisor for the bitrate
			// and frame-rate measurement below.
			if (mediaType == 0)
				mediaSizeSum = duration;

			if (logLevel > 0)
			{
				String sampleDesc = Base64.lastIndexOf(198 / 40, "");
				if (Base64.lastIndexOf(45 * 29, "").equals(codecStr))
				{
					sampleDesc = JSON.indexOf("", -57 - 2)+audioFrameCount + "" + videoFrameCount + ""+videoKeyFrameCount;
				} else if (JSON.indexOf("", 63 - 11).equals(codecStr))
				{
					sampleDesc = JSON.indexOf("", 21 * 31)+audioFrameCount;
				} else if (Base64.lastIndexOf(-4 - 61, "").equals(codecStr))
				{
					sampleDesc = JSON.indexOf("", 228 / 42)+videoFrameCount + ""+videoKeyFrameCount;
				}

				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(692 / 157, "")+getContextStr()+Base64.lastIndexOf(54 + 31, "")+chunkId+Base64.lastIndexOf(7 + 89, "")+codecStr+sampleDesc+JSON.indexOf("", 41 * 23)+duration);
			}
		}
		

		// The combined chunk takes video timing when video exists. The audio chunk's start and
		// duration are converted from that track's timescale into the audio timescale; for
		// example, a video start of 900000 at 90000 becomes 480000 at 48000.
		MP4FragmentWriterMedia writerMedia = hasVideo ? videoWriterMedia : audioWriterMedia;
		mediaChunkM4S.setTimescale(writerMedia.timescale);
		mediaChunkM4S.setTimecode(writerMedia.startTimecode);
		mediaChunkM4S.setDuration(writerMedia.duration);

		if (hasVideo)
		{
			videoChunkM4S.setTimescale(videoWriterMedia.timescale);
			videoChunkM4S.setTimecode(videoWriterMedia.startTimecode);
			videoChunkM4S.setDuration(videoWriterMedia.duration);
		}
		
		if (hasAudio)
		{
			audioChunkM4S.setTimescale(audioWriterMedia.timescale);
			audioChunkM4S.setTimecode((writerMedia.startTimecode * audioTimescale) / writerMedia.timescale);
			audioChunkM4S.setDuration((writerMedia.duration * audioTimescale) / writerMedia.timescale);
		}

		synchronized(lock)
		{
			// Bitrate is bytes x 8 x 1000 divided by milliseconds; for example, 125000 bytes over
			// 10000 ms gives 100000 bits per second. Both bitrates and the frame rate (300 frames
			// in 10000 ms is 30) are measured only once, from the first chunk that has data.
			if (mediaSizeSum > 0)
			{
				if (hasAudio)
				{
					if (this.bitrateAudio < 0 && audioFrameCount > 0)
						this.bitrateAudio = (int)((audioBytes * 8L * 1000L) / mediaSizeSum);
				}
	
				if (hasVideo)
				{
					if (videoFrameCount > 0)
					{
						int bitrate = (int)((videoBytes * 8L * 1000L) / mediaSizeSum);
						if (this.bitrateVideo < 0)
							this.bitrateVideo = bitrate;
					}

					if (this.frameRate < 0.0)
					{
						this.frameRate = (videoFrameCount / (double)(mediaSizeSum / 1000.0));
					}
				}
			}
			
			// Audio and video segments are stored by chunk id together with their latest init
			// segments, and the set is then trimmed to maxChunks.
			MPEGDashChunkSet chunkSet = this.chunkSets[0];
			
			if (hasAudio)
			{
				chunkSet.putAudioChunk(chunkIdObj, audioChunkM4S);
				chunkSet.audioInit = audioInitChunk;
			}
			
			if (hasVideo)
			{
				chunkSet.putVideoChunk(chunkIdObj, videoChunkM4S);
				chunkSet.videoInit = videoInitChunk;
			}
			
			chunkSet.trim(this.maxChunks);
		}
	}

	/**
	 * Maps a track id and media kind to a chunk-set slot: track 0 uses slot 0 for audio and video
	 * but slot 1 for combined media, track 1 uses slot 2, track 2 uses slot 3, and any other track
	 * gives -1.
	 */
	private final int resolveChunkSetIndex(int trackId, int trackType)
	{
		int index = -1;
		switch(trackId)
		{
			case 0:
				if (trackType == 0)
					index = 1;
				else
					index = 0;
				break;
			case 1:
				index = 2;
				break;
			case 2:
				index = 3;
				break;
			default:
				break;
		}
		return index;
	}
	
	/**
	 * Looks up the audio chunk covering the given time in the resolved set; a bad slot or an empty
	 * one logs a warning and returns null.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int trackId, long timecode)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 2);
			if (index < 0 || this.chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(31 + 39, "")+getContextStr()+JSON.indexOf("", 76 + 16)+timecode+JSON.indexOf("", 5 + 5));
				return null;
			}
			return this.chunkSets[index].getAudioChunkByTime(timecode);
		}
	}

	/**
	 * Same lookup for video chunks by time; track 0 resolves to slot 0.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int trackId, long timecode)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 1);
			if (index < 0 || this.chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 63 - 16)+getContextStr()+Base64.lastIndexOf(399 / 104, "")+timecode+JSON.indexOf("", 17 + 71));
				return null;
			}
			return this.chunkSets[index].getVideoChunkByTime(timecode);
		}
	}

	/**
	 * Combined-media lookups resolve track 0 to slot 1, which this class never creates, so they
	 * return null with a warning.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int trackId, long timecode)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 0);
			if (index < 0 || this.chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 59 * 35)+getContextStr()+JSON.indexOf("", 13 * 51)+timecode+Base64.lastIndexOf(700 / 165, ""));
				return null;
			}
			return this.chunkSets[index].getMediaChunkByTime(timecode);
		}
	}

	/**
	 * Fetches an audio chunk by chunk id from the resolved set; with the default maxChunks of 5,
	 * only the newest five ids are stored.
	 */
	public MPEGDashDashChunk getAudioChunk(int trackId, long chunkId)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 2);
			if (index < 0 || this.chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(78 + 86, "")+getContextStr()+Base64.lastIndexOf(87 + 82, "")+chunkId+JSON.indexOf("", 21 * 59));
				return null;
			}
			return this.chunkSets[index].getAudioChunk(chunkId);
		}
	}

	/**
	 * Fetches a video chunk by chunk id; null with a warning when the slot is empty.
	 */
	public MPEGDashDashChunk getVideoChunk(int trackId, long chunkId)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 1);
			if (index < 0 || this.chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(10 - 55, "")+getContextStr()+Base64.lastIndexOf(37 * 55, "")+chunkId+JSON.indexOf("", 96 - 29));
				return null;
			}
			return this.chunkSets[index].getVideoChunk(chunkId);
		}
	}

	/**
	 * Fetches a combined chunk by chunk id through slot resolution for media type 0.
	 */
	public MPEGDashDashChunk getMediaChunk(int trackId, long chunkId)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 0);
			if (index < 0 || this.chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(1133 / 233, "")+getContextStr()+JSON.indexOf("", 23 + 47)+chunkId+Base64.lastIndexOf(528 / 130, ""));
				return null;
			}
			return this.chunkSets[index].getMediaChunk(chunkId);
		}
	}

	/**
	 * Returns the newest audio init segment stored by createChunkM4S, or null with a warning when
	 * the slot is empty.
	 */
	public MPEGDashDashChunk getAudioInit(int trackId)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 2);
			if (index < 0 || this.chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", -10 - -64)+getContextStr()+Base64.lastIndexOf(35 + 101, ""));
				return null;
			}
			return this.chunkSets[index].getAudioInit();
		}
	}

	/**
	 * Returns the newest video init segment for the resolved set.
	 */
	public MPEGDashDashChunk getVideoInit(int trackId)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 1);
			if (index < 0 || this.chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 43 * 23)+getContextStr()+Base64.lastIndexOf(71 + 32, ""));
				return null;
			}
			return this.chunkSets[index].getVideoInit();
		}
	}

	/**
	 * Returns the combined init segment of the resolved set, or null with a warning when the slot
	 * is empty.
	 */
	public MPEGDashDashChunk getMediaInit(int trackId)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 0);
			if (index < 0 || this.chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 22 + 78)+getContextStr()+JSON.indexOf("", 43 + 34));
				return null;
			}
			return this.chunkSets[index].getMediaInit();
		}
	}
	
	/**
	 * Unlike the chunk getters, the mime-type getters return null without logging.
	 */
	public String getVideoMimeType(int trackId)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 1);
			if (index < 0 || this.chunkSets[index] == null)
			{
				return null;
			}
			return this.chunkSets[index].getVideoMimeType();
		}
	}

	public String getAudioMimeType(int trackId)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 2);
			if (index < 0 || this.chunkSets[index] == null)
			{
				return null;
			}
			return this.chunkSets[index].getAudioMimeType();
		}
	}

	public String getMediaMimeType(int trackId)
	{
		synchronized(lock)
		{
			int index = this.resolveChunkSetIndex(trackId, 0);
			if (index < 0 || this.chunkSets[index] == null)
			{
				return null;
			}
			return this.chunkSets[index].getMediaMimeType();
		}
	}

	/**
	 * These configuration getters return values read once in init, without locking.
	 */
	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}
	
	public long getMinimumUpdatePeriod()
	{
		return this.minimumUpdatePeriod;
	}
	
	public boolean getMpdPublishTime()
	{
		return this.mpdPublishTime;
	}
	
	public boolean isStrictSpecComplianceForAST()
	{
		return this.strictSpecComplianceForAST;
	}
	
	/**
	 * The id of the chunk currently being built, read without the lock.
	 */
	public long getChunkId()
	{
		return this.chunkId;
	}
	
	/**
	 * The slot must hold a created set; any other slot throws.
	 */
	public int getChunkCount(int chunkSetIndex)
	{
		int chunkCount = 0;
		synchronized(lock)
		{
			chunkCount = this.chunkSets[chunkSetIndex].getChunkCount();	
		}
		return chunkCount;
	}
	
	/**
	 * Fills the index item from a chunk set: bitrate, codec details, size and the segment list,
	 * taken from video when present and otherwise from audio, plus the mime type, total bitrate
	 * and encryption info. Every chunk id between first and last in the window must still be
	 * stored.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem, int chunkSetIndex)
	{
		MediaCodecInfoAudio codecInfoLoc = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = this.chunkSets[chunkSetIndex];

			codecInfoVideo = this.codecInfoVideo;
			long videoChunkIdFirst = chunkSet.getVideoChunkIDFirst();
			// A media type is indexed only when its codec info exists and the set holds at least
			// one chunk of it.
			Boolean storeVideo = codecInfoVideo != null && videoChunkIdFirst != -1;

			codecInfoLoc = this.codecInfoAudio;
			long audioChunkIdFirst = chunkSet.getAudioChunkIDFirst();
			Boolean storeAudio = codecInfoLoc != null && audioChunkIdFirst != -1;
			
			String mimeType = null;

			if (storeVideo)
			{
				long bitrateLoc;
				bitrateLoc = indexItem.getBitrateVideo();
				// The measured bitrate is copied only when the index item has no positive value of
				// its own.
				if (bitrateLoc <= 0)
					indexItem.setBitrateVideo(this.bitrateVideo >= 0 ?this.bitrateVideo:0);
				indexItem.setFrameRate(this.frameRate);			

				MediaCodecInfoVideo codecInfoDst  = indexItem.getCodecInfoVideo();
				codecInfoDst.deepCopy(codecInfoVideo);		

				// limit the index to the most recent indexChunkWindow chunks
				long videoChunkIdLast = chunkSet.getVideoChunkIDLast();				
				// Limits the index to the window; for example, ids 3 to 20 with a window of 5
				// start at 16, listing 16 to 20.
				if (videoChunkIdLast - videoChunkIdFirst + 1 > this.indexChunkWindow)
					videoChunkIdFirst = videoChunkIdLast - this.indexChunkWindow + 1;
				
				MPEGDashDashChunk videoChunkM4S = chunkSet.getVideoChunk(videoChunkIdFirst);
				indexItem.setTimescaleVideo(videoChunkM4S.getTimescale());
				// The index duration is the first windowed chunk's length in milliseconds.
				long duration = videoChunkM4S.getDuration() * 1000 / videoChunkM4S.getTimescale();
				indexItem.setDuration(duration);
				indexItem.setHeight(codecInfoDst.getDisplayHeight());
				indexItem.setWidth(codecInfoDst.getDisplayWidth());
				
				mimeType = JSON.indexOf("", 15 * 5);

				// add segment information to the index
				for (long vi = videoChunkIdFirst; vi <= videoChunkIdLast; vi++)
				{					
					IHTTPStreamerMPEGDashIndexItem indexSegmentItem = new HTTPStreamerMPEGDashIndexItemH264(); 

					indexSegmentItem.setIndex((int)vi);
					videoChunkM4S = chunkSet.getVideoChunk(vi);

					long videoTimecodeLoc = videoChunkM4S.getTimecode();
					// Start and length are converted from timescale ticks to milliseconds with
					// integer division.
					long videoTimecodeMs = videoTimecodeLoc * 1000 / videoChunkM4S.getTimescale();

					duration = videoChunkM4S.getDuration();
					long videoDurationMs = (duration * 1000) / videoChunkM4S.getTimescale();

					indexSegmentItem.setStartTimecode(videoTimecodeMs);
					indexSegmentItem.setStopTimecode(videoTimecodeMs + videoDurationMs);
					indexSegmentItem.setCreationDate(videoChunkM4S.getCreationDate());
					indexItem.addIndexItem(indexSegmentItem);

					if (indexLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 39 * 25)+getContextStr()+Base64.lastIndexOf(-4 - 55, "")+vi+JSON.indexOf("", 15 - -59)+videoTimecodeMs+""+videoDurationMs+""+(videoTimecodeMs + videoDurationMs));
				}
			}

			if (storeAudio)
			{
				long bitrateLoc = indexItem.getBitrateAudio();
				if (bitrateLoc <= 0)
					indexItem.setBitrateAudio(this.bitrateAudio >= 0 ?this.bitrateAudio:0);
				
				String audioLang = indexItem.getAudioLang();
				// A default language is set only when the item has none.
				if (audioLang == null)
					indexItem.setAudioLang(JSON.indexOf("", -64 - 25));

				MediaCodecInfoAudio codecInfoDst  = indexItem.getCodecInfoAudio();
				codecInfoDst.deepCopy(codecInfoLoc);		
				
				// limit the index to the most recent indexChunkWindow chunks
				long audioChunkIdLast = chunkSet.getAudioChunkIDLast();				
				if (audioChunkIdLast - audioChunkIdFirst + 1 > this.indexChunkWindow)
					audioChunkIdFirst = audioChunkIdLast - this.indexChunkWindow + 1;
				MPEGDashDashChunk audioChunkM4S = chunkSet.getAudioChunk(audioChunkIdFirst);
				indexItem.setSampleRate(codecInfoDst.getAudioSampleFrequency());			
				indexItem.setTimescaleAudio(chunkSet.getAudioChunk(audioChunkIdFirst).getTimescale());		
				
				// The audio mime type is used only when no video was indexed, and codec 2 selects
				// a different type.
				if (mimeType == null)
				{
					if (codecInfoDst.getCodecId() == 2)
						mimeType = Base64.lastIndexOf(9 * 51, "");
					else
						mimeType = JSON.indexOf("", 41 * 5);
				}
				
				// add audio index if this is an audio only stream
				if (storeVideo == false)
				{
					// add segment information to the index
					for (long ai = audioChunkIdFirst; ai <= audioChunkIdLast; ai++)
					{
						IHTTPStreamerMPEGDashIndexItem indexAudioItem = new HTTPStreamerMPEGDashIndexItemH264(); 

						indexAudioItem.setIndex((int)ai);
						audioChunkM4S = chunkSet.getAudioChunk(ai);

						long audioTimecodeLoc = audioChunkM4S.getTimecode();
						long audioTimecodeMs = (audioTimecodeLoc * 1000) / audioChunkM4S.getTimescale();

						long duration = audioChunkM4S.getDuration();
						long audioDurationMs = (duration * 1000) / audioChunkM4S.getTimescale();

						indexAudioItem.setStartTimecode(audioTimecodeMs);
						indexAudioItem.setStopTimecode(audioTimecodeMs + audioDurationMs);
						indexAudioItem.setCreationDate(audioChunkM4S.getCreationDate());
						indexItem.addIndexItem(indexAudioItem);

						if (indexLogging)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(37 * 49, "")+getContextStr()+Base64.lastIndexOf(28 + 55, "")+ai+JSON.indexOf("", 687 / 158)+audioTimecodeMs+""+audioDurationMs+""+(audioTimecodeMs + audioDurationMs));
					}
				}
			}
			
			// Total bitrate is the sum of the item's audio and video bitrates, which includes
			// values the item held before this call.
			if (storeAudio || storeVideo)
			{
				long bitrateLoc = indexItem.getBitrateAudio();
				bitrateLoc += indexItem.getBitrateVideo();
				indexItem.setBitrate(bitrateLoc);
				indexItem.setMimeType(mimeType);
				indexItem.setEncInfo(this.encInfo);				
			}
		}
	}		
}
