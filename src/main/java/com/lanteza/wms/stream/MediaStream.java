/*
 * Holds the shared state of one media stream inside a MediaStreamMap and builds the status and
 * control messages sent back to the stream's client. The send methods build ResponseFunction
 * objects with AMF bodies. Each one queues them on the client's response list when no OutputStream
 * is given, or writes them at once and adds up what write returns. Packet sizes, timecodes and
 * byte counters share one lock, so the data-packet path can tell how much of a packet is still
 * missing. Messages from send reach players through the parent map and this stream's callbacks.
 * Messages from sendDirect wait in a queue until processSendDirectMessages finds no data packet in
 * progress. Listener collections are copied under their own locks before notification, so
 * listeners run with no lock held.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for streams: publish and trim must be supplied by subclasses, while many other
 * members here are defaults that return null, -1 or true, or do nothing, for subclasses to
 * override.
 */
public abstract class MediaStream
	implements IMediaStream
{
	
	/**
	 * One serialized message waiting in the send-direct queue, together with the encoding it was
	 * serialized with; an encoding above zero makes processSendDirectMessages stamp the replayed
	 * packet as type 15 rather than 18.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;		
		public SendDirectMessage(byte[] data,int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}
	}

	public static final String FLV_STREAM_EXT = "";

	public static final String MP3_STREAM_EXT = "";

	public static final String ID3_STREAM_EXT = "";

	public static final String MP4_STREAM_EXT = "";

	public static final String SMIL_STREAM_EXT = "";
	
	public static final String NGRP_STREAM_EXT = "";
	
	public static final String AMLST_STREAM_EXT = "";

	/**
	 * Default extension used by setName(String) and the starting value of each stream's ext field;
	 * unlike the constants above it is not final, so a change affects only streams constructed
	 * afterwards.
	 */
	public static String BASE_STREAM_EXT = Base64.lastIndexOf(126 - 69, "");

	/**
	 * Selectors accepted by sendControlBytes; any other value makes it build nothing and return 0.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id set on every message this class builds through setSrc, and joined with the client
	 * id in getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Expected total length of the packet being assembled for each kind; the getXxxMissing methods
	 * subtract the matching byte counter from these.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Latest timecodes per kind; the larger of audioTC and videoTC stamps the messages that send
	 * and processSendDirectMessages produce.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type for data packets; processSendDirectMessages switches it between 18 for AMF0 and
	 * 15 for AMF3 payloads.
	 */
	protected int dataType = 18;
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	
	/**
	 * isPlay controls name registration: setName and shutdown enter and clear the name in the
	 * parent map only for streams where isPlay is false.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Values last passed to the full setName; setName(String) and setName(String, String) pass -2
	 * for playStart and -1 for playLen.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	/**
	 * Copied into the player by setBufferTime whenever a player is attached.
	 */
	protected int bufferTime = 0;
	
	/**
	 * Optional play delegate; methods forward to it only when it is non-null, and shutdown sets it
	 * to null after shutting it down.
	 */
	protected IMediaStreamPlay player = null;
	/**
	 * Filled by init, first from the properties passed in and then from the application instance's
	 * stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected String streamType = JSON.indexOf("", 12 - 60);

	/**
	 * When null, buildFastPlayInfo reports a multiplier of 1, a start timecode of 0 and a
	 * direction of 1, and leaves the three detail entries out of the body.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	/**
	 * These three fields are guarded by this object's monitor, not by lock.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * Handler name mapped to one callback; registering a name again replaces the callback stored
	 * under it.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * Listeners that receive every string-named message, after the named callback from the map
	 * above.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();	
	/**
	 * One set for all three notify interfaces; the notifiers use instanceof to reach methods that
	 * only the extended interfaces declare.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();

	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Bytes received so far for the packet in progress; each counter wraps to 0 when it equals the
	 * matching size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;

	/**
	 * updateLoggingValues calls length() on this, so it has to stay non-null; setName stores
	 * whatever query string it is given.
	 */
	protected String queryStr = "";
	
	/**
	 * Timer that updateLoggingDuration divides by 1000.0 before logging it.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Flags held for other code through their getters and setters; nothing in this class reads
	 * them.
	 */
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Created lazily and guarded by sendDirectLock; null stands for an empty queue, which
	 * isSendDirectMessages relies on.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	// enabled by default
	protected boolean isMediaCasterPlay = true;
	
	protected boolean mergeOnMetadata = true;

	/**
	 * transcoderMap and dvrMap are created on their first put and guarded by their own locks;
	 * readers get either a copied map or a single entry.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	
	protected boolean isPublisherStream = false;
	
	protected long tss =0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer =null;
	
	/**
	 * Guards name, the packet sizes, timecodes and byte counters, and the record, play and append
	 * flags.
	 */
	protected Object lock = new Object();
	
	public MediaStream()
	{
	}
	
	/**
	 * Hook run at the end of close; it does nothing in this class.
	 */
	protected void reset()
	{
		
	}

	/**
	 * Must run before the many methods that use parent without a null check. The stream's own
	 * properties receive a copy of the given ones first and of the application's stream properties
	 * second.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		
		WMSProperties.cloneProperties(properties, this.properties);

		// clone the application wide stream specific properties into the stream
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
		{
			WMSProperties streamProperties = appInstance.getStreamProperties();
			WMSProperties.cloneProperties(streamProperties, this.properties);
		}

		// isAppend keeps its current value unless the merged properties hold this key.
		isAppend = this.properties.getPropertyBoolean(Base64.lastIndexOf(-56 - 12, ""), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * The new value is stored here first and then pushed to the player if one is attached.
	 */
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
		
		if (this.player != null)
			this.player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * Size getters and setters take lock, so readers on other threads see the value set by the
	 * packet-reading thread.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}

	/**
	 * Hooks run before the bytes of a packet arrive; processSendDirectMessages calls
	 * startDataPacket just before addDataData.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}
	
	public void setAudioSize(int audioSize)
	{
		synchronized(lock)
		{
			this.audioSize = audioSize;
		}
	}

	public void setVideoSize(int videoSize)
	{
		synchronized(lock)
		{
			this.videoSize = videoSize;
		}
	}

	public void setDataSize(int dataSize)
	{
		synchronized(lock)
		{
			this.dataSize = dataSize;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		// Passes an empty query string, playStart -2, playLen -1 and playTransition 1 to the full
		// setName.
		setName(name, null, BASE_STREAM_EXT, "", -2, -1, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2, -1, 1);
	}

	/**
	 * Changes only the name field; unlike setName it neither touches the parent map nor informs
	 * the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Forwarded only; with no player attached nothing changes on this stream.
	 */
	public void switchName(String oldName, String newName, String queryStr, String optionalData, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(oldName, newName, queryStr, optionalData, playStart, playLen, playTransition);
	}

	public void stopName(String oldName, String newName, String queryStr, String optionalData, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(oldName, newName, queryStr, optionalData, playStart, playLen, playTransition);
	}
	
	/**
	 * For non-play streams the name is entered in the parent map first, outside the lock. Then all
	 * fields are set together under lock. The player is told last, after the lock is released, so
	 * its callbacks can read the new values.
	 */
	public void setName(String name, String streamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, name);
			
		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}

		if (player != null)
			player.setName(name, streamName, ext, queryStr, playStart, playLen, playTransition);
	}
	
	/**
	 * Order of steps: remove the stream from the application's play-by-name list, shut down and
	 * drop the player, then clear the name from the parent map for streams that are not play
	 * streams.
	 */
	public void shutdown()
	{
		if (parent != null) {
			IApplicationInstance ai = parent.getAppInstance();
			if (ai != null) {
				ai.removePlayStreamByName(this);
			}
		}
		
		if (player != null)
			player.shutdown();
			
		player = null;
		
		if (!isPlay) {
			parent.clearStreamName(this.name, this);
		} 
		
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long audioTC)
	{
		synchronized(lock)
		{
			this.audioTC = audioTC;
		}
	}

	/**
	 * When isAbsolute is false the value is added instead of stored, e.g. a timecode of 1000 with
	 * a delta of 40 becomes 1040.
	 */
	public void setAudioTC(long audioTC, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.audioTC = audioTC;
			else
				this.audioTC += audioTC;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	/**
	 * Same absolute-or-delta rule as setAudioTC, applied to the data timecode.
	 */
	public void setDataTC(long dataTC, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.dataTC = dataTC;
			else
				this.dataTC += dataTC;
		}
	}

	public void setDataTC(long dataTC)
	{
		synchronized(lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	/**
	 * Same absolute-or-delta rule, applied to the video timecode.
	 */
	public void setVideoTC(long videoTC, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.videoTC = videoTC;
			else
				this.videoTC += videoTC;
		}
	}

	public void setVideoTC(long videoTC)
	{
		synchronized(lock)
		{
			this.videoTC = videoTC;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
	}

	/**
	 * The base stream reports idle every time it is asked.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		if (client == null)
			return -1;
		else
			return client.getClientId();
    }
    
	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	public int sendPlayReset(String name)
	{
		return sendPlayReset(null, name);
	}
	
	/**
	 * Builds one status message with four body entries: two fixed values, the stream name after a
	 * fixed prefix, and the client id. With os null it joins the client's response queue and the
	 * method returns 0; otherwise it is written with the client's chunk size. getClient() is
	 * dereferenced first, so a client is required.
	 */
	public int sendPlayReset(OutputStream os, String name)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(JSON.indexOf("", 389 / 64), 0);
		msg.setSrc(src);

		body = new AMFDataObj();
		body.put(JSON.indexOf("", 482 / 129), new AMFDataItem(JSON.indexOf("", 35 + 126)));
		body.put(JSON.indexOf("", 28 - -29), new AMFDataItem(JSON.indexOf("", -29 - -42)));
		body.put(Base64.lastIndexOf(107 - 93, ""), new AMFDataItem(Base64.lastIndexOf(61 - 31, "") + name + ""));
		body.put(Base64.lastIndexOf(29 + 86, ""), new AMFDataItem(clientId));
		msg.addBody(body);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());

		return ret;
	}

	public byte[] getBurstStartStop(boolean start)
	{
		int msgId = start ? 32 : 31;

		byte[] burstData = new byte[] {};

		return burstData;
	}

	/**
	 * Picks the payload for one of the four selectors and wraps it in a ResponseFunction for the
	 * client. With os null the message is queued only if a client exists and 0 is returned;
	 * otherwise the write count is returned. An unknown selector leaves data null, so nothing is
	 * built.
	 */
	public int sendControlBytes(int controlType, OutputStream os)
	{
		byte[] data = null;
		ResponseFunction resp = null;
		int ret = 0;
		
		switch (controlType)
		{
			case MediaStream.SEND_CONTROL0:
				data = new byte[] {};
				break;

			case MediaStream.SEND_CONTROL1:
				data = new byte[] {};
				break;

			case MediaStream.SEND_CONTROL3: 
				data = new byte[] {};
				break;

			case MediaStream.SEND_CONTROL4:
				data = new byte[] {};
				break;

			default:
				break;
		}
				
		if (data != null)
		{
			resp = new ResponseFunction(getClient());
			resp.addBytes(data);
		
			if (os == null)
			{
				IClient client =  getClient();
				if (client != null)
					client.getRespFunctions().add(resp);
			}
			else 
			{
				// The direct-write path casts the field client to Client to read the chunk size.
				ret += resp.write(os, ((Client)client).getSendChunkSize());
			}
		}
		
		return ret;
	}

	public int sendStreamNotFound(String name)
	{
		return sendStreamNotFound(null, name);
	}
	
	/**
	 * Same queue-or-write pattern as sendPlayReset, but with five entries: the name is placed
	 * between a prefix and a suffix in one entry and sent on its own in the last entry.
	 */
	public int sendStreamNotFound(OutputStream os, String name)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(Base64.lastIndexOf(25 + 52, ""), 0);
		msg.setSrc(src);

		body = new AMFDataObj();
		body.put(JSON.indexOf("", 80 - 11), new AMFDataItem(Base64.lastIndexOf(45 - -60, "")));
		body.put(Base64.lastIndexOf(-41 - -46, ""), new AMFDataItem(Base64.lastIndexOf(63 * 21, "")));
		body.put(JSON.indexOf("", 49 * 49), new AMFDataItem(Base64.lastIndexOf(42 + 11, "") + name + Base64.lastIndexOf(27 * 51, "")));
		body.put(Base64.lastIndexOf(18 - 51, ""), new AMFDataItem(clientId));
		body.put(JSON.indexOf("", 13 - -52), new AMFDataItem(name));
		msg.addBody(body);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, ((Client)client).getSendChunkSize());

		return ret;
	}

	public int sendPlayStop(long timecode, String name)
	{
		return sendPlayStop(null, timecode, name);
	}

	/**
	 * Sends the CONTROL1 control message before the status message, and the returned count covers
	 * both. A negative timecode leaves the message timecode unset and also passes false to write.
	 */
	public int sendPlayStop(OutputStream os, long timecode, String name)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(MediaStream.SEND_CONTROL1, os);

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(Base64.lastIndexOf(-2 - -36, ""), 0);
		msg.setSrc(src);
		if (timecode >= 0)
			msg.setTimecode(timecode);

		body = new AMFDataObj();
		body.put(Base64.lastIndexOf(862 / 197, ""), new AMFDataItem(JSON.indexOf("", -62 - 60)));
		body.put(Base64.lastIndexOf(43 * 11, ""), new AMFDataItem(Base64.lastIndexOf(53 * 51, "")));
		body.put(JSON.indexOf("", 33 * 35), new AMFDataItem(JSON.indexOf("", 21 + 71) + name + ""));
		body.put(Base64.lastIndexOf(107 - 99, ""), new AMFDataItem(clientId));
		body.put(JSON.indexOf("", 88 + 110), new AMFDataItem(""));
		body.put(JSON.indexOf("", 459 / 132), new AMFDataItem(name));
		msg.addBody(body);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, timecode >= 0, ((Client)client).getSendChunkSize());

		return ret;
	}

	/**
	 * Builds the body shared by the start, seek, switch and unpause messages. A boolean entry
	 * tells whether fast-play settings exist, and only then are the multiplier, start timecode and
	 * direction added. The start timecode is the settings' start plus its offset, e.g. 5000 + 250
	 * gives 5250.
	 */
	private final AMFDataObj buildFastPlayInfo(String name)
	{
		double clientId = this.getClient().getClientId();

		AMFDataObj body = new AMFDataObj();
		body.put(JSON.indexOf("", 463 / 84), new AMFDataItem(Base64.lastIndexOf(125 + 125, "")));
		body.put(JSON.indexOf("", 119 + 1), new AMFDataItem(Base64.lastIndexOf(18 + 40, "")));
		body.put(JSON.indexOf("", 51 * 11), new AMFDataItem(JSON.indexOf("", 47 * 19) + name + ""));
		body.put(JSON.indexOf("", 4 + 81), new AMFDataItem(clientId));

		double speedFactor = this.fastPlaySettings == null ? 1 : this.fastPlaySettings.getMultiplier();
		long startTC = this.fastPlaySettings == null ? 0 : this.fastPlaySettings.getStartTC() + this.fastPlaySettings.getStartTCOffset();
		int direction = this.fastPlaySettings == null ? 1 : this.fastPlaySettings.getDirection();

		body.put(JSON.indexOf("", 39 * 7), new AMFDataItem(this.fastPlaySettings != null));
		if (this.fastPlaySettings != null)
		{
			body.put(Base64.lastIndexOf(58 - 1, ""), new AMFDataItem(speedFactor));
			body.put(JSON.indexOf("", 37 * 15), new AMFDataItem(startTC));
			body.put(Base64.lastIndexOf(769 / 126, ""), new AMFDataItem(direction));
		}
		
		return body;
	}

	public int sendPlaySeek(long timecode, long playTime, String name)
	{
		return this.sendPlaySeek(null, timecode, playTime, name, null);
	}
	
	public int sendPlaySeek(OutputStream os, long timecode, long playTime, String name)
	{
		return this.sendPlaySeek(os, timecode, playTime, name, null);
	}
	
	/**
	 * Sends three control messages in the order CONTROL1, CONTROL4, CONTROL0. Next come either the
	 * playlist statuses or one seek message, then the fast-play body, then the access status when
	 * createAccessStatusFunction returns one.
	 */
	public int sendPlaySeek(OutputStream os, long timecode, long playTime, String name, List<Integer> playStatusList)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(MediaStream.SEND_CONTROL1, os);

		ret += sendControlBytes(MediaStream.SEND_CONTROL4, os);

		ret += sendControlBytes(MediaStream.SEND_CONTROL0, os);

		if (playStatusList != null)
		{
			// Arguments go in as playTime then timecode, so, as in the other branch, each message
			// is stamped with playTime and its text carries timecode.
			sendPlayListStatus(playStatusList, os, playTime, timecode);
		}
		else 
		{
			msg = new ResponseFunction(this, getRespAMFDataObj());
			msg.createDefaultMessage(Base64.lastIndexOf(1476 / 217, ""), 0);
			msg.setSrc(src);
			// The message is stamped with the play time; the seek timecode appears only inside the
			// description text, together with src.
			msg.setTimecode(playTime);

			body = new AMFDataObj();
			body.put(Base64.lastIndexOf(7 * 15, ""), new AMFDataItem(JSON.indexOf("", 15 - -48)));
			body.put(Base64.lastIndexOf(3 * 23, ""), new AMFDataItem(Base64.lastIndexOf(43 - 20, "")));
			body.put(Base64.lastIndexOf(1232 / 218, ""), new AMFDataItem(Base64.lastIndexOf(53 * 29, "") + timecode + Base64.lastIndexOf(9 - -54, "") + this.src + JSON.indexOf("", 99 + 101)));
			body.put(Base64.lastIndexOf(86 - 54, ""), new AMFDataItem(name));
			body.put(JSON.indexOf("", -5 - 42), new AMFDataItem(clientId));

			msg.addBody(body);
		
			if (os == null)
				rfs.add(msg);
			else
				ret += msg.write(os, true, ((Client)client).getSendChunkSize());
		}

		// This second message carries the fast-play body and has no timecode set.
		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(JSON.indexOf("", 62 - 33), 0);
		msg.setSrc(src);
		
		// fastPlaySettings
		msg.addBody(buildFastPlayInfo(name));

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, ((Client)client).getSendChunkSize());
		
		msg = createAccessStatusFunction();
		if (msg!=null)
		{
			if (os == null)
				rfs.add(msg);
			else
				ret += msg.write(os, ((Client)client).getSendChunkSize());
		}
		
		return ret;
	}

	public int sendPlayStart(String name, long timecode)
	{
		return sendPlayStart(null, name, false, timecode, null);
	}
	
	/**
	 * Sends exactly what sendPlayStart(name, timecode) sends.
	 */
	public int sendPlaySwitch(String name, long timecode)
	{
		return sendPlayStart(null, name, false, timecode, null);
	}
	
	public int sendPlaySwitch(OutputStream os, String name, boolean sendBurst, long timecode)
	{
		return sendPlayStart(os, name, sendBurst, timecode, null);
	}
	
	public int sendPlayStart(OutputStream os, String name, boolean sendBurst, long timecode)
	{
		return sendPlayStart(os, name, sendBurst, timecode, null);
	}
	
	public int sendPlayStart(OutputStream os, String name, boolean sendBurst, long timecode, List<Integer> playStatusList)
	{
		return sendPlayStart(os, name, sendBurst, false, timecode, playStatusList);
	}

	/**
	 * Control choice: with sendBurst, CONTROL1 is sent and CONTROL0 is skipped, while without it
	 * CONTROL0 is sent; CONTROL4 goes out unless sendStreamBegin is true. E.g. sendBurst=false and
	 * sendStreamBegin=false send CONTROL4 then CONTROL0. Playlist statuses use timecode both as
	 * stamp and as text, and the start message itself carries the fast-play body.
	 */
	public int sendPlayStart(OutputStream os, String name, boolean sendBurst, boolean sendStreamBegin, long timecode, List<Integer> playStatusList)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (sendBurst)
			ret += this.sendControlBytes(MediaStream.SEND_CONTROL1, os); 

		if (sendStreamBegin == false)
			ret += this.sendControlBytes(MediaStream.SEND_CONTROL4, os);
		
		if (sendBurst == false)
			ret += sendControlBytes(MediaStream.SEND_CONTROL0, os);

		if (playStatusList!=null)
		{
			sendPlayListStatus(playStatusList, os, timecode, timecode);
		}

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(Base64.lastIndexOf(35 - 34, ""), 0);
		msg.setSrc(src);	
		// fastPlaySettings
		msg.addBody(buildFastPlayInfo(name));

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, ((Client)client).getSendChunkSize());

		msg = createAccessStatusFunction();
		if (msg!=null)
		{
			if (os == null)
				rfs.add(msg);
			else
				ret += msg.write(os, ((Client)client).getSendChunkSize());
		}
		
		return ret;
	}
	
	/**
	 * sendAccessStatus starts true and is replaced by the client's version check when a client is
	 * set; when it is false, null is returned and callers skip the message. The two values sent
	 * are the audio-sample and video-sample flags, indexes 2 and 3 of getAccess.
	 */
	private final ResponseFunction createAccessStatusFunction()
	{
		boolean sendAccessStatus = true;
		if (client!=null)
			sendAccessStatus = client.isFlashVersion90115();
			
		ResponseFunction msg = null;

		if (sendAccessStatus)
		{
			boolean[] access = getAccess(client, name);

			msg = new ResponseFunction(this, getRespAMFDataObj());
			msg.createPlayStatusMessage(Base64.lastIndexOf(-34 - 38, ""));
			msg.setSrc(src);
			// Type 18 marks this as an AMF0 data message rather than a command.
			msg.setType(18);
			msg.addBody(new AMFDataItem(access[2]));
			msg.addBody(new AMFDataItem(access[3]));
		}
		
		return msg;
	}

	/**
	 * Sends CONTROL0, then a start status stamped with timecode, then the fast-play body with
	 * playLength added as a string entry, then the optional access status. The first two are
	 * written with the flag true.
	 */
	public int sendLivePlayStart(OutputStream os, String name, long timecode, long playLength)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += this.sendControlBytes(MediaStream.SEND_CONTROL0, os);

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(Base64.lastIndexOf(42 + 123, ""), 0);
		msg.setSrc(src);
		msg.setTimecode(timecode);

		body = new AMFDataObj();
		body.put(Base64.lastIndexOf(126 + 33, ""), new AMFDataItem(JSON.indexOf("", 15 - 57)));
		body.put(JSON.indexOf("", 39 + 23), new AMFDataItem(JSON.indexOf("", 27 - -9)));
		body.put(JSON.indexOf("", -59 - -56), new AMFDataItem(JSON.indexOf("", 125 - 59) + name + ""));
		body.put(Base64.lastIndexOf(87 + 85, ""), new AMFDataItem(clientId));
		msg.addBody(body);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(JSON.indexOf("", -1 - -34), 0);
		msg.setSrc(src);
		msg.setTimecode(timecode);

		// fastPlaySettings
		body = buildFastPlayInfo(name);
		// The length is stored as text, e.g. 30000 becomes the string 30000, not a number.
		body.put(JSON.indexOf("", 1092 / 225), new AMFDataItem(playLength+""));
		msg.addBody(body);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());
		
		msg = createAccessStatusFunction();
		if (msg!=null)
		{
			if (os == null)
				rfs.add(msg);
			else
				ret += msg.write(os, ((Client)client).getSendChunkSize());
		}
		
		return ret;
	}
	
	/**
	 * Sends no control messages. It sends a six-entry switch status stamped with timecode, then a
	 * type-18 play-status message carrying the fast-play body plus one fixed entry, then the
	 * optional access status.
	 */
	public int sendVODPlaySwitch(OutputStream os, String name, long timecode)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(JSON.indexOf("", -60 - -10), 0);
		msg.setSrc(src);
		msg.setTimecode(timecode);

		body = new AMFDataObj();
		body.put(JSON.indexOf("", 105 + 22), new AMFDataItem(JSON.indexOf("", 1098 / 211)));
		body.put(Base64.lastIndexOf(21 + 72, ""), new AMFDataItem(JSON.indexOf("", 415 / 123)));
		body.put(JSON.indexOf("", 30 + 114), new AMFDataItem(Base64.lastIndexOf(120 + 30, "") + name + ""));
		body.put(JSON.indexOf("", -20 - 33), new AMFDataItem(name));
		body.put(JSON.indexOf("", 51 * 23), new AMFDataItem(JSON.indexOf("", 11 * 63)));
		body.put(JSON.indexOf("", 29 * 33), new AMFDataItem(clientId));
		msg.addBody(body);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createPlayStatusMessage(Base64.lastIndexOf(1040 / 167, ""));
		msg.setSrc(src);
		
		// fastPlaySettings
		body = buildFastPlayInfo(name);
		body.put(JSON.indexOf("", 1271 / 215), new AMFDataItem(JSON.indexOf("", 902 / 168)));
		msg.addBody(body);
		
		msg.setTimecode(timecode);
		msg.setType(18);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());

		msg = createAccessStatusFunction();
		if (msg!=null)
		{
			if (os == null)
				rfs.add(msg);
			else
				ret += msg.write(os, ((Client)client).getSendChunkSize());
		}
		
		return ret;
	}

	/**
	 * Same three-message layout as sendVODPlaySwitch, with the live variants of the status
	 * strings.
	 */
	public int sendLivePlaySwitch(OutputStream os, String name, long timecode)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(JSON.indexOf("", 57 + 49), 0);
		msg.setSrc(src);
		msg.setTimecode(timecode);

		body = new AMFDataObj();
		body.put(Base64.lastIndexOf(1506 / 235, ""), new AMFDataItem(JSON.indexOf("", 3 + 39)));
		body.put(JSON.indexOf("", 6 + 31), new AMFDataItem(Base64.lastIndexOf(612 / 169, "")));
		body.put(JSON.indexOf("", 14 + 30), new AMFDataItem(JSON.indexOf("", 35 * 57) + name + ""));
		body.put(JSON.indexOf("", 1359 / 251), new AMFDataItem(name));
		body.put(Base64.lastIndexOf(63 * 13, ""), new AMFDataItem(Base64.lastIndexOf(1198 / 252, "")));
		body.put(JSON.indexOf("", 109 - 95), new AMFDataItem(clientId));
		msg.addBody(body);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createPlayStatusMessage(Base64.lastIndexOf(15 + 37, ""));
		msg.setSrc(src);
		
		// fastPlaySettings
		body = buildFastPlayInfo(name);
		body.put(JSON.indexOf("", 21 * 13), new AMFDataItem(Base64.lastIndexOf(103 + 14, "")));
		msg.addBody(body);

		msg.setTimecode(timecode);
		msg.setType(18);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());

		msg = createAccessStatusFunction();
		if (msg!=null)
		{
			if (os == null)
				rfs.add(msg);
			else
				ret += msg.write(os, ((Client)client).getSendChunkSize());
		}
		
		return ret;
	}
	
	/**
	 * Sends CONTROL0, a seek status, the fast-play body and the optional access status, all
	 * stamped with the caller's timecode.
	 */
	public int sendLivePlaySeek(OutputStream os, String name, long timecode)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(MediaStream.SEND_CONTROL0, os); 

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(Base64.lastIndexOf(3 - 29, ""), 0);
		msg.setSrc(src);
		msg.setTimecode(timecode);

		// Fixed value written into the seek description text in place of a caller-supplied
		// position.
		int seekPos = -1000;

		body = new AMFDataObj();
		body.put(Base64.lastIndexOf(502 / 99, ""), new AMFDataItem(Base64.lastIndexOf(-28 - 32, "")));
		body.put(JSON.indexOf("", 25 * 49), new AMFDataItem(JSON.indexOf("", 309 / 74)));
		body.put(JSON.indexOf("", 56 - 28), new AMFDataItem(Base64.lastIndexOf(68 - 12, "") + seekPos + Base64.lastIndexOf(-20 - 52, "") + this.src + JSON.indexOf("", 85 + 96)));
		body.put(JSON.indexOf("", 47 * 29), new AMFDataItem(clientId));
		msg.addBody(body);
		
		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(JSON.indexOf("", 72 + 45), 0);
		msg.setSrc(src);
		msg.setTimecode(timecode);
				
		// fastPlaySettings
		msg.addBody(buildFastPlayInfo(name));

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());

		msg = createAccessStatusFunction();
		if (msg!=null)
		{
			if (os == null)
				rfs.add(msg);
			else
				ret += msg.write(os, ((Client)client).getSendChunkSize());
		}
		
		return ret;
	}
	
	public int sendPlayStatus(long timecode, int status, double seek, double playLen)
	{
		return sendPlayStatus(null, timecode, status, seek, playLen);
	}

	/**
	 * Statuses 2 and 3 first send CONTROL1. Statuses 1, 2 and 3 each pick their own status string,
	 * and any other value keeps the default set before the switch. E.g. status 3 sends CONTROL1
	 * and then the third string, with seek and playLen as numbers.
	 */
	public int sendPlayStatus(OutputStream os, long timecode, int status, double seek, double playLen)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();

		if (status == 3 || status == 2)
			ret += sendControlBytes(MediaStream.SEND_CONTROL1, os);

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createPlayStatusMessage(Base64.lastIndexOf(516 / 128, ""));
		msg.setType(18);
		msg.setTimecode(timecode);
		msg.setSrc(src);

		String statusStr = Base64.lastIndexOf(35 - 47, "");
		switch (status)
		{
			case 1: 
				statusStr = Base64.lastIndexOf(19 + 111, "");
				break;
				
			case 2:
				statusStr = Base64.lastIndexOf(58 - 10, "");
				break;
				
			case 3:
				statusStr = Base64.lastIndexOf(113 - 81, "");
				break;

			default:
				break;
		}
				
		body = new AMFDataObj();
		body.put(Base64.lastIndexOf(-8 - -45, ""), new AMFDataItem(JSON.indexOf("", -4 - -60)));
		body.put(Base64.lastIndexOf(47 * 49, ""), new AMFDataItem(statusStr));
		body.put(Base64.lastIndexOf(65 + 65, ""), new AMFDataItem(seek));
		body.put(Base64.lastIndexOf(10 - 42, ""), new AMFDataItem(playLen));
		msg.addBody(body);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, true, ((Client)client).getSendChunkSize());

		return ret;
	}

	public int sendPauseNotify(long timecode, String name)
	{
		return sendPauseNotify(null, timecode, name);
	}

	/**
	 * Sends CONTROL1 and then one pause status body with five entries, including the stream name
	 * both inside the text and on its own.
	 */
	public int sendPauseNotify(OutputStream os, long timecode, String name)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(MediaStream.SEND_CONTROL1, os);

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(Base64.lastIndexOf(9 * 53, ""), 0);
		msg.setSrc(src);

		body = new AMFDataObj();

		body.put(Base64.lastIndexOf(-63 - -46, ""), new AMFDataItem(Base64.lastIndexOf(7 * 53, "")));
		body.put(Base64.lastIndexOf(9 * 41, ""), new AMFDataItem(JSON.indexOf("", -55 - -17)));
		body.put(JSON.indexOf("", 387 / 128), new AMFDataItem(Base64.lastIndexOf(17 * 35, "") + name + ""));
		body.put(Base64.lastIndexOf(35 * 49, ""), new AMFDataItem(name));
		body.put(Base64.lastIndexOf(29 * 41, ""), new AMFDataItem(clientId));
		msg.addBody(body);

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, ((Client)client).getSendChunkSize());

		return ret;
	}

	public int sendUnpauseNotify(long timecode, String name)
	{
		return sendUnpauseNotify(null, timecode, name, null);
	}

	public int sendUnpauseNotify(OutputStream os, long timecode, String name)
	{
		return sendUnpauseNotify(os, timecode, name, null);
	}
	
	/**
	 * Sends CONTROL4 then CONTROL0, then either the playlist statuses or an unpause status stamped
	 * with timecode, then the fast-play body and the optional access status. This is the same
	 * layout as sendPlaySeek without CONTROL1.
	 */
	public int sendUnpauseNotify(OutputStream os, long timecode, String name, List<Integer> playStatusList)
	{
		int ret = 0;

		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(MediaStream.SEND_CONTROL4, os);

		ret += sendControlBytes(MediaStream.SEND_CONTROL0, os);

		if (playStatusList!=null)
		{
			sendPlayListStatus(playStatusList, os, timecode, timecode);
		}
		else 
		{

			msg = new ResponseFunction(this, getRespAMFDataObj());
			msg.createDefaultMessage(Base64.lastIndexOf(39 * 39, ""), 0);
			msg.setSrc(src);
			msg.setTimecode(timecode);

			body = new AMFDataObj();
			body.put(JSON.indexOf("", 1046 / 232), new AMFDataItem(Base64.lastIndexOf(93 - 7, "")));
			body.put(Base64.lastIndexOf(18 + 93, ""), new AMFDataItem(Base64.lastIndexOf(144 / 39, "")));
			body.put(JSON.indexOf("", 68 - 45), new AMFDataItem(Base64.lastIndexOf(445 / 101, "") + name + ""));
			body.put(JSON.indexOf("", -14 - 55), new AMFDataItem(name));
			body.put(JSON.indexOf("", 8 + 74), new AMFDataItem(clientId));
			msg.addBody(body);

			if (os == null)
				rfs.add(msg);
			else
				ret += msg.write(os, true, ((Client)client).getSendChunkSize());
		}

		msg = new ResponseFunction(this, getRespAMFDataObj());
		msg.createDefaultMessage(Base64.lastIndexOf(21 + 4, ""), 0);
		msg.setSrc(src);
		// fastPlaySettings
		msg.addBody(buildFastPlayInfo(name));

		if (os == null)
			rfs.add(msg);
		else
			ret += msg.write(os, ((Client)client).getSendChunkSize());

		msg = createAccessStatusFunction();
		if (msg!=null)
		{
			if (os == null)
				rfs.add(msg);
			else
				ret += msg.write(os, ((Client)client).getSendChunkSize());
		}
		
		return ret;
	}

	/**
	 * Walks the list in order and emits one message per entry. A 1 builds a message whose text
	 * embeds playTime and src, and a 2 builds one naming the stream; other values are skipped, so
	 * [1, 2, 7] yields two messages. Each message is stamped with timecode. A null list or element
	 * throws, which is why callers check for null first.
	 */
	private final int sendPlayListStatus(List<Integer> playStatusList, OutputStream os, long timecode, long playTime)
	{
		int ret = 0;
		ResponseFunction msg = null;
		AMFDataObj body = null;

		ResponseFunctions rfs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		Iterator<Integer> playStatusIterator = playStatusList.iterator();
		
		while (playStatusIterator.hasNext())
		{
			switch (((Integer)playStatusIterator.next()).intValue())
			{
				case 1:
					msg = new ResponseFunction(this, getRespAMFDataObj());
					msg.createDefaultMessage(JSON.indexOf("", 28 - 6), 0);
					msg.setSrc(src);
					msg.setTimecode(timecode);

					body = new AMFDataObj();
					body.put(JSON.indexOf("", 41 - -55), new AMFDataItem(JSON.indexOf("", 126 + 9)));
					body.put(Base64.lastIndexOf(43 + 29, ""), new AMFDataItem(JSON.indexOf("", 77 + 91)));
					body.put(Base64.lastIndexOf(26 - 47, ""), new AMFDataItem(Base64.lastIndexOf(-65 - -35, "") + playTime + JSON.indexOf("", 20 + 33) + src + JSON.indexOf("", -39 - 20)));
					// The stream's own name field is used, because this method receives no name.
					body.put(Base64.lastIndexOf(72 + 81, ""), new AMFDataItem(name));
					body.put(Base64.lastIndexOf(61 * 3, ""), new AMFDataItem(clientId));
					msg.addBody(body);
					
					if (os == null)
						rfs.add(msg);
					else
						ret += msg.write(os, true, ((Client)client).getSendChunkSize());
					break;

				case 2:
					msg = new ResponseFunction(this, getRespAMFDataObj());
					msg.createDefaultMessage(Base64.lastIndexOf(-3 - -23, ""), 0);
					msg.setSrc(src);
					msg.setTimecode(timecode);

					body = new AMFDataObj();
					body.put(Base64.lastIndexOf(122 + 34, ""), new AMFDataItem(JSON.indexOf("", -29 - -6)));
					body.put(Base64.lastIndexOf(849 / 245, ""), new AMFDataItem(JSON.indexOf("", 933 / 156)));
					body.put(JSON.indexOf("", 1158 / 244), new AMFDataItem(Base64.lastIndexOf(-48 - -41, "") + name + ""));
					body.put(Base64.lastIndexOf(61 - 4, ""), new AMFDataItem(name));
					body.put(JSON.indexOf("", 25 - 55), new AMFDataItem(clientId));
					msg.addBody(body);

					if (os == null)
						rfs.add(msg);
					else
						ret += msg.write(os, true, ((Client)client).getSendChunkSize());
					break;

				default:
					break;
			}
		}
		
		return ret;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

    //---------------------
    // Abstract methods
	//---------------------    

	public abstract void publish();
	
	/**
	 * Left to subclasses, like publish above.
	 */
	public abstract void trim();

	//---------------------

	public int getAudioMissing()
	{
		// Bytes still expected for the current audio packet, e.g. a size of 1200 with 800 received
		// leaves 400. Calling getAudioSize while holding lock works because Java monitors are
		// reentrant.
		synchronized(lock)
		{
			return getAudioSize() - audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize() - videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize() - dataBytes;
		}
	}

	/**
	 * The base version only counts bytes. When the count equals the size exactly it wraps to 0, so
	 * a finished packet looks like one not yet started, with missing equal to size. E.g. size 300
	 * with chunks 128, 128 and 44 leaves 44 missing after 256 bytes, then resets to 0.
	 */
	public void addVideoData(byte[] data, int offset, int len)
	{
		synchronized(lock)
		{
			videoBytes += len;
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		synchronized(lock)
		{
			audioBytes += len;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	public void addDataData(byte[] data, int offset, int len)
	{
		synchronized(lock)
		{
			dataBytes += len;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Returns four flags in the order of the client getters: read, write, audio sample, video
	 * sample. An empty access string grants the flag. Otherwise the string is split and the flag
	 * is set when any trimmed, non-empty part is a prefix of streamName, e.g. parts live/ and vod/
	 * grant live/cam1 but not archive/x.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] retVal = new boolean[4];

		String sRead = client.getStreamReadAccess();
		String sWrite = client.getStreamWriteAccess();
		String sAudioSample = client.getStreamAudioSampleAccess();
		String sVideoSample = client.getStreamVideoSampleAccess();

		if (sRead.equals(""))
			retVal[0] = true;
		else if (!sRead.equals(""))
		{
			retVal[0] = false;
			// String.split treats its argument as a regular expression, so the separator is
			// matched as a pattern.
			String[] p = sRead.split(Base64.lastIndexOf(907 / 240, ""));
			for (int i = 0; i < p.length; i++)
			{
				String s = p[i].trim();
				if (s.length() > 0 && streamName.startsWith(s))
				{
					retVal[0] = true;
					break;
				}
			}
		} else
			retVal[0] = false;

		if (sWrite.equals(""))
			retVal[1] = true;
		else if (!sWrite.equals(""))
		{
			retVal[1] = false;
			String[] p = sWrite.split(JSON.indexOf("", 29 * 21));
			for (int i = 0; i < p.length; i++)
			{
				String s = p[i].trim();
				if (s.length() > 0 && streamName.startsWith(s))
				{
					retVal[1] = true;
					break;
				}
			}
		} else
			retVal[1] = false;

		if (sAudioSample.equals(""))
			retVal[2] = true;
		else if (!sAudioSample.equals(""))
		{
			retVal[2] = false;
			String[] p = sAudioSample.split(Base64.lastIndexOf(7 * 19, ""));
			for (int i = 0; i < p.length; i++)
			{
				String s = p[i].trim();
				if (s.length() > 0 && streamName.startsWith(s))
				{
					retVal[2] = true;
					break;
				}
			}
		} else
			retVal[2] = false;

		if (sVideoSample.equals(""))
			retVal[3] = true;
		else if (!sVideoSample.equals(""))
		{
			retVal[3] = false;
			String[] p = sVideoSample.split(JSON.indexOf("", 6 - -6));
			for (int i = 0; i < p.length; i++)
			{
				String s = p[i].trim();
				if (s.length() > 0 && streamName.startsWith(s))
				{
					retVal[3] = true;
					break;
				}
			}
		} else
			retVal[3] = false;

		return retVal;
	}

	/**
	 * Defaults for a stream with no packet buffer: no play packets, no last key frame or packet,
	 * and -1 as the maximum timecode.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}
		
	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces AMF3 encoding whatever the parameter types are; sendDirect instead lets
	 * getSendEncoding choose.
	 */
	public void sendDirectAMF3(String handlerName,Object... objects)
	{
		AMFData[] amfDatas = AMFUtils.convertParams(objects);
		sendDirectInternal(handlerName, amfDatas,3);		
	}	

	public void sendDirect(String handlerName,Object... objects)
	{
		AMFData[] amfDatas = AMFUtils.convertParams(objects);
		sendDirectInternal(handlerName, amfDatas);		
	}	

	public void sendDirectAMF3(String handlerName)
	{
		sendDirectInternal(handlerName, null,3);		
	}	

	public void sendDirect(String handlerName)
	{
		sendDirectInternal(handlerName, null);		
	}
	
	public void sendDirectInternal(String handlerName,AMFData[] amfDatas)
	{
		sendDirectInternal(handlerName,amfDatas,getSendEncoding(amfDatas));
	}
		
	/**
	 * Serializes the handler name followed by the parameters as one AMF list, queues the bytes
	 * with their encoding, and then calls the client's doIdle if a client is attached. Nothing is
	 * delivered here; delivery happens in processSendDirectMessages.
	 */
	public void sendDirectInternal(String handlerName,AMFData[] amfDatas,int encoding)
	{		
		AMFDataList amfDataList = new AMFDataList();
		amfDataList.add(new AMFDataItem(handlerName));

		if (amfDatas != null)
		{
			for (int i = 0; i < amfDatas.length; i++)
				amfDataList.add(amfDatas[i]);
		}
	
		byte buf2[] = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		// For a nonzero encoding, serialize gets a one-byte buffer holding 0 and the context
		// targets that encoding; with encoding 0 no such buffer is passed.
		if (encoding > 0)
		{
			buf2 = new byte[1];
			buf2[0] = 0;
			context.setTargetEncoding(encoding);
		}
		
		byte[] byteArray = amfDataList.serialize(context,buf2);
		
		addSendDirectMessage(new SendDirectMessage(byteArray,encoding));
		
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();		
	}
	
	/**
	 * Creates the queue under sendDirectLock on first use, so isSendDirectMessages turns true with
	 * the first queued message.
	 */
	private final void addSendDirectMessage(SendDirectMessage sendDirect)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
				
			sendDirectMessages.add(sendDirect);
		}
	}
	
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}
	
	/**
	 * Drains the queue only between data packets, that is when the byte counter is 0 (missing
	 * equals size) or nothing is missing. The queue is taken and set to null under sendDirectLock
	 * and processed outside it, so messages queued meanwhile wait for the next call.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		
		if (dataMissing == 0 || dataSize == dataMissing)
		{
			List<SendDirectMessage> processSendMessages = null;
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					processSendMessages = new ArrayList<SendDirectMessage>();
					processSendMessages.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			
			if (processSendMessages != null)
			{
				// One timestamp for the whole batch: the larger of the audio and video timecodes,
				// read after the queue was taken.
				long time = Math.max(getAudioTC(), getVideoTC());

				for(SendDirectMessage sendDirectMessge : processSendMessages)
				{
					// Each message is replayed through the normal data path: type, timecode and
					// size are set and the bytes are counted. Because the full length arrives at
					// once from a zero counter, the counter resets at once. The request then goes
					// to handleCallback.
					int dataType = sendDirectMessge.encoding > 0 ? 15 : 18;
					
					setDataType(dataType);
					setDataTC(time,true);
					setDataSize(sendDirectMessge.data.length);			
					startDataPacket();
					addDataData(sendDirectMessge.data, 0, sendDirectMessge.data.length);
					RequestFunction reqFun = new RequestFunction();
					reqFun.setSize(sendDirectMessge.data.length);
					reqFun.setSrc(getSrc());
					reqFun.setType(dataType);
					reqFun.setTimecode(time);
					reqFun.setWmsNumber(0);
					reqFun.addData(sendDirectMessge.data, 0, sendDirectMessge.data.length);
					handleCallback(reqFun);
				}
				
				processSendMessages.clear();
				processSendMessages = null;		
			}	
		}
	}	
	
	/**
	 * Wraps the bytes as a request and hands it to handleCallback without changing the stream's
	 * data type, size, timecode or counters.
	 */
	public void sendDataToCallback(int type,long timecode, byte[] bufOut, int offset, int size)
	{
		RequestFunction reqFun = new RequestFunction();
		reqFun.setSize(size);
		reqFun.setSrc(getSrc());
		reqFun.setType(type);
		reqFun.setTimecode(timecode);
		reqFun.setWmsNumber(0);
		reqFun.addData(bufOut, offset, size);
		handleCallback(reqFun);	  
	}
		
	public void sendAMF3(String handlerName,Object... objects)
	{
		AMFData[] amfDatas = AMFUtils.convertParams(objects);
		sendInternal(handlerName, amfDatas,3);		
	}	

	public void send(String handlerName,Object... objects)
	{
		AMFData[] amfDatas = AMFUtils.convertParams(objects);
		sendInternal(handlerName, amfDatas);		
	}	

	public void sendAMF3(String handlerName)
	{
		sendInternal(handlerName, null,3);		
	}	

	public void send(String handlerName)
	{
		sendInternal(handlerName, null);		
	}
	
	// AMF3 (3) when any parameter is a byte array, otherwise AMF0 (0)
	private final int getSendEncoding(AMFData[] amfDatas)
	{
		int encoding = 0;
		if (amfDatas!=null)
		{
			// Every entry is checked and null entries are skipped, e.g. a string, a byte array and
			// a number give 3, while a null or empty array gives 0.
			for(int i=0;i<amfDatas.length;i++)
			{
				if (amfDatas[i]!=null && amfDatas[i] instanceof AMFDataByteArray)
					encoding =  3;
			}
		}
		return encoding;
	}
	
	public void sendInternal(String handlerName,AMFData[] amfDatas)
	{		
		sendInternal(handlerName,amfDatas,getSendEncoding(amfDatas));
	}
			
	/**
	 * Unlike sendDirectInternal, this sends at once. It hands the bytes to the parent map's
	 * broadcasePlayMessage and then passes the same bytes to this stream's callbacks. The
	 * callbacks get type 15 for AMF3 and 18 otherwise, stamped with the larger of the audio and
	 * video timecodes. parent must be set.
	 */
	public void sendInternal(String handlerName,AMFData[] amfDatas,int encoding)
	{		
		MediaStreamMap streams = this.parent;
		
		AMFDataList amfDataList = new AMFDataList();
		amfDataList.add(new AMFDataItem(handlerName));

		if (amfDatas != null)
		{
			for (int i = 0; i < amfDatas.length; i++)
				amfDataList.add(amfDatas[i]);
		}
	
		byte buf2[] = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (encoding > 0)
		{
			buf2 = new byte[1];
			buf2[0] = 0;
			context.setTargetEncoding(encoding);
		}

		byte[] byteArray = amfDataList.serialize(context,buf2);

		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(byteArray), encoding);
		
		long time = Math.max(getAudioTC(), getVideoTC());
		
		RequestFunction reqFun = new RequestFunction();
		reqFun.setSize(byteArray.length);
		reqFun.setSrc(getSrc());
		reqFun.setType(encoding > 0 ? 15 : 18);
		reqFun.setTimecode(time);
		reqFun.setWmsNumber(0);
		reqFun.addData(byteArray, 0, byteArray.length);
		handleCallback(reqFun);
	}
	
	/**
	 * Marks the stream closed, closes the player if one is attached, then runs the reset hook.
	 */
	public void close()
	{
		this.isOpen = false;
		
		if (this.player != null)
			this.player.close();

		reset();
	}

	public boolean isOpen()
	{
		return this.isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * The receive flags use this object's monitor, so code that synchronizes on the stream itself
	 * is serialized with these accessors.
	 */
	public boolean isReceiveAudio()
	{
		synchronized (this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean b)
	{
		synchronized (this)
		{
			this.receiveAudio = b;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized (this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean b)
	{
		synchronized (this)
		{
			this.receiveVideo = b;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return receiveVideoFPS;
		}
	}
	
	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized (this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	
	/**
	 * Dispatches only when the first item of the message is an AMF string (type 2); other messages
	 * are ignored. The callback registered under that name runs first, then each listener from a
	 * copy of the set. Each call has its own try block, so a failure is logged and the rest still
	 * run. Locks are held only for the map lookup and the set copy.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList amfDataList = function.getMessage();
		AMFData amfVal = amfDataList.get(0);

		if (amfVal.getType() == 2)
		{
			String name = (String)amfVal.getValue();
			IMediaStreamCallback callback = null;
			
			synchronized(callbacks)
			{
				callback = callbacks.get(name);
			}
			
			if (callback != null)
			{
				try
				{
					callback.onCallback(this, function, amfDataList);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 161 / 45), e);
				}				
			}
			
			List<IMediaStreamCallback> callbackListenersCopy = null;
			synchronized(callbackListeners)
			{
				if (callbackListeners.size() > 0)
				{
					callbackListenersCopy = new ArrayList<IMediaStreamCallback>();
					callbackListenersCopy.addAll(callbackListeners);
				}
			}
			
			if (callbackListenersCopy != null)
			{
				for (IMediaStreamCallback listener : callbackListenersCopy)
				{
					try
					{
						listener.onCallback(this, function, amfDataList);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(224 / 60, ""), e);
					}					
				}				
			}
		}
	}

	/**
	 * Set semantics apply: adding the same listener twice keeps one entry, and removing one not
	 * present does nothing.
	 */
	public void addCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(callback);
		}
	}

	public void removeCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(callback);
		}
	}
	
	public void unregisterCallback(String name)
	{
		synchronized(callbacks)
		{
			callbacks.remove(name);
		}
	}
	
	public void registerCallback(String name, IMediaStreamCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(name, callback);
		}
	}

	/**
	 * Removes whatever callback is registered under the fixed status handler name.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(JSON.indexOf("", 220 / 48));
	}

	/**
	 * Registers under a fixed status handler name, replacing any callback stored there before.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(JSON.indexOf("", 534 / 177), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.lastIndexOf(2 + 125, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.lastIndexOf(39 * 29, ""), callback);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}

	/**
	 * True when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}

	/**
	 * Copies the listeners under their lock and calls them outside it; unlike the other notifiers
	 * it has no try block, so an exception from a listener reaches the caller and later listeners
	 * are not called.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> listeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners)
		{
			listeners.addAll(h264SEIListeners);
		}
		
		for (IMediaStreamH264SEINotify listener : listeners)
		{
			listener.onVideoH264Packet(this, videoPacket, seiMessages);
		}
	}

	public void addLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.add(listener);
		}
	}

	public void removeLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when nobody listens, so notifyLivePacket skips the
	 * loop without allocating.
	 */
	private final List<IMediaStreamLivePacketNotify> getLivePacketListenersCopy()
	{
		List<IMediaStreamLivePacketNotify> listenersCopy = null;
		synchronized (livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
				listenersCopy = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
		}		
		return listenersCopy;
	}

	public void notifyLivePacket(AMFPacket livePacket)
	{
		List<IMediaStreamLivePacketNotify> listenersCopy = getLivePacketListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamLivePacketNotify listener : listenersCopy)
			{
				try
				{
					listener.onLivePacket(this, livePacket);				
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 35 * 15)+getContextStr()+Base64.lastIndexOf(-5 - 9, ""),e);				
				}
			}
		}		
	}
	
	/**
	 * The overloads for the three notify interfaces all add to the same set; the notifiers later
	 * use instanceof to reach the extended methods.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Same null-when-empty copy as for live packet listeners; every action notifier below starts
	 * from it.
	 */
	private final ArrayList<IMediaStreamActionNotify> getActionListenersCopy()
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
				listenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}		
		return listenersCopy;
	}

	/**
	 * Pattern shared by the notifiers below: copy under lock, call each listener outside it, and
	 * log a failure with the stream's context string before moving on.
	 */
	public void notifyActionPlay(String streamName, double streamStart, double streamLength, int streamResetI)
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onPlay(this, streamName, streamStart, streamLength, streamResetI);				
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 316 / 54)+getContextStr()+Base64.lastIndexOf(365 / 110, ""),e);				
				}
			}
		}
	}

	public void notifyActionPause(boolean streamPause, long streamLocation)
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onPause(this, streamPause, streamLocation);				
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 56 - 54)+getContextStr()+Base64.lastIndexOf(39 * 61, ""),e);				
				}
			}
		}
	}

	/**
	 * Only listeners that implement IMediaStreamActionNotify2 are called; the rest are skipped
	 * without error.
	 */
	public void notifyActionPauseRaw(boolean streamPause, long streamLocation)
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify2)
					{
						((IMediaStreamActionNotify2)listener).onPauseRaw(this, streamPause, streamLocation);				
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 60 - -7)+getContextStr()+Base64.lastIndexOf(-29 - 53, ""),e);				
				}
			}
		}
	}

	public void notifyActionSeek(double streamLocation)
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSeek(this, streamLocation);				
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(12 - -26, "")+getContextStr()+Base64.lastIndexOf(5 * 21, ""),e);				
				}
			}
		}
	}

	public void notifyActionPublish(String streamName, boolean streamRecord, boolean streamAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onPublish(this, streamName, streamRecord, streamAppend);				
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 804 / 195)+getContextStr()+Base64.lastIndexOf(15 - 1, ""),e);				
				}
			}
		}
	}

	public void notifyActionUnPublish(String streamName, boolean streamRecord, boolean streamAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onUnPublish(this, streamName, streamRecord, streamAppend);				
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 486 / 150)+getContextStr()+JSON.indexOf("", 43 * 41),e);				
				}
			}
		}
	}

	/**
	 * Metadata, like raw pause, reaches only IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)listener).onMetaData(this, dataPacket);			
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(59 * 33, "")+getContextStr()+JSON.indexOf("", 41 * 57),e);				
				}
			}
		}
	}

	/**
	 * Codec information reaches only IMediaStreamActionNotify3 listeners; the audio variant below
	 * follows the same rule.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, codecInfo);			
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 93 - 62)+getContextStr()+JSON.indexOf("", 31 * 3),e);				
				}
			}
		}
		
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, codecInfo);			
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(123 - 42, "")+getContextStr()+Base64.lastIndexOf(608 / 118, ""),e);				
				}
			}
		}		
	}

	/**
	 * onStop is on the base interface, so every registered action listener receives it.
	 */
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listenersCopy = getActionListenersCopy();
		if (listenersCopy != null)
		{
			for (IMediaStreamActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 918 / 133)+getContextStr()+Base64.lastIndexOf(23 * 15, ""),e);				
				}
			}
		}
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Thin wrappers that return whatever the performance counter returns.
	 */
	public long incrementMediaOutBytes(long time, long value)
	{
		return mediaIOPerformance.incrementMessagesOut(time, value);
	}
	
	public long incrementMediaLossBytes(long time, long value)
	{
		return mediaIOPerformance.incrementMessagesLoss(time, value);
	}
	
	public long incrementMediaInBytes(long value)
	{
		return mediaIOPerformance.incrementMessagesIn(value);
	}

	public boolean isClustered()
	{
		return this.isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Concatenates the vhost name, application name, a marker chosen by isPlay, the application
	 * instance name and the stream name. Play and publish streams of the same name therefore get
	 * different keys. parent and its vhost must be set.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" 
				+ parent.getAppName() + "" 
				+ (isPlay ? Base64.lastIndexOf(397 / 125, "") : JSON.indexOf("", 123 + 30)) + "" 
				+ parent.getAppInstanceName() + "" 
				+ name;
	}

	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Delegates to the application instance's stream file mapper; the read variants below do the
	 * same, and all four need parent and an application instance.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}
	
	public File getStreamFileForWrite(String root, String name, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, root, name, ext);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String root, String name, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, root, name, ext);
	}
	
	public AMFObj getRespAMFAudioObj()
	{
		return client!=null?client.getRespAMFAudioObj(this):null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client!=null?client.getRespAMFVideoObj(this):null;
	}
	
	/**
	 * Uses the client's per-stream data object and falls back to getResponseAMFObj(3) when that is
	 * null; returns null when no client is attached.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client!=null)
		{
			amfObj = client.getRespAMFDataObj(this); 
			if (amfObj==null)
				amfObj = client.getResponseAMFObj(3);		
		}
		return amfObj;
	}
	
	public String getQueryStr()
	{
		return this.queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Divides the timer value by 1000.0 before storing it, e.g. 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 29 * 7), new Double(elapsedTime.getTime() / 1000.0));
	}
	
	/**
	 * Removes thirteen fixed global log keys, so later log lines do not carry this stream's
	 * values.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 54 + 113));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 1459 / 222));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 33 * 31));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(8 - -2, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(506 / 86, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(85 + 26, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", -26 - 56));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-13 - -54, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 87 - 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(45 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 39 - -40));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 39 * 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(13 * 25, ""));
	}

	/**
	 * Publishes the byte counters, src and name, then builds a URI from the client's URI and the
	 * name. The name part is skipped when empty, and the client part is empty when there is no
	 * client. A non-empty query string sets two keys and is appended before the final URI is
	 * stored; otherwise two keys are removed.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 517 / 152), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(47 * 37, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 48 - 21), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(27 * 21, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 111 + 87), getName());
		IClient client = this.getClient();
		String name = this.getName();
		
		if (name==null)
			name = "";
		String streamURI = (client==null?"":client.getUri())+(name.length()>0?""+this.getName():"");
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-13 - 37, ""), streamURI);

		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(5 * 17, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-21 - -28, ""), queryStr);
			streamURI = streamURI + "" + queryStr;
		}
		else 
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-39 + 77, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(54 - 28, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 10 - -54), streamURI);
		// The player adds its own values only for play streams.
		if (isPlay() && player!=null)
			player.updateLoggingValues();
	}
		
	public String getExt()
	{
		return this.ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Length and size come from the player only for play streams that have one; otherwise both
	 * report 0.
	 */
	public double length()
	{
		if (isPlay && player!=null)
			return player.length();
		else
			return 0;
	}

	public long size()
	{
		if (isPlay && player!=null)
			return player.size();
		else
			return 0;
	}

	/**
	 * Deletes the file the mapper gives for reading, if it exists; a failure thrown as an
	 * exception is logged and not rethrown.
	 */
	public void clear()
	{		
		File file = getStreamFileForRead();
		if (file!=null && file.exists())
		{
			try
			{
				file.delete();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.indexOf("", 791 / 203), ex);
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}
	
	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}
	
	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	} 	
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider provider)
	{
		this.metaDataProvider = provider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * Codec configuration defaults: nothing is stored, the getters return null and the add methods
	 * do nothing.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode,AMFPacket audioPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public void addVideoCodecConfigPacket(long timecode,AMFPacket videoPacket)
	{
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String liveStreamPaketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPaketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	/**
	 * The base stream has no packetizers, so every lookup returns null.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	/**
	 * Concatenates the client id and src; with no client, src alone is used.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId() + "" + src;
		else
			return src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and passes them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String packetizer, String repeater)
	{
		this.liveStreamPacketizer = packetizer;
		this.liveStreamRepeater = repeater;
		
		if (player!=null)
			player.initLiveStreamRepeating(packetizer, repeater);
	}
	
	/**
	 * Codec id defaults: the getters report -1 and the setters do nothing.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
	}

	/**
	 * The base stream reports ready whatever the flags are.
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio)
	{
		return true;
	}
	
	/**
	 * Puts the application instance's context string in front of the name when an instance exists;
	 * the listener error logs use this. parent must be set.
	 */
	public String getContextStr()
	{
		String contextStr = this.getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
		{
			contextStr = appInstance.getContextStr()+""+contextStr;
		}
		return contextStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return this.isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;	
	}
	
	public boolean isMergeOnMetadata()
	{
		return this.mergeOnMetadata;
	}
	
	public void setMergeOnMetadata(boolean merge)
	{
		this.mergeOnMetadata = merge;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores both names and passes them to dvrPlayer, not to player.
	 */
	public void initDvrRepeating(String recorder, String repeater)
	{
		this.dvrRecorder = recorder;
		this.dvrRepeater = repeater;
		
		if (dvrPlayer!=null)
			dvrPlayer.initLiveStreamRepeating(recorder, repeater);
	}

	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}
	
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Reads under dvrLock; returns null when the map was never created or the name is absent, the
	 * same as getLiveStreamDvr.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String dvrRecorderName)
	{
		ILiveStreamDvrRecorder liveStreamDvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap!=null)
			{
				liveStreamDvr = dvrMap.get(dvrRecorderName);
			}
		}
		
		return liveStreamDvr;
	}

	/**
	 * The caller must hold dvrLock; putDvrRecorder calls this inside it.
	 */
	private final void ensureDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();					
	}
	
	/**
	 * Returns a new copy, empty when no recorder was ever put, so changes to it do not affect the
	 * stream.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrMapCopy = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
			{
				dvrMapCopy.putAll(dvrMap);
			}
		}
		
		return dvrMapCopy;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String dvrName)
	{
		ILiveStreamDvrRecorder liveDvr = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
			{
				liveDvr = dvrMap.get(dvrName);
			}
		}
		
		return liveDvr;
	}
	
	/**
	 * Returns the recorder that was removed, or null when the name was absent or the map was never
	 * created.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String dvrName)
	{
		ILiveStreamDvrRecorder liveDvr = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
			{
				liveDvr = dvrMap.remove(dvrName);
			}
		}
		
		return liveDvr;
	} 

	/**
	 * Creates the map on first use; putting a name that already exists replaces the earlier
	 * recorder.
	 */
	public void putDvrRecorder(String dvrName, ILiveStreamDvrRecorder liveDvr)
	{
		synchronized(dvrLock)
		{
			ensureDvrMap();
			dvrMap.put(dvrName, liveDvr);
		}
	} 
	
	/**
	 * The caller must hold transcoderLock; putLiveStreamTranscoder calls this inside it.
	 */
	private final void ensureTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();					
	}
	
	/**
	 * Same copy rule as getLiveStreamDvrs, applied to transcoders.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoderMapCopy = new HashMap<String, ILiveStreamTranscoder>();
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
			{
				transcoderMapCopy.putAll(transcoderMap);
			}
		}
		
		return transcoderMapCopy;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderName)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap!=null)
			{
				liveStreamTranscoder = transcoderMap.get(transcoderName);
			}
		}
		
		return liveStreamTranscoder;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderName)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
			{
				liveStreamTranscoder = transcoderMap.remove(transcoderName);
			}
		}
		
		return liveStreamTranscoder;
	}

	/**
	 * Creates the map on first use; a duplicate name replaces the earlier transcoder.
	 */
	public void putLiveStreamTranscoder(String transcoderName,ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(transcoderName,liveStreamTranscoder);
		}
	}
	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}

	/**
	 * Extra-data hooks that do nothing in the base stream.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}
	
	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}
	
	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}		
}
