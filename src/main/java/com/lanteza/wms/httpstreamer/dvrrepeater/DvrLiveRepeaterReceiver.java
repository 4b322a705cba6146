/*
 * Receives repeater video packets on a DVR edge, collects them into whole buffers, and turns each
 * completed buffer into a DvrRepeaterHolder command that it applies to the DVR stream manager.
 * init works out the stream name and packetizer name that every later call uses. addVideoData
 * fills the buffer under lock, and the first packet after a reset (including the very first
 * packet, since resetPending starts true) re-creates the packetizer outside the lock. Audio and
 * data packets only advance fill counters and are never stored. close removes the packetizer and
 * flags a reset, so a later video packet starts a fresh buffer and attaches a new packetizer.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{

	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	private boolean debugLogging = false;
	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts true so that the first video packet ever received drops any partial buffer and
	 * reattaches the packetizer.
	 */
	private boolean resetPending = true;
	/**
	 * Cleared after the first error about an encrypted buffer with no shared secret, so that error
	 * is logged once per receiver.
	 */
	private boolean encryptionWarningPending = true;
	/**
	 * Guards videoBuffer, videoLevel and resetPending, which addVideoData, getVideoMissing and
	 * internalResetStream share across threads.
	 */
	private Object lock = new Object();

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.mediaStream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		// Reads a boolean from the DVR properties, falling back to the field's current value
		// (false) when the property is not set.
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(60+63, ""), debugLogging);
		streamName = mediaStream.getName();
		// The source name comes from the parsed id string. If it contains the marker substring, it
		// is decoded through LiveMediaStreamURL, and the full stream name is kept when decoding
		// returns null. Otherwise the plain source name is used.
		String srcName = MediaCasterItem.parseIdString(streamName).getName();
		if (srcName.indexOf(JSON.indexOf("", -64-(-47))) >= 0)
		{
			String decodedSrcName = LiveMediaStreamURL.decodeURLToStreamName(srcName);
			if (decodedSrcName != null)
				streamName = decodedSrcName;
		}
		else
			streamName = srcName;

		packetizerName = mediaStream.getLiveStreamPacketizer();

		if (debugLogging) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(16-9, ""), Base64.lastIndexOf(-9-(-1), ""), getContextStr(), streamName, packetizerName));
		}
	}

	/**
	 * Builds the prefix for every log line. Before init sets appInstance, only a fixed prefix and
	 * the stream name are used.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else
			contextStr = JSON.indexOf("", 1117/176)+streamName;
		return contextStr;
	}

	/**
	 * Only raises the flag. The partial buffer is discarded and the packetizer reattached on the
	 * next addVideoData call, not here.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 63-27)+getContextStr()+""+packetizerName+"");
		synchronized(lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(19*49, ""), Base64.lastIndexOf(-47-10, ""), getContextStr()));

		MediaStreamMap streams = mediaStream.getStreams();
		// The packetizer is removed first and the reset flagged afterwards, so any video arriving
		// after close re-creates it through reattachPacketizer.
		streams.removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 87+23), Base64.lastIndexOf(38+87, ""), getContextStr()));
	}

	/**
	 * Removes and re-creates the packetizer while holding the stream map's packetizer lock, so
	 * other users of that lock never see the name without a packetizer. The new one is marked as a
	 * repeater edge. Failures are logged, not thrown.
	 */
	private final void reattachPacketizer()
	{
		final MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(82+41, ""), JSON.indexOf("", 922/154), getContextStr(), streamName, packetizerName));

		try
		{
			synchronized (streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName, packetizerName);
				ILiveStreamPacketizer addedStreamPacketizer = (ILiveStreamPacketizer) streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				addedStreamPacketizer.setRepeaterEdge(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-37-22, "")+e.toString());
		}
	}

	/**
	 * Bytes still needed to fill a buffer of bufferSize. For example, bufferSize 1000 with
	 * audioLevel 400 gives 600.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return bufferSize-audioLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize-dataLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
		synchronized(lock)
		{
			return bufferSize-videoLevel;
		}
	}

	/**
	 * Audio bytes are discarded. Only the level is counted, and it wraps to 0 once it reaches
	 * bufferSize.
	 */
	public void addAudioData(byte[] buffer, int startOffset, int packetSize, int bufferSize, long absoluteTimecode)
	{
		audioLevel = audioLevel + packetSize;

		if (audioLevel >= bufferSize)
		{
			audioLevel = 0;
		}
	}

	public void addDataData(byte[] buffer, int startOffset, int packetSize, int bufferSize, long absoluteTimecode)
	{
		dataLevel = dataLevel + packetSize;

		if (dataLevel >= bufferSize)
		{
			dataLevel = 0;
		}
	}

	/**
	 * Appends each packet at videoLevel and hands the buffer off once it is full. With bufferSize
	 * 1000, a 600-byte packet fills offsets 0 to 599 (level 600), and a following 400-byte packet
	 * brings the level to 1000, which makes the buffer the sendBuffer and resets the level to 0.
	 */
	public void addVideoData(final byte[] buffer, final int startOffset, final int packetSize, final int bufferSize, final long absoluteTimecode)
	{
		byte[] sendBuffer = null;
		boolean postReset = false;

		synchronized (lock) {
			if (resetPending) {
				postReset = true;
				// A pending reset throws away any half-filled buffer, so bytes from before the
				// reset never join a later message.
				videoBuffer = null;
				resetPending = false;
			}

			if (videoBuffer == null) {
				videoBuffer = new byte[bufferSize];
				videoLevel = 0;
			}

			try {
				System.arraycopy(buffer, startOffset, videoBuffer, videoLevel, packetSize);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(38-(-59), "")+getContextStr()+""+packetizerName+"", e);
			}

			videoLevel = videoLevel + packetSize;

			if (videoLevel >= bufferSize)
			{
				// The finished array is handed out and the field is nulled, so the next packet
				// allocates a new array while this one is decoded outside the lock.
				sendBuffer = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}

		// Runs after leaving the lock, so the packetizer lock is never taken while this receiver's
		// lock is held.
		if (postReset)
			reattachPacketizer();

		try
		{
			if (sendBuffer != null)
			{
				// The create flag is true. Only DvrStreamManagerBase instances are handled; for
				// any other result the completed buffer is dropped.
				IDvrStreamManager dvrStreamManagerBase = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
				if (dvrStreamManagerBase == null || !(dvrStreamManagerBase instanceof DvrStreamManagerBase))
					return;
				
				dvrStreamManagerBase.touch(System.currentTimeMillis());

				String encryptionKey = dvrStreamManagerBase.getEncryptionRepeaterSharedSecret();
				String streamPassword = dvrStreamManagerBase.getApplicationInstance().getProperties().getPropertyStr(Base64.lastIndexOf(70-37, ""), null);
				int encryptionError = -1;

				// A buffer that looks encrypted while no shared secret is configured is skipped
				// entirely rather than decoded.
				if(DvrRepeaterHolder.sniffForEncryption(sendBuffer, 0, sendBuffer.length) && StringUtils.isEmpty(encryptionKey))
				{
		        	if (encryptionWarningPending) {
		        		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(52-33, ""), Base64.lastIndexOf(261/63, ""), getContextStr(), JSON.indexOf("", 1380/208)));
		        		encryptionWarningPending = false;
		        	}
				}
				else {

					// Decoded with the manager's shared secret and an application property as the
					// password. A null result is silently ignored.
					DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(sendBuffer, 0, sendBuffer.length, encryptionKey, streamPassword);

					if (repeaterHolder != null) {
						String versionedStreamName = repeaterHolder.getVersionedStreamName();

						if (debugLogging)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 25*27), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));

						final MediaStreamMap streams = mediaStream.getStreams();

						// Each repeater type maps to one stream-manager call under the versioned
						// stream name. Type 1 does nothing, and unknown types are only logged.
						switch (repeaterHolder.getRepeaterType()) {
							case 1 :
								break;
							case 9 :
								dvrStreamManagerBase.initialAttributes(versionedStreamName, repeaterHolder.getDVRWindow());
								break;
							case 4 :
								dvrStreamManagerBase.initialManifest(versionedStreamName, repeaterHolder.getManifest());
								break;
							case 8 :
								dvrStreamManagerBase.initialManifestEnd(versionedStreamName);
								break;
							case 5 :
								dvrStreamManagerBase.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries(), repeaterHolder.getOriginRepeaterContext());
								break;
							case 7 :
								if (debugLogging)
									WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(406/65, ""),  getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder.getState()));

								dvrStreamManagerBase.stateChange(versionedStreamName, repeaterHolder.getState());
								break;
							case 10 :
								if (debugLogging)
									WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(43*55, ""), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType())));

								dvrStreamManagerBase.removeStreamStore(versionedStreamName);
								break;
							case 3 :
								if (debugLogging)
									WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 11-(-27)), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType())));
		
								dvrStreamManagerBase.resetStream();
								break;
							case 6 :
		
								DvrManifestEntryRangeGroup entryRanges = repeaterHolder.getEntryRanges();
		
								if (debugLogging)
									WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 56-15), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), entryRanges));
		
								dvrStreamManagerBase.purgeManifestEntries(versionedStreamName, entryRanges);
								break;
							case 100 :
		
								String message = repeaterHolder.getRepeaterMessage();
		
								// One message re-creates the packetizer the same way
								// reattachPacketizer does, but with no log line or try/catch of
								// its own. The other message adds a heartbeat item.
								if (message.equals(JSON.indexOf("", 509/80))) {
									synchronized (streams.getLiveStreamPacketizerLock()) {
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer addedStreamPacketizer = (ILiveStreamPacketizer) streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										addedStreamPacketizer.setRepeaterEdge(true);
										IDvrStreamManager packetizerStreamManager = (IDvrStreamManager) addedStreamPacketizer;
									}
								}
								else if (message.equals(Base64.lastIndexOf(-47-(-34), "")))
									dvrStreamManagerBase.addRepeaterHeartBeatItem();
		
								break;
							default :
								WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(61+99, "")+repeaterHolder.getRepeaterType()+""+getContextStr()+""+packetizerName+"");
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			// Any exception while decoding or applying a buffer is logged, and that buffer's
			// contents are lost.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(242/44, "")+getContextStr()+Base64.lastIndexOf(41-(-19), ""), e);
		}
	}


}
