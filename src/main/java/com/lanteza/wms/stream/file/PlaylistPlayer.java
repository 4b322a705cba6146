/*
 * Streams a playlist of media-file nodes to one client stream and paces how far ahead of real time
 * it sends. Control calls (startPlay, seek, pause, switchName, reset, shutdown) change shared
 * cursor state while holding the stream's monitor. The repeated play(...) pass reads that state
 * under the same monitor: it opens the current node's reader, sends start, seek or unpause
 * notifications, fills the initial buffer, then writes packets up to a timecode chosen from the
 * buffer time and the client's acknowledged progress. Each pass that writes data records a
 * PlaylistTracker on the client's write listener. Later passes read these trackers back to measure
 * lag and pick video/audio filters. finishNode moves to the next node or ends the playlist.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Two locks are in play: the stream's monitor guards the cursor, reader and playlist index, while
 * bufferLock guards only the client-requested buffer time so it can be updated without waiting on
 * a play pass.
 */
public class PlaylistPlayer
{
	/**
	 * Seek kinds stored on the cursor; play(...) switches on them to choose between sending a play
	 * start, a seek notification or an unpause notification for the node it starts.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	/**
	 * Both defaults are empty, so the constructor's isEmpty checks leave the cursor's seek targets
	 * untouched unless the stream properties supply a value.
	 */
	public static final String DEFAULT_SEEKTARGETSTR = "";
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";
	
	/**
	 * One record per play(...) pass that wrote bytes: the first and last media timecodes it sent
	 * and the buffer time in force. Records form a newest-first chain through previous, starting
	 * at trackerHead. A record is also attached to the client's pending response tracker, so a
	 * later acknowledgement can be mapped back to a media position.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long sequence = 0;
		boolean fromPlaylistStart = false;
		int sendBufferTime = 0;
		PlaylistTracker previous = null;
		public PlaylistTracker()
		{
			// Pre-increment of the player-wide counter, so the first tracker gets sequence 1 and
			// sequences rise strictly; lastTrackerSequence starts at -1 so no real tracker matches
			// it before the first start.
			this.sequence = ++trackerSequence;
		}
	}

	/**
	 * A stream-switch request captured by switchName and consumed at most once by the next play
	 * pass through pendingSwitch.getAndSet(null).
	 */
	class PlaylistSwitch
	{
		String streamName = null;
		String queryStr = null;
		String streamExt = null;
		String sourceUri = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;

		public PlaylistSwitch(String streamName, String queryStr, String streamExt, String sourceUri, double playStart, double playLen, int playReset)
		{
			this.streamName = streamName;
			this.queryStr = queryStr;
			this.streamExt = streamExt;
			this.sourceUri = sourceUri;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			// Wraps the stream name between two constant strings; the other fields are not
			// included.
			return JSON.indexOf("", 33*19) + streamName + Base64.lastIndexOf(359/52, "");
		}
	}

	private Playlist playlist = null;
	private IMediaReader reader = null;
	/**
	 * Per-node playback state shared between the control methods and play(...): seek request and
	 * result, last sent timecodes, start offset, end timecode and the write control/results
	 * objects.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	private int playlistIndex = 0;
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer for chunked direct output, sized by ensureChunkBuffer; it only grows and is
	 * reused across calls.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused packet header: slot 0 is the message type (8 for the zero-length audio packets, 18
	 * for data/metadata), slot 1 the payload length and slot 2 the low 32 bits of the timecode.
	 */
	private int[] packetHeader = null;
	private Object bufferLock = null;
	/**
	 * Client-requested buffer time in milliseconds, read through getBufferTime; a value of zero or
	 * less makes play(...) fall back to fixed 1000/1000/500 ms buffer targets at each start.
	 */
	private int bufferTime = 0;
	private boolean running = true;
	private boolean useAdaptiveBuffer = true;
	private boolean pendingPlayStop = false;
	private boolean skipFilterCheck = false;
	/**
	 * Lag thresholds in milliseconds compared with delta1 in play(...): above high gives video
	 * filter 0, above medium gives 1, above low gives 3, otherwise 7; above max also turns on the
	 * audio filter.
	 */
	private int lowBufferThreshold = 1000;
	private int mediumBufferThreshold = 2000;
	private int highBufferThreshold = 3000;
	private int maxBufferThreshold = 3000;
	/**
	 * Filtering stays off (filter 7) until the cursor's send sequence count reaches this value;
	 * the count is reset on every start, on a delayed fill and when the buffer time grows.
	 */
	private int minSendSeqCount = 2;
	private int videoBufferTime = 2000;
	private int audioBufferTime = 2000;
	private int defaultBufferTime = 1000;
	private int targetBufferTime = 0;
	private int currentAudioBufferTime = 0;
	private int currentVideoBufferTime = 0;
	/**
	 * Upper bound on the lookahead delta and on the initial buffer end timecode, in milliseconds.
	 */
	private int maxLookaheadTC = 8000;
	private long trackerSequence = 0;
	/**
	 * Sequence of the tracker created at the most recent playback start; acknowledgements older
	 * than it are replaced by that start tracker when lag is measured.
	 */
	private long lastTrackerSequence = -1;
	private PlaylistTracker trackerHead = null;
	/**
	 * Filter chosen on the previous pass, kept only to log changes; 7 is the value play(...) uses
	 * whenever filtering is turned off.
	 */
	private int videoFilterMode = 7;
	private long lastSwitchTime = 0;
	/**
	 * seekWithType refuses a seek or unpause when more start trackers than this are still
	 * unacknowledged; zero or less turns the check off.
	 */
	private int maxPendingTrackers = 4;
	/**
	 * Atomic so switchName can post a request without holding the stream's monitor; a newer
	 * request overwrites one that play has not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	private boolean burstEnabled = false;
	private boolean smartPauseEnabled = true;
	private boolean checkBurstCapable = true;
	/**
	 * Burst and smart-pause support is probed once, on the first play pass that reaches an open
	 * reader, and then cached in the two flags above.
	 */
	private boolean capabilitiesUnchecked = true;
	
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.packetHeader = new int[5];
		this.bufferLock = new Object();
		// Initial position is node 0 with the first-stream flag set, so the first start is sent as
		// a fresh play rather than a transition.
		synchronized(this.stream)
		{
			this.playlistIndex = 0;
			this.playlistEnded = false;
			this.cursor.setFirstStream(true);
		}

		// A non-null logger doubles as the debug-enabled flag for the whole constructor.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (this.stream != null )
        {
			WMSProperties props = this.stream.getProperties();
			// The two seek-target strings are read here and applied after all numeric settings
			// below; both default to empty, which leaves the cursor defaults alone.
			String seekTargetStr = props.getPropertyStr(JSON.indexOf("", 9-36), DEFAULT_SEEKTARGETSTR);
			String seekVideoTargetStr = props.getPropertyStr(Base64.lastIndexOf(777/221, ""), DEFAULT_SEEKVIDEOTARGETSTR);
			skipFilterCheck = props.getPropertyBoolean(Base64.lastIndexOf(196/32, ""), skipFilterCheck);
			lowBufferThreshold = props.getPropertyInt(Base64.lastIndexOf(114+49, ""), lowBufferThreshold);
			mediumBufferThreshold = props.getPropertyInt(Base64.lastIndexOf(19*11, ""), mediumBufferThreshold);
			highBufferThreshold = props.getPropertyInt(JSON.indexOf("", 5+52), highBufferThreshold);
			// The max threshold defaults to the configured high threshold, so leaving it unset
			// makes the audio filter and the vFilter-0 cut-in share the same level.
			maxBufferThreshold = highBufferThreshold;
			maxBufferThreshold = props.getPropertyInt(JSON.indexOf("", -46-(-9)), maxBufferThreshold);
			minSendSeqCount = props.getPropertyInt(JSON.indexOf("", 382/89), minSendSeqCount);
			maxPendingTrackers = props.getPropertyInt(JSON.indexOf("", 327/72), maxPendingTrackers);
			
			videoBufferTime = props.getPropertyInt(JSON.indexOf("", 13*33), videoBufferTime);
			audioBufferTime = props.getPropertyInt(Base64.lastIndexOf(590/87, ""), audioBufferTime);
			defaultBufferTime = props.getPropertyInt(JSON.indexOf("", 661/215), defaultBufferTime);
			maxLookaheadTC = props.getPropertyInt(Base64.lastIndexOf(111/37, ""), maxLookaheadTC);
			checkBurstCapable = props.getPropertyBoolean(Base64.lastIndexOf(57*59, ""), checkBurstCapable);
			// Starting buffer targets; play(...) assigns the same three values again at every
			// start, so changes made here last only until then.
			targetBufferTime = videoBufferTime;
			currentAudioBufferTime = audioBufferTime;
			currentVideoBufferTime = defaultBufferTime;

			if (logger != null)
			{
				logger.debug(Base64.lastIndexOf(45-(-43), "") + this.skipFilterCheck);
				logger.debug(Base64.lastIndexOf(63*27, "") + this.lowBufferThreshold);
				logger.debug(JSON.indexOf("", 60+93) + this.mediumBufferThreshold);
				logger.debug(Base64.lastIndexOf(43*53, "") + this.highBufferThreshold);
				logger.debug(JSON.indexOf("", -23+103) + this.maxBufferThreshold);
				logger.debug(JSON.indexOf("", 44-29) + this.minSendSeqCount);
				logger.debug(JSON.indexOf("", -24-44) + this.maxPendingTrackers);

				logger.debug(Base64.lastIndexOf(1053/180, "") + this.videoBufferTime);
				logger.debug(JSON.indexOf("", 9*25) + this.audioBufferTime);
				logger.debug(JSON.indexOf("", 828/186) + this.defaultBufferTime);
				logger.debug(Base64.lastIndexOf(-9-(-63), "") + this.maxLookaheadTC);
			}

			// Each of the three recognised values sets a pair of (seek target, video seek target):
			// (1,3), (3,2) or (4,1). Any other value is logged as an error and the cursor keeps
			// its defaults.
			if (seekTargetStr != null && !seekTargetStr.isEmpty())
			{
				if (seekTargetStr.trim().equalsIgnoreCase(JSON.indexOf("", -63-42)))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(Base64.lastIndexOf(102-10, "")))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(JSON.indexOf("", 15*27)))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf(151/31, "") + seekTargetStr);
				}
				if (logger != null)
					logger.debug(Base64.lastIndexOf(652/209, "") + seekTargetStr);
			}

			// Runs after the combined setting, so an explicit video seek target overrides the
			// video value chosen above.
			if (seekVideoTargetStr != null && !seekVideoTargetStr.isEmpty())
			{
				if (seekVideoTargetStr.equalsIgnoreCase(Base64.lastIndexOf(53*43, "")))
				{
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.lastIndexOf(271/41, "")))
				{
					this.cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTargetStr.equalsIgnoreCase(JSON.indexOf("", 393/69)))
				{
					this.cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.indexOf("", -43-(-18)) + seekVideoTargetStr);
				}
				if (logger != null)
					logger.debug(JSON.indexOf("", 51*7) + seekVideoTargetStr);
			}


        }
	}

	/**
	 * Probes the client through testFlashVersion with an empty version list; a non-negative answer
	 * counts as capable, and a stream without a client is never burst capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[] {}) >= 0;			
		}
		return false;
	}

	/**
	 * Same probe as isBurstCapable; the result decides whether an unpause skips re-seeking the
	 * reader in seekWithType.
	 */
	protected boolean isSmartPauseCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[] {}) >= 0;			
		}
		return false;
	}
	
	/**
	 * Writes the stream's burst-start marker before a batch of packets when burst mode was enabled
	 * by the capability probe. Protocol 4 outputs go through the session's wrapWrite; write
	 * exceptions are swallowed so a failed marker does not stop the packet write that follows.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (!this.burstEnabled)
			return;
		
		byte[] buf = stream.getBurstStartStop(true);
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
			{
				IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, buf, 0, buf.length);
			}
			else
				outputStream.write(buf);
		}
		catch(Exception e)
		{}
	}

	/**
	 * Closing marker matching sendBurstStart, written after each batch; it is likewise a no-op
	 * when burst mode is off.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (!this.burstEnabled)
			return;

		byte[] buf = stream.getBurstStartStop(false);
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
			{
				IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, buf, 0, buf.length);
			}
			else
				outputStream.write(buf);
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Only queues the request; the switch happens on the next play pass, and a second call before
	 * that pass replaces the first.
	 */
	public void switchName(String streamName, String queryStr, String streamExt, String sourceUri, double playStart, double playLen, int playReset)
	{
		this.pendingSwitch.set(new PlaylistSwitch(streamName, queryStr, streamExt, sourceUri, playStart, playLen, playReset));
	}
	
	/**
	 * Publishes the node as a global log value for the duration of a single log call; callers pair
	 * it with clearGlobalLogNode right after logging.
	 */
	private final void setGlobalLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-62-(-37), ""), node);
	}

	/**
	 * Falls back to the node at the current playlist index when no log node has been published.
	 */
	private final PlaylistNode getGlobalLogNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(76-74, ""));
		if (node == null)
			node = this.playlist.get(this.playlistIndex);
		return node;
	}
	
	private final void clearGlobalLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(11*35, ""));
	}

	/**
	 * Grow-only allocation: with a 4096-byte buffer, a request for 128 keeps it and a request for
	 * 8192 replaces it with a new, empty array.
	 */
	private final void ensureChunkBuffer(int size)
	{
		boolean create = false;
		if (chunkBuffer == null)
			create = true;
		else if (chunkBuffer.length < size)
			create = true;
		if (create)
			chunkBuffer = new byte[size];
	}
	
	/**
	 * Interrupts the play loop and clears running under the stream's monitor, so the next running
	 * check in play(...) exits; the reader is closed and dropped.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			this.cursor.setInterruptPlay();
			this.running = false;
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
	}

	/**
	 * A full reset rewinds to node 0, drops the reader, marks the next start as a playlist reset
	 * and forgets all trackers so lag is measured afresh; a partial reset only clears the ended
	 * flag.
	 */
	public void reset(boolean fullReset)
	{
		synchronized(stream)
		{
			if (fullReset)
			{
				this.playlistIndex = 0;
				if (this.reader != null)
					this.reader.close();
				this.reader = null;
	
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				
				this.lastTrackerSequence = -1;
				this.trackerHead = null;
				this.videoFilterMode = 7;
			}
			this.playlistEnded = false;
		}
	}

	/**
	 * Flags the cursor so the next play pass runs the start sequence and fills the buffer.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}

	/*
	 * This is used to send metadata at the start of play so the player will receive it as soon as possible.
	 */
	public int sendMetadata(java.io.OutputStream outputStream, long[] mediaCounts, AMFObj respAMFDataObj, long tc)
	{
		// Returns 0 without writing when no reader is open.
		int totalBytes = 0;
		if (this.reader == null)
			return totalBytes;
		
		List<ByteBuffer> metaList = this.reader.getMetadata();
		if (metaList != null)
		{
			// Chunk size comes from the cursor's write control, which play(...) refreshes from the
			// client on each pass.
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);

			AMFDataObj amfp9Obj = null;

			// A type-18 data message built from the stream's data response object is sent first,
			// then each metadata buffer as its own type-18 packet at the same timecode.
			ResponseFunction seekResp = new ResponseFunction(this.stream.getClient(), this.stream.getRespAMFDataObj());
			seekResp.createSeekMessage(Base64.lastIndexOf(138/36, ""));
			seekResp.setSrc(this.stream.getSrc());
			seekResp.setType(18);
			seekResp.setTimecode(tc);
			amfp9Obj = new AMFDataObj();
			amfp9Obj.put(JSON.indexOf("", 24-(-14)), new AMFDataItem(JSON.indexOf("", 90-41)));
			seekResp.addBody(amfp9Obj);
			totalBytes += seekResp.write(outputStream, true, chunkSize);
			
			for(ByteBuffer md : metaList)
			{
				// ByteBuffer.array() needs an array-backed buffer and throws otherwise; the whole
				// backing array is used as the payload length.
				byte[] mdBuf = md.array();
				
				this.packetHeader[0] = 18;
				this.packetHeader[1] = mdBuf.length;
				// Only the low 32 bits of the timecode fit the header, e.g. 0x100000005 is sent as
				// 5.
				this.packetHeader[2] = (int)(tc & 0xFFFFFFFFL);
				int len = StreamUtils.directOutput(mdBuf, this.packetHeader, true, this.stream.getSrc(), outputStream, respAMFDataObj, this.chunkBuffer, chunkSize);
				totalBytes += len;
				// Slot 4 of mediaCounts accumulates metadata bytes and slot 5 the metadata packet
				// count.
				mediaCounts[4] += len;
				mediaCounts[5]++;
			}
		}
		return totalBytes;
	}
	
	/**
	 * Default form used when a node ends by running out of data: it advances the playlist.
	 */
	private final int finishNode(OutputStream outputStream, PlaylistNode node)
	{
		return finishNode(outputStream, node, true);
	}
	
	private final int finishNode(OutputStream outputStream, PlaylistNode node, boolean sendPlayStop)
	{
		// Once the playlist has ended, further calls write nothing and return 0, so repeated end
		// detection is harmless.
		int totalBytes = 0;
		String nodeName = node.getName();
		if (this.playlistEnded)
			return totalBytes;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		if (sendPlayStop)
		{
			// The play-stop log event and stop notification fire once per start; clearing the flag
			// stops a later call from repeating them.
			if (this.stream.isSendPlayStopLogEvent())
			{
				setGlobalLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.lastIndexOf(-27-(-10), ""), "", 200, nodeName);
				clearGlobalLogNode();
				this.stream.notifyActionStop();
				this.stream.setSendPlayStopLogEvent(false);
			}
			
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);
			
			// The index is advanced before the bounds check; running past the last node takes the
			// final-end branch.
			this.playlistIndex++;
			if (this.playlistIndex >= this.playlist.size())
			{
				// Node-local timecode plus the start offset gives the playlist-wide timecode, e.g.
				// lastTC 5000 with offset 27000 gives 32000.
				long tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
				// The stop is sent only if a start or seek notification left one pending, and the
				// flag is cleared first so it is not sent twice.
				boolean sendPlayStopFinal = this.pendingPlayStop;
				this.pendingPlayStop = false;
	
				if (logger != null)
					logger.debug(Base64.lastIndexOf(-44-(-14), "") + cursor.getLastTC() + Base64.lastIndexOf(27-(-27), "") + tc);
				
				// send zero length audio packet
				this.packetHeader[0] = 8;
				this.packetHeader[1] = 0;
				this.packetHeader[2] = (int)(tc & 0xFFFFFFFFL);
				totalBytes += StreamUtils.directOutput((byte[])null, this.packetHeader, true, this.stream.getSrc(), outputStream, this.stream.getRespAMFAudioObj(), this.chunkBuffer, chunkSize);

				if (sendPlayStopFinal)
				{
					totalBytes += this.stream.sendPlayStatus(outputStream, tc, 2, 0.0, 0.0);

					if (logger != null)
						logger.debug(Base64.lastIndexOf(854/236, "") + cursor.getLastTC() + JSON.indexOf("", -50-28) + tc);

					totalBytes += this.stream.sendPlayStop(outputStream, tc, nodeName);
				}
	
				// The index is clamped back to the last node so later playlist.get calls stay in
				// range after the end.
				this.playlistIndex = this.playlist.size() - 1;
				this.playlistEnded = true;
			}
			else
			{
				// Transition to the next node: a zero-length audio packet marks the timecode, a
				// type-1 play status is sent, and the pending stop is dropped because the next
				// start sends it.
				long tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
				this.pendingPlayStop = false;
	
				if (logger != null)
					logger.debug(Base64.lastIndexOf(727/177, "") + this.cursor.getLastTC() + Base64.lastIndexOf(91-24, "") + tc);

				// send zero length audio packet
				this.packetHeader[0] = 8;
				this.packetHeader[1] = 0;
				this.packetHeader[2] = (int)(tc & 0xFFFFFFFFL);
				totalBytes += StreamUtils.directOutput((byte[])null, this.packetHeader, true, this.stream.getSrc(), outputStream, this.stream.getRespAMFAudioObj(), this.chunkBuffer, chunkSize);
				
				totalBytes += this.stream.sendPlayStatus(outputStream, tc, 1, 0.0, 0.0);
	
				// Closing and dropping the reader makes the next play pass open the next node; the
				// cursor flags force a start sequence with absolute audio, video and broadcast
				// timecodes.
				if (this.reader != null)
					this.reader.close();
				this.reader = null;
	
				this.cursor.reset();
				this.cursor.setStartPlaying(true);
				this.cursor.setSendAbsAudioTC(true);
				this.cursor.setSendAbsVideoTC(true);
				this.cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
			// Without a play stop the index is not advanced; only a pending stop notification is
			// sent and the cursor's per-node state is cleared.
			long tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
			boolean sendPlayStopFinal = this.pendingPlayStop;
			this.pendingPlayStop = false;

			if (sendPlayStopFinal)
			{
				if (logger != null)
					logger.debug(Base64.lastIndexOf(61*59, "") + cursor.getLastTC() + JSON.indexOf("", 13*5) + tc);
				totalBytes += this.stream.sendPlayStop(outputStream, tc, nodeName);
			}

			this.cursor.reset();
		}
		
		return totalBytes;
	}	

	/**
	 * Creates and initialises a reader without opening it; callers open it later under the
	 * stream's monitor.
	 */
	private final IMediaReader createClosedReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	/**
	 * The lowercased extension selects the reader from the virtual host's registered readers; null
	 * is returned when none matches, and the file is opened only when open is true.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		String extension = node.getStreamExt().toLowerCase();
		IMediaReader newReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), extension);
		if (newReader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String streamStoragePath = appInstance.getStreamStoragePath();
			newReader.init(appInstance, this.stream, node.getStreamExt(), streamStoragePath, node.getName());
			if (open)
				newReader.open(streamStoragePath, node.getName());
		}
		return newReader;
	}
	
	/**
	 * Resolves the node's start and stop timecodes once and caches them on the node. The start is
	 * the reader's result for a type-1 seek to playStart. The stop is a type-4 seek to
	 * playStart+playLen, or the full file duration when playLen is not positive. Each lookup opens
	 * and closes its own reader. Example: playStart 2000, playLen 5000, reader returns 1800 and
	 * 7000, duration 5200.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long duration = 0;

		IMediaReader nodeReader = null;

		if (!node.isStartTCValid())
		{
			long startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (nodeReader == null)
					nodeReader = createReader(node, true);
				PlaylistSeekResult nodeSeekResult = nodeReader.seek(startTC, 1);
				if (nodeSeekResult != null)
					startTC = nodeSeekResult.getResultTimecode();
				if (nodeReader != null)
					nodeReader.close();
				nodeReader = null;
			}
			node.setStartTC(startTC);				
		}

		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				long sTC = 0;
				if (node.getPlayStart() > 0)
					sTC = Math.round(node.getPlayStart());
				stopTC = sTC + Math.round(node.getPlayLen());
				if (nodeReader == null)
					nodeReader = createReader(node, true);
				PlaylistSeekResult nodeSeekResult = nodeReader.seek(stopTC, 4);
				if (nodeSeekResult != null)
					stopTC = nodeSeekResult.getResultTimecode();
				if (nodeReader != null)
					nodeReader.close();
				nodeReader = null;
			}
			else
			{
				this.stream.getStreams().getAppInstance().getStreamStoragePath();
				if (nodeReader == null)
					nodeReader = createReader(node, true);
				stopTC = nodeReader.getDuration();
				if (nodeReader != null)
					nodeReader.close();
				nodeReader = null;
			}
			node.setStopTC(stopTC);
		}
		
		duration = node.getStopTC() - node.getStartTC();
		// A stop before the start (e.g. an unresolvable seek) is clamped to a zero-length node
		// rather than a negative one.
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	/**
	 * Maps the node's local timecodes onto the playlist timeline: sum of the durations of the
	 * earlier nodes minus this node's start. Example: durations 10000 and 20000, node 2 starting
	 * at 3000, offset 27000, so its local 3000 lands at 30000.
	 */
	public long getNodeOffset(Playlist playlist, int nodeNum)
	{
		long offset = 0;
		
		for(int n = 0; n < nodeNum; n++)
		{
			PlaylistNode node = this.playlist.get(n);
			long duration = computeNodeDuration(node);
			offset += duration;
		}
		
		offset -= this.playlist.get(nodeNum).getStartTC();
		return offset;
	}
	
	/**
	 * Reuses a tracker already created during this pass, so the start path and the end of
	 * play(...) share one object; the restart flag is applied only when a new one is created.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker currentTracker, boolean restart)
	{
		if (currentTracker ==  null)
		{
			currentTracker = new PlaylistTracker();
			currentTracker.fromPlaylistStart = restart;
		}
		return currentTracker;
	}
	
	/*
	 * Counts how many trackers created at the start of playback are still pending.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int trackerCount = 0;
		try
		{
			long lastSendSequence = -1;
			if (stream != null)
			{
				// Key under which this stream's trackers are stored in the client's response
				// trackers; it combines a constant prefix with the stream's source id.
				String srcKey = Base64.lastIndexOf(-47-(-46), "") + stream.getSrc();

				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker ptracker = (PlaylistTracker)lastTracker.getInfo(srcKey);
							if (ptracker != null)
								lastSendSequence = ptracker.sequence;
						}
					}
				}
			}
			
			if (this.trackerHead != null)
			{
				PlaylistTracker tracker = this.trackerHead.previous;
				while (tracker != null)
				{
					// older than the last acknowledged tracker: stop counting
					if (tracker.sequence < lastSendSequence)
						break;
					// only count trackers created when playback started
					if (tracker.fromPlaylistStart)
						trackerCount++;
					tracker = tracker.previous;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.indexOf("", 47-9), ex);
		}
		return trackerCount;
	}

	/*
	 * returns the total written by this call
	 */
	public int play(IMediaStream stream, java.io.OutputStream outputStream, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] mediaCounts)
	{
		int totalBytes = 0;
		
		// An absent or empty playlist returns before enterReader, so no leaveReader is owed.
		if (this.playlist == null)
			return totalBytes;
		if (this.playlist.size() <= 0)
			return totalBytes;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// enterReader is paired with leaveReader after the labelled block; every exit inside the
		// block uses break nodeBlock so the pairing holds.
		synchronized(this.stream)
		{
			if (this.cursor.isBreakLoop() || !this.running)
				return totalBytes;
			this.cursor.enterReader();
		}

		Client client = (Client)stream.getClient();
		
		// Chunk size is refreshed from the client on every pass, so buffers sized later follow any
		// change.
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		boolean isPlaying = false;
		// Set once this pass has filled the initial buffer, which skips the steady-state write
		// below in the same pass.
		boolean wroteTimecodes = false;
		int videoFilter = -1;
		long tmpTC = -1;
		long adjTmpTC = -1;
		long sendSeqCount = -1;
		long syncDelta = -1;
		PlaylistTracker sendTracker = null;
		PlaylistReaderWriteResults writeResults = null;

		ClientWriteListener writeListener = client.getWriteListener();
		
		String srcKey = Base64.lastIndexOf(23*5, "") + stream.getSrc();
		
		PlaylistNode node = this.playlist.get(this.playlistIndex);
		nodeBlock:
		if (node != null)
		{
			if (this.reader == null)
				this.reader = createClosedReader(node);

			if (this.reader != null)
			{
				// A closed reader is opened under the stream's monitor with a fresh cursor and the
				// start flag set. If it still is not open, stream-not-found is sent at most once
				// per node and finishNode moves on.
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break nodeBlock;
						
						this.cursor.reset();
	
						String streamPath = "";
						streamPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamPath, node.getName());
							this.cursor.setStartPlaying(true);
							if (!this.reader.isOpen())
							{
								if (!node.isSentStreamNotFound())
								{
									totalBytes += this.stream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf(878/199, "") + streamPath + "" + node.getName() + JSON.indexOf("", 244/48), e);
						}
	
						if (!this.reader.isOpen())
						{	
							totalBytes += finishNode(outputStream, node);
							break nodeBlock;
						}
					}
				}

				PlaylistWriteControl writeControl = this.cursor.getWriteControl();
				writeControl.reset();
				
				PlaylistReaderWriteResults nodeWriteResults = this.cursor.getWriteResults();
				writeResults = nodeWriteResults;

								
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean isFastPlay = (fastPlaySettings != null);
				// Only a reset value above 1 is treated as a play reset when packets are written.
				boolean playReset = (node.getPlayReset() > 1);
				boolean isRTMP = (this.stream.getClient().getProtocol() == 1) || (this.stream.getClient().getProtocol() == 4);

				// The burst check can be turned off by configuration; the smart-pause probe always
				// runs on this first pass.
				if (capabilitiesUnchecked)
				{
					if (this.checkBurstCapable)
						this.burstEnabled = isBurstCapable(this.stream);
					this.smartPauseEnabled = isSmartPauseCapable(this.stream);
					capabilitiesUnchecked = false;
				}
				
				// The switch request is consumed here whether or not it succeeds; a failed switch
				// is not retried.
				PlaylistSwitch pSwitch = (PlaylistSwitch)this.pendingSwitch.getAndSet(null);
				if (pSwitch != null)
				{
					// A temporary node carries the new name and extension so createReader can open
					// the target file.
					PlaylistNode nextNode = new PlaylistNode();

					nextNode.setName(pSwitch.streamName);
					nextNode.setStreamExt(pSwitch.streamExt);
					IMediaReader nodeReader = createReader(nextNode, true);

					if (nodeReader != null)
					{
						long audioTC = this.cursor.getLastTC();
						long videoTC = this.cursor.getLastVideoTC();
						
						// Before any audio has been sent the new reader simply replaces the old
						// one with no alignment.
						if (audioTC <= 0)
						{
							node.setName(pSwitch.streamName);
							node.setStreamExt(pSwitch.streamExt);
							if (this.reader != null)
								this.reader.close();
							this.reader = nodeReader;
							nodeReader = null;	
						}
						else if (audioTC <= 0 || videoTC > 0)
						{
							if (logger != null)
								logger.debug(Base64.lastIndexOf(960/211, "") + videoTC);
							PlaylistSeekResult nodeSeekResult = nodeReader.seek(videoTC, 2);
							if (nodeSeekResult != null)
							{
								IMediaReaderStreamPosition videoFileStreamPos = nodeSeekResult.getVideoStreamPos();
								if (videoFileStreamPos != null)
								{
									long videoSeekTC = nodeSeekResult.getResultVideoTimecode();
									
									if (logger != null)
										logger.debug(Base64.lastIndexOf(29+83, "") + videoTC + "" + videoSeekTC);
									
									writeControl.setMaxTC(videoSeekTC);
									totalBytes += this.reader.writePackets(stream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, this.cursor, writeControl, writeResults, mediaCounts, fastPlaySettings, playReset);
									this.cursor.incSendSeqCount();

									// Any filter other than 7 drops frames, so the next video sent
									// must be a key frame.
									if (writeControl.getVideoFilter() != 7)
										this.cursor.setWaitForKeyFrame(true);
									if (this.cursor.isDelayedFillBuffer())
										this.cursor.setDelayedFillBuffer(false);

									if (logger != null)
										logger.debug(JSON.indexOf("", 36+82));

									node.setName(pSwitch.streamName);
									node.setStreamExt(pSwitch.streamExt);
									if (this.reader != null)
										this.reader.close();
									this.reader = nodeReader;
									nodeReader = null;
									this.reader.setStreamPosition(videoFileStreamPos);
									

									// Tells the client about the switch and clears the cached
									// sample descriptions so the new file's codec setup is sent
									// again.
									this.stream.sendVODPlaySwitch(outputStream, pSwitch.streamName, videoSeekTC);
									this.cursor.resetSampleDesc();
								}
							}
						}

					}
					
					// Closes the new reader whenever it was not adopted, such as after a failed
					// seek.
					if (nodeReader != null)
					{
						nodeReader.close();
						nodeReader = null;
					}
				}
								
				boolean fillBuffer = false;
				boolean zeroLengthMode = false;
				IMediaReaderStreamPosition videoStreamPos = null;
		
				// starting
				if (this.cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break nodeBlock;
					
						// The start sequence runs under the stream's monitor so a concurrent seek
						// or pause cannot change the cursor halfway through.
						this.cursor.setFastPlaySettings(fastPlaySettings);
						
						// A playlist reset is reported once, at the first start after a full
						// reset.
						if (this.cursor.isPlaylistReset())
						{
							totalBytes += this.stream.sendPlayReset(outputStream, node.getName());
							this.cursor.setPlaylistReset(false);
						}
			
						long nodeSeekTC = 0;
						int seekTypeType = this.cursor.getSeekType();
						switch(seekTypeType)
						{
							case SEEKTYPE_NONE:
								// Plain start: the reader is seeked only when playStart is
								// positive or the node has zero duration. A failed seek rewinds to
								// timecode 0.
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									nodeSeekTC = Math.round(node.getPlayStart());
									long startSeekTime = System.currentTimeMillis();
									PlaylistSeekResult nodeSeekResult = this.reader.seek(nodeSeekTC, 1);
									long endSeekTime = System.currentTimeMillis();
									if (nodeSeekResult == null)
									{
										nodeSeekTC = 0;
										this.reader.rewind();
									}
									else
									{
										switch(this.cursor.getSeekTarget())
										{
											// Seek target 1 positions at the video result when it
											// is valid, else at the combined result. The video
											// position is kept for a generated key frame only when
											// playLen is 0.
											case 1:
												IMediaReaderStreamPosition seekVideoPos = nodeSeekResult.getVideoStreamPos();
												if (seekVideoPos != null && seekVideoPos.isValid())
												{
													nodeSeekTC = nodeSeekResult.getResultVideoTimecode();
													this.reader.setStreamPosition(nodeSeekResult.getVideoStreamPos());
												}
												else
												{
													nodeSeekTC = nodeSeekResult.getResultTimecode();
													this.reader.setStreamPosition(nodeSeekResult.getStreamPos());
												}							
												videoStreamPos = null;
												if (node.getPlayLen() == 0)
													videoStreamPos = seekVideoPos;
												break;
											// Targets 3 and 4 start at the combined position and
											// keep the video position so a key frame can be
											// generated at the seek point.
											case 3:
											case 4:
												nodeSeekTC = nodeSeekResult.getResultTimecode();
												videoStreamPos = nodeSeekResult.getVideoStreamPos();
												this.reader.setStreamPosition(nodeSeekResult.getStreamPos());
												break;
										}
									}
									if (logger != null)
										logger.debug(JSON.indexOf("", 25+108) + (endSeekTime-startSeekTime) + Base64.lastIndexOf(23*51, "") + nodeSeekTC);
									
									this.cursor.setSeekReqLocation(nodeSeekTC);
									this.cursor.setSeekResLocation(nodeSeekTC);
								}
								
								// Keeps the absolute timecode from going negative, e.g. nodeSeekTC
								// 1000 with offset -3000 becomes 3000, giving absolute 0.
								if (nodeSeekTC + this.cursor.getStartTCOffset() < 0)
									nodeSeekTC = -this.cursor.getStartTCOffset();
								
								// prefill the buffer
								this.cursor.setFillBuffer(true);
								
								// The actual start replaces the node's cached start. An end
								// timecode of -1 means play to the end of the file. A positive
								// playLen resolves a stop timecode with a type-4 seek, and a
								// playLen of exactly 0 selects zero-length mode, which sends one
								// frame and ends.
								node.setStartTC(nodeSeekTC);
								this.cursor.setEndTC(-1);
								if (node.getPlayLen() > 0)
								{
									long sTC = 0;
									if (node.getPlayStart() > 0)
										sTC = Math.round(node.getPlayStart());
									long nodeStopTC = sTC + Math.round(node.getPlayLen());
									PlaylistSeekResult nodeSeekResult = this.reader.seek(nodeStopTC, 4);
									if (nodeSeekResult != null)
										nodeStopTC = nodeSeekResult.getResultTimecode();
									this.cursor.setEndTC(nodeStopTC);
									node.setStopTC(nodeStopTC);
								}
								else if (node.getPlayLen() == 0)
									zeroLengthMode = true; 
								
								this.cursor.setSendAbsVideoTC(true);
								this.cursor.setSendAbsBroadcastTC(true);
								
								this.cursor.setSendAbsAudioTC(true);
								// The offset is recomputed after the node's start is updated,
								// because getNodeOffset subtracts that start.
								this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.playlistIndex));
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(nodeSeekTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}

								// send previous play stop
								if (this.pendingPlayStop)
								{
									PlaylistNode pNode = this.cursor.getNode();
									if (pNode != null)
									{
										totalBytes += this.stream.sendPlayStop(outputStream, -1, pNode.getName());

										setGlobalLogNode(pNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(41*39, ""), "", 200, pNode.getName());
										clearGlobalLogNode();

										stream.notifyActionStop();
	
									}
									this.pendingPlayStop = false;
								}
								adjTmpTC = (nodeSeekTC + this.cursor.getStartTCOffset());
								
								totalBytes += this.stream.sendPlayStart(outputStream, node.getName(), !this.cursor.isFirstStream(), adjTmpTC, this.cursor.getSeekTypes());
								this.pendingPlayStop = true;					
								
								break;
							case SEEKTYPE_SEEK:
								// The seek result was computed earlier by seekWithType; a negative
								// result is clamped to 0 before the offset clamp.
								nodeSeekTC = this.cursor.getSeekResLocation();

								videoStreamPos = this.cursor.getSeekVideoStreamPos();								
								
								if (nodeSeekTC < 0)
									nodeSeekTC = 0;

								if (nodeSeekTC + this.cursor.getStartTCOffset() < 0)
									nodeSeekTC = -this.cursor.getStartTCOffset();
								
								adjTmpTC = (nodeSeekTC + this.cursor.getStartTCOffset());
			
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(nodeSeekTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
									
								// The client gets both the requested location and the adjusted
								// absolute position actually reached.
								totalBytes += this.stream.sendPlaySeek(outputStream, this.cursor.getSeekReqLocation(), adjTmpTC, node.getName(), this.cursor.getSeekTypes());
								this.pendingPlayStop = true;					
								break;
							case SEEKTYPE_UNPAUSE:
								nodeSeekTC = this.cursor.getSeekResLocation();

								videoStreamPos = this.cursor.getSeekVideoStreamPos();								
								
								if (nodeSeekTC < 0)
									nodeSeekTC = 0;

								if (nodeSeekTC + this.cursor.getStartTCOffset() < 0)
									nodeSeekTC = -this.cursor.getStartTCOffset();
								
								adjTmpTC = (nodeSeekTC + this.cursor.getStartTCOffset());

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(nodeSeekTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
									
								totalBytes += this.stream.sendUnpauseNotify(outputStream, adjTmpTC, node.getName(), this.cursor.getSeekTypes());
								this.pendingPlayStop = true;					
								break;									
						}

						// The play event and log entry fire only for a plain start: no recorded
						// seek types, or a plain start among them.
						List<Integer> seekTypes = this.cursor.getSeekTypes();
						if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
						{
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
		
							stream.setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-61-(-30), ""), new Long(nodeSeekTC));
							setGlobalLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 61*11), "", 200, node.getName());
							clearGlobalLogNode();
						}

						// A disconnected client ends the pass before any media is written.
						if (!client.isConnected())
						{
							break nodeBlock;
						}
						
						// reset the buffer times to their configured values
						this.targetBufferTime = this.videoBufferTime;
						this.currentAudioBufferTime = this.audioBufferTime;
						this.currentVideoBufferTime = this.defaultBufferTime;
						// A client buffer time of zero or less switches to fixed targets of 1000
						// ms audio/target and 500 ms video.
						int sendBufferTime = getBufferTime();
						if (sendBufferTime <= 0)
						{
							this.targetBufferTime = 1000;
							this.currentAudioBufferTime = 1000;
							this.currentVideoBufferTime = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.indexOf("", 742/217));
						}
						
						// Every last-sent timecode is set to the start position, so lag
						// measurement and the next maxTC both start from the new position.
						this.cursor.setLastAudioWasZero(false);
						this.cursor.resetPacketCounts();
						this.cursor.setNode(node);
						this.cursor.setLastAudioTC(nodeSeekTC);
						this.cursor.setLastVideoTC(nodeSeekTC);
						this.cursor.setLastBroadcastTC(nodeSeekTC);
						this.cursor.setLastVideoFastTC(nodeSeekTC);
						this.cursor.setLastTC(nodeSeekTC);
						this.cursor.setStartTC(nodeSeekTC);
						this.cursor.setFirstStream(false);
						this.cursor.setSeekType(SEEKTYPE_NONE);
						this.cursor.clearSeekTypes();
						this.cursor.setDelayedFillBuffer(false);
						this.cursor.setWaitForKeyFrame(false);
						this.cursor.setForceVideoTC(-1);
						this.cursor.setLastSendBufferTime(0);
						this.cursor.setSendSeqCount(0);

						this.cursor.setAudioSampleDesc(-1);
						this.cursor.setVideoSampleDesc(-1);

						this.cursor.setLastAudioCodecConfig(null);
						this.cursor.setLastVideoCodecConfig(null);

						this.playlistEnded = false;
						
						// This pass's tracker is created now and marked as a start tracker; its
						// sequence becomes the reference that older acknowledgements are measured
						// against.
						sendTracker = getOrCreateTracker(sendTracker, true); 
						this.lastTrackerSequence = sendTracker.sequence;
						
						// Lets the reader prepare for a new run before packets are written.
						this.reader.startPlayback();
						
						// A zero-length audio packet carries the absolute start time so the
						// client's timeline jumps to it. For example, nodeSeekTC 2000 with offset
						// 27000 gives 29000, and negative results are sent as 0.
						if (this.cursor.isSendAbsAudioTC())
						{
							if (!isFastPlay && this.stream.isReceiveAudio())
							{
								int chunkSize = this.cursor.getWriteControl().getChunkSize();
								ensureChunkBuffer(chunkSize);
	
								this.packetHeader[0] = 8;
								this.packetHeader[1] = 0;
								this.packetHeader[2] = (int)(nodeSeekTC  & 0xFFFFFFFFL);
								this.packetHeader[2] += this.cursor.getStartTCOffset();
								if (this.packetHeader[2] < 0)
									this.packetHeader[2] = 0;
								totalBytes += StreamUtils.directOutput((byte[])null, this.packetHeader, true, stream.getSrc(), outputStream, respAMFAudioObj, this.chunkBuffer, chunkSize);
								writeResults.incAudioPackets();
							}
							this.cursor.setLastAudioTC(nodeSeekTC);
							this.cursor.setSendAbsAudioTC(false);
						}
						
						// Metadata is sent at the absolute start timecode, clamped at 0; fast play
						// skips it.
						if (!isFastPlay)
						{
							long metadataTC = nodeSeekTC + this.cursor.getStartTCOffset();
							if (metadataTC < 0)
								metadataTC = 0;
							totalBytes += sendMetadata(outputStream, mediaCounts, respAMFDataObj, metadataTC);
						}						
						
						// The buffer time is read under bufferLock and capped by the client's
						// maximum, e.g. 10000 requested with a maximum of 5000 gives 5000.
						int sendBufferTimeSnapshot = 0;
						synchronized(this.bufferLock)
						{
							sendBufferTime = getBufferTime();
							int maxSetBufferTime = client.getMaximumSetBufferTime();
							if (maxSetBufferTime > 0 && sendBufferTime > maxSetBufferTime)
								sendBufferTime = maxSetBufferTime;
							this.cursor.setLastSendBufferTime(sendBufferTime);
							
							sendBufferTimeSnapshot = sendBufferTime;
						}
						
						// Initial fill end timecode: seek position plus the larger of buffer and
						// target. It is clipped to endTC-1 and to maxLookaheadTC. Example: start
						// 0, buffer 3000, target 2000 gives 3000, or 2499 when endTC is 2500.
						if (this.cursor.isFillBuffer())
						{
							// reset video filter
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);

							// begin buffering
							if (this.stream.isPlaying() && !zeroLengthMode)
							{
								long bufferEndTC = nodeSeekTC + Math.max(sendBufferTimeSnapshot, this.targetBufferTime);
								if (this.cursor.getEndTC() >= 0)
								{
									if (bufferEndTC > this.cursor.getEndTC())
									{
										bufferEndTC = this.cursor.getEndTC();
										if (bufferEndTC > 0)
											bufferEndTC -= 1;
									}
								}
								if (bufferEndTC > this.maxLookaheadTC)
									bufferEndTC = this.maxLookaheadTC;
								writeControl.setMaxTC(bufferEndTC);
							}
							else
							{
								// When paused or in zero-length mode nothing but a possible key
								// frame is written, and audio is skipped.
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// A seek while playing defers the fill to a later pass and asks the
							// client to go idle straight away.
							if (seekTypeType == SEEKTYPE_SEEK && this.stream.isPlaying())
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								
								this.cursor.setDelayedFillBuffer(true);
								((Client)this.stream.getClient()).setImmediateIdle(true);
							}
							// A seek while paused still sends one frame at the seek point so the
							// client can show it.
							if (seekTypeType == SEEKTYPE_SEEK && !this.stream.isPlaying())
							{
								writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
							}
						}
						
						fillBuffer = this.cursor.isFillBuffer();
					}
				}
				
				// if we set fillBuffer in start play above we need to fill it
				if (fillBuffer)
				{												
					// Wall-clock time and timecode at the start are the reference for the
					// elapsed-versus-played lag measure in later passes.
					this.cursor.setRealStartTC(this.cursor.getStartTC());
					this.cursor.setRealStartTime(System.currentTimeMillis());
					
					videoFilter = writeControl.getVideoFilter();
					syncDelta = 0;
					sendSeqCount = this.cursor.getSendSeqCount();
					long oldMaxTC = writeControl.getMaxTC();
					IMediaReaderStreamPosition oldStreamPosition = this.reader.getStreamPosition();					
					
					boolean sentFirstKeyFrame = false;
					// When a valid video position exists, a key frame is generated from it with
					// maxTC 0. The reader's position and maxTC are restored afterwards so normal
					// writing resumes from the combined position. The cursor then waits for a real
					// key frame unless the seek target is 4.
					if (videoStreamPos == null ? false : videoStreamPos.isValid())
					{
						if (!isPlaying)
						{
							isPlaying = true;
							sendBurstStart(outputStream, stream);
						}							
						
						
						this.reader.setStreamPosition(videoStreamPos);
						writeControl.setMaxTC(0);
						
						// write a generated key frame at the seek position
						this.cursor.setForceVideoTC(this.cursor.getStartTC());
						this.cursor.setSeekStartStreamPos(oldStreamPosition);
						totalBytes += this.reader.writeGeneratedKeyFrame(stream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, this.cursor, writeControl, writeResults, mediaCounts, fastPlaySettings, playReset);							

						writeControl.setSkipAudio(false);
						this.cursor.setSeekStartStreamPos(null);
						this.reader.setStreamPosition(oldStreamPosition);
						writeControl.setMaxTC(oldMaxTC);
						this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
						sentFirstKeyFrame = true;
					}
					// Packets are written when no key frame was generated, or when a fill end
					// remains after one was.
					if (!sentFirstKeyFrame || oldMaxTC > 0)
					{
						// write the packets up to a max TC
						if (!isPlaying)
						{
							isPlaying = true;
							sendBurstStart(outputStream, stream);
						}							
						totalBytes += this.reader.writePackets(stream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, this.cursor, writeControl, writeResults, mediaCounts, fastPlaySettings, playReset);
						writeControl.setSkipAudio(false);
					}
					else if (zeroLengthMode)
					{
						if (!isPlaying)
						{
							isPlaying = true;
							sendBurstStart(outputStream, stream);
						}							
						totalBytes += reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, respAMFVideoObj, cursor, writeControl, writeResults, mediaCounts, false);
					}
					
					// A deferred fill does not count as a send, so filtering stays off until real
					// sends accumulate.
					if (!this.cursor.isDelayedFillBuffer())
						this.cursor.incSendSeqCount();
					wroteTimecodes = true;
				}
				
				// finish starting playback
				if (this.cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break nodeBlock;
							
						// send zero length packets (audio and video) if only the initial audio timecode packet was sent
						if (wroteTimecodes && nodeWriteResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || zeroLengthMode))
						{
							int chunkSize = this.cursor.getWriteControl().getChunkSize();
							ensureChunkBuffer(chunkSize);

							// send audio
							if (!isFastPlay && this.stream.isReceiveAudio())
							{
								this.packetHeader[0] = 8;
								this.packetHeader[1] = 0;
								this.packetHeader[2] = 0;
								totalBytes += StreamUtils.directOutput((byte[])null, this.packetHeader, false, stream.getSrc(), outputStream, respAMFAudioObj, this.chunkBuffer, chunkSize);
							}
														
							// send video if needed
							if (nodeWriteResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								totalBytes += this.reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, respAMFVideoObj, this.cursor, writeControl, writeResults, mediaCounts, false);
							
							// A paused stream also gets a control message once the start is
							// complete.
							if (!this.stream.isPlaying())
							{
								totalBytes += stream.sendControlBytes(1, outputStream);					
							}
						}

						this.cursor.setFillBuffer(false);
						this.cursor.setStartPlaying(false);
						
						// Zero-length mode ends the node right after its first frame: stop events
						// and the final status go out and the playlist is marked ended without
						// advancing the index.
						if (zeroLengthMode)
						{
							boolean sendPlayStopFinal = this.pendingPlayStop;
							this.pendingPlayStop = false;
							long tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
							
							// send play stop
							if (stream.isSendPlayStopLogEvent())
							{
								setGlobalLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 7*59), "", 200, node.getName());
								clearGlobalLogNode();

								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
		
							if (sendPlayStopFinal)
							{
								totalBytes += this.stream.sendPlayStatus(outputStream, tc, 2, 0.0, 0.0);
								totalBytes += this.stream.sendPlayStop(outputStream, tc, node.getName());
							}
							
							// clear the buffer status
							this.cursor.reset();
							this.playlistEnded = true;
						}
						else if (writeResults.isHitEnd())
							totalBytes += finishNode(outputStream, node);
					}
				}
				
				// only need to send data if we did not send audio & video with the timecodes
				if (!wroteTimecodes)
				{
					if (!this.playlistEnded)
					{
						long delta;
						synchronized(this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
								break nodeBlock;
							// While paused nothing is written and the pass ends.
							if (!this.stream.isPlaying())
								break nodeBlock;
							
							// get the dynamic buffer size setting
							int sendBufferTime;
							int lastSendBufferTime;
							synchronized(this.bufferLock)
							{
								sendBufferTime = getBufferTime();
								
								int maxSetBufferTime = client.getMaximumSetBufferTime();
								if (maxSetBufferTime > 0 && sendBufferTime > maxSetBufferTime)
									sendBufferTime = maxSetBufferTime;
								
								lastSendBufferTime = this.cursor.getLastSendBufferTime();
								this.cursor.setLastSendBufferTime(sendBufferTime);
							}

							long now = System.currentTimeMillis();
							
							int targetSendBufferTime = Math.max(this.targetBufferTime, sendBufferTime);
							
							// A deferred fill or a larger buffer time resets the send count, which
							// disables filtering until the minimum count is reached again.
							if (this.cursor.isDelayedFillBuffer() || sendBufferTime > lastSendBufferTime)
							{
								this.cursor.setSendSeqCount(0);
							}
							
							// measure lag
							long elapsed = now - this.cursor.getRealStartTime();
							long playTime = cursor.getLastTCAdj() - this.cursor.getStartTC();
							delta = elapsed - playTime + targetSendBufferTime;

							long delta1 = 0;
							int pbt = 0;
							
							int vFilter = 7;
							boolean aFilter = false;
							
							boolean filterExceeded = false;
							long latency = delta - targetSendBufferTime;
							
							// The last acknowledgement is mapped back to the tracker stored under
							// srcKey. The walk from the head finds the largest buffer time seen
							// (pbt) and counts start trackers still pending. It cuts the chain
							// just behind the first tracker older than the acknowledged one.
							ClientResponseTracker lastTracker = writeListener.getLastTracker();
							if (lastTracker != null)
							{
								PlaylistTracker ptracker = (PlaylistTracker)lastTracker.getInfo(srcKey);
								// found the tracker
								if (ptracker != null)
								{
									// walk the active list and remove anything older than the match
									boolean removePending = false;
									PlaylistTracker highTracker = null;
									int pendingStartCount = 0;
									// An acknowledgement from before the latest start is replaced
									// by that start's tracker, so lag is always measured against
									// the current run.
									if (ptracker.sequence < this.lastTrackerSequence)
										removePending = true;
									
									PlaylistTracker tmpHead = this.trackerHead;
									pbt = tmpHead.sendBufferTime;
									PlaylistTracker prevTracker = tmpHead.previous;
									while(prevTracker != null)
									{
										if (prevTracker.sendBufferTime > pbt)
											pbt = prevTracker.sendBufferTime;
										if (prevTracker.sequence < ptracker.sequence)
										{
											prevTracker.previous = null;
											break;
										}

										if (removePending && prevTracker.sequence == this.lastTrackerSequence)
											highTracker = prevTracker;
										
										if (prevTracker.fromPlaylistStart)
											pendingStartCount++;
										
										prevTracker = prevTracker.previous;
									
									}
									
									if (highTracker != null)
										ptracker = highTracker;
									
									// if matching or above then calculate the latency delta
									if (ptracker.sequence >= this.lastTrackerSequence)
									{
										long sent = lastTracker.getSent();
										long size = lastTracker.getSize();

										// The acknowledged byte count is interpolated into a
										// timecode. Example: firstTC 10000, lastTC 12000, 500 of
										// 1000 bytes sent gives sentTC 11000.
										long offset = sent * (ptracker.lastTC - ptracker.firstTC);
										long sentTC = ptracker.firstTC + offset / size; 
										// Unacknowledged media beyond the buffers: e.g. head
										// lastTC 20000, sentTC 11000, pbt 3000, audio buffer 2000
										// gives delta1 4000, above a high of 3000, so vFilter 0.
										delta1 = this.trackerHead.lastTC - sentTC - pbt - this.currentAudioBufferTime;
										// Two or more pending start trackers, or lag beyond both
										// upper thresholds, count as falling behind and restart
										// the lag measure below.
										if (pendingStartCount >= 2 || delta1 > Math.max(this.maxBufferThreshold, this.highBufferThreshold))
											filterExceeded = true;
										
										// apply delta to video filter if exceeded
										if (this.cursor.getSendSeqCount() > 1)
										{
											if (delta1 > this.maxBufferThreshold)
												aFilter = true;
											if (delta1 > this.highBufferThreshold)
												vFilter = 0;
											else if (delta1 > this.mediumBufferThreshold)
												vFilter = 1;
											else if (delta1 > this.lowBufferThreshold)
												vFilter = 3;
										}
									}
								}
							}
							if (this.videoFilterMode != vFilter)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(JSON.indexOf("", 47*9) + srcKey 
										+ Base64.lastIndexOf(32+110, "") + this.videoFilterMode + "" + vFilter + Base64.lastIndexOf(986/147, "") + delta1 
										+ JSON.indexOf("", -10-56) + pbt);
							}
							
							
							// Fast play, the skip setting or too few sends force the unfiltered
							// value 7 and no audio filter.
							if (isFastPlay || this.skipFilterCheck || this.cursor.getSendSeqCount() < this.minSendSeqCount)
							{
								vFilter = 7;
								aFilter = false;
							}
							
							// A receive-FPS value below -1 acts as a client request: -2 lifts an
							// unfiltered 7 to 3, and -3 lifts 7 or 3 to 1 and waits for a key
							// frame.
							int playerControl = this.stream.getReceiveVideoFPS();
							if (playerControl < -1)
							{
								if (playerControl == -2 && vFilter == 7)
									vFilter = 3;
								else if (playerControl == -3 && (vFilter == 7 || vFilter == 3))
								{
									vFilter = 1;
									this.cursor.setWaitForKeyFrame(true);
								}
							}
							writeControl.setVideoFilter(vFilter);
							writeControl.setAudioFilter(aFilter);
							this.videoFilterMode = vFilter;
							
							videoFilter = writeControl.getVideoFilter();		// keep track of this for later logging
							syncDelta = latency;								// for logging later on
							sendSeqCount = this.cursor.getSendSeqCount();		// for logging later on
							tmpTC = delta;										// for logging later on
							
							if (this.cursor.isBreakLoop() || !this.running)
								break nodeBlock;
							
							// The adaptive path stops when more than the video buffer ahead of
							// real time. It floors delta at the audio buffer and caps it at
							// maxLookaheadTC. When falling behind it moves the real start time so
							// the next pass measures lag from zero, and sends nothing this pass.
							if (this.useAdaptiveBuffer)
							{
								// too far ahead, wait
								if (delta < -this.currentVideoBufferTime)
									break nodeBlock;

								// send at least currentAudioBufferTime ahead
								if (delta < this.currentAudioBufferTime)
									delta = this.currentAudioBufferTime;
								
								// we are lagging so start over
								if (filterExceeded)
								{
									this.cursor.setRealStartTime(now - playTime + targetSendBufferTime);
									break nodeBlock;
								}
								
								if (delta > this.maxLookaheadTC)
									delta = this.maxLookaheadTC;
							}
							else
								delta = this.currentAudioBufferTime;
						}
						
						// Target timecode past the last one sent, clipped to endTC-1; e.g. 5000 +
						// 2000 with endTC 6000 gives 5999 and flags the end.
						adjTmpTC = (this.cursor.getLastTCAdj() + delta);								
							
						boolean exceededEndTC = false;
						if (this.cursor.getEndTC() >= 0 && adjTmpTC > this.cursor.getEndTC())
						{
							exceededEndTC = true;
							adjTmpTC = this.cursor.getEndTC();
							if (adjTmpTC > 0)
								adjTmpTC -= 1;
						}

						writeControl.setMaxTC(adjTmpTC);

						if (!isPlaying)
						{
							isPlaying = true;
							sendBurstStart(outputStream, stream);
						}							
						// Each steady-state batch is wrapped in burst start/end markers when burst
						// mode is on.
						long bytesSent = this.reader.writePackets(stream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, this.cursor, writeControl, writeResults, mediaCounts, fastPlaySettings, playReset);
						
						sendBurstEnd(outputStream, stream);
						isPlaying = false;

						totalBytes += bytesSent;
						this.cursor.incSendSeqCount();
						
						if (writeControl.getVideoFilter() != 7)
							this.cursor.setWaitForKeyFrame(true);
						if (this.cursor.isDelayedFillBuffer())
							this.cursor.setDelayedFillBuffer(false);
	
						synchronized(this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
								break nodeBlock;
							
							if (exceededEndTC)
								writeResults.setHitEnd(true);
							
							if (writeResults.isHitEnd())
							{
								// When the node's stop was not known, the last timecode actually
								// written becomes its stop, so later duration and offset sums
								// match what was sent.
								if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
								{
									node.setStopTC(this.cursor.getLastTC());
								}
								totalBytes += finishNode(outputStream, node);
							}
						}
						
					}
				}
				else if (isPlaying)
				{
					sendBurstEnd(outputStream, stream);
					isPlaying = false;
				}
            }
		}
		
		// break loop
		synchronized(this.stream)
		{
			this.cursor.leaveReader();
		}

		if (totalBytes > 0 && logger != null)
		{
			String s = "";
			s += Base64.lastIndexOf(-5-(-49), "") + videoFilter;
			s += Base64.lastIndexOf(-37-(-15), "") + tmpTC;
			s += Base64.lastIndexOf(114+94, "") + syncDelta + "";
			s += this.lowBufferThreshold + "" + this.mediumBufferThreshold + "" + this.highBufferThreshold + "" + this.maxBufferThreshold + "";
			s += JSON.indexOf("", 399/63) + sendSeqCount + "" + this.minSendSeqCount + "";
			logger.debug(JSON.indexOf("", -37-(-61)) + totalBytes + Base64.lastIndexOf(67+4, "") + this.cursor.getLastTC() + Base64.lastIndexOf(-16-(-37), "") + (this.cursor.getLastTC() + this.cursor.getStartTCOffset()));
			logger.debug(s);
		}
		
		// Only a pass that wrote bytes records a tracker. It reuses the start tracker from this
		// pass if there is one, becomes the new head, and is attached to the client's pending
		// response tracker under srcKey so a later acknowledgement finds it.
		if (writeResults != null && totalBytes > 0)
		{
			PlaylistTracker newTracker = getOrCreateTracker(sendTracker, false);
			newTracker.packetCount = totalBytes;
			newTracker.firstTC = writeResults.getFirstTC();
			newTracker.lastTC = writeResults.getLastTC();
			newTracker.sendBufferTime = this.cursor.getLastSendBufferTime();
			newTracker.previous = this.trackerHead;
			this.trackerHead = newTracker;
			
			ClientResponseTracker pendingTracker = writeListener.getPendingTracker();
			pendingTracker.putInfo(srcKey, newTracker);
		}
		return totalBytes;
	}

	/**
	 * Shared by seek and unpause. A seek or unpause is refused when too many start trackers are
	 * unacknowledged. Otherwise the node holding startOffset is found, the reader is seeked, and
	 * the result is left on the cursor for the next play pass to start from.
	 */
	private final void seekWithType(long startOffset, int seekType)
	{
		if (this.playlist == null)
			return;
		if (this.playlist.size() <= 0)
			return;

		PlaylistNode node = this.playlist.get(this.playlistIndex);
		if (node != null)
		{
			synchronized(this.stream)
			{
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					if (maxPendingTrackers > 0)
					{
						int pendingCount = countPendingTrackers(this.stream);
						if (pendingCount > maxPendingTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.indexOf("", 49*55) + pendingCount + "" + maxPendingTrackers + "", this.stream, Base64.lastIndexOf(43*55, ""), "", 500, node.getName());
							return;
						}
					}
				}
				
				long seekTC = startOffset;
				long playTC = 0;
				int numInPlaylist = this.playlist.size();
				// Playlist-wide offset to node: durations 10000 and 20000 with offset 15000 select
				// node 1 at local 5000; any offset past the total lands in the last node.
				if (numInPlaylist > 1)
				{
					int newPlaylistIndex = -1;
					for(int n = 0; n < numInPlaylist; n++)
					{
						PlaylistNode playForwardNode = this.playlist.get(n);
						long duration = computeNodeDuration(playForwardNode);
						if (startOffset <= (playTC + duration) || n == (numInPlaylist - 1))
						{
							seekTC = startOffset - playTC;
							newPlaylistIndex = n;
							break;
						}
						playTC += duration;
					}
					
					// Changing node drops the old reader so the new node's file is opened below.
					if (this.playlistIndex != newPlaylistIndex)
					{
						if (this.reader != null)
							this.reader.close();
						this.reader = null;
						this.playlistIndex = newPlaylistIndex;
						node = this.playlist.get(this.playlistIndex);
					}
				}
				
				if (this.reader == null)
					this.reader = createClosedReader(node);

				if (this.reader != null)
				{
					if (!this.reader.isOpen())
					{
						String streamPath = "";
						streamPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamPath, node.getName());
							this.cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf(26+20, "") + streamPath + "" + node.getName() + JSON.indexOf("", 37*19), e);
						}
					}

					if (this.reader.isOpen())
					{						
						// Interrupting play makes any running play pass break out before the new
						// position takes effect.
						this.cursor.setSeeking(true);
						this.cursor.setInterruptPlay();
						
						if (!node.isStartTCValid())
							computeNodeDuration(node);
						
						// The request is converted from node-relative to file timecode by adding
						// the node's start.
						long seekReqTC = seekTC + node.getStartTC();
						long seekResTC = seekReqTC;
						IMediaReaderStreamPosition videoStreamPos = null;
						
						int seekVideoTarget = this.cursor.getSeekVideoTarget();
						if (this.cursor.getSeekTarget() == 1)
						{
							if (seekType == SEEKTYPE_UNPAUSE)
								seekVideoTarget = 1;
						}
						
						// With smart pause, an unpause skips the reader seek and keeps the current
						// position; the result then equals the request.
						if (seekType != SEEKTYPE_UNPAUSE || !this.smartPauseEnabled)
						{
							PlaylistSeekResult nodeSeekResult = this.reader.seek(seekReqTC, seekVideoTarget);
							if (nodeSeekResult == null)
							{
								seekResTC = 0;
								this.reader.rewind();
							}
							else
							{
								videoStreamPos = null;
								switch(this.cursor.getSeekTarget())
								{
									// Seek target 1 prefers the video position and keeps it for a
									// generated key frame; an unpause with target 1 already forced
									// video seek target 1 above.
									case 1:
										boolean videoPosValid = (nodeSeekResult.getVideoStreamPos() == null ? false : nodeSeekResult.getVideoStreamPos().isValid());
										if (videoPosValid)
										{
											seekResTC = nodeSeekResult.getResultVideoTimecode();
											this.reader.setStreamPosition(nodeSeekResult.getVideoStreamPos());								
											videoStreamPos = nodeSeekResult.getVideoStreamPos();
										}
										else
										{
											seekResTC = nodeSeekResult.getResultTimecode();
											this.reader.setStreamPosition(nodeSeekResult.getStreamPos());
										}
										break;
									case 3:
										seekResTC = nodeSeekResult.getResultTimecode();
										videoStreamPos = nodeSeekResult.getVideoStreamPos();
										this.reader.setStreamPosition(nodeSeekResult.getStreamPos());
										break;
									case 4:
										seekResTC = nodeSeekResult.getResultTimecode();
										videoStreamPos = nodeSeekResult.getVideoStreamPos();
										this.reader.setStreamPosition(nodeSeekResult.getStreamPos());
										break;
								}
							}
						}

						// All seek state is recorded together with the start and fill flags, so
						// the next play pass runs a complete start from this position.
						this.cursor.setSeekType(seekType);
						this.cursor.addSeekType(seekType);
						this.cursor.setSeekReqLocation(seekReqTC);
						this.cursor.setSeekResLocation(seekResTC);
						this.cursor.setSeekVideoStreamPos(videoStreamPos);
						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);
						
						long stopTC = -1;
						if (node.getPlayLen() > 0)
						{
							// A stop timecode of -1 means it was never resolved, so it is resolved
							// now with a type-4 seek.
							if (node.getStopTC() == -1)
							{
								long sTC = 0;
								if (node.getPlayStart() > 0)
									sTC = Math.round(node.getPlayStart());
								stopTC = sTC + Math.round(node.getPlayLen());
								PlaylistSeekResult nodeSeekResult = this.reader.seek(stopTC, 4);
								if (nodeSeekResult != null)
									stopTC = nodeSeekResult.getResultTimecode();
								node.setStopTC(stopTC);
							}
							else
								stopTC = node.getStopTC();
						}
						this.cursor.setEndTC(stopTC);
						this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.playlistIndex));
						this.cursor.setSeeking(false);
						WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 41*31), new Long(seekResTC));
						
						// An unpause re-arms the play-stop log event, because the later start does
						// not log a play for seek-type starts.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							this.stream.setSendPlayStopLogEvent(true);
							setGlobalLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.indexOf("", 24+120), "", 200, node.getName());
							clearGlobalLogNode();
						}
						else
						{
							setGlobalLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.indexOf("", 13*11), "", 200, node.getName());
							clearGlobalLogNode();
						}
					}
				}
			}
		}
	}

	/**
	 * Public seek: offset in milliseconds on the whole playlist's timeline.
	 */
	public void seek(long startOffset)
	{
		this.seekWithType(startOffset, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pt, long startOffset)
	{
	}

	/**
	 * pt 1 pauses, pt -1 toggles from the current playing state, and any other value resumes.
	 * Pausing notifies and logs. Resuming goes through an unpause seek to startOffset.
	 */
	public void pause(int pt, long startOffset)
	{
		synchronized(this.stream)
		{
			boolean oldPaused = false;
			if (pt == -1)
				oldPaused = this.stream.isPlaying();
			else if (pt == 1)
				oldPaused = true;
			boolean newPaused = !oldPaused;
			this.stream.setIsPlaying(newPaused);
			
			if (oldPaused)
			{
				PlaylistNode pauseNode = this.playlist.get(this.playlistIndex);
				
				// send stream paused
				this.stream.sendPauseNotify(startOffset, pauseNode == null ? this.stream.getName() : pauseNode.getName());

				if (pauseNode != null)
					setGlobalLogNode(pauseNode);
				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.lastIndexOf(25*27, ""), "", 200, pauseNode == null ? this.stream.getName() : pauseNode.getName());

				if (pauseNode != null)
					clearGlobalLogNode();
			}
			else
			{
				this.seekWithType(startOffset, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * True only when the playlist has at least one node.
	 */
	public boolean play()
	{
		if (this.playlist.size() > 0)
			return true;
		return false;	
	}
	
	/**
	 * Written under bufferLock so play(...) reads a consistent value when it snapshots the buffer
	 * time.
	 */
	public void setBufferTime(int newBufferTime)
	{
		synchronized(this.bufferLock)
		{
			this.bufferTime = newBufferTime;
		}		
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	public int getBufferTime(boolean intStop)
	{
		synchronized(this.bufferLock)
		{
			return this.bufferTime;			
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Marks a plain start; adaptive pacing follows whether the stream's file player is throttled,
	 * and the player is cast to MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized(this.stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			useAdaptiveBuffer = ((MediaStreamFilePlay)this.stream.getPlayer()).isThrottled();
		}
	}

	/**
	 * Sets the cursor's interrupt under the stream's monitor so a running play pass stops at its
	 * next check.
	 */
	public void interruptPlay()
	{
		synchronized(this.stream)
		{
			this.cursor.setInterruptPlay();
		}
	}

	/**
	 * Current node's duration in seconds from the reader's milliseconds, e.g. 95500 gives 95.5.
	 * The reader is opened lazily, and 0 is returned when it cannot be opened or a stop is in
	 * progress.
	 */
	public double length()
	{
		double duration = 0.0;
		PlaylistNode node = this.playlist.get(this.playlistIndex);
		if (node != null)
		{
			if (this.reader == null)
				this.reader = createClosedReader(node);

			if ( this.reader != null )
			{
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
		    		{
						if (this.cursor.isBreakLoop() || !this.running)
							return 0;	
						String streamPath = "";
						streamPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
			    		try
						{
							this.reader.open(streamPath, node.getName());
			        	}
						catch (Exception e)
						{
						}
					}
                }
                
                if ( this.reader.isOpen() )
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					duration =  (double)this.reader.getDuration() / 1000.0;
				}
			}
		}
		return duration;
	}

	/**
	 * Current node's file length as reported by the reader, or 0 when the reader cannot be opened.
	 */
	public long size()
	{
		long length = 0;
		PlaylistNode node = this.playlist.get(this.playlistIndex);
		if (node != null)
		{
			if (this.reader == null)
				this.reader = createClosedReader(node);
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
		    		{
						if (this.cursor.isBreakLoop() || !this.running)
							return 0;	
						String streamPath = "";
						streamPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
			    		try
						{
							this.reader.open(streamPath, node.getName());
			        	}
						catch (Exception e)
						{
						}
					}
                }

				if (this.reader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					length = this.reader.getLength();
				}
			}
		}
		return length;
	}

	/**
	 * Publishes the logged node's file path, extension, length, duration and name as global log
	 * values. The node is the published log node if set, else the current one. It also sets the
	 * source URI with any query string, and the last timecode only when not already set.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getGlobalLogNode();
		if (node != null)
		{
			if (this.reader == null)
				this.reader = createClosedReader(node);

			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
		    		{
						if (this.cursor.isBreakLoop() || !this.running)
							return;
						String streamPath = "";
						streamPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
			    		try
						{
							this.reader.open(streamPath, node.getName());
			        	}
						catch (Exception e)
						{
						}
					}
                }
				
				if (this.reader.isOpen())
				{					
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
									
					// set new values
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 310/56), this.reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 33+33), this.reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(32+15, ""), new Long(this.reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(159/52, ""), new Double((double)this.reader.getDuration() / 1000.0));
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 6-58), node.getName());
					
					// override otherwise leave as the global one
					if (WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(292/61, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 367/62), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 79+69), node.getName());

					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.lastIndexOf(-4+26, "")))
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(61*25, ""), new Long(this.cursor.getLastTC()));
					}
					
					String srcPort = this.stream.getClient().getUri();
					String fullSrc = srcPort + "" +  node.getName(); 
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(49*13, ""), fullSrc);
					String queryStr = node.getQueryStr();
					// An empty query string removes both query values so stale ones from an
					// earlier node are not logged.
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 42-(-22)), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(936/142, ""), queryStr);
						fullSrc += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-35-35, ""));
						WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(47*7, ""));
					}				
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(49-(-37), ""), fullSrc);

				}
			}
        }
	}
	
	/**
	 * Seek target chosen from the stream properties in the constructor, or the cursor default.
	 */
	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}
	
	/**
	 * Closes the reader if the player is collected without shutdown; close errors are ignored so
	 * super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
    	try
    	{
    		if (this.reader != null)
    			this.reader.close();
    		reader = null;
    	}
    	catch(Exception e)
    	{}
    	super.finalize();
	}
}
